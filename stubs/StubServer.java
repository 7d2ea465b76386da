import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the Wext / blog server, which can't be had here. It listens on 127.0.0.1 (port
 * 16001 unless one is given), keeps its subscribers in memory, stands in for the SMS gateway by
 * printing each passcode, and reads operator lines from standard input:
 *
 *   alias domain action [Key=Value;Key=Value | -] [text]
 *
 * which push a message (queued while the subscriber is offline).
 */
public final class StubServer implements Runnable {

    private static final SecureRandom random = new SecureRandom();

    // Subscribers by alias, and the same ones by hex subscriber id
    private final Hashtable byAlias = new Hashtable();
    private final Hashtable byId = new Hashtable();
    // Passcodes "texted" and not yet confirmed, by alias
    private final Hashtable passcodes = new Hashtable();
    // Delivered 2/2 packets awaiting the recipient's ACK, by hex nonce: {sender, recipient alias}
    private final Hashtable receipts = new Hashtable();
    private long nextBaseClientId = 1000000;

    private final ServerSocket listener;

    static final class Subscriber {
        String alias;
        byte[] id;
        byte[] key;
        long baseClientId;
        String blogId;
        String blogTitle;
        Session session;
        final Vector queue = new Vector();
        final Vector posts = new Vector();
    }

