package com.lorranix.tta.client.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.server.SessionKinds;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.platform.PageFixture;

import java.awt.Button;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.io.DataInputStream;
import java.net.URL;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 4: a SessionApplet launches an application: ASAD create, AIP/L logon, the credentials
 * dialog answered, end type 0, and the socket goes on to the application's protocol. A launch
 * the server refuses shows its message in the details dialog.
 */
@Timeout(60)
class SessionAppletTest {
    static final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /** The display part of a session applet: takes the socket after AIP/L. */
    public static class TestSession extends SessionApplet {
        public TestSession() {
            frameHolder = this;
        }

        protected String getProtocolName() {
            return "test";
        }

        protected boolean applyMode(int mode) {
            return false;
        }

        protected void connectSocket(Socket s) throws LaunchException {
            try {
                s.getOutputStream().write("PING".getBytes());
                s.getOutputStream().flush();
            } catch (java.io.IOException e) {
                throw new LaunchException(e.toString());
            }
            events.add(s);
        }

        protected void onSessionEnded() {
            events.add("ended");
        }
    }

    /** Windows other tests left open (their sessions' dialogs) are not this test's. */
    private final List<Window> before = Arrays.asList(Window.getWindows());

    private <T extends Window> T showing(Class<T> type) throws InterruptedException {
        while (true) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && !before.contains(w)) {
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * Waits until the thread that shows the modal dialog runs its modal loop. Dialog.show makes the
     * dialog showing before it sets up that loop; a confirm (hide) in between finds no loop to end,
     * and the thread stays blocked in show with the answer unsent.
     */
    private static void awaitModalLoop() throws InterruptedException {
        while (Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport")
                               && f.getMethodName().equals("enter")))) {
            Thread.sleep(50);
        }
    }

    @Test
    void launchesWithCredentialsAndShowsARefusedLaunch() throws Exception {
        PageFixture page = new PageFixture();
        LinkedBlockingQueue<String> served = new LinkedBlockingQueue<>();
        SessionKinds.register("test", (socket, in, out, app) -> {
            byte[] b = new byte[4];
            new DataInputStream(in).readFully(b);
            served.add(app.get("scottasessionappname") + " " + new String(b));
        });
        try {
            Transport t = Transport.getTransport(page.codeBase, "127.0.0.1",
                page.server.getAsadPort(), null, -1, false, true);
            assertEquals(0, t.login("alice", "alicepw", null));

            page.open(TestSession.class.getName(), page.params("Objectxfn", "Mail"));
            CredentialsDialog dialog = showing(CredentialsDialog.class);
            List<TextField> fields = PageFixture.find(dialog, TextField.class);
            TextField wrong = fields.get(1);
            java.awt.EventQueue.invokeAndWait(() -> wrong.setText("wrongpw"));
            awaitModalLoop();
            dialog.confirm();
            while (dialog.isShowing() || dialog.getResult() == 0) {
                Thread.sleep(50);
            }
            dialog = showing(CredentialsDialog.class);
            fields = PageFixture.find(dialog, TextField.class);
            TextField right = fields.get(1);
            java.awt.EventQueue.invokeAndWait(() -> right.setText("m\u00e4ilpw\u20ac"));
            awaitModalLoop();
            dialog.confirm();
            assertTrue(events.poll(20, TimeUnit.SECONDS) instanceof Socket);
            assertEquals("Mail PING", served.poll(20, TimeUnit.SECONDS));

            page.open(TestSession.class.getName(), page.params("Objectxfn", "Nope"));
            DetailsDialog details = null;
            String text = "";
            while (!text.contains("Unknown application: Nope")) {
                Thread.sleep(50);
                details = showing(DetailsDialog.class);
                // the details area is added when the error expands the dialog
                List<TextArea> area = PageFixture.find(details, TextArea.class);
                text = area.isEmpty() ? "" : area.get(0).getText();
            }
            details.confirm();
            assertEquals("ended", events.poll(20, TimeUnit.SECONDS));
        } finally {
            page.close();
        }
    }

    /** The credentials dialog's OK follows the user name as it is edited, not one edit behind. */
    @Test
    void okFollowsTheUserNameAsItIsEdited() throws Exception {
        CredentialsDialog dialog = new CredentialsDialog(new Frame(), new URL("http://127.0.0.1/tta/"),
            "alice", "", "Mail", null, false, true, false, "", true, true, null);
        new Thread(dialog::showDialog).start();
        try {
            showing(CredentialsDialog.class);
            TextField name = PageFixture.find(dialog, TextField.class).get(0);
            Button ok = PageFixture.find(dialog, Button.class).stream()
                .filter(b -> b.getLabel().equals("OK")).findFirst().get();
            assertTrue(ok.isEnabled());
            java.awt.EventQueue.invokeAndWait(() -> name.setText(""));
            for (int i = 0; i < 100 && ok.isEnabled(); i++) {
                Thread.sleep(50);
            }
            assertFalse(ok.isEnabled());
            java.awt.EventQueue.invokeAndWait(() -> name.setText("b"));
            for (int i = 0; i < 100 && !ok.isEnabled(); i++) {
                Thread.sleep(50);
            }
            assertTrue(ok.isEnabled());
        } finally {
            dialog.cancel();
        }
    }
}
