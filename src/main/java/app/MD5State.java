/*
 * Holds MD5's running position: bit count, buffer offset, a 64-byte buffer, a sixteen-word scratch
 * array x and four chaining words. clone builds a fresh state and fills it through copyInto, which
 * MD5Digest also uses to save and restore.
 */
package app;

class MD5State extends DigestState {
    private final MD5Digest engine;
    public long byteCount;
    public int bufferOffset;
    public byte[] buffer;
    public int[] x;
    public int[] state;

    public Object clone() {
        MD5State copy = new MD5State(this.engine);
        this.copyInto(copy);
        return copy;
    }

    public void copyInto(DigestState target) {
        // Requires exactly the same class. Copies the count, offset, buffer and chaining words but
        // not x, which is rebuilt from the buffer before every block.
        if (this.getClass() != target.getClass()) {
            throw new IllegalArgumentException("MD5State required");
        } else {
            ((MD5State)target).byteCount = this.byteCount;
            ((MD5State)target).bufferOffset = this.bufferOffset;
            System.arraycopy(this.buffer, 0, ((MD5State)target).buffer, 0, 64);
            System.arraycopy(this.state, 0, ((MD5State)target).state, 0, 4);
        }
    }

    MD5State(MD5Digest engine) {
        super(engine);
        this.engine = engine;
        this.buffer = new byte[64];
        this.x = new int[16];
        this.state = new int[4];
    }
}
