/*
 * Decodes a byte-coded run-length bitmap stream into 8-bit pixel rows held in a set of row
 * buffers. configure fixes the layout. Each decompress call places a write cursor from a row
 * number and walks the input, where each code byte (with an optional count and a pixel or mask
 * byte) hands off to a helper. The helpers fill, copy the previously decoded row, XOR that row
 * with a mask, or copy raw input. The helpers share the cursor, column and row count, closing rows
 * through advance or by stepping a stride themselves. Each new row sits one stride lower in
 * memory, so the row decoded before it is read at bufferPos + rowStride.
 */
package com.lorranix.tta.client.raster;

class RleDecoder {

	/**
	 * Pixels per decoded row; a row closes when blockPos reaches this value.
	 */
	private int blockSize;
	private int pixelWidth;
	/**
	 * Buffers of bufferRows rows each; when the cursor falls below 0, writing moves into the
	 * previous buffer.
	 */
	private byte[][] buffers;

	private byte[] input, currentBuffer;
	/**
	 * bufferPos is the write cursor in currentBuffer, blockPos is the column in the current row,
	 * and rowCount counts the rows completed since decompress began. A rowCount of 0 means there
	 * is no earlier row to read.
	 */
	private int inputPos, bufferPos, rowStride, pairStride, bufferIndex, bufferRows, rowCount, blockPos;
	/**
	 * The foreground value used for XOR. decompress sets it to 0xff, and any code that supplies a
	 * new one changes it for the rest of the call.
	 */
	private byte xorMask;
	private int[] bufferOffsets;

	/**
	 * Writes size copies of pixel from start. Above 3, it writes four and then copies the filled
	 * prefix onto itself, doubling each time; size 11 writes 4, copies 4 and then copies 3.
	 */
	protected final void fillRun(byte[] buffer, final int start, final byte pixel, int size) {

		int pos = start;

		switch (size) {
		case 0:
			break;

		case 1:
			buffer[pos++] = pixel;
			break;

		case 2:
			buffer[pos++] = pixel;
			buffer[pos] = pixel;
			break;

		case 3:
			buffer[pos++] = pixel;
			buffer[pos++] = pixel;
			buffer[pos] = pixel;
			break;

		default:
			buffer[pos++] = pixel;
			buffer[pos++] = pixel;
			buffer[pos++] = pixel;
			buffer[pos++] = pixel;

			for (int i = 4, count; i < size; i += count) {

				count = i < size - i ? i : size - i;
				System.arraycopy(buffer, start, buffer, pos, count);
				pos += count;
			}
			break;
		}
	}

	/**
	 * Must run before decompress; it precomputes pairStride and returns true unconditionally.
	 */
	protected final boolean configure(int blockWidth, int lineWidth, int rowStride, byte[][] buffers, int[] bufferOffsets,
			int bufferRows) {
		this.blockSize = blockWidth;
		this.pixelWidth = lineWidth;
		this.rowStride = rowStride;
		this.buffers = buffers;
		this.bufferOffsets = bufferOffsets;
		this.bufferRows = bufferRows;
		this.pairStride = 2 * this.rowStride;

		return true;
	}

	/**
	 * Closes the row only when blockPos equals blockSize exactly, so count must not cross a row
	 * end. On closing, subtracting two strides undoes the row just written and lands on the next
	 * row's start when blockSize equals rowStride.
	 */
	private final void advance(int count) {
		blockPos += count;
		if (blockPos == blockSize) {
			blockPos = 0;
			rowCount++;
			bufferPos -= pairStride;
			// The previous buffer is entered at the same offset counted back from its end; buffer
			// 0 has no predecessor, so no switch happens there.
			if (bufferPos < 0 && bufferIndex > 0) {
				bufferIndex--;
				currentBuffer = buffers[bufferIndex];
				bufferPos += bufferRows * rowStride;
			}
		}
	}

