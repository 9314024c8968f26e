package com.lorranix.tta.client.raster;

class RdpBitmapDecompressor2 {
    private int width;
    private int height;
    private int[][] buffers;
    private byte[] input;
    private int inputPos;
    private int stride;
    private int[] pixels;
    private int outPos;
    private int rows;
    private int column;
    /* current foreground colour used by XOR and mask runs */
    private int foreground;
    private int doubleStride;
 
    /* fill numpixels pixels starting from index firstpixel with the given color
       Arguments:
         arg0:  pixels array
         arg1:  index of the first pixel to fill (firstpixel)
         arg2:  pixel color to set
         arg3:  number of pixels to fill
       Returns 
         Nothing, just "side effect" of filling in array */
    protected final void fillPixels(int[] pixels, int firstpixel, int color, int numpixels)
    {
	int i = firstpixel;
	switch (numpixels) {
	case 0:
	    break;
	case 1:
	    pixels[i++] = color;
	    break;
	case 2:
	    pixels[i++] = color;
	    pixels[i] = color;
	    break;
	case 3:
	    pixels[i++] = color;
	    pixels[i++] = color;
	    pixels[i] = color;
	    break;
	default:
	    {
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		/* double the already filled part until numpixels are set */
		for (int j = 4; j < numpixels;) {
		    int n = j < (numpixels - j) ? j : (numpixels - j);
		    System.arraycopy(pixels, firstpixel, pixels, i, n);
		    i += n;
		    j += n;
		}
		break;
	    }
	}
    }
   /* Configure the decompressor for new screen geometry etc. 
      Arguments:
        arg0:   width
        arg1:   height
        arg2:   stride
        arg3:   array of pixel-arrays, the first one is the target */
   protected final boolean configure(int width, int height, int stride,int[][] buffers)
   {
	this.width = width;
	this.height = height;
	this.stride = stride;
	this.buffers = buffers;
	this.doubleStride = 2 * this.stride;
	return true;
    }

    /* advance count pixels forward in x-dimension. If reached right edge, 
        advance to next row: 
        Arguments:
          arg0: number of pixels to advance the column by
        Returns 
          Nothing, only "side effect" of advancing position in pixel-array */
    private final void advanceColumn(int count)
    {
	column += count;
	if (column == width) {
	    column = 0;
	    rows++;
	    outPos -= stride + width;
	}
    }

    /* copy count pixels from the row above onto tgt array, start at current output position;
        in the first row the pixels are set to 0
        arguments:
          arg0: number of pixels to copy
        returns
          Nothing, just "side effect" of filling arg0 pixels on target array starting at outPos */
    private final void copyRun(int count)
    {
	if (rows == 0) {
	    int linelen = Math.min(width - column, count);
	    fillPixels(pixels, outPos, 0, linelen);
	    outPos += linelen; /* advance output position */
	    count -= linelen;  /* reduce nr of pixels to process */
	    advanceColumn(linelen); /* advance column position */
	}
      if (count > 0) {
	  if (column != 0) {
	      int linelen = Math.min(width - column, count);
	      System.arraycopy(pixels, outPos + stride, pixels, outPos, linelen);
	      outPos += linelen; /* advance output position */
	      count -= linelen;  /* reduce nr of pixels to process */
	      advanceColumn(linelen); /* advance column position */
	  }
	int wholeLines = count / width;
	for (int i = 0; i < wholeLines; i++) { 	/* process all the whole rows */
	    System.arraycopy(pixels, outPos + stride, pixels, outPos, width);
	    outPos -= stride;
	    rows++;
	}
	int remchars = count - (wholeLines * width);
	if (remchars > 0) { 	/* process the remaining parts of the rows */
	    System.arraycopy(pixels, outPos + stride, pixels, outPos, remchars);
	    advanceColumn(remchars);
	    outPos += remchars;
	}
      }
    }

