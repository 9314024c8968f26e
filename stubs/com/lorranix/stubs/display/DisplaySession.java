// Display stand-in (not part of the product): a display session of the server stand-in. It plays
// the frames of an order script (the application's "orders" attribute in the stand-in's data
// file, see OrderScript) to the client and prints what the client sends back, until the client
// closes the session. XdeSession and TdeSession name the client's frames for their protocol.
//
// Without the stand-in's launch it can also listen by itself, for a client told to connect to it:
//   java com.lorranix.stubs.display.DisplaySession xde|tde ORDERS_FILE [PORT]
package com.lorranix.stubs.display;

import com.lorranix.stubs.server.SessionKind;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

public abstract class DisplaySession implements SessionKind {
    private final PrintStream log;

    protected DisplaySession(PrintStream log) {
        this.log = log;
    }

    /** One line for a client frame: its name and decoded fields. */
    abstract String describe(int type, byte[] body);

    public void serve(Socket socket, InputStream in, OutputStream out,
                      Map<String, String> application) throws IOException {
        String file = application.get("orders");
        if (file == null) {
            log.println("display session: the application has no \"orders\" file");
            return;
        }
        play(OrderScript.load(file), in, out);
    }

    /** Plays the script and returns when the client has closed the session. */
    void play(OrderScript script, InputStream in, OutputStream out) throws IOException {
        ClientReader reader = new ClientReader(in, this, log);
        Thread t = new Thread(reader, "display-client");
        t.setDaemon(true);
        t.start();
        try {
            script.play(out, reader);
            log.println("orders played");
            reader.awaitClose();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            log.println("display session: " + e.getMessage());
        }
    }

    static String hex(byte[] b, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < b.length && i < from + 32; i++) {
            sb.append(String.format("%02x", b[i] & 0xff));
        }
        if (b.length > from + 32) {
            sb.append("...");
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        DisplaySession session = args[0].equalsIgnoreCase("tde")
            ? new TdeSession(System.out) : new XdeSession(System.out);
        OrderScript script = OrderScript.load(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("display port " + server.getLocalPort());
            while (true) {
                try (Socket s = server.accept()) {
                    session.play(script, s.getInputStream(), s.getOutputStream());
                }
            }
        }
    }
}
