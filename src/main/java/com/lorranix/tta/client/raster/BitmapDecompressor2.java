package com.lorranix.tta.client.raster;

// Package private decompressor that expands a received RDP style
// compressed bitmap into an int pixel buffer.
class BitmapDecompressor2 {
   
    private int[][] buffers;
    private byte[] src;        // compressed input byte stream
    private int srcPos;        // the current position in the input byte stream
    private int pos;           // current output position in the raster
    private int fgColour;
    private int rowsDone;      // keep track of the number of rows output
    private int[] pixels;
    private int stride;
    private int width;
    private int pairStride;
    private int depth;
    private int col; // keep track of current column


    /***************************************************************
     * Fills outgoingRepeats entries of dst with value, starting at
     * dstOffCopy. Longer runs are filled by doubling the part
     * already written.
     * @param dst
     * @param dstOffCopy
     * @param value
     * @param outgoingRepeats
     **********************************************************************/
    protected final void fillRun(
	int[] dst, int dstOffCopy, int value, int outgoingRepeats
    ) {
	int dstOff = dstOffCopy; // have access to value of dstOffCopy
	switch (outgoingRepeats) {
            case 3:
		dst[dstOff++] = value;
            case 2:
		dst[dstOff++] = value;
            case 1:
		dst[dstOff] = value;
            case 0:
		break;
            default:
		int i = 0;
		dst[dstOff++] = value;
		dst[dstOff++] = value;
		dst[dstOff++] = value;
		dst[dstOff++] = value;
		i = 4;
		while (i<outgoingRepeats) {
		    int copyLen = (i < outgoingRepeats -i) ? i :
			outgoingRepeats -i;
		    System.arraycopy(dst, dstOffCopy, dst, dstOff, copyLen);
		    dstOff += copyLen;
		    i += copyLen;
		}
	    }
    }

    /*
      Save info about size of BitMap being decompressed
    */
    protected final boolean configure(int w, int h, int bpp,
				      int[][] biffer ) {
	width = w;
	depth = h;
	stride = bpp;
	buffers = biffer;
	pairStride = 2* stride;
	return true;
    }

		 // utility function to advance the column index in the current
		 // row and adjust the pointer if we reach the end.  n is the no
		 // of pixels we output.
    private final void advanceColumn(int n) {
	col += n;
	if (col == width) {
	    col = 0;
	    rowsDone++;
	    pos -= pairStride; // pointer to start of next row
	}
    }

		 // limit a run of n pixels to the pixels left in the bitmap
    private final int clampRun(int n) {
	long left = (long) width * depth - (long) rowsDone * width - col;
	if (n > left) {
	    n = (int) Math.max(left, 0L);
	}
	return Math.max(n, 0);
    }

	// Background run: copy n pixels from the row above.
	// The first row has no row above and gets black pixels.
    private final void copyPrevRow(int n) {
	n = clampRun(n);
	if (rowsDone == 0) {
	    // first row: emit black
	    int i = Math.min(width-col, n);
	    fillRun(pixels, pos, 0, i);
	    pos += i;
	    n -= i;
	    advanceColumn(i);
	} // end of processing row 0 (first row)

	// handle rest after row 0
	if (n > 0){
	    // first finish the current row from the previous row if needed
	    if (col != 0) {
		int bytesToCopy = Math.min(width - col, n);
		System.arraycopy(pixels, pos + stride, pixels, pos, bytesToCopy);
		pos += bytesToCopy;
		n -= bytesToCopy;
		advanceColumn(bytesToCopy);
	    }
	    // copy complete rows from prev row
	    int nRows = n / width;
	    int rem = n % width; // rem will be < width
	    for (int i = 0; i < nRows; i++) {
		System.arraycopy(pixels, pos + stride, pixels, pos,
				 width);
		pos -= stride;
		rowsDone++;
	    }
	    // handle leftovers
	    if (rem > 0) {
		System.arraycopy(pixels, pos + stride, pixels, pos, rem);
		advanceColumn(rem);
		pos += rem;
	    }
	} // end of n > 0 processing
    } // end of copyPrevRow()

