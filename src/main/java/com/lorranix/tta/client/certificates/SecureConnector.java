package com.lorranix.tta.client.certificates;

import com.lorranix.q.pkginfo.Base64Encoder;
import com.lorranix.tta.client.bootstrap.CertificateAuthorityException;
import com.lorranix.tta.client.bootstrap.ConnectionException;
import com.lorranix.tta.client.bootstrap.ProxyConfig;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.bootstrap.ServerCertificateException;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.net.SocketOpener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.RandomSource;
import app.SecureRandomSource;
import app.SeedRandomSource;
import app.ValidationStep;
import app.tls.Certificate;
import app.tls.CertificateVerifier;
import app.tls.HttpConnectProxySocket;
import app.tls.SecurityParameters;
import app.tls.SessionState;
import app.tls.TlsSocket;

/**
 * 
 * Opens a TLS connection to a server, through a configured
 * HTTPS proxy if there is one.
 *
 */
public class SecureConnector extends RoutedSocket implements SocketOpener {
	/* Cipher suite ids offered in the handshake. */
	private static final short cipherIdNeg = (short) 0xFFFF - 0x00AB;
	private static final short TLS_RSA_WITH_RC4_128_MD5 = (short) 0x0004;
	private static final short TLS_RSA_WITH_3DES_EDE_CBC_SHA = (short) 0x000A;
	private static final short TLS_RSA_EXPORT_WITH_RC4_40_MD5 = (short) 0x0003;

	/* Server certificates the user has accepted, with their issuer's name. Used by verifyRootCa(). */
	private static Hashtable acceptedRoots = new Hashtable();

	/* The connection to the server. Set by connectProxiedOrDirect(). */
	private TlsSocket connection;

	/* The server's certificate chain. Set by connectViaProxies(). */
	private Certificate serverCertificate;

	private Object[] messageArgs2;

	public SecureConnector() throws java.io.IOException {
		super();
		this.connection = null;
		this.serverCertificate = null;
		this.messageArgs2 = new Object[3];
	}
	
    /** 
     * Connect secure socket
     * 
     * @param host        host name
     * @param adr         address of server
     * @param port        port number
     * @param cipherGroup allowed cipher suite group
     * @param codeBase    URL of html page that hosts this applet
     * 
     * @return opened socket
     * @exception IOException when an error occurred
     */
    public Socket open(String host, InetAddress adr, int port, int cipherGroup, URL codeBase) throws java.io.IOException {
        SecureConnector sc = new SecureConnector();
        sc.connectRoute(host, adr, port, cipherGroup, codeBase);
        return sc.socket;    	
    }

	/* *************** cipherSuitesFor ***********************************
	 * Returns the list of cipher suites to offer for the given cipher
	 * group. Called by connectViaProxies().
	 */
    protected short[] cipherSuitesFor(int cipherGroup, boolean useExpress)
    throws IOException {
    	short[] cipherSuites = null;

    	if (cipherGroup == 0) {
    		if (useExpress == true) {
    			cipherSuites = new short[4];
    			cipherSuites[0] = cipherIdNeg;
    			cipherSuites[1] = TLS_RSA_WITH_RC4_128_MD5;
    			cipherSuites[2] = TLS_RSA_WITH_3DES_EDE_CBC_SHA;
    			cipherSuites[3] = TLS_RSA_EXPORT_WITH_RC4_40_MD5;
    		} else {
    			cipherSuites = new short[3];
    			cipherSuites[0] = TLS_RSA_WITH_RC4_128_MD5;
    			cipherSuites[1] = TLS_RSA_WITH_3DES_EDE_CBC_SHA;
    			cipherSuites[2] = TLS_RSA_EXPORT_WITH_RC4_40_MD5;
    		}
    	} else if (cipherGroup == 3) {
    		if (useExpress == true) {
    			cipherSuites = new short[3];
    			cipherSuites[0] = cipherIdNeg;
    			cipherSuites[1] = TLS_RSA_WITH_RC4_128_MD5;
    			cipherSuites[2] = TLS_RSA_WITH_3DES_EDE_CBC_SHA;
    		} else {
    			cipherSuites = new short[2];
    			cipherSuites[0] = TLS_RSA_WITH_RC4_128_MD5;
    			cipherSuites[1] = TLS_RSA_WITH_3DES_EDE_CBC_SHA;
    		}
    	} else if (cipherGroup == 2) {
    		if (useExpress == true) {
    			cipherSuites = new short[2];
    			cipherSuites[0] = cipherIdNeg;
    			cipherSuites[1] = TLS_RSA_EXPORT_WITH_RC4_40_MD5;
    		} else {
    			cipherSuites = new short[1];
    			cipherSuites[0] = TLS_RSA_EXPORT_WITH_RC4_40_MD5;
    		}
    	} else {
    		/* Internal error. */
    		messageArgs2[0] = Integer.toString(cipherGroup);
    		String message = Messages.getMessage("ErrInternal", messageArgs2);
    		logMessage(message);
    		throw new ConnectionException(message);
    	}
    	return cipherSuites;
    }

