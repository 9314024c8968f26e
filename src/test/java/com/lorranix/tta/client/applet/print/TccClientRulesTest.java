package com.lorranix.tta.client.applet.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorranix.stubs.tcc.TccServerStandIn;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.soap.ServerOutpostMessage;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the console's answers rest on: missing parameters, keepAlive replacement, cancelling
 * launches, out-of-place launches and reconnecting after the server connection is lost.
 */
@Timeout(60)
class TccClientRulesTest {

    /** Keeps what the client sends back: "reply <Message-Id>" or "fault <Message-Id> code string". */
    static final class Recorder implements LaunchDispatcher {
        final LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<>();

        public void sendResponse(SoapPostRequest request, SoapResponse response, String soId) {
            sent.add("reply " + request.getHeader("Message-Id") + " " + response.getName());
        }

        public void sendFault(SoapPostRequest request, SoapFault fault, String soId) {
            sent.add("fault " + request.getHeader("Message-Id") + " " + fault.getFaultCode() + " "
                     + fault.getFaultString());
        }
    }

    @TempDir
    Path home;
    TccClient client;
    Recorder recorder = new Recorder();

    @BeforeEach
    void makeClient() {
        System.setProperty("user.home", home.toString());
        RoutedSocket.reset();
        client = TccClient.getInstance();
    }

    private final String savedHome = System.getProperty("user.home");

    @AfterEach
    void stopClient() {
        client.stop();
        System.setProperty("user.home", savedHome);
        RoutedSocket.reset();
    }

    static SoapMethodCall call(String method, String... params) {
        SoapMethodCall call = new ServerOutpostMessage(method);
        for (int i = 0; i < params.length; i += 2) {
            if (params[i].equals("timeout")) {
                call.putInt(params[i], Integer.parseInt(params[i + 1]));
            } else {
                call.putString(params[i], params[i + 1]);
            }
        }
        return call;
    }

    static SoapPostRequest packet(SoapMethodCall call, String id) {
        SoapPostRequest packet = new SoapPostRequest(call.toElement());
        packet.setHeader("Message-Id", id);
        return packet;
    }

