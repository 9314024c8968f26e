package app.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * A server socket wrapper for TLS communication using the ServerSocket model.
 */
public class SecureServerSocket extends ServerSocket
{
    SecurityParameters parameters;
    
    /**
     * Create a new Secure Server Socket with default parameters.
     * 
     * @param   port The local port to bind to.
     * @throws  IOException On any network or protocol error.
     */
    public SecureServerSocket(
        int             port) 
        throws IOException
    {
        this(port, new SecurityParameters());
    }
    
    /**
     * Create a new Secure Server Socket with the given parameters.
     * 
     * @param   port The local port to bind to.
     * @param   parameters The security parameters to use.
     * @throws  IOException On any network or protocol error.
     */
    public SecureServerSocket(
        int                     port, 
        SecurityParameters      parameters)
        throws IOException
    {
        super(port);
        this.parameters = parameters;
        if (this.parameters.useSessionCache && this.parameters.sessionCache == null)
            this.parameters.sessionCache = new Hashtable();
    }
    
    /**
     * Create a new Secure Server Socket with default parameters.
     * 
     * @param   port The local port to bind to.
     * @param   backlog The backlog for incoming connection requests.
     * @throws  IOException On any network or protocol error.
     */
    public SecureServerSocket(
        int             port, 
        int             backlog)
        throws IOException
    {
        this(port, backlog, new SecurityParameters());
    }
    
    /**
     * Create a new Secure Server Socket with the given parameters.
     * 
     * @param   port The local port to bind to.
     * @param   backlog The backlog for incoming connection requests.
     * @param   parameters The security parameters to use.
     * @throws  IOException On any network or protocol error.
     */
    public SecureServerSocket(
        int                     port, 
        int                     backlog,
        SecurityParameters      parameters) 
        throws IOException
    {
        super(port, backlog);
        this.parameters = parameters;
        if (this.parameters.useSessionCache && this.parameters.sessionCache == null)
            this.parameters.sessionCache = new Hashtable();
    }
    
    /**
     * Create a new Secure Server Socket with default parameters.
     * 
     * @param   port The local port to bind to.
     * @param   backlog The backlog for incoming connection requests.
     * @param   bindAddr The address to which to bind.
     * @throws  IOException On any network or protocol error.
     */
    public SecureServerSocket(
        int             port, 
        int             backlog, 
        InetAddress     bindAddr) 
        throws IOException
    {
        this(port, backlog, bindAddr, new SecurityParameters());
    }
    
    /**
     * Create a new Secure Server Socket with the given parameters.
     * 
     * @param   port The local port to bind to.
     * @param   backlog The backlog for incoming connection requests.
     * @param   bindAddr The address to which to bind.
     * @param   parameters The security parameters to use.
     * @throws  IOException On any network or protocol error.
     */
    public SecureServerSocket(
        int                     port, 
        int                     backlog, 
        InetAddress             bindAddr,
        SecurityParameters      parameters) 
        throws IOException
    {
        super(port, backlog, bindAddr);
        this.parameters = parameters;
        if (this.parameters.useSessionCache && this.parameters.sessionCache == null)
            this.parameters.sessionCache = new Hashtable();
    }

    /**
     * @see java.net.ServerSocket#accept()
     */
    public Socket accept()
        throws IOException
    {
        TlsSocket socket = (TlsSocket)newSocket();
        socket.performAcceptHandshake();
        return socket;
    }
    
    /**
     * Creates a concrete TLS Socket instance.
     */
    public Socket newSocket() 
        throws IOException
    {
        TlsSocket result = new TlsSocket(this.parameters);
        implAccept(result);
        return result;
    }
    
    /**
     * Gets the session cache hashtable.
     * 
     * @return  A hashtable of cached session objects.
     */
    public Hashtable getSessionCache()
    {
        return this.parameters.sessionCache;
    }
    
    /**
     * Clears the session cache.
     */
    public void clearSessionCache()
    {
        this.parameters.sessionCache.clear();
    }
}
