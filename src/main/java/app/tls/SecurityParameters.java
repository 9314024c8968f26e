package app.tls;

import java.math.BigInteger;
import java.util.Hashtable;

import app.DistinguishedName;
import app.RandomSource;
import app.RsaPrivateCrtKey;

/**
 * A set of security parameters to apply to a TlsSocket.
 */
public class SecurityParameters 
{
    /**
     * A cipher suite.
     */
    public static final short   SUITE_NULL_WITH_NULL_NULL = 0;
    public static final short   SUITE_RSA_NULL_MD5 = 1;
    public static final short   SUITE_RSA_NULL_SHA = 2;
    public static final short   SUITE_RSA_EXPORT_RC4_40_MD5 = 3;
    public static final short   SUITE_RSA_RC4_128_MD5 = 4;
    public static final short   SUITE_RSA_RC4_128_SHA = 5;
    public static final short   SUITE_RSA_EXPORT_DES40_SHA = 8;
    public static final short   SUITE_RSA_DES_SHA = 9;
    public static final short   SUITE_RSA_3DES_SHA = 10;
    public static final short   SUITE_DHE_DSS_EXPORT_DES40_SHA = 17;
    public static final short   SUITE_DHE_DSS_DES_SHA = 18;
    public static final short   SUITE_DHE_DSS_3DES_SHA = 19;
    public static final short   SUITE_DHE_RSA_EXPORT_DES40_SHA = 20;
    public static final short   SUITE_DHE_RSA_DES_SHA = 21;
    public static final short   SUITE_DHE_RSA_3DES_SHA = 22;
    public static final short   SUITE_DH_ANON_EXPORT_RC4_40_MD5 = 23;
    public static final short   SUITE_DH_ANON_RC4_128_MD5 = 24;
    public static final short   SUITE_DH_ANON_EXPORT_DES40_SHA = 25;
    public static final short   SUITE_DH_ANON_DES_SHA = 26;
    public static final short   SUITE_DH_ANON_3DES_SHA = 27;
    
    /**
     * Certificate types.
     */
    public static final int     CERT_TYPE_RSA_SIGN = 1;
    public static final int     CERT_TYPE_DSS_SIGN = 2;
    public static final int     CERT_TYPE_RSA_FIXED_DH = 3;
    public static final int     CERT_TYPE_DSS_FIXED_DH = 4;
    public static final int     CERT_TYPE_RSA_EPHEMERAL_DH = 5;
    public static final int     CERT_TYPE_DSS_EPHEMERAL_DH = 6;
    
    /**
     * Hash algorithm lengths.
     */
    public static final int     SHA1_DIGEST_LENGTH = 20;
    
    boolean                     serverMode = false;
    boolean                     sslv2Hello = true;
    boolean                     clientAuthRequired = false;
    boolean                     sessionTicketEnabled = false;
    short[]                     cipherSuites = new short[] {
                                    SecurityParameters.SUITE_DHE_DSS_3DES_SHA,
                                    SecurityParameters.SUITE_DHE_DSS_DES_SHA,
                                    SecurityParameters.SUITE_DH_ANON_DES_SHA,
                                    SecurityParameters.SUITE_DH_ANON_3DES_SHA
                                };
    short[]                     supportedCipherSuites = new short[] {
                                    SecurityParameters.SUITE_RSA_DES_SHA,
                                    SecurityParameters.SUITE_RSA_EXPORT_DES40_SHA,
                                    SecurityParameters.SUITE_RSA_3DES_SHA,
                                    SecurityParameters.SUITE_RSA_RC4_128_SHA,
                                    SecurityParameters.SUITE_RSA_RC4_128_MD5,
                                    SecurityParameters.SUITE_RSA_EXPORT_RC4_40_MD5,
                                    SecurityParameters.SUITE_RSA_NULL_SHA,
                                    SecurityParameters.SUITE_RSA_NULL_MD5,
                                    SecurityParameters.SUITE_DHE_RSA_3DES_SHA,
                                    SecurityParameters.SUITE_DHE_RSA_DES_SHA,
                                    SecurityParameters.SUITE_DHE_RSA_EXPORT_DES40_SHA,
                                    SecurityParameters.SUITE_DHE_DSS_3DES_SHA,
                                    SecurityParameters.SUITE_DHE_DSS_DES_SHA,
                                    SecurityParameters.SUITE_DHE_DSS_EXPORT_DES40_SHA,
                                    SecurityParameters.SUITE_DH_ANON_RC4_128_MD5,
                                    SecurityParameters.SUITE_DH_ANON_3DES_SHA,
                                    SecurityParameters.SUITE_DH_ANON_DES_SHA,
                                    SecurityParameters.SUITE_DH_ANON_EXPORT_DES40_SHA,
                                    SecurityParameters.SUITE_DH_ANON_EXPORT_RC4_40_MD5
                                };
    Certificate                 localCertificate;
    Certificate                 dsaCertificate;
    Certificate                 remoteCertificate;
    byte[][]                    certificateList = null;
    CertificateVerifier         certificateVerifier = new CertificateVerifier();
    DistinguishedName[]         certificateAuthorities;
    byte[]                      certificateTypes = new byte[] { 0x01, 0x02 };
    
