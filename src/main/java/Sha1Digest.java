/** 
 *  SHA-1 message digest.
 */

public final class Sha1Digest extends BlockDigest
{
	/**
	 * Chaining values carried from block to block; transform adds each block's result into them
	 * and doFinal writes them out as the digest.
	 */
	private int     hash0, hash1, hash2, hash3, hash4;
	/**
	 * processBlock fills words 0 to 15; transform expands them into 16 to 79.
	 */
	private int[]   schedule;
	/**
	 * Next word slot to fill; reaching 16 triggers transform, which sets it back to 0.
	 */
	private int     wordIndex;

	public Sha1Digest()
    {
    	// Allocated before reset because reset clears every slot of it.
    	schedule = new int[80];
		reset();
	}

	/**
	 * Bytes written by doFinal: five 4 byte words.
	 */
	public static int getDigestLength()
	{
    	return 20;
	}

	/**
	 * Takes exactly four bytes at offset from BlockDigest and packs them big-endian into the next
	 * word; masking with 0xff stops a negative byte sign-extending, e.g. 0x00 0x00 0x00 0x80 gives
	 * 0x00000080 rather than 0xFFFFFF80.
	 */
	public void processBlock(byte[] b, int offset)
    {
    	// Copy the components representing a word (4 bytes) directly 
        schedule[wordIndex++] = 
    		((b[offset] & 0xff) << 24) | 
    		((b[offset + 1] & 0xff) << 16) | 
    		((b[offset + 2] & 0xff) << 8) | 
    		(b[offset + 3] & 0xff);

    	// Sixteen words make one 512 bit block, which is compressed at once.
    	if (wordIndex == 16)
        {
        	transform();
    	}
	}

	/**
	 * Writes input most significant byte first into output[offset] to output[offset + 3], e.g.
	 * 0x67452301 becomes 0x67 0x45 0x23 0x01; each cast keeps only the low 8 bits.
	 */
	private static void writeInt(int input, byte[] output, int offset)
	{
    	output[offset] = (byte)(input >>> 24);
    	output[offset + 1] = (byte)(input >>> 16);
    	output[offset + 2] = (byte)(input >>> 8);
    	output[offset + 3] = (byte)input;
	}

	public void processLength(long length)
	{
    	// Words 14 and 15 must hold the length; if padding already filled word 14, that block is
    	// compressed first and the length goes into a fresh, zeroed block.
    	if (wordIndex > 14)
    	{
        	transform();
    	}
    	// High half of the bit length goes in word 14, low half in word 15; finish then compresses
    	// this block.
    	schedule[14] = (int)(length >>> 32);
    	schedule[15] = (int)(length & 0xffffffff);
	}

	/**
	 * output needs 20 bytes from offset. Finishes, writes the five chaining values big-endian,
	 * then resets so the object can hash a new message straight away; returns the byte count
	 * written.
	 */
	public int doFinal(byte[] output, int offset)
	{
    	finish();
    	writeInt(hash0, output, offset);
    	writeInt(hash1, output, offset + 4);
    	writeInt(hash2, output, offset + 8);
    	writeInt(hash3, output, offset + 12);
    	writeInt(hash4, output, offset + 16);
    	reset();
    	return getDigestLength();
	}

	public void reset()
	{
    	super.reset();

    	// Fixed starting chaining values; each message begins from these after reset.
    	hash0 = 0x67452301;
    	hash1 = 0xefcdab89;
    	hash2 = 0x98badcfe;
    	hash3 = 0x10325476;
    	hash4 = 0xc3d2e1f0;
 		
		wordIndex = 0;

    	for (int i = 0; i != schedule.length; i++)
    	{
        	schedule[i] = 0;
    	}
	}

	/**
	 * Bitwise choose: each bit comes from y where x has a 1 and from z where x has a 0, e.g.
	 * x=1100, y=1010, z=0110 gives 1010.
	 */
	private static int Ch(int x, int y, int z)
	{
    	return ((x & y) | ((~x) & z));
	}

	private static int Parity(int x, int y, int z)
	{
    	return (x ^ y ^ z);
	}

	/**
	 * Bitwise majority: a result bit is 1 when at least two of the three input bits are 1.
	 */
	private static int Maj(int x, int y, int z)
	{
    	return ((x & y) | (x & z) | (y & z));
	}

