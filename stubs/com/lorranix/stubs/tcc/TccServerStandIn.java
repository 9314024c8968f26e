// Stand-in for the server end of the TCC's connection (the server outpost, a server that commands
// client machines and can't be had here). It listens on loopback, accepts the TCC's connection,
// reads its ns1:init, sends the SOAP requests the user gives (one a line in a file, or from code)
// and prints each packet the TCC sends back. Framing as the TCC's own connection class writes it:
// a POST or HTTP/1.1 start line, "Name: value" headers, Content-Length, a blank line, the XML body.
package com.lorranix.stubs.tcc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TccServerStandIn implements Closeable {

    /** One packet read from the TCC. */
    public static final class Packet {
        public final String startLine;
        public final Map<String, String> headers;
        public final String body;

        Packet(String startLine, Map<String, String> headers, String body) {
            this.startLine = startLine;
            this.headers = headers;
            this.body = body;
        }

        public boolean isRequest() { return startLine.startsWith("POST"); }
        public String messageId() { return headers.get("Message-Id"); }

        /** The method element's name, e.g. ns1:init or ns1:getStateResponse, or SOAP-ENV:Fault. */
        public String method() {
            Matcher m = Pattern.compile("<SOAP-ENV:Body><([^ >/]+)").matcher(body);
            return m.find() ? m.group(1) : null;
        }

        public boolean isFault() { return "SOAP-ENV:Fault".equals(method()); }

        /** Text of the first element of that name, entities decoded (twice for a reply's return). */
        public String text(String element) {
            String b = unescape(body);
            Matcher m = Pattern.compile("<" + Pattern.quote(element) + "(?: [^>]*)?>([^<]*)<").matcher(b);
            if (!m.find()) {
                m = Pattern.compile("<" + Pattern.quote(element) + "(?: [^>]*)?>([^<]*)<").matcher(unescape(b));
                if (!m.find()) return null;
            }
            return unescape(m.group(1));
        }

        public String toString() {
            StringBuilder s = new StringBuilder(isRequest() ? "request " : isFault() ? "fault " : "reply ");
            s.append(messageId()).append(' ').append(method());
            if (isFault()) s.append(' ').append(text("faultcode")).append(": ").append(text("faultstring"));
            else s.append(' ').append(unescape(unescape(body.replaceAll(".*<SOAP-ENV:Body>|</SOAP-ENV:Body>.*", ""))));
            return s.toString();
        }
    }

    private final ServerSocket server;
    private Socket socket;
    private OutputStream out;
    private final List<Packet> received = new ArrayList<>();
    private int nextId = 1;

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public TccServerStandIn(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    }

    public int getPort() { return server.getLocalPort(); }

    /** Waits for the TCC to connect and starts printing what it sends. */
    public void accept(int timeoutMillis) throws IOException {
        server.setSoTimeout(timeoutMillis);
        socket = server.accept();
        out = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        Thread reader = new Thread(() -> {
            try {
                for (;;) {
                    Packet p = read(in);
                    System.out.println(p);
                    synchronized (received) {
                        received.add(p);
                        received.notifyAll();
                    }
                }
            } catch (IOException e) {
                System.out.println("connection closed");
                synchronized (received) {
                    received.notifyAll();
                }
            }
        }, "stand-in reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** The first packet that satisfies the test, waiting up to timeoutMillis; null if none came. */
    public Packet await(java.util.function.Predicate<Packet> test, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            for (;;) {
                for (Packet p : received) if (test.test(p)) return p;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    public Packet awaitRequest(String method, long timeoutMillis) throws InterruptedException {
        return await(p -> p.isRequest() && method.equals(p.method()), timeoutMillis);
    }

    public Packet awaitReply(String messageId, long timeoutMillis) throws InterruptedException {
        return await(p -> !p.isRequest() && messageId.equals(p.messageId()), timeoutMillis);
    }

    /**
     * Sends ns1:method with the parameters "name=value" (a string), "name:int=5", "name:short=5"
     * or "name:boolean=true"; values are URL-decoded. Returns the Message-Id used.
     */
    public synchronized String send(String method, String... params) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>")
            .append("<SOAP-ENV:Envelope xmlns:xsi='http://www.w3.org/1999/XMLSchema-instance'")
            .append(" xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'")
            .append(" xmlns:xsd='http://www.w3.org/1999/XMLSchema'><SOAP-ENV:Body>")
            .append("<ns1:").append(method).append(" xmlns:ns1='urn:lorranix-serveroutpost'")
            .append(" SOAP-ENV:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>");
        for (String param : params) {
            int eq = param.indexOf('=');
            String name = param.substring(0, eq);
            String type = "string";
            int colon = name.indexOf(':');
            if (colon >= 0) {
                type = name.substring(colon + 1);
                name = name.substring(0, colon);
            }
            String value = URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8);
            xml.append('<').append(name).append(" xsi:type='xsd:").append(type).append("'>")
               .append(escape(value)).append("</").append(name).append('>');
        }
        xml.append("</ns1:").append(method).append("></SOAP-ENV:Body></SOAP-ENV:Envelope>");
        String id = Integer.toString(nextId++);
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        String head = "POST /appserver/soap HTTP/1.1\r\nMessage-Id: " + id + "\r\nContent-Length: "
            + body.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
        System.out.println("sent " + id + " ns1:" + method);
        return id;
    }

    /** Closes the TCC's connection as a server going away would, and forgets what it sent. */
    public void drop() throws IOException {
        socket.close();
        synchronized (received) {
            received.clear();
        }
    }

    public void close() throws IOException {
        if (socket != null) socket.close();
        server.close();
    }

    private static Packet read(InputStream in) throws IOException {
        String start = null;
        Map<String, String> headers = new LinkedHashMap<>();
        for (;;) {
            String line = readLine(in).trim();
            if (start == null) {
                if (line.length() == 0) continue;
                start = line;
                continue;
            }
            if (line.length() == 0) break;
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        int length = Integer.parseInt(headers.get("Content-Length"));
        byte[] body = in.readNBytes(length);
        if (body.length < length) throw new IOException("end of stream");
        return new Packet(start, headers, new String(body, StandardCharsets.UTF_8));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (;;) {
            int b = in.read();
            if (b < 0) throw new IOException("end of stream");
            if (b == '\n') return line.toString(StandardCharsets.ISO_8859_1);
            line.write(b);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"")
                .replace("&amp;", "&");
    }

    /**
     * -port P (0: any; the port is printed and written to -portfile F), -requests FILE: one request a
     * line, "method name=value name:int=5 ...", "sleep MILLIS" to pause, # for comments.
     * -linger MILLIS: how long to keep printing replies after the last request (default 5000).
     */
    public static void main(String[] args) throws Exception {
        int port = 0;
        String portFile = null, requests = null;
        long linger = 5000;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "-port": port = Integer.parseInt(args[i + 1]); break;
                case "-portfile": portFile = args[i + 1]; break;
                case "-requests": requests = args[i + 1]; break;
                case "-linger": linger = Long.parseLong(args[i + 1]); break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        try (TccServerStandIn standIn = new TccServerStandIn(port)) {
            System.out.println("listening on 127.0.0.1:" + standIn.getPort());
            if (portFile != null) {
                try (FileWriter w = new FileWriter(portFile)) {
                    w.write(standIn.getPort() + "\n");
                }
            }
            standIn.accept(0);
            if (standIn.awaitRequest("ns1:init", 60000) == null) {
                System.out.println("no init from the TCC");
                return;
            }
            if (requests != null) {
                try (BufferedReader r = new BufferedReader(new FileReader(requests))) {
                    for (String line; (line = r.readLine()) != null;) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) continue;
                        String[] words = line.split("\\s+");
                        if (words[0].equals("sleep")) {
                            Thread.sleep(Long.parseLong(words[1]));
                        } else {
                            String[] params = new String[words.length - 1];
                            System.arraycopy(words, 1, params, 0, params.length);
                            standIn.send(words[0], params);
                        }
                    }
                }
            }
            Thread.sleep(linger);
        }
    }
}