    BigInteger                  dhPrime = new BigInteger("120643146720241146742674304125842117998143805514448411061865279761243058990649481072105630130828388727635875191903594522667236243814198374174583764874551505977117158828808948871254284977481256982921449561013872693509294426425418748315498252459326106907106292694972398318898182271154478282562159489207828934059");
    BigInteger                  dhGenerator = BigInteger.valueOf(4);
    
    Hashtable                   sessionCache;
    boolean                     useSessionCache = false;
    SessionState                resumedSession;
    
    RandomSource                randomSource;
    RsaPrivateCrtKey            tempRsaKey;
    
    private boolean             closeWithoutNotify = false;
    
    /**
     * Blank default constructor.
     */
    public SecurityParameters()
    {
    }
    
    /**
     * Set to true if being used in server mode, false if otherwise.
     * 
     * @param   serverMode true if being used in server mode.
     */
    public void setServerMode(
        boolean         serverMode)
    {
        this.serverMode = serverMode;
    }
    
    /**
     * Returns true if being used in server mode.
     * 
     * @return  true if being used in server mode.
     */
    public boolean getServerMode()
    {
        return serverMode;
    }
    
    /**
     * Set the local certificate to present. This will determine which 
     * cipher suites support be provided.
     * 
     * @param certificate The certificate to present.
     */
    public void setLocalCertificate(
        Certificate     certificate)
    {
        this.localCertificate = certificate;
        
        // Cull the cipher suite list to suit the certificate
        short[] all = this.supportedCipherSuites;
        int count = 0;
        for (int i = 0; i < all.length; i++)
            if (new CipherSuite(all[i]).supportsCertificate(certificate))
                count++;
            
        this.supportedCipherSuites = new short[count];
        int pos = 0;
        for (int i = 0; i < all.length; i++)
            if (new CipherSuite(all[i]).supportsCertificate(certificate))
                this.supportedCipherSuites[pos++] = all[i];
    }
    
    public void setCertificates(
        Certificate     rsaCertificate,
        Certificate     dsaCertificate)
    {
        if (!rsaCertificate.getPublicKey().algorithm().equals("RSA"))
            throw new IllegalArgumentException("The first argument has to be an RSA certificate");
        if (!dsaCertificate.getPublicKey().algorithm().equals("DSA"))
            throw new IllegalArgumentException("The second argument has to be a DSA certificate");
        
        this.localCertificate = rsaCertificate;
        this.dsaCertificate = dsaCertificate;
    }

    /**
     * Get the current local certificate to be presented.
     * 
     * @return  The local certificate.
     */
    public Certificate getLocalCertificate()
    {
        return localCertificate;
    }
    
    public Certificate getDsaCertificate()
    {
        return dsaCertificate;
    }

    /**
     * Set the certificate to verify presented by the remote host.
     * 
     * @param certificate The certificate to verify.
     */
    public void setRemoteCertificate(
        Certificate     certificate)
    {
        this.remoteCertificate = certificate;
    }
    
    /**
     * Get the current certificate presented by the remote host.
     * 
     * @return  The remote certificate for verification.
     */
    public Certificate getRemoteCertificate()
    {
        return remoteCertificate;
    }
    
    /**
     * Set the cipher suites to propose, in approximate order of preference.
     * 
     * @param   suites A list of cipher suite values, in approximate order of 
     *          preference.
     */
    public void setCipherSuites(
        short[]     suites)
    {
        this.cipherSuites = suites;
    }
    
