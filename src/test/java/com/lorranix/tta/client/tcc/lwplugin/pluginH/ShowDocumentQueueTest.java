package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.lorranix.tta.client.tcc.lwplugin.RecordingHost;

class ShowDocumentQueueTest {

    private static final String BASE = "http://localhost/sgd/";

    @Test
    @Timeout(20)
    void showsEachFramesDocumentsInTurnAtMostOneEvery100ms() throws Exception {
        ShowDocumentQueue queue = new ShowDocumentQueue();
        Applet[] applet = new Applet[1];
        // Documents asked for while others are being shown (the frames' order in the queue's
        // table is f1, main, f7 ... f2): main's second one has to wait 100 ms for its turn while
        // documents for other frames come and go.
        RecordingHost host = new RecordingHost(new URL(BASE)) {
            @Override
            public void showDocument(URL url, String target) {
                super.showDocument(url, target);
                try {
                    if (url.toString().endsWith("main-1")) {
                        queue.enqueueDocument(applet[0], new URL(BASE + "main-2"), "main");
                        queue.enqueueDocument(applet[0], new URL(BASE + "f2"), "f2");
                    } else if (url.toString().endsWith("f2")) {
                        queue.enqueueDocument(applet[0], new URL(BASE + "f7"), "f7");
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        applet[0] = host.add("java.applet.Applet", Map.of());
        queue.enqueueDocument(applet[0], new URL(BASE + "main-1"), "main");

        assertEquals(BASE + "main-1 main", host.nextShown());
        assertEquals(BASE + "f2 f2", host.nextShown());
        assertEquals(BASE + "f7 f7", host.nextShown());
        assertEquals(BASE + "main-2 main", host.nextShown());
        assertTrue(host.times.get(3) - host.times.get(0) >= 90);
    }

    @Test
    @Timeout(20)
    void goesOnShowingWhenTheBrowserIdIsNotANumber() throws Exception {
        ShowDocumentQueue queue = new ShowDocumentQueue();
        RecordingHost host = new RecordingHost(new URL(BASE));
        Applet applet = host.add("java.applet.Applet", Map.of("BrowserId", "firefox"));
        queue.enqueueDocument(applet, new URL(BASE + "a"), "main");
        queue.enqueueDocument(applet, new URL(BASE + "b"), "main");

        assertEquals(BASE + "a main", host.nextShown());
        assertEquals(BASE + "b main", host.nextShown());
    }
}