    public StubServer(int port) throws Exception {
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 16001);
        new Thread(server).start();
        System.out.println("Stub server on 127.0.0.1:" + server.listener.getLocalPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            try {
                System.out.println(server.push(line));
            } catch (Exception e) {
                System.out.println("Usage: alias domain action [Key=Value;Key=Value | -] [text] (" + e + ")");
            }
        }
    }

    public final void run() {
        try {
            while (true) {
                new Thread(new Session(listener.accept())).start();
            }
        } catch (Exception e) {
            // closed
        }
    }

    public final void close() throws Exception {
        listener.close();
    }

    /**
     * One operator line: pushes a message of any domain and action to a subscriber by alias.
     */
    public final String push(String line) throws Exception {
        String[] part = line.trim().split(" +", 5);
        Subscriber to = (Subscriber) byAlias.get(part[0]);
        if (to == null) {
            return "No subscriber " + part[0];
        }
        Message msg = newMessage(Byte.parseByte(part[1]), Byte.parseByte(part[2]));
        if (part.length > 3 && !part[3].equals("-")) {
            String[] pairs = part[3].split(";");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                msg.headers.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
            }
        }
        if (part.length > 4) {
            // the same text payload a client's message carries
            msg.payloads = MessageFactory.createMessageRequest(null, "", part[4], false, null).payloads;
        }
        deliver(to, msg);
        return "Pushed " + msg.domain + "/" + msg.action + " to " + to.alias;
    }

    private static Message newMessage(byte domain, byte action) {
        Message msg = new Message();
        msg.protocolVersion = 1;
        msg.domain = domain;
        msg.action = action;
        msg.timestamp = System.currentTimeMillis();
        return msg;
    }

    private static byte[] newBytes() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; b != null && i < b.length; i++) {
            s.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        }
        return s.toString();
    }

    private synchronized void deliver(Subscriber to, Message msg) {
        if (to.session == null || !to.session.send(msg)) {
            to.queue.addElement(msg);
        }
    }

    private static Message error(byte domain, byte action, String code, String text) {
        Message msg = newMessage(domain, action);
        msg.headers.put("ErrorCode", code);
        msg.headers.put("ErrorText", text);
        return msg;
    }

    /**
     * The digest Message.sign puts in contextData, with the subscriber's signature key.
     */
    private static boolean signed(Message msg, Subscriber from) throws Exception {
        if (from == null || msg.contextData == null || msg.statusItems == null || msg.statusItems.length == 0) {
            return false;
        }
        ByteStream buffer = new ByteStream(100);
        buffer.writeLong(msg.timestamp);
        buffer.writeByte(msg.domain);
        buffer.writeByte(msg.action);
        buffer.writeBytes(msg.from.data);
        buffer.writeLong(msg.statusItems[0].timestamp);
        buffer.writeBytes(from.key);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(buffer.buffer, 0, buffer.size);
        return MessageDigest.isEqual(sha1.digest(), msg.contextData);
    }

    /**
     * One client connection.
     */
    final class Session implements Runnable {
        private final Socket socket;
        private OutputStream output;
        private Subscriber subscriber;

        Session(Socket socket) {
            this.socket = socket;
        }

        /**
         * Frames the message with a fresh nonce; false when the connection is gone.
         */
        boolean send(Message msg) {
            try {
                msg.nonce = newBytes();
                byte[] pkt = msg.toBytes();
                synchronized (this) {
                    output.write(ByteStream.intToBytes(pkt.length));
                    output.write(pkt);
                    output.flush();
                }
                if (msg.domain == 2 && msg.action == 2) {
                    receipts.put(hex(msg.nonce), new Object[] {msg.headers.get("From"), subscriber.alias});
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        public void run() {
            try {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                output = socket.getOutputStream();
                byte[] size = new byte[4];
                boolean loggedIn = false;
                while (true) {
                    input.readFully(size);
                    byte[] body = new byte[ByteStream.bytesToInt(size)];
                    input.readFully(body);
                    Message msg = new Message(new ByteStream(body));
                    if (!loggedIn) {
                        // connection response, then login reply
                        send(newMessage((byte) 1, (byte) 3));
                        send(newMessage((byte) 1, (byte) 9));
                        loggedIn = true;
                    } else {
                        handle(msg);
                    }
                }
            } catch (Exception e) {
                // connection closed
            } finally {
                synchronized (StubServer.this) {
                    if (subscriber != null && subscriber.session == this) {
                        subscriber.session = null;
                    }
                }
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }

        private void handle(Message msg) throws Exception {
            if (msg.domain == 1 && msg.action == 127) {
                Object[] receipt = (Object[]) receipts.remove(hex(msg.payloads.length > 0 ? msg.payloads[0].data : null));
                Subscriber sender = (Subscriber) byAlias.get(receipt == null ? "" : receipt[0]);
                if (sender != null) {
                    Message report = newMessage((byte) 2, (byte) 4);
                    report.headers.put("R", receipt[1]);
                    deliver(sender, report);
                }
                return;
            }
            Message ack = newMessage((byte) 1, (byte) 127);
            ack.sessionId = Long.toString(msg.timestamp);
            send(ack);

            String alias = (String) msg.headers.get("Alias");
            if (msg.domain == 1 && msg.action == 4) {
                String passcode = Integer.toString(100000 + random.nextInt(900000));
                passcodes.put(alias, passcode);
                System.out.println("SMS to " + alias + ": " + passcode);
                send(newMessage((byte) 1, (byte) 18));
                return;
            }
            if (msg.domain == 1 && msg.action == 5) {
                if (alias == null || !msg.headers.get("Password").equals(passcodes.get(alias))) {
                    send(error((byte) 1, (byte) 0, "5", "Wrong passcode"));
                    return;
                }
                passcodes.remove(alias);
                Message reply = newMessage((byte) 1, (byte) 6);
                synchronized (StubServer.this) {
                    Subscriber s = (Subscriber) byAlias.get(alias);
                    if (s == null) {
                        s = new Subscriber();
                        s.alias = alias;
                        s.baseClientId = nextBaseClientId;
                        nextBaseClientId += 1000000;
                        byAlias.put(alias, s);
                    } else {
                        byId.remove(hex(s.id));
                    }
                    s.id = newBytes();
                    s.key = newBytes();
                    byId.put(hex(s.id), s);
                    reply.footer.data = s.id;
                    reply.payloads = new Snapshot[1];
                    reply.payloads[0] = new Snapshot();
                    reply.payloads[0].data = s.key;
                    reply.headers.put("MID", Long.toString(s.baseClientId));
                }
                send(reply);
                return;
            }

            Subscriber from = (Subscriber) byId.get(hex(msg.from.data));
            if (!signed(msg, from)) {
                send(error((byte) 1, (byte) 1, "3", from == null ? "Unknown subscriber" : "Bad signature"));
                return;
            }
            if (msg.domain == 1 && msg.action == 2) {
                synchronized (StubServer.this) {
                    if (subscriber != null && subscriber.session == this) {
                        subscriber.session = null;
                    }
                    subscriber = from;
                    from.session = this;
                    while (from.queue.size() > 0 && send((Message) from.queue.elementAt(0))) {
                        from.queue.removeElementAt(0);
                    }
                }
            } else if (msg.domain == 1 && msg.action == 7) {
                from.blogId = (String) msg.headers.get("A_" + HeaderKeys.blogId);
                from.blogTitle = (String) msg.headers.get("A_" + HeaderKeys.blogTitle);
                Message profile = newMessage((byte) 1, (byte) 9);
                profile.headers.put("A_" + HeaderKeys.blogId, from.blogId);
                profile.headers.put("A_" + HeaderKeys.blogTitle, from.blogTitle);
                // credits, char limit, attach limit
                profile.headers.put("S_" + IdValidator.idA, "100,180,1");
                send(profile);
            } else if (msg.domain == 2 && msg.action == 1) {
                String recipients = (String) msg.headers.get("Recipients");
                Vector list = msg.getRecipients();
                for (int i = 0; i < list.size(); i++) {
                    String name = ((String) list.elementAt(i)).trim();
                    Subscriber to = (Subscriber) byAlias.get(name);
                    if (name.equals("211")) {
                        from.posts.addElement(msg);
                    } else if (to == null) {
                        deliver(from, error((byte) 2, (byte) 0, "4", "Unknown recipient " + name));
                    } else {
                        Message wext = newMessage((byte) 2, (byte) 2);
                        wext.headers.put("From", from.alias);
                        wext.headers.put("Recipients", recipients);
                        wext.headers.put("SDT", Long.toString(System.currentTimeMillis()));
                        wext.payloads = msg.payloads;
                        deliver(to, wext);
                    }
                }
            }
        }
    }
}
