/**
 * Base class for digests that take their input in 4 byte words.
 */

public abstract class BlockDigest
{
	/**
	 * Assembles one 4 byte word; bufferPos counts filled bytes, 0 to 3 between calls, and a full
	 * word goes to processBlock at once.
	 */
	private byte[] 	buffer;
	private int     bufferPos;
	/**
	 * Bytes taken in since the last reset; finish turns it into bits, e.g. 5 bytes gives 40.
	 */
	private long    byteCount;

	public BlockDigest()
	{
		buffer = new byte[4];
		bufferPos = 0;
	}

	public final void updateByte(byte b)
	{
		buffer[bufferPos++] = b;

		if (bufferPos == buffer.length)
	    {
	        processBlock(buffer, 0);
	        bufferPos = 0;
	    }

	    byteCount++;
	}

	public final void update(byte[] in, int offset, int len)
	{
	    // fill the current word
	    while ((bufferPos != 0)	&& (len > 0))
	    {
	        updateByte(in[offset]);
	        offset++;
	        len--;
	    }

	    // process whole words.
	    while (len > buffer.length)
	    {
	        // Whole words are read straight from the caller's array; the loop runs only while more
	        // than 4 bytes remain, so a last full word passes through updateByte instead.
	        processBlock(in, offset);
	        offset += buffer.length;
	        len -= buffer.length;
	        byteCount += buffer.length;
	    }

	    // load in the remainder.
	    while ((len > 0))
	    {
	        updateByte(in[offset]);
	        offset++;
	        len--;
	    }
	}

	public final void finish()
	{
	    long bitLength = (byteCount << 3);

    	//
    	// add the pad bytes.
    	//
    	updateByte((byte)128);
    	// After the 128 marker byte, zero bytes complete the current word so processLength starts
    	// on a word boundary.
    	while (bufferPos != 0)
    	{
        	updateByte((byte)0);
    	}
		processLength(bitLength);
		transform();
	}


	public void reset()
	{
    	byteCount = 0;

    	bufferPos = 0;
    	for (int i = 0; i < buffer.length; i++)
    	{
        	buffer[i] = 0;
    	}
	}

	public abstract void processBlock(byte[] input, int inOff);

	public abstract void processLength(long bitLength);

	public abstract void transform();
}