	/**
	 * On the first row there is no source row, so that part is zero-filled. The method then
	 * finishes a partial row, copies whole rows with a direct stride step, and copies any
	 * remainder.
	 */
	private final void copyFromAbove(int count) {
		int size;
		if (rowCount == 0) {
			size = Math.min(blockSize - blockPos, count);
			fillRun(currentBuffer, bufferPos, (byte) 0x00, size);
			bufferPos += size;
			count -= size;
			advance(size);
		}
		if (count > 0) {
			if (blockPos != 0) {
				size = Math.min(blockSize - blockPos, count);
				System.arraycopy(currentBuffer, bufferPos + rowStride, currentBuffer, bufferPos, size);
				bufferPos += size;
				count -= size;
				advance(size);
			}

			// blockPos is 0 here, because the earlier steps either close the row or use up count.
			for (int pairs = count / blockSize, i = 0; i < pairs; i++) {
				System.arraycopy(currentBuffer, bufferPos + rowStride, currentBuffer, bufferPos, blockSize);
				bufferPos -= rowStride;
				if (bufferPos < 0 && bufferIndex > 0) {
					bufferIndex--;
					currentBuffer = buffers[bufferIndex];
					bufferPos += bufferRows * rowStride;
				}
				rowCount++;
			}

			int remaining = count - (count / blockSize) * blockSize;
			if (remaining > 0) {
				System.arraycopy(currentBuffer, bufferPos + rowStride, currentBuffer, bufferPos, remaining);
				advance(remaining);
				bufferPos += remaining;
			}
		}
	}

	/**
	 * Writes the row above XOR xorMask. On the first row it writes xorMask itself, which is what a
	 * zero row above would give.
	 */
	private final void xorFromAbove(int count) {
		int size;
		if (rowCount == 0) {
			size = Math.min(blockSize - blockPos, count);
			fillRun(currentBuffer, bufferPos, xorMask, size);
			bufferPos += size;
			count -= size;
			advance(size);
		}
		if (count > 0) {
			size = Math.min(blockSize - blockPos, count);
			for (int i = 0; i < size; i++, bufferPos++)
				currentBuffer[bufferPos] = (byte) (currentBuffer[bufferPos + rowStride] ^ xorMask);
			count -= size;
			advance(size);

			for (int pairs = count / blockSize, i = 0; i < pairs; i++) {
				for (int j = 0; j < blockSize; j++, bufferPos++)
					currentBuffer[bufferPos] = (byte) (currentBuffer[bufferPos + rowStride] ^ xorMask);
				advance(blockSize);
			}

			int remaining = count - (count / blockSize) * blockSize;
			if (remaining > 0) {
				for (int i = 0; i < remaining; i++, bufferPos++)
					currentBuffer[bufferPos] = (byte) (currentBuffer[bufferPos + rowStride] ^ xorMask);
				advance(remaining);
			}
		}
	}

	/**
	 * Bits are used lowest first, and a new mask byte is loaded whenever offset is a multiple of
	 * 8. A 1 bit writes the pixel above XOR xorMask; a 0 bit copies the pixel above. The partly
	 * used byte is returned so the next segment can continue mid-byte.
	 */
	private final byte unpackBitMask(int count, byte pad, int offset) {
		for (int i = 0; i < count; i++) {
			if ((offset & 7) == 0)
				pad = input[inputPos++];

			if ((pad & 1) == 1)
				currentBuffer[bufferPos] = (byte) (currentBuffer[bufferPos + rowStride] ^ xorMask);
			else
				currentBuffer[bufferPos] = currentBuffer[bufferPos + rowStride];

			pad >>>= 1;
			offset++;
			bufferPos++;
		}

		advance(count);
		return pad;
	}

