package app.tls;

/**
 * A default implementation of a certificate verifier that verifies the full 
 * certificate chain, with optional check against the global certificate list.
 */
public class CertificateVerifier
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_BAD_CERTIFICATE = 1;
    public static final int RESULT_UNSUPPORTED = 2;
    public static final int RESULT_REVOKED = 3;
    public static final int RESULT_EXPIRED = 4;
    public static final int RESULT_UNKNOWN_CA = 5;
    
    private boolean checkCertificates;
    
    /**
     * Create a default certificate verifier that verifies certificates against
     * the global certificate list.
     */
    public CertificateVerifier()
    {
        this(true);
    }
    
    /**
     * Create a certificate verifier
     * 
     * @param   checkCertificates true if the list of allowed certificates is 
     *          checked, false if it is not relevant.
     */
    public CertificateVerifier(
        boolean     checkCertificates)
    {
        this.checkCertificates = checkCertificates;
    }
    
    /**
     * Verify the given certificate chain.
     * 
     * @param   fromClient true if the chain came from a client (this side is
     *          the server), false if it came from a server.
     * @param   chain The certificate chain presented.
     * @param   handler The socket handler that initiated the validation 
     *          request.
     * @return  One of:<ul>
     *          <li>CertificateVerifier.RESULT_OK</li>
     *          <li>CertificateVerifier.RESULT_BAD_CERTIFICATE</li>
     *          <li>CertificateVerifier.RESULT_UNSUPPORTED</li>
     *          <li>CertificateVerifier.RESULT_REVOKED</li>
     *          <li>CertificateVerifier.RESULT_EXPIRED</li>
     *          <li>CertificateVerifier.RESULT_UNKNOWN_CA</li>
     *          </ul>
     */
    public int verify(
        boolean                 fromClient,
        Certificate             chain,
        TlsSocket               handler)
    {
        for (int i = 0; i < chain.certificates.size(); i++)
        {
            app.ValidationStep step = (app.ValidationStep)
                chain.certificates.elementAt(i);
            if (i != chain.certificates.size() - 1)
                step.setIssuer((app.ValidationStep)chain.
                    certificates.elementAt(i + 1));
            else
                step.setIssuer(null);
            
            try
            {
                if (!step.verify())
                {
                    if (!step.isDateValid())
                        return RESULT_EXPIRED;
                    else
                        return RESULT_BAD_CERTIFICATE;
                }
            }
            catch (app.CertificateException ex)
            {
                return RESULT_BAD_CERTIFICATE;
            }
        }
        
        //  Check against list; an empty chain is legal only from a client without a certificate
        if (chain.certificates.size() == 0 ? checkCertificates || !fromClient
            : checkCertificates && !chain.matchesAnyHash(handler.getOptions().getCertificateList()))
            return RESULT_BAD_CERTIFICATE;
        else
            return RESULT_OK;
    }
}
