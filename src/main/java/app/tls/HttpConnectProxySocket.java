package app.tls;

import app.TextUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Create a HttpsSocket connected to the server through a HTTP proxy. It works by initiating
 * a CONNECT <host> HTTP/1.0 request to the proxy server. Then any following data written to or
 * read from the socket is sent over the TLS tunnel through the HTTP proxy server 
 * to the destination server.
 */
public class HttpConnectProxySocket extends TlsSocket 
{
    private String targetHost;
    private int targetPort;
    private String proxyHost;
    private int proxyPort;
    private String extraHeaders;
    private boolean connected = false;
    private int statusCode = -1;
    private String statusMessage = null;
    private Hashtable headers = null;
    private Vector headerValues = null;
    private Vector headerNames = null;
	
    public HttpConnectProxySocket(String targetHost, int targetPort, String proxyHost, int proxyPort) throws UnknownHostException, IOException
    {
        this(targetHost, targetPort, proxyHost, proxyPort, "", new SecurityParameters());
    }
    
    public HttpConnectProxySocket(String targetHost, int targetPort, String proxyHost, int proxyPort, String extraHeaders) throws UnknownHostException, IOException
    {
        this(targetHost, targetPort, proxyHost, proxyPort, extraHeaders, new SecurityParameters());
    }
    
    public HttpConnectProxySocket(String targetHost, int targetPort, String proxyHost, int proxyPort, SecurityParameters params) throws UnknownHostException, IOException
    {
        this(targetHost, targetPort, proxyHost, proxyPort, "", params);
    }
    
    public HttpConnectProxySocket(String targetHost, int targetPort, String proxyHost, int proxyPort, String extraHeaders, SecurityParameters params) throws UnknownHostException, IOException
    {
        this(targetHost, targetPort, proxyHost, proxyPort, extraHeaders, params, true);
    }
	
    public HttpConnectProxySocket(String targetHost, int targetPort, String proxyHost, int proxyPort, SecurityParameters params, boolean performHandshake) throws UnknownHostException, IOException
    {
        this(targetHost, targetPort, proxyHost, proxyPort, "", params, performHandshake);
    }

    public HttpConnectProxySocket(String targetHost, int targetPort, String proxyHost, int proxyPort, String extraHeaders, SecurityParameters params, boolean performHandshake) throws UnknownHostException, IOException
    {
        super(proxyHost, proxyPort, params, false);
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.extraHeaders = extraHeaders;
        if (performHandshake)
        {
            sendConnectRequest(extraHeaders);
            performClientHandshake();
        }
    }
    
    public void reissueConnect() throws ProtocolException, IOException
    {
    	sendConnectRequest(extraHeaders);
    }
    
    public void sendConnectRequest(String extraHeaders) throws IOException, ProtocolException
    {
        if (!connected)
        {
        	PrintStream out = new PrintStream(getRawOutputStream(), true);
            StringBuffer connectRequestCommand = new StringBuffer("CONNECT ");
            connectRequestCommand.append(targetHost);
            connectRequestCommand.append(":");
            connectRequestCommand.append(targetPort);
            connectRequestCommand.append(" HTTP/1.0\r\n");
            connectRequestCommand.append(extraHeaders);
            connectRequestCommand.append("\r\n");
            out.print(connectRequestCommand.toString());
            out.flush();
            readResponse(getRawInputStream());
            if ((statusCode < 200) || (statusCode > 299))
                throw new ProtocolException("Proxy error: " + statusCode + " " +
                                            statusMessage);
        }
        connected = true;
    }
    
