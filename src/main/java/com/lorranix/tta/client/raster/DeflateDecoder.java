/*
 * Decodes one DEFLATE block per inflate call, reading bits from a BitInputStream and appending
 * output to an OutByteStream that also supplies the bytes for length/distance matches. inflate
 * reads the 3-bit block header and hands off to the stored, fixed-Huffman or dynamic-Huffman
 * reader. The dynamic reader builds its three HuffmanDecoder tables through readCodeLengths and
 * then decodes symbols with decodeSymbol, while readLength and readDistance turn codes into values
 * using the static tables. The tables, the code-length array and the CodeEntry are reused across
 * calls, so an instance serves one stream at a time.
 */
package com.lorranix.tta.client.raster;

import java.io.IOException;

public class DeflateDecoder {

	public static final int BLOCK_STORED = 0;
	public static final int BLOCK_FIXED = 1;
	public static final int BLOCK_DYNAMIC = 2;

	public static final int FLAG_4 = 1 << 2;
	public static final int FLAG_8 = 1 << 3;
	public static final int FLAG_16 = 1 << 4;

	private static final int LITERAL_CODE_COUNT = 287;

	private BitInputStream bitReader;
	private OutByteStream window;
	/**
	 * Four-byte scratch that holds the stored-block LEN/NLEN header; its byte 0 also carries each
	 * decoded literal into window.write.
	 */
	private byte[] headerBuffer;
	private HuffmanDecoder codeLengthTable, literalTable, distanceTable;
	private CodeEntry codeEntry;
	/**
	 * Reused in turn for the code-length alphabet, then the literal/length lengths, then the
	 * distance lengths.
	 */
	private int[] codeLengths;

	private static final short CODE_LENGTH_CODES = 19;
	/**
	 * The order in which a dynamic header lists the 3-bit lengths of the 19 code-length symbols.
	 */
	private static final short[] CODE_LENGTH_ORDER = new short[] { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1,
			15 };

