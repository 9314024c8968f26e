/*
 * Holds the running position for Sha1Digest: five chaining words, two sixteen-word arrays, a
 * 64-byte buffer and a byte count. clone creates a fresh state and fills it through copyInto.
 */
package app;

class SHA1State extends DigestState{
    private final Sha1Digest engine;
    /**
     * DIGEST_LENGTH equals the byte size of the five chaining words, and BYTE_LENGTH equals the
     * buffer size.
     */
    public static final int DIGEST_LENGTH = 20;
    public static final int BYTE_LENGTH = 64;
    int[] state;
    int[] words;
    int[] schedule;
    byte[] buffer;
    long byteCount;

    SHA1State(Sha1Digest engine) {
        super(engine);
        this.engine = engine;
        this.state = new int[5];
        this.words = new int[16];
        this.schedule = new int[16];
        this.buffer = new byte[64];
    }

    public Object clone() {
        SHA1State copy = new SHA1State(this.engine);
        this.copyInto(copy);
        return copy;
    }

    /**
     * Requires exactly the same class. Copies byteCount, buffer and chaining words using this
     * object's array lengths, which the constructor makes equal for every instance, and leaves
     * words and schedule untouched.
     */
    public void copyInto(DigestState target) {
        if (this.getClass() != target.getClass()) {
            throw new IllegalArgumentException("SHAState required");
        } else {
            ((SHA1State)target).byteCount = this.byteCount;
            System.arraycopy(this.buffer, 0, ((SHA1State)target).buffer, 0, this.buffer.length);
            System.arraycopy(this.state, 0, ((SHA1State)target).state, 0, this.state.length);
        }
    }
}
