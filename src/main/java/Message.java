/*
 * Holds one application message (header fields, a table of string header pairs, payloads, status
 * items and context data) and converts it to and from byte arrays through ByteStream. encode(0)
 * and read with format 0 handle the full layout. Any non-zero format handles a keyed layout that
 * carries keyHigh and mode but drops the signature, footer data, status items and context.
 * encodeCompact and readCompact handle a short summary layout. Each reader takes fields in exactly
 * the order its writer emits them, so a change on one side must be mirrored on the other. sign
 * stamps a status item and stores a SHA-1 digest in contextData, which only encode(0) serializes,
 * so sign must run before encode(0) for the digest to be written.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 Class: Message
 This is the class representing application messages.
 It has methods to serialize and deserialize messages
 to/from binary arrays.
 */
public final class Message {

    /**
     * Sent as the value of the "CV" context pair that encode(0) appends after the caller's own
     * context items.
     */
    public static String version = "1.0.0.5";

    /**
     * Candidate values for the flags byte; this class only copies flags to and from the compact
     * layout and never interprets it.
     */
    public static byte flagNone = (byte) 0;
    public static byte flagPending = (byte) 2;
    public static byte flagSending = (byte) 3;
    public static byte flagSent = (byte) 4;

    //message header properties
    public byte protocolVersion;
    public byte[] nonce;
    public long timestamp;
    public byte domain;
    public byte action;
    public Photo from;
    public String sessionId;
    public Hashtable headers;
    public byte[] signature;
    public Photo footer;

    //status items, only serialized in the full format
    public Header[] statusItems;

    //payload data
    public Snapshot[] payloads;
    //context data
    public byte[] contextData;
    /**
     * After a read with format 0, this table also holds the "CV" pair that encode appended,
     * because read puts every counted pair back into it.
     */
    public Hashtable contextItems;

    //message key
    public int keyHigh;
    /**
     * keyLow travels only in the compact layout; the keyed layout of encode writes keyHigh alone,
     * and read with a non-zero format leaves keyLow as it was.
     */
    public int keyLow;

    //Protocol Flags
    private byte mode;
    /**
     * flags and opened travel only in the compact format.
     */
    public byte flags;
    public boolean opened;

    /**
     * Only this constructor sets mode to 1 and creates empty from and footer photos; the stream
     * constructor leaves mode at 0 because format 0 does not carry it.
     */
    public Message() {
        headers = new Hashtable();
        contextItems = new Hashtable();
        from = new Photo();
        footer = new Photo();
        mode = 0x01;
    }

    /**
     * Decodes the full layout. read replaces headers, from, footer, statusItems, payloads and
     * contextItems, so none of them is null after a successful read.
     */
    public Message(ByteStream stream) throws Exception {
        read(stream, 0);
    }

    /**
     * Joins both key halves with a dash: keyHigh 12 and keyLow 7 give "12-7", and a negative half
     * keeps its sign, so -3 and 7 give "-3-7".
     */
    public final String getKey() {
        return Integer.toString(keyHigh) + "-" + Integer.toString(keyLow);
    }

    /**
     * Shorthand for the full layout, the same one the Message(ByteStream) constructor reads.
     */
    public final byte[] toBytes() throws Exception {
        return encode(0);
    }

    /*
     Format 0 is the full message. Any other format writes the
     high part of the message key and the mode instead, and leaves
     out the signature, the footer data, the status items and
     the context data.
     */
    public final byte[] encode(int format) throws Exception {

        //initial buffer size
        ByteStream stream = new ByteStream(1000);

        // These defaults are stored back into the message, so encoding changes the object: a null
        // sessionId or photo encoding is the empty string afterwards, and writeString is never
        // handed null for these three fields.
        if (sessionId == null) sessionId = "";
        if (from.encoding == null) from.encoding = "";
        if (footer.encoding == null) footer.encoding = "";

        // The two layouts order the leading fields differently; read mirrors this split through
        // its format argument.
        if (format == 0) {
            //Protocol version [BYTE]
            stream.writeByte(protocolVersion);
            //Nonce
            stream.writeNullableBytes(nonce);
            //Timestamp
            stream.writeLong(timestamp);

        } else {
            //Message key [INTEGER]
            stream.writeInt(keyHigh);
            //Nonce
            stream.writeNullableBytes(nonce);
            //Timestamp
            stream.writeLong(timestamp);
            //Protocol version [BYTE]
            stream.writeByte(protocolVersion);
            //Mode [BYTE]
            stream.writeByte(mode);
        }

        //Domain [BYTE]
        stream.writeByte(domain);
        //Action [BYTE]
        stream.writeByte(action);
        //Author encoding [STRING]
        stream.writeString(from.encoding);
        //Author Photo [BYTES]
        stream.writeNullableBytes(from.data);
        //SessionId [STRING]
        stream.writeString(sessionId);
        //Headers Items Count [BYTE]
        stream.writeByte((byte) headers.size());
        //Headers Items [STRING,STRING]
        Enumeration keys = headers.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String s = (String) headers.get(key);
            stream.writeString(key);
            stream.writeString(s);
        }