	/**
	 * First-row form: a 1 bit writes xorMask and a 0 bit writes 0.
	 */
	private final byte unpackBitMaskPlain(int count, byte pad, int offset) {
		for (int i = 0; i < count; i++) {
			if ((offset & 7) == 0)
				pad = input[inputPos++];

			if ((pad & 1) == 1)
				currentBuffer[bufferPos++] = xorMask;
			else
				currentBuffer[bufferPos++] = 0;

			pad >>>= 1;
			offset++;
		}

		advance(count);
		return pad;
	}

	/**
	 * Applies a fixed 8-bit mask to eight pixels, splitting at row ends as the other helpers do.
	 * For example, 3 gives two XOR pixels followed by six copied pixels.
	 */
	private final void applyByteMask(byte pad) {
		int pending = 8;

		if (rowCount == 0) {
			int size = Math.min(blockSize - blockPos, pending);

			for (int i = 0; i < size; i++) {
				if ((pad & 1) == 1)
					currentBuffer[bufferPos++] = xorMask;
				else
					currentBuffer[bufferPos++] = 0;

				pad >>>= 1;
			}
			pending -= size;
			advance(size);
		}
		if (pending > 0) {
			int size = Math.min(blockSize - blockPos, pending);
			for (int i = 0; i < size; i++, bufferPos++) {
				if ((pad & 1) == 1)
					currentBuffer[bufferPos] = (byte) (currentBuffer[bufferPos + rowStride] ^ xorMask);
				else
					currentBuffer[bufferPos] = currentBuffer[bufferPos + rowStride];

				pad >>>= 1;
			}
			pending -= size;
			advance(size);

			for (int pairs = pending / blockSize, i = 0; i < pairs; i++) {
				for (int j = 0; j < blockSize; j++, bufferPos++) {
					if ((pad & 1) == 1)
						currentBuffer[bufferPos] = (byte) (currentBuffer[bufferPos + rowStride] ^ xorMask);
					else
						currentBuffer[bufferPos] = currentBuffer[bufferPos + rowStride];

					pad >>>= 1;
				}
				advance(blockSize);
			}

			int remaining = pending - (pending / blockSize) * blockSize;
			if (remaining > 0) {
				for (int i = 0; i < remaining; i++, bufferPos++) {
					if ((pad & 1) == 1)
						currentBuffer[bufferPos] = (byte) (currentBuffer[bufferPos + rowStride] ^ xorMask);
					else
						currentBuffer[bufferPos] = currentBuffer[bufferPos + rowStride];

					pad >>>= 1;
				}
				advance(remaining);
			}
		}
	}

	/**
	 * Passes the bit offset and the partly used mask byte between segments, so one run of mask
	 * bytes spans row ends. Example: count 10 at column 0 of a later row with blockSize 8 uses two
	 * mask bytes, 8 bits and then 2.
	 */
	private final void applyMixedMask(int count) { 		
		int offset = 0;
		byte pad = 0;
		if (rowCount == 0) {
			int size = Math.min(blockSize - blockPos, count);
			pad = unpackBitMaskPlain(size , pad, offset);
			offset += size;
			count -= size;
		}
		if (count > 0) {
			int size = Math.min(blockSize - blockPos, count);
			pad = unpackBitMask(size, pad, offset);
			offset += size;
			count -= size;
			for (int pairs = count / blockSize, i = 0; i < pairs; i++) {
				pad = unpackBitMask(blockSize, pad, offset);
				offset += blockSize;
			}
			int remaining = count - (count / blockSize) * blockSize;
			if (remaining > 0)
				unpackBitMask(remaining, pad, offset);
		} 
	}

	/**
	 * Reads one pixel byte and fills count pixels with it: first to the end of the current row,
	 * then whole rows, then the remainder.
	 */
	private final void fillSolid(int count) {

		byte pixel = input[inputPos++];
		int size = Math.min(blockSize - blockPos, count);

		fillRun(currentBuffer, bufferPos, pixel, size);

		bufferPos += size;
		count -= size;
		advance(size);

		for (int pairs = count / blockSize, i = 0; i < pairs; i++) {
			fillRun(currentBuffer, bufferPos, pixel, blockSize);
			bufferPos -= rowStride;
			if (bufferPos < 0 && bufferIndex > 0) {
				bufferIndex--;
				currentBuffer = buffers[bufferIndex];
				bufferPos += bufferRows * rowStride;
			}
			rowCount++;
		}

		int remaining = count - (count / blockSize) * blockSize;
		if (remaining > 0) {
			fillRun(currentBuffer, bufferPos, pixel, remaining);
			advance(remaining);
			bufferPos += remaining;
		}
	}