	/**
	 * Circular left rotation, e.g. 0x80000001 rotated by 1 gives 0x00000003; the bit shifted out
	 * at the top returns at the bottom.
	 */
	private static int rotateLeft(int x, int n) 
	{ 
		return (x << n) | (x >>> (32 - n)); 
	}

	/**
	 * Compresses the 16 words in schedule into the chaining values; runs from processBlock after
	 * word 16, from processLength when the length needs a fresh block, and from finish for the
	 * last block.
	 */
	public void transform()
	{
    	//
    	// expand 16 word block into 80 word block.
    	//
    	for (int i = 16; i <= 79; i++)
    	{
        	// Each new word is the XOR of the words 3, 8, 14 and 16 places back, rotated left by
        	// 1; the loop runs upward because later words read earlier expanded ones.
        	schedule[i] = rotateLeft(schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16], 1);
    	}

    	//
    	// set up working variables.
    	//
    	int a = hash0;
    	// Working copies, so the chaining values stay unchanged until the whole block is done.
    	int b = hash1;
    	int c = hash2;
    	int d = hash3;
    	int e = hash4;

		// 0 - 19
    	e += rotateLeft(a, 5) + Ch(b, c, d) + schedule[0] + 0x5a827999;
    	// Instead of shifting five variables every round, the roles rotate: each round adds into
    	// one variable and rotates another by 30, so after five rounds the names line up again.
    	// Sums wrap modulo 2 to the 32 through int overflow, as the algorithm requires.
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Ch(a, b, c) + schedule[1] + 0x5a827999;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Ch(e, a, b) + schedule[2] + 0x5a827999;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Ch(d, e, a) + schedule[3] + 0x5a827999;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Ch(c, d, e) + schedule[4] + 0x5a827999;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Ch(b, c, d) + schedule[5] + 0x5a827999;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Ch(a, b, c) + schedule[6] + 0x5a827999;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Ch(e, a, b) + schedule[7] + 0x5a827999;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Ch(d, e, a) + schedule[8] + 0x5a827999;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Ch(c, d, e) + schedule[9] + 0x5a827999;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Ch(b, c, d) + schedule[10] + 0x5a827999;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Ch(a, b, c) + schedule[11] + 0x5a827999;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Ch(e, a, b) + schedule[12] + 0x5a827999;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Ch(d, e, a) + schedule[13] + 0x5a827999;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Ch(c, d, e) + schedule[14] + 0x5a827999;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Ch(b, c, d) + schedule[15] + 0x5a827999;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Ch(a, b, c) + schedule[16] + 0x5a827999;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Ch(e, a, b) + schedule[17] + 0x5a827999;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Ch(d, e, a) + schedule[18] + 0x5a827999;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Ch(c, d, e) + schedule[19] + 0x5a827999;
    	c = rotateLeft(c, 30);

		// 20 - 39
    	e += rotateLeft(a, 5) + Parity(b, c, d) + schedule[20] + 0x6ed9eba1;
    	// Rounds 20 to 39 swap the choose function for XOR and use their own constant.
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Parity(a, b, c) + schedule[21] + 0x6ed9eba1;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Parity(e, a, b) + schedule[22] + 0x6ed9eba1;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Parity(d, e, a) + schedule[23] + 0x6ed9eba1;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Parity(c, d, e) + schedule[24] + 0x6ed9eba1;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Parity(b, c, d) + schedule[25] + 0x6ed9eba1;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Parity(a, b, c) + schedule[26] + 0x6ed9eba1;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Parity(e, a, b) + schedule[27] + 0x6ed9eba1;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Parity(d, e, a) + schedule[28] + 0x6ed9eba1;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Parity(c, d, e) + schedule[29] + 0x6ed9eba1;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Parity(b, c, d) + schedule[30] + 0x6ed9eba1;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Parity(a, b, c) + schedule[31] + 0x6ed9eba1;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Parity(e, a, b) + schedule[32] + 0x6ed9eba1;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Parity(d, e, a) + schedule[33] + 0x6ed9eba1;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Parity(c, d, e) + schedule[34] + 0x6ed9eba1;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Parity(b, c, d) + schedule[35] + 0x6ed9eba1;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Parity(a, b, c) + schedule[36] + 0x6ed9eba1;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Parity(e, a, b) + schedule[37] + 0x6ed9eba1;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Parity(d, e, a) + schedule[38] + 0x6ed9eba1;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Parity(c, d, e) + schedule[39] + 0x6ed9eba1;
    	c = rotateLeft(c, 30);

