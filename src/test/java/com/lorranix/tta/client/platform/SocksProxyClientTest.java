package com.lorranix.tta.client.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A route of two hops over one socket, as RoutedSocket sets it up: a SOCKS 5 proxy that needs no
 * authentication, then a TTAP gateway that is told the target host and port.
 */
@Timeout(20)
class SocksProxyClientTest {

    @Test
    void socksHopIsToldTheNextHopOfTheChain() throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ExecutorService proxy = Executors.newSingleThreadExecutor();
        try {
            // the proxy's side: greeting, CONNECT request, then the TTAP header it relays
            Future<String> seen = proxy.submit(new Callable<String>() {
                public String call() throws Exception {
                    Socket s = listener.accept();
                    try {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        OutputStream out = s.getOutputStream();
                        byte[] greeting = new byte[4];
                        in.readFully(greeting);
                        out.write(new byte[] { 5, 0 });
                        out.flush();
                        byte[] head = new byte[4];
                        in.readFully(head);
                        String dest;
                        if (head[3] == 3) {
                            byte[] name = new byte[in.readUnsignedByte()];
                            in.readFully(name);
                            dest = new String(name, "US-ASCII");
                        } else {
                            byte[] addr = new byte[4];
                            in.readFully(addr);
                            dest = InetAddress.getByAddress(addr).getHostAddress();
                        }
                        dest += ":" + in.readUnsignedShort();
                        out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 80 });
                        out.flush();
                        byte[] header = new byte[512];
                        in.readFully(header);
                        return dest + " " + new String(header, "US-ASCII").trim();
                    } finally {
                        s.close();
                    }
                }
            });

            Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            try {
                ConnectionSpec[] route = new ConnectionSpec[] {
                        new ConnectionSpec("CTSOCKS:proxy1:1080"),
                        new ConnectionSpec("TTAP:gateway2:443") };
                new SocksProxyClient(null, "127.0.0.2", "5427").connectChain(route, socket);
                assertEquals("gateway2:443 TTAP:127.0.0.2:5427:", seen.get(10, TimeUnit.SECONDS));
            } finally {
                socket.close();
            }
        } finally {
            proxy.shutdownNow();
            listener.close();
        }
    }
}