	/**
	 * Writes lines pairs of the two pixel bytes. When a row ends after an odd number of pixels,
	 * the pair is swapped so the pattern carries on; with blockSize 5 and 4 pairs, this gives A B
	 * A B A, then B A B.
	 */
	private final void fillAlternating(int lines) {
		byte pixel1 = input[inputPos++];
		byte pixel2 = input[inputPos++];
		int size = (lines * 2);
		int length = Math.min(blockSize - blockPos, size);

		for (int pairs = length / 2, i = 0; i < pairs; i++) {
			currentBuffer[bufferPos++] = pixel1;
			currentBuffer[bufferPos++] = pixel2;
		}

		if ((length & 1) == 1) {
			currentBuffer[bufferPos++] = pixel1;
			byte tmp = pixel1;
			pixel1 = pixel2;
			pixel2 = tmp;
		}

		size -= length;
		advance(length);

		for (int rows = size / blockSize, i = 0; i < rows; i++) {
			int posOld = bufferPos;
			for (int pairs = blockSize / 2, j = 0; j < pairs; j++) {
				currentBuffer[posOld++] = pixel1;
				currentBuffer[posOld++] = pixel2;
			}

			if ((blockSize & 1) == 1) {
				currentBuffer[posOld++] = pixel1;
				byte tmp = pixel1;
				pixel1 = pixel2;
				pixel2 = tmp;
			}
			bufferPos -= rowStride;
			if (bufferPos < 0 && bufferIndex > 0) {
				bufferIndex--;
				currentBuffer = buffers[bufferIndex];
				bufferPos += bufferRows * rowStride;
			}
		}
		rowCount += size / blockSize;
		size -= size / blockSize * blockSize;

		if (size > 0) {
			for (int pairs = size / 2, i = 0; i < pairs; i++) {
				currentBuffer[bufferPos++] = pixel1;
				currentBuffer[bufferPos++] = pixel2;
			}
			if ((size & 1) == 1)
				currentBuffer[bufferPos++] = pixel1;

			advance(size);
		}
	}

	private final void copyRaw(int count) {
		int size = Math.min(blockSize - blockPos, count);
		System.arraycopy(input, inputPos, currentBuffer, bufferPos, size);
		inputPos += size;
		bufferPos += size;
		count -= size;
		advance(size);

		for (int pairs = count / blockSize, i = 0; i < pairs; i++) {
			System.arraycopy(input, inputPos, currentBuffer, bufferPos, blockSize);
			inputPos += blockSize;
			bufferPos -= rowStride;
			if (bufferPos < 0 && bufferIndex > 0) {
				bufferIndex--;
				currentBuffer = buffers[bufferIndex];
				bufferPos += bufferRows * rowStride;
			}
			rowCount++;
		}

		int remaining = count - (count / blockSize) * blockSize;
		if (remaining > 0) {
			System.arraycopy(input, inputPos, currentBuffer, bufferPos, remaining);
			inputPos += remaining;
			bufferPos += remaining;
			advance(remaining);
		}
	}