		// 40 - 59
    	e += rotateLeft(a, 5) + Maj(b, c, d) + schedule[40] + 0x8f1bbcdc;
    	// Rounds 40 to 59 use the majority function.
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Maj(a, b, c) + schedule[41] + 0x8f1bbcdc;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Maj(e, a, b) + schedule[42] + 0x8f1bbcdc;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Maj(d, e, a) + schedule[43] + 0x8f1bbcdc;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Maj(c, d, e) + schedule[44] + 0x8f1bbcdc;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Maj(b, c, d) + schedule[45] + 0x8f1bbcdc;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Maj(a, b, c) + schedule[46] + 0x8f1bbcdc;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Maj(e, a, b) + schedule[47] + 0x8f1bbcdc;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Maj(d, e, a) + schedule[48] + 0x8f1bbcdc;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Maj(c, d, e) + schedule[49] + 0x8f1bbcdc;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Maj(b, c, d) + schedule[50] + 0x8f1bbcdc;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Maj(a, b, c) + schedule[51] + 0x8f1bbcdc;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Maj(e, a, b) + schedule[52] + 0x8f1bbcdc;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Maj(d, e, a) + schedule[53] + 0x8f1bbcdc;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Maj(c, d, e) + schedule[54] + 0x8f1bbcdc;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Maj(b, c, d) + schedule[55] + 0x8f1bbcdc;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Maj(a, b, c) + schedule[56] + 0x8f1bbcdc;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Maj(e, a, b) + schedule[57] + 0x8f1bbcdc;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Maj(d, e, a) + schedule[58] + 0x8f1bbcdc;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Maj(c, d, e) + schedule[59] + 0x8f1bbcdc;
    	c = rotateLeft(c, 30);

		// 60 - 79
    	e += rotateLeft(a, 5) + Parity(b, c, d) + schedule[60] + 0xca62c1d6;
    	// Rounds 60 to 79 return to XOR with a fourth constant.
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Parity(a, b, c) + schedule[61] + 0xca62c1d6;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Parity(e, a, b) + schedule[62] + 0xca62c1d6;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Parity(d, e, a) + schedule[63] + 0xca62c1d6;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Parity(c, d, e) + schedule[64] + 0xca62c1d6;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Parity(b, c, d) + schedule[65] + 0xca62c1d6;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Parity(a, b, c) + schedule[66] + 0xca62c1d6;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Parity(e, a, b) + schedule[67] + 0xca62c1d6;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Parity(d, e, a) + schedule[68] + 0xca62c1d6;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Parity(c, d, e) + schedule[69] + 0xca62c1d6;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Parity(b, c, d) + schedule[70] + 0xca62c1d6;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Parity(a, b, c) + schedule[71] + 0xca62c1d6;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Parity(e, a, b) + schedule[72] + 0xca62c1d6;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Parity(d, e, a) + schedule[73] + 0xca62c1d6;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Parity(c, d, e) + schedule[74] + 0xca62c1d6;
    	c = rotateLeft(c, 30);

    	e += rotateLeft(a, 5) + Parity(b, c, d) + schedule[75] + 0xca62c1d6;
    	b = rotateLeft(b, 30);

    	d += rotateLeft(e, 5) + Parity(a, b, c) + schedule[76] + 0xca62c1d6;
    	a = rotateLeft(a, 30);

    	c += rotateLeft(d, 5) + Parity(e, a, b) + schedule[77] + 0xca62c1d6;
    	e = rotateLeft(e, 30);

    	b += rotateLeft(c, 5) + Parity(d, e, a) + schedule[78] + 0xca62c1d6;
    	d = rotateLeft(d, 30);

    	a += rotateLeft(b, 5) + Parity(c, d, e) + schedule[79] + 0xca62c1d6;
    	c = rotateLeft(c, 30);

    	// Adds the block's result into the chaining values, also wrapping modulo 2 to the 32.
    	hash0 += a;
    	hash1 += b;
    	hash2 += c;
    	hash3 += d;
    	hash4 += e;

    	//
    	// reset start of the schedule array.
    	//
    	wordIndex = 0;
    	// Clearing matters for the final block: padding only completes the current word, so the
    	// words after it up to word 13 rely on this clear, or reset's, to be zero.
    	for (int i = 0; i != schedule.length; i++)
    	{
        	schedule[i] = 0;
    	}
	}
}
