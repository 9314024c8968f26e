package com.lorranix.tta.client.raster;

import java.io.IOException;

/**
 * Inflates the compressed containers (type 128) of one session. All containers form one
 * raw deflate stream whose window is the output pipe, so each call goes on where the previous one
 * stopped (the sender flushes at the end of each container).
 */
public class ZlibDecoder {
    private BitInputStream input;
    private DeflateDecoder inflater;

    public ZlibDecoder(BitInputStream input) {
        this.input = input;
        this.inflater = new DeflateDecoder();
    }

    /**
     * Inflates length compressed bytes from the input into out.
     */
    public final void decode(OutByteStream out, int length) throws IOException {
        int end = input.getBytesRead() + length;
        while (input.getBytesRead() < end) {
            int rc = inflater.inflate(input, out);
            if ((rc & 1) != 0) {
                throw new IOException("bad compressed data");
            }
        }
    }
}
