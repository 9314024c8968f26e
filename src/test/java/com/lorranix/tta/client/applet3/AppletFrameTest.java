package com.lorranix.tta.client.applet3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Scrollbar;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 5: an out-of-place window runs the launched applet with its parameters, shows scrollbars for
 * an applet larger than the screen, and lets its launcher wait for the applet's end; a kiosk
 * window (undecorated, owned by a frame) can take the keyboard focus.
 */
@Timeout(60)
class AppletFrameTest {

    public static final class Probe extends Applet {
        static volatile String user;
        static final CountDownLatch started = new CountDownLatch(1);

        public void init() {
            user = getParameter("username");
        }

        public void start() {
            started.countDown();
        }
    }

    static boolean anyScrollbarShowing(AppletFrame frame) {
        for (Component c : frame.getComponents()) {
            if (c instanceof Scrollbar && c.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Test
    void runsTheAppletInAScrollingWindow() throws Exception {
        Hashtable parameters = new Hashtable();
        parameters.put("username", "joe");
        AppletFrame frame = new AppletFrame();
        frame.launch(null, Probe.class.getName(), "Probe window", parameters, 4000, 3000, false,
                     new URL("http://127.0.0.1/tta/"));
        assertTrue(Probe.started.await(20, TimeUnit.SECONDS), "the applet did not start");
        assertEquals("joe", Probe.user);
        assertEquals("Probe window", frame.getTitle());
        for (int i = 0; i < 100 && !anyScrollbarShowing(frame); i++) {
            Thread.sleep(50);
        }
        assertTrue(anyScrollbarShowing(frame), "no scrollbar for a 4000x3000 applet");

        Thread waiter = new Thread(frame::waitForApplet);
        waiter.start();
        // The user closes the window.
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        waiter.join(10000);
        assertTrue(!waiter.isAlive(), "waitForApplet did not return after the window closed");
        frame.dispose();
    }

    @Test
    void aKioskWindowCanTakeTheKeyboardFocus() throws Exception {
        AppletWindow window = new AppletWindow(new java.awt.Frame());
        window.launch(null, Probe.class.getName(), "Kiosk", new Hashtable(), 200, 100, false,
                      new URL("http://127.0.0.1/tta/"));
        for (int i = 0; i < 100 && !window.isFocusableWindow(); i++) {
            Thread.sleep(50);
        }
        boolean focusable = window.isFocusableWindow();
        window.dispose();
        assertTrue(focusable, "the kiosk window cannot take the keyboard focus");
    }

    @Test
    void waitingForAnAppletThatFailedToLoadReturns() throws Exception {
        AppletFrame frame = new AppletFrame();
        frame.launch(null, "com.lorranix.tta.client.NoSuchApplet", "Missing", new Hashtable(), 200, 100,
                     false, new URL("http://127.0.0.1/tta/"));
        Thread.sleep(1000);
        Thread waiter = new Thread(frame::waitForApplet);
        waiter.start();
        waiter.join(10000);
        boolean returned = !waiter.isAlive();
        frame.dispose();
        assertTrue(returned, "waitForApplet hangs after a failed launch");
    }
}
