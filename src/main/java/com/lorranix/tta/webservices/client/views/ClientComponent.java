package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.IServiceLocator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This component is responsible for launching the Scott Applet and determining
 * on which port it listens for webservices security connections. It also
 * defines a set of configuration properties, which control this process.
 */
public class ClientComponent implements Serializable {

    private static final long serialVersionUID = -5409032362991917285L;

    /**
     * Creates a component with empty initial URL, target and ID and default
     * polling settings.
     */
    public ClientComponent() {
	// Defaults are 5 polls 2000 ms apart, so start() waits up to about 10 s for the connection.
	setInitialURL(null);
	setInitialTarget(null);
	setPollCount(5);
	setPollTime(2000);
	setId(null);
    }

    /**
     * Return the filesystem location of the Scott Applet.
     */
    public String getLocation() {
	return m_TCCLocation;
    }

    /**
     * Sets the filesystem location of the Scott Applet.
     *
     * @param loc a non-null filesystem location.
     */
    public void setLocation(String loc) {
	m_TCCLocation = loc;
    }

    /**
     * Returns the HTTP session cookie for this Scott Applet.
     */
    public String getSessionCookie() {
	return m_SessionCookie;
    }

    /**
     * Sets the applet's HTTP session cookie.
     *
     * @param sessionCookie the session cookie to set
     */
    public void setSessionCookie(String sessionCookie) {
	m_SessionCookie = sessionCookie;
    }

    /**
     * Returns the URL which will be launched in a web browser once the
     * webservices-security connection has been authenticated.
     *
     * @return an empty string if no initial URL has been set, otherwise an
     * initial URL specified using setInitialURL().
     *
     * @see #setInitialURL
     */
    public String getInitialURL() {
	return m_InitialURL;
    }

    /**
     * Sets the URL which will be launched in a web browser once the webservices
     * -security connection has been authenticated.
     *
     * @param url The initial URL. A null value is stored as an empty string.
     */
    public void setInitialURL(String url) {

	if (url != null) {
	    m_InitialURL = url;
	} else {
	    m_InitialURL = "";
	}

    }

    /**
     * If the URL to be launched in a web browser once the webservices-security
     * connection has been authenticated has already been set using
     * setInitialURL(), this functions returns the name of the frame into which
     * that URL will be loaded.
     *
     * @return Non-null.
     *
     * @see #setInitialTarget
     */
    public String getInitialTarget() {
	return m_InitialTarget;
    }

    /**
     * Sets the name of the frame into which the initial URL will be loaded.
     *
     * @param target The target frame. A null value is stored as an empty string.
     */
    public void setInitialTarget(String target) {

	if (target != null) {
	    m_InitialTarget = target;
	} else {
	    m_InitialTarget = "";
	}

    }

    /**
     * Returns the name or IP address of the proxy server, or null if none has
     * been set.
     */
    public String getProxyServer() {
	return m_ProxyServer;
    }

    /**
     * If a proxy is defined, this method sets its server name or IP address.
     *
     * @param server null if no proxy is defined to be set, otherwise a server
     * name or IP address.
     */
    public void setProxyServer(String server) {
	m_ProxyServer = server;
    }

    /**
     * If a proxy server is defined, this method returns its port number.
     */
    public int getProxyPort() {
	return m_ProxyPort;
    }

    /**
     * If a proxy server is defined, sets its port number.
     *
     * @param port the port number.
     */
    public void setProxyPort(int port) {
	m_ProxyPort = port;
    }

    /**
     * At instance creation, this property has a reasonable default value. When
     * starting the webservices-security connection, start() repeatedly looks
     * up the session to discover the Scott Applet's pending
     * webservices-security connection port. This function returns the number
     * of times start() will look up the session before giving up.
     *
     * @see #getPollTime
     */
    public int getPollCount() {
	return m_PollCount;
    }

