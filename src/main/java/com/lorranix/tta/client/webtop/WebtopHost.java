/*
 * Declares the operations that webtop code calls on its host: status display, applet access,
 * connection and session objects, launching and closing items, group navigation, opening URLs in a
 * named target, sending events, and reading parameters, title and launch timeout.
 */
package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.appletsF.WebtopConnection;
import com.lorranix.tta.client.bootstrap.Transport;

import java.applet.Applet;
import java.net.URL;

/** Services that the component hosting the webtop provides. */
public interface WebtopHost {
    public void showStatus(String s);
    public Applet getApplet();
    public void disconnect();

    public boolean launchItem(WebtopItem item);
    public void refresh();

    public void closeItem(WebtopItem item);
    public void openGroup(String groupName);
    public void openParentGroup();

    public void openDocument(URL url, String target);
    public Transport getSessionInfo();

    public WebtopConnection getWebtopConnection();

    public Object[] getParameters();
    public String getTitle();
    public int getLaunchWaitTimeOut();
    public boolean isConnected();

    public void sendMessage(String jsEventName,
                            String jsEventDetail);
}