    //Like copyPrevRow, except each pixel is xored with the forecolour,
    private final void xorRunFromAbove(int n) {
	n = clampRun(n);
	if (rowsDone == 0) {
	    // first row: emit forecolour
	    int i = Math.min(width-col, n);
	    fillRun(pixels, pos, fgColour, i);
	    pos += i;
	    n -= i;
	    advanceColumn(i);
	}
	//ensure n > 0
	if (n > 0){
	    int startCount = 0;
	    int i = Math.min(width-col, n);

	    while (startCount < i) {
		pixels[pos] = pixels[stride + pos] ^ fgColour;
		startCount++;
		pos++;
	    }
	    int rem = n - i; // rem value might be greater than width
	    advanceColumn(i);
		    // now come to next row if rows remaining
	    int nRows = rem / width;
	    rem = rem - nRows * width;
	    for(int j=0;j<nRows;j++){
		startCount = 0;
		while (startCount < width){
		    pixels[pos] = pixels[stride + pos] ^ fgColour;
		    startCount++;
		    pos++;
		}
		advanceColumn(width);
	    }

		     // serve the leftovers
	    if (rem > 0){
		startCount = 0;
		while (startCount < rem){
		    pixels[pos] = pixels[stride + pos] ^ fgColour;
		    startCount++;
		    pos++;
		}
		advanceColumn(rem);
	    }
	}// end main if block
    }
    /*
      decodeBitMaskXor produces a sequence of pixels from a bitmask:
      a set bit takes the row above xored with the forecolour,
      a clear bit copies the row above.
    */

    private final byte decodeBitMaskXor(
	int outgoingRepeats, byte inBits, int pixelOff
    ) {
	int i = 0;
	while (i < outgoingRepeats) {
	    if ((pixelOff & 0x07) == 0) {
		// every 8 pixels, need to fetch incoming bits
		inBits = src[srcPos++];
	    }
	    if ((inBits & 0x01) == 0x01) {
		// set bit: row above xored with the forecolour
		pixels[pos] = pixels[pos +stride] ^ fgColour;
		
	    }
	    else {
		// clear bit: copy the row above
		pixels[pos] = pixels[pos + stride];
	    }
	    // get next 1 bit in the incoming compressed stream
	    inBits = (byte) (inBits >>> 1);
	    pixelOff++;
	    i++;
	    pos++;
       	}
		 // now advance the column index by outgoingRepeats
	advanceColumn(outgoingRepeats);
	return inBits;
    }

		 // decodeBitMask expands a bitmask into forecolour and black pixels
    private final byte decodeBitMask(
	int outgoingRepeats, byte inBits, int pixelOff
    ) {
	for (int i = 0; i < outgoingRepeats; i++) {
	    if ((pixelOff & 7) == 0) {
		// every 8 pixels, need to fetch incoming bits
		inBits = src[srcPos++];
	    }
	    if ((inBits & 0x01) == 1) {
		// set bit: forecolour
		pixels[pos++] = fgColour;
	    }
	    else {
		// background
		pixels[pos++] = 0;
	    }
	    // get next 1 bit in the incoming compressed stream
	    inBits = (byte) (inBits >>> 1);
	    pixelOff++;
	}
	advanceColumn(outgoingRepeats);
	return inBits;
    }