    @Test
    void missingParametersAnswerTheirFault() throws Exception {
        SoapMethodCall keepAlive = call("ns1:keepAlive");
        client.onKeepAlive(recorder, packet(keepAlive, "1"), keepAlive);
        assertEquals("fault 1 Client.MissingParameter timeout", recorder.sent.poll(5, TimeUnit.SECONDS));

        SoapMethodCall restart = call("ns1:restartData", "connectioncookie", "C", "server", "h");
        client.onRestartData(recorder, packet(restart, "2"), restart);
        assertEquals("fault 2 Client.MissingParameter port", recorder.sent.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void aNewerKeepAliveReplacesThePendingOne() throws Exception {
        SoapMethodCall first = call("ns1:keepAlive", "timeout", "1");
        SoapMethodCall second = call("ns1:keepAlive", "timeout", "1");
        client.onKeepAlive(recorder, packet(first, "1"), first);
        client.onKeepAlive(recorder, packet(second, "2"), second);
        assertEquals("reply 2 ns1:keepAliveResponse", recorder.sent.poll(10, TimeUnit.SECONDS));
        assertNull(recorder.sent.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    void cancelRemovesAKnownLaunchAndFaultsAnUnknownOne() throws Exception {
        SoapMethodCall launch = call("ns1:requestLaunch", "scottaapplicationplacement", "awtwindow",
                                     "scottasessionappname", "xterm");
        client.onRequestLaunch(recorder, packet(launch, "7"), launch);
        assertNotNull(client.getLaunch("7"));

        SoapMethodCall cancel = call("ns1:cancelLaunch", "transactionid", "7");
        client.onCancelLaunch(recorder, packet(cancel, "8"), cancel);
        assertNull(client.getLaunch("7"));
        assertNull(recorder.sent.poll(500, TimeUnit.MILLISECONDS));

        client.onCancelLaunch(recorder, packet(cancel, "9"), cancel);
        assertEquals("fault 9 Client.CancelLaunch.NoLaunch No launch 7", recorder.sent.poll(5, TimeUnit.SECONDS));
    }

    static java.awt.Component find(java.awt.Container container) {
        for (java.awt.Component c : container.getComponents()) {
            if (c instanceof java.applet.Applet) {
                return c;
            }
            if (c instanceof java.awt.Container && find((java.awt.Container) c) != null) {
                return find((java.awt.Container) c);
            }
        }
        return null;
    }

    static java.awt.Component findApplet(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (java.awt.Frame f : java.awt.Frame.getFrames()) {
                if (f instanceof com.lorranix.tta.client.applet3.AppletFrame && title.equals(f.getTitle())
                        && f.isShowing()) {
                    java.awt.Component c = find(f);
                    if (c != null) {
                        return c;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    void outOfPlaceLaunchesRunTheDisplayAppletInItsOwnWindow() throws Exception {
        String[] session = {"scottaapplicationplacement", "awtwindow", "scottasessionid", "S1",
            "scottasessioncookie", "K1", "scottasessionexternaldnsname", "127.0.0.1",
            "scottasessionpeerdnsname", "127.0.0.1", "scottasessionowner", "joe",
            "scottasessionlaunchhostname", "127.0.0.1", "scottasessionappname", "vi"};
        String[] params = java.util.Arrays.copyOf(session, session.length + 2);
        params[session.length] = "objectclass";
        params[session.length + 1] = "scottacharacterapplication";
        java.util.List<java.awt.Window> before = java.util.Arrays.asList(java.awt.Window.getWindows());
        boolean direct = com.lorranix.tta.client.dialogs.SessionApplet.isDirectMode();
        SoapMethodCall launch = call("ns1:requestLaunch", params);
        launch.putInt("scottasessionport", 1);
        client.onRequestLaunch(recorder, packet(launch, "5"), launch);
        java.awt.Component applet = findApplet("vi");
        try {
            assertNotNull(applet, "no window for the launch");
            assertEquals("com.lorranix.tta.client.font.TdeApplet", applet.getClass().getName());
        } finally {
            // The launch window and the display applet's own dialogs close.
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (!before.contains(w)) {
                    w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
                    w.dispose();
                }
            }
            // The launch's thread takes the VM out of direct mode; later tests' pages need it back.
            for (int i = 0; i < 100 && com.lorranix.tta.client.dialogs.SessionApplet.isDirectMode(); i++) {
                Thread.sleep(50);
            }
            java.lang.reflect.Field mode = com.lorranix.tta.client.dialogs.SessionApplet.class.getDeclaredField("directMode");
            mode.setAccessible(true);
            mode.setBoolean(null, direct);
        }
    }

    @Test
    void reconnectsToTheSameServerWithoutRestartData() throws Exception {
        try (TccServerStandIn server = new TccServerStandIn(0)) {
            client.readArgs(new String[] {"-server", "127.0.0.1", "-port", Integer.toString(server.getPort()),
                                          "-connectioncookie", "C1", "-logdir", home.toString()});
            client.run();
            SoapMethodCall init = call("ns1:helperInit", "helperid", "h1", "inplace", "none");
            SoapPostRequest helperInit = packet(init, "1");
            helperInit.getDocument().setEncoding("UTF-8");
            try (Socket helper = new Socket(InetAddress.getLoopbackAddress(), client.getListeningPort())) {
                OutputStream out = helper.getOutputStream();
                out.write(helperInit.toBytes());
                out.flush();

                server.accept(20000);
                assertNotNull(server.awaitRequest("ns1:init", 20000), "no init");
                server.drop();
                server.accept(20000);
                TccServerStandIn.Packet again = server.awaitRequest("ns1:init", 20000);
                assertNotNull(again, "no init after the reconnect");
                assertEquals("C1", again.text("connectioncookie"));
                assertEquals(TccClient.STATE_CONNECTED, client.getState());
            }
        }
    }
}
