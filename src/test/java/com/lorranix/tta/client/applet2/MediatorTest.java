package com.lorranix.tta.client.applet2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.host.AppletHost;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 4: Mediator runs the page's ttaRestarting() and then its script on each update of the engine
 * it was registered with; a page without ttaRestarting is reloaded.
 */
class MediatorTest {

    /** An engine as the page hands it to registerWith. */
    public static final class Engine {
        Object lock;
        int[] counter;

        public void registerNotifier(Object lock, int[] counter) {
            this.lock = lock;
            this.counter = counter;
        }

        void update() {
            synchronized (lock) {
                counter[0]++;
                lock.notifyAll();
            }
        }
    }

    static final class Page extends AppletHost {
        final LinkedBlockingQueue<String> documents = new LinkedBlockingQueue<>();

        Page() throws Exception {
            super(new URL("http://127.0.0.1/tta/"), new URL("http://127.0.0.1/tta/webtop.html"));
        }

        public void showDocument(URL url, String target) {
            documents.add(url + " " + target);
        }
    }

    static boolean waitForCall(AppletHost page, String call) throws InterruptedException {
        for (int i = 0; i < 100 && !page.getWindow().calls.contains(call); i++) {
            Thread.sleep(50);
        }
        return page.getWindow().calls.contains(call);
    }

    @Test
    @Timeout(30)
    void runsTheScriptOnEachEngineUpdate() throws Exception {
        Page page = new Page();
        page.getWindow().setMember("ttaRestarting", "function");
        Mediator mediator = (Mediator) page.add("com.lorranix.tta.client.appletsF.Mediator", Map.of());
        page.start();
        try {
            assertTrue(waitForCall(page, "ttaRestarting()"), page.getWindow().calls.toString());
            Engine engine = new Engine();
            mediator.registerWith(engine);
            mediator.setScript("refreshWebtop()");
            engine.update();
            assertTrue(waitForCall(page, "refreshWebtop()"), page.getWindow().calls.toString());
            assertEquals(1, mediator.getUpdateCount());
        } finally {
            page.close();
        }
    }

    @Test
    @Timeout(40)
    void reloadsAPageWithoutTtaRestarting() throws Exception {
        Page page = new Page();
        page.add("com.lorranix.tta.client.appletsF.Mediator", Map.of());
        page.start();
        try {
            assertEquals("http://127.0.0.1/tta/webtop.html _self", page.documents.poll(30, TimeUnit.SECONDS));
        } finally {
            page.close();
        }
    }
}