    private void readResponse(InputStream in) throws IOException
    {
        String line = null;
        String statusCodeStr;
        String headerName = null, headerValue = null;
        StringTokenizer st;
		
    	headers = new Hashtable();
    	headerValues = new Vector();
    	headerNames = new Vector();

        // Read the Status-Line
        line = TextUtils.readLine(in);
        st = new StringTokenizer(line == null ? "" : line);
        
        // no tokens: invalid response
        if (!st.hasMoreTokens()) 
        {
            throw new IOException("Invalid response from proxy: " + line);
        }

        if (!st.nextToken().startsWith("HTTP/1.")) 
        {
        	throw new IOException("Invalid response from proxy: " + line);
        }
        
    	if (st.hasMoreTokens()) 
    	{
        	statusCodeStr = st.nextToken();
        	if (st.hasMoreTokens()) 
        	{
            	statusMessage = st.nextToken();
                while (st.hasMoreTokens()) 
                {
                    statusMessage += (" " + st.nextToken());
                }
        	}
            try {
            	this.statusCode = Integer.parseInt(statusCodeStr);
            } catch (NumberFormatException e) {
            	throw new IOException("Invalid response from proxy: " + line);
            }
            
            // store the whole status line under a null name
            headerNames.addElement(null);
            headerValues.addElement(line);
            
            // extract HTTP headers
            while ((line = TextUtils.readLine(in)) != null) 
            {
            	int separator = -1;
            	
            	if (line.length() == 0)
            	{
            		// end of headers, so store the last values
            		if ((headerName != null) && (headerValue != null)) 
            		{
            			headerNames.addElement(headerName);
            			headerValues.addElement(headerValue);
            			headers.put(headerName, headerValue);
            		}
            		
            		break;
            	}
            	
            	if ((line.charAt(0) == ' ') || (line.charAt(0) == '\t'))
            	{
            		// continuation line of the current header value
            		headerValue += "\r\n " + line.trim();
            		continue;
            	}
            	
            	separator = line.indexOf(":");
        		if (separator == -1) continue;
        		
        		// new keyword-value pair, so store previous values
            	if ((headerName != null) && (headerValue != null)) 
            	{
            		headerNames.addElement(headerName);
            		headerValues.addElement(headerValue);
            		headers.put(headerName, headerValue);
            	}
            	
            	// separate key and value
            	headerName = TextUtils.capitalize(line.substring(0, separator++));
            	headerValue = line.substring(separator).trim();
            }
            
            // mark the end of the name-value sequence for index-based iteration
    		headerNames.addElement(null);
    		headerValues.addElement(null);
    	} else {
        	throw new IOException("Invalid response from proxy: " + line);
        }
    }
	
    /**
     * return HTTP response code from proxy CONNECT request
     */
    public int getStatusCode()
    {
        return statusCode;
    }

     /**
     * return HTTP response message (Optional)
     */
    public String getStatusMessage()
    {
        return statusMessage;
    }
	
    /**
     * return header value for header name given
     * @param name header name to return value for
     * @return value for header
     */
    public String getHeader(String name)
    {
    	if (headers != null) {
    		return (String)headers.get(TextUtils.capitalize(name));
    	}
    	return null;
    }

    /**
     * return header value for header number supplied
     * Index 0 holds the status line, the first header is number one.
     * When headerNames[index] == null after the status line, then end of headers
     * @param index header number to return value for
     * @return value for header
     */
    public String getHeaderValue(int index)
    {
    	if ((headerValues != null) && (index < headerValues.size())) {
    		return (String)headerValues.elementAt(index);
    	}
    	return null;    	
    }
	
    /**
     * return header name for header number supplied
     * Index 0 holds the status line, the first header is number one.
     * When headerNames[index] == null after the status line, then end of headers
     * @param index header number to return name for
     * @return value for header name
     */
    public String getHeaderName(int index)
    {
    	if ((headerNames != null) && (index < headerNames.size())) {
    		return (String)headerNames.elementAt(index);
    	}
    	return null;
    }
    
    @Override
	public InetAddress getInetAddress() 
    {
        try {
            return InetAddress.getByName(targetHost);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e.toString());
        }
    }
    
    @Override
    public int getPort() 
    {
        return targetPort; 
    }
}
