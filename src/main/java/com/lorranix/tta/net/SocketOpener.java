package com.lorranix.tta.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
 * SocketOpener defines an object capable of opening (Socket)
 * connections.
 */
public interface SocketOpener {

    /**
     * Opens a socket connection to the specified host on the specified port. 
     * @param host Connect to this host.
     * @param socketAddress preresolved host address to connect to.
     * @param port	Connect to this port.
     * @param timeout	timeout in milliseconds.
     * @param codeBase  the code base.
     * @return (Socket) the socket connection to the host.
     * @throws IOException
     */
    Socket open(String host,
                      InetAddress socketAddress,
                      int port, 
		      int timeout, 
		      URL codeBase) throws IOException;
}