    /* write count pixels of the row above XOR'ed with foreground onto tgt array, start at current output position;
        in the first row the pixels are set to foreground
        arguments:
          arg0: number of pixels to write
        returns
          Nothing, just "side effect" of filling arg0 pixels on target array starting at outPos */
 private final void xorAboveRun(int count)
    {
      if (rows == 0) {   /*** first row, nothing above ***/
            int linelen = Math.min(width - column, count); /* remaining nr of pixels in line */
            fillPixels(pixels, outPos, foreground, linelen);     /* set first arg0 pixels to foreground */
            outPos += linelen; 	/* advance write-position accordingly */
            count -= linelen;   	/* calculate remaining count */
            advanceColumn(linelen); /* advance column position */
      }
      if (count > 0) {    /*** rows below the first one ***/
	    int linelen = Math.min(width - column, count); /* process rest of row, get remaining nr pixels in row */
	    for (int j = 0; j < linelen; j++) { 	/* and XOR with foreground */
		pixels[outPos] = pixels[stride + outPos] ^ foreground;
		outPos++;
	    }
	    count -= linelen;
	    advanceColumn(linelen);
	    int wholelines = count / width;
	    for (int i = 0; i < wholelines; i++) { /* process all whole rows */
		for (int j = 0; j < width; j++) {
		    pixels[outPos] = pixels[stride + outPos] ^ foreground;
		    outPos++;
		}
		advanceColumn(width);
	    }
	    int remchars = count - (wholelines * width);
	    if (remchars > 0) {                     /* process the remaining parts of the last row */
		for (int j = 0; j < remchars; j++) {
		    pixels[outPos] = pixels[stride + outPos] ^ foreground;
		    outPos++;
		}
		advanceColumn(remchars);
	    }
      }
    }
    /* per mask bit: pixel above XOR foreground (bit set) or pixel above (bit clear);
       a new mask byte is read from input every 8 pixels */
    private final byte decodeXorMaskRun(int count, byte fom_mask, int dontCare)
    {
	for (int i = 0; i < count; i++) {
	    if ((dontCare & 7) == 0)
		fom_mask = input[inputPos++];
	    if ((fom_mask & 0x01) == 1)
		pixels[outPos] = pixels[stride + outPos] ^ foreground;
	    else
		pixels[outPos] = pixels[outPos + stride];
	    fom_mask = (byte)((fom_mask & 0xff) >>> 1);	    
	    dontCare++;
	    outPos++;
	}
	advanceColumn(count);
	return fom_mask;
    }
    /* per mask bit: foreground (bit set) or 0 (bit clear); used in the first row */
    private final byte decodeSetMaskRun(int count, byte fom_mask, int dontCare)
    {
	for (int j = 0; j < count; j++) {
	    if ((dontCare & 7) == 0)
		fom_mask = input[inputPos++];
	    if ((fom_mask & 0x01) == 1)
		pixels[outPos++] = foreground;
	    else
		pixels[outPos++] = 0;
	    fom_mask = (byte)((fom_mask & 0xff) >>> 1);
	    dontCare++;
	}
	advanceColumn(count);
	return fom_mask;
    }
    /* decode 8 pixels from the given fixed mask byte */
    private final void decodeMaskByte(byte fom_mask)
    {
	int remainingBits = 8;
	if (rows == 0) {
	    int linelen = Math.min(width - column, remainingBits);
	    for (int j = 0; j < linelen; j++) {
		if ((fom_mask & 0x01) == 1)
		    pixels[outPos++] = foreground;
		else
		    pixels[outPos++] = 0;
		fom_mask = (byte)((fom_mask & 0xff) >>> 1);
	    }
	    remainingBits -= linelen;
	    advanceColumn(linelen);
	}
	if (remainingBits > 0) {
	    int linelen = Math.min(width - column, remainingBits);
	    for (int j = 0; j < linelen; j++) {
		if ((fom_mask & 0x01) == 1)
		    pixels[outPos] = pixels[stride + outPos] ^ foreground;
		else
		    pixels[outPos] = pixels[outPos + stride];
		fom_mask = (byte)((fom_mask & 0xff) >>> 1);
		outPos++;
	    }
	    remainingBits -= linelen;
	    advanceColumn(linelen);
	    int wholelines = remainingBits / width;
	    for (int i = 0; i < wholelines; i++) {
		for (int j = 0; j < width; j++) {
		    if ((fom_mask & 0x01) == 1)
			pixels[outPos] = pixels[stride + outPos] ^ foreground;
		    else
			pixels[outPos] = pixels[outPos + stride];
		    fom_mask = (byte)((fom_mask & 0xff) >>> 1);
		    outPos++;
		}
		advanceColumn(width);
	    }
	    int remchars = remainingBits - (wholelines * width);
	    if (remchars > 0) {
		for (int j = 0; j < remchars; j++) {
		    if ((fom_mask & 0x01) == 1)
			pixels[outPos] = pixels[stride + outPos] ^ foreground;
		    else
			pixels[outPos] = pixels[outPos + stride];
		    fom_mask = (byte)((fom_mask & 0xff) >>> 1);
		    outPos++;
		}
		advanceColumn(remchars);
	    }
	}
    }
    /* decode count pixels using mask bytes read from input */
    private final void decodeMaskRun(int count)
    {
	byte fom_mask = 0;
	int dontCare = 0;
	if (rows == 0) {
	    int linelen = Math.min(width - column, count);
	    fom_mask = decodeSetMaskRun(linelen, fom_mask, dontCare);
	    dontCare += linelen;
	    count -= linelen;
	}
	if (count > 0) {
	    int linelen = Math.min(width - column, count);
	    fom_mask = decodeXorMaskRun(linelen, fom_mask, dontCare);
	    dontCare += linelen;
	    count -= linelen;
	    int wholelines = count / width;
	    for (int i = 0; i < wholelines; i++) {
		fom_mask = decodeXorMaskRun(width, fom_mask, dontCare);
		dontCare += width;
	    }
	    int remchars = count - (wholelines * width);
	    if (remchars > 0)
		decodeXorMaskRun(remchars, fom_mask, dontCare);
	}
    }

