package app.tls;

/**
 * SSL record content types.
 */
final class ContentType
{
    static final int CHANGE_CIPHER_SPEC = 20;
    static final int ALERT = 21;
    static final int HANDSHAKE = 22;
    static final int APPLICATION_DATA = 23;

    private ContentType()
    {
    }
}
