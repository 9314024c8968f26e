package app;

/**
 * Defines an abstract one-shot hashing interface whose methods may throw CryptoException.
 */
public abstract class Digest2 {
    public Digest2() {
    }

    public abstract String getAlgorithmName();

    public abstract byte[] digest(byte[] data, int offset) throws CryptoException;

    public abstract byte[] digest(byte[] data) throws CryptoException;
}
