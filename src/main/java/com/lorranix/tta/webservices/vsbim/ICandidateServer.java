/*
 * Read-only contract for a candidate server's connection details and flags, as returned by
 * brokers. It is Comparable, giving candidates a natural order, and Serializable, so
 * implementations must hold serializable state.
 */
package com.lorranix.tta.webservices.vsbim;

import java.io.Serializable;

public interface ICandidateServer extends Comparable<ICandidateServer> , Serializable {

    public String getIpAddress();
    public String getHostname();
    public String getDescription();
    public String getUsername();
    public String getPassword();
    public String getDomain();
    public String getConnectionProtocol();
    public boolean isPermanent();
    public String getPermanentName();
    public String getType();
    public String getPort();
    public boolean isUserDefinable();
    public boolean isFallback();
    public boolean equalsIgnoreType(ICandidateServer other);
    public int compareTo(ICandidateServer other);

}
