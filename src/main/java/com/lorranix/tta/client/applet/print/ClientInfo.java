package com.lorranix.tta.client.applet.print;

/**
 * The user's names and host as the server reports them in ns1:userinfo; shown in Connection Info.
 */
public final class ClientInfo {
    private String shortName;
    private String fullName;
    private String hostName;

    public void setShortName(String name) { shortName = name; }
    public void setFullName(String name) { fullName = name; }
    public void setHostName(String name) { hostName = name; }

    public String getUserName() { return shortName; }
    public String getDisplayName() { return fullName; }
    public String getServerName() { return hostName; }
}
