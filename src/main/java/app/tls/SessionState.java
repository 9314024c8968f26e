package app.tls;

import java.io.Serializable;

import app.TlsUtils;

/**
 * A class containing working information about a TLS session.
 */
public class SessionState implements Serializable
{
    static final long serialVersionUID = 2937575871125968379L;
    
    /**
     * The repeatable Session ID for this session.
     */
    public SessionId sessionId;
    
    /**
     * The certificate presented by the other party.
     */
    public Certificate peerCertificate;
    
    /**
     * The cipher suite selected for this session.
     */
    public short cipherSuite;
    
    /**
     * The master secret for this session.
     */
    public byte[] masterSecret;
    
    public String toString()
    {
        String result = "sessionID = " + sessionId + ", ";
        result += ("peerCertificate = " + peerCertificate + ", ");
        result += ("cipherSuite = " + Integer.toString(cipherSuite, 16) + ", ");
        result += ("masterSecret = " + TlsUtils.toHexString(masterSecret));
        return result;
    }
}
