// Stand-in for the local client (the TCC) that the helper applets (lwplugin pluginF/plugin/pluginH
// TCCHelper) start and talk to on loopback. It listens on 127.0.0.1, writes its port to the port
// file as the real client does, prints each message a helper sends (helperInit, helperLaunchReady,
// ...) and, once helperInit has come, sends one ns1:webserver request per line of the requests
// file ("<url> <frame>"). It starts nothing and knows no server.
//
//   LocalClient <portfile> [requestsfile]
package com.lorranix.stubs.tcclocal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalClient implements Runnable {

    private final ServerSocket server;
    private final List<String[]> requests;
    /** The bodies of the messages received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private Socket socket;

    public LocalClient(List<String[]> requests) throws IOException {
        this.server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        this.requests = requests;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Writes the port as the first line of the file, as the client does once it listens. */
    public void writePortFile(File file) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(getPort() + "\n");
        }
    }

    /** Accepts one helper and serves it until it disconnects. */
    public void run() {
        try (Socket s = server.accept()) {
            socket = s;
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String body;
            boolean sent = false;
            while ((body = readMessage(in)) != null) {
                System.out.println("received " + body);
                received.add(body);
                if (!sent && body.contains("ns1:helperInit")) {
                    sent = true;
                    for (String[] request : requests)
                        out.write(webserver(request[0], request.length > 1 ? request[1] : "_blank"));
                    out.flush();
                }
            }
        } catch (IOException e) {
            System.out.println("connection closed: " + e);
        }
    }

    public void close() throws IOException {
        server.close();
        if (socket != null)
            socket.close();
    }

    /** Reads one message: start line, headers, empty line, Content-Length bytes. Null at the end. */
    static String readMessage(InputStream in) throws IOException {
        int length = -1;
        boolean first = true;
        for (;;) {
            String line = readLine(in);
            if (line == null)
                return null;
            if (line.isEmpty() && !first)
                break;
            first = false;
            if (line.regionMatches(true, 0, "Content-Length:", 0, 15))
                length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = in.readNBytes(Math.max(length, 0));
        return new String(body, StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0)
                return null;
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).trim();
    }

    /** An ns1:webserver request asking the helper to show the url in the frame. */
    static byte[] webserver(String url, String frame) {
        String body = "<?xml version='1.0' encoding='UTF-8'?>"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'"
            + " xmlns:xsi='http://www.w3.org/1999/XMLSchema-instance' xmlns:xsd='http://www.w3.org/1999/XMLSchema'>"
            + "<SOAP-ENV:Body><ns1:webserver SOAP-ENV:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
            + "<url xsi:type='xsd:string'>" + escape(url) + "</url>"
            + "<frame xsi:type='xsd:string'>" + escape(frame) + "</frame>"
            + "</ns1:webserver></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "POST /appserver/soap HTTP/1.1\r\nContent-Length: " + bytes.length + "\r\n\r\n";
        byte[] head8 = head.getBytes(StandardCharsets.US_ASCII);
        byte[] all = new byte[head8.length + bytes.length];
        System.arraycopy(head8, 0, all, 0, head8.length);
        System.arraycopy(bytes, 0, all, head8.length, bytes.length);
        return all;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LocalClient <portfile> [requestsfile]");
            System.exit(2);
        }
        List<String[]> requests = new ArrayList<>();
        if (args.length > 1)
            for (String line : Files.readAllLines(new File(args[1]).toPath()))
                if (!line.isBlank())
                    requests.add(line.trim().split("\\s+(?=\\S+$)", 2));
        LocalClient client = new LocalClient(requests);
        client.writePortFile(new File(args[0]));
        System.out.println("listening on 127.0.0.1:" + client.getPort());
        client.run();
        client.close();
    }
}