    /**
     * Sets the number of times that start() will look up the session in order
     * to discover the new webservices-security connection port.
     *
     * @param count the number of times start() will try. If this is less than
     * 0, then it is treated as 0.
     */
    public void setPollCount(int count) {

	if (count < 0) {
	    m_PollCount = 0;
	} else {
	    m_PollCount = count;
	}

    }

    /**
     * Returns the time start() will wait between successive session lookups
     * which are used to find the webservices-security connection port.
     *
     * @return time in milliseconds
     */
    public int getPollTime() {
	return m_PollTime;
    }

    /**
     * Sets the time start() will wait between successive session lookups
     * which are used to find the webservices-security connection port. At
     * instance creation this has a reasonable default value.
     *
     * @param time the time in milliseconds. Values below 200 are treated as
     * 200.
     */
    public void setPollTime(int time) {

	if (time < 200) {
	    m_PollTime = 200;
	} else {
	    m_PollTime = time;
	}

    }

    /**
     * Returns the ID passed on when starting the Scott Applet.
     *
     * @return non-null. At instance creation this is an empty string.
     */
    public String getID() {
	return m_Id;
    }

    /**
     * Sets the ID passed on when starting the Scott Applet.
     *
     * @param id the ID. A null value is stored as an empty string.
     */
    public void setId(String id) {

	if (id != null) {
	    m_Id = id;
	} else {
	    m_Id = "";
	}

    }

    /**
     * After calling start(), this method will return the actual
     * webservices-security port on which the Scott Applet is listening.
     */
    public int getListeningPort() {
	return m_ListeningPort;
    }

    public void setListeningPort(int port) {
	m_ListeningPort = port;
    }

    public IServiceLocator getLocator() {
	return m_Locator;
    }

    public void setLocator(IServiceLocator locator) {
	m_Locator = locator;
    }

