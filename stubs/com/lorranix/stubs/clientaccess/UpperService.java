// Example (not part of the product): a client-access service as whoever deploys the ClientAccess
// applet provides one. The server names its class in a START record; ClientAccessLoader loads it
// by name and hands it the service's streams. It answers each line it reads in upper case and
// ends when its input ends.
package com.lorranix.stubs.clientaccess;

import com.lorranix.tta.client.appletsF.IClientAccessServer;
import com.lorranix.tta.client.clientaccess.ServiceStarter;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class UpperService implements ServiceStarter {
    public void start(Applet applet, IClientAccessServer server) {
        try (OutputStream out = server.getOutputStream()) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                out.write((line.toUpperCase() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the input's writer has gone: its end too
        }
    }
}
