package app;

import java.io.IOException;
import java.io.InputStream;

/**
 * Some utility methods for reading and formatting text.
 */
public class TextUtils
{
	/**
	 * Reads the next line from <code>in</code>. Differs from
	 * <code>readLine</code> from <code>DataInputStream</code>
	 * in that a trailing '\r' character is removed. Accepts
	 * both '\n' and end-of-stream as line-delimiters.
	 *
	 * This method is not efficient.
	 *
	 * @param in The stream to read from.
	 * @return The read line, or null if end of stream is reached at the
	 *	  beginning.
	 */
	public static String readLine(InputStream in)
		throws IOException
	{
		StringBuffer line = new StringBuffer(128);
		boolean stop = false;
		int b;

		do
		{
			switch ((b = in.read()))
			{
				case '\n':
				case -1:
					stop = true;
					break;
				default:
					// Each byte becomes the char with the same value; no charset decoding is done.
					line.append((char)b);
			}
		} while (!stop);

		int len = line.length();
		// null is returned only when the stream ends before any byte. A last line without '\n' is
		// still returned, and "\n" alone gives "".
		if (b == -1 && len == 0)
			return null;

		// Only one '\r' is removed: "a\r\r\n" gives "a\r".
		if (len > 0 && line.charAt(len - 1) == '\r')
			line.setLength(len - 1);

		return line.toString();
	}

	/**
	 * Transforms the input string into capitalized form, i.e. the
	 * first character is upper case, others lower case. This is
	 * also done for each substring beginning after a '-'.
	 */
	public static String capitalize(String s)
	{
		StringBuffer buf = new StringBuffer(s.toLowerCase());
		// s must be non-empty. For example, "content-TYPE" gives "Content-Type".
		buf.setCharAt(0, Character.toUpperCase(buf.charAt(0)));
		int len = s.length();
		for (int i = 1; i < len; i++)
		{
			if (buf.charAt(i - 1) == '-')
			{
				buf.setCharAt(i, Character.toUpperCase(buf.charAt(i)));
			}
		}
		return buf.toString();
	}
}
