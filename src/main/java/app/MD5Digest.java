/*
 * Computes a 16-byte MD5 digest. Input is collected into a 64-byte buffer in an MD5State, and each
 * full buffer is unpacked into sixteen little-endian words and mixed into four chaining words by
 * processBlock. finish pads the input, appends the bit count, processes the last block and encodes
 * the chaining words into digest. A second state object, spare, is swapped in by finish so the
 * caller's running hash survives finishing. The two update methods are synchronized; finish, reset
 * and the state accessors are not.
 */
package app;

public class MD5Digest extends Digest {
    /**
     * state is the live hashing state. spare receives a copy at each finish and is swapped with
     * state afterwards.
     */
    MD5State state = new MD5State(this);
    private MD5State spare = new MD5State(this);

    public MD5Digest() {
        // reset loads the starting chaining words into state; digest then gets its 16-byte output
        // array.
        this.reset();
        this.digest = new byte[16];
    }
    /**
     * Writes each int as four bytes, lowest first, so words.length ints fill 4 * words.length
     * bytes; for example 0x01020304 becomes 04 03 02 01.
     */
    private void encode(int[] words, byte[] output) {
        int pos = 0;

        for(int i = 0; i < words.length; ++i) {
            output[pos++] = (byte)words[i];
            output[pos++] = (byte)(words[i] >> 8);
            output[pos++] = (byte)(words[i] >> 16);
            output[pos++] = (byte)(words[i] >> 24);
        }

    }

    /**
     * bits is always between 4 and 23 here. The right shift is by 32 - bits, and >>> fills with
     * zeros, so the top bits wrap round intact.
     */
    private static int rotateLeft(int value, int bits) {
        return value << bits | value >>> 32 - bits;
    }

    public void reset() {
        // Returns early while state is still null, as it is if reset runs before this class's
        // field initializers.
        if (this.state == null) {
            return;
        }

        // Clears the buffer position and bit count and loads the four fixed starting chaining
        // words. The buffer contents are left as they are and get overwritten before use.
        this.state.bufferOffset = 0;
        this.state.byteCount = 0L;
        this.state.state[0] = 1732584193;
        this.state.state[1] = -271733879;
        this.state.state[2] = -1732584194;
        this.state.state[3] = 271733878;
    }

