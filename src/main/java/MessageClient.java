import java.util.Hashtable;

public final class MessageClient implements Runnable {

// Default server IP: the "Wext.ServerIP" system property where one is set
	public String serverIp = System.getProperty("Wext.ServerIP") != null ? System.getProperty("Wext.ServerIP") : "203.0.113.10";
    // Port number
	public  int serverPort = 16001;
    // Send acknowledge timeout in millisecond
    public  int ackTimeout = 15000;
    // Time before ping in millisecond
    public  long pingInterval = 1500000;
    // Length of maximum text in message in bytes
    public  int maxTextLength = 180;

    // User interface listener
    public AppController listener;
    // Connection to socket
    public SocketClient connection;

    // Number of packets queued for sending
    public  int sentCount;

    // Time the last message was received
    public  long lastReceivedTime;
    // Time the last message was sent
    public  long lastSentTime;
    // Time the next ping is due
    public  long nextPingDue;

    /** Connection to the server status. */
    public boolean connected;
    
    /**
     * True if no subscriberId. This is the first session
     */
    public  boolean needsRegistration;

    /**
     * Current state of communication: 1 while waiting for the connection
     * response, 2 while waiting for the login reply, 0 once logged in.
     */
    private  short state;

    /**
     * Loop mode. 1=login, 2=alive.
     */
    public  int loopMode;

    private  String storeName;
    
    // For processing stored messages:
    // 0: deliver to UI
    // 1: xmit
    // 2: mark pending for sending

    private  int loadMode;

    /**
     * History size for duplicate detection.
     */
    private static  short HISTORY_SIZE = 20;

    /**
     * Nonces of recently processed packets.
     */
    private  byte[][] recentNonces;

    /**
     * Current index in recent history table.
     */
    private  short recentIndex;

// Gets server IP address.
    public  String getServerIp() throws Exception {
        return RecordStorage.getString("Wext.ServerIP", serverIp);
    }

// Gets alias name.
    public static  String getAlias() throws Exception {
        return RecordStorage.getString("Wext.Alias", "");
    }

    //* Gets port number.
    public  int getServerPort() throws Exception {
        return RecordStorage.getInt("Wext.ServerPort", serverPort);
    }

    //* Gets acknowledge timeout.
    public  int getAckTimeout() throws Exception {
        return RecordStorage.getInt("Wext.AckTimeout", ackTimeout);
    }

    //* Gets ping timeout.
    public  long getPingInterval() throws Exception {
        return RecordStorage.getLong("Wext.PingInterval", pingInterval);
    }

    // * Gets unique subscriber ID.
    private static  byte[] getSubscriberId() throws Exception {
        return RecordStorage.getBytes("Wext.SubscriberID", null);
    }

    // * Gets subscriber signature key.
    private static  byte[] getSubscriberSignature() throws Exception {
        return RecordStorage.getBytes("Wext.SubscriberSignature", null);
    }

    private static  long getBaseClientId() throws Exception {
        return RecordStorage.getLong("Wext.BaseClientID", 0);
    }

    //* Gets maximum characters length.
    public  int getMaxTextLength() throws Exception {
        return RecordStorage.getInt("Wext.MaxTextWextLength", maxTextLength);
    }

    // * Gets weblog id.
    public static  String getBlogId() throws Exception {
        return RecordStorage.getString("Wext.BlogID", "");
    }

    // * Gets weblog title.
    public static  String getBlogTitle() throws Exception {
        return RecordStorage.getString("Wext.BlogTitle", "");
    }

    // Saves alias name.
    private static  void setAlias(String value) throws Exception {
        RecordStorage.putString("Wext.Alias", value);
    }

    //* Saves server IP address.
    public static  void setServerIp(String ip) throws Exception {
        RecordStorage.putString("Wext.ServerIP", ip);
    }

    // Saves port number on which the server is listening.
    public static  void setServerPort(int port) throws Exception {
        RecordStorage.putInt("Wext.ServerPort", port);
    }

    // Saves acknowledge timeout.
    public  static void setAckTimeout(int timeout) throws Exception {
        RecordStorage.putInt("Wext.AckTimeout", timeout);
    }

    // Saves ping timeout.
    public static  void setPingInterval(long interval) throws Exception {
        RecordStorage.putLong("Wext.PingInterval", interval);
    }

    // This method saves unique subscriber ID.
    private static  void setSubscriberId(byte[] id) throws Exception {
        RecordStorage.putBytes("Wext.SubscriberID", id);
    }