  /* repeat the color read from input count times onto tgt array, start at current output position  
        arguments:
          arg0: number of pixels to write
        returns
          Nothing, just "side effect" of filling arg0 pixels on target array starting at outPos */
 private final void decodeColorRun(int count)
    {
	int color = ((input[inputPos++] & 0xff) | (input[inputPos++] & 0xff) << 8);
	int linelen = Math.min(width - column, count);
	fillPixels(pixels, outPos, color, linelen);
	outPos += linelen;
	count -= linelen;
	advanceColumn(linelen);
	int wholelines = count / width;
	for (int i = 0; i < wholelines; i++) {
	    fillPixels(pixels, outPos, color, width);
	    outPos -= stride;
	    rows++;
	}
	int remchars = count - (wholelines * width);
	if (remchars > 0) {
	    fillPixels(pixels, outPos, color, remchars);
	    advanceColumn(remchars);
	    outPos += remchars;
	}
    }
    private final void decodeDualColorRun(int count)
    {

      /*** Alternate between color1/2 for count pairs of pixels onto tgt pixel array;
       *   an odd pixel at a row end is color1 and swaps the colors;
       *   start at current output position ***/ 
        int color1 = ((input[inputPos++] & 0xff) | (input[inputPos++] & 0xff) << 8); 
	int color2 = ((input[inputPos++] & 0xff) | (input[inputPos++] & 0xff) << 8);
	int linelen = Math.min(width - column, count * 2);
	int loopend = linelen / 2;
	for (int i = 0; i < loopend; i++) { /* set remaining pixels in current row to alternating colors, starting with c1 */
	    pixels[outPos++] = color1;
	    pixels[outPos++] = color2;
	}
      if ((linelen & 1) == 1) {                   /* set one more color1 pixel */
	    pixels[outPos++] = color1;
	    int swap = color1;            		/* swap colors */
	    color1 = color2;
	    color2 = swap;
	}
	count = (count * 2) - linelen;		/* re-calculate nr pixels to set */
	advanceColumn(linelen);                 /* advance column position */	
	int wholeLines = count / width;
	int loopwidth = width / 2;
        for (int i = 0; i < wholeLines; i++) { /* set remaining complete rows alternating again, starting with color1 */
	    int p = outPos;
            for (int j = 0; j < loopwidth; j++) {
		pixels[p++] = color1;
		pixels[p++] = color2;		
	    }	    
	    if ((width & 1) == 1) {
		pixels[p++] = color1;
		int swap = color1;
		color1 = color2;
		color2 = swap;
	    }	   
	    outPos -= stride;	   
	}
	rows += wholeLines;
	int remchars = count - (wholeLines * width);
	if (remchars > 0) {
	  loopend = remchars / 2;
	  for (int i = 0; i < loopend; i++) {
		pixels[outPos++] = color1;
		pixels[outPos++] = color2;
	  }
	  if ((remchars & 1) == 1)
		pixels[outPos++] = color1;
	    advanceColumn(remchars);
	}
    }
    /* copy count 16-bit little-endian pixels from input */
    private final void decodeRawPixels(int count)
    {
      int linelen = Math.min(width - column, count);
      for (int j = 0; j < linelen; j++) {
	    pixels[outPos + j] = ((input[inputPos++] & 0xff) | (input[inputPos++] & 0xff) << 8);
      }
      outPos += linelen;
      count -= linelen;
      advanceColumn(linelen);
      int wholelines = count / width;
      for (int i = 0; i < wholelines; i++) {
	  for (int j = 0; j < width; j++) {
	      pixels[outPos + j] = ((input[inputPos++] & 0xff) | (input[inputPos++] & 0xff) << 8);
	  }
	  outPos -= stride;
	  rows++;
      }
      int remchars = count - (wholelines * width);
      if (remchars > 0) {
	  for (int j = 0; j < remchars; j++) {
	      pixels[outPos + j] = ((input[inputPos++] & 0xff) | (input[inputPos++] & 0xff) << 8);
	  }
	  outPos += remchars;
	  advanceColumn(remchars);
      }
    }
  protected final void decompress(byte[] input,     /* compressed RLE data */
				   int inputStart,  /* position in the above array to start from */				   
				   int offset,      /* x position of the top left corner target rectangle in pixel buffer */
				   int y,           /* y position */
				   int rowcount,    /* unused */
				   int totalLength) /* number of input bytes to decode */
    {
	this.pixels = buffers[0];
	outPos = y * stride + offset;
	this.inputPos = inputStart;
	this.input = input;
	rows = 0;
	column = 0;
	foreground = 65535;
	boolean inFgBgRun = false;
	int endPos = inputStart + totalLength;
	while (inputPos < endPos) {
	    int sc = input[inputPos] & 0xff;
	    int n;
	    switch (sc) {
	    case 224:
		inputPos++;
		n = (input[inputPos++] & 0xff) + 16;
		decodeDualColorRun(n);
		inFgBgRun = false;
		break;
	    case 208:
		inputPos++;
		n = (input[inputPos++] & 0xff) + 1;
		foreground = (input[inputPos++] & 0xff | (input[inputPos++] & 0xff) << 8);
		decodeMaskRun(n);
		inFgBgRun = false;
		break;
	    case 192:
		inputPos++;
		n = (input[inputPos++] & 0xff) + 16;
		foreground = (input[inputPos++] & 0xff | (input[inputPos++] & 0xff) << 8);
		xorAboveRun(n);
		inFgBgRun = false;
		break;
	    case 160:
		inputPos++;
		n = (input[inputPos++] & 0xff) + 32;
		inFgBgRun = false;
		break;
	    case 128:
		inputPos++;
		n = (input[inputPos++] & 0xff) + 32;
		decodeRawPixels(n);
		inFgBgRun = false;
		break;
	    case 96:
		inputPos++;
		n = (input[inputPos++] & 0xff) + 32;
		decodeColorRun(n);
		inFgBgRun = false;
		break;
	    case 64:
		inputPos++;
		n = (input[inputPos++] & 0xff) + 1;
		decodeMaskRun(n);
		inFgBgRun = false;
		break;
	    case 32:
		inputPos++;
		n = (input[inputPos++] & 0xff) + 32;
		xorAboveRun(n);
		inFgBgRun = false;
		break;
	    case 0:
		inputPos++;
		n = (input[inputPos++] & 0xff) + 32;
		if (inFgBgRun && (column != 0 || rows > 1)) {
		    xorAboveRun(1);
		    n--;
		}
		copyRun(n);
		inFgBgRun = true;
		break;
	    case 254:
		inputPos++;
		pixels[outPos++] = 0;
		advanceColumn(1);
		inFgBgRun = false;
		break;
	    case 253:
		inputPos++;
		pixels[outPos++] = 65535;
		advanceColumn(1);
		inFgBgRun = false;
		break;
	    case 250:
		inputPos++;
		decodeMaskByte((byte)5);
		inFgBgRun = false;
		break;
	    case 249:
		inputPos++;
		decodeMaskByte((byte)3);
		inFgBgRun = false;
		break;
	    case 248:
		n = input[inputPos + 1] & 0xff | (input[inputPos + 2] & 0xff) << 8;
		inputPos += 3;
		decodeDualColorRun(n);
		inFgBgRun = false;
		break;
	    case 247:
		n = input[inputPos + 1] & 0xff | (input[inputPos + 2] & 0xff) << 8;
		inputPos += 3;
		foreground = (input[inputPos++] & 0xff | (input[inputPos++] & 0xff) << 8);
		decodeMaskRun(n);
		inFgBgRun = false;
		break;
	    case 246:
		n = input[inputPos + 1] & 0xff | (input[inputPos + 2] & 0xff) << 8;
		inputPos += 3;
		foreground = (input[inputPos++] & 0xff | (input[inputPos++] & 0xff) << 8);
		xorAboveRun(n);
		inFgBgRun = false;
		break;
	    case 245:
		n = input[inputPos + 1] & 0xff | (input[inputPos + 2] & 0xff) << 8;
		inputPos += 3;
		inFgBgRun = false;
		break;
	    case 244:
		n = input[inputPos + 1] & 0xff | (input[inputPos + 2] & 0xff) << 8;
		inputPos += 3;
		decodeRawPixels(n);
		inFgBgRun = false;
		break;
	    case 243:
		n = input[inputPos + 1] & 0xff | (input[inputPos + 2] & 0xff) << 8;
		inputPos += 3;
		decodeColorRun(n);
		inFgBgRun = false;
		break;
	    case 242:
		n = input[inputPos + 1] & 0xff | (input[inputPos + 2] & 0xff) << 8;
		inputPos += 3;
		decodeMaskRun(n);
		inFgBgRun = false;
		break;
	    case 241:
		n = input[inputPos + 1] & 0xff | (input[inputPos + 2] & 0xff) << 8;
		inputPos += 3;
		xorAboveRun(n);
		inFgBgRun = false;
		break;
	    case 240:
		n = input[inputPos + 1] & 0xff | (input[inputPos + 2] & 0xff) << 8;
		inputPos += 3;
		if (inFgBgRun && (column != 0 || rows > 1)) {
		    xorAboveRun(1);
		    n--;
		}
		copyRun(n);
		inFgBgRun = true;
		break;
	    default:
		/* short codes: the run length is in the low bits of the code byte */
		switch (sc >>> 4) {
		case 14:
		    n = input[inputPos++] & 0xf;
		    decodeDualColorRun(n);
		    inFgBgRun = false;
		    break;
		case 13:
		    n = (input[inputPos++] & 0xf) << 3;
		    foreground = (input[inputPos++] & 0xff | (input[inputPos++] & 0xff) << 8);
		    decodeMaskRun(n);
		    inFgBgRun = false;
		    break;
		case 12:
		    n = input[inputPos++] & 0xf;
		    foreground = (input[inputPos++] & 0xff | (input[inputPos++] & 0xff) << 8);
		    xorAboveRun(n);
		    inFgBgRun = false;
		    break;
		case 10:
		case 11:
		    n = input[inputPos++] & 0x1f;
		    inFgBgRun = false;
		    break;
		case 8:
		case 9:
		    n = input[inputPos++] & 0x1f;
		    decodeRawPixels(n);
		    inFgBgRun = false;
		    break;
		case 6:
		case 7:
		    n = input[inputPos++] & 0x1f;
		    decodeColorRun(n);
		    inFgBgRun = false;
		    break;
		case 4:
		case 5:
		    n = (input[inputPos++] & 0x1f) << 3;
		    decodeMaskRun(n);
		    inFgBgRun = false;
		    break;
		case 2:
		case 3:
		    n = input[inputPos++] & 0x1f;
		    xorAboveRun(n);
		    inFgBgRun = false;
		    break;
		case 0:
		case 1:
		    n = input[inputPos++] & 0x1f;
		    if (inFgBgRun && (column != 0 || rows > 1)) {
			xorAboveRun(1);
			n--;
		    }
		    copyRun(n);
		    inFgBgRun = true;
		    break;
		default:
		    System.out.println("Bad rdp decompression code ");
		    inputPos++;
		    break;
		}
		break;
	    }
	}
    }
}
