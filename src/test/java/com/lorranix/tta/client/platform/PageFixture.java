package com.lorranix.tta.client.platform;

import com.lorranix.stubs.host.AppletHost;
import com.lorranix.stubs.server.ServerStandIn;
import com.lorranix.stubs.server.StandInData;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.dialogs.SessionApplet;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the server stand-in on loopback with the sample data plus a page in the host
 * example whose showDocument calls are kept for the test to read.
 */
public class PageFixture {
    public static final String DATA =
          "[server]\nsoftware = Server stand-in\nversion = 4.50.100\ntfnprefix = .../_ens\n"
        + "webtop page = webtop.html\n"
        + "[user alice]\npassword = alicepw\ndisplay name = Alice\nwebtop session = .../_ens/s/alice\n"
        + "[user bob]\npassword = bobpw\nwebtop session = .../_ens/s/bob\n"
        + "[object .../_ens/s/alice]\ntheme = standard\n"
        + "[object .../_ens/o=Example/cn=XTerm]\nkind = test\n"
        + "[object .../_ens/o=Example/cn=Mail]\nkind = test\ncredentials = alice:m\u00e4ilpw\u20ac\n"
        + "[session S1]\nobject = XTerm\ncookie = K1\nuser = joe\n";

    public final ServerStandIn server;
    public final URL codeBase;
    public final LinkedBlockingQueue<String> documents = new LinkedBlockingQueue<>();
    public final AppletHost host;
    private final List<AppletHost> pages = new ArrayList<>();

    public PageFixture() throws Exception {
        RoutedSocket.reset();
        // an out-of-place launch of an earlier test leaves the VM out of direct mode, where no
        // session of a page starts its reader
        java.lang.reflect.Field direct = SessionApplet.class.getDeclaredField("directMode");
        direct.setAccessible(true);
        direct.setBoolean(null, true);
        server = new ServerStandIn(StandInData.parse(new StringReader(DATA)), "127.0.0.1", 0, 0);
        server.startHttp(0, new File("stubs/data/web"));
        server.start();
        codeBase = new URL("http://127.0.0.1:" + server.getHttpPort() + "/tta/");
        host = newPage();
    }

    /** A page of the host example whose showDocument calls go to documents. */
    public AppletHost newPage() throws Exception {
        AppletHost page = new AppletHost(codeBase, new URL(codeBase, "index.html")) {
            public void showDocument(URL url, String target) {
                documents.add(url + " " + target);
            }
        };
        pages.add(page);
        return page;
    }

    /** Loads one applet on a new page and starts it. */
    public Applet open(String className, Map<String, String> params) throws Exception {
        AppletHost page = newPage();
        Applet applet = page.add(className, params);
        page.start();
        return applet;
    }

    /** The page parameters every applet gets: the stand-in's ASAD port and no proxy. */
    public Map<String, String> params(String... nameValues) {
        Map<String, String> p = new HashMap<>();
        p.put("ASADPort", Integer.toString(server.getAsadPort()));
        p.put("ProxyServer", "DIRECT");
        for (int i = 0; i < nameValues.length; i += 2) {
            p.put(nameValues[i], nameValues[i + 1]);
        }
        return p;
    }

    public Applet add(String className, Map<String, String> params) throws Exception {
        return host.add(className, params);
    }

    public String nextDocument() throws InterruptedException {
        return documents.poll(20, TimeUnit.SECONDS);
    }

    public static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) {
                found.add(type.cast(x));
            }
            if (x instanceof Container) {
                found.addAll(find((Container) x, type));
            }
        }
        return found;
    }

    public void close() {
        for (AppletHost page : pages) {
            page.close();
        }
        server.stop();
        // the port the client last connected to would steer the next test's connections here
        RoutedSocket.reset();
    }
}