	protected final void decompress(byte[] inBuffer, int offset, int inBufferOffset, int addr, int outBufferOffset, int length) {

		// addr is a row number. For example, with bufferRows 64, addr 100 selects buffer 1, and if
		// bufferOffsets[1] is 64, writing starts 36 strides plus inBufferOffset into that buffer.
		bufferIndex = addr / bufferRows;
		currentBuffer = buffers[bufferIndex];
		bufferPos = (addr - bufferOffsets[bufferIndex]) * rowStride + inBufferOffset;
		inputPos = offset;
		input = inBuffer;
		rowCount = blockPos = 0;
		xorMask = (byte) 0xff;
		int maskLength;
		// Set only after a background-copy code. A following copy code starts with one XOR pixel,
		// except at the start of a row within the first two rows.
		boolean previousCopy = false;

		for (int endPos = offset + length; inputPos < endPos;) {
			int code = input[inputPos] & 0xff;
			int fastCodeIndex = code >>> 4;

			switch (code) {
			// Codes with an 8-bit count in the following byte
			case 0x00:
				inputPos++;
				// Extended counts start at 32, one past the largest 5-bit short count; the mask
				// forms start at 1 and the 4-bit forms start at 16.
				maskLength = (input[inputPos++] & 0xff) + 32;
				if (previousCopy && (blockPos != 0 || rowCount > 1)) {
					xorFromAbove(1);
					maskLength--;
				}
				copyFromAbove(maskLength);
				previousCopy = true;
				break;

			case 0x20:
				inputPos++;
				xorFromAbove((input[inputPos++] & 0xff) + 32);
				previousCopy = false;
				break;

			case 0x40:
				inputPos++;
				// This count is in pixels, whereas the short mask form counts groups of 8.
				applyMixedMask((input[inputPos++] & 0xff) + 1);
				previousCopy = false;
				break;

			case 0x60:
				inputPos++;
				fillSolid((input[inputPos++] & 0xff) + 32);
				previousCopy = false;
				break;

			case 0x80:
				inputPos++;
				copyRaw((input[inputPos++] & 0xff) + 32);
				previousCopy = false;
				break;

			case 0xa0:
				// The count is read, but nothing is drawn
				inputPos++;
				maskLength = (input[inputPos++] & 0xff) + 32;
				previousCopy = false;
				break;

			case 0xc0:
				inputPos++;
				maskLength = (input[inputPos++] & 0xff) + 16;
				// The mask byte comes after the count and stays in effect for later codes.
				xorMask = input[inputPos++];
				xorFromAbove(maskLength);
				previousCopy = false;
				break;

			case 0xd0:
				inputPos++;
				maskLength = (input[inputPos++] & 0xff) + 1;
				xorMask = input[inputPos++];
				applyMixedMask(maskLength);
				previousCopy = false;
				break;

			case 0xe0:
				inputPos++;
				fillAlternating((input[inputPos++] & 0xff) + 16);
				previousCopy = false;
				break;

			// Codes with a 16-bit little-endian count in the following two bytes
			case 0xf0:
				inputPos += 3;
				// The count is little-endian; for example, bytes 0x10 0x01 give 272.
				maskLength = (input[inputPos - 2] & 0xff) + ((input[inputPos - 1] & 0xff) << 8);
				if (previousCopy && (blockPos != 0 || rowCount > 1)) {
					xorFromAbove(1);
					maskLength--;
				}
				copyFromAbove(maskLength);
				previousCopy = true;
				break;

			case 0xf1:
				inputPos += 3;
				xorFromAbove((input[inputPos - 2] & 0xff) + ((input[inputPos - 1] & 0xff) << 8));
				previousCopy = false;
				break;

			case 0xf2:
				inputPos += 3;
				applyMixedMask((input[inputPos - 2] & 0xff) + ((input[inputPos - 1] & 0xff) << 8));
				previousCopy = false;
				break;

			case 0xf3:
				inputPos += 3;
				fillSolid((input[inputPos - 2] & 0xff) + ((input[inputPos - 1] & 0xff) << 8));
				previousCopy = false;
				break;

			case 0xf4:
				inputPos += 3;
				copyRaw((input[inputPos - 2] & 0xff) + ((input[inputPos - 1] & 0xff) << 8));
				previousCopy = false;
				break;

			case 0xf5:
				// The count is read, but nothing is drawn
				inputPos += 3;
				maskLength = (input[inputPos - 2] & 0xff) + ((input[inputPos - 1] & 0xff) << 8);
				previousCopy = false;
				break;

			case 0xf6:
				inputPos += 3;
				maskLength = (input[inputPos - 2] & 0xff) + ((input[inputPos - 1] & 0xff) << 8);
				// The mask byte follows the two count bytes that inputPos has already passed.
				xorMask = input[inputPos++];
				xorFromAbove(maskLength);
				previousCopy = false;
				break;

			case 0xf7:
				inputPos += 3;
				maskLength = (input[inputPos - 2] & 0xff) + ((input[inputPos - 1] & 0xff) << 8);
				xorMask = input[inputPos++];
				applyMixedMask(maskLength);
				previousCopy = false;
				break;

			case 0xf8:
				inputPos += 3;
				fillAlternating((input[inputPos - 2] & 0xff) + ((input[inputPos - 1] & 0xff) << 8));
				previousCopy = false;
				break;

			// Single byte codes
			case 0xf9:
				inputPos++;
				applyByteMask((byte) 3);
				previousCopy = false;
				break;

			case 0xfa:
				inputPos++;
				// The value 5 sets bits 0 and 2, so the first and third of the eight pixels take
				// the XOR.
				applyByteMask((byte) 5);
				previousCopy = false;
				break;

			case 0xfd:
				inputPos++;
				currentBuffer[bufferPos++] = (byte) 0xff;
				advance(1);
				previousCopy = false;
				break;

			case 0xfe:
				inputPos++;
				currentBuffer[bufferPos++] = 0;
				advance(1);
				previousCopy = false;
				break;

			default:
				// Codes with the count in the low bits of the code byte
				switch (fastCodeIndex) {
				case 0:
				case 1:
					maskLength = (input[inputPos++] & 31);
					if (previousCopy && (blockPos != 0 || rowCount > 1)) {
						xorFromAbove(1);
						maskLength--;
					}
					copyFromAbove(maskLength);
					previousCopy = true;
					break;

				case 2:
				case 3:
					maskLength = (input[inputPos++] & 31);
					xorFromAbove(maskLength);
					previousCopy = false;
					break;

				case 4:
				case 5:
					// Short mask counts are in groups of 8, so code 0x41 covers 8 pixels and code
					// 0x5F covers 248.
					maskLength = (input[inputPos++] & 31) << 3;
					applyMixedMask(maskLength);
					previousCopy = false;
					break;

				case 6:
				case 7:
					maskLength = (input[inputPos++] & 31);
					fillSolid(maskLength);
					previousCopy = false;
					break;

				case 8:
				case 9:
					maskLength = (input[inputPos++] & 31);
					copyRaw(maskLength);
					previousCopy = false;
					break;

				case 10:
				case 11:
					// The count is read, but nothing is drawn
					maskLength = (input[inputPos++] & 31);
					previousCopy = false;
					break;

				case 12:
					// Codes 0xc1-0xcf hold a 4-bit count, followed by the mask byte.
					maskLength = (input[inputPos++] & 0xf);
					xorMask = input[inputPos++];
					xorFromAbove(maskLength);
					previousCopy = false;
					break;

				case 13:
					maskLength = (input[inputPos++] & 0xf) << 3;
					xorMask = input[inputPos++];
					applyMixedMask(maskLength);
					previousCopy = false;
					break;

				case 14:
					// Codes 0xe1-0xef hold a 4-bit count of pixel pairs.
					maskLength = (input[inputPos++] & 0xff) & 0xf;
					fillAlternating(maskLength);
					previousCopy = false;
					break;

				default:
					// Codes 0xfb, 0xfc and 0xff end up here, and only the code byte is skipped.
					System.out.println("Bad rdp decompression code ");
					inputPos++;
					break;
				}
			}
		}
	}
}