        // The signature and footer data go only into the full layout, while the footer encoding
        // below goes into every layout; read keeps the same split.
        if (format == 0) {
            //Signature [BYTES]
            stream.writeNullableBytes(signature);
        }

        //Footer data
        if (format == 0) {
            stream.writeNullableBytes(footer.data);
        }

        //Footer encoding
        stream.writeString(footer.encoding);

        // Each status item takes one type byte and one long. A null array is written as a count of
        // 0, which read turns into an empty array rather than null.
        if (format == 0) {
            //Status Items Count
            if (statusItems == null) {
                stream.writeByte((byte) 0);
            } else {
                stream.writeByte((byte) statusItems.length);
                for (int i = 0; i < statusItems.length; i++) {
                    stream.writeByte(statusItems[i].type); //Status Type [BYTE]
                    stream.writeLong(statusItems[i].timestamp); //Status timestamp
                }
            }
        }

        //Payload Items Count
        if (payloads == null) {
            // Payloads follow the same rule: null is written as count 0, and read gives back an
            // empty Snapshot array.
            stream.writeByte((byte) 0);
        } else {
            stream.writeByte((byte) payloads.length);
            for (int i = 0; i < payloads.length; i++) {
                stream.writeBoolean(payloads[i].flag); //flag [Bool]
                if (payloads[i].table == null) {
                    stream.writeByte((byte) 0); //Payload metadata items count [BYTE]
                } else {
                    stream.writeByte((byte) payloads[i].table.size()); //Payload metadata items count [BYTE]
                    Enumeration fieldKeys = payloads[i].table.keys(); // Metadata keys and values
                    while (fieldKeys.hasMoreElements()) {
                        String key = (String) fieldKeys.nextElement();
                        String s = (String) payloads[i].table.get(key);
                        stream.writeString(key);
                        stream.writeString(s);
                    }
                }

                // The length integer always precedes the bytes. Null data is written as length 0,
                // which read turns back into null, so an empty non-null array also comes back as
                // null.
                if (payloads[i].data != null) {
                    stream.writeInt(payloads[i].data.length);	//Payload data length [INTEGER]
                    stream.writeBytes(payloads[i].data); //Payload data  [BYTES]
                } else {
                    stream.writeInt(0); //Payload data length [INTEGER]
                }
            }
        }

        // Only the full layout carries context data, context pairs and the trailing terminator
        // byte that read consumes last.
        if (format == 0) {
            if (contextData != null) {
                stream.writeInt(contextData.length); //Context Data Length [INTEGER]
                stream.writeBytes(contextData); //Context Data [BYTES]
            } else {
                stream.writeInt(0); //Context data length
            }

            //Context Key Value Pair Count [BYTE], including the version pair
            stream.writeByte((byte) (contextItems.size() + 1));
            //write context data
            keys = contextItems.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String s = (String) contextItems.get(key);
                stream.writeString(key);
                stream.writeString(s);
            }

