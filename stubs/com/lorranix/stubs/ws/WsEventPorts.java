package com.lorranix.stubs.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the two event streams of the publishing server (part of WsServer):
 *  - the event port a web server registers with (startManagedEventListener); each "web" line of
 *    the events file is then pushed to it as a SOAP envelope framed by Content-Length;
 *  - the port of the client helper, which SGDEventReader connects to (helperInit); once a
 *    client-side listener registers for that helper, each "client" line is pushed to it, and so
 *    are events fired through the event service.
 *
 * Events file, one event a line ('#' starts a comment):
 *   web|HELPERID|FRAME|NAME|DATA|QUERYSTRING
 *   client|DATA        (DATA as the reader expects it: name=A&amp;action=B&amp;data=C[&amp;name=...])
 */
public class WsEventPorts {

    private final List<String> m_Lines;
    private ServerSocket m_EventPort;
    private ServerSocket m_HelperPort;
    private final Map<String, OutputStream> m_Helpers = Collections.synchronizedMap(new LinkedHashMap<String, OutputStream>());
    private final Set<String> m_Fed = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> m_Registered = Collections.synchronizedSet(new HashSet<String>());
    final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());

    public WsEventPorts(List<String> lines) {
        m_Lines = lines;
    }

    static List<String> readLines(String file) throws IOException {
        List<String> lines = new ArrayList<String>();
        if (file != null) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (line.trim().length() > 0 && !line.startsWith("#")) lines.add(line);
            }
        }
        return lines;
    }

    void start(int eventPort, int helperPort) throws IOException {
        m_EventPort = new ServerSocket(eventPort, 10, InetAddress.getLoopbackAddress());
        m_HelperPort = new ServerSocket(helperPort, 10, InetAddress.getLoopbackAddress());
        accept(m_EventPort, this::serveWebServer);
        accept(m_HelperPort, this::serveHelper);
    }

    public int getEventPort() {
        return m_EventPort.getLocalPort();
    }

    public int getHelperPort() {
        return m_HelperPort.getLocalPort();
    }

    void stop() {
        try {
            m_EventPort.close();
            m_HelperPort.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    interface Server {
        void serve(Socket s) throws IOException;
    }

    private void accept(ServerSocket port, Server server) {
        Thread t = new Thread(() -> {
            while (!port.isClosed()) {
                try {
                    Socket s = port.accept();
                    Thread c = new Thread(() -> {
                        try {
                            server.serve(s);
                        } catch (IOException e) {
                            // the peer went away
                        }
                    });
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // port closed
                }
            }
        }, "stand-in port " + port.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** Reads header lines up to the blank one, then Content-Length bytes. */
    static String readFrame(InputStream in) throws IOException {
        int length = -1;
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) length = Integer.parseInt(line.substring(15).trim());
        }
        if (line == null || length < 0) return null;
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return (c == -1 && b.size() == 0) ? null : b.toString(StandardCharsets.UTF_8);
    }

    private static String between(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private void serveWebServer(Socket s) throws IOException {
        String registration = readFrame(s.getInputStream());
        if (registration == null || !registration.contains("startManagedEventListener")) {
            s.close();
            return;
        }
        registrations.add(between(registration, "<id[^>]*>(.*?)</id>"));
        OutputStream out = s.getOutputStream();
        for (String line : m_Lines) {
            String[] f = line.split("\\|", -1);
            if (!f[0].equals("web") || f.length < 5) continue;
            StringBuilder body = new StringBuilder("<" + f[2] + ">");
            body.append("<helperid>").append(WsServer.escape(f[1])).append("</helperid>");
            body.append("<name>").append(WsServer.escape(f[3])).append("</name>");
            body.append("<data>").append(WsServer.escape(f[4])).append("</data>");
            if (f.length > 5 && f[5].length() > 0) body.append("<querystring>").append(WsServer.escape(f[5])).append("</querystring>");
            body.append("</").append(f[2]).append(">");
            String env = "<soapenv:Envelope xmlns:soapenv=\"" + WsServer.ENV + "\"><soapenv:Body>" + body
                    + "</soapenv:Body></soapenv:Envelope>";
            // the web server's reader counts characters
            out.write(("POST\nContent-Length: " + env.length() + "\n\n" + env).getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private void serveHelper(Socket s) throws IOException {
        String init = readFrame(s.getInputStream());
        String helperId = init == null ? null : between(init, "<helperid[^>]*>(.*?)</helperid>");
        if (helperId == null) {
            s.close();
            return;
        }
        m_Helpers.put(helperId, s.getOutputStream());
        // a listener may have registered before this connection was read
        if (m_Registered.contains(helperId)) listenerRegistered(helperId);
    }

    /**
     * Once a client-side listener registers for a helper, that helper gets the "client" lines of
     * the file, a moment later (the client adds its listener after the registration returns).
     */
    void listenerRegistered(String helperId) {
        if (helperId != null) m_Registered.add(helperId);
        OutputStream out = helperId == null ? null : m_Helpers.get(helperId);
        if (out == null || !m_Fed.add(helperId)) return;
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(300);
                for (String line : m_Lines) {
                    if (line.startsWith("client|")) push(out, line.substring(7));
                }
            } catch (IOException | InterruptedException e) {
                m_Helpers.remove(helperId);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void push(OutputStream out, String data) throws IOException {
        String body = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + WsServer.ENV + "\"><SOAP-ENV:Body><ns1:event>"
                + "<data xsi:type=\"xsd:string\">" + data + "</data></ns1:event></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        synchronized (out) {
            // Content-Length counts the body's bytes, as the client helper's own messages do
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Pushes one event to the helper that said helperInit with this id; 1 if it is connected. */
    int pushToHelper(String helperId, String name, String action, String data) {
        OutputStream out = helperId == null ? null : m_Helpers.get(helperId);
        if (out == null) return 0;
        try {
            push(out, "name=" + enc(name) + "&amp;action=" + enc(action) + "&amp;data=" + enc(data));
            return 1;
        } catch (IOException e) {
            m_Helpers.remove(helperId);
            return 0;
        }
    }

    private static String enc(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