    // Saves subscriber signature key.
    private static  void setSubscriberSignature(byte[] signature) throws Exception {
        RecordStorage.putBytes("Wext.SubscriberSignature", signature);
    }

    // Saves base client number of this subscriber.
    private static  void setBaseClientId(long base) throws Exception {
        RecordStorage.putLong("Wext.BaseClientID", base);
    }

    // Saves blog ID.
    private static  void setBlogId(String blogId) throws Exception {
        RecordStorage.putString("Wext.BlogID", blogId);
    }

    // Saves blog title.
    private static  void setBlogTitle(String value) throws Exception {
        RecordStorage.putString("Wext.BlogTitle", value);
    }

    private static  void setMaxTextLength(int value) throws Exception {
        RecordStorage.putInt("Wext.MaxTextWextLength", value);
    }

    // Creates new instance.
    public MessageClient(AppController listener) {
        this.listener = listener;
    }

    //* Initializes messageClient object
    public  void initialize() throws Exception {
        connected = false;
        needsRegistration = true;

        // Initialize all file stores
        RecordStorage.initStores();

        // Instantiate the connection instance.
        connection = new SocketClient();

        // if there is neither subscriber ID. Client need send a register
        // request to server.
        if (getSubscriberId() != null) {
            needsRegistration = false;
        }
    }

    public final void run() {
        // For the login phase, wait for the login reply from the server.
        if (loopMode == 1) {
            if (connected) {
                return;
            }
            try {
                connection.connect(this, getServerIp(), getServerPort());
                sendLogin();
            } catch (Exception ex) {
                listener.showError("Error on connection.. Try again later");
            }
            // For the send loop, send messages and a ping to keep the
            // connection alive.
        } else if (loopMode == 2) {
            keepAliveLoop();
        }
    }

    private void onLoginSuccess() throws Exception {
        connected = true;
        state = 0;
        if (!needsRegistration) {
            sendPacket(MessageFactory.createSystemRequest(getSubscriberId()));
        }
        startSending();
        listener.showMain();
    }

    private void sendLogin() throws Exception {
        // Send the login request signed with the subscriber signature
        Message loginRequest = MessageFactory.createAliasRequest("0");
        loginRequest.sign(getSubscriberSignature());
        connection.send(loginRequest);
    }
    
//        * Initiates a connect process to the server.
    public final void connect() throws Exception {
        if (connected) {
            return;
        }
        // Show the stored messages
        listener.showConnecting();

        // Reset the timing to current time
        lastSentTime = 0;
        lastReceivedTime = 0;
        nextPingDue = System.currentTimeMillis() + getPingInterval();
        // There may be some packets waiting on the local message store. Make
        // them ready to send.
        registerPending();

        state = 1;
        // Start the connection thread
        loopMode = 1;
        Thread thread = new Thread(this);
        // Start the thread that will start a new session
        thread.start();
    }

    // Closes the connection to the server.
    public final void disconnect() {
        if (!connected) {
            return;
        }
        try {
            connection.disconnect("");
        } catch (Exception ex) {
            listener.showError("Error on connection...");
        }
        connected = false;
        listener.showOffline();
    }

    // Asks the server to text a passcode for this alias.
    public final void requestRegistration(String alias) throws Exception {
        if (!connected) {
            throw new Exception("Must be connected for this operation");
        }
        sendPacket(MessageFactory.createAliasRequest(alias));
    }

    // Requests registration of an alias which will identify the user.
    public final void register(String alias, String password) throws Exception {
        if (!connected) {
            throw new Exception("Must be connected for this operation");
        }
        sendPacket(MessageFactory.createAliasPasswordRequest(alias, password));
        setAlias(alias);
    }

    // Sends the blog profile: the blog id and the blog title.
    public final void sendProfile(String blogId, String blogTitle) throws Exception {
        if (!connected) {
            throw new Exception("Must be connected for this operation");
        }
        Hashtable headers = new Hashtable();
        headers.put("A_" + HeaderKeys.blogId, blogId);
        headers.put("A_" + HeaderKeys.blogTitle, blogTitle);
        sendPacket(MessageFactory.createProfileRequest(getSubscriberId(), headers));
    }

    //* Resets the subscriber ID.
    public final void resetSubscriber() throws Exception {
        RecordStorage.deleteAll();
        needsRegistration = true;
    }

    //* Queues a message for sending.
    public final void saveMessage(String recipients, String text, byte[] image) throws Exception {
        try {
            sendPacket(MessageFactory.createMessageRequest(
                    getSubscriberId(),
                    recipients,
                    text,
                    true,
                    image));
        } catch (Exception e) {
            throw new Exception("Failed to save message" + e.toString());
        }
    }

