/**
 * Utility functions for Java String manipulation. 
 * They are written in a J2ME friendly way.
 */

public final class StringUtils {

	/**
	 * J2ME's Java implementation is pretty weak. 
	 * No String.split, String.replaceAll, etc. 
	 * So roll our own.
	 */
	public static String[] split(String text, char delimiter, int limit) {
		// Always returns exactly limit slots, with unused ones null: "a,b" with limit 3 gives
		// {"a","b",null}. Once limit pieces are taken, the rest is dropped: "a,b,c" with limit 2
		// gives {"a","b"}.
		int nextDelimiterPos = 0;
		int previousDelimiterPos = 0;
		int i = 0;
		String[] list = new String[limit];
		do 
		{
			nextDelimiterPos = text.indexOf(delimiter, previousDelimiterPos);
			if (nextDelimiterPos > -1) 
			{
				list[i++] = text.substring(previousDelimiterPos, nextDelimiterPos);
				previousDelimiterPos = nextDelimiterPos + 1;
			}
		} while ((nextDelimiterPos > -1) && (i < limit));
		// The tail after the last delimiter is kept only if a slot remains.
		if ((nextDelimiterPos == -1) && ( i < limit)) 
		{
			list[i] = text.substring(previousDelimiterPos);
		}
		return list;
	}

	public static String truncate(String source, int maxSize, String terminationMarker) {
		int length = source.length();
		if (length <= maxSize) 
		{
			return source;
		} 
		else 
		{
			StringBuffer truncation = new StringBuffer();
			// The result can be up to maxSize plus the marker's length.
			truncation.append(source.substring(0, maxSize));
			truncation.append(terminationMarker);
			return truncation.toString();
		}
	}

}
