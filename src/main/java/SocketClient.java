import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Manages the TCP connection with the server.
 * Acts as an interface to the Message wrapper objects.
 */
public final class SocketClient implements Runnable
{
  public SocketConnection socket;
  public OutputStream output;
  public InputStream input;
  private MessageClient handler = null;
  private boolean connected = false;

  /**
   * Does nothing when already disconnected, so the handler is told of the loss at most once per
   * connect.
   */
  public final void disconnect(String reason)
  {
    if (!connected) return;
    connected = false;

    try
    {
      if (socket != null)
      {
        // Each close is in its own try so one failing close doesn't stop the others.
        try { output.close(); } catch (Exception e) { }
        try { input.close(); } catch (Exception e) { }
        socket.close();
        socket = null;
      }
    }
    catch (Exception e)
    {
      ;
    }

    handler.onConnectionLost(reason);
  }

  /**
   * Any earlier connection is dropped first, and its handler, not the new one, receives
   * onConnectionLost(""). Each call starts its own reader thread.
   */
  public final void connect(MessageClient handler, String host, int port) throws Exception
  {

    disconnect("");
    socket = (SocketConnection) Connector.open("socket://" + host + ":" + (new Integer(port)).toString());
    input = socket.openInputStream();  // open input stream
    output = socket.openOutputStream(); // open output stream
    connected = true;

    // Set before the reader thread starts, because run() calls it.
    this.handler = handler;

    (new Thread(this)).start();
  }

  /**
   * Frame is a 4-byte little-endian length, then the body; a 300-byte packet gets header 2C 01 00
   * 00. Any failure drops the connection with the exception text as the reason.
   */
  public final void send(Message msg)
  {
    try
    {
      byte pkt[] = msg.toBytes();
      // Keeps header and body of one frame together when several threads send.
      synchronized (output)
      {
        output.write(ByteStream.intToBytes(pkt.length));
        output.write(pkt, 0, pkt.length);
        output.flush();
      }
    }
    catch (Exception e)
    {
      disconnect(e.toString());
    }

  }

  public final void run()
  {
    // This thread reads its own connection only; once connect has replaced it, its end is no loss.
    InputStream stream = input;
    try
    {
      byte[] buf = new byte[4];
      // buffer currently being filled: the size header or the packet body
      byte[] data = buf;

      int state = 0;
      int numRead = 0;
      int needed = buf.length;
      int size = 0;

      while (true)
      {
        if (needed > 0)
        {
          // read may return fewer bytes than asked, so numRead and needed track a partly filled
          // buffer. -1 means the peer closed.
          if ((size = stream.read(data, numRead, needed)) == -1)

          {
            if (stream == input) disconnect("Connection closed");
            return;
          }
          numRead += size;
          needed -= size;
        }
        else if (state == 0)
        {
          // read the size of the next packet
          int msgsize = ByteStream.bytesToInt(data);
          numRead = 0;

          // check for corruption
          if (msgsize > 1000000 || msgsize <= 0) throw new Exception("Incorrect message size");

          // A new array per packet, since ByteStream wraps it without copying.
          data = new byte[msgsize];
          needed = data.length;
          state = 1;
        }
        else if (state == 1)
        {
          Message msg = new Message(new ByteStream(data));
          // Runs on this reader thread; nothing more is read until it returns.
          handler.handlePacket(msg);

          needed = buf.length;
          state = 0;
          data = buf;
          numRead = 0;
        }
      }
    }
    catch (IOException e)
    {
      if (stream == input) disconnect("Connection lost" + e.toString());
    }
    catch (Exception e)
    {
      if (stream == input) disconnect("Error while receiving data (" + e.toString()  + ")");
    }
  }

}