    // Queues a packet in the outbox for sending.
    private void sendPacket(Message msg) throws Exception {
        // Indicate that the message has not been sent.
        msg.flags = Message.flagPending;

        // Save the packet to the Outbox, which will make it sent as soon as
        // possible.
        RecordStorage.addMessage(RecordStorage.outboxStoreName, msg);

        // Add the message to the message log, except internally generated ACK.
        if ((msg.domain != 1) || (msg.action != 127)) {
            listener.addMessage(RecordStorage.outboxStoreName, msg, msg.getKey());
        }

        sentCount++;
    }

    public final void markOpened(String boxName, Object key) throws Exception {
        String entry = (String) key;
        int dashIndex = entry.indexOf("-");
        int left = Integer.parseInt(entry.substring(0, dashIndex));
        Integer.parseInt(entry.substring(dashIndex + 1));

        Message msg = RecordStorage.loadRecord(boxName, left);

        // Mark the message as opened.
        msg.opened = true;

        // Save the opened record.
        RecordStorage.updateRecord(boxName, msg);

        // Notify the listener that the message was opened.
        listener.updateMessage(boxName, msg, msg.getKey());
    }

    // This method reads messages from the given store and delivers them to UI.
    public final synchronized void loadFolder(String boxName) throws Exception {
        storeName = boxName;
        loadMode = 0;
        RecordStorage.forEachRecord(storeName, this);
    }

    public static Message loadMessage(Object key) throws Exception {
        return RecordStorage.loadMessage((String) key);
    }

    private final static int LOOP_INTERVAL = 1500;
    private final static int RETRY_INTERVAL = 1000;
    private final static int RECONNECT_INTERVAL = 2000;

    public final void onConnectionLost(String reason) {
        connected = false;
        listener.showOffline();
        if (reason != "") {
            // We have already disconnected, so start a reconnect.
            try {
                listener.showError("Lost connection! Reconnecting... ");
                Thread.sleep(RECONNECT_INTERVAL);
                connect();
            } catch (Exception ex) {
                listener.showError("Failed to reconnect... Try again later");
            }
        }
    }

    // Returns true if the message was not processed recently.
    private boolean isNew(Message msg) {
        if (null == recentNonces) {
            recentNonces = new byte[HISTORY_SIZE][];
            recentIndex = 0;
        }

        int i = 0;
        int currIndex = recentIndex;
        do {
            --currIndex;
            if (currIndex < 0) {
                currIndex = HISTORY_SIZE - 1;
            }
            ++i;

            if (ByteArrayUtil.arraysEqual(recentNonces[currIndex], msg.nonce)) {
                return false;
            }
        } while (i < HISTORY_SIZE);

        recentNonces[recentIndex++] = msg.nonce;

        if (recentIndex == HISTORY_SIZE) {
            recentIndex = 0;
        }

        return true;
    }

    // Handles received messages.
    public final void handlePacket(Message msg) {
        try {
            long timeNow = System.currentTimeMillis();
            nextPingDue = timeNow + getPingInterval();
            // Connection response received.
            if (state == 1) {
                state = 2;
                return;
                // Login reply received.
            } else if (state == 2) {
                onLoginSuccess();
                return;
                // ACK received.
            } else if ((msg.domain == 1) && (msg.action == 127)) {
                lastReceivedTime = timeNow;
                if (isNew(msg)) {
                    handleAck(msg);
                }
                // Subscribe Reply received.
            } else if ((msg.domain == 1) && (msg.action == 6)) {
                handleSubscribeReply(msg);
                return;
                // Profile reply received.
            } else if ((msg.domain == 1) && (msg.action == 9)) {
                if (isNew(msg)) {
                    handleProfileReply(msg);
                }
            } else if ((msg.domain == 2) && (msg.action == 2)) {
                if (isNew(msg)) {
                    handleInboxMessage(msg);
                }
            } else if ((msg.domain == 1) && (msg.action == 10)) {
                if (isNew(msg)) {
                    handleNotification(msg);
                }
            } else if ((msg.domain == 1) && (msg.action == 124)) {
                if (isNew(msg)) {
                    handleUpdateOffer(msg);
                }
                // Error message received.
            } else if ((msg.domain == 1) && (msg.action == 0)) {
                handleError(msg);
            } else if ((msg.domain == 1) && (msg.action == 18)) {
                handleRestart();
                return;
                // Server redirection message received.
            } else if ((msg.domain == 1) && (msg.action == 125)) {
                if (isNew(msg)) {
                    handleServerRedirect(msg);
                }
                // Ordinary message that should be forwarded to user.
            } else {
                if (isNew(msg)) {
                    handleReportMessage(msg);
                }
            }

            // Send an ACK for all received messages except the ACK
            if (!((msg.domain == 1) && (msg.action == 127))) {
                if (!((msg.domain == 1) && (msg.action == 0))
                        || (getSubscriberId() != null)) {
                    sendPacket(MessageFactory.createAckRequest(
                            getSubscriberId(), msg.nonce));
                }
            }

            Thread.sleep(RETRY_INTERVAL);
        } catch (Exception e) {
            listener.showError("Error: " + e.toString());
        }
    }