	private static final short LENGTH_CODE_COUNT = 30;
	/**
	 * Indexed by length symbol minus 256, where index 0 is end of block. Example: symbol 269 is
	 * index 13, with base 23 and 2 extra bits, so it gives lengths 23 to 26.
	 */
	private static final short[] LENGTH_EXTRA_BITS = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
			4, 4, 4, 4, 5, 5, 5, 5, 0 };
	private static final short[] LENGTH_BASE = new short[] { 0, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43,
			51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };

	private static final short DIST_CODE_COUNT = 30;
	/**
	 * Indexed by distance code. Example: code 4 has base 5 and 1 extra bit, giving distance 5 or
	 * 6.
	 */
	static final short[] DIST_EXTRA_BITS = new short[] { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
			10, 11, 11, 12, 12, 13, 13 };
	static final short[] DIST_BASE = new short[] { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769,
			1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };

	public DeflateDecoder() {
		initTables();
	}

	private final void initTables() {
		bitReader = null;
		window = null;

		// Used by readStoredBlock()
		headerBuffer = new byte[4];

		codeLengthTable = new HuffmanDecoder();
		literalTable = new HuffmanDecoder();
		distanceTable = new HuffmanDecoder();

		codeEntry = new CodeEntry();
		codeLengths = new int[LITERAL_CODE_COUNT];
	}

	public final void reset() {
		codeLengthTable.reset();
		literalTable.reset();
		distanceTable.reset();
	}

	protected void finalize() {
		bitReader = null;
		window = null;

		headerBuffer = null;
		distanceTable = null;
		literalTable = null;
		codeLengthTable = null;
		codeLengths = null;
	}

	/**
	 * Returns 0 after a non-final block, 16 after the final block, and 1 for a failed stored-block
	 * check or the reserved type 3. The stream and window are kept in fields for the block
	 * readers.
	 */
	public final int inflate(BitInputStream bitReader, OutByteStream window) throws IOException {
		
		int returnCode = 0;
		this.bitReader = bitReader;
		this.window = window;

		// Header:
		// (MSB) 1: Last Block or not?
		// (LSB) 2: Content format
		int lastBlock = this.bitReader.readBits(1);

		switch (this.bitReader.readBits(2)) {
		case BLOCK_STORED:
			returnCode = this.readStoredBlock();
			break;

		case BLOCK_FIXED:
			returnCode = this.readFixedBlock();
			break;

		case BLOCK_DYNAMIC:
			returnCode = this.readDynamicBlock();
			break;

		case 3:
			returnCode = 1;
			break;
		}

		// Parts of returnCode:
		// 00000000 00000000 00000000 00000001 -> There was a fatal problem
		// 00000000 00000000 00000000 00010000 -> There is nothing more to
		// decompress.

		// If there is nothing more to decompress and everything has gone
		// fine...
		if (returnCode == 0 && lastBlock == 1) {
			// Tell the caller about it
			returnCode = 16;
		}
		return returnCode;
	}

	/**
	 * Reads the little-endian LEN and NLEN and passes LEN to window.drainTo only when NLEN is the
	 * ones' complement of LEN. For example, LEN 5 (bytes 05 00) needs NLEN bytes FA FF. Returns 1
	 * if fewer than 4 header bytes arrive.
	 */
	private final int readStoredBlock() throws IOException {
		int returnCode = 1;

		// Retrieve the block length & check for sanity
		if (this.bitReader.readBytes(this.headerBuffer, 0, 4) == 4) {
			int blockLength = ((this.headerBuffer[1] << 8) & 0xFF00) | (this.headerBuffer[0] & 0xff);
			int complLength = ((this.headerBuffer[3] << 8) & 0xFF00) | (this.headerBuffer[2] & 0xff);

			if (blockLength == (~complLength & 0xFFFF)) {
				// Read the remaining bytes into the window
				this.window.drainTo(blockLength, this.bitReader);
				returnCode = 0;
			}
		}
		return returnCode;
	}

	/**
	 * Decodes the fixed Huffman code without tables: the first 7 code bits select the symbol
	 * range, and 1 or 2 more bits complete the 8- or 9-bit codes. Returns 0 at end of block.
	 */
	private final int readFixedBlock() throws IOException {
		int literal, code;
		while (true) {
			code = this.bitReader.readReversedBits(7);
			// Codes 0x00-0x17 are the 7-bit symbols 256-279, so the code value is itself the
			// length-table index, and 0 means end of block.
			if (code < 0x18) {
				if (code == 0) {
					return 0; // Done with block.
				}

				// Length symbol followed by a distance.
				code = this.readLength(code);
				this.window.copyMatch(code, this.readDistance(this.bitReader.readReversedBits(5)));

			} else if (code < 0x60) {
				// Literal: 0 - 143
				literal = code << 1 | this.bitReader.readReversedBits(1);
				// These literals have 8-bit codes 0x30-0xBF, so subtracting 0x30 gives the byte.
				// For example, prefix 0x18 plus bit 1 is 0x31, which is literal 1.
				this.headerBuffer[0] = (byte) (literal - 0x30);
				this.window.write(1, 0, this.headerBuffer);

			} else if (code < 0x64) {
				// Length symbols 280 - 287
				code = code << 1 | this.bitReader.readReversedBits(1);
				// The 8-bit codes 0xC0-0xC7 minus 0xA8 give indices 24-31; 0xC0 becomes 24, which
				// is symbol 280.
				this.window.copyMatch(this.readLength(code - 0xA8), this.readDistance(this.bitReader.readReversedBits(5)));

			} else {
				// Literal: 144 - 255
				literal = code << 2 | this.bitReader.readReversedBits(2);
				// The 9-bit codes 0x190-0x1FF minus 0x100 give literals 144-255.
				this.headerBuffer[0] = (byte) (literal - 0x100);
				this.window.write(1, 0, this.headerBuffer);
			}
		}
	}

	/**
	 * The header stores the literal/length, distance and code-length counts minus 257, 1 and 4
	 * respectively.
	 */
	private final int readDynamicBlock() throws IOException {
		int literalCount = this.bitReader.readBits(5);
		int distCount = this.bitReader.readBits(5);
		int codeCount = this.bitReader.readBits(4);
		int i;

		// Read code lengths for CODE_LENGTH_CODES
		for (i = 0; i < codeCount + 4; i++) {
			// Read code length.
			int clen = this.bitReader.readBits(3);
			this.codeLengths[CODE_LENGTH_ORDER[i]] = clen;
		}
		// Code-length symbols not sent must be zeroed, because codeLengths still holds the
		// previous block's values.
		for (i = codeCount + 4; i < CODE_LENGTH_CODES; i++) {
			this.codeLengths[CODE_LENGTH_ORDER[i]] = 0;
		}

		// Build the code length table.
		this.codeLengthTable.build(this.codeLengths, CODE_LENGTH_CODES);

		// Read literal table while building the huffman trees.
		literalCount = literalCount + 257;
		this.readCodeLengths(this.codeLengthTable, literalCount, this.literalTable);

		// Read distance table...
		distCount = distCount + 1;
		this.readCodeLengths(this.codeLengthTable, distCount, this.distanceTable);

		int code;
		for (;;) {
			// Symbols below 256 are literal bytes, 256 ends the block, and higher symbols are
			// lengths indexed by symbol minus 256.
			code = this.decodeSymbol(this.literalTable);
			if (code < 256) {
				// Literal
				this.headerBuffer[0] = (byte) code;
				this.window.write(1, 0, this.headerBuffer);

			} else {
				code = code - 256;
				if (code == 0) {
					break;
				}

				// Length
				int length = this.readLength(code);

				// Distance
				int distance = this.readDistance(this.decodeSymbol(this.distanceTable));

				// Now retrieve the bytes from the window and move them to the end i.e.
				// repeat the same bytes.
				this.window.copyMatch(length, distance);
			}
		}
		return 0; // Done with block.
	}

	/**
	 * Adds the extra bits, read as a plain number, to the code's base; codes with no extra bits
	 * read nothing.
	 */
	private final int readDistance(int _code) throws IOException {
		int extraBits = DeflateDecoder.DIST_EXTRA_BITS[_code];
		if (extraBits > 0) {
			extraBits = this.bitReader.readBits(DeflateDecoder.DIST_EXTRA_BITS[_code]);
		}
		return (DeflateDecoder.DIST_BASE[_code] + extraBits);
	}

	private final int readLength(int _code) throws IOException {
		// Decode a length value.
		int extraBits = DeflateDecoder.LENGTH_EXTRA_BITS[_code];
		if (extraBits > 0) {
			extraBits = this.bitReader.readBits(DeflateDecoder.LENGTH_EXTRA_BITS[_code]);
		}
		return (DeflateDecoder.LENGTH_BASE[_code] + extraBits);
	}

	/**
	 * Starts at the table's shortest code length and appends one bit at a time at the low end
	 * until the table accepts the code; the matched symbol is then read from codeEntry.
	 */
	private final int decodeSymbol(HuffmanDecoder _table) throws IOException {
		// Decode next symbol.
		
		this.codeEntry.codeLength = _table.getMinLength();
		this.codeEntry.codeValue = this.bitReader.readReversedBits(this.codeEntry.codeLength);
		while (!_table.decode(this.codeEntry)) {
			int bits = this.bitReader.readBits(1);
			this.codeEntry.codeValue <<= 1;
			this.codeEntry.codeValue |= bits;
			this.codeEntry.codeLength++;
		}

		return this.codeEntry.symbol;
	}

	/**
	 * Symbols 0-15 are lengths. Symbol 16 repeats the last length 3-6 times, 17 writes 3-10 zeros,
	 * and 18 writes 11-138 zeros. Because lenCode starts at 0, a leading 16 repeats zero. Always
	 * returns 1.
	 */
	private final int readCodeLengths(HuffmanDecoder _input, int _count, HuffmanDecoder _output) throws IOException {
		// Decodes the code lengths representing a code table.

		int repeatedLength;
		int lenCode = 0;
		int count2 = 0;
		int minLength = _input.getMinLength();

		while (count2 < _count) {
			this.codeEntry.codeLength = minLength;
			this.codeEntry.codeValue = this.bitReader.readReversedBits(this.codeEntry.codeLength);

			while (!_input.decode(this.codeEntry)) {
				int bits = this.bitReader.readBits(1);
				this.codeEntry.codeValue <<= 1;
				this.codeEntry.codeValue |= bits;
				this.codeEntry.codeLength++;
			}

			switch (this.codeEntry.symbol) {
			case 17:
				repeatedLength = this.bitReader.readBits(3);
				repeatedLength += 3;
				lenCode = 0;
				break;

			case 18:
				repeatedLength = this.bitReader.readBits(7);
				repeatedLength += 11;
				lenCode = 0;
				break;

			case 16:
				repeatedLength = this.bitReader.readBits(2);
				repeatedLength += 3;
				break;

			default:
				repeatedLength = 1;
				lenCode = this.codeEntry.symbol;
				break;
			}
			// A run that would pass the end of codeLengths throws IOException before any of it is
			// written.
			if (count2 + repeatedLength > this.codeLengths.length) {
				throw new IOException("Invalid code lengths");
			}
			while (repeatedLength-- > 0) {
				this.codeLengths[count2++] = lenCode;
			}
		}
		_output.build(this.codeLengths, _count);
		return 1;
	}
}
