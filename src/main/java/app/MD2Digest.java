/*
 * Computes a 16-byte MD2-style digest by buffering input in 16-byte blocks held in an MD2State and
 * mixing each full block through a 256-entry substitution table. update stores bytes one at a time
 * and calls compress whenever the buffer fills. finish pads a copy of the current position, passes
 * the running state bytes to update, copies the checksum into digest, then puts back the
 * pre-finish state so hashing can continue. reset creates the state and digest arrays that update
 * and finish work on.
 */
package app;

public class MD2Digest extends Digest {
    MD2State state;

    public void reset() {
        this.state = new MD2State(this);
        this.digest = new byte[16];
    }

    public void update(byte input) {
        // Takes the write index before advancing. (count + 1) & 15 wraps 15 back to 0, so the
        // sixteenth byte goes to index 15 and sets count to 0, which triggers compress.
        int index = this.state.count;
        this.state.count = this.state.count + 1 & 15;
        this.state.buffer[index] = input;
        if (this.state.count == 0) {
            this.compress();
        }

    }

    public void finish() {
        // Clones the state first so the padding and trailer below leave the caller's running hash
        // intact; the clone is put back at the end.
        MD2State saved = (MD2State) this.state.clone();
        // padLength runs from 1 to 16. With count 5 it writes eleven bytes of value 11; with count
        // 0 it writes a whole block of sixteen 16s. Either way the padding ends exactly on a block
        // boundary.
        int padLength = 16 - this.state.count;

        for (int i = 0; i < padLength; ++i) {
            this.update((byte) padLength);
        }

        // Passes a copy of the 16 running state bytes to update after the padding.
        byte[] trailer = new byte[16];
        System.arraycopy(this.state.state, 0, trailer, 0, 16);
        this.update(trailer);
        // The output is taken from the checksum bytes, not from the state bytes.
        System.arraycopy(this.state.checksum, 0, this.digest, 0, 16);
        this.state = saved;
    }

    public String getAlgorithmName() {
        return "MD2";
    }

    // Processes one full 16-byte block held in the state buffer.
    private void compress() {
        // block holds the checksum in 0..15, the buffered input in 16..31 and their bytewise XOR
        // in 32..47.
        byte[] block = new byte[48];
        System.arraycopy(this.state.checksum, 0, block, 0, 16);
        System.arraycopy(this.state.buffer, 0, block, 16, 16);

        int t;
        for (t = 0; t < 16; ++t) {
            block[t + 32] = (byte) (this.state.checksum[t] ^ this.state.buffer[t]);
        }

        t = 0;

        // Eighteen passes over all 48 bytes. t chains from each substituted byte into the next
        // lookup, and & 255 turns the signed byte into a 0..255 table index. After each pass t
        // becomes (t + round) & 255, so t 250 after round 10 gives 4.
        for (int round = 0; round < 18; ++round) {
            for (int j = 0; j < 48; ++j) {
                int current = block[j];
                t = block[j] = (byte) (current ^ this.substitutionTable[t]);
                t &= 255;
            }

            t = t + round & 255;
        }

        // Only the first 16 mixed bytes are kept, and they replace the checksum.
        System.arraycopy(block, 0, this.state.checksum, 0, 16);
        // Starts t from the last state byte. Each state byte is then XORed with the table entry at
        // (input byte XOR previous new state byte); both values are masked to 0..255, so the index
        // stays inside the table.
        t = this.state.state[15] & 255;

        for (int k = 0; k < 16; ++k) {
            int current = this.state.state[k];
            int input = this.state.buffer[k] & 255;
            this.state.state[k] = (byte) (current ^ this.substitutionTable[input ^ t]);
            t = this.state.state[k] & 255;
        }

    }

    /**
     * Copies the state and the digest bytes into a fresh instance so both can continue
     * independently.
     */
    public Object clone() {
        MD2Digest copy = new MD2Digest();
        copy.state = (MD2State) this.state.clone();
        copy.digest = new byte[16];
        System.arraycopy(this.digest, 0, copy.digest, 0, 16);
        return copy;
    }

    /**
     * MD2 supports neither saving nor restoring state; both methods always throw RuntimeException.
     */
    protected void restoreState(DigestState saved) {
        throw new RuntimeException("Method not supported in this class.");
    }

    protected DigestState saveState() {
        throw new RuntimeException("Method not supported in this class.");
    }

    public MD2Digest() {
        super();
    }

    /**
     * 256 entries, one for each index 0..255 produced by the masked lookups in compress.
     */
    private int[] substitutionTable = new int[]{
            41, 46, 67, 201, 162, 216, 124, 1,
            61, 54, 84, 161, 236, 240, 6, 19,
            98, 167, 5, 243, 192, 199, 115, 140,
            152, 147, 43, 217, 188, 76, 130, 202,
            30, 155, 87, 60, 253, 212, 224, 22,
            103, 66, 111, 24, 138, 23, 229, 18,
            190, 78, 196, 214, 218, 158, 222, 73,
            160, 251, 245, 142, 187, 47, 238, 122,
            169, 104, 121, 145, 21, 178, 7, 63,
            148, 194, 16, 137, 11, 34, 95, 33,
            128, 127, 93, 154, 90, 144, 50, 39,
            53, 62, 204, 231, 191, 247, 151, 3,
            255, 25, 48, 179, 72, 165, 181, 209,
            215, 94, 146, 42, 172, 86, 170, 198,
            79, 184, 56, 210, 150, 164, 125, 182,
            118, 252, 107, 226, 156, 116, 4, 241,
            69, 157, 112, 89, 100, 113, 135, 32,
            134, 91, 207, 101, 230, 45, 168, 2,
            27, 96, 37, 173, 174, 176, 185, 246,
            28, 70, 97, 105, 52, 64, 126, 15,
            85, 71, 163, 35, 221, 81, 175, 58,
            195, 92, 249, 206, 186, 197, 234, 38,
            44, 83, 13, 110, 133, 40, 132, 9,
            211, 223, 205, 244, 65, 129, 77, 82,
            106, 220, 55, 200, 108, 193, 171, 250,
            36, 225, 123, 8, 12, 189, 177, 74,
            120, 136, 149, 139, 227, 99, 232, 109,
            233, 203, 213, 254, 59, 0, 29, 57,
            242, 239, 183, 14, 102, 88, 208, 228,
            166, 119, 114, 248, 235, 117, 75, 10,
            49, 68, 80, 180, 143, 237, 31, 26,
            219, 153, 141, 51, 159, 17, 131, 20
    };
}