    // * Handles error message.
    private void handleError(Message error) {
        // Get the error text.
        String errorText = (String) error.headers.get("ErrorText");
        listener.showAlert(errorText);
        return;
    }

    private void handleRestart() throws Exception {
        listener.showConfirm();
    }
    
    private void handleProfileReply(Message message) throws Exception {
        String blogId = (String) message.headers.get("A_" + HeaderKeys.blogId);
        String blogTitle = (String) message.headers.get("A_" + HeaderKeys.blogTitle);

        setBlogId(blogId);
        setBlogTitle(blogTitle);
        setMaxTextLength(message.getMaxTextLength());

        listener.showProfileSaved();
    }

    // This method is used for updating subscriberId from subscribe reply.
    private void handleSubscribeReply(Message message) throws Exception {
        byte[] subscriberId = message.footer.data;
        byte[] subscriberSignature = message.payloads[0].data;
        long baseClientId = Long.parseLong((String) message.headers.get("MID"));
        setSubscriberId(subscriberId);
        setSubscriberSignature(subscriberSignature);
        setBaseClientId(baseClientId);
        needsRegistration = false;
        sendPacket(MessageFactory.createSystemRequest(subscriberId));
        // Busy connected to network.
        listener.showRegistered();
    }

// This method occurs when server and client are changed on redirection reply message.
    private void handleServerRedirect(Message msg) throws Exception {
        // Disable current connection
        disconnect();
        int serverPort = Integer.parseInt((String) msg.headers.get("Port"));
        // Set the new server IP address.
        setServerIp((String) msg.headers.get("Server"));
        // Set the new server port number.
        setServerPort(serverPort);
        // Connect to new server and port.
        connect();
    }

    // This method receives message and stores it to Inbox store
    private void handleInboxMessage(Message msg) throws Exception {
        msg.flags = Message.flagNone;
        RecordStorage.addMessage(RecordStorage.inboxStoreName, msg);
        listener.addMessage(RecordStorage.inboxStoreName, msg, msg.getKey());
    }

    private void handleNotification(Message msg) throws Exception {
        msg.flags = Message.flagNone;
        RecordStorage.addMessage(RecordStorage.inboxStoreName, msg);
        listener.addMessage(RecordStorage.inboxStoreName, msg, msg.getKey());
    }
    
    private void handleUpdateOffer(Message msg) throws Exception {
        msg.flags = Message.flagNone;
        RecordStorage.addMessage(RecordStorage.inboxStoreName, msg);
        listener.addMessage(RecordStorage.inboxStoreName, msg, msg.getKey());
    }
    
    private void handleReportMessage(Message msg) throws Exception {
        // Save/update the message in the report store.
        RecordStorage.addMessage(RecordStorage.reportboxStoreName, msg);
        // Add the message to the message log.
        listener.addMessage(RecordStorage.reportboxStoreName, msg, msg.getKey());
    }
    