    /* *************** connectProxiedOrDirect *****************************
	 * Establishes an SSL connection with the server. The configured
     * proxies are tried in turn:
     * 
     * 1) A direct entry ends the search.
     * 2) A socks proxy is not supported; it is logged and ends the search.
     * 3) A secure proxy is used to tunnel the SSL connection, asking
     *    for basic authentication when the proxy requires it.
     * If no proxy connection was made, or a proxy failed, a direct SSL
     * connection is tried.
	 * 
	 * @param url passed on when asking for proxy credentials.
	 */
   private void connectProxiedOrDirect(String host, int port,
           short[] cipherSuites, URL url, boolean useExpress)
           throws IOException {
       ProxyConfig proxy;
       String auth;             // Proxy-Authorization header, or empty
       SecurityParameters params;

   	   int statusIndex;
   	   StringBuffer headerLine;
   	   Vector v;                // Full header of the "407 Proxy Authentication" msg
   	   int i;                   // temporary counter index
       String key;              // Current key, in format "host:port"

   	   /* User name and password stored as "user:password". */
   	   String storedCredential, credential;      
   	   boolean request;         // True if re-requesting authentication
   	   
       ConnectionException cause = null;

       params = new SecurityParameters();
       CertificateVerifier verifier = new CertificateVerifier(false);
   	   params.setCertificateVerifier(verifier);
   	   params.setCipherSuites(cipherSuites);
   	   params.setServerMode(false);
   	   params.setSslv2Hello(false); 

   	   /* Seed the session's random source from a secure random source. */
   	   RandomSource rand = new SecureRandomSource();
   	   RandomSource seed = new SeedRandomSource();
   	   byte[] sessionId = new byte[RoutedSocket.randomSeed];
   	   rand.generateBytes(sessionId);
   	   seed.seed(sessionId);
   	   params.setRandomSource(seed);

   	   connection = null;
   	   /* Try the configured proxies in turn. */
   	   boolean connected = false;
   	   boolean failed = false;
   	   try {
   		   for (Enumeration proxies = ProxyConfig.getProxyEntries();
   		       connected == false && proxies.hasMoreElements(); ) {
   		       String proxyStr = (String) proxies.nextElement();
   		       proxy = new ProxyConfig(proxyStr);

   		       try {
   			   switch (proxy.getType()) {
   			   case 0:
                   connected = true;
   			       break;
   			   case 2:
   			       Messages.logKey("E0_NoSocks");
   			       failed = true;
   			       connected = true;
   			       break;
   			   case 1:
   			   	   if (proxy.getPort() < 1) {
   			   		   throw new IOException("invalid port");
   			   	   }
   				   if (proxy.getHost() == null || proxy.getHost().length() == 0) {
   				       throw new IOException("invalid host");
                   }
   				   new SecurityParameters();
                   request = false;
   				   /* Key for the stored credentials */
   				   key = new StringBuffer(proxy.getHost()).append(":").append(proxy.getPort()).toString();
                   credential = "";
   	           	do {
   	           	    HttpConnectProxySocket hps = null;
   	           	    try {
   	           	        /* If credentials are stored for the proxy, and none were typed, then use them. */
   	               	    storedCredential = ProxyConfig.getCredentials(key);
   	               	    if (storedCredential != null && storedCredential.length() > 0 && credential.length() == 0) {
   	               	    	request = true;
   	               	    	credential = storedCredential;
   	               	    }
   	            		if (request == true) {
   	           	    	    /* Un-encoded user name password */
   	               		    byte[] credentialBytes = credential.getBytes();
   	               		    /* Base64 encoded user name password */
   	               		    String base64User = Base64Encoder.encode(credentialBytes);
   	               		    auth = new StringBuffer("Proxy-Authorization: Basic ").append(base64User).append("\r\n").toString();
   	           	    	} else {
   	               		    /* this is sent "anonymously", that is,
   	               		     * without a password. */
   	               		    auth = "";
   	           	    	}

	                    /* Establish a secure proxy connection. */
	                    hps = new HttpConnectProxySocket(host, port,
	    					proxy.getHost(), proxy.getPort(),
	    					auth, params, false);
	    			    messageArgs2[0] = proxy.getHost();
	    			    messageArgs2[1] = Integer.toString(proxy.getPort());
	    				Messages.logMessage("I2_ProxyConnectionMade", messageArgs2);
	    				messageArgs2[0] = host;
	    				messageArgs2[1] = Integer.toString(port);
	    				Messages.logMessage("I2_ProxyRemote", messageArgs2);

	                    /* Connect to the server through the proxy. */
	    				hps.reissueConnect();

	   				 /* TLS handshake with the server. */
	                     hps.performClientHandshake();
	                     connection = hps;
	                     request = false;

	                } catch (ProtocolException pe) {
	        	         /* Collect the proxy's response headers as "name: value" lines.
	        	          * They may contain the authentication schemes the proxy offers. */
	        	         v = new Vector();
	        	         if (hps != null) {
	        	         i = 0;
	        	         headerLine = new StringBuffer();
	        	         String hdrname;
	        	         String hdrvalue;
	        			 do {
	        	         	headerLine.setLength(0);
	        	         	hdrname = hps.getHeaderName(i);
	        	         	hdrvalue = hps.getHeaderValue(i);
	        	         	if (hdrname != null)
	        	         		headerLine.append(hdrname + ": ");
	        	         	if (hdrvalue != null)
	        	         		headerLine.append(hdrvalue);
	        	         	if ((hdrname != null) || (hdrvalue != null)) {
	        	         		headerLine.append("");
	        	         		v.addElement(headerLine.toString());
	        	         	}
	        	         	i++;
	        	         } while (( hdrname != null ) || ( hdrvalue != null ));
	        	         }
	        	         /* Check the error message coming from the proxy for the word "407" */
	        	         statusIndex = pe.getMessage().indexOf("407");
	        	         if (statusIndex <= 0) {
	                        ProxyConfig.logProxyError(v, proxy.getHost(), proxy.getPort());
	        	        	throw pe;
	        	         } else {
	        	        	 /* Check if basic type is supported by proxy */
	        			     request = ProxyConfig.offersBasicAuth(v, proxy.getHost(), proxy.getPort());

	        			     if (request == false) {
                                ProxyConfig.logProxyError(v, proxy.getHost(), proxy.getPort());
	        			     	throw pe;
	        			     } else {
	        			    	 /* Basic Authentication required */
	        			    	 credential = ProxyConfig.resolveProxyCredentials(key, url,
	                                                        credential, proxy.getHost(), proxy.getPort());
	        			     } /* request */
	        	         } /* 407 Proxy Authentication Required */
	                 } /* catch ProtocolException */
	                 finally {
	                     /* Close a proxy socket that is not handed on. */
	                     if (hps != null && connection != hps) {
	                         try {
	                             hps.close();
	                         } catch (IOException ce) {
	                         }
	                     }
	                 }
                 } while (request == true);
   	           	 /* If the credentials were provided, then store it
                  * so they don't need to be re-asked to the user */
   	           	if (credential.length() != 0) {
   	           		ProxyConfig.putCredentials(key, credential);
   	           	}
   	           	connected = true;
   	           	messageArgs2[0] = proxy.getHost();
   	           	messageArgs2[1] = Integer.toString(proxy.getPort());
		       if (connected == true)
   		       Messages.logMessage("S2_SecureProxy", messageArgs2);
   	           	failed = false;
   	           	break;
   			   }
   	            } catch (UnknownHostException uhe) {
   	            /* Request another proxy server, if one exists. */
                failed = true;
   	            messageArgs2[0] = proxy.getHost();
                messageArgs2[1] = Integer.toString(proxy.getPort());
                Messages.logMessage("E2_FailedProxyConnection", messageArgs2);
                } catch (ConnectionException cex) {
                cause = cex;
                } catch (IOException ioe) {
                	/* If the proxy failed to connect, then try a new one (if
                	 * there is one), and if not then continue to a direct connection. */
   	            messageArgs2[0] = proxy.getHost();
                messageArgs2[1] = Integer.toString(proxy.getPort());
                messageArgs2[2] = ioe.getMessage();
   	            Messages.logMessage("E3_FailedSecureProxy", messageArgs2);
               failed = true;
   	               }
   		   }
   	   } catch (Throwable t) {
            messageArgs2[0] = t.getMessage();
            if (messageArgs2[0] == null) {
                messageArgs2[0] = "";
            }
            messageArgs2[1] = null;
            messageArgs2[2] = null;
           Messages.logMessage("E1_FailedSecureProxy", messageArgs2);
           failed = true;
   	   }
   	   /* Try to connect SSL directly. This occurs when no proxy connection
   	    * was made or a proxy failed. If the connection fails, then report the error. */
   	   if (connection == null || failed == true) {
           messageArgs2[0] = host;
           messageArgs2[1] = Integer.toString(port);
           try {
               connection = new TlsSocket(host, port, params);
               Messages.logMessage("S2_SecureDirect", messageArgs2);
           } catch (IOException e) {
               if (cause != null) {
                   throw cause;
               } else {
                   throw e;
               }
           }
       }
    }

