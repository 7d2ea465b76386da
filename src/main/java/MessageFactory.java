/*
 * Builds the Message objects the client sends: each method fills protocol version 1, a domain and
 * action pair, and, except for the ping request, footer encoding SYSTEM. Requests other than the
 * two alias ones carry the session token in from.data. Alias, password, recipient and profile
 * values travel as string headers, while the text and image of a new message go in payloads.
 */
import java.util.Hashtable;

/**
 * Builds domain specific messages.
 * 
 */

public final class MessageFactory {

	public static Message createAliasRequest(String alias) throws Exception {
		Message message = new Message();
		message.protocolVersion = 1;
		message.domain = 1;
		message.action = 4;
		message.footer.encoding = "SYSTEM";

		message.headers.put("Alias", alias);

		return message;
	}
	public static Message createAliasPasswordRequest(
		String alias, 
		String password) throws Exception {
	
		Message message = new Message();
		message.protocolVersion = 1;
		message.domain = 1;
		message.action = 5;
		message.footer.encoding = "SYSTEM";

		message.headers.put("Alias", alias);
		// The password is stored as an ordinary header next to Alias.
		message.headers.put("Password", password);

		return message;
	}
			
	/**
	 * The session token goes in from.data, and sessionId is left empty, not null.
	 */
	public static Message createSystemRequest(byte[] sessionToken) {
		Message message = new Message();
		message.protocolVersion = 1;
		message.domain = 1;
		message.action = 2;
		message.footer.encoding = "SYSTEM";

		message.from.data = sessionToken;
		message.sessionId = "";
		
		message.headers.put("DomainSelector", "3");
		
		return message;
	}

	public static Message createMessageRequest(byte[] sessionToken, String recipients, String text, boolean hideRecipients, byte[] image) throws Exception {
		Message message = new Message();
		message.protocolVersion = 1;
		message.domain = 2;
		message.action = 1;
		message.from.data = sessionToken;
		message.sessionId = "";
		message.footer.encoding = "SYSTEM";

		message.headers.put("Recipients", recipients);
		if (hideRecipients) 
		{
			// Hiding recipients is signalled only by an X header being present; its value is
			// empty.
			message.headers.put("X", "");
		}
		
		if (image != null) 
		{
			// One payload for text only, two when an image is given; the viewers read index 1 as
			// the attachment.
			message.payloads = new Snapshot[2];
		} 
		else 
		{
			message.payloads = new Snapshot[1];
		}
		
		// Make the text payload...
		message.payloads[0] = new Snapshot();
		message.payloads[0].flag = true;	// First payload (the text)
		message.payloads[0].table = new Hashtable();
		message.payloads[0].table.put("T", "B");
		message.payloads[0].table.put("CT", "text/plain");
		// text must be non-null; its bytes are produced with ByteStream.charset.
		message.payloads[0].data = text.getBytes(ByteStream.charset);
		
		// Make the image payload...
		if (image != null) 
		{
			message.payloads[1] = new Snapshot();
			message.payloads[1].flag = false;	// Second payload (the image)
			// The caller's array is stored, not copied, so later changes to it alter the message.
			message.payloads[1].data = image;
			message.payloads[1].table = new Hashtable();
			message.payloads[1].table.put("T", "A");
			message.payloads[1].table.put("CT", "image/jpeg");
		}
		return message;
	}

	/**
	 * The acknowledged message's nonce is sent as the only payload, with no header table.
	 */
	public static Message createAckRequest(byte[] sessionToken, byte[] nonce) {
		Message message = new Message();
		message.protocolVersion = 1;
		message.domain = 1;
		message.action = 127;
		message.from.data = sessionToken;
		message.footer.encoding = "SYSTEM";
		
		message.payloads = new Snapshot[1];
		message.payloads[0] = new Snapshot();
		message.payloads[0].flag = false;
		// The nonce array is stored by reference, like the session token.
		message.payloads[0].data = nonce;
		
		return message;
	}

	public static Message createPingRequest(byte[] sessionToken) {
		Message message = new Message();
		message.protocolVersion = 1;
		message.domain = 1;
		// This request never sets footer.encoding, unlike the other domain 1 requests.
		message.action = 126;
		message.from.data = sessionToken;

		return message;
	}
	
	public static Message createProfileRequest(byte[] sessionToken, Hashtable headers) {
		Message message = new Message();
		message.from.data = sessionToken;
		message.protocolVersion = 1;
		message.domain = 1;
		message.action = 7;
		message.footer.encoding = "SYSTEM";
		// Replaces the default header table with the caller's own, shared rather than copied.
		message.headers = headers;
		return message;
	}


}