    /**
     * Starts the send loop, which also sends the keep-alive ping message.
     */
    private void startSending() {
        loopMode = 2;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * During startup, all messages in the outbox that were being sent are
     * marked as pending again, so they are sent once we have logged in.
     */
    private synchronized void registerPending() throws Exception {
        loadMode = 2;
        RecordStorage.forEachRecord(RecordStorage.outboxStoreName, this);
    }

    private void keepAliveLoop() {
        sentCount = 1;
        int lastSentCount = 0;
        long timerNow;
        long idleTime;
        while (connected) {
            try {
                // If the number of sent messages has changed, start an xmit loop.
                if (sentCount > lastSentCount) {
                    int newSentCount = sentCount;
                    // loadMode is shared with loadFolder and registerPending
                    synchronized (this) {
                        loadMode = 1;
                        RecordStorage.forEachRecord(RecordStorage.outboxStoreName, this);
                    }
                    lastSentCount = newSentCount;
                }

                timerNow = System.currentTimeMillis();

                // Make sure the interval since any message that was sent will
                // not be larger than the specified ACKTIMEOUT.
                if (lastSentTime > lastReceivedTime) {
                    idleTime = timerNow - lastSentTime;

                    if (idleTime > getAckTimeout()) {
                        connection.disconnect("Connection closed...");
                    }
                }
                // Send a ping message if pingDue has expired
                if (nextPingDue <= timerNow) {
                    sendPacket(MessageFactory.createPingRequest(getSubscriberId()));
                }

                Thread.sleep(LOOP_INTERVAL);
            } catch (InterruptedException ex) {
            } catch (Exception e) {
                listener.showError("Error while retrieving messages to send...");
            }
        }
    }

    public final void onReceive(Message msg, boolean[] signal) {
        if (loadMode == 0) {
            if ((msg.domain != 1) || (msg.action != 127)) {
                listener.addMessage(storeName, msg, msg.getKey());
            }
        } else if (loadMode == 1) {
            if (!connected) {
                signal[0] = true;
                return;
            }

            if (msg.flags == Message.flagPending) {
                deliverMessage(msg);
            }
        } else if (loadMode == 2) {
            if (msg.flags == Message.flagSending) {
                msg.flags = Message.flagPending;
                try {
                    RecordStorage.updateRecord(RecordStorage.outboxStoreName, msg);
                } catch (Exception e) {
                }
            }
        }
    }

// This method updates record of message into the stored list then send message to the server. 
    private void deliverMessage(Message msg) {
        try {
            if ((msg.domain != 1) || (msg.action != 127)) {
                // Mark the message as being sent.
                msg.flags = Message.flagSending;
                // Save the message to the store.
                RecordStorage.updateRecord(RecordStorage.outboxStoreName, msg);
                // Notify message owner about message state after update the message.
                listener.updateMessage(RecordStorage.outboxStoreName, msg, msg.getKey());
            }
            // Reload the message from the store.
            Message msgToSend = loadMessage(msg.getKey());
            // Add the base clientId value to convert it to a global id.
            msgToSend.timestamp = getBaseClientId() + msg.keyHigh;
            // Sign the message with our subscriberSignature key.
            msgToSend.sign(getSubscriberSignature());
            // Send the message to the server.
            connection.send(msgToSend);
            if ((msgToSend.domain != 1) || (msgToSend.action != 127)) {
                lastSentTime = System.currentTimeMillis();
            }
            nextPingDue = lastSentTime + getPingInterval();
            if ((msg.domain == 1) && (msg.action == 127)) {
                RecordStorage.deleteMessage(RecordStorage.outboxStoreName, msg.getKey());
            }
        } catch (Exception e) {
            listener.showError("Error on message delivery" + e.toString());
        }
    }

    // This method move sent message from outbox to sent box
    private void handleAck(Message msg) {
        try {
            Message matchMsg = null;
            int recordId;
            try {
                // Get the full global 64-bit session id
                recordId = (int) (Long.parseLong(msg.sessionId) - getBaseClientId());
            } catch (Exception e) {
                return;
            }
            try {
                matchMsg = RecordStorage.loadRecord(RecordStorage.outboxStoreName, recordId);
            } catch (Exception e) {
                return;
            }
            // remove the old copy of the message record.
            RecordStorage.deleteRecord(RecordStorage.outboxStoreName, matchMsg.keyHigh);
            matchMsg.flags = Message.flagSent;
            // remove GUI origin sent message.
            listener.removeMessage(RecordStorage.outboxStoreName, matchMsg.getKey());
            // Store the ACKed message into the sent box
            RecordStorage.appendRecord(RecordStorage.sentboxStoreName, matchMsg);
            // insert sent message from GUI
            listener.addMessage(RecordStorage.sentboxStoreName, matchMsg, matchMsg.getKey());
        } catch (Exception e) {
            listener.showError("Failed to handle ack." + e.toString());
        }
    }

    // Deletes a message from the store.
    public final void deleteMessage(String boxName, String key) throws Exception {
        RecordStorage.deleteMessage(boxName, key);
        listener.removeMessage(boxName, key);
    }

    // deletes the given messages from the store
    public final void deleteMessages(String boxName, String[] keys) throws Exception {
        RecordStorage.deleteMessages(boxName, keys);
        listener.clearFolder(boxName);
    }

    public static boolean openUrl(Message msg, AppController listener) throws Exception {
        String url = (String) msg.headers.get("URL");

        // Let the listener handle the URL
        return listener.openUrl(url);        
    }
}
