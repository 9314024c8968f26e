/*
 * Holds a bitmap of 16-bit pixel values in a single int plane, decodes compressed screen updates
 * into it, and draws spans with raster operations. setSize must run first. It allocates the plane,
 * sets the stride to the width, and configures the bitmap decompressor, which writes into that
 * same plane. decode and decodeRectangle read little-endian pixel streams in several encodings,
 * from raw rows and run-length rows up to 16x16 subtiles. createRenderer loads colors, plane mask,
 * raster op, tile and pattern sources from a TileInfo into fields, precomputes AND/XOR masks from
 * them, and returns a codec object for the fill style. The package-level static forwarders at the
 * end expose the private span routines, which all read that shared field state.
 */
package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.platform.PlatformInfo;
import java.awt.Rectangle;

/**
 * createRenderer reads another source's width through getDepth and its height through getStride,
 * which are the values this class returns from those two methods.
 */
public class RasterBitmap extends BitmapConstants implements FrameSource {
// fields
	// storage
	protected int[][]               planes;
	/**
	 * Row pitch in array elements. setSize makes it equal to the width, so pixel (x, y) is
	 * planes[0][y*stride + x].
	 */
	protected int                   stride;
	// decoders
	protected RdpBitmapDecompressor2 store = new RdpBitmapDecompressor2();
	/**
	 * Palette of 256 16-bit colors, written and read by decodeTile's palette encodings. Entries
	 * persist from one call to the next.
	 */
	protected int[]                 palette = new int[256];
	// image props
	protected int                   width;
	protected int                   height;
	/**
	 * Set to 16 by setSize and returned by getWidth.
	 */
	protected int                   bitDepth;				// Pixel depth
	protected int                   colorDepth = 3;
	/**
	 * Result of decodeRectangle. Every call overwrites and returns this same object.
	 */
	protected Rectangle             dirtyRect = new Rectangle();
	/**
	 * Span mode that computeRopMode picks for set pattern bits: 1 AND, 3 copy, 6 XOR, 7 OR, 15 AND
	 * then XOR. fillSpan, drawMasked and drawSetBits switch on it.
	 */
	protected int                   foregroundOp = 3;		// color op for pattern (1) bits
	/**
	 * Span mode for clear pattern bits. drawMasked takes its per-pixel path whenever this differs
	 * from foregroundOp.
	 */
	protected int                   backgroundOp = 3;		// color op for pattern (0) bits

	// rendering context
	int                       patternWidth;
	/**
	 * Pattern size, taken from the pattern source on every createRenderer call.
	 */
	int                       patternHeight;
	/**
	 * Tile size, read through getDepth and getStride when the tile source changes. Tile x offsets
	 * wrap back to 0 at sourceWidth.
	 */
	int                       sourceWidth;
	int                       sourceHeight;
	/**
	 * Tile rows held per entry of the tile's int row array. fillTiled and copyTiled divide the
	 * tile y by it to pick the entry.
	 */
	int                       tilesPerRow;
	/**
	 * Entries needed for sourceHeight rows, rounded up. For example, 10 rows at 4 per entry gives
	 * 3.
	 */
	int                       tileRows;
	protected FrameSource           tileSource;
	protected FrameSource           patternSource;
	/**
	 * Fill style: 0 solid, 1 tiled, 2 pattern set bits only, 3 pattern set and clear bits. It
	 * picks both the renderSpan branch and the codec that createRenderer returns.
	 */
	protected int                   drawMode;
	protected AnchoredBitmap[]      font;
	/**
	 * Bits of each pixel a raster operation may change. ~0, all bits, lets renderSpan use the
	 * unmasked copyTiled path.
	 */
	protected int                   planeMask = ~0;
	/**
	 * Raw colors from TileInfo. Drawing uses the masks derived from them, not these values.
	 */
	protected int                   foregroundColor;
	protected int                   backgroundColor;
	protected int                   rasterOp = 3;			// Raster Op (color blending)
	/**
	 * Origin subtracted before coordinates are wrapped into the tile or the pattern.
	 */
	protected int                   originX, originY;		// pattern origin
	/**
	 * Precomputed masks: a pixel becomes (pixel & and) ^ xor. The defaults keep the low 16 bits
	 * and clear the rest.
	 */
	protected int                   foregroundAnd = 0xffff;
	protected int                   foregroundXor = 0;
	protected int                   backgroundAnd = 0xffff;
	protected int                   backgroundXor = 0;
	/**
	 * Out-parameters for computeRopMode, reused by the foreground call and then the background
	 * call.
	 */
	private int                   []andScratch = new int[1];
	private int                   []xorScratch = new int[1];

	// codec instances
	BitmapPainter           rawCodec = new BitmapPainter(this);
	/**
	 * One codec per fill style, each built around this bitmap and returned by createRenderer.
	 */
	PatternRowCopy          runCodec = new PatternRowCopy(this);
	MaskDrawer              patternCodec = new MaskDrawer(this);
	PatternDrawer           solidCodec = new PatternDrawer(this);

// static data
	static byte             bitMasks[] =
	                           { 0, 0x01, 0x03, 0x07, 0x0f, (byte) 0x1f, (byte) 0x3f, (byte) 0x7f, (byte) 0xff };
// class data
	protected static final int DEPTH_4 = 0x04;
	protected static final int DEPTH_2 = 0x02;
	protected static final int DEPTH_1 = 0x01;
	protected static final int MASK_LOW_NIBBLE      = 0x04;
	protected static final int MASK_BIT3            = 0x08;
	/**
	 * Same bit values that decodeTile tests in a subtile header: 0x80 new foreground, 0x40 new
	 * background, 0x20 palette entries.
	 */
	protected static final int FLAG_COLOR_A         = 0x80;
	protected static final int FLAG_COLOR_B         = 0x40;
	protected static final int MASK_SIXTEEN         = 0x10;
	protected static final int FLAG_PALETTE         = 0x20;
	protected static final int PLANE_MASK_2         = 0x02;
	protected static final int PLANE_MASK_1         = 0x01;
	protected static final int PATTERN_ALTERNATE    = 0x55;
	protected static final int PATTERN_MIXED        = 0xd8;
	private static final int   CONSTANT_ZERO        = 0;
	private static final int   CONSTANT_ONE         = 1;


// constructors
	RasterBitmap() {
	}

	/**
	 * Allocates the plane through setSize. When the size check refuses, planes stays null.
	 */
	RasterBitmap(int newWidth, int newHeight) {
		setSize(newWidth, newHeight);
	}

// cleanup
	public void finalize() {
		// Frees the plane and drops references on finalization. release can also be called
		// directly.
		release();
	}

// codec support methods
	private final void fillRows(int []pixels, int start, int length, int count, int value) {
		// fill initial scanline
		fillRun(pixels, start, value, length);
		// Fills count rows of length pixels. The first row is filled with fillRun and each later
		// row, one stride further on, is copied from it. A count of 0 or 1 still fills the first
		// row.
		for (int i = 1, dst = start + stride; i < count; i++) {
			System.arraycopy(pixels, start, pixels, dst, length);
			dst += stride;
		}
	}

