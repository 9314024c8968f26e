/*
 * Holds one server's connection details as a mutable value: address, hostname, credentials,
 * domain, protocol, type, port and the permanent and fallback flags. The two-argument constructor
 * and the two address setters together keep at least one of ipAddress and hostname non-null. The
 * copy constructor instead takes whatever its source holds, or nothing for a null source. equals
 * and hashCode cover the same fields and leave out description and fallback. equalsIgnoreType also
 * skips type, and compareTo orders by hostname alone.
 */
package com.lorranix.tta.webservices.vsbim;

public class CandidateServer
    implements ICandidateServer {

    private String ipAddress;
    private String hostname;
    /**
     * Display text only; equals and hashCode ignore it.
     */
    private String description;
    private String username;
    private String password;
    private String domain;
    private String connectionProtocol;
    private String type;
    private String port;
    /**
     * Ignored by equals and hashCode.
     */
    private boolean fallback;
    private boolean permanent;
    private String permanentName;
        
    /**
     * <p>Constructor.</p>
     * <p>Both parameters are optional, but at least one of them must be provided</p>
     * 
     * @param ipAddress ipAddress of this <code>CandidateServer</code>, may be null
     * @param hostname hostname of this <code>CandidateServer</code>, may be null;
     * @throws IllegalArgumentException if both parameters are null
     */
    public CandidateServer(String ipAddress, String hostname) {
        // Checked here because the setters would not report the problem: with both arguments null
        // they would just return false and leave both fields null.
        if (ipAddress == null && hostname == null) {
            //argument is mandatory
            throw new IllegalArgumentException("Either an IP Address or Hostname must be provided.");
        }
        // Order matters, because hostname is still null when setIpAddress runs. With (null, h),
        // the null address is refused with no effect, and setHostname then sets h. With (a, null),
        // the address is set first, so setHostname(null) is allowed because an address now exists.
        this.setIpAddress(ipAddress);
        this.setHostname(hostname);
        // Fallback starts false here, whereas the copy constructor takes it from its source.
        this.setFallback(false);
    }

    /**
     * Hostname-only form; a null hostname is rejected by the delegated constructor.
     */
    public CandidateServer(String hostname) {
        this(null , hostname);
    }

    /**
     * Copies every field the interface exposes, including fallback and permanent. With a null
     * server nothing is set, so the object has neither address nor hostname. Hostname is copied
     * before ipAddress on an empty object, so a source with only an address first has its null
     * hostname refused, then gets the address set, which gives the same values.
     */
    public CandidateServer(ICandidateServer server) {
        if (server != null) {
            this.setConnectionProtocol(server.getConnectionProtocol());
            this.setDescription(server.getDescription());
            this.setDomain(server.getDomain());
            this.setHostname(server.getHostname());
            this.setIpAddress(server.getIpAddress());
            this.setPassword(server.getPassword());
            this.setPermanentName(server.getPermanentName());
            this.setPort(server.getPort());
            this.setType(server.getType());
            this.setUsername(server.getUsername());
            this.setFallback(server.isFallback());
            this.setPermanent(server.isPermanent());
        }
    }
    
    public String getIpAddress() {
        return this.ipAddress;
    }

    /**
     * <p>Sets the ipAddress unless both ipAddress and hostname would be null.</p>
     * @param ipAddress The ipAddress to set
     * @return false if both ipAddress and hostname are null and nothing was set, otherwise true
     */
    public boolean setIpAddress(String ipAddress) {
        // Example: with hostname null and an address set, setIpAddress(null) returns false and the
        // old address stays.
        if (this.hostname == null && ipAddress == null) {
            //argument is mandatory
            return false;
        }
        this.ipAddress = ipAddress;
        return true;
    }

    public String getHostname() {
        return this.hostname;
    }

    /**
     * <p>Sets the hostname unless both hostname and ipAddress would be null.</p>
     * @param hostname The hostname to set
     * @return false if both hostname and ipAddress are null and nothing was set, otherwise true
     */
    public boolean setHostname(String hostname) {
        // Mirror of setIpAddress: clearing hostname is refused while ipAddress is null.
        if (this.ipAddress == null && hostname == null) {
            //argument is mandatory
            return false;
        }
        this.hostname = hostname;
        return true;
    }

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#getDescription()
     */
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#getUsername()
     */
    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#getPassword()
     */
    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    
    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#getDomain()
     */
    public String getDomain() {
        return this.domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#getConnectionProtocol()
     */
    public String getConnectionProtocol() {
        return this.connectionProtocol;
    }

    public void setConnectionProtocol(String connectionProtocol) {
        this.connectionProtocol = connectionProtocol;
    }

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#isPermanent()
     */
    public boolean isPermanent() {
        return permanent;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#getPermanentName()
     */
    public String getPermanentName() {
        return permanentName;
    }

    public void setPermanentName(String permanentName) {
        this.permanentName = permanentName;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Null fields print as the text null; for example, a server with only hostname h prints h
        // - null.
        return this.getHostname() + " - " + this.getIpAddress();
    }

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#getType()
     */
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }
        
    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#getPort()
     */
    public String getPort() {
        return this.port;
    }

    public void setPort(String port) {
        this.port = port;
    }
        
    /**
     * Any CandidateServer, including a subclass, is accepted. Type is compared null-safely here
     * and every other compared field in equalsIgnoreType.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof CandidateServer)) {
            return false;
        }
        CandidateServer other = (CandidateServer)obj;
        
        String myType = this.getType();
        if (myType != null) {
            if (!myType.equals(other.getType())) {
                return false;
            }
        } else if (other.getType() != null) {
            return false;
        }
        
        return equalsIgnoreType(other);
    }
    
    /**
     * Same as {@link CandidateServer#equals(Object)} but does not look at
     * {@link CandidateServer#getType()}
     * @param obj other candidate server
     * @return true if equal
     */
    public boolean equalsIgnoreType(ICandidateServer obj) {
        // Each field is compared null-safely: two nulls match, while a null and a non-null differ.
        // Description and fallback are not compared.
        if (!(obj instanceof CandidateServer)) {
            return false;
        }
        CandidateServer other = (CandidateServer)obj;
        
        String myConnectionProtocol = this.getConnectionProtocol();
        if (myConnectionProtocol != null) {
            if (!myConnectionProtocol.equals(other.getConnectionProtocol())) {
                return false;
            }
        } else if (other.getConnectionProtocol() != null) {
            return false;
        }
        
        String myDomain = this.getDomain();
        if (myDomain != null) {
            if (!myDomain.equals(other.getDomain())) {
                return false;
            }
        } else if (other.getDomain() != null) {
            return false;
        }
        
        String myHostname = this.getHostname();
        if (myHostname != null) {
            if (!myHostname.equals(other.getHostname())) {
                return false;
            }
        } else if (other.getHostname() != null) {
            return false;
        }
        
        String myIpAddress = this.getIpAddress();
        if (myIpAddress != null) {
            if (!myIpAddress.equals(obj.getIpAddress())) {
                return false;
            }
        } else if (other.getIpAddress() != null) {
            return false;
        }
        
        String myPassword = this.getPassword();
        if (myPassword != null) {
            if (!myPassword.equals(other.getPassword())) {
                return false;
            }
        } else if (other.getPassword() != null) {
            return false;
        }
        
        if (this.isPermanent() != other.isPermanent()) {
            return false;
        }
        
        String myPermanentName = this.getPermanentName();
        if (myPermanentName != null) {
            if (!myPermanentName.equals(other.getPermanentName())) {
                return false;
            }
        } else if (other.getPermanentName() != null) {
            return false;
        }
        
        String myPort = this.getPort();
        if (myPort != null) {
            if (!myPort.equals(other.getPort())) {
                return false;
            }
        } else if (other.getPort() != null) {
            return false;
        }
        
        String myUsername = this.getUsername();
        if (myUsername != null) {
            if (!myUsername.equals(other.getUsername())) {
                return false;
            }
        } else if (other.getUsername() != null) {
            return false;
        }
        
        return true;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Mixes the same fields that equals compares, using multiplier 37 from seed 3, with nulls
        // adding 0 and permanent adding 1. Objects equal under equals therefore hash alike.
        // Objects equal only under equalsIgnoreType may still hash differently, because type is
        // included.
        int hash = 3;
        hash = 37 * hash + (null == this.ipAddress ? 0 : this.ipAddress.hashCode());
        hash = 37 * hash + (null == this.hostname ? 0 : this.hostname.hashCode());
        hash = 37 * hash + (null == this.username ? 0 : this.username.hashCode());
        hash = 37 * hash + (null == this.password ? 0 : this.password.hashCode());
        hash = 37 * hash + (null == this.domain ? 0 : this.domain.hashCode());
        hash = 37 * hash + (null == this.connectionProtocol ? 0 : this.connectionProtocol.hashCode());
        hash = 37 * hash + (null == this.type ? 0 : this.type.hashCode());
        hash = 37 * hash + (null == this.port ? 0 : this.port.hashCode());
        hash = 37 * hash + (this.permanent ? 1 : 0);
        hash = 37 * hash + (null == this.permanentName ? 0 : this.permanentName.hashCode());
        return hash;
    }

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#isUserDefinable()
     */
    public boolean isUserDefinable() {
        // Returns false for instances of this class.
        return false;
    }

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#isFallback()
     */
    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    /* (non-Javadoc)
     * @see com.lorranix.tta.webservices.vsbim.ICandidateServer#compareTo(com.lorranix.tta.webservices.vsbim.ICandidateServer)
     */
    public int compareTo(ICandidateServer other) {
        // Orders by hostname alone in String order, so two servers with the same hostname compare
        // as 0 even when equals is false. A null argument throws NullPointerException. So does a
        // missing hostname on either side, such as a server built from an address only.
        int ret = 0;
        if (other == null) {
            throw new NullPointerException("Cannot compare to null.");
        }
        if (other.getHostname() != null && this.getHostname() != null) {
            ret = this.getHostname().compareTo(other.getHostname());
        } else {
            throw new NullPointerException("Hostname was null, cannot compare.");
        }
        return ret;
    }
}
