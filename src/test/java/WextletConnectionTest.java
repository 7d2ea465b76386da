/*
 * Runs one registered Wextlet through four connection cases against the emulated server: pings at
 * a one-second interval, a closed socket that must be replaced, a hand-run server on port 16002
 * that logs the client in and then acknowledges nothing, and a redirect back to 16001. The ping
 * and ack-timeout setters are static, so the test puts each shortened value back before moving on.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Pings, a lost connection, an unacknowledged send timing out, and server redirects.
 */
public class WextletConnectionTest {

    /**
     * Frames a message the way StubServer.Session.send does, with a 4-byte length from
     * ByteStream.intToBytes and then the packet. Only the first nonce byte varies, taken from the
     * low 8 bits of System.nanoTime(), so messages sent one after another usually get different
     * nonces.
     */
    static void send(OutputStream out, Message msg) throws Exception {
        msg.nonce = new byte[16];
        msg.nonce[0] = (byte) System.nanoTime();
        byte[] pkt = msg.toBytes();
        out.write(ByteStream.intToBytes(pkt.length));
        out.write(pkt);
    }

    static Message message(int action) {
        Message msg = new Message();
        msg.domain = 1;
        msg.action = (byte) action;
        return msg;
    }

    @Test
    public void pingsReconnectsTimeoutsAndRedirects() throws Exception {
        Emulator.startServer();
        MIDlet w = Emulator.start("Wextlet");
        Emulator.register(w, "rita");
        MessageClient client = (MessageClient) Emulator.field(w, "store");
        List sent = Emulator.folder(w, RecordStorage.sentboxStoreName);

        MessageClient.setPingInterval(1000);
        Emulator.row(sent, "Ukn Type: 1-126");
        // 1500000 ms is 25 × 60000, the 25 minutes the Preferences form shows by default.
        MessageClient.setPingInterval(1500000);

        Object socket = client.connection.socket;
        client.connection.socket.close();
        // The test compares socket identity, so it only passes once the client has connected again
        // on a new socket, not if the old connection still counts.
        Emulator.waitFor(() -> client.connected && client.connection.socket != socket);

        // a server that logs the client in and then acknowledges nothing; the second time it
        // sends the client back
        ServerSocket silent = new ServerSocket(16002, 5, InetAddress.getByName("127.0.0.1"));
        // The silent server reads only the login request, so the client's next send goes
        // unacknowledged. The second accept below returns only once this one-second timeout makes
        // the client reconnect.
        MessageClient.setAckTimeout(1000);
        Emulator.server.push("rita 1 125 Server=127.0.0.1;Port=16002");
        for (int i = 0; i < 2; i++) {
            Socket s = silent.accept();
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] size = new byte[4];
            in.readFully(size);
            in.readFully(new byte[ByteStream.bytesToInt(size)]);
            send(s.getOutputStream(), message(3));
            send(s.getOutputStream(), message(9));
            if (i == 1) {
                Message redirect = message(125);
                redirect.headers.put("Server", "127.0.0.1");
                redirect.headers.put("Port", "16001");
                send(s.getOutputStream(), redirect);
            }
        }
        silent.close();
        MessageClient.setAckTimeout(15000);
        Emulator.waitFor(() -> client.getServerPort() == 16001 && client.connected);
        Emulator.server.push("rita 1 10 - back");
        List inbox = Emulator.folder(w, RecordStorage.inboxStoreName);
        Emulator.row(inbox, "NTF: back");
    }
}