	/**
	 * Writes value into length consecutive elements. Lengths 0 to 3 fall through the switch, one
	 * element per case. Longer runs write four elements, then copy the filled prefix forward,
	 * doubling the filled part each time. For length 10: 4 written, 4 copied (8 filled), then
	 * min(8, 2) = 2 copied, done.
	 */
	protected final void fillRun(int []pixels, int start, int value, int length) {
		int pos = start;

		switch (length) {
			case 3:
				pixels[pos++] = value;
			case 2:
				pixels[pos++] = value;
			case 1:
				pixels[pos] = value;
			case 0:
				return;
			default:
		}
		// fill first 4 pixels
		pixels[pos++] = value;
		pixels[pos++] = value;
		pixels[pos++] = value;
		pixels[pos++] = value;

		// fill remainder by repeated doubling
		int fill;
		for (fill = 4; fill < length; fill += fill) {
			int transfer = ((fill < length-fill) ? fill : (length-fill));
			System.arraycopy(pixels, start, pixels, pos, transfer);
			pos += transfer;
		}
	}

	/**
	 * Writes count copies of the width elements at srcOffs into dstPixels from start. The first
	 * copy comes from the source; later copies come from the destination's own filled prefix,
	 * doubling each step. So both may be one array when the source run lies before start. For
	 * width 3 and count 4 it copies 3, 3, then 6, for 12 in all. At least one run is always
	 * copied, even for count 0.
	 */
	protected final void copyRepeat(int []dstPixels, int start, int []srcPixels, int srcOffs, int width, int count) {
		// copy first run directly
		System.arraycopy(srcPixels, srcOffs, dstPixels, start, width);

		int end = start+width;
		int length = count*width;
		// double the copy length each step
		for (int fill = width; fill < length; fill += fill) {
			int xfer = (fill < length-fill) ? fill : (length-fill);
			System.arraycopy(dstPixels, start, dstPixels, end, xfer);
			end += xfer;
		}
	}

// public methods
	public final boolean setSize(int newWidth, int newHeight) {
		// The new size is stored before the checks, so width and height change even when false is
		// returned.
		width = newWidth;
		height = newHeight;
		try {
			// One int per pixel with no row padding.
			stride   = width;
			bitDepth = 16;
			colorDepth = 2;

			// Buffer size in bytes at four per int element. For example, 800x600 gives 1,920,000
			// bytes.
			int pixelBytes = (newWidth*newHeight)*(Integer.SIZE/Byte.SIZE);
			int maxBytes = pixelBytes;
			// platform 2 caps the size of the pixel buffer
			if (PlatformInfo.getBrowserId() == 2) {
				// Under this cap, 1024x1024 needs 4,194,304 bytes and is refused, while 800x600 is
				// accepted.
				maxBytes = 4190208;
			}
			if (pixelBytes > maxBytes) {
				return false;
			}
			planes = new int[1][];
			planes[0] = new int[newWidth*newHeight];

			// The decompressor receives the same plane, so it draws straight into these pixels.
			if (! store.configure(width, height, stride, planes)) {
				return false;
			}
			return true;
		} catch(Exception e) {
			// Exceptions, such as NegativeArraySizeException from a negative size product, become
			// false.
			return false;
		}
	}

