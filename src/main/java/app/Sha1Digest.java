/*
 * Computes a 20-byte SHA-1 digest incrementally. The update methods gather bytes into a 64-byte
 * buffer held in the shared SHA1State and run processBlock on each full block, while the state's
 * byteCount accumulates the message length in bits. finish first saves the state into spare. It
 * then adds the padding and 64-bit length, runs the final 80-step compression inline and writes
 * the five hash words big-endian into digest. Finally it swaps state and spare, so later updates
 * continue the same message. reset reloads the initial words and clears the count, while
 * saveState, restoreState and clone expose or duplicate the SHA1State.
 */
package app;

/**
 * Implementation of the SHA-1 message digest.
 */
public class Sha1Digest
        extends Digest
{
    //
    // Initial hash value constants (INIT_H0 - INIT_H4).
    //
    private static final int INIT_H0 = 0x67452301;
    /**
     * Together with INIT_H0 these five words are the standard SHA-1 starting chaining value that
     * reset loads.
     */
    private static final int INIT_H1 = 0xEFCDAB89;
    private static final int INIT_H2 = 0x98BADCFE;
    private static final int INIT_H3 = 0x10325476;
    private static final int INIT_H4 = 0xC3D2E1F0;

    //
    // Round constants (ROUND1_K - ROUND4_K).
    //
    private static final int ROUND1_K = 0x5A827999;
    /**
     * Each K constant serves 20 consecutive steps and pairs with one function: ch, then parity,
     * maj and xorRound.
     */
    private static final int ROUND2_K = 0x6ED9EBA1;
    private static final int ROUND3_K = 0x8F1BBCDC;
    private static final int ROUND4_K = 0xCA62C1D6;

    //
    // Internal routines (message scheduling and 80-step composition).
    //
    private static int ch(int x, int y, int z)
    {
        // Bitwise select: where a bit of x is 1 the result takes y's bit, otherwise z's. For x=1,
        // y=1, z=0 this gives 0^(1&1)=1. It equals (x&y)|(~x&z) with one fewer operation.
        return z ^ (x & (y ^ z));
    }

    private static int parity(int x, int y, int z)
    {
        // Used for steps 20..39; a result bit is 1 when an odd number of the three inputs have it
        // set.
        return x ^ y ^ z;
    }

    private static int maj(int x, int y, int z)
    {
        // Majority: a result bit is 1 when at least two inputs have it set. For x=1, y=0, z=1 this
        // gives 0|(1&1)=1.
        return (x & y) | (z & (x | y));
    }

    private static int xorRound(int x, int y, int z)
    {
        // Same XOR as parity, kept under its own name for steps 60..79.
        return x ^ y ^ z;
    }

    private static int rotateLeft(int distance, int value)
    {
        // The distance comes first in the argument list. The callers shown pass 1, 5 or 30, so the
        // unsigned right shift by 32 - distance stays in 1..31 and returns the bits pushed out of
        // the top to the bottom.
        return (value << distance) | (value >>> (32 - distance));
    }

    private static int schedule(int[] words, int index)
    {
        // Derives word W[index] from a 16-slot circular buffer. Slot index&15 still holds
        // W[index-16], and the other three slots give W[index-14], W[index-8] and W[index-3]; for
        // index 16 that is slots 0, 2, 8 and 13. Calls must run in order 16, 17, ... 79, because
        // each call overwrites the slot that later calls read.
        int value = rotateLeft(1, words[index & 15]
                ^ words[(index - 14) & 15]
                ^ words[(index - 8) & 15]
                ^ words[(index - 3) & 15]);
        // Overwriting the oldest slot keeps the schedule at 16 words instead of 80.
        words[index & 15] = value;
        return value;
    }

    private static int step(int value, int addend, int f, int k, int w)
    {
        // One compression step: addend (the oldest working variable) plus value rotated left by 5,
        // the function result, the constant and the message word. All additions wrap modulo 2^32
        // through int overflow.
        return addend + rotateLeft(5, value) + f + k + w;
    }

    /**
     * Output size in bytes (five 32-bit words); BLOCK_LENGTH is the bytes consumed per compression
     * call.
     */
    private static final int DIGEST_LENGTH = 20;
    private static final int BLOCK_LENGTH = 64;

    /**
     * the accumulator buffer (H0 - H4)
     */
    SHA1State state;

    /**
     * A second instance used as scratch space
     */
    private SHA1State spare;

    /**
     * Standard constructor
     */
    public Sha1Digest()
    {
        // Both state objects must exist before reset runs, since reset does nothing while state is
        // null; spare is used only by finish.
        state = new SHA1State(this);
        spare = new SHA1State(this);
        reset();
        // digest is inherited from Digest; finish writes the 20 output bytes into it.
        digest = new byte[DIGEST_LENGTH];
    }

    /**
     * Resets the digest to its initial state and clears message state.
     */
    public void reset()
    {
        // Covers a call made before the constructor has created state; in that case nothing is
        // reset.
        if (state == null)
        {
            return;
        }

        state.state[0] = INIT_H0;
        state.state[1] = INIT_H1;
        state.state[2] = INIT_H2;
        state.state[3] = INIT_H3;
        state.state[4] = INIT_H4;
        // byteCount counts bits, not bytes, because update adds len << 3. The buffer is not
        // cleared: the count alone decides where the next byte goes, and finish zeroes the padding
        // area itself.
        state.byteCount = 0;
    }

    private void processBlock(byte[] block, int offset)
    {
        // Works on the current state's arrays directly, so the chaining value in hash is updated
        // in place.
        int[] hash = state.state;
        int[] words = state.words;
        int[] schedule = state.schedule;

        // Reads 64 bytes big-endian into 16 words, so block needs at least offset + 64 bytes.
        bytesToWords(block, offset, words, 0, BLOCK_LENGTH);
        // schedule becomes the circular buffer that schedule() overwrites from step 16 on; words
        // keeps the original block words.
        System.arraycopy(words, 0, schedule, 0, 16);

        // The working variables start from the chaining value left by the previous block.
        int a = hash[0];
        int b = hash[1];
        int c = hash[2];
        int d = hash[3];
        int e = hash[4];

        // Round 1 (steps 0..19)
        e = step(a, e, ch(b, c, d), ROUND1_K, schedule[0]);
        // Rather than shifting all five variables after each step, their roles rotate. Each step
        // writes into the variable holding the oldest value and rotates another by 30, so after
        // five steps the names return to their starting roles; hence the groups of five.
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), ROUND1_K, schedule[1]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), ROUND1_K, schedule[2]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), ROUND1_K, schedule[3]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), ROUND1_K, schedule[4]);
        c = rotateLeft(30, c);

        e = step(a, e, ch(b, c, d), ROUND1_K, schedule[5]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), ROUND1_K, schedule[6]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), ROUND1_K, schedule[7]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), ROUND1_K, schedule[8]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), ROUND1_K, schedule[9]);
        c = rotateLeft(30, c);

        e = step(a, e, ch(b, c, d), ROUND1_K, schedule[10]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), ROUND1_K, schedule[11]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), ROUND1_K, schedule[12]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), ROUND1_K, schedule[13]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), ROUND1_K, schedule[14]);
        c = rotateLeft(30, c);

        e = step(a, e, ch(b, c, d), ROUND1_K, schedule[15]);
        b = rotateLeft(30, b);
        // From step 16 the message words are derived as needed; steps 0..15 read the block words
        // directly.
        d = step(e, d, ch(a, b, c), ROUND1_K, schedule(schedule, 16));
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), ROUND1_K, schedule(schedule, 17));
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), ROUND1_K, schedule(schedule, 18));
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), ROUND1_K, schedule(schedule, 19));
        c = rotateLeft(30, c);

        // Round 2 (steps 20..39)
        e = step(a, e, parity(b, c, d), ROUND2_K, schedule(schedule, 20));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), ROUND2_K, schedule(schedule, 21));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), ROUND2_K, schedule(schedule, 22));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), ROUND2_K, schedule(schedule, 23));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), ROUND2_K, schedule(schedule, 24));
        c = rotateLeft(30, c);

        e = step(a, e, parity(b, c, d), ROUND2_K, schedule(schedule, 25));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), ROUND2_K, schedule(schedule, 26));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), ROUND2_K, schedule(schedule, 27));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), ROUND2_K, schedule(schedule, 28));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), ROUND2_K, schedule(schedule, 29));
        c = rotateLeft(30, c);

        e = step(a, e, parity(b, c, d), ROUND2_K, schedule(schedule, 30));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), ROUND2_K, schedule(schedule, 31));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), ROUND2_K, schedule(schedule, 32));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), ROUND2_K, schedule(schedule, 33));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), ROUND2_K, schedule(schedule, 34));
        c = rotateLeft(30, c);

        e = step(a, e, parity(b, c, d), ROUND2_K, schedule(schedule, 35));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), ROUND2_K, schedule(schedule, 36));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), ROUND2_K, schedule(schedule, 37));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), ROUND2_K, schedule(schedule, 38));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), ROUND2_K, schedule(schedule, 39));
        c = rotateLeft(30, c);

        // Round 3 (steps 40..59)
        e = step(a, e, maj(b, c, d), ROUND3_K, schedule(schedule, 40));
        b = rotateLeft(30, b);
        d = step(e, d, maj(a, b, c), ROUND3_K, schedule(schedule, 41));
        a = rotateLeft(30, a);
        c = step(d, c, maj(e, a, b), ROUND3_K, schedule(schedule, 42));
        e = rotateLeft(30, e);
        b = step(c, b, maj(d, e, a), ROUND3_K, schedule(schedule, 43));
        d = rotateLeft(30, d);
        a = step(b, a, maj(c, d, e), ROUND3_K, schedule(schedule, 44));
        c = rotateLeft(30, c);

        e = step(a, e, maj(b, c, d), ROUND3_K, schedule(schedule, 45));
        b = rotateLeft(30, b);
        d = step(e, d, maj(a, b, c), ROUND3_K, schedule(schedule, 46));
        a = rotateLeft(30, a);
        c = step(d, c, maj(e, a, b), ROUND3_K, schedule(schedule, 47));
        e = rotateLeft(30, e);
        b = step(c, b, maj(d, e, a), ROUND3_K, schedule(schedule, 48));
        d = rotateLeft(30, d);
        a = step(b, a, maj(c, d, e), ROUND3_K, schedule(schedule, 49));
        c = rotateLeft(30, c);

        e = step(a, e, maj(b, c, d), ROUND3_K, schedule(schedule, 50));
        b = rotateLeft(30, b);
        d = step(e, d, maj(a, b, c), ROUND3_K, schedule(schedule, 51));
        a = rotateLeft(30, a);
        c = step(d, c, maj(e, a, b), ROUND3_K, schedule(schedule, 52));
        e = rotateLeft(30, e);
        b = step(c, b, maj(d, e, a), ROUND3_K, schedule(schedule, 53));
        d = rotateLeft(30, d);
        a = step(b, a, maj(c, d, e), ROUND3_K, schedule(schedule, 54));
        c = rotateLeft(30, c);

        e = step(a, e, maj(b, c, d), ROUND3_K, schedule(schedule, 55));
        b = rotateLeft(30, b);
        d = step(e, d, maj(a, b, c), ROUND3_K, schedule(schedule, 56));
        a = rotateLeft(30, a);
        c = step(d, c, maj(e, a, b), ROUND3_K, schedule(schedule, 57));
        e = rotateLeft(30, e);
        b = step(c, b, maj(d, e, a), ROUND3_K, schedule(schedule, 58));
        d = rotateLeft(30, d);
        a = step(b, a, maj(c, d, e), ROUND3_K, schedule(schedule, 59));
        c = rotateLeft(30, c);

        // Round 4 (steps 60..79)
        e = step(a, e, xorRound(b, c, d), ROUND4_K, schedule(schedule, 60));
        b = rotateLeft(30, b);
        d = step(e, d, xorRound(a, b, c), ROUND4_K, schedule(schedule, 61));
        a = rotateLeft(30, a);
        c = step(d, c, xorRound(e, a, b), ROUND4_K, schedule(schedule, 62));
        e = rotateLeft(30, e);
        b = step(c, b, xorRound(d, e, a), ROUND4_K, schedule(schedule, 63));
        d = rotateLeft(30, d);
        a = step(b, a, xorRound(c, d, e), ROUND4_K, schedule(schedule, 64));
        c = rotateLeft(30, c);

        e = step(a, e, xorRound(b, c, d), ROUND4_K, schedule(schedule, 65));
        b = rotateLeft(30, b);
        d = step(e, d, xorRound(a, b, c), ROUND4_K, schedule(schedule, 66));
        a = rotateLeft(30, a);
        c = step(d, c, xorRound(e, a, b), ROUND4_K, schedule(schedule, 67));
        e = rotateLeft(30, e);
        b = step(c, b, xorRound(d, e, a), ROUND4_K, schedule(schedule, 68));
        d = rotateLeft(30, d);
        a = step(b, a, xorRound(c, d, e), ROUND4_K, schedule(schedule, 69));
        c = rotateLeft(30, c);

        e = step(a, e, xorRound(b, c, d), ROUND4_K, schedule(schedule, 70));
        b = rotateLeft(30, b);
        d = step(e, d, xorRound(a, b, c), ROUND4_K, schedule(schedule, 71));
        a = rotateLeft(30, a);
        c = step(d, c, xorRound(e, a, b), ROUND4_K, schedule(schedule, 72));
        e = rotateLeft(30, e);
        b = step(c, b, xorRound(d, e, a), ROUND4_K, schedule(schedule, 73));
        d = rotateLeft(30, d);
        a = step(b, a, xorRound(c, d, e), ROUND4_K, schedule(schedule, 74));
        c = rotateLeft(30, c);

        e = step(a, e, xorRound(b, c, d), ROUND4_K, schedule(schedule, 75));
        b = rotateLeft(30, b);
        d = step(e, d, xorRound(a, b, c), ROUND4_K, schedule(schedule, 76));
        a = rotateLeft(30, a);
        c = step(d, c, xorRound(e, a, b), ROUND4_K, schedule(schedule, 77));
        e = rotateLeft(30, e);
        b = step(c, b, xorRound(d, e, a), ROUND4_K, schedule(schedule, 78));
        d = rotateLeft(30, d);
        a = step(b, a, xorRound(c, d, e), ROUND4_K, schedule(schedule, 79));
        c = rotateLeft(30, c);

        // Feed-forward: adding the working variables to the previous chaining value, modulo 2^32,
        // gives the chaining value for the next block.
        hash[0] += a;
        hash[1] += b;
        hash[2] += c;
        hash[3] += d;
        hash[4] += e;
    }

    public synchronized void update(byte[] in, int inOff, int len)
    {
        //
        // fill the current block
        //
        int i = 0;
        // Only the low 32 bits of the bit count are needed to find the buffer position.
        int byteCount = (int) this.state.byteCount;
        // The count grows in bits before any processing, for example by 80 when len is 10. Being a
        // long, it holds totals beyond 2^32 bits.
        this.state.byteCount += (long) len << 3;

        // The bit count divided by 8, modulo 64, is the number of bytes already waiting in the
        // buffer. After 100 bytes the count is 800, 800 >>> 3 = 100, and 100 & 63 = 36.
        if ((byteCount = ((byteCount >>> 3) & 0x3f)) != 0)
        {
            // Input that does not complete the block is only appended: with 36 bytes buffered and
            // len 10, the bytes land at positions 36..45.
            if ((byteCount + len) < BLOCK_LENGTH)
            {
                System.arraycopy(in, inOff, this.state.buffer, byteCount, len);

                return;
            }

            // Otherwise take just enough to fill the block. With 36 buffered and len 40, i = 28,
            // which leaves 12 bytes.
            i += (BLOCK_LENGTH - byteCount);

            System.arraycopy(in, inOff, this.state.buffer, byteCount, i);

            processBlock(this.state.buffer, 0);

            inOff += i;
            len -= i;

            // The remaining input now starts on a block boundary, so its leftover bytes go to
            // buffer position 0.
            byteCount = 0;
        }

        // Full blocks are hashed straight from the caller's array without going through the
        // buffer.
        while (len >= BLOCK_LENGTH)
        {
            processBlock(in, inOff);

            inOff += BLOCK_LENGTH;
            len -= BLOCK_LENGTH;
        }

        // Leftover bytes, fewer than 64, wait in the buffer; a len of 0 copies nothing.
        System.arraycopy(in, inOff, this.state.buffer, byteCount, len);
    }

    public void update(byte in)
    {
        // Same position calculation as the array form, taken from the count before it is
        // increased.
        int byteCount = (int) this.state.byteCount;
        this.state.byteCount += 8;

        byteCount = ((byteCount >>> 3) & 0x3f);
        this.state.buffer[byteCount] = in;

        // A byte stored at position 63 completes the block. The next byte goes to position 0,
        // because the count has then advanced by a whole 64 bytes.
        if (byteCount == 63)
        {
            processBlock(this.state.buffer, 0);
        }
    }

    public void finish()
    {
        //
        // save state.
        //
        this.state.copyInto(this.spare);

        //
        // pad this block
        //
        int byteCount = ((int) this.state.byteCount >>> 3) & 0x3f;

        // buffer can be up to 63 bytes pre-padding, so need min of 8 bytes for length
        int bCount = byteCount;
        // The 0x80 marker (a single 1 bit) follows the message; byteCount is at most 63, so the
        // marker always fits.
        this.state.buffer[bCount++] = (byte) 0x80;
        // available counts the bytes after the marker, from 0 to 63; the 64-bit length needs the
        // last 8 bytes of a block.
        int available = 63 - byteCount;        // bytes left in buffer
        // With 56 bytes buffered, available = 7, so this block is zero-filled and hashed and the
        // length goes into an extra block. With 55 buffered, available = 8 and the marker and
        // length share one block. With 63 buffered, available = 0 and the fill writes nothing.
        if (available < 8)
        {
            fill(this.state.buffer, bCount, available, (byte) 0);
            this.processBlock(this.state.buffer, 0);
            // Zeroes bytes 0..55 of the extra block. Bytes 56..63 keep old content, but their
            // words are replaced by the length below.
            fill(this.state.buffer, 0, 64 - 8, (byte) 0);
        }
        else
        {
            // Zeroes through byte 55, because bCount + available - 8 = byteCount + 1 + 63 -
            // byteCount - 8 = 56.
            fill(this.state.buffer, bCount, available - 8, (byte) 0);
        }

        int[] h = this.state.state;
        // Here state.words is called blocks and state.schedule is called words, the reverse of
        // processBlock's names; the arrays play the same roles.
        int[] blocks = this.state.words;
        int[] words = this.state.schedule;

        bytesToWords(this.state.buffer, 0, blocks, 0, BLOCK_LENGTH);
        // The bit count, high word then low word, replaces the last two block words, so buffer
        // bytes 56..63 never enter the computation.
        blocks[14] = (int) (this.state.byteCount >>> 32);
        blocks[15] = (int) this.state.byteCount;
        System.arraycopy(blocks, 0, words, 0, 16);

        // The 80 steps below are the same sequence as in processBlock, applied to the padded final
        // block.
        int a = h[0];
        int b = h[1];
        int c = h[2];
        int d = h[3];
        int e = h[4];

        // Round 1 (steps 0..19).
        e = step(a, e, ch(b, c, d), ROUND1_K, words[0]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), ROUND1_K, words[1]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), ROUND1_K, words[2]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), ROUND1_K, words[3]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), ROUND1_K, words[4]);
        c = rotateLeft(30, c);

        e = step(a, e, ch(b, c, d), ROUND1_K, words[5]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), ROUND1_K, words[6]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), ROUND1_K, words[7]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), ROUND1_K, words[8]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), ROUND1_K, words[9]);
        c = rotateLeft(30, c);

        e = step(a, e, ch(b, c, d), ROUND1_K, words[10]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), ROUND1_K, words[11]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), ROUND1_K, words[12]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), ROUND1_K, words[13]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), ROUND1_K, words[14]);
        c = rotateLeft(30, c);

        e = step(a, e, ch(b, c, d), ROUND1_K, words[15]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), ROUND1_K, schedule(words, 16));
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), ROUND1_K, schedule(words, 17));
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), ROUND1_K, schedule(words, 18));
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), ROUND1_K, schedule(words, 19));
        c = rotateLeft(30, c);

        // Round 2 (steps 20..39).
        e = step(a, e, parity(b, c, d), ROUND2_K, schedule(words, 20));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), ROUND2_K, schedule(words, 21));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), ROUND2_K, schedule(words, 22));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), ROUND2_K, schedule(words, 23));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), ROUND2_K, schedule(words, 24));
        c = rotateLeft(30, c);

        e = step(a, e, parity(b, c, d), ROUND2_K, schedule(words, 25));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), ROUND2_K, schedule(words, 26));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), ROUND2_K, schedule(words, 27));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), ROUND2_K, schedule(words, 28));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), ROUND2_K, schedule(words, 29));
        c = rotateLeft(30, c);

        e = step(a, e, parity(b, c, d), ROUND2_K, schedule(words, 30));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), ROUND2_K, schedule(words, 31));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), ROUND2_K, schedule(words, 32));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), ROUND2_K, schedule(words, 33));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), ROUND2_K, schedule(words, 34));
        c = rotateLeft(30, c);

        e = step(a, e, parity(b, c, d), ROUND2_K, schedule(words, 35));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), ROUND2_K, schedule(words, 36));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), ROUND2_K, schedule(words, 37));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), ROUND2_K, schedule(words, 38));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), ROUND2_K, schedule(words, 39));
        c = rotateLeft(30, c);

        // Round 3 (steps 40..59).
        e = step(a, e, maj(b, c, d), ROUND3_K, schedule(words, 40));
        b = rotateLeft(30, b);
        d = step(e, d, maj(a, b, c), ROUND3_K, schedule(words, 41));
        a = rotateLeft(30, a);
        c = step(d, c, maj(e, a, b), ROUND3_K, schedule(words, 42));
        e = rotateLeft(30, e);
        b = step(c, b, maj(d, e, a), ROUND3_K, schedule(words, 43));
        d = rotateLeft(30, d);
        a = step(b, a, maj(c, d, e), ROUND3_K, schedule(words, 44));
        c = rotateLeft(30, c);

        e = step(a, e, maj(b, c, d), ROUND3_K, schedule(words, 45));
        b = rotateLeft(30, b);
        d = step(e, d, maj(a, b, c), ROUND3_K, schedule(words, 46));
        a = rotateLeft(30, a);
        c = step(d, c, maj(e, a, b), ROUND3_K, schedule(words, 47));
        e = rotateLeft(30, e);
        b = step(c, b, maj(d, e, a), ROUND3_K, schedule(words, 48));
        d = rotateLeft(30, d);
        a = step(b, a, maj(c, d, e), ROUND3_K, schedule(words, 49));
        c = rotateLeft(30, c);

        e = step(a, e, maj(b, c, d), ROUND3_K, schedule(words, 50));
        b = rotateLeft(30, b);
        d = step(e, d, maj(a, b, c), ROUND3_K, schedule(words, 51));
        a = rotateLeft(30, a);
        c = step(d, c, maj(e, a, b), ROUND3_K, schedule(words, 52));
        e = rotateLeft(30, e);
        b = step(c, b, maj(d, e, a), ROUND3_K, schedule(words, 53));
        d = rotateLeft(30, d);
        a = step(b, a, maj(c, d, e), ROUND3_K, schedule(words, 54));
        c = rotateLeft(30, c);

        e = step(a, e, maj(b, c, d), ROUND3_K, schedule(words, 55));
        b = rotateLeft(30, b);
        d = step(e, d, maj(a, b, c), ROUND3_K, schedule(words, 56));
        a = rotateLeft(30, a);
        c = step(d, c, maj(e, a, b), ROUND3_K, schedule(words, 57));
        e = rotateLeft(30, e);
        b = step(c, b, maj(d, e, a), ROUND3_K, schedule(words, 58));
        d = rotateLeft(30, d);
        a = step(b, a, maj(c, d, e), ROUND3_K, schedule(words, 59));
        c = rotateLeft(30, c);

        // Round 4 (steps 60..79).
        e = step(a, e, xorRound(b, c, d), ROUND4_K, schedule(words, 60));
        b = rotateLeft(30, b);
        d = step(e, d, xorRound(a, b, c), ROUND4_K, schedule(words, 61));
        a = rotateLeft(30, a);
        c = step(d, c, xorRound(e, a, b), ROUND4_K, schedule(words, 62));
        e = rotateLeft(30, e);
        b = step(c, b, xorRound(d, e, a), ROUND4_K, schedule(words, 63));
        d = rotateLeft(30, d);
        a = step(b, a, xorRound(c, d, e), ROUND4_K, schedule(words, 64));
        c = rotateLeft(30, c);

        e = step(a, e, xorRound(b, c, d), ROUND4_K, schedule(words, 65));
        b = rotateLeft(30, b);
        d = step(e, d, xorRound(a, b, c), ROUND4_K, schedule(words, 66));
        a = rotateLeft(30, a);
        c = step(d, c, xorRound(e, a, b), ROUND4_K, schedule(words, 67));
        e = rotateLeft(30, e);
        b = step(c, b, xorRound(d, e, a), ROUND4_K, schedule(words, 68));
        d = rotateLeft(30, d);
        a = step(b, a, xorRound(c, d, e), ROUND4_K, schedule(words, 69));
        c = rotateLeft(30, c);

        e = step(a, e, xorRound(b, c, d), ROUND4_K, schedule(words, 70));
        b = rotateLeft(30, b);
        d = step(e, d, xorRound(a, b, c), ROUND4_K, schedule(words, 71));
        a = rotateLeft(30, a);
        c = step(d, c, xorRound(e, a, b), ROUND4_K, schedule(words, 72));
        e = rotateLeft(30, e);
        b = step(c, b, xorRound(d, e, a), ROUND4_K, schedule(words, 73));
        d = rotateLeft(30, d);
        a = step(b, a, xorRound(c, d, e), ROUND4_K, schedule(words, 74));
        c = rotateLeft(30, c);

        e = step(a, e, xorRound(b, c, d), ROUND4_K, schedule(words, 75));
        b = rotateLeft(30, b);
        d = step(e, d, xorRound(a, b, c), ROUND4_K, schedule(words, 76));
        a = rotateLeft(30, a);
        c = step(d, c, xorRound(e, a, b), ROUND4_K, schedule(words, 77));
        e = rotateLeft(30, e);
        b = step(c, b, xorRound(d, e, a), ROUND4_K, schedule(words, 78));
        d = rotateLeft(30, d);
        a = step(b, a, xorRound(c, d, e), ROUND4_K, schedule(words, 79));
        c = rotateLeft(30, c);

        // After this final feed-forward, the chaining value in state is the digest.
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;

        //
        // write out the hash, then go back to the state saved before padding.
        //
        wordsToBytes(this.state.state, 0, this.digest, 0, DIGEST_LENGTH);

        // Swapping makes spare, saved before padding, the current state again. Later update calls
        // therefore extend the same message, and another finish pads it afresh; the padded object
        // becomes scratch for the next finish.
        SHA1State tmp = this.state;
        this.state = this.spare;
        this.spare = tmp;
    }

    public String getAlgorithmName()
    {
        // The name reported is "SHA", without a trailing 1.
        return "SHA";
    }

    public Object clone()
    {
        // The new instance's constructor gives it its own spare; only state and the digest bytes
        // come from this object.
        Sha1Digest digest = new Sha1Digest();

        digest.state = (SHA1State) this.state.clone();
        digest.digest = new byte[DIGEST_LENGTH];
        // The last output is copied into a newly allocated array, so a later finish on either
        // object leaves the other's bytes unchanged.
        System.arraycopy(this.digest, 0, digest.digest, 0, DIGEST_LENGTH);

        return digest;
    }

    /**
     * Packs each group of four bytes big-endian into one int, using & 0xff to stop sign extension
     * of negative bytes. Bytes 0x01 0x02 0x03 0x04 give 0x01020304. Each pass reads four bytes, so
     * the callers' length of 64 yields 16 words.
     */
    private static void bytesToWords(byte[] bytes, int offset, int[] out, int outOffset, int length)
    {
        int position = outOffset;

        for (int i = offset; i < offset + length; i += 4)
        {
            out[position++] = (bytes[i] & 0xff) << 24
                    | (bytes[i + 1] & 0xff) << 16
                    | (bytes[i + 2] & 0xff) << 8
                    | (bytes[i + 3] & 0xff);
        }
    }

    private static void wordsToBytes(int[] words, int offset, byte[] out, int outOffset, int length)
    {
        int position = outOffset;
        // length is in bytes, so 20 >> 2 gives 5 words. Each word is written most significant byte
        // first, and the byte cast keeps the low 8 bits of each shift.
        int count = length >> 2;
        for (int i = 0; i < count; i++)
        {
            int value = words[offset + i];
            out[position++] = (byte) (value >> 24);
            out[position++] = (byte) (value >> 16);
            out[position++] = (byte) (value >> 8);
            out[position++] = (byte) value;
        }
    }

    private static void fill(byte[] bytes, int offset, int length, byte value)
    {
        // A length of zero writes nothing, as when finish pads a buffer that already held 63
        // bytes.
        int end = offset + length;
        for (int i = offset; i < end; i++)
        {
            bytes[i] = value;
        }
    }

    protected DigestState saveState()
    {
        // Returns the live state object, not a snapshot, so later update calls change it; finish
        // also swaps which object this.state refers to.
        return state;
    }

    protected void restoreState(DigestState savedState)
    {
        // Loads savedState into the object currently held as state instead of replacing the
        // reference, so state and spare stay distinct objects.
        savedState.copyInto(this.state);
    }
}
