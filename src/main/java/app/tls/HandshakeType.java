package app.tls;

/**
 * SSL handshake message types.
 */
final class HandshakeType
{
    static final int HELLO_REQUEST = 0;
    static final int CLIENT_HELLO = 1;
    static final int SERVER_HELLO = 2;
    static final int CERTIFICATE = 11;
    static final int SERVER_KEY_EXCHANGE = 12;
    static final int CERTIFICATE_REQUEST = 13;
    static final int SERVER_HELLO_DONE = 14;
    static final int CERTIFICATE_VERIFY = 15;
    static final int CLIENT_KEY_EXCHANGE = 16;
    static final int FINISHED = 20;

    private HandshakeType()
    {
    }

    static String getName(int type)
    {
        switch (type)
        {
        case HELLO_REQUEST: return "hello_request";
        case CLIENT_HELLO: return "client_hello";
        case SERVER_HELLO: return "server_hello";
        case CERTIFICATE: return "certificate";
        case SERVER_KEY_EXCHANGE: return "server_key_exchange";
        case CERTIFICATE_REQUEST: return "certificate_request";
        case SERVER_HELLO_DONE: return "server_hello_done";
        case CERTIFICATE_VERIFY: return "certificate_verify";
        case CLIENT_KEY_EXCHANGE: return "client_key_exchange";
        case FINISHED: return "finished";
        default: return "unknown(" + type + ")";
        }
    }
}
