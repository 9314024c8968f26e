package app;

/**
 * A padding scheme for block ciphers: pad fills data up to whole blocks, unpad takes the padding off.
 */
public abstract class Digest2 {
    public Digest2() {
    }

    public abstract String getAlgorithmName();

    public abstract byte[] pad(byte[] data, int blockSize) throws CryptoException;

    public abstract byte[] unpad(byte[] data) throws CryptoException;
}
