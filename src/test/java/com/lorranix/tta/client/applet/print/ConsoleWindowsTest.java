package com.lorranix.tta.client.applet.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.tcc.TccServerStandIn;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.soap.ServerOutpostMessage;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 1's windows: Event Log lists what happened, Connection Info shows the server and user,
 * Options changes the reconnect settings and keeps them, Quit ends the client.
 */
@Timeout(60)
class ConsoleWindowsTest {

    private final String savedHome = System.getProperty("user.home");

    @org.junit.jupiter.api.AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
        RoutedSocket.reset();
    }

    static <T extends Component> List<T> find(Container c, Class<T> type) {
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

    static <T extends Frame> T showing(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Frame f : Frame.getFrames()) {
                if (type.isInstance(f) && f.isShowing()) {
                    return type.cast(f);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String gridText(Frame frame) {
        return find(frame, ScrollGrid.class).get(0).getText(false);
    }

    @Test
    void theConsoleButtonsOpenWorkingWindows(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        RoutedSocket.reset();
        TccClient client = TccClient.getInstance();
        Toolbar toolbar = new Toolbar(new Panel());
        toolbar.setClient(client);
        try (TccServerStandIn server = new TccServerStandIn(0)) {
            client.readArgs(new String[] {"-server", "127.0.0.1", "-port", Integer.toString(server.getPort()),
                                          "-connectioncookie", "C4", "-logdir", home.toString()});
            client.run();
            ServerOutpostMessage init = new ServerOutpostMessage("ns1:helperInit");
            init.putString("helperid", "h4");
            SoapPostRequest packet = new SoapPostRequest(init.toElement());
            packet.getDocument().setEncoding("UTF-8");
            try (Socket helper = new Socket(InetAddress.getLoopbackAddress(), client.getListeningPort())) {
                OutputStream out = helper.getOutputStream();
                out.write(packet.toBytes());
                out.flush();
                server.accept(20000);
                assertNotNull(server.awaitRequest("ns1:init", 20000), "no init");
                server.send("userinfo", "shortname=joe", "fullname=Joe%20Bloggs", "host=server1");
                String id = server.send("getState", "printstate=x");
                assertNotNull(server.awaitReply(id, 10000));

                toolbar.fireEventLog();
                String events = gridText(showing(EventLogFrame.class));
                assertTrue(events.contains("Received short name joe"), events);

                toolbar.fireConnectionInfo();
                String info = gridText(showing(ConnectionInfoFrame.class));
                assertTrue(info.contains("server1") && info.contains("Joe Bloggs") && info.contains("joe"), info);
                assertTrue(info.contains("Default Printer"), info);

                toolbar.fireOptions();
                OptionsFrame options = showing(OptionsFrame.class);
                for (Checkbox box : find(options, Checkbox.class)) {
                    if (box.getLabel().equals("Never reconnect")) {
                        box.setState(true);
                    }
                }
                TextField attempts = find(options, TextField.class).get(0);
                java.awt.EventQueue.invokeAndWait(() -> attempts.setText("5"));
                Button ok = find(options, Button.class).get(0);
                assertEquals("OK", ok.getLabel());
                ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
                assertEquals(TccClient.RECONNECT_NEVER, client.getReconnectMode());
                assertEquals(5, client.getReconnectAttempts());

                toolbar.fireQuit();
                assertEquals(TccClient.STATE_STOPPED, client.getState());
            }
        } finally {
            client.stop();
        }
        TccClient next = TccClient.getInstance();
        try {
            assertEquals(TccClient.RECONNECT_NEVER, next.getReconnectMode());
            assertEquals(5, next.getReconnectAttempts());
        } finally {
            next.stop();
        }
    }
}