	/**
	 * Decodes a tile split into subtiles of at most 16x16, taken left to right and then top to
	 * bottom. bufOffset is the plane offset of row tileTop. input is read from offs: per subtile a
	 * header byte, then optional colors, palette entries and pixel data. Foreground color1,
	 * background color2 and the palette carry over between subtiles within the call.
	 */
	void decodeTile(int bufOffset, byte []input, int offs, int tileLeft, int tileTop, int tileWidth, int tileHeight) {
		int tileRight = tileLeft+tileWidth;	// output boundaries (absolute)
		int tileBottom = tileTop+tileHeight;
		int color1 = 0, color2 = 0;			// foreground / background colors
		int prevTile = 0;					// start of the last drawn subtile
		int[] pixels = planes[0];

		int subWidth, subHeight;

		// iterate subtiles of at most 16x16 pixels
		for (int y = tileTop; y < tileBottom; y += subHeight, bufOffset += subHeight*stride) {
			// Edge subtiles shrink to what is left. A tile 40 wide gives subtiles 16, 16 and 8
			// wide.
			if (y+16 > tileBottom) {
				subHeight = tileBottom-y;
			} else {
				subHeight = 16;
			}
			for (int x = tileLeft; x < tileRight; x += subWidth) {
				if (x+16 > tileRight) {
					subWidth = tileRight-x;
				} else {
					subWidth = 16;
				}
				// get subtile header
				byte unit = input[offs++];

				// check for new colors
				if ((unit & 0x40) != 0) {
					// The background color follows the header as two little-endian bytes, before
					// the foreground bytes when both flags are set. Clearing each flag leaves only
					// the encoding number in the header.
					color2 = (input[offs++] & 0xff) | ((input[offs++] & 0xff) << 8);
					unit &= ~0x40;
				}
				if ((unit & 0x80) != 0) {
					color1 = (input[offs++] & 0xff) | ((input[offs++] & 0xff) << 8);
					unit &= ~0x80;
				}

				// read new palette entries
				if ((unit & 0x20) != 0) {
					// A count byte, then per entry an index byte and a two-byte little-endian
					// color.
					int repeat = input[offs++] & 0xff;
					for ( ; repeat > 0; repeat--) {
						int index = input[offs++] & 0xff;
						palette[index] = (input[offs++] & 0xff) | ((input[offs++] & 0xff) << 8);
					}
					unit &= ~0x20;
				}

				// With the three flags cleared, the header holds the encoding 0 to 8. Other values
				// draw nothing and read no further bytes for this subtile.
				switch (unit) {
					// background fill, optionally followed by foreground rectangles or a bit mask
					case 0:
					// All three first fill the subtile with the background. Encoding 2 then adds
					// foreground rectangles and encoding 6 a foreground bit mask.
					case 2:
					case 6: {
						int start = bufOffset+x;
						fillRun(pixels, start, color2, subWidth);
						for (int j = 1, dst = start+stride; j < subHeight; j++, dst += stride) {
							System.arraycopy(pixels, start, pixels, dst, subWidth);
						}
						if (unit == 2) {
							prevTile = start;
							// A count byte, then two bytes per rectangle. The high and low nibbles
							// of the first byte are x and y inside the subtile; those of the
							// second are width minus 1 and height minus 1. For example, 0x23 0x41
							// is a 5x2 rectangle at (2, 3).
							int rects = input[offs++] & 0xff;
							for (int r = 0; r < rects; r++) {
								// position and size packed as nibbles
								int rectX = input[offs] >>> 4 & 0xf;
								int rectY = input[offs++] & 0xf;
								int rectW = (input[offs] >>> 4 & 0xf) + 1;
								int rectH = (input[offs++] & 0xf) + 1;
								int rectStart = bufOffset + rectY*stride + (x+rectX);
								fillRun(pixels, rectStart, color1, rectW);
								for (int j = 1, dst = rectStart+stride; j < rectH; j++, dst += stride) {
									System.arraycopy(pixels, rectStart, pixels, dst, rectW);
								}
							}
						} else if (unit == 6) {
							prevTile = start;
							// one mask byte per 8 pixels, set bits get the foreground color
							for (int j = 0, row = start; j < subHeight; j++, row += stride) {
								// Bit 0 of each mask byte is the leftmost pixel. A second byte
								// covers pixels 8 to 15 when the subtile is wider than 8.
								int pixel = row;
								byte bits = input[offs++];
								for (int bit = 0; bit < 8; bit++, pixel++) {
									if ((bits & (1 << bit)) != 0) {
										pixels[pixel] = color1;
									}
								}
								if (subWidth > 8) {
									bits = input[offs++];
									for (int bit = 0; bit < 8; bit++, pixel++) {
										if ((bits & (1 << bit)) != 0) {
											pixels[pixel] = color1;
										}
									}
								}
							}
						}
						break;
					}

					// uncompressed 16-bit pixels, row by row
					case 1: {
						// Two little-endian bytes per pixel, row-major over the subtile.
						int row = bufOffset+x;
						prevTile = row;
						for (int j = 0; j < subHeight; j++, row += stride) {
							for (int k = 0, pixel = row; k < subWidth; k++, pixel++) {
								pixels[pixel] = (input[offs++] & 0xff) | ((input[offs++] & 0xff) << 8);
							}
						}
						break;
					}

					// run length encoded 16-bit pixels
					case 3: {
						// Runs count pixels row-major across the subtile and may wrap over its
						// rows. done counts pixels emitted so far, and dst is recomputed from it
						// as bufOffset + (done / subWidth) * stride + x + done % subWidth. A code
						// byte's top bit selects one repeated value (two bytes follow) instead of
						// literal pixels. Its low 7 bits give the run length.
						int dst = bufOffset+x;
						prevTile = dst;
						int done = 0;
						int total = subWidth*subHeight;
						while (done < total) {
							int code = input[offs++] & 0xff;
							int runLength = code & 0x7f;
							if ((code & 0x80) == 0) {
								// literal pixels
								int n = Math.min(runLength, subWidth - done%subWidth);
								// A run is split into the rest of the current row, whole rows,
								// then a partial row. For example, subWidth 16, done 10, run 30: 6
								// pixels end row 0, one full row follows, and 8 pixels start the
								// next row, leaving done at 40.
								done += n;
								int rest = runLength - n;
								while (n-- != 0) {
									pixels[dst++] = (input[offs++] & 0xff) | ((input[offs++] & 0xff) << 8);
								}
								dst = bufOffset + done/subWidth*stride + (done%subWidth + x);
								int rows = rest/subWidth;
								while (rows-- != 0) {
									int k = subWidth;
									while (k-- != 0) {
										pixels[dst++] = (input[offs++] & 0xff) | ((input[offs++] & 0xff) << 8);
									}
									done += subWidth;
									rest -= subWidth;
									// Literal writes already moved dst by subWidth, so only the
									// gap to the next row is added.
									dst += stride - subWidth;
								}
								if (rest != 0) {
									done += rest;
									while (rest-- != 0) {
										pixels[dst++] = (input[offs++] & 0xff) | ((input[offs++] & 0xff) << 8);
									}
									dst = bufOffset + done/subWidth*stride + (done%subWidth + x);
								}
							} else {
								// repeated pixel
								int value = (input[offs++] & 0xff) | ((input[offs++] & 0xff) << 8);
								int n = Math.min(runLength, subWidth - done%subWidth);
								fillRun(pixels, dst, value, n);
								done += n;
								int rest = runLength - n;
								dst = bufOffset + done/subWidth*stride + (done%subWidth + x);
								int rows = rest/subWidth;
								while (rows-- != 0) {
									fillRun(pixels, dst, value, subWidth);
									done += subWidth;
									rest -= subWidth;
									// fillRun does not move dst, so a whole stride steps to the
									// next row.
									dst += stride;
								}
								if (rest != 0) {
									fillRun(pixels, dst, value, rest);
									done += rest;
									dst = bufOffset + done/subWidth*stride + (done%subWidth + x);
								}
							}
						}
						break;
					}

					// repeat the previous subtile
					case 4: {
						// Copies from the start of the last subtile drawn with encoding 1, 2, 3,
						// 5, 6, 7 or 8. Encodings 0 and 4 leave prevTile unchanged, and it is 0
						// before any of those.
						int dst = bufOffset+x;
						int src = prevTile;
						for (int j = 0; j < subHeight; j++) {
							System.arraycopy(pixels, src, pixels, dst, subWidth);
							dst += stride;
							src += stride;
						}
						break;
					}

					// colored rectangles
					case 5: {
						// No background fill first. A count byte, then per rectangle a two-byte
						// color followed by the same nibble-packed position and size bytes as
						// encoding 2.
						prevTile = bufOffset+x;
						int rects = input[offs++] & 0xff;
						for (int r = 0; r < rects; r++) {
							int color = (input[offs++] & 0xff) | ((input[offs++] & 0xff) << 8);
							int rectX = input[offs] >>> 4 & 0xf;
							int rectY = input[offs++] & 0xf;
							int rectW = (input[offs] >>> 4 & 0xf) + 1;
							int rectH = (input[offs++] & 0xf) + 1;
							int dst = bufOffset + rectY*stride + (x+rectX);
							for (int j = 0; j < rectH; j++) {
								fillRun(pixels, dst, color, rectW);
								dst += stride;
							}
						}
						break;
					}

					// run length encoded palette indices
					case 7: {
						// Same run layout as encoding 3, but each pixel is one palette index byte
						// looked up in palette.
						int dst = bufOffset+x;
						prevTile = dst;
						int done = 0;
						int total = subWidth*subHeight;
						while (done < total) {
							int code = input[offs++] & 0xff;
							int runLength = code & 0x7f;
							if ((code & 0x80) == 0) {
								// literal pixels
								int n = Math.min(runLength, subWidth - done%subWidth);
								done += n;
								int rest = runLength - n;
								while (n-- != 0) {
									pixels[dst++] = palette[input[offs++] & 0xff];
								}
								dst = bufOffset + done/subWidth*stride + (done%subWidth + x);
								int rows = rest/subWidth;
								while (rows-- != 0) {
									int k = subWidth;
									while (k-- != 0) {
										pixels[dst++] = palette[input[offs++] & 0xff];
									}
									done += subWidth;
									rest -= subWidth;
									dst += stride - subWidth;
								}
								if (rest != 0) {
									done += rest;
									while (rest-- != 0) {
										pixels[dst++] = palette[input[offs++] & 0xff];
									}
									dst = bufOffset + done/subWidth*stride + (done%subWidth + x);
								}
							} else {
								// repeated pixel
								int value = palette[input[offs++] & 0xff];
								int n = Math.min(runLength, subWidth - done%subWidth);
								fillRun(pixels, dst, value, n);
								done += n;
								int rest = runLength - n;
								dst = bufOffset + done/subWidth*stride + (done%subWidth + x);
								int rows = rest/subWidth;
								while (rows-- != 0) {
									fillRun(pixels, dst, value, subWidth);
									done += subWidth;
									rest -= subWidth;
									dst += stride;
								}
								if (rest != 0) {
									fillRun(pixels, dst, value, rest);
									done += rest;
									dst = bufOffset + done/subWidth*stride + (done%subWidth + x);
								}
							}
						}
						break;
					}

					// uncompressed palette indices, row by row
					case 8: {
						// One palette index byte per pixel, row-major.
						int row = bufOffset+x;
						prevTile = row;
						for (int j = 0; j < subHeight; j++, row += stride) {
							for (int k = 0, pixel = row; k < subWidth; k++, pixel++) {
								pixels[pixel] = palette[input[offs++] & 0xff];
							}
						}
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Writes a width x height update at (x, y) from input starting at wire, with the decoder
	 * chosen by algorithm. count is read only by algorithm 3. Columns at or past this.width are
	 * dropped, and clipX is the number of columns kept per row.
	 */
	public void decode(byte []input, int wire, int algorithm, int x, int y, int width, int height, int count) {
		// trim updates exceeding width
		int clipX = width;
		// For example, bitmap width 100, x 90 and width 20 give clipX 10. An update that ends
		// exactly at the right edge keeps its full width.
		if (x+width >= this.width) {
			clipX = this.width-x;
		}
		switch (algorithm) {
			// raw 16-bit pixels
			case 0:
				// Each row reads width pixels of input but stores only clipX of them. The skip
				// below steps over the (width - clipX) * 2 dropped bytes.
				for (int dst = y*stride+x, pixels[] = planes[0], end = 0; end < height; end++, dst+=stride) {
					for (int pos = dst, i = 0; i < clipX; i++) {
						pixels[pos++] = (input[wire++] & 0xff) | ((input[wire++] & 0xff) << 8);
					}
					wire += (width-clipX)*2;
				}
				return;

			// run length encoded rows
			case 1:
				// Each row is a series of runs, each starting with a 16-bit header. Repeat 0
				// copies folder literal pixels. Repeat 1 fills folder pixels with one value. A
				// larger repeat reads that many pixels as a pattern and emits it folder times.
				// folder is then reset to the pixels emitted, so actual counts row position in
				// pixels.
				int folder;
				int index = wire;
				for (int dst = y*stride+x, pixels[] = planes[0], totalH = 0; totalH < height; totalH++, dst+=stride) {
					for (int place = dst, actual = 0; actual < clipX; actual += folder) {
						int format = ByteOps.readUShortLE(input, index);
						index+=2;
						// upper 4 bits: pattern length, lower 12 bits: run length
						int repeat = format>>12;
						folder = format & 0x0FFF;
						switch (repeat) {
							case 0:
								for (int z = 0; z < folder; z++) {
									pixels[place++] = (input[index++] & 0xff) | ((input[index++] & 0xff) << 8);
								}
								break;
							case 1:
								int fill = (input[index++] & 0xff) | ((input[index++] & 0xff) << 8);
								fillRun(pixels, place, fill, folder);
								place += folder;
								break;
							default:
								// For example, header 0x3004 reads three pattern pixels.
								// copyRepeat writes 3 more copies (9 pixels), and folder becomes
								// 12.
								int m = place;
								for (int z = 0; z < repeat; z++) {
									pixels[place++] = (input[index++] & 0xff) | ((input[index++] & 0xff) << 8);
								}
								folder -= 1;
								copyRepeat(pixels, place, pixels, m, repeat, folder);
								place += folder*repeat;
								folder = (folder+1)*repeat;
								break;
						}
					}
				}
				return;

			case 3:
				// A two-byte value comes first, then the compressed data. The decompressor gets
				// the bytes after that value, count minus those 2 bytes, and the bottom row y +
				// height - 1 rather than the top.
				int extra = ByteOps.readUShortLE(input, wire);
				store.decompress(input, wire+2, x, (y+height)-1, extra, count-2);
				return;

			// tile compression
			case 4:
				// Passes the plane offset of row y; decodeTile adds the column itself.
				this.decodeTile(y*this.stride, input, wire, x, y, width, height);
				return;

			default:
				return;
		}
	}

	/**
	 * Decodes count rows of an update whose rows arrive interlaced, and returns the rows touched
	 * as a rectangle. lane is the next row to write and interval the spacing of the current pass.
	 * When lane passes top + height, the spacing halves and the next pass starts half a spacing
	 * below top. For example, top 0, height 8, lane 4, interval 8 visits 4, 2, 6, 1, 3, 5, 7.
	 * Algorithm 0 reads raw pixels and algorithm 1 the run-length rows of decode. Other values
	 * write nothing.
	 */
	public Rectangle decodeRectangle(byte []input, int index, int algorithm, int left, int top, int width, int height, int count, int lane, int interval) {
		// minY starts at the bitmap height and maxY at 0, so the first written row sets both.
		int minY = this.height, maxY = 0;
		int right = left + width;

		// trim updates exceeding width
		int clip = width;
		if (left+width >= this.width) {
			clip = this.width-left;
		}

		int []p = planes[0]; // pointer to image rectangle source
		int dst;

		switch (algorithm) {
			// raw 16-bit pixels
			case 0:
				for (int i = 0; i < count; i++) {
					if (lane < minY)
						minY = lane;
					if (lane > maxY)
						maxY = lane;
					dst = lane*stride+left;
					for (int x = 0; x < clip; x++) {
						p[dst++] = (input[index++] & 0xff) | ((input[index++] & 0xff) << 8);
					}
					// Skips the input bytes of the dropped columns.
					index += (width-clip)*2;
					// move to the next interlaced scanline
					lane += interval;
					if (lane >= top+height) {
						interval = interval / 2;
						lane = top + interval / 2;
					}
				}
				break;

			// run length encoded rows
			case 1:
				int run;
				int temp, D;
				for (int i = 0; i < count; i++) {
					if (lane < minY)
						minY = lane;
					if (lane > maxY)
						maxY = lane;
					dst = lane*stride+left;
					for (int x = 0; x < clip; x += run) {
						temp = ByteOps.readUShortLE(input, index);
						index=index+2;

						// upper 4 bits: pattern length, lower 12 bits: run length
						int repeat = temp>>12;
						run = temp & 0x0FFF;
						switch (repeat) {
							case 0:
								for (int z = 0; z < run; z++) {
									p[dst++] = (input[index++] & 0xff) | ((input[index++] & 0xff) << 8);
								}
								break;
							case 1:
								D = (input[index++] & 0xff) | ((input[index++] & 0xff) << 8);
								fillRun(p, dst, D, run);
								dst += run;
								break;
							default:
								int sub = dst;
								for (int z = 0; z < repeat; z++) {
									p[dst++] = (input[index++] & 0xff) | ((input[index++] & 0xff) << 8);
								}
								run = run - 1;
								copyRepeat(p, dst, p, sub, repeat, run);
								dst += run*repeat;
								run = (run+1)*repeat;
								break;
						}
					}
					// move to the next interlaced scanline
					lane += interval;
					if (lane>=top+height) {
						interval = interval/2;
						lane=top+interval/2;
					}
				}
				break;

			default:
				break;
		}

		// The rectangle spans the full update width, not the clipped width, and only the rows from
		// the lowest to the highest lane written. With count 0, y is the bitmap height and the
		// height is 1 minus that.
		dirtyRect.x      = left;
		dirtyRect.y      = minY;
		dirtyRect.width  = right - left;
		dirtyRect.height = maxY - minY + 1;

		return dirtyRect;
	}

	/**
	 * Returns the pixel width. createRenderer reads a tile's or pattern's width through getDepth.
	 */
	public int getDepth() {
		return width;
	}

	/**
	 * Returns the row count. createRenderer reads a source's height through getStride.
	 */
	public int getStride() {
		return height;
	}

	/**
	 * Returns bitDepth, which is 16 after setSize.
	 */
	public int getWidth() {
		return bitDepth;
	}

	/**
	 * Returns the row pitch. createRenderer divides a tile's int row length by this value to get
	 * tilesPerRow, and the pattern routines use a source's value as its mask byte pitch.
	 */
	public int getHeight() {
		return stride;
	}

	/**
	 * This bitmap has no byte pixel array; its pixels are reached through getIntRows.
	 */
	public byte[] getPixels() {
		return null;
	}

	public byte[][] getByteRows() {
		return null;
	}

	/**
	 * A single entry holding the whole plane, with rows stride elements apart.
	 */
	public int[][] getIntRows() {
		return planes;
	}

// local routines
	// apply the foreground color operation to a horizontal span
	protected void fillSpan(int x, int y, int length) {
		// Applies the foreground mode to length pixels of row y from x, using the masks from
		// computeRopMode. Mode 3 stores the XOR value directly because its AND mask is 0. Mode 6
		// needs only the XOR. Mode 7 reduces to an OR because there the AND mask is the complement
		// of the XOR mask. Mode 1 and any other mode apply the AND, and the default also applies
		// the XOR.
		int []pixels = planes[0];
		int start = y*stride+x;
		int end = start+length;
		switch (foregroundOp) {
			case 1:
				for (int i = start; i < end; i++) {
					pixels[i] &= this.foregroundAnd;
				}
				return;

			case 3:
				fillRun(pixels, start, this.foregroundXor, length);
				return;

			case 6:
				for (int i = start; i < end; i++) {
					pixels[i] ^= this.foregroundXor;
				}
				return;

			case 7:
				for (int i = start; i < end; i++) {
					pixels[i] |= this.foregroundXor;
				}
				return;

			default:
				for (int i = start; i < end; i++) {
					pixels[i] &= this.foregroundAnd;
					pixels[i] ^= this.foregroundXor;
				}
				return;
		}
	}

	// draw a horizontal span in the current draw mode
	private void renderSpan(int x, int y, int len) {
		// Draws length pixels of row y from x in the fill style stored by createRenderer. Tile or
		// pattern coordinates come back through one-element arrays. x then wraps inside the span
		// routines, while y stays fixed for the row.
		int []pixels = planes[0]; // pointer to image rectangle
		int start = y*stride+x;

		switch (this.drawMode) {
			// solid color
			case 0:
				this.fillSpan(x, y, len);
				return;

			// tiled source
			case 1: {
				int []val1 = new int[1];
				int []val2 = new int[1];
				this.computeOffsets(x, y, val1, val2);

				// without a plane mask the tile is combined directly
				if (this.planeMask == -1) {
					this.copyTiled(pixels, start, len, val1[0], val2[0], this.rasterOp);
					return;
				}
				// Otherwise fillTiled keeps the bits outside planeMask.
				this.fillTiled(pixels, start, len, val1[0], val2[0], this.rasterOp);
				return;
			}

			// set bits of the pattern only
			case 2: {
				int []val1 = new int[1];
				int []val2 = new int[1];
				this.computePatternOffsets(x, y, val1, val2);
				this.drawSetBits(pixels, start, len, this.patternSource, this.patternWidth, val1[0], val2[0]);
				return;
			}

			// set and clear bits of the pattern
			case 3: {
				int []val1 = new int[1];
				int []val2 = new int[1];
				this.computePatternOffsets(x, y, val1, val2);
				this.drawMasked(pixels, start, len, this.patternSource, this.patternWidth, val1[0], val2[0]);
				return;
			}

			default:
				return;
		}
	}

	// combine a column of source pixels into the destination under the plane mask
	private final void combineRows(int []dst, int start, int []brush, int pos, int count, int length) {
		// Applies rasterOp to count pixels spaced length apart in both arrays, such as one column,
		// keeping bits outside planeMask. m preserves them through each AND, and each XOR term is
		// limited to planeMask. Ops 0, 10 and 15 ignore the source and do not advance pos. Op 5
		// and values outside 0 to 15 change nothing.
		int m = ~this.planeMask;

		switch (this.rasterOp) {
			case 0:
				for (int i = 0; i < count; start += length, i++) {
					dst[start] &= m;
				}
				return;

			case 1:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] &= (brush[pos] | m);
				}
				return;

			case 2:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] &= (brush[pos] | m);
					dst[start] ^= (brush[pos] & this.planeMask);
				}
				return;

			case 3:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] &= m;
					dst[start] ^= (brush[pos] & this.planeMask);
				}
				return;

			case 4:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] &= (~brush[pos] | m);
				}
				return;

			case 6:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] ^= (brush[pos] & this.planeMask);
				}
				return;

			case 7:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] &= (~brush[pos] | m);
					dst[start] ^= (brush[pos] & this.planeMask);
				}
				return;

			case 8:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] &= (~brush[pos] | m);
					dst[start] ^= (~brush[pos] & this.planeMask);
				}
				return;

			case 9:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] ^= (~brush[pos] & this.planeMask);
				}
				return;

			case 10:
				for (int i = 0; i < count; start += length, i++) {
					dst[start] ^= this.planeMask;
				}
				return;

			case 11:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] &= (~brush[pos] | m);
					dst[start] ^= this.planeMask;
				}
				return;

			case 12:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] &= m;
					dst[start] ^= (~brush[pos] & this.planeMask);
				}
				return;

			case 13:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] &= (brush[pos] | m);
					dst[start] ^= (~brush[pos] & this.planeMask);
				}
				return;

			case 14:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					dst[start] &= (brush[pos] | m);
					dst[start] ^= this.planeMask;
				}
				return;

			case 15:
				for (int i = 0; i < count; start += length, i++) {
					dst[start] &= m;
					dst[start] ^= this.planeMask;
				}
				return;

			default:
				return;
		}
	}

	// combine a column of source pixels into the destination
	private final void blendRows(int []pixels, int start, int []srcPixels, int pos, int count, int length) {
		// Same column walk as combineRows but with no plane mask, so every bit can change. Op 3 is
		// a plain copy, op 10 inverts all 32 bits, and op 15 stores 0xffff. Op 5 and unknown ops
		// change nothing.
		switch (this.rasterOp) {
			case 0:
				for (int i = 0; i < count; start += length, i++) {
					pixels[start] = 0;
				}
				return;

			case 1:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] &= srcPixels[pos];
				}
				return;

			case 2:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] &= srcPixels[pos];
					pixels[start] ^= srcPixels[pos];
				}
				return;

			case 3:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] = srcPixels[pos];
				}
				return;

			case 4:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] &= ~(srcPixels[pos]);
				}
				return;

			case 6:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] ^= srcPixels[pos];
				}
				return;

			case 7:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] |= srcPixels[pos];
				}
				return;

			case 8:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] &= ~(srcPixels[pos]);
					pixels[start] ^= ~(srcPixels[pos]);
				}
				return;

			case 9:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] ^= ~(srcPixels[pos]);
				}
				return;

			case 10:
				for (int i = 0; i < count; start += length, i++) {
					pixels[start] ^= 0xffffffff;
				}
				return;

			case 11:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] &= ~(srcPixels[pos]);
					pixels[start] ^= 0xffffffff;
				}
				return;

			case 12:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] = ~srcPixels[pos];
				}
				return;

			case 13:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] &= srcPixels[pos];
					pixels[start] ^= ~(srcPixels[pos]);
				}
				return;

			case 14:
				for (int i = 0; i < count; start += length, pos += length, i++) {
					pixels[start] &= srcPixels[pos];
					pixels[start] ^= 0xffffffff;
				}
				return;

			case 15:
				for (int i = 0; i < count; start += length, i++) {
					pixels[start] = 0xffff;
				}
				return;

			default:
				return;
		}
	}

	// combine a span with the tile source under the plane mask
	private final void fillTiled(int []pixels, int start, int length, int x, int y, int op) {
		// Combines length pixels from start with the tile, beginning at tile coordinate (x, y) and
		// wrapping x to 0 at sourceWidth, under planeMask. The tile row is entry y / tilesPerRow
		// of the tile's int rows, at offset (y mod tilesPerRow) * sourceWidth. For a RasterBitmap
		// tile, tilesPerRow equals its height, so this is entry 0 at y * sourceWidth.
		int tileRow = y/this.tilesPerRow;
		int []rows = this.tileSource.getIntRows()[tileRow];
		int pos = (y-tileRow*this.tilesPerRow)*this.sourceWidth;

		switch (op) {
			case 0:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= ~this.planeMask;
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 1:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= (rows[pos+x] | ~this.planeMask);
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 2:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= (rows[pos+x] | ~this.planeMask);
					pixels[start] ^= (rows[pos+x] & this.planeMask);
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 3:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= ~this.planeMask;
					pixels[start] ^= (rows[pos+x] & this.planeMask);
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 4:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= (~rows[pos+x] | ~this.planeMask);
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 6:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] ^= (rows[pos+x] & this.planeMask);
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 7:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= (~rows[pos+x] | ~this.planeMask);
					pixels[start] ^= (rows[pos+x] & this.planeMask);
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 8:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= (~rows[pos+x] | ~this.planeMask);
					pixels[start] ^= (~rows[pos+x] & this.planeMask);
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 9:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] ^= (~rows[pos+x] & this.planeMask);
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 10:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] ^= this.planeMask;
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 11:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= (~rows[pos+x] | ~this.planeMask);
					pixels[start] ^= this.planeMask;
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 12:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= ~this.planeMask;
					pixels[start] ^= (~rows[pos+x] & this.planeMask);
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 13:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= (rows[pos+x] | ~this.planeMask);
					pixels[start] ^= (~rows[pos+x] & this.planeMask);
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 14:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= (rows[pos+x] | ~this.planeMask);
					pixels[start] ^= this.planeMask;
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 15:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= ~this.planeMask;
					pixels[start] ^= this.planeMask;
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			default:
				return;
		}
	}

	// combine a span with the tile source
	private final void copyTiled(int []pixels, int start, int length, int x, int y, int op) {
		// Same tile walk as fillTiled without a plane mask. Ops 0 and 15 ignore the tile and fill
		// with 0 or 0xffff, and op 3 is a copy done in blocks.
		int tileRow = y/tilesPerRow;
		int []sourcePixels = tileSource.getIntRows()[tileRow];
		int pos = (y-tileRow*tilesPerRow)*sourceWidth;

		switch (op) {
			case 0:
				fillRun(pixels, start, 0, length);
				return;

			case 1:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= sourcePixels[pos+x];
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 2:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= sourcePixels[pos+x];
					pixels[start] ^= sourcePixels[pos+x];
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 3: {
				// partial tile at the start, whole tiles, partial tile at the end
				int tail = 0;
				// head covers the rest of the current tile row, whole counts full tile widths, and
				// tail is the leftover. For example, sourceWidth 8, x 5, length 20 gives head 3,
				// tail 1, whole 2, so 3 + 16 + 1 pixels. When x is 0, head is 0. A span shorter
				// than head is copied as head alone.
				int whole = 0;
				int head = sourceWidth-x;
				if (head == sourceWidth) {
					head = 0;
				}
				if (head > length) {
					head = length;
				}
				else {
					tail = (length-head)%sourceWidth;
					whole = (length-head-tail)/sourceWidth;
				}
				// Where the tail goes: after the head and every whole tile.
				int copied = sourceWidth*whole+head;
				if (head > 0) {
					System.arraycopy(sourcePixels, pos+x, pixels, start, head);
				}
				if (whole > 0) {
					// Whole tiles always start from tile column 0.
					copyRepeat(pixels, start+head, sourcePixels, pos, sourceWidth, whole);
				}
				if (tail > 0) {
					System.arraycopy(sourcePixels, pos, pixels, start+copied, tail);
				}
				return;
			}

			case 4:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= ~sourcePixels[pos+x];
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 6:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] ^= sourcePixels[pos+x];
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 7:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] |= sourcePixels[pos+x];
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 8:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= ~sourcePixels[pos+x];
					pixels[start] ^= ~sourcePixels[pos+x];
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 9:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] ^= ~sourcePixels[pos+x];
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 10:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] ^= 0xffffffff;
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 11:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= ~sourcePixels[pos+x];
					pixels[start] ^= 0xffffffff;
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 12:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] = ~sourcePixels[pos+x];
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 13:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= sourcePixels[pos+x];
					pixels[start] ^= ~sourcePixels[pos+x];
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 14:
				for (int i = 0; i < length; i++, start++) {
					pixels[start] &= sourcePixels[pos+x];
					pixels[start] ^= 0xffffffff;
					if (++x == sourceWidth) {
						x = 0;
					}
				}
				return;

			case 15:
				fillRun(pixels, start, 0xFFFF, length);
				return;

			default:
				return;
		}
	}

	// draw a pattern span: set bits use the foreground, clear bits the background
	protected final void drawMasked(int []pixels, int start, int length, FrameSource source, int width, int x, int y) {
		// Draws length pixels from a 1-bit pattern. Bit x % 8 of mask byte step * y + x / 8, bit 0
		// first, picks the foreground or the background AND/XOR pair. x wraps at the pattern
		// width, while y stays on one pattern row.
		byte []maskBytes = source.getPixels();
		int step = source.getHeight();

		int offset = start;

		// When the two colors have different modes, each pixel needs its own pair, so the
		// per-pixel path is taken.
		if (this.backgroundOp != this.foregroundOp) {
			for (int i = 0; i < length; i++, start++) {
				if ((maskBytes[step*y+x / 8] & 1 << x % 8) != 0) {
					pixels[start] &= this.foregroundAnd;
					pixels[start] ^= this.foregroundXor;
				}
				else {
					pixels[start] &= this.backgroundAnd;
					pixels[start] ^= this.backgroundXor;
				}

				x++ ;

				x = x % width;
			}
			return;
		}

		int count,origCols,rest;
		switch (this.foregroundOp) {
			case 0:
				fillRun(pixels, start, 0, length);
				return;

			case 3:
				// draw the first pattern row
				count = width < length ? width : length;
				// With both colors copied, the first pattern period is drawn, then copied origCols
				// more times, then its first rest pixels are copied once more. For example, width
				// 8, length 20: 8 drawn, 1 more copy, then 4 pixels, 20 in all. A span no longer
				// than the width is just drawn.
				rest = 0;

				// then repeat it
				origCols = (length-count)/width;
				if (length > width) {
					rest = length % width;
				}

				for (int i = 0; i < count; i++) {
					if ((maskBytes[step*y+x / 8] & 1 << x % 8) != 0) {
						pixels[start] = this.foregroundXor;
					}
					else {
						pixels[start] = this.backgroundXor;
					}
					x++ ;
					x = x % width;
					start++;
				}

				if (origCols > 0) {
					copyRepeat(pixels, start, pixels, offset, width, origCols);
				}

				if (rest > 0) {
					// The last partial period goes after the first period and the origCols copies.
					System.arraycopy(pixels, offset, pixels, offset+(origCols+1)*width, rest);
				}
				return;

			default:
				for (int i = 0; i < length; i++, start++) {
					if ((maskBytes[step*y+x / 8]&1 << x % 8) != 0) {
						pixels[start] &= this.foregroundAnd;
						pixels[start] ^= this.foregroundXor;
					}
					else {
						pixels[start] &= this.backgroundAnd;
						pixels[start] ^= this.backgroundXor;
					}

					x++ ;

					x = x % width;
				}
				return;
		}
	}

	// draw only the set bits of a pattern span
	protected final void drawSetBits(int []pixels, int start, int length, FrameSource source, int width, int x, int y) {
		// Like drawMasked, but clear bits leave the pixel as it is, so only the foreground mode
		// matters. Mode 3 stores the XOR value; any other mode applies AND then XOR.
		byte []maskBytes = source.getPixels();
		int step = source.getHeight();

		switch (this.foregroundOp) {
			case 3:
				for (int i = 0; i < length; i++, start++) {
					if ((maskBytes[step*y+x / 8]&1 << x % 8) != 0) {
						pixels[start] = this.foregroundXor;
					}

					x++ ;
					x = x % width;
				}
				return;

			default:
				for (int i = 0; i < length; i++, start++) {
					if ((maskBytes[step*y+x / 8]&1 << x % 8) != 0) {
						pixels[start] &= this.foregroundAnd;
						pixels[start] ^= this.foregroundXor;
					}

					x++ ;
					x = x % width;
				}
				return;
		}
	}

	// compute offsets into the tile source
	private final void computeOffsets(int x, int y, int []val, int []val2) {
		// Maps (x, y) to tile coordinates relative to the origin, wrapped into 0..sourceWidth-1
		// and 0..sourceHeight-1 even left of or above the origin, where Java's % would go
		// negative. For example, width 8, originX 10, x 3 gives (8 - 7 % 8) % 8 = 1. The outer %
		// turns 8 into 0 when the distance is a multiple of the width.
		if (originY <= y) {
			val2[0] = (y-originY)%sourceHeight;
		} else {
			val2[0] = (sourceHeight-(originY-y)%sourceHeight)%sourceHeight;
		}
		if (originX <= x) {
			val[0] = (x-originX)%sourceWidth;
			return;
		}
		val[0] = (sourceWidth-(originX-x)%sourceWidth)%sourceWidth;
	}

	// compute offsets into the pattern
	private final void computePatternOffsets(int x, int y, int []val, int []val2) {
		// Same wrapping, against the pattern size.
		if (originY <= y) {
			val2[0] = (y-originY)%patternHeight;
		} else {
			val2[0] = (patternHeight-(originY-y)%patternHeight)%patternHeight;
		}
		if (originX <= x) {
			val[0] = (x-originX)%patternWidth;
			return;
		}
		val[0] = (patternWidth-(originX-x)%patternWidth)%patternWidth;
	}


