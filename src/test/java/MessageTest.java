/*
 * Checks, without the emulator, the rules that stored and sent data rely on. A sample message is
 * built and round-tripped through three Message layouts: full (toBytes and the stream
 * constructor), keyed (encode and read with 1) and compact (encodeCompact and readCompact). Each
 * test asserts what that layout keeps and what it drops. Further tests pin ByteStream's byte
 * order, string lengths and growth, check Sha1Digest against the JDK's SHA-1, and cover
 * StringUtils edge cases and TimestampComparator ordering.
 */
import static org.junit.Assert.*;

import java.security.MessageDigest;

import javax.microedition.rms.RecordComparator;

import org.junit.Test;

/**
 * The wire and storage rules the jobs rest on: Message's three layouts, ByteStream, Sha1Digest,
 * StringUtils and TimestampComparator.
 */
public class MessageTest {

    /**
     * Gives every field a distinct value so that each layout's kept and dropped parts show up.
     * keyHigh 12 and keyLow 345 survive only in some layouts, and sign is called after all the
     * other fields are set.
     */
    static Message sample() throws Exception {
        Message m = MessageFactory.createMessageRequest(new byte[16], "bob,carol", "a text longer than fifteen", true, new byte[] {1, 2, 3});
        m.nonce = new byte[16];
        m.nonce[3] = 7;
        m.timestamp = 1234567890123L;
        m.sessionId = "s";
        m.signature = new byte[16];
        m.footer.data = new byte[16];
        m.keyHigh = 12;
        m.keyLow = 345;
        m.flags = Message.flagSending;
        m.opened = true;
        m.contextItems.put("K", "V");
        m.sign(new byte[16]);
        return m;
    }

    @Test
    public void fullLayoutReadsBackEverything() throws Exception {
        Message m = sample();
        Message r = new Message(new ByteStream(m.toBytes()));
        // Version 1, domain 2 and action 1 are what the reader yields for a message built by
        // createMessageRequest.
        assertEquals(1, r.protocolVersion);
        assertArrayEquals(m.nonce, r.nonce);
        assertEquals(m.timestamp, r.timestamp);
        assertEquals(2, r.domain);
        assertEquals(1, r.action);
        assertArrayEquals(m.from.data, r.from.data);
        assertEquals("s", r.sessionId);
        assertEquals(m.headers, r.headers);
        assertArrayEquals(m.signature, r.signature);
        assertArrayEquals(m.footer.data, r.footer.data);
        assertEquals("SYSTEM", r.footer.encoding);
        assertEquals(m.statusItems[0].timestamp, r.statusItems[0].timestamp);
        assertEquals("a text longer than fifteen", r.getText());
        // Payload 1 holds the picture bytes, labelled image/jpeg under the "CT" key.
        assertEquals("image/jpeg", r.payloads[1].table.get("CT"));
        assertArrayEquals(new byte[] {1, 2, 3}, r.payloads[1].data);
        assertArrayEquals(m.contextData, r.contextData);
        assertEquals("V", r.contextItems.get("K"));
        // Besides the "K" item set in sample, the read message carries "CV" equal to
        // Message.version.
        assertEquals(Message.version, r.contextItems.get("CV"));
        // The full layout does not keep the key: the sample holds 12-345, yet it reads back as
        // "0-0".
        assertEquals("0-0", r.getKey());
    }

    @Test
    public void keyedLayoutKeepsKeyHighAndDropsTheFullOnlyParts() throws Exception {
        Message r = new Message();
        // The keyed layout brings back keyHigh, the timestamp, the headers, the text and the
        // payload data. It leaves out footer data, signature and context data, which read back
        // null.
        r.read(new ByteStream(sample().encode(1)), 1);
        assertEquals(12, r.keyHigh);
        assertEquals(1234567890123L, r.timestamp);
        assertEquals("bob,carol", r.headers.get("Recipients"));
        assertEquals("SYSTEM", r.footer.encoding);
        assertNull(r.footer.data);
        assertNull(r.signature);
        assertNull(r.contextData);
        assertEquals("a text longer than fifteen", r.getText());
        assertArrayEquals(new byte[] {1, 2, 3}, r.payloads[1].data);
    }

    @Test
    public void compactLayoutCutsTextAndLeavesBinaryOut() throws Exception {
        Message m = sample();
        Message r = new Message();
        r.readCompact(new ByteStream(m.encodeCompact()));
        // Compact keeps the whole key, the flags and the opened state. It cuts the text to 15
        // characters and leaves out binary payload data.
        assertEquals("12-345", r.getKey());
        assertEquals(Message.flagSending, r.flags);
        assertTrue(r.opened);
        assertEquals(m.headers, r.headers);
        assertEquals("a text longer t", r.getText());
        // encodeCompact shortens the source message's own text as well, not only the encoded copy.
        assertEquals("a text longer t", m.getText());
        assertNull(r.payloads[1].data);
    }