    // expands a fixed 8 pixel mask
    private final void writeMaskByte( byte inBits ) {
	int outgoingRepeats = clampRun(8);
	if (rowsDone == 0) {
	    // first row: no row above
	    int i = Math.min(width-col, 8);
	    for (int j = 0; j< i; j++) {
		if ((inBits & 0x01) == 1) {
		    // set bit: forecolour
		    pixels[pos++] = fgColour;
		}
		else {
		    // background
		    pixels[pos++] = 0;
		}
		inBits = (byte) (inBits >>> 1);
	    }
	    outgoingRepeats -= i;
	    advanceColumn(i);
	}
	if (outgoingRepeats > 0) {
	    int i = Math.min(width-col, outgoingRepeats);
	    int j = 0;
	    while (j<i) {
		if ((inBits & 0x01) == 1) {
		    // set bit: row above xored with the forecolour
		    pixels[pos] = pixels[pos +stride] ^ fgColour;
		}
		else {
		    // clear bit: copy the row above
		    pixels[pos] = pixels[pos + stride];
		}
		// get next 1 bit in the incoming compressed stream
		inBits = (byte) (inBits >>> 1);
		j++;
		pos++;
	    }
		    // now advance the column index
	    outgoingRepeats -= i; // what is left
	    advanceColumn(i);
		    // now come to next row if rows remaining
	    i = outgoingRepeats / width;
	    j = outgoingRepeats - i * width;
	    for(int k=0;k<i;k++){
		int l = 0;
		while (l < width){
		    if ((inBits & 0x01) == 1) {
			// set bit: row above xored with the forecolour
			pixels[pos] = pixels[pos +stride] ^ fgColour;
		    }
		    else {
			// clear bit: copy the row above
			pixels[pos] = pixels[pos + stride];
		    }
		    // get next 1 bit in the incoming compressed stream
		    inBits = (byte) (inBits >>> 1);
		    l++;
		    pos++;
		}
		advanceColumn(width);
	    }
	    // serve the leftovers
	    if (j > 0){
		int l = 0;
		while (l < j){
		    if ((inBits & 0x01) == 1) {
			// set bit: row above xored with the forecolour
			pixels[pos] = pixels[pos +stride] ^ fgColour;
		    }
		    else {
			// clear bit: copy the row above
			pixels[pos] = pixels[pos + stride];
		    }
		    // get next 1 bit in the incoming compressed stream
		    inBits = (byte) (inBits >>> 1);
		    l++;
		    pos++;
		}
		advanceColumn(j);
	    }
	}// end main if block
    }
    // mask run: the mask bits follow in the input stream
    private final void decodeMaskRun( int outgoingRepeats ) {
	outgoingRepeats = clampRun(outgoingRepeats);
	byte inBits=0;
	int pixelOff=0;
	if (rowsDone == 0) {
	    // first row: no row above
	    int i = Math.min(width-col, outgoingRepeats);
	    inBits = decodeBitMask(i, inBits, pixelOff);
	    outgoingRepeats -= i;
	    pixelOff += i;
	}
	if (outgoingRepeats > 0) {
	    int i = Math.min(width-col, outgoingRepeats);
	    inBits = decodeBitMaskXor(i, inBits, pixelOff);
	    // since inBits from previous call may still contain good bits
	    pixelOff += i;
	    outgoingRepeats -= i; // what is left
		    
		    // now come to next row if rows remaining
	    i = outgoingRepeats / width;
	    for(int k=0;k<i;k++){
		inBits = decodeBitMaskXor(width,inBits, pixelOff);
		pixelOff += width;
	    }
		    // serve the leftovers
	    i = outgoingRepeats - i * width;   
	    if (i > 0) {
		inBits = decodeBitMaskXor(i,inBits, pixelOff);
	    }
	}
    }

