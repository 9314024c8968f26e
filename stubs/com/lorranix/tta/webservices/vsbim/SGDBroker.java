package com.lorranix.tta.webservices.vsbim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the server's own default virtual server broker, which lives in the server and is
 * not part of this project. It keeps the properties it is initialised with and, having no
 * directory of application servers to ask, offers no candidates of its own: getCandidateServers
 * gives a new empty map that subclasses may fill.
 */
public class SGDBroker implements IVirtualServerBroker {

    private Map<String, String> m_Properties = new HashMap<String, String>();

    public void initialise(Map<String, String> properties) throws VirtualServerBrokerException {
        if (properties != null) {
            m_Properties.putAll(properties);
        }
    }

    public Map<String, List<ICandidateServer>> getCandidateServers(Map<String, String> properties)
            throws VirtualServerBrokerAuthException, VirtualServerBrokerException {
        return new HashMap<String, List<ICandidateServer>>();
    }

    public ICandidateServer prepareCandidate(String type, ICandidateServer candidateIn)
            throws VirtualServerBrokerException {
        return candidateIn;
    }

    public boolean isAuthenticationRequired() {
        return false;
    }

    public void destroy() throws VirtualServerBrokerException {
        m_Properties.clear();
    }

    public Scope getScope() {
        return Scope.APPLICATION;
    }
}
