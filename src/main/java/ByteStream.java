/**
 * The ByteStream class wraps an array of bytes containing data.
 * Provides functions to read and write various types of data to
 * and from byte arrays.
 *
 * Encoding for strings is UTF8.
 *
 * Has a current position for reading elements.
 */
public final class ByteStream
{
  public byte[] buffer;
  public int size;  // number of valid elements in array.  size = buffer.length not always holds true

  private int capacity; // capacity of the array
  private int position; // current position of the read position

  public static String charset = "UTF-8";

  /**
   * Wrap an array of bytes for easier reading and writing.  Does not
   * copy the array, but rather keeps a reference to it.
   */
  public ByteStream(byte[] b)
  {
    buffer = b;
    size = buffer.length;
    capacity = size;
    position = 0;
  }

  /**
   * Create an empty ByteStream with the given initial capacity.
   * Resets current position of read pointer to 0.
   */
  public ByteStream(int capacity)
  {
    this.capacity = capacity;
    buffer = new byte[this.capacity];
    size = 0;
    position = 0;
  }

  // make a copy of the buffer and return it
  public final byte[] toByteArray()
  {
    byte[] b = new byte[size];

    for (int i = 0; i < size; i++)
      b[i] = buffer[i];

    return b;
  }

  // writes one byte to the buffer.
  public final void writeByte(byte b)
  {
    // reallocate the internal buffer as necessary
    if (size >= capacity - 1)
    {
      capacity = capacity * 2 + 1;
      byte[] xbuf = new byte[capacity];
      for (int i = 0; i < size; i++) xbuf[i] = buffer[i];
      buffer = xbuf;
    }

    buffer[size++] = b;
  }

  // write a byte array to the buffer
  public final void writeBytes(byte[] b)
  {
    // reallocate the internal buffer if necessary
    if (size + b.length >= capacity)
    {
      capacity = capacity * 2 + b.length;
      byte[] xbuf = new byte[capacity];
      for (int i = 0; i < size; i++) xbuf[i] = buffer[i];
      buffer = xbuf;
    }

    for (int i = 0; i < b.length; i++)
      buffer[size++] = b[i];
  }

  // Extracts one byte from the next position in the buffer (advances pointer)
  public final byte readByte() throws Exception
  {
    if (position >= size) throw new Exception("Invalid Bytewrapper array index");

    return buffer[position++];
  }

  // Extracts len bytes from the next position in the buffer (advances pointer)
  public final byte[] readBytes(int len) throws Exception
  {
    if (position + len > size) throw new Exception("Invalid Bytewrapper array index");

    byte[] ret = new byte[len];

    for (int i = 0; i < len; i++)
      ret[i] = buffer[position++];

    return ret;
  }

  // fills ret with the next ret.length bytes of the buffer (advances pointer)
  public final void readFully(byte[] ret) throws Exception
  {
    int len = ret.length;

    if (position + len > size) throw new Exception("Invalid Bytewrapper array index");

    for (int i = 0; i < len; i++)
      ret[i] = buffer[position++];
  }

  // read an optional 16 byte array which may be null
  public final byte[] readOptionalBytes() throws Exception
  {
    byte b = readByte();
    if (b == 0) return null;

    return readBytes(16);
  }

  // Tries to read a 32-bit integer in compressed format.
  private int readVarInt() throws Exception
  {
    byte byteReadJustNow;
    int ret = 0;

    int shift = 0;
    do
    {
      if (shift == 5 * 7)  // at most five groups of 7 bits
      {
        throw new Exception("Format_Bad7BitInt32onRead");
      }

      // ReadByte handles end of stream cases for us.
      byteReadJustNow = readByte();
      // The fifth group lands at shift 28, so only its low 4 bits fit in the int.
      ret |= (byteReadJustNow & 0x7F) << (shift & 0x1F);
      shift += 7;
    } while ((byteReadJustNow & 0x80) != 0);

    return ret;
  }

  /**
   * The prefix counts UTF-8 bytes, not characters; 0 gives "". On a decoding failure the bytes are
   * still consumed, so later reads stay aligned.
   */
  public final String readString() throws Exception
  {
    String ret = "";
    int len = readVarInt();

    if (len > 0)
    {
      byte[] buf = readBytes(len);
      try
      {
        ret = new String(buf, charset);
      }
      catch (Exception e)
      {
        return "**ERR DECODING**";
      }
    }

    return ret;
  }