    protected void negotiateCipher(int port) throws IOException {
    	/* Select the cipher group from the cipher suite chosen
    	 * by the server. */
    	SessionState sessionState = connection.getSession();

    	/* Place the connection in the socket. */
    	socket = connection;

    	setNoDelay(true);
    	switch (sessionState.cipherSuite) {
    	case TLS_RSA_WITH_RC4_128_MD5:
    	case TLS_RSA_WITH_3DES_EDE_CBC_SHA:
    		RoutedSocket.setDirectRouteMode(3);
    		break;
    	case TLS_RSA_EXPORT_WITH_RC4_40_MD5:
    		RoutedSocket.setDirectRouteMode(2);
    		break;
    	default:
    		messageArgs2[0] = Integer.toString(sessionState.cipherSuite);
    		String message = Messages.getMessage("ErrCipher", messageArgs2);
    		logMessage(message);
    		throw new ConnectionException(message);
    	}
    	RoutedSocket.setConnectedPort(port);
    }

    /** 
     * Connect to host via proxies
     * 
     * @param host       server name
     * @param adr        address of server
     * @param port       server port
     * @param cipherGroup allowed cipher suit group
     * @param codeBase   URL of html page that hosts this applet
     * @param useExpress true if express cipher
     */
    protected void connectViaProxies(String host, InetAddress adr, int port, int cipherGroup, URL codeBase, boolean useExpress)
    throws java.io.IOException {
    	short[] cipherSuites = cipherSuitesFor(cipherGroup, useExpress);

    	connectProxiedOrDirect(host, port, cipherSuites, codeBase, useExpress);
    	boolean handedOut = false;
    	try {
    		serverCertificate = connection.getServerCertificate();
    		verifyHost(host,adr);
    		verifyRootCa(codeBase);
    		negotiateCipher(port);
    		handedOut = true;
    	} finally {
    		if (! handedOut) {
    			try {
    				connection.close();
    			} catch (IOException ce) {
    			}
    		}
    	}
    }

