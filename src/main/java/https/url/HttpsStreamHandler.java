package https.url;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import app.tls.SecurityParameters;

/**
 * URLStreamHandler for https, supporting both direct connections and HTTPS
 * via an HTTP proxy.
 */

public class HttpsStreamHandler extends URLStreamHandler
{
	private SecurityParameters socketFactory;
	private String proxyHost = null;
	private int proxyPort = -1;
	
	/**
	 * Creates an HttpsStreamHandler and associates it with the supplied socket factory.
	 * @param socketFactory -- a SecurityParameters.
	 */
	protected HttpsStreamHandler( SecurityParameters socketFactory )
	{
		this.socketFactory = socketFactory;
	}
	
	/**
	 * Creates an HttpsStreamHandler and associates it with the supplied socket factory,
	 * proxy host and proxy port.
	 * @param socketFactory -- a SecurityParameters.
	 * @param proxyHost -- the proxy host
	 * @param proxyPort -- the proxy port
	 */
	public HttpsStreamHandler( SecurityParameters socketFactory, String proxyHost, int proxyPort )
	{
		this.socketFactory = socketFactory;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * @see java.net.URLStreamHandler#openConnection(URL)
	 */
	public URLConnection openConnection( URL url ) throws IOException
	{
		// The proxy is used only when a host is set and the port is not -1. The URL is passed
		// through unchanged to the protected constructor, which skips the https-to-http rewrite.
		if ( proxyHost != null && proxyPort != -1 )
		{
			return new HttpsConnection(url,socketFactory,proxyHost,proxyPort);
		}
		else
		{
			return new HttpsConnection(url,socketFactory);
		}
	}
}