  // reads a boolean retreiving one byte, 1 is true, 0 is false
  public final boolean readBoolean() throws Exception
  {
    return (readByte() != 0);
  }

  // extracts a 4 byte little endian twos complement integer.
  public static int bytesToInt(byte[] b)
  {
    int ret = 0;

    ret = (ret << 8) | b[3] & 0xFF;
    ret = (ret << 8) | b[2] & 0xFF;
    ret = (ret << 8) | b[1] & 0xFF;
    ret = (ret << 8) | b[0] & 0xFF;

    return ret;
  }

  // take 8 bytes and create a long from them
  public static long bytesToLong(byte[] b)
  {
    long ret = 0;
    for (int i = 7; i >= 0; i--)
    {
      ret = ret << 8 | b[i] & 0xff;
    }

    return ret;
  }

  // encode an integer into a little endian element array of bytes.
  public static byte[] intToBytes(int myint)
  {
    byte[] b = new byte[4];
    int j = 0;

    for (int i = 0; i < 4; i++)
    {
      // The cast keeps the low 8 bits. The arithmetic shift preserves the sign, so -1 becomes FF
      // FF FF FF.
      byte low = (byte) myint;
      b[j++] = low;
      myint = (myint >> 8);   // get higher 8 bits.
    }

    return b;
  }

  // convert a long to a byte array
  public static byte[] longToBytes(long l)
  {
    byte[] b = new byte[8];
    int j = 0;

    for (int i = 0; i < 8; i++)
    {
      byte low = (byte) l;
      b[j++] = low;
      l = (l >> 8);   // get higher 8 bits.
    }

    return b;
  }

  // read a integer from the bytestream
  public final int readInt() throws Exception
  {
    byte[] b = readBytes(4);  // reads and advances buffer
    return bytesToInt(b);
  }

  // read a long from the bytestream
  public final long readLong() throws Exception
  {
    byte[] b = readBytes(8);
    return bytesToLong(b);
  }

  /**
   * Writes a boolean to the bytestream, as 1 byte long.
   */
  public final void writeBoolean(boolean val) throws Exception
  {
    writeByte( (val == false) ? (byte)0 : (byte)1);
  }

  /**
   * Writes a long to the ByteStream, little endian and 2's complement, 8 byte.
   */
  public final void writeLong(long l) throws Exception
  {
    writeByte((byte) l);
    writeByte((byte) (l >> 8));
    writeByte((byte) (l >> 16));
    writeByte((byte) (l >> 24));
    writeByte((byte) (l >> 32));
    writeByte((byte) (l >> 40));
    writeByte((byte) (l >> 48));
    writeByte((byte) (l >> 56));
  }

  /**
   * Writes an integer to the ByteStream, little endian and 2's complement,
   * 4 bytes long.
   */
  public final void writeInt(int i)
  {
    for (int j = 0; j < 4; j++)
    {
      writeByte((byte) i);
      i = (i >> 8);  // get higher 8 bits.
    }
  }

  /**
   * Writes a string to the bytestream, using UTF8 encoding.
   * Strings start with a compressed number denoting string length
   * in bytes and then followed by the string itself.
   */
  public final void writeString(String s) throws Exception
  {
    // An empty string is written as a single zero byte.
    if (s.length() == 0)
    {
      writeVarInt(0);
      return;
    }

    byte[] values = s.getBytes(charset);

    // write the length of the bytes
    writeVarInt(values.length);

    // write the encoded bytes
    writeBytes(values);
  }

  /**
   * Compressed format essentially drops leading zeros.
   */
  private void writeVarInt(int val)
  {
    int num = val;
    while (num >= 0x80)
    {
      writeByte((byte) (num | 0x80));
      num = num >> 7;
    }

    writeByte((byte) num);
  }

  /**
   * Writes an optional byte array which may be null.
   */
  public final void writeNullableBytes(byte[] what)
  {
    if (what == null)
    {
      writeByte((byte)0);
      return;
    }

    writeByte((byte)1);
    writeBytes(what);
  }

}
