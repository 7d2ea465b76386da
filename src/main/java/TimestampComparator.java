import javax.microedition.rms.RecordComparator;

/** 
 * Orders records by the integer value each one encodes.
 */

public final class TimestampComparator implements RecordComparator {
	
	/**
	 * Sorts records in ascending order of the int that ByteStream decodes. A record that fails to
	 * decode compares equal to anything, so its position is unspecified.
	 */
	public final int compare(byte[] a, byte[] b)
    { 
        int first;
        int second;

	    try 
		{
	        first = ByteStream.bytesToInt(a);
	        second = ByteStream.bytesToInt(b);
		}
	    catch (Exception e) 
		{
	        // Unreadable record: no preference between the two
	        return RecordComparator.EQUIVALENT;
	    }

	    // Compare the two values
	    if (first == second)
	    {
			return RecordComparator.EQUIVALENT;
	    }
	    if (first > second)
	    {
			return RecordComparator.FOLLOWS;
	    }
	    return RecordComparator.PRECEDES;
    }
}