            //Write the client version
            stream.writeString("CV"); //Context Key
            // The version pair follows the caller's pairs, which is why the count above adds one;
            // read then stores it in contextItems like any other pair.
            stream.writeString(Message.version); //Context Value
            stream.writeByte((byte) 0); //terminator
        }

        return stream.toByteArray();
    }

    /**
     * Compact layout: both key halves, mode, domain, action, flags, opened, headers, then
     * payloads without metadata tables. readCompact reads it in the same order.
     */
    public final byte[] encodeCompact() throws Exception {

        ByteStream stream = new ByteStream(200);

        //Message Key
        stream.writeInt(keyHigh);
        // keyLow is written here and in no other layout, so readCompact is the only reader that
        // restores both halves used by getKey.
        stream.writeInt(keyLow);
        //Short Message Format Version
        stream.writeByte(mode);
        //Domain [BYTE]
        stream.writeByte(domain);
        //Action [BYTE]
        stream.writeByte(action);
        //Flags [BYTE]
        stream.writeByte(flags);
        //Options [BOOL]
        stream.writeBoolean(opened);

        //Header Items Count [BYTE]
        stream.writeByte((byte) headers.size());

        //Header Items [STRING,STRING]
        Enumeration keys = headers.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String s = (String) headers.get(key);
            stream.writeString(key);
            stream.writeString(s);
        }

        if (payloads == null) {
            stream.writeByte((byte) 0); //Payload Items Count [BYTE]
        } else {

            stream.writeByte((byte) payloads.length); //Payload Items Count [BYTE]
            for (int i = 0; i < payloads.length; i++) {

                stream.writeBoolean(payloads[i].flag); //flag [Bool]

                //write data only if it is a text message
                if (payloads[i].data != null && payloads[i].flag) {
                    // Only flagged text payloads get their bytes written. Text longer than 15
                    // characters is cut, and the shortened bytes replace payloads[i].data, so
                    // encodeCompact changes the message itself: a 24-character text keeps its
                    // first 15 characters for every later encode. The length comes from the
                    // re-encoded bytes, so multi-byte characters can give a byte count above 15.
                    String s = new String(payloads[i].data, ByteStream.charset); //extract string
                    //truncate if the string length is too long
                    if (s.length() > 15) s = s.substring(0, 15);
                    //update the stored data!
                    payloads[i].data = s.getBytes(ByteStream.charset);
                    //write data and update length header
                    stream.writeInt(payloads[i].data.length); //store data len
                    stream.writeBytes(payloads[i].data);
                } else {
                    // Binary or empty payloads write only their length, with no bytes after it;
                    // readCompact uses the flag to know that nothing follows, so this length is
                    // informational only.
                    stream.writeInt((payloads[i].data != null) ? payloads[i].data.length : 0); //Payload data length [INTEGER]
                }
            }
        }

        return stream.toByteArray();
    }

    /*
     Reads the compact format written by encodeCompact
     */
    public final void readCompact(ByteStream buffer) throws Exception {

        // Every failure, including a short stream or a rejected length, is rethrown as one generic
        // exception. Fields read before the failure keep their new values.
        try {
            keyHigh = buffer.readInt();
            keyLow = buffer.readInt();

            // protocolVersion, nonce, timestamp, from, sessionId, footer, status items and context
            // are not in this layout and keep their previous values.
            mode = buffer.readByte();

            //Domain [BYTE]
            domain = buffer.readByte();
            //Action [BYTE]
            action = buffer.readByte();
            //Flags [BYTE]
            flags = buffer.readByte();
            //Options [BOOL]
            opened = buffer.readBoolean();

            //Header Items Count [BYTE]
            headers = new Hashtable();
            byte n = buffer.readByte();

            for (int i = 0; i < n; i++) {
                String k = buffer.readString();
                String v = buffer.readString();
                headers.put(k, v);
            }

            // Number of payload Items [BYTE]
            n = buffer.readByte();
            // Payloads come back without metadata tables, since the compact layout never writes
            // them; no table is assigned here.
            payloads = new Snapshot[n];
            for (int i = 0; i < n; i++) {
                payloads[i] = new Snapshot();
                payloads[i].flag = buffer.readBoolean();
                int length = buffer.readInt();
                payloads[i].data = null;
                // Bytes follow the length only for flagged payloads, mirroring encodeCompact; an
                // unflagged payload keeps data null even when its length was non-zero.
                if (length > 0 && payloads[i].flag) {
                    payloads[i].data = allocate(buffer, length);
                    buffer.readFully(payloads[i].data);
                }
            }
        } catch (Exception e) {
            throw new Exception("Deserialization error...");
        }
    }

    /**
     * format 0 reads the full layout, any other value reads the keyed layout written by encode with
     * a non-zero format.
     */
    public final void read(ByteStream buffer, int format) throws Exception {

        // The format argument must match the one used to encode, because each branch reads a
        // different field order; a mismatch shifts every later field.
        try {

            //format 0 carries no message key
            if (format == 0) {
                // Protocol Version
                protocolVersion = buffer.readByte();
                // Nonce
                nonce = buffer.readOptionalBytes();
                //Timestamp
                timestamp = buffer.readLong();
            } else {
                // The keyed layout puts the key, nonce and timestamp first and reads version and
                // mode after them, while format 0 starts with the version.
                keyHigh = buffer.readInt();
                nonce = buffer.readOptionalBytes();
                timestamp = buffer.readLong();
                protocolVersion = buffer.readByte();
                mode = buffer.readByte();
            }

            domain = buffer.readByte();
            action = buffer.readByte();

            // A fresh Photo is made on every read, so no data from a previously read message is
            // kept in from.
            from = new Photo();
            from.encoding = buffer.readString();
            from.data = buffer.readOptionalBytes();

            sessionId = buffer.readString();

            headers = new Hashtable();
            byte n = buffer.readByte(); // Key/Value Pairs count
            for (byte i = 0; i < n; i++) {
                String k = buffer.readString();
                String v = buffer.readString();
                headers.put(k, v);
            }

            if (format == 0) {
                // Signature Bytes
                signature = buffer.readOptionalBytes();
            }

            {
                // In keyed layouts only the footer encoding was written, so footer.data stays
                // null.
                footer = new Photo();
                //Footer Bytes
                if (format == 0) footer.data = buffer.readOptionalBytes();
                //Footer encoding
                footer.encoding = buffer.readString();
            }

            if (format == 0) {
                //Status items
                n = buffer.readByte();

                // Status items are replaced only in the full layout; a keyed read leaves the
                // previous statusItems, signature, contextData and contextItems untouched.
                statusItems = new Header[n];
                for (byte i = 0; i < n; i++) {
                    statusItems[i] = new Header();
                    statusItems[i].type = buffer.readByte(); //Status Type [BYTE]
                    statusItems[i].timestamp = buffer.readLong(); //Status timestamp
                }
            }


            // Number of payload Items [BYTE]
            n = buffer.readByte();
            payloads = new Snapshot[n];
            for (byte i = 0; i < n; i++) {

                payloads[i] = new Snapshot();
                payloads[i].flag = buffer.readBoolean();

                //Fields
                byte y = buffer.readByte();
                // Unlike readCompact, every payload gets a table here, which stays empty when the
                // metadata count was 0.
                payloads[i].table = new Hashtable();

                //Field Items [STRING,STRING]
                for (byte j = 0; j < y; j++) {
                    String k = buffer.readString();
                    String v = buffer.readString();
                    payloads[i].table.put(k, v);
                }

                int total = buffer.readInt();
                payloads[i].data = null;
                if (total > 0) {
                    payloads[i].data = allocate(buffer, total);
                    buffer.readFully(payloads[i].data);
                }

            } //for

            // The context length passes through allocate like payload lengths, so a corrupt value
            // larger than the stream fails before any bytes are read.
            if (format == 0) {
                int contextLength = buffer.readInt();

                contextData = null;
                if (contextLength > 0) {
                    contextData = allocate(buffer, contextLength);
                    buffer.readFully(contextData);
                }

                //Key/Value pairs count [BYTE]
                contextItems = new Hashtable();
                byte len = buffer.readByte();

                for (byte i = 0; i < len; i++) {
                    String k = buffer.readString();
                    String v = buffer.readString();
                    contextItems.put(k, v);
                }

                // Discards the terminator byte that encode writes after the "CV" pair, without
                // checking its value.
                buffer.readByte(); //terminator
            }

        } catch (Exception e) {
            throw new Exception("Deserialization error...");
        }

    }

    //a field read from the stream can never be longer than the stream itself
    private static byte[] allocate(ByteStream stream, int length) throws Exception {
        // A declared length is refused when it is negative or larger than the backing array of the
        // stream. For example, a 40-byte stream declaring a 500-byte field throws "Invalid field
        // length", which read and readCompact then turn into their generic deserialization error.
        if (length < 0 || length > stream.buffer.length) {
            throw new Exception("Invalid field length");
        }
        return new byte[length];
    }

    public final void sign(byte[] key) throws Exception {

        // Any existing status items are replaced by one item of type 0 stamped with the current
        // time. This happens before the domain and action check, so messages that return early
        // still get this status.
        statusItems = new Header[1];
        statusItems[0] = new Header();
        statusItems[0].type = 0;
        statusItems[0].timestamp = System.currentTimeMillis();

        // Domain 1 with action 4 or 5 returns here, leaving contextData unchanged.
        if (domain == 1 && (action == 4 || action == 5)) return;

        // The digest covers the timestamp, domain, action, author photo bytes, the new status
        // timestamp and the key, in this order; any check of the digest has to feed the same bytes
        // in the same order.
        Sha1Digest sha1 = new Sha1Digest();
        ByteStream buffer = new ByteStream(100);

        //Timestamp
        buffer.writeLong(timestamp);

        buffer.writeByte(domain);
        buffer.writeByte(action);

        //Authors Photo
        buffer.writeBytes(from.data);

        //status timestamp
        buffer.writeLong(statusItems[0].timestamp);

        buffer.writeBytes(key);

        // Hashes buffer.size bytes from the start of the backing array rather than the whole
        // array, which can be longer than what was written.
        sha1.update(buffer.buffer, 0, buffer.size);

        //store the digest as context data
        contextData = new byte[Sha1Digest.getDigestLength()];
        // The digest becomes contextData, which encode(0) writes as context data, so sign must
        // come before encode(0).
        sha1.doFinal(contextData, 0);
    }

    //Convenience method return Sender Id
    public final String getFrom() {
        // Returns null when the message has no "From" header.
        return (String) headers.get("From");
    }

    public final int countRecipients() {
        // Starts at 1 because n commas separate n+1 entries: "a,b,c" counts 3, and a header
        // without commas counts 1.
        int count = 1;

        String s = recipientsHeader();
        int last = s.indexOf(",", 0);
        while (last != -1) {
            last = s.indexOf(",", last + 1);
            count++;
        }

        return count;
    }

    public final Vector getRecipients() {

        Vector v = new Vector();

        String s = recipientsHeader();
        int last = s.indexOf(",", 0);
        int cur = last;

        // The first entry is the text before the first comma, or the whole header. Empty entries
        // are kept: "a,,b" yields "a", "" and "b".
        v.addElement(last != -1 ? s.substring(0, last) : s);

        while (last != -1) {
            //search position of next
            last = s.indexOf(",", last + 1);

            //take the range
            if (last != -1)
                v.addElement(s.substring(cur + 1, last));
            else v.addElement(s.substring(cur + 1, s.length()));

            //update current position
            cur = last;
        }

        return v;
    }

    private String recipientsHeader() {
        return (String) headers.get("Recipients");
    }

    public final String getText() {
        // Returns the text of the last flagged payload that has data, not the first; returns ""
        // when none qualifies or when decoding fails. The loop reads payloads.length, so payloads
        // must be set.
        String s = "";
        for (int i = 0; i < payloads.length; i++)
            if (payloads[i].data != null && payloads[i].flag) {
                try {
                    s = new String(payloads[i].data, ByteStream.charset);
                } catch (Exception e) {
                    return "";
                }
            }
        return s;
    }

    public final String describe() {
        String s = "";
        s += "From: " + headers.get("From");

        // The Recipients line is added only when the header holds at least one comma, that is,
        // when more than one recipient is counted.
        if (countRecipients() > 1)
            s += "\nRecipients: " + headers.get("Recipients");

        // Only the first payload is shown, and only when it is flagged as text; a decoding failure
        // is replaced by a notice line.
        if (payloads != null && payloads.length > 0 && payloads[0].flag) {
            try {
                s += "\nWext message:\n" +
                        new String(payloads[0].data, ByteStream.charset);
            } catch (Exception e) {
                s += "\n*** Message Empty";
            }
        }

        return s;
    }

    public final String getDetails() {
        String s = "";

        //profile information
        if (action == 9) {
            // For action 9, the "P" header is split into at most four comma fields. Fields 1 to 3
            // are shown, and field 3 is parsed as epoch milliseconds for the Date, so a
            // non-numeric value throws NumberFormatException out of getDetails.
            s += "Profile InfoWext:\n";
            String p = (String) headers.get("P");
            String[] profile = StringUtils.split(p, ',', 4);
            s += "Plan: " + profile[1] + "\n";
            s += "Next Payment Amount: " + profile[2] + "\n";
            s += "Next Payment Due: " + new Date(Long.parseLong(profile[3])).toString() + "\n";
            s += "Cash Position: " + headers.get("C") + "\n";

            Enumeration keys = headers.keys();
            while (keys.hasMoreElements()) {

                String key = (String) keys.nextElement();
                String value = (String) headers.get(key);

                // Only headers named "S_" plus an id that IdValidator accepts add lines; the first
                // three comma fields of each value give credits, character limit and attachment
                // limit.
                if (!key.startsWith("S_")) continue;

                String id = key.substring(2);
                if (!IdValidator.isValidId(id)) continue;

                String[] c = StringUtils.split(value, ',', 3);
                s += " Wexts: credits left=" + c[0] + "\n";
                s += " Wexts: char limit=" + c[1] + "\n";
                s += " Wexts: attach limit=" + c[2] + "\n";
            }

        } else {
            if (payloads != null && payloads.length > 0 && payloads[0].flag) {
                try {
                    s += new String(payloads[0].data, ByteStream.charset);
                } catch (Exception e) {
                    s += "\n*** Message Empty";
                }
            }
        }

        return s;
    }

    public final int getMaxTextLength() throws Exception {
        // Returns the second comma field of the first accepted "S_" header that the enumeration
        // yields; for example, "S_x" = "10,160,2" gives 160 when x is valid. With several such
        // headers, which one wins depends on Hashtable enumeration order, which Hashtable does not
        // define.
        Enumeration keys = headers.keys();
        while (keys.hasMoreElements()) {

            String key = (String) keys.nextElement();
            String value = (String) headers.get(key);

            if (!key.startsWith("S_")) continue;

            String id = key.substring(2);
            if (!IdValidator.isValidId(id)) continue;

            String[] c = StringUtils.split(value, ',', 3);
            return Integer.parseInt(c[1]);
        }

        // Thrown when no header passes both filters; a non-numeric second field throws
        // NumberFormatException instead.
        throw new Exception("Length not found");
    }

    public final String getUpdateMessage() {

        // A missing Application, Version, Features or URL header shows up as the text "null"
        // through string concatenation.
        String s = "A new version of '";
        s += headers.get("Application") + " (";
        s += headers.get("Version") + ")' is ready to be installed. Features:\n";

        s += headers.get("Features");

        s += "\n\nChoose Install to complete the installation, or Cancel to instal later.";
        s += "\n\nAlternatively, you can browse to: " + headers.get("URL");
        return s;
    }

    public final String describeRecipients() {
        String s = "";
        s += "Recipients: " + headers.get("Recipients");

        if (payloads != null && payloads.length > 0 && payloads[0].flag) {
            try {
                s += "\nWext message:\n" +
                        new String(payloads[0].data, ByteStream.charset);
            } catch (Exception e) {
                s += "\n*** Message Empty";
            }
        }

        return s;
    }

    public final String toString() {
        // Builds a text dump of the message. contextItems must be non-null, which both
        // constructors ensure.
        String s = "WEXT MESSAGE Version " + this.protocolVersion;
        s += "\nDomain:" + (new Byte(domain)).toString() + " Action: " + (new Byte(action)).toString();

        Enumeration keys = headers.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String s1 = (String) headers.get(key);
            s += "\r\n" + key + "=" + s1;
        }

        s += "\r\nCONTXTDATA " + contextItems.size() + " items";

        keys = contextItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String s1 = (String) contextItems.get(key);
            s += "\r\n" + key + "=" + s1;
        }

        if (payloads != null) {
            s += "\r\nPAYLOAD DATA " + payloads.length + " items";
            for (int i = 0; i < payloads.length; i++) {
                s += "\r\nPayload " + i + " Info:";

                if (payloads[i].table == null) {
                    s += "\r\n\tMETADATA " + 0 + " items:";
                } else {
                    s += "\r\n\tMETADATA " + payloads[i].table.size() + " items:";
                    keys = payloads[i].table.keys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String s1 = (String) payloads[i].table.get(key);
                        s += "\r\n\t\t" + key + "=" + s1;
                    }

                }

                if (payloads[i].data != null) {
                    s += "Payload Data Size " + payloads[i].data.length + " Bytes";
                    if (payloads[i].flag) {
                        try {
                            s += "\r\n\tText Message: \r\n" +
                                    new String(payloads[i].data, ByteStream.charset);
                        } catch (Exception e) {
                            s += "\n\tError reading string from the payload data bytes";
                        }

                    } else {
                        s += "\n\t*** binary message ***";
                    }

                } else {
                    s += "\r\nPAYLOAD SIZE 0 Bytes";
                }

            }
        }

        if (statusItems != null) {
            s += "\r\nSTATUS DATA " + statusItems.length + " items";
            for (int i = 0; i < statusItems.length; i++) {
                // getTime on a Date built from the timestamp returns the same milliseconds, so
                // each status time prints as a raw number.
                s += "\r\n\tCode " + statusItems[i].type + " @ " +
                        (new Date(statusItems[i].timestamp)).getTime();
            }
        }

        return s;
    }

}
