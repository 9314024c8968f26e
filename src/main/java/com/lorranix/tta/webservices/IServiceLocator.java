package com.lorranix.tta.webservices;

import java.net.URL;

/**
 * Hands out the request object of each web service, bound to the endpoints, credentials and
 * gateway cookies that the locator holds. Per-service settings are keyed by the interface's class
 * name.
 */
public interface IServiceLocator {

    public String getBaseURL();
    public void setEndPoints(String baseDocURL);

    public void setPassword(String password);
    public void setPassword(String webServiceName, String password);
    public void setUsername(String username);
    public void setUsername(String webServiceName, String username);
    public void setPort(URL port);
    public void setPort(String webServiceName, URL port);

    public void setGatewayEnabled(boolean gateway);
    public boolean isGatewayEnabled();

    public ILorranixAdmin getAdmin();
    public ILorranixAdmin getAdmin(URL url);
    public ILorranixAdmin getAdmin(URL url, String username, String password);
    public ILorranixDatastore getDatastore();
    public ILorranixDatastore getDatastore(URL url);
    public ILorranixDatastore getDatastore(URL url, String username, String password);
    public ILorranixEmulatorSession getEmulatorSession();
    public ILorranixEmulatorSession getEmulatorSession(URL url);
    public ILorranixEmulatorSession getEmulatorSession(URL url, String username, String password);
    public ILorranixEvent getEvent();
    public ILorranixEvent getEvent(URL url);
    public ILorranixEvent getEvent(URL url, String username, String password);
    public ILorranixExternalAuth getExternalAuth();
    public ILorranixExternalAuth getExternalAuth(URL url);
    public ILorranixExternalAuth getExternalAuth(URL url, String username, String password);
    public ILorranixPrint getPrint();
    public ILorranixPrint getPrint(URL url);
    public ILorranixPrint getPrint(URL url, String username, String password);
    public ILorranixUser getUser();
    public ILorranixUser getUser(URL url);
    public ILorranixUser getUser(URL url, String username, String password);
    public ILorranixUtility getUtility();
    public ILorranixUtility getUtility(URL url);
    public ILorranixUtility getUtility(URL url, String username, String password);
    public ILorranixWebtopContent getWebtopContent();
    public ILorranixWebtopContent getWebtopContent(URL url);
    public ILorranixWebtopContent getWebtopContent(URL url, String username, String password);
    public ILorranixWebtopSession getWebtopSession();
    public ILorranixWebtopSession getWebtopSession(URL url);
    public ILorranixWebtopSession getWebtopSession(URL url, String username, String password);
}