// FrameSource interface
	public FrameRenderer createRenderer(TileInfo info) {
		// colors and raster operation
		this.rasterOp = info.function;
		// Loads drawing state from info and returns the codec for its fill style, or null for any
		// other style. planeMask is stored before computeRopMode runs because that method reads
		// it.
		this.planeMask = info.planeMask;
		this.foregroundColor = info.foreground;
		// The scratch arrays are reused by the background call, so the foreground results are
		// copied out before it.
		this.foregroundOp = this.computeRopMode(this.rasterOp, this.foregroundColor, this.andScratch, this.xorScratch);
		this.foregroundAnd = this.andScratch[0];
		this.foregroundXor = this.xorScratch[0];
		this.backgroundColor = info.background;
		this.backgroundOp = this.computeRopMode(this.rasterOp, this.backgroundColor, this.andScratch, this.xorScratch);
		this.backgroundAnd = this.andScratch[0];
		this.backgroundXor = this.xorScratch[0];
		this.font = info.font;
		this.drawMode = info.fillStyle;

		// source images
		if (this.tileSource != info.tile) {
			// Tile metrics are recomputed only when a different tile object arrives. A null tile
			// keeps the earlier metrics.
			this.tileSource = info.tile;
			if (this.tileSource != null) {
				this.sourceWidth = this.tileSource.getDepth();
				this.sourceHeight = this.tileSource.getStride();
				int [][]tempP = this.tileSource.getIntRows();
				int temp1 = tileSource.getHeight();
				// Elements in the first int row entry divided by the tile's getHeight value. For a
				// RasterBitmap tile that is width*height/width, which is its height.
				this.tilesPerRow=(tempP[0].length/(temp1));
				this.tileRows = (this.sourceHeight+this.tilesPerRow-1)/this.tilesPerRow;
			}
		}

		this.patternSource = info.stipple;
		// Pattern size is refreshed on every call. A null pattern keeps the earlier size.
		if (this.patternSource != null) {
			this.patternWidth  = this.patternSource.getDepth();
			this.patternHeight = this.patternSource.getStride();
		}
		this.originX = info.tileOriginX;
		this.originY = info.tileOriginY;

		// pick codec
		switch (this.drawMode) {
			// After release these codec fields are null, so every style returns null.
			case 0:
				return this.rawCodec;
			case 1:
				return this.runCodec;
			case 2:
				return this.patternCodec;
			case 3:
				return this.solidCodec;
			default:
				return null;
		}
	}

	/**
	 * Drops the plane, codecs, sources, font and palette so they can be collected. The size fields
	 * keep their values.
	 */
	public void release() {
		if (this.planes != null) {
			for (int i = 0; i < this.planes.length; i++) {
				this.planes[i] = null;
			}
			this.planes = null;
		}

		this.rawCodec = null;
		this.runCodec = null;
		this.patternCodec = null;
		this.solidCodec = null;
		this.font = null;
		this.tileSource = null;
		this.patternSource = null;
		this.palette = null;
	}

	// compute the AND/XOR values for a raster operation and pick the span mode
	protected final int computeRopMode(int rop, int color, int []andValue, int []xorValue) {
		// Turns raster op rop (0 to 15) and a color into masks so that a pixel becomes (pixel &
		// and) ^ xor, and returns a span mode. value1 and value2 are the AND and XOR masks for all
		// bits; antiColor is the color inverted within 16 bits. Unknown ops act like op 0.
		int antiColor = ~color & 0xffff;
		int value1;
		int value2;

		switch (rop) {
			case 0:
				value1 = 0;
				value2 = 0;
				break;

			case 1:
				value1 = color;
				value2 = 0;
				break;

			case 2:
				value1 = color;
				value2 = color;
				break;

			case 3:
				value1 = 0;
				value2 = color;
				break;

			case 4:
				value1 = antiColor;
				value2 = 0;
				break;

			case 5:
				value1 = -1;
				value2 = 0;
				break;

			case 6:
				value1 = -1;
				value2 = color;
				break;

			case 7:
				value1 = antiColor;
				value2 = color;
				break;

			case 8:
				value1 = antiColor;
				value2 = antiColor;
				break;

			case 9:
				value1 = -1;
				value2 = antiColor;
				break;

			case 10:
				value1 = -1;
				value2 = -1;
				break;

			case 11:
				value1 = antiColor;
				value2 = -1;
				break;

			case 12:
				value1 = 0;
				value2 = antiColor;
				break;

			case 13:
				value1 = color;
				value2 = antiColor;
				break;

			case 14:
				value1 = color;
				value2 = -1;
				break;

			case 15:
				value1 = 0;
				value2 = -1;
				break;

			default:
				value1 = 0;
				value2 = 0;
				break;
		}

		// Bits outside planeMask get AND 1 and XOR 0, so they keep their value.
		int andMask = value1 | ~this.planeMask;
		int xorMask = value2 & this.planeMask;
		int mode;

		// For example, op 3, color 0x1234, planeMask -1 gives and 0, xor 0x1234, so mode 3. Op 7
		// with color 0x1234 and planeMask 0xffff gives and = antiColor | 0xffff0000 and xor =
		// color, whose XOR is -1, so mode 7. With planeMask -1 the upper 16 bits of that XOR are
		// 0, so mode 15 is chosen.
		if (andMask == 0) {
			mode = 3;		// plain copy
		}
		else if (andMask == -1) {
			mode = 6;		// xor only
		}
		else if (xorMask == 0) {
			mode = 1;		// and only
		}
		else if ((andMask ^ xorMask) == -1) {
			mode = 7;		// or
		}
		else {
			mode = 15;		// and, then xor
		}
		andValue[0] = andMask;
		xorValue[0] = xorMask;

		return mode;
	}

	/**
	 * Static forwarders to the private routines, taking the bitmap as an explicit argument so
	 * package code can call them.
	 */
	static void computeOffsets(RasterBitmap it, int x, int y, int []val, int []val2) {
		it.computeOffsets(x, y, val, val2);
	}

	static void fillTiled(RasterBitmap it, int []pixels, int start, int length, int x, int y, int z) {
		it.fillTiled(pixels, start, length, x, y, z);
	}

	static void copyTiled(RasterBitmap it, int []pixels, int start, int length, int x, int y, int z) {
		it.copyTiled(pixels, start, length, x, y, z);
	}

	static void computePatternOffsets(RasterBitmap it, int x, int y, int []val, int []val2) {
		it.computePatternOffsets(x, y, val, val2);
	}

	static void fillRows(RasterBitmap it, int []pixels, int start, int length, int count, int value) {
		it.fillRows(pixels, start, length, count, value);
	}

	static void combineRows(RasterBitmap it, int []pixels, int start, int []pixels2, int pos, int count, int length) {
		it.combineRows(pixels, start, pixels2, pos, count, length);
	}

	static void blendRows(RasterBitmap it, int []pixels, int start, int []pixels2, int pos, int count, int length) {
		it.blendRows(pixels, start, pixels2, pos, count, length);
	}

	/**
	 * Returns the constant 0; constantOne below returns 1.
	 */
	static int constantZero() {
		return CONSTANT_ZERO;
	}

	static int constantOne() {
		return CONSTANT_ONE;
	}

	/**
	 * Forwards to renderSpan on the given bitmap.
	 */
	static void renderSpan(RasterBitmap it, int x, int y, int length) {
		it.renderSpan(x, y, length);
	}
}
