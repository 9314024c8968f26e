package app;

/**
 * A public key of a certificate (RsaPublicKey, DsaPublicKey).
 */
public interface PublicKeyHolder extends EncodedKey
{
}
