/*
 * Represents an object path plus a port. A name that contains the separator is wrapped in double
 * quotes, and any backslash or quote inside a name is backslash-escaped. quote() encodes one name,
 * and nameStartIndex() scans with the same rules so getName() and getParent() split at the last
 * separator outside quotes.
 */
package com.lorranix.tta.client.protocol;

public class ObjectPath {
	String path;
	protected int port = 0;

	protected static String separator = "/";

	public ObjectPath(ObjectPath otherop) {
		if (otherop == null) {
			path = null;
			port = 0;
		} else {
			path = otherop.path;
			port = otherop.port;
		}
	}

	public ObjectPath(String stringPath, int port) {
		path = stringPath;
		this.port = port;
	}

	/**
	 * stringPath must be non-null and non-empty. A missing trailing separator is added, so host
	 * plus the name a/b gives host/"a/b".
	 */
	public ObjectPath(String stringPath, String objectName, int port) {
		path = stringPath;
		if (path.charAt(path.length() - 1) != separator.charAt(0)) {
			path = path + separator;
		}
		path = path + quote(objectName);
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Returns the index just after the last separator that is neither quoted nor escaped, ignoring
	 * a trailing separator, or 0 when none is found. For h/dir/x, the last such separator is at 5,
	 * so it returns 6.
	 */
	private int nameStartIndex() {
		int ret = 0;
		boolean inQuote = false;
		boolean escapedChar = false;

		int pathLength = path.length() - 1;
		if (path.charAt(pathLength) == separator.charAt(0)) {
			pathLength--;
		}
		for (int index = 0; index <= pathLength; index++) {
			char ch = path.charAt(index);
			if (escapedChar) {
				escapedChar = false;
				continue;
			}
			if (ch == '\"') {
				if (inQuote) {
					inQuote = false;
				} else {
					inQuote = true;
				}
			} else if (ch == '\\') {
				escapedChar = true;
			} else if (!inQuote && ch == separator.charAt(0)) {
				ret = index;
			}
		}
		if (ret > 0) {
			ret++;
		}
		return ret;
	}

	/**
	 * Removes the quotes and escape backslashes from the last segment, so h/"a/b" yields a/b.
	 */
	public String getName() {
		if (path == null)
			return new String();

		int pathLength = path.length() - 1;
		if (path.charAt(pathLength) == separator.charAt(0)) {
			pathLength--;
		}
		StringBuffer name = new StringBuffer(5);
		boolean inQuote = false;
		boolean escapedChar = false;

		for (int index = nameStartIndex(); index <= pathLength; index++) {
			char ch = path.charAt(index);
			if (escapedChar) {
				escapedChar = false;
				name.append(ch);
				continue;
			}
			if (ch == '\"') {
				if (inQuote) {
					inQuote = false;
				} else {
					inQuote = true;
				}
			} else if (ch == '\\') {
				escapedChar = true;
			} else {
				name.append(ch);
			}
		}
		return name.toString();
	}

	/**
	 * Returns the text before the separator that precedes the name, h/dir for h/dir/x, or null
	 * when there is no unquoted separator.
	 */
	public String getParent() {
		String ret = null;

		if (path != null) {
			int startname = nameStartIndex();
			if (startname > 0) {
				ret = path.substring(0, startname - 1);
			}
		}
		return ret;
	}

	public final boolean hasChild(ObjectPath child) {
		if (path == null) {
			return false;
		}
		// True only when the child's full path equals this path, one separator and the child's
		// quoted name.
		StringBuffer expectedPath = new StringBuffer(path);
		expectedPath.append(separator).append(quote(child.getName()));

		boolean ret = child.path.equals(expectedPath.toString());
		return ret;
	}

	/**
	 * Wraps a name in quotes only when it contains the separator, but escapes every backslash and
	 * quote, so a"b becomes a\"b.
	 */
	public static final String quote(String name) {
		StringBuffer sb = new StringBuffer();
		boolean doQuote = true;

		if (name.indexOf(separator) == -1) {
			doQuote = false;
		}

		int namelen = name.length();

		if (doQuote) {
			sb.append('\"');
		}
		for (int i = 0; i < namelen; i++) {
			if (name.charAt(i) == '\\') {
				sb.append("\\\\");
			} else if (name.charAt(i) == '\"') {
				sb.append("\\\"");
			} else {
				sb.append(name.charAt(i));
			}
		}
		if (doQuote) {
			sb.append('\"');
		}
		return sb.toString();
	}

}