    @Test
    public void damagedBuffersGiveTheDeserializationError() throws Exception {
        // A full buffer cut in half and a 5-byte compact buffer both fail with the same message,
        // whatever the failure underneath.
        byte[] full = sample().toBytes();
        byte[] cut = new byte[full.length / 2];
        System.arraycopy(full, 0, cut, 0, cut.length);
        try {
            new Message(new ByteStream(cut));
            fail();
        } catch (Exception e) {
            assertEquals("Deserialization error...", e.getMessage());
        }
        try {
            new Message().readCompact(new ByteStream(new byte[] {1, 0, 0, 0, 2}));
            fail();
        } catch (Exception e) {
            assertEquals("Deserialization error...", e.getMessage());
        }
    }

    @Test
    public void recipientsKeepEmptyPieces() throws Exception {
        Message m = new Message();
        m.headers.put("Recipients", "a,,b");
        // Splitting on commas keeps empty pieces: "a,,b" counts 3, and a value with no comma
        // counts 1.
        assertEquals(3, m.countRecipients());
        assertEquals("[a, , b]", m.getRecipients().toString());
        m.headers.put("Recipients", "solo");
        assertEquals(1, m.countRecipients());
        assertEquals("[solo]", m.getRecipients().toString());
    }

    @Test
    public void maxTextLengthComesFromTheFirstValidServiceHeader() throws Exception {
        Message m = new Message();
        // With only the idE header, whose value is "1,99,1", the lookup throws. Once the idB
        // header is added, the result is 140, the middle field of its value.
        m.headers.put("S_" + IdValidator.idE, "1,99,1");
        try {
            m.getMaxTextLength();
            fail();
        } catch (Exception e) {
            assertEquals("Length not found", e.getMessage());
        }
        m.headers.put("S_" + IdValidator.idB, "10,140,2");
        assertEquals(140, m.getMaxTextLength());
    }

    @Test
    public void byteStreamWritesLittleEndianAndCountedUtf8() throws Exception {
        // A capacity of 2 forces the stream to grow while writing.
        ByteStream s = new ByteStream(2);
        s.writeInt(-2);
        s.writeLong(0x0102030405060708L);
        String longText = new String(new char[200]).replace('\0', 'x');
        s.writeString("h\u00e9 \u20ac");
        s.writeString(longText);
        s.writeString("");
        s.writeNullableBytes(null);
        s.writeNullableBytes(new byte[16]);
        byte[] b = s.toByteArray();
        // Values are little-endian: -2 becomes FE FF FF FF, and the long 0x0102030405060708
        // becomes 08 down to 01. The byte count of "hé €" that follows is 7 because UTF-8 gives h
        // 1, é 2, space 1 and € 3 bytes.
        assertArrayEquals(new byte[] {-2, -1, -1, -1, 8, 7, 6, 5, 4, 3, 2, 1, 7}, java.util.Arrays.copyOf(b, 13));
        ByteStream r = new ByteStream(b);
        assertEquals(-2, r.readInt());
        assertEquals(0x0102030405060708L, r.readLong());
        assertEquals("h\u00e9 \u20ac", r.readString());
        assertEquals(longText, r.readString());
        assertEquals("", r.readString());
        assertNull(r.readOptionalBytes());
        assertEquals(16, r.readOptionalBytes().length);
        // The first byte is the lowest: {1,2,3,4} gives 0x04030201.
        assertEquals(0x04030201, ByteStream.bytesToInt(new byte[] {1, 2, 3, 4}));
        assertEquals(-1L, ByteStream.bytesToLong(ByteStream.longToBytes(-1L)));
    }

    @Test
    public void byteStreamGrowsFromAnyCapacityAndStopsAtItsData() throws Exception {
        // Writing to a wrapped array appends after its existing byte, and a zero capacity still
        // grows. toByteArray returns only the bytes written, {1,2}.
        ByteStream wrapped = new ByteStream(new byte[] {1});
        wrapped.writeByte((byte) 2);
        new ByteStream(0).writeByte((byte) 3);
        assertArrayEquals(new byte[] {1, 2}, wrapped.toByteArray());
        ByteStream one = new ByteStream(10);
        one.writeByte((byte) 7);
        try {
            // A capacity of 10 with one byte written still refuses a 2-byte read: reads stop at
            // the data written.
            one.readBytes(2);
            fail();
        } catch (Exception e) {
        }
        try {
            one.readFully(new byte[2]);
            fail();
        } catch (Exception e) {
        }
        // The failed reads did not move the position, so the single byte 7 is still there to read.
        assertEquals(7, one.readByte());
        try {
            one.readByte();
            fail();
        } catch (Exception e) {
            assertEquals("Invalid Bytewrapper array index", e.getMessage());
        }
    }

