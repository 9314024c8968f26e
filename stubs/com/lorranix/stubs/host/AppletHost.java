// Stand-in for the browser with a Java plug-in that hosts the applets: loads the applets of one page
// into a window, hands them their parameters, code base and document base, and prints what a browser
// would do for showDocument and showStatus.
//
//   AppletHost [-codebase URL] [-docbase URL] class [name=value ...] [-- class [name=value ...]] ...
//
// Each applet's width and height parameters size it (default 400x300); its name parameter lets the
// others find it with getApplet(name). js:name=value sets a member of the page's window (JSObject).
// Closing the window stops and destroys the applets and ends the program.
package com.lorranix.stubs.host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSObject;

public class AppletHost implements AppletContext {

    final List<Applet> applets = new ArrayList<>();
    final Map<Applet, Map<String, String>> parameters = new HashMap<>();
    final Map<String, InputStream> streams = new HashMap<>();
    final JSObject window = new JSObject();
    URL codeBase;
    URL documentBase;
    Frame frame;

    public AppletHost(URL codeBase, URL documentBase) {
        this.codeBase = codeBase;
        this.documentBase = documentBase;
    }

    /** Makes the applet of the given class and puts it on the page, not yet started. */
    public Applet add(String className, Map<String, String> params) throws Exception {
        Applet applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
        Map<String, String> lower = new HashMap<>();
        params.forEach((k, v) -> lower.put(k.toLowerCase(), v));
        parameters.put(applet, lower);
        applet.setStub(new Stub(applet));
        JSObject.place(applet, window);
        applets.add(applet);
        return applet;
    }

    /** Shows the page's window and runs init() and start() of each applet. */
    public void start() {
        frame = new Frame(documentBase.toString());
        frame.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        for (Applet applet : applets) {
            Map<String, String> p = parameters.get(applet);
            Dimension tag = new Dimension(size(p.get("width"), 400), size(p.get("height"), 300));
            applet.setPreferredSize(tag);
            // the applet's area on the page is the tag's size, whatever the applet prefers
            java.awt.Panel area = new java.awt.Panel(new java.awt.BorderLayout());
            area.setPreferredSize(tag);
            area.add(applet);
            frame.add(area);
        }
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
        for (Applet applet : applets)
            applet.init();
        frame.validate();
        for (Applet applet : applets)
            applet.start();
    }

    /** Stops and destroys the applets and closes the window. */
    public void close() {
        for (Applet applet : applets)
            applet.stop();
        for (Applet applet : applets)
            applet.destroy();
        if (frame != null)
            frame.dispose();
    }

    public JSObject getWindow() {
        return window;
    }

    static int size(String value, int otherwise) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        for (Applet applet : applets)
            if (name.equals(parameters.get(applet).get("name")))
                return applet;
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(applets);
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("showStatus " + status);
    }

    public void setStream(String key, InputStream stream) {
        if (stream == null)
            streams.remove(key);
        else
            streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }

    class Stub implements AppletStub {
        final Applet applet;

        Stub(Applet applet) {
            this.applet = applet;
        }

        public boolean isActive() {
            return frame != null && frame.isDisplayable();
        }

        public URL getDocumentBase() {
            return documentBase;
        }

        public URL getCodeBase() {
            return codeBase;
        }

        public String getParameter(String name) {
            return parameters.get(applet).get(name.toLowerCase());
        }

        public AppletContext getAppletContext() {
            return AppletHost.this;
        }

        public void appletResize(int width, int height) {
            applet.setSize(width, height);
        }
    }

    public static void main(String[] args) throws Exception {
        URL here = new File(".").getAbsoluteFile().toURI().toURL();
        URL codeBase = here, documentBase = null;
        String className = null;
        Map<String, String> params = new HashMap<>();
        List<Object[]> page = new ArrayList<>();
        List<String[]> members = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-codebase")) {
                codeBase = new URL(args[++i]);
            } else if (arg.equals("-docbase")) {
                documentBase = new URL(args[++i]);
            } else if (arg.equals("--")) {
                page.add(new Object[] { className, params });
                className = null;
                params = new HashMap<>();
            } else if (arg.startsWith("js:") && arg.indexOf('=') > 0) {
                members.add(arg.substring(3).split("=", 2));
            } else if (className == null) {
                className = arg;
            } else {
                int eq = arg.indexOf('=');
                params.put(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? "" : arg.substring(eq + 1));
            }
        }
        if (className != null)
            page.add(new Object[] { className, params });
        if (page.isEmpty()) {
            System.err.println("usage: AppletHost [-codebase URL] [-docbase URL] class [name=value ...] [-- class ...]");
            System.exit(2);
        }
        AppletHost host = new AppletHost(codeBase, documentBase != null ? documentBase : new URL(codeBase, "index.html"));
        for (String[] member : members)
            host.window.setMember(member[0], member[1]);
        for (Object[] applet : page) {
            @SuppressWarnings("unchecked")
            Map<String, String> p = (Map<String, String>) applet[1];
            host.add((String) applet[0], p);
        }
        host.start();
    }
}
