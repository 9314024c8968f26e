// Stand-in for the browser with a Java plug-in that hosts the applets: loads the applets of one page
// into a window, hands them their parameters, code base and document base, and prints what a browser
// would do for showDocument and showStatus.
//
//   AppletHost [-codebase URL] [-docbase URL] class [name=value ...] [-- class [name=value ...]] ...
//
// Each applet's width and height parameters size it (default 400x300); its name parameter lets the
// others find it with getApplet(name). js:name=value sets a member of the page's window (JSObject).
// Closing the window stops and destroys the applets and ends the program.
// Once they have started, each line of standard input is one call of the page script,
// NAME.method(arg, ...), to the applet of that name parameter (else of that class's simple name);
// arguments are numbers, true/false, quoted strings or another applet's NAME. It prints
// NAME.method -> RESULT (or the exception's message); end of input leaves the page as it is.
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
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|'([^']*)'|([^,\\s]+)");

    /**
     * Runs one call of the page script, NAME.method(arg, ...), as the Java plug-in does: the public
     * method of that name and number of parameters, strings made int or boolean where the parameter
     * is. Gives back the line the host prints.
     */
    public String call(String line) {
        int open = line.indexOf('('), close = line.lastIndexOf(')');
        String call = (open < 0 ? line : line.substring(0, open)).trim();
        try {
            int dot = call.lastIndexOf('.');
            Applet applet = dot < 0 ? null : named(call.substring(0, dot));
            if (applet == null || open < 0 || close < open)
                throw new IllegalArgumentException("not NAME.method(arg, ...) of an applet on the page");
            List<Object> args = new ArrayList<>();
            Matcher m = ARGUMENT.matcher(line.substring(open + 1, close));
            while (m.find()) {
                String text = m.group(1) != null ? m.group(1) : m.group(2);
                Applet other = text == null ? named(m.group(3)) : null;
                args.add(other != null ? other : text != null ? text : m.group(3));
            }
            for (Method method : applet.getClass().getMethods()) {
                if (!method.getName().equals(call.substring(dot + 1)) || method.getParameterCount() != args.size())
                    continue;
                Class<?>[] types = method.getParameterTypes();
                Object[] values = args.toArray();
                for (int i = 0; i < values.length; i++) {
                    if (types[i] == int.class)
                        values[i] = Integer.valueOf((String) values[i]);
                    else if (types[i] == boolean.class)
                        values[i] = Boolean.valueOf((String) values[i]);
                }
                return call + " -> " + method.invoke(applet, values);
            }
            throw new NoSuchMethodException("no public method " + call.substring(dot + 1) + " with " + args.size() + " arguments");
        } catch (Exception e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            return call + " -> " + (t.getMessage() != null ? t.getMessage() : t);
        }
    }

    /** The applet whose name parameter, or where it has none its class's simple name, is name. */
    Applet named(String name) {
        for (Applet applet : applets) {
            String n = parameters.get(applet).get("name");
            if (name.equals(n != null ? n : applet.getClass().getSimpleName()))
                return applet;
        }
        return null;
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
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
            if (!line.isBlank())
                System.out.println(host.call(line));
    }
}