    /**
     * Each of ff, gg, hh and ii is one step: add a bitwise function of b, c and d, the message
     * word x[k] and constant t to a, rotate left by s, then add b, all wrapping mod 2^32. ff takes
     * c where b is set and d elsewhere.
     */
    private static int ff(int a, int b, int c, int d, int[] x, int k, int s, int t) {
        a += b & c | ~b & d;
        a += x[k];
        a += t;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    /**
     * gg takes b where d is set and c elsewhere.
     */
    private static int gg(int a, int b, int c, int d, int[] x, int k, int s, int t) {
        a += b & d | c & ~d;
        a += x[k];
        a += t;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    /**
     * hh uses the parity of b, c and d.
     */
    private static int hh(int a, int b, int c, int d, int[] x, int k, int s, int t) {
        a += b ^ c ^ d;
        a += x[k];
        a += t;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    /**
     * ii uses c XOR (b OR NOT d).
     */
    private static int ii(int a, int b, int c, int d, int[] x, int k, int s, int t) {
        a += c ^ (b | ~d);
        a += x[k];
        a += t;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    /**
     * Appends 0x80 then zeros until 56 bytes are buffered, leaving room for the 8-byte length. An
     * offset of 57..64 is filled to 64, processed when the next zero arrives, and the zeros then
     * continue from 0 up to 56. With 3 input bytes, 0x80 lands at offset 3 and zeros fill 4..55.
     */
    private void padMessage() {
        this.update((byte)-128);

        while(this.state.bufferOffset != 56) {
            this.update((byte)0);
        }

    }

    /**
     * Needs x filled from the buffer first. Runs 64 steps in four groups of 16, rotating the roles
     * of a, b, c and d and taking the message words in a different order in each group.
     */
    private void processBlock() {
        int a = this.state.state[0];
        int b = this.state.state[1];
        int c = this.state.state[2];
        int d = this.state.state[3];
        int[] x = this.state.x;
        a = ff(a, b, c, d, x, 0, 7, -680876936);
        d = ff(d, a, b, c, x, 1, 12, -389564586);
        c = ff(c, d, a, b, x, 2, 17, 606105819);
        b = ff(b, c, d, a, x, 3, 22, -1044525330);
        a = ff(a, b, c, d, x, 4, 7, -176418897);
        d = ff(d, a, b, c, x, 5, 12, 1200080426);
        c = ff(c, d, a, b, x, 6, 17, -1473231341);
        b = ff(b, c, d, a, x, 7, 22, -45705983);
        a = ff(a, b, c, d, x, 8, 7, 1770035416);
        d = ff(d, a, b, c, x, 9, 12, -1958414417);
        c = ff(c, d, a, b, x, 10, 17, -42063);
        b = ff(b, c, d, a, x, 11, 22, -1990404162);
        a = ff(a, b, c, d, x, 12, 7, 1804603682);
        d = ff(d, a, b, c, x, 13, 12, -40341101);
        c = ff(c, d, a, b, x, 14, 17, -1502002290);
        b = ff(b, c, d, a, x, 15, 22, 1236535329);
        a = gg(a, b, c, d, x, 1, 5, -165796510);
        d = gg(d, a, b, c, x, 6, 9, -1069501632);
        c = gg(c, d, a, b, x, 11, 14, 643717713);
        b = gg(b, c, d, a, x, 0, 20, -373897302);
        a = gg(a, b, c, d, x, 5, 5, -701558691);
        d = gg(d, a, b, c, x, 10, 9, 38016083);
        c = gg(c, d, a, b, x, 15, 14, -660478335);
        b = gg(b, c, d, a, x, 4, 20, -405537848);
        a = gg(a, b, c, d, x, 9, 5, 568446438);
        d = gg(d, a, b, c, x, 14, 9, -1019803690);
        c = gg(c, d, a, b, x, 3, 14, -187363961);
        b = gg(b, c, d, a, x, 8, 20, 1163531501);
        a = gg(a, b, c, d, x, 13, 5, -1444681467);
        d = gg(d, a, b, c, x, 2, 9, -51403784);
        c = gg(c, d, a, b, x, 7, 14, 1735328473);
        b = gg(b, c, d, a, x, 12, 20, -1926607734);
        a = hh(a, b, c, d, x, 5, 4, -378558);
        d = hh(d, a, b, c, x, 8, 11, -2022574463);
        c = hh(c, d, a, b, x, 11, 16, 1839030562);
        b = hh(b, c, d, a, x, 14, 23, -35309556);
        a = hh(a, b, c, d, x, 1, 4, -1530992060);
        d = hh(d, a, b, c, x, 4, 11, 1272893353);
        c = hh(c, d, a, b, x, 7, 16, -155497632);
        b = hh(b, c, d, a, x, 10, 23, -1094730640);
        a = hh(a, b, c, d, x, 13, 4, 681279174);
        d = hh(d, a, b, c, x, 0, 11, -358537222);
        c = hh(c, d, a, b, x, 3, 16, -722521979);
        b = hh(b, c, d, a, x, 6, 23, 76029189);
        a = hh(a, b, c, d, x, 9, 4, -640364487);
        d = hh(d, a, b, c, x, 12, 11, -421815835);
        c = hh(c, d, a, b, x, 15, 16, 530742520);
        b = hh(b, c, d, a, x, 2, 23, -995338651);
        a = ii(a, b, c, d, x, 0, 6, -198630844);
        d = ii(d, a, b, c, x, 7, 10, 1126891415);
        c = ii(c, d, a, b, x, 14, 15, -1416354905);
        b = ii(b, c, d, a, x, 5, 21, -57434055);
        a = ii(a, b, c, d, x, 12, 6, 1700485571);
        d = ii(d, a, b, c, x, 3, 10, -1894986606);
        c = ii(c, d, a, b, x, 10, 15, -1051523);
        b = ii(b, c, d, a, x, 1, 21, -2054922799);
        a = ii(a, b, c, d, x, 8, 6, 1873313359);
        d = ii(d, a, b, c, x, 15, 10, -30611744);
        c = ii(c, d, a, b, x, 6, 15, -1560198380);
        b = ii(b, c, d, a, x, 13, 21, 1309151649);
        a = ii(a, b, c, d, x, 4, 6, -145523070);
        d = ii(d, a, b, c, x, 11, 10, -1120210379);
        c = ii(c, d, a, b, x, 2, 15, 718787259);
        b = ii(b, c, d, a, x, 9, 21, -343485551);
        // Adding the results onto the starting words, with int wraparound, makes each block's
        // result depend on the previous chaining value.
        this.state.state[0] += a;
        this.state.state[1] += b;
        this.state.state[2] += c;
        this.state.state[3] += d;
    }

    public synchronized void update(byte input) {
        byte[] buffer = this.state.buffer;
        int[] words = this.state.x;
        int i;
        int pos;
        // A full buffer is only processed once the next byte arrives.
        if (this.state.bufferOffset == 64) {
            pos = 0;

            // Builds each word from four buffer bytes, lowest first. Java evaluates the pos++
            // operands left to right, and & 255 stops sign extension from negative bytes.
            for(i = 0; i < 16; words[i++] = buffer[pos++] & 255 | (buffer[pos++] & 255) << 8 | (buffer[pos++] & 255) << 16 | (buffer[pos++] & 255) << 24) {
            }

            this.processBlock();
            this.state.bufferOffset = 0;
        }

        // After this, bufferOffset is 1..64. byteCount counts bits, so each byte adds 8.
        buffer[this.state.bufferOffset++] = input;
        this.state.byteCount += 8L;
    }

    public synchronized void update(byte[] input, int offset, int length) {
        byte[] buffer = this.state.buffer;
        int[] words = this.state.x;
        int pos = 0;
        // The bit count for the whole call is added up front; length 0 adds nothing and copies
        // nothing.
        this.state.byteCount += (long)(length << 3);

        while(true) {
            while(length > 0) {
                // pos is the free space left in the buffer. If bufferOffset is already 64 from the
                // single-byte update, pos is 0, so nothing is copied and that full buffer is
                // processed first.
                pos = 64 - this.state.bufferOffset;
                // Input smaller than the free space is just buffered. Otherwise the space is
                // filled and the block is processed at once, unlike the single-byte update. With
                // offset 60 and length 10, 4 bytes complete the block, then the other 6 start a
                // new buffer and leave the offset at 6.
                if (length < pos) {
                    System.arraycopy(input, offset, buffer, this.state.bufferOffset, length);
                    this.state.bufferOffset += length;
                    length = 0;
                } else {
                    System.arraycopy(input, offset, buffer, this.state.bufferOffset, pos);
                    length -= pos;
                    offset += pos;
                    pos = 0;

                    for(int i = 0; i < 16; words[i++] = buffer[pos++] & 255 | (buffer[pos++] & 255) << 8 | (buffer[pos++] & 255) << 16 | (buffer[pos++] & 255) << 24) {
                    }

                    this.processBlock();
                    this.state.bufferOffset = 0;
                }
            }

            // The outer loop always exits here after one pass, because the inner loop drains
            // length to 0.
            return;
        }
    }

    public void finish() {
        // Saves the pre-padding state. Its byteCount leaves out the padding bytes that update
        // counts below, and that saved count is the one appended.
        this.state.copyInto(this.spare);
        byte[] buffer = this.state.buffer;
        int[] words = this.state.x;
        this.padMessage();
        // Appends the bit count as 8 bytes, lowest first, taking bufferOffset from 56 to exactly
        // 64. update holds back a full buffer until the next byte, so this last block is unpacked
        // and processed explicitly below; 3 input bytes give a count of 24.
        this.update((byte)((int)this.spare.byteCount));
        this.update((byte)((int)(this.spare.byteCount >> 8)));
        this.update((byte)((int)(this.spare.byteCount >> 16)));
        this.update((byte)((int)(this.spare.byteCount >> 24)));
        this.update((byte)((int)(this.spare.byteCount >> 32)));
        this.update((byte)((int)(this.spare.byteCount >> 40)));
        this.update((byte)((int)(this.spare.byteCount >> 48)));
        this.update((byte)((int)(this.spare.byteCount >> 56)));
        int pos = 0;

        for(int i = 0; i < 16; words[i++] = buffer[pos++] & 255 | (buffer[pos++] & 255) << 8 | (buffer[pos++] & 255) << 16 | (buffer[pos++] & 255) << 24) {
        }

        this.processBlock();
        // Writes the four chaining words into the 16-byte digest, little-endian.
        this.encode(this.state.state, this.digest);
        // Switch back to the state saved before padding.
        MD5State finished = this.state;
        // The padded state becomes spare and is overwritten by the next finish, so the caller can
        // keep updating as though finish had not run.
        this.state = this.spare;
        this.spare = finished;
    }

    public String getAlgorithmName() {
        return "MD5";
    }

    public Object clone() {
        // The new instance's constructor makes its own spare and digest array; only the state and
        // the digest bytes are copied across.
        MD5Digest copy = new MD5Digest();
        copy.state = (MD5State)this.state.clone();
        copy.digest = new byte[16];
        System.arraycopy(this.digest, 0, copy.digest, 0, 16);
        return copy;
    }

    /**
     * Returns the live state object itself, not a copy, so later updates change what it holds.
     * restoreState copies the given state's fields into the current one.
     */
    protected DigestState saveState() {
        return this.state;
    }

    protected void restoreState(DigestState saved) {
        saved.copyInto(this.state);
    }
}
