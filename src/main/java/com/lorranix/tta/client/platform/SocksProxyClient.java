/*
 * Runs a SOCKS version 5 client handshake over an existing socket, and a fixed-size text header
 * for hops that are not SOCKS, so a connection can be relayed through a chain of hops to a target
 * host and port. connectChain walks the ConnectionSpec array. For each hop it either runs connect
 * or writes a 512-byte header naming the next destination. connect does the greeting, method
 * selection, optional username/password sub-negotiation, connect request and reply. Credentials
 * typed into a login dialog are kept per proxy host in a static table shared by every instance.
 * They are dropped when authentication or the connect reply fails. The streams must be set by
 * connectChain or attachSocket before connect is called.
 */
package com.lorranix.tta.client.platform;

import com.lorranix.tta.client.bootstrap.ConnectionException;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.dialogs.SecondTierLoginDialog;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SocksProxyClient {
    
    /**
     * A hop whose host field equals this tag, ignoring case, is handled as a SOCKS proxy; any
     * other hop gets a header instead.
     */
    private final static String SOCKS_TAG = "CTSOCKS";
    private final static String HEADER_TAG = "TTAP";
    
    /**
     * Every header is padded with zero bytes to exactly this size; BUFFER_SIZE is the buffer for
     * the credential and connect-request packets.
     */
    private final static int HEADER_SIZE = 512;
    private final static int BUFFER_SIZE = 1024;
    
    private final static int SOCKS_VERSION = 5;
    private final static int CMD_CONNECT = 1;
    
    private final static int METHOD_NO_AUTH = 0;
    private final static int METHOD_GSSAPI = 1;
    private final static int METHOD_USERNAME_PASSWORD = 2;
    private final static int NO_ACCEPTABLE_METHOD = 255;
    /**
     * Methods offered in the greeting, in this order: no authentication, then username/password.
     */
    private final static int SUPPORTED_METHODS[] = new int[] { METHOD_NO_AUTH, METHOD_USERNAME_PASSWORD };
    
    private final static int ATYP_IPV4 = 1;
    private final static int AUTH_VERSION = 1;
    private final static int ATYP_DOMAIN = 3;
    private final static int ATYP_IPV6 = 4;
    
    private final static int REPLY_SUCCEEDED = 0;
    private final static int REPLY_GENERAL_FAILURE = 1;
    private final static int REPLY_NOT_ALLOWED = 2;
    private final static int REPLY_NETWORK_UNREACHABLE = 3;
    private final static int REPLY_HOST_UNREACHABLE = 4;
    private final static int REPLY_CONNECTION_REFUSED = 5;
    private final static int REPLY_TTL_EXPIRED = 6;
    private final static int REPLY_CMD_UNSUPPORTED = 7;
    private final static int REPLY_ADDR_UNSUPPORTED = 8;
    
    /**
     * Shared by all instances: the user name and password for each proxy host, kept until a
     * authentication or connect reply fails.
     */
    private static Hashtable proxyCredentials; // <String,String[]>
    
    /**
     * Final destination, used by the last hop of a chain.
     */
    private String targetHost;
    private String targetPort;
    private BufferedInputStream input;
    private BufferedOutputStream output;
    
    /**
     * Set by connectChain; the constructor leaves it null.
     */
    private ConnectionSpec[] cs;
    private URL url;
    
    public SocksProxyClient(URL url, String targetHost, String targetPort) {
    	this.url = url;
    	this.targetHost = targetHost;
    	this.targetPort = targetPort;
    	input = null;
    	output = null;
    	cs = null;
    }
    
    /**
     * Negotiates each hop of the given chain over the socket, ending at
     * the target host and port.
     */
    public void connectChain(ConnectionSpec[] cs, Socket socket) throws IOException {
    	if (cs == null) {
    		return;
    	}
    	
    	// Both streams wrap the one socket and serve every hop in turn, so each negotiation passes
    	// through whatever the earlier hops set up.
    	this.cs = cs;
    	input = new BufferedInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream());
        for (int i = 0; i < cs.length; i++) {
        	String host = null;
        	String port = null;

        	// Each hop is told how to reach the next spec, and the last hop is told the target.
        	// The next spec's getPort value goes in as host and its getGateway value as port. With
        	// two specs, hop 0 names spec 1 and hop 1 names targetHost and targetPort.
        	if (i + 1 < cs.length) {
            	host = cs[i + 1].getPort();
            	port = cs[i + 1].getGateway();
        	}
        	else {
        		host = targetHost;
        		port = targetPort;
        	}
        	
        	if (cs[i].getHost().equalsIgnoreCase(SOCKS_TAG)) {
        		// For a SOCKS hop, connect gets the hop's getPort value as host, the next
        		// destination as gssServiceName and the port as actionId.
        		connect(cs[i].getPort(), host, port);
        	}
        	else {
                sendHeader(host, port);
        	}
    	}    	
    }
    
    /**
     * Sets up the streams when connect is to be called directly rather than through connectChain.
     */
    public void attachSocket(Socket s) throws IOException {
        input = new BufferedInputStream(s.getInputStream());
        output = new BufferedOutputStream(s.getOutputStream());
    }

    public void connect(String host, String gssServiceName, String actionId) throws IOException {
        // The steps must run in this order, because each read expects the reply to the write just
        // before it.
        sendGreeting(SUPPORTED_METHODS);

        int selection = readMethodSelection();
        // Any selected method other than no-auth is answered with the username/password
        // sub-negotiation, using credentials stored or prompted for this host.
        if (selection != METHOD_NO_AUTH) {
            String[] creds = promptCredentials(host);
            sendCredentials(creds[0], creds[1]);
            try {
                readAuthReply();
            } catch (IOException ioe) {
                // Forget credentials.
                if (proxyCredentials != null) {
                    // Removing the entry makes the next attempt for this host prompt again instead
                    // of reusing the rejected credentials.
                    proxyCredentials.remove(host);
                }
                throw ioe;
            }
        }

        sendConnectRequest(gssServiceName, actionId);
        readConnectReply(host);
    }
    
    /**
     * Writes "TTAP:host:port:" in the platform default charset followed by zero padding. Host a
     * and port 80 give 10 text bytes and then 502 zeros.
     */
    private void sendHeader(String host, String port) throws IOException {
        StringBuffer headerBuf = new StringBuffer(HEADER_TAG);
        headerBuf.append(":");
        headerBuf.append(host);
        headerBuf.append(":");
        headerBuf.append(port);
        headerBuf.append(":");
        
        byte[] header = new byte[HEADER_SIZE];
        byte[] headerData = headerBuf.toString().getBytes();
        
        // A header of exactly 512 bytes is sent with no trailing zero; a longer one fails before
        // anything is written.
        if (headerData.length <= HEADER_SIZE) {
        	System.arraycopy(headerData, 0, header, 0, headerData.length);
        }
        else if (headerData.length > HEADER_SIZE) {
        	throw new IOException("Header too large");
        }
        
        output.write(header, 0, header.length);
        output.flush();
    }
    
    private void sendGreeting(int[] methods) throws IOException {
        // Greeting layout is version 5, the method count, then one byte per method; with the two
        // supported methods it is 05 02 00 02.
        byte[] greeting = new byte[2 + methods.length];
        greeting[0] = (byte)SOCKS_VERSION;
        greeting[1] = (byte)methods.length;
        for (int i = 0; i < methods.length; i++) {
            greeting[2 + i] = (byte)methods[i];
        }
        output.write(greeting, 0, greeting.length);
        output.flush();
    }
    
    private int readMethodSelection() throws IOException {
        byte[] selection = new byte[2];
        readFully(selection);
        if (selection[0] != SOCKS_VERSION) {
            throw new IOException("Invalid version");
        }
        // Masking with 0xFF lets the signed byte be compared with 255.
        if ((selection[1] & 0xFF) == NO_ACCEPTABLE_METHOD) {
            throw new IOException("No acceptable methods");
        }
        return selection[1];
    }
    
    private void sendCredentials(String user, String password)
        throws IOException {
        int plen = 0;
        // The packet is built in a 1024-byte buffer: version 1, a user length byte, the user
        // bytes, a password length byte, then the password bytes. Each length is cast to a single
        // byte.
        byte[] packet = new byte[BUFFER_SIZE];
        
        // VER
        packet[plen++] = AUTH_VERSION;
        // UNAME_LEN
        byte[] passBytes = user.getBytes();
        packet[plen++] = (byte)passBytes.length;
        // UNAME
        for (int i = 0; i < passBytes.length; i++) {
            packet[plen++] = passBytes[i];
        }
        // PASSWD_LEN
        passBytes = password.getBytes();
        packet[plen++] = (byte)passBytes.length;
        // PASSWD
        for (int i = 0; i < passBytes.length; i++) {
            packet[plen++] = passBytes[i];
        }
        
        output.write(packet, 0, plen);
        output.flush();
    }
    
    private void readAuthReply() throws IOException {
        byte[] reply = new byte[2];
        readFully(reply);
        
        if (reply[0] != AUTH_VERSION) {
            throw new IOException("Invalid version");
        }
        
        // Any nonzero status byte is a rejection, after which connect drops the stored
        // credentials.
        if (reply[1] != 0) {
            throw new IOException("Authentication failed");
        }
    }
    
    private void sendConnectRequest(String host, String actionId) throws IOException {
        byte[] request = new byte[BUFFER_SIZE];
        
        int plen = 0;
        // Starts as a domain name and switches to IPv4 only after all four octets have been
        // written.
        byte addressType = ATYP_DOMAIN;
        
        // VER
        request[plen++] = (byte)SOCKS_VERSION;
        //CMD
        request[plen++] = (byte)CMD_CONNECT;
        //RSV
        request[plen++] = 0;
        
        // The address is sent as IPv4 only when host splits into exactly four dot-separated
        // numeric tokens.
        StringTokenizer st = new StringTokenizer(host, ".");
        
        // DST.ADDR
        int UNHOST_LEN_index = plen;
        // Four numeric tokens are written as type 1 plus four bytes, each token cast to a byte. A
        // token that fails to parse rewinds plen to the address-type slot, so the domain form
        // overwrites what was written.
        try {
            if (st.countTokens() == 4) {
                request[plen++] = (byte)ATYP_IPV4;
                
                // IPv4... 32 bits
                request[plen++] = (byte)Integer.parseInt(st.nextToken());
                request[plen++] = (byte)Integer.parseInt(st.nextToken());;
                request[plen++] = (byte)Integer.parseInt(st.nextToken());;
                request[plen++] = (byte)Integer.parseInt(st.nextToken());;
                
                addressType = ATYP_IPV4;
            }
        }
        catch (NumberFormatException e) {
            // A token is not numeric, so the address is not an IPv4 address.
            plen = UNHOST_LEN_index;
        }
        
        if (addressType != ATYP_IPV4) {
            request[plen++] = (byte)ATYP_DOMAIN;;
            
            // UNHOST_LEN
            byte[] unhost = host.getBytes();
            // The length has to fit the single length byte, so names longer than 255 bytes are
            // refused.
            if (unhost.length > 255) {
                throw new IOException("Host name too long " + host);
            }
            request[plen++] = (byte)unhost.length;
            
            // UNHOST
            for (int i = 0; i < unhost.length; i++) {
                request[plen++] = unhost[i];
            }
        }
        
        // DST.PORT, two bytes in network order
        int portValue = new BigInteger(actionId).intValue();
        request[plen++] = (byte)(portValue >> 8);
        request[plen++] = (byte)portValue;
        
        output.write(request, 0, plen);
        output.flush();
    }
    
    private void readConnectReply(String host) throws IOException {
        byte[] reply = new byte[4];

        try {
            readFully(reply);

            // The reply holds the version, reply code, reserved byte and address type, then the
            // bound address and two port bytes. All of it is read before the code is checked, so
            // the stream ends up just past the reply.
            byte replyCode = reply[1];
            byte addressType = reply[3];
            byte[] addressBytes = null;

            // An unknown address type reads no address bytes; a domain reads one length byte and
            // then that many bytes.
            switch (addressType) {
            case ATYP_IPV4:
                addressBytes = new byte[4];
                readFully(addressBytes);
                break;
            case ATYP_IPV6:
                addressBytes = new byte[16];
                readFully(addressBytes);
                break;
            case ATYP_DOMAIN:
                int domainLen = input.read();
                addressBytes = new byte[domainLen];
                readFully(addressBytes);
                break;
            }
            byte[] portBytes = new byte[2];
            readFully(portBytes);

            // A nonzero code fails the connection and, through the catch below, forgets this
            // host's credentials.
            if (replyCode != REPLY_SUCCEEDED) {
                throw new IOException("Request failed with error code " + replyCode);
            }
        } catch (IOException ioe) {
            // Forget credentials.
            if (proxyCredentials != null) {
                proxyCredentials.remove(host);
            }
            throw ioe;
        }
    }
    
    /**
     * Loops because read may return fewer bytes than asked for; reaching end of stream before the
     * buffer is full fails.
     */
    private void readFully(byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = input.read(buf, off, buf.length - off);
            if (n < 0) {
                throw new IOException("Connection closed");
            }
            off += n;
        }
    }
    
    /**
     * Show proxy authentication dialog and retrieve authentication details
     */
    private String[] promptCredentials(String host) throws IOException {
        // Check if we have any stored credentials
        String creds[] = getStoredCredentials(host);
        // Stored credentials are reused without showing the dialog again.
        if (creds != null) {
            return creds;
        }
        
        creds = new String[2];
        
        // A throwaway Frame parents the dialog and is disposed along with it in the finally block.
        Frame parent = new Frame();
        String userName = "";
        String password = "";
        Object[] params = new Object[2];
        
        params[0] = Messages.getMessage("I0_LblSOCKSProxyServer");
        params[1] = host;
        
        SecondTierLoginDialog sld = new SecondTierLoginDialog(parent,
        							      null,
        							      userName,
        							      password,
        							      params,
        							      false);
        try {
            sld.show();
            
            // Result 1 means the user confirmed. Any other result throws ConnectionException, and
            // nothing is stored.
            if (sld.getResult() == 1) {
                creds[0] = sld.getUserName();
                creds[1] = sld.getPassword();
                
                storeCredentials(host, creds);
            }
            else {
                throw new ConnectionException(Messages.getMessage("I0_ProxyAuthCancelled"));
            }
        } finally {
            sld.dispose();
            parent.dispose();
        }
        return creds;
    }
    
    /**
     * Retrieve stored credentials.
     * @param host <code>String</code> the proxy host ID
     * @return <code>String</code> array with credentials
     */
    public synchronized String[] getStoredCredentials(String host) {
        // The table is static, so it is created lazily under the class lock; the method's own
        // synchronized locks only this instance.
        synchronized (SocksProxyClient.class) {
            if (proxyCredentials == null) {
                proxyCredentials = new Hashtable();
            }
        }
        
        return(String[])proxyCredentials.get(host);
    }
    
    /**
     * Store credentials.
     * @param host <code>String</code> the proxy host ID
     * @param creds <code>String</code> array with credentials
     */
    public synchronized void storeCredentials(String host, String[] creds) {
        // Relies on the table already existing, which promptCredentials ensures by calling
        // getStoredCredentials before this.
        proxyCredentials.put(host,creds);
    }
}
