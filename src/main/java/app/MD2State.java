/*
 * Holds MD2's running position: a 16-byte checksum, a 16-byte state, a 16-byte input buffer and a
 * count of buffered bytes. clone makes an independent copy of all of it, while copyInto always
 * throws.
 */
package app;

class MD2State extends DigestState {
    private final MD2Digest engine;
    public byte[] checksum;
    public byte[] state;
    public int count;
    public byte[] buffer;

    /**
     * Copies count and all three arrays into the fresh arrays made by the constructor.
     */
    public Object clone() {
        MD2State copy = new MD2State(this.engine);
        copy.count = this.count;
        System.arraycopy(this.checksum, 0, copy.checksum, 0, 16);
        System.arraycopy(this.state, 0, copy.state, 0, 16);
        System.arraycopy(this.buffer, 0, copy.buffer, 0, 16);
        return copy;
    }

    public void copyInto(DigestState target) {
        throw new RuntimeException("Method not supported in this class.");
    }

    public MD2State(MD2Digest engine) {
        super(engine);
        this.engine = engine;
        this.checksum = new byte[16];
        this.state = new byte[16];
        // Java already zeroes new arrays, so checksum, state, buffer and count all start at zero.
        TlsUtils.fill(this.checksum, (byte)0);
        TlsUtils.fill(this.state, (byte)0);
        this.count = 0;
        this.buffer = new byte[16];
    }
}
