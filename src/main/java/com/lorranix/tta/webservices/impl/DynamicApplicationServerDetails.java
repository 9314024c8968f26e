/*
 * Holds an application server name together with a vsb class, vsb params and a domain, and gives
 * instances value equality so they can be compared or used as hash keys. Only the name, vsb class
 * and vsb params take part in equals, hashCode and toString, so two instances that differ only in
 * domain are equal.
 */
package com.lorranix.tta.webservices.impl;

public class DynamicApplicationServerDetails {

    private String applicationServerName;
    private String vsbClass;
    private String vsbParams;
    private String domain;
    
    /**
     * Only the name is set here; vsb class, vsb params and domain stay null until their setters
     * are called.
     */
    public DynamicApplicationServerDetails(String applicationServerName) {
        this.applicationServerName = applicationServerName;
    }

    public String getApplicationServerName() {
        return applicationServerName;
    }

    public void setApplicationServerName(String applicationServerName) {
        this.applicationServerName = applicationServerName;
    }

    public String getVsbClass() {
        return vsbClass;
    }

    public void setVsbClass(String vsbClass) {
        this.vsbClass = vsbClass;
    }

    public String getVsbParams() {
        return vsbParams;
    }

    public void setVsbParams(String vsbParams) {
        this.vsbParams = vsbParams;
    }
    
    public String getDomain() {
    	return domain;
    }
    
    public void setDomain(String domain) {
    	this.domain = domain;
    }

    /**
     * Each of the three compared fields must be null in both objects or equal by String.equals;
     * any object of another type, and null, gives false.
     */
    public boolean equals(Object obj) {
        if (obj instanceof DynamicApplicationServerDetails) {
            DynamicApplicationServerDetails details = (DynamicApplicationServerDetails) obj;
            // Compare the app server name
            if (details.getApplicationServerName() == null) {
                if (this.getApplicationServerName() != null) {
                    return false;
                }
            } else if (!details.getApplicationServerName().equals(this.getApplicationServerName())) {
                return false;
            }
            
            // Compare the vsb class
            if (details.getVsbClass() == null) {
                if (this.getVsbClass() != null) {
                    return false;
                }
            } else if (!details.getVsbClass().equals(this.getVsbClass())) {
                return false;
            }
            
            // Compare the vsb params
            if (details.getVsbParams() == null) {
                if (this.getVsbParams() != null) {
                    return false;
                }
            } else if (!details.getVsbParams().equals(this.getVsbParams())) {
                return false;
            }
            return true;
        } else {
            return false; 
        }
    }

    public int hashCode() {
        int hash = 7;
        // Folds the same three fields that equals compares, with null counted as 0, so equal
        // objects get equal hashes; with all three null the result is 7 * 61 * 61 * 61 = 1588867.
        hash = 61 * hash + ((this.applicationServerName != null) ? this.applicationServerName.hashCode() : 0);
        hash = 61 * hash + ((this.vsbClass != null) ? this.vsbClass.hashCode() : 0);
        hash = 61 * hash + ((this.vsbParams != null) ? this.vsbParams.hashCode() : 0);
        return hash;
    }

    public String toString() {
        // A null field prints as "null", so a fresh instance named "a" shows as "a - null - null".
        return getApplicationServerName() + " - " + getVsbClass() + " - " + getVsbParams();
    }
}
