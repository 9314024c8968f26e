package com.lorranix.tta.client.tcc.lwplugin.messages;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Growable byte array whose first count bytes are valid. Taking or discarding removes bytes from
 * the front by shifting the rest down.
 */
public class ByteBuffer {
	/** Internal buffer */
	protected byte[] bytes;
	/** Count of valid bytes in the buffer */
	protected int count;

	/**
	 * Constructs a ByteBuffer of the specified initial capacity.
	 */
	public ByteBuffer(int size) {
		this.bytes = new byte[size];
		this.count = 0;
	}

	/**
	 * Returns the internal contents of the buffer.
	 */
	public final byte[] getBytes() {
		return bytes;
	}

	/**
	 * Returns the number of valid bytes in the array.
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * Returns true if the internal buffer is full.
	 */
	public final boolean isFull() {
		return (count == bytes.length);
	}

	/**
	 * Ensures the internal buffer is of at least the
	 * specified size.
	 */
	public final void ensureCapacity(int min) {
		int capacity = bytes.length;
		// Never shrinks; returns at once when the current array is large enough.
		if (capacity >= min) {
			return;
		}
		do {
			capacity *= 2;
		} while (capacity < min);
		// Copy the existing data into a buffer of exactly the requested size
		byte[] newBytes = new byte[min];
		System.arraycopy(bytes, 0, newBytes, 0, count);
		bytes = newBytes;
	}

	/**
	 * Takes up to the specified number of bytes,
	 * taking as many as are available if less.
	 */
	public final byte[] takeBytes(int length) {
		byte[] newBytes;
		// Asking for count bytes or more empties the buffer. With count 5, takeBytes(8) returns 5
		// bytes.
		if (count <= length) {
			// More bytes wanted than are available
			newBytes = new byte[count];
			System.arraycopy(bytes, 0, newBytes, 0, count);
			count = 0;
		}
		else {
			// Requested number of bytes are available
			newBytes = new byte[length];
			System.arraycopy(bytes, 0, newBytes, 0, length);
			// The remainder moves to the front. With count 10 and length 4, bytes 4..9 move to
			// 0..5 and count becomes 6.
			System.arraycopy(bytes, length, bytes, 0, count - length);
			count -= length;
		}
		return newBytes;
	}

	/**
	 * Throws the specified number of bytes away,
	 * discarding them from the internal buffer.
	 */
	public final void discard(int length) {
		// Discard the old data and shift down the buffer
		if (count <= length) {
			count = 0;
		}
		else {
			// Same shift as takeBytes, but the removed bytes are not returned.
			System.arraycopy(bytes, length, bytes, 0, count - length);
			count -= length;
		}
	}

	/**
	 * Reads exactly the requested number of bytes
	 * from the stream and appends them to the buffer.
	 *
	 * @param in
	 * @param length
	 */
	public void readFully(InputStream in, int length)
		throws IOException {

		// Grows once up front so that read can fill the array in place.
		ensureCapacity(count + length);
		int remaining = length;
		while (remaining > 0) {
			int code;
			code = in.read(bytes, count, remaining);
			if (code == -1) {
				// End of stream before length bytes arrive. The bytes already read stay appended
				// and counted.
				throw new EOFException();
			}
			// read may return fewer bytes than asked for, hence the loop.
			remaining -= code;
			count += code;
		}
	}

	/**
	 * Appends the one byte to the end of the data array.
	 */
	public void append(byte b) {
		ensureCapacity(count + 1);
		bytes[count++] = b;
	}

	/**
	 * Appends the byte array onto the end of the current data.
	 */
	public final void append(byte[] data) {
		append(data, 0, data.length);
	}

	/**
	 * Appends the specified bytes onto the end of
	 * the current data.
	 */
	public final void append(byte[] data, int offset, int length) {
		ensureCapacity(count + length);
		System.arraycopy(data, offset, bytes, count, length);
		count += length;
	}

	/**
	 * Reads the next byte from the stream into the buffer.
	 */
	public int readByte(InputStream in) throws IOException {
		int code;
		// A null stream is reported as end of stream and nothing is appended.
		if (in == null) {
			code = -1;
		}
		else {
			code = in.read();
			if (code >= 0) {
				ensureCapacity(count + 1);
				bytes[count++] = (byte) code;
			}
		}
		return code;
	}

	/**
	 * Converts the byte representation of a C signed char
	 * into an int
	 */
	public static final int toUnsigned(byte b) {
		// For example, -1 gives 255 and -128 gives 128.
		return (b >= 0) ? b : (256 + b);
	}

	public static final int toUnsigned(Byte b) {
		return toUnsigned(b.byteValue());
	}

	public static final int toUnsigned(short s) {
		// For example, -1 gives 65535.
		return (s >= 0) ? s : (s + 65536);
	}

	public static final int toUnsigned(Short s) {
		return toUnsigned(s.shortValue());
	}

	/**
	 * Converts the string into bytes.
	 *
	 * <p> Characters outside of the range [0x0..0xFF]
	 * are truncated.
	 */
	public static final byte[] toBytes(String s) {
		int numChars = s.length();
		byte[] bytes = new byte[numChars];
		for (int i = 0; i < numChars; i++) {
			int code;
			code = (int) s.charAt(i) & 0xFF;
			// Maps 128..255 onto -128..-1, the same as the byte cast would. For example, 0xE9
			// becomes -23.
			if (code > 127) {
				code -= 256;
			}
			bytes[i] = (byte) code;
		}
		return bytes;
	}

	/**
	 * Returns the string represented by the byte array.
	 */
	public static final String bytesToString(byte[] bytes) {
		int numBytes = bytes.length;
		char[] chars = new char[numBytes];
		for (int i = 0; i < numBytes; i++) {
			chars[i] = (char) ByteBuffer.toUnsigned(bytes[i]);
		}
		return new String(chars);
	}

	/**
	 * Returns a hex dump of the stored bytes, 16 per line,
	 * followed by their printable characters.
	 */
	public String toString() {
		int i, j;
		int x;
		char c;

		StringBuffer buf = new StringBuffer(count);
		for (j = 0; j < count; j += 16) {
			for (i = 0; i < 16; i++) {
				if (j + i < count) {
					x = ByteBuffer.toUnsigned(bytes[j + i]);
					// Pads to two hex digits, so 0x0A prints as "0a".
					if (x < 0x10) {
						buf.append('0');
					}
					buf.append(Integer.toHexString(x));
					buf.append(' ');
				}
				else {
					// Pads a short last row so the character column still lines up.
					buf.append("   ");
				}
			}
			buf.append("    ");
			for (i = 0; i < 16; i++) {
				if (j + i < count) {
					c = (char) (bytes[j + i]);
					if (Character.isISOControl(c)) {
						buf.append('.');
					}
					else {
						buf.append(c);
					}
				}
				else {
					buf.append(' ');
				}
			}
			buf.append("\r\n");
		}
		return buf.toString();
	}

}
