package com.lorranix.tta.client.tcc.lwplugin.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;

class VaipConnectionTest {

    private static byte[] framed(String startLine, String body) {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        return (startLine + "\nContent-Length: " + b.length + "\n\n" + body).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    @Timeout(10)
    void keepsReadingAfterEmptyAndBrokenMessages() throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            VaipConnection connection = new VaipConnection() {
                protected void handleResponse(HttpResponse httpRes, SoapFault fault) {
                    seen.add("fault");
                }
                protected void handleResponse(HttpResponse httpRes, SoapResponse res) {
                    seen.add("response " + res.getName());
                }
                protected void handleRequest(SoapPostRequest req, SoapMethodCall call) {
                    seen.add("request " + call.getName() + " " + call.getString("url"));
                }
                protected void onReadError() {
                    seen.add("closed");
                }
            };
            connection.attachSocket(new Socket(server.getInetAddress(), server.getLocalPort()));
            Thread reader = new Thread(connection::readLoop);
            reader.start();
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                out.write(framed("HTTP/1.1 200 OK", ""));
                out.write(framed("POST /appserver/soap HTTP/1.1", "<SOAP-ENV:Envelope><SOAP-ENV:Body><ns1:webserver>"));
                out.write(framed("POST /appserver/soap HTTP/1.1", "<SOAP-ENV:Envelope>&#x;</SOAP-ENV:Envelope>"));
                out.write(framed("POST /appserver/soap HTTP/1.1",
                    "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'><SOAP-ENV:Body>"
                    + "<ns1:webserver><url xsi:type='xsd:string'>http://localhost/x</url></ns1:webserver>"
                    + "</SOAP-ENV:Body></SOAP-ENV:Envelope>"));
                out.flush();
                assertEquals("request ns1:webserver http://localhost/x", seen.poll(5, TimeUnit.SECONDS));
            }
            assertEquals("closed", seen.poll(5, TimeUnit.SECONDS));
            reader.join(5000);
        }
    }
}