    // colour run: the colour follows in the input stream
    private final void fillColourRun( int outgoingRepeats ) {
	outgoingRepeats = clampRun(outgoingRepeats);
	int val = (src[srcPos++] & 0xFF) | ((src[srcPos++] & 0xFF) << 8) | ((src[srcPos++] & 0xFF) << 16);
	int i = Math.min(width-col, outgoingRepeats);
	fillRun(pixels, pos, val, i);
	pos += i;
	outgoingRepeats -= i; // what is left
	advanceColumn(i);
		 // now come to next row if rows remaining
	i = outgoingRepeats / width;
	for(int k=0;k<i;k++){
	    fillRun(pixels,pos,val, width);
	    pos -= stride;
	    rowsDone++;
	}

	// serve the leftovers
	i = outgoingRepeats - i * width;   
	if (i > 0) {
	    fillRun(pixels,pos,val,i);
	    advanceColumn(i);
	    pos += i;
	}
    }
		 // Fill in alternating pixels of Colour1 and Colour2,
		 // outgoingRepeats pairs in all
    private final void fillAlternatingPair( int outgoingRepeats ) {
	// the two colours follow in the input stream
	int val1 = (src[srcPos++] & 0xFF) | ((src[srcPos++] & 0xFF) << 8) | ((src[srcPos++] & 0xFF) << 16);
	int val2 = (src[srcPos++] & 0xFF) | ((src[srcPos++] & 0xFF) << 8) | ((src[srcPos++] & 0xFF) << 16);
	int total = clampRun(2 * outgoingRepeats);
	int i = Math.min(width - col, total);
	int j = 0;
	int temp;
	// i is the number of pixels outputted
	// j is for pairs processed so far
	int residue = i % 2; //find if odd leftover

	while (j < i / 2) {
	    pixels[pos++] = val1;
	    pixels[pos++] = val2;
	    j++;
	}        // now deal with possible odd pixel
	if (residue == 1) {
	    // exactly one left over, so the next row starts with the other colour
	    pixels[pos++] = val1;
	    temp = val1;
	    val1 = val2;
	    val2 = temp;
	}
	int rem = total - i; // pixels still to do
	advanceColumn(i);
	// now come to next row if rows remaining
	int nRows = rem / width;
	int k = width % 2;
	int hWidth = width / 2;
	for(i=0;i<nRows;i++){
	    j = pos;
	    for (int l = 0;l < hWidth; l++){
		pixels[j++] = val1;
		pixels[j++] = val2;
	    }
	    if (k == 1) {
		// exactly one left over
		pixels[j++] = val1;
		temp = val1;
		val1 = val2;
		val2 = temp;
	    }
	    pos -= stride;
	}
	rowsDone +=i;
	rem -= (nRows * width);
	// serve the leftovers
	if (rem > 0){
	    i = 0;
	    hWidth = rem / 2;
	    k = rem % 2;
	    while (i < hWidth ){
		pixels[pos++] = val1;
		pixels[pos++] = val2;
		i++;
	    }
	    if (k == 1){
		pixels[pos++] = val1;
	    }
	    advanceColumn(rem);
	}
    }

		 // copy a run of raw 3 byte pixels from the input stream
    private final void copyRawPixels( int outgoingRepeats ) {
	int count = clampRun(outgoingRepeats);
	int skipped = outgoingRepeats - count;
	outgoingRepeats = count;
	int i = Math.min(width - col, outgoingRepeats);
	for( int j = 0;j<i; j++){
	    pixels[pos + j] = (src[srcPos++] & 0xFF) | ((src[srcPos++] & 0xFF) << 8) | ((src[srcPos++] & 0xFF) << 16);
	}
	pos += i;
	outgoingRepeats -= i; // what is left
	advanceColumn(i);
		 // now come to next row if rows remaining
	i = outgoingRepeats / width;
	for(int k=0;k<i;k++){
	    for( int l = 0;l<width; l++){
		pixels[pos + l] = (src[srcPos++] & 0xFF) | ((src[srcPos++] & 0xFF) << 8) | ((src[srcPos++] & 0xFF) << 16);
	    }
	    pos -= stride;
	    rowsDone++; // completed 1 row
	}


	// serve the leftovers
	i = outgoingRepeats - i * width;   
	if (i > 0) {
	    for( int l = 0;l<i; l++){
		pixels[pos + l] = (src[srcPos++] & 0xFF) | ((src[srcPos++] & 0xFF) << 8) | ((src[srcPos++] & 0xFF) << 16);
	    }
	    pos += i;
	    advanceColumn(i);
	}
	srcPos += 3 * skipped;
    }

