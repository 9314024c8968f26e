/*
 * Sends one HTTP/1.0 request over a TlsSocket, or over an HttpConnectProxySocket when a proxy host
 * and port are set, behind the HttpURLConnection API. connect opens the socket and getOutputStream
 * supplies the body. getInputStream, or any header lookup, finishes the request and parses the
 * response headers. The flags headersWritten, requestSent and responseRead keep each stage to one
 * run, in that order. With a caller-set Content-Length, the headers go out first and the body
 * streams straight to the socket. Otherwise the body is buffered so its length can be written at
 * flush.
 */
package https.url;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import app.tls.HttpConnectProxySocket;
import app.tls.SecurityParameters;
import app.tls.TlsSocket;

/**
 * A URLConnection with support for HTTPS. HttpsConnection objects
 * are normally created by a HttpsStreamHandler, which itself is
 * normally created by a HttpsStreamHandlerFactory.
 */

public class HttpsConnection extends HttpURLConnection
{
	public static final int DEFAULT_HTTPS_PORT = 443;

	private String proxyHost = null;
	private int proxyPort = -1;
	/**
	 * Names are normalized by capitalizeHeaderName. Entries reach the proxy only if set before
	 * connect.
	 */
	private Hashtable proxyHeaders = new Hashtable();
	
	private TlsSocket delegate = null;
	private SecurityParameters securityParameters = null;
	
	private OutputStream outputStream = null;
	private InputStream inputStream = null;

	private boolean proxied = false;

	private Hashtable requestProperties = new Hashtable();
	/**
	 * Holds the body when the caller set no Content-Length. Null means body bytes go straight to
	 * outputStream.
	 */
	private ByteArrayOutputStream requestBuffer = null;
	/**
	 * Filled once by readResponseHeaders. The two Vectors are parallel and serve index lookups,
	 * and the Hashtable serves lookups by name.
	 */
	private Hashtable responseHeaders = null;
	private Vector responseValues = null;
	private Vector responseKeys = null;

	private boolean headersWritten = false;
	private boolean requestSent = false;
	private boolean responseRead = false;

	public HttpsConnection( String url, SecurityParameters securityParameters ) throws MalformedURLException
	{
		super(toHttpUrl(url));
		this.securityParameters = securityParameters;
	}

