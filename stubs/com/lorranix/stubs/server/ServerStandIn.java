// Server stand-in (not part of the product): a plain stand-in for the application server, which
// commands other machines and can't be had. It listens on loopback and answers the client's
// ASAD requests (negotiate, login/logout with the password check, keep-alive, search and
// change-notify of directory objects, modify, create = launch) and, for a launch or a session
// the data file names, AIP/L on its own port (logon with the session's cookie, an auth dialog
// when the application asks for credentials, end type 0), then hands the socket to the
// SessionKind registered for the application's kind. Replies come from what the client sent and
// the data file (StandInData): a wrong password is refused, an unknown application fails its
// launch, a logon with a wrong cookie is refused.
//
//   ServerStandIn -data FILE [-asadport N] [-aipport N] [-httpport N] [-webroot DIR] [-host H]
//
// Ports default to 0 (any free port); the ports in use are printed as "ASAD port N",
// "AIP port N" and "HTTP port N". The HTTP port serves the files of -webroot (images for the
// login form, the applets' code base, cgi-bin/ttacustomca.cgi/ca.der) and answers 404 for any
// other path, so the client's secure-port probe (cgi-bin/ttawebtop.cgi) finds no TLS server.
package com.lorranix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerStandIn {
    final StandInData data;
    final String host;
    private final ServerSocket asadSocket;
    private final ServerSocket aipSocket;
    private HttpServer http;
    private volatile boolean running = true;
    private final SecureRandom random = new SecureRandom();
    private int nextActor = 1;
    /** Open change-notify searches; a modify of an object in their scope sends them an event. */
    final List<Watch> watchers = new ArrayList<>();
    /** Launched sessions and those the data file names, waiting for their AIP/L logon, by id. */
    final Map<String, Map<String, String>> sessions = new HashMap<>();

    public ServerStandIn(StandInData data, String host, int asadPort, int aipPort) throws IOException {
        this.data = data;
        this.host = host;
        InetAddress address = InetAddress.getByName(host);
        asadSocket = new ServerSocket(asadPort, 50, address);
        aipSocket = new ServerSocket(aipPort, 50, address);
        for (Map.Entry<String, Map<String, String>> e : data.sessions.entrySet()) {
            String object = e.getValue().get("object");
            Map<String, String> app = data.findApplication(object);
            if (app == null) {
                throw new IOException("session " + e.getKey() + ": unknown object " + object);
            }
            Map<String, String> session = new HashMap<>(app);
            session.put("scottasessionid", e.getKey());
            session.put("scottasessionport", Integer.toString(getAipPort()));
            session.put("scottasessioncookie", e.getValue().get("cookie"));
            session.put("scottasessionusername", e.getValue().get("user"));
            session.put("scottasessionappname", object);
            sessions.put(e.getKey(), session);
        }
    }

    public int getAsadPort() {
        return asadSocket.getLocalPort();
    }

    public int getAipPort() {
        return aipSocket.getLocalPort();
    }

    public int getHttpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** Serves the files under webRoot on the given port (0: any free port). */
    public void startHttp(int port, final File webRoot) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        http.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(webRoot, path);
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        http.start();
    }

    public void start() {
        accept(asadSocket, "ASAD", true);
        accept(aipSocket, "AIP/L", false);
    }

    private void accept(final ServerSocket server, String name, final boolean asad) {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    Runnable handler = asad ? new AsadConnection(this, s) : new AipConnection(this, s);
                    Thread h = new Thread(handler, name + " " + s.getPort());
                    h.setDaemon(true);
                    h.start();
                } catch (IOException e) {
                    if (running) {
                        log(name + " accept: " + e);
                    }
                }
            }
        }, name + " listener");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
        try {
            asadSocket.close();
            aipSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        if (http != null) {
            http.stop(0);
        }
    }

    static class Watch {
        final AsadConnection connection;
        final com.lorranix.tta.asad.AsadMessage request;
        final String base;
        final int scope;

        Watch(AsadConnection connection, com.lorranix.tta.asad.AsadMessage request, String base,
              int scope) {
            this.connection = connection;
            this.request = request;
            this.base = base;
            this.scope = scope;
        }
    }

    void notifyChange(String name, Map<String, String> old, Map<String, String> now) {
        List<Watch> copy;
        synchronized (watchers) {
            copy = new ArrayList<>(watchers);
        }
        for (Watch w : copy) {
            if (data.search(w.base, w.scope).contains(name)) {
                try {
                    w.connection.event(w, name, old, now);
                } catch (IOException e) {
                    log("change-notify: " + e);
                }
            }
        }
    }

    synchronized int newActor() {
        return nextActor++;
    }

    String newToken() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    public static void main(String[] args) throws Exception {
        String file = null;
        String host = "127.0.0.1";
        String webRoot = null;
        int asadPort = 0;
        int aipPort = 0;
        int httpPort = -1;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-data")) {
                file = args[++i];
            } else if (a.equals("-asadport")) {
                asadPort = Integer.parseInt(args[++i]);
            } else if (a.equals("-aipport")) {
                aipPort = Integer.parseInt(args[++i]);
            } else if (a.equals("-httpport")) {
                httpPort = Integer.parseInt(args[++i]);
            } else if (a.equals("-webroot")) {
                webRoot = args[++i];
            } else if (a.equals("-host")) {
                host = args[++i];
            } else {
                System.err.println("usage: ServerStandIn -data FILE [-asadport N] [-aipport N]"
                        + " [-httpport N] [-webroot DIR] [-host H]");
                System.exit(2);
            }
        }
        if (file == null) {
            System.err.println("ServerStandIn: -data FILE is required");
            System.exit(2);
        }
        StandInData data = StandInData.load(file);
        data.registerKinds();
        ServerStandIn server = new ServerStandIn(data, host, asadPort, aipPort);
        if (webRoot != null || httpPort >= 0) {
            server.startHttp(Math.max(httpPort, 0), new File(webRoot == null ? "." : webRoot));
            System.out.println("HTTP port " + server.getHttpPort());
        }
        server.start();
        System.out.println("ASAD port " + server.getAsadPort());
        System.out.println("AIP port " + server.getAipPort());
        System.out.flush();
        Thread.currentThread().join();
    }
}