    @Test
    public void aMessageWithoutPayloadsStillDescribesItself() throws Exception {
        // A message without payloads reads back with an empty payload array, and its describe
        // methods still work.
        Message m = new Message();
        m.headers.put("From", "a");
        m.headers.put("Recipients", "b");
        Message r = new Message(new ByteStream(m.toBytes()));
        assertEquals(0, r.payloads.length);
        assertEquals("From: a", r.describe());
        assertEquals("", r.getDetails());
        assertEquals("Recipients: b", r.describeRecipients());
    }

    static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // OR-ing 0x100 keeps the leading zero: 0x0a becomes 0x10a, whose text "10a" loses its
            // first digit to give "0a".
            s.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        }
        return s.toString();
    }

    /**
     * Feeds the input in chunks of the given size, with a shorter last chunk. This checks that the
     * digest carries partial blocks between update calls.
     */
    static String sha1(byte[] in, int chunk) {
        Sha1Digest d = new Sha1Digest();
        for (int i = 0; i < in.length; i += chunk) {
            d.update(in, i, Math.min(chunk, in.length - i));
        }
        byte[] out = new byte[Sha1Digest.getDigestLength()];
        d.doFinal(out, 0);
        return hex(out);
    }

    @Test
    public void sha1MatchesKnownDigestsAcrossBlockEdges() throws Exception {
        // Fixed digests for the empty input, "abc", a 56-byte string fed 5 bytes at a time, and a
        // million 'a' fed 1000 bytes at a time.
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", sha1(new byte[0], 1));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc".getBytes("UTF-8"), 1));
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
                sha1("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes("UTF-8"), 5));
        byte[] a = new byte[1000000];
        java.util.Arrays.fill(a, (byte) 'a');
        assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f", sha1(a, 1000));
        // Lengths 0 to 139 cross the 56-byte padding limit and the 64-byte block edge in each of
        // the first two blocks. Each length is compared with the JDK's SHA-1 and fed 7 bytes at a
        // time.
        for (int n = 0; n < 140; n++) {
            byte[] in = new byte[n];
            for (int i = 0; i < n; i++) {
                in[i] = (byte) (i * 31 + n);
            }
            assertEquals("length " + n, hex(MessageDigest.getInstance("SHA-1").digest(in)), sha1(in, 7));
        }
    }

    @Test
    public void splitAndTruncateAtTheirEdges() {
        // The limit fixes the array size: missing pieces are null and surplus pieces ("c") are
        // dropped. A trailing comma gives an empty last piece, and an empty string gives one empty
        // piece.
        assertArrayEquals(new String[] {"a", "b", null}, StringUtils.split("a,b", ',', 3));
        assertArrayEquals(new String[] {"a", "b"}, StringUtils.split("a,b,c", ',', 2));
        assertArrayEquals(new String[] {"a", ""}, StringUtils.split("a,", ',', 2));
        assertArrayEquals(new String[] {""}, StringUtils.split("", ',', 1));
        // Text of exactly 15 characters is kept whole; one more character cuts it to 15 and
        // appends the suffix.
        assertEquals("fifteen chars!!", StringUtils.truncate("fifteen chars!!", 15, "..."));
        assertEquals("sixteen chars!!...", StringUtils.truncate("sixteen chars!!!", 15, "..."));
    }

    @Test
    public void recordsOrderByTheirLeadingInt() {
        TimestampComparator c = new TimestampComparator();
        assertEquals(RecordComparator.PRECEDES, c.compare(ByteStream.intToBytes(2), ByteStream.intToBytes(300)));
        assertEquals(RecordComparator.FOLLOWS, c.compare(ByteStream.intToBytes(300), ByteStream.intToBytes(2)));
        assertEquals(RecordComparator.EQUIVALENT, c.compare(ByteStream.intToBytes(5), ByteStream.intToBytes(5)));
        // A record shorter than four bytes compares as equivalent to anything.
        assertEquals(RecordComparator.EQUIVALENT, c.compare(new byte[1], ByteStream.intToBytes(5)));
    }
}