    /**
     * Get the proposed cipher suites to propose, in approximate order of 
     * preference.
     * 
     * @return  A list of cipher suite values, in approximate order of 
     *          preference.
     */
    public short[] getCipherSuites()
    {
        return cipherSuites;
    }
    
    /**
     * Set the total list of cipher suites supported.
     * 
     * @param   supported A list of cipher suite values, in approximate order of 
     *          preference.
     */
    public void setSupportedCipherSuites(
        short[]     supported)
    {
        this.supportedCipherSuites = supported;
    }
    
    /**
     * Get the supported cipher suites, in approximate order of preference.
     * 
     * @return  A list of supported cipher suite values, in approximate order of 
     *          preference.
     */
    public short[] getSupportedCipherSuites()
    {
        return supportedCipherSuites;
    }
    
    /**
     * Sets whether a client without a session to resume starts with an
     * SSL 2.0-format ClientHello.
     * 
     * @param sslv2Hello true to send an SSL 2.0-format ClientHello.
     */
    public void setSslv2Hello(
        boolean         sslv2Hello)
    {
        this.sslv2Hello = sslv2Hello;
    }
    
    /**
     * Gets whether a client starts with an SSL 2.0-format ClientHello.
     * 
     * @return  true if an SSL 2.0-format ClientHello is sent.
     */
    public boolean getSslv2Hello()
    {
        return this.sslv2Hello;
    }
    
    /**
     * Sets whether client authentication is required.
     * 
     * @param required true to authenticate clients, false otherwise.
     */
    public void setClientAuthRequired(
        boolean         required)
    {
        this.clientAuthRequired = required;
    }
    
    /**
     * Gets the current client authentication setting.
     * 
     * @return  required true if client authentication required, false otherwise.
     */
    public boolean getClientAuthRequired()
    {
        return this.clientAuthRequired;
    }
    
    /**
     * Sets whether session tickets should be used. Enabling this also makes
     * client authentication required.
     * 
     * @param enabled true if session tickets should be used, false otherwise.
     */
    public void setSessionTicketEnabled(
        boolean         enabled)
    {
        this.sessionTicketEnabled = enabled;
        if (this.sessionTicketEnabled)
            this.clientAuthRequired = true;
    }
    
    /**
     * Gets whether session tickets are used.
     * 
     * @return  true if session tickets should be used, false otherwise.
     */
    public boolean getSessionTicketEnabled()
    {
        return this.sessionTicketEnabled;
    }
    
    /**
     * Set the list of allowed certificates.
     * 
     * @param   certificateList The list of allowed certificate hashes, or  
     * null if not required, or the list is unknown.
     */
    public void setCertificateList(
        byte[][]  certificateList)
    {
        this.certificateList = certificateList;
    }
    
    /**
     * Get the list of allowed certificates.
     * 
     * @return  The list of allowed certificates, or null if not required, or 
     * the list is unknown.
     */
    public byte[][] getCertificateList()
    {
        return this.certificateList;
    }
    
    /**
     * Sets the certificate authorities a server names in its CertificateRequest.
     * 
     * @param   authorities The distinguished names of the accepted authorities.
     */
    public void setCertificateAuthorities(
        DistinguishedName[]   authorities)
    {
        this.certificateAuthorities = authorities;
    }
    
    /**
     * Gets the certificate authorities a server names in its CertificateRequest.
     * 
     * @return  The distinguished names of the accepted authorities.
     */
    public DistinguishedName[] getCertificateAuthorities()
    {
        return this.certificateAuthorities;
    }
    
    /**
     * Sets the certificate verifier. Applications should implement an 
     * appropriate policy here for checking certificates are valid according
     * to their requirements.
     * 
     * @param   verifier The new certificate verifier.
     */
    public void setCertificateVerifier(
        CertificateVerifier   verifier)
    {
        this.certificateVerifier = verifier;
    }
    
    /**
     * Gets the certificate verifier.
     * 
     * @return  The certificate verifier.
     */
    public CertificateVerifier getCertificateVerifier(
        CertificateVerifier   verifier)
    {
        return this.certificateVerifier;
    }
    
    /**
     * Sets the certificate types a server asks for in its CertificateRequest.
     * 
     * @param   types An array of certificate types (CERT_TYPE_*).
     */
    public void setCertificateTypes(
        byte[]          types)
    {
        this.certificateTypes = types;
    }
    
