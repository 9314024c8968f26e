package com.lorranix.tta.client.tcc.lwplugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.lorranix.stubs.host.AppletHost;

/** The host example, keeping each showDocument as "url target" for the helper tests to read back. */
public class RecordingHost extends AppletHost {

    private final BlockingQueue<String> shown = new LinkedBlockingQueue<>();
    /** When each document was shown, in milliseconds, in the order shown. */
    public final List<Long> times = Collections.synchronizedList(new ArrayList<>());

    public RecordingHost(URL codeBase) {
        super(codeBase, codeBase);
    }

    @Override
    public void showDocument(URL url, String target) {
        times.add(System.currentTimeMillis());
        super.showDocument(url, target);
        shown.add(url + " " + target);
    }

    /** The next document shown, null if none comes within 10 seconds. */
    public String nextShown() throws InterruptedException {
        return shown.poll(10, TimeUnit.SECONDS);
    }
}
