package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.bootstrap.Transport;

import java.awt.Panel;

/**
 * One webtop object as the applet and page scripts see it: it answers for the object's names,
 * kind and state, and launches it through the host's launch queue.
 */
public class ObjectPanel extends Panel {

    protected WebtopHost host;
    protected String targetFrame;
    protected Transport transport;
    protected WebtopObject2 webtopObject;
    protected boolean debug = false;

    public ObjectPanel() {
        super();
    }

    public void initialize(WebtopHost host, String targetFrame, Transport transport,
                           WebtopObject2 webtopObject) {
        this.host = host;
        this.targetFrame = targetFrame;
        this.transport = transport;
        this.webtopObject = webtopObject;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public WebtopObject2 getWebtopObject() {
        return webtopObject;
    }

    public String getObjectName() {
        return webtopObject.getObjectName();
    }

    public String getCommonName() {
        return webtopObject.getCommonName();
    }

    public String getDisplayName() {
        return webtopObject.getDisplayName();
    }

    /**
     * The tooltip is the object's icon name.
     */
    public String getTooltip() {
        return webtopObject.getIcon();
    }

    /**
     * The object's placement as the server gives it (getObjectPlacement for scripts).
     */
    public String getLabel() {
        return webtopObject.getPlacement();
    }

    /**
     * The object's class as the server gives it (getObjectClass for scripts).
     */
    public String getDescription() {
        return webtopObject.getObjectClass();
    }

    public boolean isGroup() {
        return webtopObject.isGroupOfNames();
    }

    public boolean isApplication() {
        return webtopObject.isApplication();
    }

    public boolean isDocument() {
        return webtopObject.isHtmlDocument();
    }

    public boolean isRunning() {
        return webtopObject.isSessionActive();
    }

    public boolean doLaunch(boolean dragDrop, boolean keepFocus) {
        return doLaunch(dragDrop, keepFocus, false);
    }

    public boolean doLaunch(boolean dragDrop, boolean keepFocus, boolean newWindow) {
        return launch(dragDrop, keepFocus, newWindow, null);
    }

    /**
     * Hands the object to the host. Groups, and launches that may wait for the server's launch
     * notification, go through the launch queue; newWindow launches at once on the caller's
     * thread.
     */
    public boolean launch(boolean localh, boolean closeable, boolean newWindow, String frame) {
        if (host == null || webtopObject == null) {
            return false;
        }
        WebtopItem item = new WebtopItem(webtopObject, localh, closeable, false, this);
        if (debug) {
            System.out.println("Launching " + getObjectName());
        }
        if (newWindow && !isGroup()) {
            return host.launchItem(item);
        }
        host.closeItem(item);
        return true;
    }
}