    /**
     * Reuses an existing connection when associateTCC succeeds. Otherwise it configures and starts
     * one, launches the local process, and polls the session for its port.
     */
    public void start() {
	SessionBean session = new SessionBean(m_Locator, m_SessionCookie);

	// check if a connection already exists
	boolean success = session.associateTCC();

	if (!success) {
	    // try to start a new connection
	    try {
		// Each argument is a separate array element, so exec does not split values that contain
		// spaces.
		ArrayList<String> cmdArgs = new ArrayList<String>();

		final String originator = "/sgd/tcc";
		final String defaultUA = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; .NET CLR 1.0.3705)";
		final String tccVersion = "5.00.907";
		final String mode = "java";

		session.setTCCConfiguration(defaultUA, originator, tccVersion, mode);
		// The connection attributes read below are taken from the session only after startTCC.
		session.startTCC(m_Id, m_InitialURL, m_InitialTarget);

		StringBuilder buffer = new StringBuilder();

		// determine Scott Applet command
		buffer.append(m_TCCLocation);
		cmdArgs.add(m_TCCLocation);

		addArg(buffer, cmdArgs, "compat-checked");

		String secure = session.getAttribute("connectionattributes", "security");
		// -secure is added only when the security attribute equals "SSL", ignoring case.
		if ("SSL".equalsIgnoreCase(secure)) {
		    addArg(buffer, cmdArgs, "secure");
		}
		// A null value adds neither the flag nor the value. For example, server "host1" adds
		// "-server", "host1", while a missing port adds nothing.
		addArg(buffer, cmdArgs, "server", session.getAttribute("connectionattributes", "server"));
		addArg(buffer, cmdArgs, "port", session.getAttribute("connectionattributes", "port"));
		addArg(buffer, cmdArgs, "connectioncookie", session.getAttribute("connectionattributes", "connectioncookie"));

		// baseroute
		String baseroute = session.getAttribute("connectionattributes", "baseroute");

		// An empty baseroute is omitted, as well as a null one.
		if (baseroute != null && !"".equals(baseroute)) {
		    addArg(buffer, cmdArgs, "baseroute", baseroute);
		}

		// only add the firewall traversal connection flag
		// if the requested firewalltraversal (pre-config) attribute
		// is set to "true".
		String fwallTraversal = session.getAttribute("connectionattributes", "firewalltraversal");
		// The flag is added only when the attribute equals "true", ignoring case.
		if (fwallTraversal != null && fwallTraversal.equalsIgnoreCase("true")) {
		    addArg(buffer, cmdArgs, "firewalltraversal");
		}

		// Start the process.
		Runtime.getRuntime().exec(cmdArgs.toArray(new String[cmdArgs.size()]));

		// poll until the connection is established, recording its port number
		int pollcount = 0;
		String tccConnection = null;

		// At most m_PollCount lookups, each preceded by a sleep of m_PollTime. With a count of 0
		// no lookup runs and m_ListeningPort keeps its previous value.
		while (pollcount < m_PollCount) {
		    // Every so often, ask the service locator for the port on which the
		    // pending socket is located. This will become available once the TTA
		    // has instantiated the Scott Applet.
		    Thread.sleep(m_PollTime);
		    session.lookupSession(POLL_ATTRS);

		    String port = session.getAttribute("connectionattributes", "tccport");
		    try {
			// The port is recorded on every poll before the connection flag is checked, so the
			// last value seen wins. A null or non-numeric port throws and leaves the previous
			// value.
			m_ListeningPort = Integer.parseInt(port);
		    } catch (Exception e) {
		    }

		    tccConnection = session.getAttribute("connectionattributes", "tccconnection");
		    // Polling stops as soon as the tccconnection flag is "true", ignoring case.
		    if (tccConnection != null && tccConnection.equalsIgnoreCase("true")) {
			break;
		    }
		    pollcount++;
		}
	    } catch (IOException e) {
		throw new IllegalStateException("Unable to launch the Scott Applet", e);
	    } catch (InterruptedException e) {
		Thread.currentThread().interrupt();
		throw new IllegalStateException("Interrupted while waiting for the Scott Applet connection", e);
	    }
	}
    }

    private void addArg(StringBuilder buffer, List<String> cmdArgs, String argName, String argValue) {
	if (argValue != null) {
	    addArg(buffer, cmdArgs, argName);
	    buffer.append(" \"");
	    buffer.append(argValue);
	    buffer.append('"');
	    cmdArgs.add(argValue);
	}
    }

    /**
     * An int value is always added, as a decimal string.
     */
    private void addArg(StringBuilder buffer, List<String> cmdArgs, String argName, int argValue) {
	addArg(buffer, cmdArgs, argName);
	buffer.append(" \"");
	buffer.append(argValue);
	buffer.append('"');
	cmdArgs.add(Integer.toString(argValue));
    }

    private void addArg(StringBuilder buffer, List<String> cmdArgs, String argName, Object argValue) {
	addArg(buffer, cmdArgs, argName, argValue == null ? null : argValue.toString());
    }

    /**
     * Flags get a leading '-', for example "server" becomes "-server".
     */
    private void addArg(StringBuilder buffer, List<String> cmdArgs, String argName) {
	String usableName = '-' + argName;
	buffer.append(' ').append(usableName);
	cmdArgs.add(usableName);
    }

    /**
     * The two attributes each poll refreshes before they are read.
     */
    private static final String[] POLL_ATTRS = {
	    // tccconnection is a flag set once the tcc process has connected
	    // without errors
	    "connectionattributes:tccconnection",
	    // port provides a portnumber that changes with each tcc connection
	    "connectionattributes:tccport" };

    private String m_TCCLocation;
    private String m_SessionCookie;
    private String m_InitialURL;
    private String m_InitialTarget;
    private String m_ProxyServer;
    private int m_ProxyPort;
    private String m_Id;
    private int m_ListeningPort;
    private int m_PollCount;
    private int m_PollTime;
    private IServiceLocator m_Locator;
}
