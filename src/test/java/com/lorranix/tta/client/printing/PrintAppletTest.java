package com.lorranix.tta.client.printing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.host.AppletHost;
import com.lorranix.stubs.server.ServerStandIn;
import com.lorranix.stubs.server.StandInData;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.platform.ResourceInstaller;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The print applet on a page of the host example, against the server stand-in's print session:
 * the user's jobs on the server come out of the local printer command (stubs/bin/lpr, which keeps
 * each job as a file in LORRANIX_PRINT_SPOOL), and pausing holds them until resumed.
 */
@Timeout(120)
class PrintAppletTest {

    private final File spool = new File(System.getenv("LORRANIX_PRINT_SPOOL"));
    private final int already = count(spool);
    private ServerStandIn server;
    private AppletHost page;
    private PrintApplet print;

    private static String data(Path jobs) {
        StringBuilder sb = new StringBuilder();
        sb.append("[server]\nversion = 4.50.100\n[user alice]\npassword = alicepw\n");
        for (int i = 1; i <= 2; i++) {
            sb.append("[object alice/_service/sco/tta/print/job").append(i).append("]\n")
              .append("objectclass = scottaprintjob\nscottaprintusername = alice\n")
              .append("scottaprintname = job").append(i).append("\nscottaprintstatus = ready\n")
              .append("scottaprintfilename = job").append(i).append("\n")
              .append("scottaprinttfnname = .../_ens/o=Example/cn=printhost/_service/sco/tta/print/job")
              .append(i).append("\n");
        }
        sb.append("[object PRINT]\nkind = print\njobdir = ").append(jobs).append("\n");
        return sb.toString();
    }

    /** Starts the stand-in with the two jobs and a page holding the print applet. */
    private void open(byte[] first, byte[] second, boolean startPaused) throws Exception {
        RoutedSocket.reset();
        Path jobs = Files.createTempDirectory("jobs");
        Files.write(jobs.resolve("job1"), first);
        Files.write(jobs.resolve("job2"), second);
        server = new ServerStandIn(StandInData.parse(new StringReader(data(jobs))), "127.0.0.1", 0, 0);
        server.startHttp(0, Files.createTempDirectory("web").toFile());
        server.start();
        URL codeBase = new URL("http://127.0.0.1:" + server.getHttpPort() + "/tta/");
        Transport session = Transport.getTransport(codeBase, "127.0.0.1", server.getAsadPort(),
                null, -1, false, true);
        assertEquals(0, session.login("alice", "alicepw", null));

        page = new AppletHost(codeBase, new URL(codeBase, "webtop.html"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("ASADPort", Integer.toString(server.getAsadPort()));
        params.put("ProxyServer", "DIRECT");
        params.put("objectxfn", "PRINT");
        params.put("PrinterType", "Text");
        params.put("StartPaused", startPaused ? "yes" : "no");
        params.put("UnixTempDir", Files.createTempDirectory("printtmp").toString());
        print = (PrintApplet) page.add(PrintApplet.class.getName(), params);
        page.start();
        awaitJobs(print, 2);
    }

    @AfterEach
    void close() {
        if (page != null) {
            page.close();
        }
        if (server != null) {
            server.stop();
        }
        // the port the client last connected to would steer the next connections there
        RoutedSocket.reset();
    }

    @Test
    void printsTheServersJobsLocallyAndHoldsThemWhilePaused() throws Exception {
        byte[] big = text(200000);
        byte[] small = "second job\n".getBytes("UTF-8");
        open(big, small, true);

        // started paused: the two jobs wait on the server
        Thread.sleep(1000);
        assertEquals(already, count(spool), "nothing printed while paused");

        assertTrue(print.setPausedState(false));
        awaitPrinting();
        assertTrue(print.setPausedState(true), "pause while printing");
        Thread.sleep(4000);
        assertEquals(already, count(spool), "nothing printed while paused");
        assertTrue(print.setPausedState(false));
        File[] printed = awaitPrinted(2);
        assertArrayEquals(big, Files.readAllBytes(printed[already].toPath()));
        assertArrayEquals(small, Files.readAllBytes(printed[already + 1].toPath()));
    }

    @Test
    void cancelDropsTheJobBeingPrinted() throws Exception {
        byte[] big = text(200000);
        byte[] small = "second job\n".getBytes("UTF-8");
        open(big, small, false);

        awaitPrinting();
        assertTrue(print.cancelCurrentJob());
        File[] printed = awaitPrinted(1);
        assertArrayEquals(small, Files.readAllBytes(printed[already].toPath()));
        Thread.sleep(500);
        assertEquals(already + 1, count(spool), "the cancelled job is not printed");
    }

    /** Windows printing's first install of its helper keeps a copy that it cannot delete. */
    @Test
    void firstInstallKeepsAHelperItCannotDelete() throws Exception {
        Path exe = Files.createDirectories(Files.createTempDirectory("printtmp").resolve("TTAWinPrint.exe"));
        Files.writeString(exe.resolve("in-use"), "");
        assertTrue(ResourceInstaller.create(null, "TTAWinPrint.exe", null)
                .installTo(exe.toString(), ResourceInstaller.MODE_KEEP_IF_PRESENT));
    }

    private void awaitPrinting() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (print.getPrintState() != PrintApplet.STATE_PRINTING && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(PrintApplet.STATE_PRINTING, print.getPrintState());
        // some of the job's data is on its way
        Thread.sleep(1000);
    }

    private File[] awaitPrinted(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (count(spool) < already + n && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        File[] printed = spool.listFiles();
        java.util.Arrays.sort(printed);
        assertEquals(already + n, printed.length, "jobs printed");
        return printed;
    }

    private static byte[] text(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ('a' + i % 26);
        }
        return b;
    }

    private static void awaitJobs(PrintApplet print, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (print.countJobs() < n && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(n, print.countJobs(), "jobs found on the server");
    }

    private static int count(File dir) {
        File[] files = dir.listFiles();
        return files == null ? 0 : files.length;
    }
}
