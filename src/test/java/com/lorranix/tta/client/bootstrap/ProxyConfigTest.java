package com.lorranix.tta.client.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.tta.client.dialogs.SecondTierLoginDialog;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.PageFixture;

import java.awt.Button;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 5: the session connects through "PROXY h:p" with CONNECT; the proxy's 407 with Basic
 * brings up the credentials prompt and the typed ones get through.
 */
@Timeout(60)
class ProxyConfigTest {
    final Vector<String> requests = new Vector<>();

    /** A CONNECT proxy on loopback that wants Basic "carol:secret". */
    private ServerSocket proxy() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String wanted = "Proxy-Authorization: Basic "
            + Base64.getEncoder().encodeToString("carol:secret".getBytes());
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket c = server.accept();
                    new Thread(() -> relay(c, wanted)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    private void relay(Socket c, String wanted) {
        try {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String request = line(in);
            boolean authorized = false;
            for (String h = line(in); h.length() > 0; h = line(in)) {
                authorized |= h.equals(wanted);
            }
            requests.add(request + (authorized ? " +auth" : ""));
            if (!authorized) {
                out.write(("HTTP/1.0 407 Proxy Authentication Required\r\n"
                    + "Proxy-Authenticate: Basic realm=\"test\"\r\n\r\n").getBytes());
                c.close();
                return;
            }
            String[] target = request.split(" ")[1].split(":");
            Socket s = new Socket(target[0], Integer.parseInt(target[1]));
            out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
            new Thread(() -> pipe(c, s)).start();
            pipe(s, c);
        } catch (IOException e) {
            // connection over
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // closed
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("ISO-8859-1");
    }

    @Test
    void connectsThroughAProxyThatAsksForBasicCredentials() throws Exception {
        PageFixture page = new PageFixture();
        ServerSocket proxy = proxy();
        try {
            LoginApplet.setProxyServer("PROXY 127.0.0.1:" + proxy.getLocalPort() + "; DIRECT");
            Thread answer = new Thread(() -> {
                try {
                    SecondTierLoginDialog dialog = null;
                    while (dialog == null) {
                        Thread.sleep(50);
                        for (Window w : Window.getWindows()) {
                            if (w instanceof SecondTierLoginDialog && w.isShowing()) {
                                dialog = (SecondTierLoginDialog) w;
                            }
                        }
                    }
                    List<TextField> fields = PageFixture.find(dialog, TextField.class);
                    java.awt.EventQueue.invokeAndWait(() -> {
                        fields.get(0).setText("carol");
                        fields.get(1).setText("secret");
                    });
                    for (Button b : PageFixture.find(dialog, Button.class)) {
                        if (b.getLabel().equals("OK")) {
                            b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "OK"));
                        }
                    }
                } catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
                    // test over
                }
            });
            answer.start();
            Transport t = Transport.getTransport(page.codeBase, "127.0.0.1",
                page.server.getAsadPort(), null, -1, false, true);
            assertEquals("Server stand-in", t.getSessionInfo().getServerSoftware());
            String connect = "CONNECT 127.0.0.1:" + page.server.getAsadPort() + " HTTP/1.0";
            // the proxy is the whole VM's: connections other tests left retrying may pass it too
            requests.removeIf(r -> !r.startsWith(connect));
            assertEquals(List.of(connect, connect + " +auth"), requests);
            assertTrue(ProxyConfig.getCredentials("127.0.0.1:" + proxy.getLocalPort()).equals("carol:secret"));
        } finally {
            LoginApplet.setProxyServer("DIRECT");
            proxy.close();
            page.close();
        }
    }
}