    /**
     * Gets the certificate types a server asks for in its CertificateRequest.
     * 
     * @return  An array of certificate types (CERT_TYPE_*).
     */
    public byte[] getCertificateTypes()
    {
        return this.certificateTypes;
    }
    
    /**
     * Sets the large safe prime to use for DH key agreement.
     * 
     * @param   prime A large prime.
     */
    public void setDhPrime(
        BigInteger      prime)
    {
        this.dhPrime = prime;
    }
    
    /**
     * Gets the large safe prime used for DH key agreement. 
     * 
     * @return  A large prime.
     */
    public BigInteger getDhPrime()
    {
        return this.dhPrime;
    }
    
    /**
     * Sets the generator for DH key agreement.
     * 
     * @param   generator The encryption generator. Defaults to 4.
     */
    public void setDhGenerator(
        BigInteger      generator)
    {
        this.dhGenerator = generator;
    }
    
    /**
     * Gets the generator for DH key agreement.
     * 
     * @return  The encryption generator. Defaults to 4.
     */
    public BigInteger getDhGenerator()
    {
        return this.dhGenerator;
    }
    
    /**
     * Sets the session caching hashtable.
     * 
     * @param   sessionCache A hashtable of SessionState elements.
     */
    public void setSessionCache(
        Hashtable       sessionCache)
    {
        this.sessionCache = sessionCache;
    }
    
    /**
     * Gets the session caching hashtable, if any.
     * 
     * @return  A hashtable of SessionState elements.
     */
    public Hashtable getSessionCache()
    {
        return this.sessionCache;
    }
    
    /**
     * Sets whether or not to use a session cache. If true, a server socket
     * creates a blank hashtable as session cache unless one is already set.
     * 
     * @param   useSessionCache true if a session cache is to be used.
     */
    public void setUseSessionCache(
        boolean         useSessionCache)
    {
        this.useSessionCache = useSessionCache;
    }
    
    /**
     * Tests whether or not to use a session cache.
     * 
     * @return  true if a session cache is to be used.
     */
    public boolean getUseSessionCache()
    {
        return this.useSessionCache;
    }
    
    /**
     * Sets the session to be resumed, if any. Subsequent cipher suite 
     * negotiations will be limited to that used during the initial session so
     * that the session can be resumed.
     * 
     * @param   session The session to pick up.
     */
    public void setResumedSession(
        SessionState    session)
    {
        this.resumedSession = session;
        
        this.cipherSuites = new short[1];
        this.cipherSuites[0] = resumedSession.cipherSuite;
    }
    
    /**
     * Gets the session to be resumed, if any.
     * 
     * @return  The session to pick up.
     */
    public SessionState getResumedSession()
    {
        return this.resumedSession;
    }
    
    /**
     * Sets the source of initial randomness.
     * 
     * @param   randomSource The source of randomness to be used.
     */
    public void setRandomSource(
        RandomSource    randomSource)
    {
        this.randomSource = randomSource;
    }
    
    /**
     * Gets the source of initial randomness.
     * 
     * @return  The source of randomness being used.
     */
    public RandomSource getRandomSource()
    {
        return this.randomSource;
    }
    
    /**
     * Sets the temporary RSA key a server sends in a ServerKeyExchange of an
     * RSA suite and decrypts the pre-master secret with.
     * 
     * @param   tempRsaKey The temporary RSA key, or null for none.
     */
    public void setTempRsaKey(
        RsaPrivateCrtKey    tempRsaKey)
    {
        this.tempRsaKey = tempRsaKey;
    }
    
    /**
     * Gets the temporary RSA key a server sends in a ServerKeyExchange.
     * 
     * @return  The temporary RSA key, or null if none.
     */
    public RsaPrivateCrtKey getTempRsaKey()
    {
        return this.tempRsaKey;
    }
    
    /**
     * Sets whether the peer may end the input without a close_notify outside a
     * handshake; the socket then counts as closed instead of failing.
     * 
     * @param   closeWithoutNotify true to accept such an end of input.
     */
    public void setCloseWithoutNotify(
        boolean         closeWithoutNotify)
    {
        this.closeWithoutNotify = closeWithoutNotify;
    }
    
    /**
     * Tests whether the peer may end the input without a close_notify.
     * 
     * @return  true if such an end of input is accepted.
     */
    public boolean getCloseWithoutNotify()
    {
        return this.closeWithoutNotify;
    }
}
