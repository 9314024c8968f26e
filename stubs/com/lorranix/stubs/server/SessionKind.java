// Stand-in plug point (not part of the product): the application session that follows a
// successful AIP/L logon on the server stand-in. One implementation per application kind
// ("kind = xde" in the data file); parts register theirs in SessionKinds.
package com.lorranix.stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

public interface SessionKind {

    /**
     * Speaks the application's protocol on the socket the client keeps after AIP/L end type 0.
     * Returns when the session is over; the stand-in then closes the socket.
     *
     * @param application the application object's attributes from the data file (lower-case
     *                    names) plus the launch's values: scottasessionid, scottasessionport,
     *                    scottasessionusername (the logged-in user), scottasessionappname
     */
    void serve(Socket socket, InputStream in, OutputStream out, Map<String, String> application)
            throws IOException;
}