    /** 
     * Connect to host via proxies
     * 
     * @param host       server name
     * @param adr        address of server
     * @param port       server port
     * @param cipherGroup allowed cipher suit group
     * @param codeBase   URL of html page that hosts this applet
     */
    protected void connectRoute(String host, InetAddress adr, int port, int cipherGroup, URL codeBase)
    throws java.io.IOException {
        connectViaProxies(host, adr, port, cipherGroup, codeBase, false);
    }

    /**
     * Return true if pattern is an IP address.
     * 
     * @return true if pattern is an IP address.
     */
    private boolean isIpAddress(String pattern) {
    	String allowed = ".0123456789";
    	for (int i = 0; i < pattern.length(); i++) {
    		if (allowed.indexOf(pattern.charAt(i)) == -1) {
	    		return false;
    		}
    	}
    	return true;
	}
    
	/* *************** verifyRootCa ****************************************
	 * Ensure that the server's certificate is verified by one of the
	 * known certificate authorities.
	 * 
	 * If none matches and the authorities are built in, the user is
	 * asked to accept/reject the CA. The user only has to
	 * accept a given certificate once.
	 * 
	 * @throws CertificateAuthorityException if the proper authority cannot be
	 *         established or the user rejects the root certificate.
	 */
	protected void verifyRootCa(URL codeBase) throws CertificateAuthorityException {
		String certName;

		/* Load a list of proper certificate authorities. */
		try {
			CertificateAuthorities authorities = new CertificateAuthorities(codeBase);
			ValidationStep serverCert = (ValidationStep)serverCertificate.certificates.elementAt(0);
			ValidationStep[] candidates = authorities.getCertificates();
			/* Check the server certificate against each known CA */
			int i;
			for (i = 0; i < candidates.length; i++) {
				try {
					serverCert.verify(candidates[i]);
					if (serverCert.isVerified()) {
						logMessage(Messages.getMessage("GoodCA"));
						return;
					}
				} catch (Throwable t) {
					/* Try again with the next one */
				} 
			}
			if (authorities.isFromBuiltIn()) {
				/* Ask the user, unless this certificate was already accepted. */
				certName = serverCert.getIssuer().getName();
				if (! acceptedRoots.containsKey(serverCert)) {
					if (acceptCa(serverCert)) {
						/* The CA was accepted. */
						messageArgs2[0] = certName;
						logMessage(Messages.getMessage("CAAccepted", messageArgs2));
						acceptedRoots.put(serverCert, certName);
					} else {
						messageArgs2[0] = certName;
						String message = Messages.getMessage("CARejected", messageArgs2);
						logMessage(message);
						logMessage(Messages.getMessage("ErrClientDrop"));
						throw new CertificateAuthorityException(message);
					}
				}
			} else {
				/* None of the known CAs matched. */
				String message = Messages.getMessage("RootNoMatch");
				logMessage(message);
				logMessage(Messages.getMessage("ErrClientDrop"));
				throw new CertificateAuthorityException(message);
			}
		} catch (CertificateAuthorityException e) {
			throw e;
		} catch (Throwable t) {
			throw new CertificateAuthorityException();
		}
	}
	
	/* *************** verifyHost ******************************************
	 * Verifies that the server certificate's subject name matches the
	 * host name.
	 * 
	 * @param host      host name to validate against
	 * @param adr       address of server
	 * 
     * @exception ConnectionException if the names don't match
	 */
	protected void verifyHost(String host, InetAddress adr) throws ConnectionException {
		String subjectName;

		subjectName = ((ValidationStep)serverCertificate.certificates.elementAt(0)).getSubject().getName();
		if (! host.equalsIgnoreCase(subjectName)) {
			/* Invalid certificate */
			messageArgs2[0] = subjectName;
			messageArgs2[1] = host;
			String message = Messages.getMessage("ErrCert", messageArgs2);
			logMessage(message);
			logMessage(Messages.getMessage("ErrClientDrop"));
			throw new ServerCertificateException(message);
		} else {
			messageArgs2[0] = host;
			logMessage(Messages.getMessage("ValidCert", messageArgs2));
		}
	}

	protected void logMessage(String msg) {
	}
	
	/** hook to ask user of root certificate is acceptable
	 * @return true if accepted
	 */
	protected boolean acceptCa(ValidationStep step) {
		return false;
	}
	
}