		 // The decompress() function supports decompression
		 // of an incoming RDP bitmap stream.
    protected final void decompress(byte[] src, int offset, int xPos, int yPos,
				    int uncompressedDataSize, int srcSize) {
	pixels = buffers[0];
	pos = yPos * stride + xPos;
	srcPos = offset;
	this.src = src;
	rowsDone = 0;
	col = 0;
	fgColour = 0xFFFFFF;
	int n,i,mixedmode=0;
	int srcLen = offset + srcSize;        // end of input data
	while (srcPos < srcLen) {
	    // Each code byte is tested here first
	    i = src[srcPos]&0xFF;
	    switch(i) {
	    case 0:
		// background run, count byte + 32
		++srcPos;
		n = 32 + (src[srcPos++]&0xFF);
		// two background runs in a row are separated by one foreground pixel
		if (mixedmode != 0 && (col != 0 || rowsDone > 1)) {
		    xorRunFromAbove(1);
		    n--;
		}
		copyPrevRow(n);
		mixedmode = 1;
		continue;
	    case 32:
		// foreground run, count byte + 32
		++srcPos;
		n = 32 + (src[srcPos++]&0xFF);
		mixedmode = 0;
		xorRunFromAbove(n);
		continue;
	    case 64:
		// mask run, count byte + 1
		++srcPos;
		n = 1 + (src[srcPos++]&0xFF);
		mixedmode = 0;
		decodeMaskRun(n);
		continue;
	    case 96:
		// colour run, count byte + 32
		++srcPos;
		n = 32+(src[srcPos++]&0xFF);
		mixedmode = 0;
		fillColourRun(n);
		continue;
	    case 128:
		// raw pixels, count byte + 32
		++srcPos;
		n = 32+(src[srcPos++]&0xFF);
		mixedmode = 0;
		copyRawPixels(n);
		continue;
	    case 160:
		// count byte + 32 is read, nothing is drawn
		++srcPos;
		n = 32+(src[srcPos++]&0xFF);
		mixedmode =0;
		continue;
	    case 192:
		// new fore colour, then foreground run, count byte + 16
		++srcPos;
		n = 16 + (src[srcPos++]&0xFF);
		fgColour = (src[srcPos++]) & 0xFF | ((src[srcPos++]) & 0xFF) << 8 | ((src[srcPos++]) & 0xFF) << 16;
		mixedmode = 0;
		xorRunFromAbove(n);
		continue;
	    case 208:
		// new fore colour, then mask run, count byte + 1
		++srcPos;
		n = 1+(src[srcPos++]&0xFF);
		fgColour = (src[srcPos++]&0xFF) | (src[srcPos++]&0xFF) << 8|
		    (src[srcPos++]&0xFF) << 16;
		mixedmode = 0;
		decodeMaskRun(n);
		continue;
	    case 224: {
		// alternating colour pair run, count byte + 16
		++srcPos;
		n = 16+(src[srcPos++] & 0xFF);
		mixedmode = 0;
		fillAlternatingPair(n);
		continue;
	    }
	    case 240: {
		// background run, 16 bit count
		n = src[srcPos + 1] & 0xFF;
		n += (src[srcPos + 2] & 0xFF)<< 8;
		srcPos += 3;
		if (mixedmode != 0 && (col != 0 || rowsDone > 1)) {
		    xorRunFromAbove(1);
		    n--;
		}
		copyPrevRow(n);
		mixedmode = 1;
		continue;
	    }
	    case 241:{
		// foreground run, 16 bit count
		n = src[srcPos + 1] & 0xFF;
		n += (src[srcPos + 2] & 0xFF)<< 8;
		srcPos += 3;
		mixedmode = 0;
		xorRunFromAbove(n);
		continue;
	    }
	    case 242:{
		// mask run, 16 bit count
		n = src[srcPos + 1] & 0xFF;
		n += (src[srcPos + 2] & 0xFF)<< 8;
		srcPos += 3;
		mixedmode = 0;
		decodeMaskRun(n);
		continue;
	    }
	    case 243 : {
		// colour run, 16 bit count
		n = src[srcPos + 1] & 0xFF;
		n += (src[srcPos + 2] & 0xFF)<< 8;
		srcPos += 3;
		mixedmode = 0;
		fillColourRun(n);
		continue;
	    }
	    case 244: {
				// raw pixels, 16 bit count
				n = src[srcPos + 1] & 0xFF;
				n += (src[srcPos + 2] & 0xFF)<< 8;
				srcPos += 3;
				mixedmode = 0;
				copyRawPixels(n);
				continue;
	    }
	    case 245: {
		// 16 bit count is read, nothing is drawn
		n = src[srcPos + 1] & 0xFF;
		n += (src[srcPos + 2] & 0xFF)<< 8;
		srcPos += 3;
		mixedmode = 0;
		continue;
	    }
	    case 246: {
		// new fore colour, then foreground run, 16 bit count
		n = src[srcPos + 1] & 0xFF;
		n += (src[srcPos + 2] & 0xFF)<< 8;
		srcPos += 3;
		fgColour = (src[srcPos++]) & 0xFF | ((src[srcPos++]) & 0xFF) << 8 | ((src[srcPos++]) & 0xFF) << 16;
		mixedmode = 0;
		xorRunFromAbove(n);
		continue;
	    }
	    case 247: {
		// new fore colour, then mask run, 16 bit count
		n = src[srcPos + 1] & 0xFF;
		n += (src[srcPos + 2] & 0xFF)<< 8;
		srcPos += 3;
		fgColour = (src[srcPos++]) & 0xFF | ((src[srcPos++]) & 0xFF) << 8 | ((src[srcPos++]) & 0xFF) << 16;
		mixedmode = 0;
		decodeMaskRun(n);
		continue;
	    }
	    case 248: {
		// alternating colour pair run, 16 bit count
		n = src[srcPos + 1] & 0xFF;
		n += (src[srcPos + 2] & 0xFF)<< 8;
		srcPos += 3;
		mixedmode = 0;
		fillAlternatingPair(n);
		continue;
	    }
	    case 249: {
		// fixed mask 0x03
		++srcPos;
		writeMaskByte((byte) 0x03);
		mixedmode = 0;
		continue;
	    }
	    case 250: {
		// fixed mask 0x05
		++srcPos;
		writeMaskByte((byte) 0x05);
		mixedmode = 0;
		continue;
	    }
	    case 253: {
		// single white pixel
		++srcPos;
		mixedmode = 0;
		if (clampRun(1) > 0) {
		    pixels[pos++] = 0xFFFFFF;
		    advanceColumn(1);
		}
		continue;
	    }
	    case 254: {
		// single black pixel
		++srcPos;
		mixedmode = 0;
		if (clampRun(1) > 0) {
		    pixels[pos++] = 0;
		    advanceColumn(1);
		}
		continue;
	    }
	    default : {
            // one byte header: code in the high bits, count in the low bits
		l1: switch (i>>>4) {
		    case 0:
		    case 1:
			// background run
			n = src[srcPos++] & 0x1F;
			if (mixedmode != 0 && (col != 0 || rowsDone > 1)) {
			    xorRunFromAbove(1);
			    n--;
			}
			copyPrevRow(n);
			mixedmode = 1;
			break l1;
		    case 2:
		    case 3:
			// foreground run
			n = src[srcPos++] & 0x1F;
			mixedmode = 0;
			xorRunFromAbove(n);
			break l1;
		    case 4:
		    case 5:
			// mask run, count in units of 8 pixels
			n = (src[srcPos++] & 0x1F) << 3;
			mixedmode = 0;
			decodeMaskRun(n);
			break l1;
		    case 6:
		    case 7:
			// colour run
			n = (src[srcPos++] & 0x1F);
			mixedmode = 0;
			fillColourRun(n);
			break l1;
		    case 8:case 9:
			// raw pixels
			n = (src[srcPos++] & 0x1F);
			mixedmode = 0;
			copyRawPixels(n);
			break l1;
		    case 10:
		    case 11:
			// count is read, nothing is drawn
			n = (src[srcPos++] & 0x1F);
			mixedmode = 0;
			break l1;
		    case 12: 
			// new fore colour, then foreground run
			n = src[srcPos++] & 0x0F;
			fgColour = (src[srcPos++]) & 0xFF | ((src[srcPos++]) & 0xFF) << 8 | ((src[srcPos++]) & 0xFF) << 16;
			mixedmode = 0;
			xorRunFromAbove(n);
			break l1;
		    case 13:
			n = (src[srcPos++] & 0x0F) << 3;
			// new fore Colour to be used throughout.
			fgColour = (src[srcPos++] & 0xFF) | 
			    ((src[srcPos++]) & 0xFF) << 8 | ((src[srcPos++]) & 0xFF) << 16;
			mixedmode = 0;
			decodeMaskRun(n);
			break l1;
		    case 14: 
			// alternating colour pair run
			fillAlternatingPair(src[srcPos++]&0x0F); 
			mixedmode = 0;
			break l1;
		    default:
			srcPos++;
			System.out.println("Bad rdp decompression code ");
		    }
		continue; // next code byte
	    }
	    }
	}
    }
}