	public HttpsConnection( String url, SecurityParameters securityParameters, String proxyHost, int proxyPort ) throws MalformedURLException
	{
		this(url,securityParameters);
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	private static URL toHttpUrl( String url ) throws MalformedURLException
	{
		if ( !url.toLowerCase().startsWith("https://") )
		{
			throw new MalformedURLException("Protocol scheme must be 'https'");
		}
		String domain = "";
		String host = "";
		String port = null;
		StringTokenizer st = new StringTokenizer(url.substring(8),"/");
		if ( st.hasMoreTokens() )
		{
			domain = st.nextToken();
			if ( domain.endsWith(":") )
			{
				throw new MalformedURLException("bad port specifier: " + url);
			}
			StringTokenizer st2 = new StringTokenizer(domain,":");
			if ( st2.hasMoreTokens() )
			{
				host = st2.nextToken();
			}
			if ( st2.hasMoreTokens() )
			{
				port = st2.nextToken();
			}
		}
		return new URL("http://" + host + ":" + ( port != null ? port : String.valueOf(DEFAULT_HTTPS_PORT) ) + url.substring(8+domain.length()));
	}
	
	protected HttpsConnection( URL url, SecurityParameters securityParameters )
	{
		super(url);
		this.securityParameters = securityParameters;
	}
	
	protected HttpsConnection( URL url, SecurityParameters securityParameters, String proxyHost, int proxyPort )
	{
		this(url,securityParameters);
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	/**
	 * @see java.net.URLConnection#connect()
	 */
	public void connect( ) throws IOException
	{
		if ( !connected )
		{
			String domain = url.getHost();
			int port = url.getPort();
			if ( port == -1 )
			{
				port = DEFAULT_HTTPS_PORT;
			}
			if ( proxyHost != null && proxyPort != -1 )
			{
				// Proxy headers are joined as "Name: value" lines ending in CRLF. The Hashtable's
				// enumeration order sets their order.
				String proxyHeaderText = "";
				for ( Enumeration e = proxyHeaders.keys() ; e.hasMoreElements() ; )
				{
					String key = (String)e.nextElement();
					proxyHeaderText = proxyHeaderText + key + ": " + getProxyHeader(key) + "\r\n";
				}
				delegate = new HttpConnectProxySocket(domain,port,proxyHost,proxyPort,proxyHeaderText,securityParameters);
				proxied = true;
			}
			else
			{
				delegate = new TlsSocket(domain,port,securityParameters);
			}
			connected = true;
		}
	}

	/**
	 * @see java.net.HttpURLConnection#disconnect()
	 */
	public void disconnect( )
	{
		if ( connected )
		{
			// Close errors are ignored and connected is cleared regardless, so a later connect
			// creates a new delegate.
			try
			{
				delegate.close();
			}
			catch ( IOException ioe )
			{
			}
			finally
			{
				connected = false;
			}
		}
	}

	/**
	 * @see java.net.URLConnection#getHeaderField(java.lang.String)
	 */
	public String getHeaderField( String name )
	{
		// Looking up any header sends the request if needed and parses the response. An
		// IOException is rethrown unchecked, and the normalized name makes lookups ignore case.
		try
		{
			getInputStream();
		}
		catch ( IOException ioe )
		{
			throw new RuntimeException(ioe.toString());
		}
		return (String)responseHeaders.get(capitalizeHeaderName(name));
	}
	
	/**
	 * @see java.net.URLConnection#getHeaderField(int)
	 */
	public String getHeaderField( int n )
	{
		try
		{
			getInputStream();
		}
		catch ( IOException ioe )
		{
			throw new RuntimeException(ioe.toString());
		}
		// Index 0 is the status line with a null key, then the headers in arrival order, then a
		// null sentinel. One header gives keys [null, Content-Type, null]. Indexes past the end
		// throw ArrayIndexOutOfBoundsException.
		return (String)responseValues.elementAt(n);
	}

	/**
	 * @see java.net.URLConnection#getHeaderFieldKey(int)
	 */
	public String getHeaderFieldKey( int n )
	{
		try
		{
			getInputStream();
		}
		catch ( IOException ioe )
		{
			throw new RuntimeException(ioe.toString());
		}
		return (String)responseKeys.elementAt(n);
	}

	/**
	 * @see java.net.URLConnection#setRequestProperty(java.lang.String, java.lang.String)
	 */
	public void setRequestProperty( String key, String value )
	{
		// Normalizing makes content-length and Content-Length share one entry. A property reaches
		// the wire only if set before writeRequestHeaders runs.
		requestProperties.put(capitalizeHeaderName(key),value);
	}

	/**
	 * @see java.net.URLConnection#getRequestProperty(java.lang.String)
	 */
	public String getRequestProperty( String key )
	{
		return (String)requestProperties.get(capitalizeHeaderName(key));
	}

	/**
	 * Sets a header to be supplied to a proxy
	 * @param name -- the header name
	 * @param value -- the header value
	 */
	public void setProxyHeader( String name, String value )
	{
		proxyHeaders.put(capitalizeHeaderName(name),value);
	}

	/**
	 * Gets the value of a previously specified proxy header.
	 * @param name -- the header name
	 * @return String -- the header value
	 */
	public String getProxyHeader( String name )
	{
		return (String)proxyHeaders.get(capitalizeHeaderName(name));
	}

	/**
	 * Gets the SecurityParameters being used by this connection.
	 * @return SecurityParameters
	 */
	public SecurityParameters getSecurityParameters( )
	{
		return securityParameters;
	}
	
	/**
	 * @see java.net.URLConnection#getInputStream()
	 */
	public InputStream getInputStream( ) throws IOException
	{
		if ( !doInput )
		{
			throw new ProtocolException("Connection does not allow input -- use setDoInput(true).");
		}
		// Headers and body must be sent and flushed before the response is read from the same
		// socket.
		prepareRequest();
		flushRequest();
		if ( inputStream == null )
		{
			inputStream = delegate.getInputStream();
		}
		readResponseHeaders();
		return inputStream;
	}
	
	private void prepareRequest( ) throws IOException
	{
		if ( !headersWritten )
		{
			connect();
			if ( outputStream == null )
			{
				outputStream = delegate.getOutputStream();
			}
			// A buffer is made only when no Content-Length was set. With a known length, the
			// headers are written now so body bytes written to outputStream follow them directly.
			if ( requestBuffer == null )
			{
				if ( getRequestProperty("Content-Length") == null )
				{
					requestBuffer = new ByteArrayOutputStream();
				}
			}
			if ( getRequestProperty("Content-Length") != null )
			{
				writeRequestHeaders();
			}
		}
	}
	
	/**
	 * @see java.net.URLConnection#getOutputStream()
	 */
	public OutputStream getOutputStream( ) throws IOException
	{
		if ( !doOutput )
		{
			throw new ProtocolException("Connection does not allow output -- use setDoOutput(true).");
		}
		if ( responseRead )
		{
			throw new ProtocolException("Request already sent -- no more output allowed.");
		}
		// Asking for a body turns a GET into a POST. Other methods stay as set.
		if ( method.equals("GET") )
		{
			method = "POST";
		}
		prepareRequest();
		if ( requestBuffer != null )
		{
			return requestBuffer;
		}
		else
		{
			return outputStream;
		}
	}
	
	public boolean usingProxy( )
	{
		return proxied;
	}
	
	private void writeRequestHeaders( ) throws IOException
	{
		if ( !headersWritten )
		{
			// url.getFile() supplies the path and query. Each default below is added only if the
			// caller did not set that header.
			writeString(outputStream,method + " " + url.getFile() + " HTTP/1.0\r\n" );
			for ( Enumeration e = requestProperties.keys() ; e.hasMoreElements() ; )
			{
				String key = (String)e.nextElement();
				writeString(outputStream,key + ": " + getRequestProperty(key) + "\r\n");
			}
			
			if ( getRequestProperty("Host") == null )
			{
				writeString(outputStream,"Host: " + url.getHost() + "\r\n");
			}
			
			// ifModifiedSince is in milliseconds since the epoch, and 0 means unset. It is
			// formatted as a GMT date with US English day and month names.
			if ( getRequestProperty("If-Modified-Since") == null && ifModifiedSince != 0 )
			{
				DateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",Locale.US);
				httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
				writeString(outputStream,"If-Modified-Since: " + httpDate.format(new Date(ifModifiedSince)) + "\r\n");
			}
			
			if ( getRequestProperty("Cache-Control") == null && useCaches == false )
			{
				writeString(outputStream,"Cache-Control: no-cache\r\n");
			}
			
			if ( method.equals("POST") || method.equals("PUT") )
			{
				if ( getRequestProperty("Content-Type") == null )
				{
					writeString(outputStream,"Content-Type: application/x-www-form-urlencoded\r\n");
				}
				// With a caller Content-Length on POST or PUT, the blank line ends the headers
				// here because the body follows at once. In every other case flushRequest writes
				// it.
				if ( getRequestProperty("Content-Length") != null )
				{
					writeString(outputStream,"\r\n");
				}
			}
			
			headersWritten = true;
		}
	}
	
	private void flushRequest( ) throws IOException
	{
		if ( !requestSent )
		{
			writeRequestHeaders();
			
			// A buffered POST or PUT body gets Content-Length from the buffer, then the blank line
			// and the body. A POST or PUT with a caller length has already ended its headers. Any
			// other method just ends the headers.
			if ( requestBuffer != null && ( method.equals("POST") || method.equals("PUT") ) )
			{
				// compute Content-Length
				byte[] bytes = requestBuffer.toByteArray();
				writeString(outputStream,"Content-Length: " + bytes.length + "\r\n");
				writeString(outputStream,"\r\n");
				outputStream.write(bytes);
			}
			else if ( method.equals("POST") || method.equals("PUT") )
			{
				// Content-Length specified by user
			}
			else
			{
				// GET, HEAD, DELETE, etc.
				writeString(outputStream,"\r\n");
			}
			
			outputStream.flush();
			requestSent = true;
		}
	}
	
	private void readResponseHeaders( ) throws IOException
	{
		if ( !responseRead )
		{
			responseHeaders = new Hashtable();
			responseValues = new Vector();
			responseKeys = new Vector();
			String key = null;
			String value = null;
			// Empty lines before the status line are skipped. Each header waits in key and value
			// until the next header or the blank line, so continuation lines can be appended.
			// Lines without a colon are ignored. A repeated name stays twice in the Vectors but
			// only the last value stays in the Hashtable. A header still pending when the stream
			// ends is not stored.
			boolean firstLine = true;
			
			String line;
			while ( ( line = readLine(inputStream) ) != null )
			{
				if ( firstLine )
				{
					if ( line.length() != 0 )
					{
						responseKeys.addElement(null);
						responseValues.addElement(line);
						firstLine = false;
					}
				}
				else
				{
					int pos = -1;
					if ( line.length() == 0 )
					{
						// End of HTTP response header
						if ( key != null && value != null )
						{
							responseKeys.addElement(key);
							responseValues.addElement(value);
							responseHeaders.put(key,value);
						}
						break;
					}
					else
					{
						if ( line.charAt(0) == ' ' || line.charAt(0) == '\t' )
						{
							// header value continued on next line
							value += "\r\n " + line.trim();
						}
						else
						{
							// new header
							if ( ( pos = line.indexOf(":") ) != -1 )
							{
								if ( key != null && value != null )
								{
									responseKeys.addElement(key);
									responseValues.addElement(value);
									responseHeaders.put(key,value);
								}
								key = capitalizeHeaderName(line.substring(0,pos++));
								value = line.substring(pos).trim();
							}
						}
					}
				}
			}
			responseKeys.addElement(null);
			responseValues.addElement(null);
			responseRead = true;
		}
	}
	
	private static String readLine( InputStream in ) throws IOException
	{
		// Reads bytes up to LF as one char per byte and drops a single trailing CR. Returns null
		// only when the stream ends before any byte. A last line without LF is still returned.
		StringBuffer sb = new StringBuffer(128);
		int ch;
		boolean done = false;
		
		do
		{
			ch = in.read();
			switch ( ch )
			{
			case -1:
				done = true;
				break;
			case '\n':
				done = true;
				break;
			default:
				sb.append((char)ch);
				break;
			}
		}
		while ( !done );

		int length = sb.length();
		if ( ch == -1 && length == 0 )
		{
			return null;
		}
		if ( length > 0 )
		{
			if ( sb.charAt(length-1) == '\r' )
			{
				sb.setLength(length-1);
			}
		}
		return sb.toString();
	}
	
	private static String capitalizeHeaderName( String name )
	{
		// Lowercases the name, then uppercases the first letter and each letter after a hyphen, so
		// content-TYPE becomes Content-Type. An empty name throws StringIndexOutOfBoundsException.
		StringBuffer sb = new StringBuffer(name.toLowerCase());
		sb.setCharAt(0,Character.toUpperCase(sb.charAt(0)));
		for ( int f = 1 ; f < name.length() ; f++ )
		{
			if ( sb.charAt(f-1) == '-' )
			{
				sb.setCharAt(f,Character.toUpperCase(sb.charAt(f)));
			}
		}
		return sb.toString();
	}
	
	private static void writeString( OutputStream out, String value ) throws IOException
	{
		for ( int f = 0 ; f < value.length() ; f++ )
		{
			// OutputStream.write keeps only the low eight bits, so chars above 255 are not sent
			// intact.
			out.write((int)value.charAt(f));
		}
	}
}
