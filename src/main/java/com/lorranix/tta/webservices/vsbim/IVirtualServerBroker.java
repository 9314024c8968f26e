package com.lorranix.tta.webservices.vsbim;

import java.util.List;
import java.util.Map;

/**
 * <p>An API which needs to be implemented by any SGDBroker Plugin implementation.</p>
 */
public interface IVirtualServerBroker {
    
    /**
     * Lifetime a broker instance is meant to have, as reported by getScope.
     */
    public enum Scope { APPLICATION, SESSION, REQUEST }

    /**
     * Key names looked up in the property maps; PARAMS is read by UserDefinedSGDBroker.initialise.
     */
    public final static String DOMAIN = "domain";
    public final static String CONNECTION_PROTOCOL = "connectionProtocol";
    public final static String VSB_USERNAME = "vsbUsername";
    public final static String SGD_IDENTITY = "sgdIdentity";
    public final static String VSB_PASSWORD = "vsbPassword";
    public final static String VSB_DOMAIN = "vsbDomain";
    public final static String PARAMS = "params";
    public final static String APP_NAME = "appName";
    /**
     * Map key for the default entry of getCandidateServers.
     */
    public final static String DEFAULT_TYPE = "DEFAULT";

    /**
     * Identity prefixes, each ending in a slash.
     */
    public final static String SGD_IDENTITY_PREFIX_AD = ".../_service/sco/tta/ldapcache/";
    public final static String SGD_IDENTITY_PREFIX_ANON = ".../_anon/";
    public final static String SGD_IDENTITY_PREFIX_ENS = ".../_ens/";
    public final static String SGD_IDENTITY_PREFIX_NTAUTH = ".../_service/sco/tta/ntauth/";
    public final static String SGD_IDENTITY_PREFIX_SECURID = ".../_service/sco/tta/securid/";
    public final static String SGD_IDENTITY_PREFIX_THIRDPARTY = ".../_service/sco/tta/thirdparty/";
    public final static String SGD_IDENTITY_PREFIX_USER = ".../_user/";

    /**
     * Collects all the identity prefixes above, in declaration order.
     */
    public final static String [] SGD_IDENTITY_PREFIXES = { SGD_IDENTITY_PREFIX_AD, SGD_IDENTITY_PREFIX_ANON,
                                                            SGD_IDENTITY_PREFIX_ENS, SGD_IDENTITY_PREFIX_NTAUTH,
                                                            SGD_IDENTITY_PREFIX_SECURID, SGD_IDENTITY_PREFIX_THIRDPARTY, 
                                                            SGD_IDENTITY_PREFIX_USER };
    
    public static final String NO_OVERRIDES_FAILOVER = "noOverridesFailover";
    /**
     * Should be called right after creating a new instance of Broker
     * @param properties configuration properties
     * @throws VirtualServerBrokerAuthException if authentication fails
     * @throws VirtualServerBrokerException for other errors
     */
    public void initialise(Map<String, String>properties)
        throws VirtualServerBrokerAuthException, VirtualServerBrokerException;
    
    /**
     * @param properties configuration properties
     * @return Map<String, List<ICandidateServer>>
     *         keys: SGD types, or "DEFAULT" for default
     *         values: list of candidate servers
     * @throws VirtualServerBrokerAuthException if authentication fails
     * @throws VirtualServerBrokerException for other errors
     */
    public Map<String, List<ICandidateServer>> getCandidateServers(Map<String, String> properties)
            throws VirtualServerBrokerAuthException, VirtualServerBrokerException;
    
    /**
     * Prepares a candidate server for use.
     * @param type type of the candidate server, see getCandidateServers
     * @param candidateIn candidate server for preparation
     * @return prepared candidate
     * @throws VirtualServerBrokerException for errors during preparation
     */
    ICandidateServer prepareCandidate(String type, ICandidateServer candidateIn)
        throws VirtualServerBrokerException;
    
    /**
     * @return true if authentication is required
     */
    boolean isAuthenticationRequired();
    
    /**
     * Destroys this broker.
     */
    public void destroy()  throws VirtualServerBrokerException;
    
    /**
     * The scope that this VSB is meant to live in
     * @return the scope
     */
    public Scope getScope();
}
