/*
 * Fills a scrolling two-column Property/Value grid with facts about a client: connection and user,
 * proxies and firewall settings, software and platform, display, printers and drives. populate
 * runs the section helpers in a fixed order, and each one appends rows through addEntry, so rows
 * appear in that order and are never removed. Values come from the given client, the shared event
 * logger and platform queries. Closing the window disposes the frame.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.tcc.lwplugin.messages.MessageSource;
import com.lorranix.tta.client.platform.PlatformInfo;

public final class ConnectionInfoFrame extends BaseFrame {

    private final static String SERVER_KEY = "Lorranix server";
    private final static String CONNECTION_TYPE_KEY = "Connection type";
    private final static String HTTP_PROXY_KEY = "Client HTTP proxy";
    private final static String SOCKS_PROXY_KEY = "Client SOCKS proxy";
    private final static String SERVER_PROXY_PREFIX = "Server-defined proxy #";

    private final static String USER_NAME_KEY = "User name";
    private final static String DISPLAY_NAME_KEY = "Display name";
    private final static String LOG_FILE_KEY = "Log file";
    private final static String TCC_CODE_KEY = "TCC code";
    private final static String LORRANIX_VERSION_KEY = "Lorranix version";
    private final static String DISPLAY_KEY = "Display";
    private final static String OS_KEY = "Operating system";
    private final static String OS_VERSION_KEY = "Operating system version";
    private final static String BROWSER_KEY = "Browser";

    private final static String LOCAL_X_SERVER_KEY = "Local X server";

    private final static String MAX_OUT_OF_PLACE_SIZE_KEY = "Maximum size for out-of-place applications";

    private final static String UNKNOWN_DRIVES_KEY = "Drives of unknown type";
    private final static String FIXED_DRIVES_KEY = "Fixed drives";
    private final static String FLOPPY_DRIVES_KEY = "Floppy drives";
    private final static String CDROM_DRIVES_KEY = "CD/DVD-ROM drives";
    private final static String NETWORK_DRIVES_KEY = "Network drives";
    private final static String READ_ONLY_DRIVES_KEY = "Read-only drives";
    private final static String READ_WRITE_DRIVES_KEY = "Read/Write drives";

    private final static String PRINTER_KEY = "Printer #";
    private final static String DEFAULT_PRINTER_KEY = "Default Printer";

    private final static String JVM_VENDOR_KEY = "JVM vendor";
    private final static String JVM_VERSION_KEY = "JVM version";

    private final static String FIREWALL_MODE_KEY = "Firewall-traversal mode";
    private final static String TSP_LICENSED_KEY = "TSP licensed";

    public ConnectionInfoFrame(MessageSource msgs) {
        super(msgs.getString("I1_ConnectionInfo", new Object[] { msgs.getTitle() }),
        		new ScrollGrid(new String[] { "Property", "Value" }));

        // A failure to load or set the icon is logged rather than thrown, so the frame is still
        // built.
        try {
            setIconImage(msgs.getIcon());
        } catch(Exception e) {
            Log.error("Caught the following while trying to set ConnectionInfo icon", e);
        }
    }

    /**
     * Does nothing for a null client. Otherwise each call appends a full set of rows, so calling
     * it twice lists everything twice.
     */
    public void populate(TccClient client) {
	if(client == null) {
            return;
	}

	// Add information about connection to server
	addConnectionEntries(client);

	// Add information about proxies and connection options
	addProxyEntries(client);

	// Add system information
	addSystemEntries(client);

	// Add information about display
	addDisplayEntries(client);

	// Add information about printers
	addPrinterEntries(client);

	// Add information about drive mappings
	addDriveEntries(client);
    }

    /**
     * Only a connected client gets the connection type and user rows; any other state yields the
     * single row Unconnected.
     */
    private void addConnectionEntries(TccClient client) {
	if(client.getState() == TccClient.STATE_CONNECTED) {
            ClientInfo ci = client.getClientInfo();

            // Prefers the server name reported in the client info and falls back to host and port;
            // server gw with port 443 gives gw:443.
            addEntry(SERVER_KEY, ci != null && ci.getServerName() != null ? ci.getServerName() : client.getServer() + ":" + client.getPort());
	    addEntry(CONNECTION_TYPE_KEY, client.isSsl() ? "Secure" : "Standard");

            if(ci != null) {
                String displayName = ci.getDisplayName();
                String userName = ci.getUserName();

                // Display and user names are each shown only when present.
                if(displayName != null) {
                    addEntry(DISPLAY_NAME_KEY, displayName);
                }
                if(userName != null) {
                    addEntry(USER_NAME_KEY, userName);
                }
            }

	} else {
            addEntry(SERVER_KEY, "Unconnected");
	}
    }

    /**
     * Lists the client-side proxies, then the disabled helpers numbered from 1, the firewall and
     * licence flags, and last the proxies parsed from the base route, which are numbered again
     * from 1.
     */
    private void addProxyEntries(TccClient client) {
	String httpProxy = client.getProxy();
	String socksProxy = client.getSocksProxy();
	Enumeration e = client.getDisabledHelpers();
        int cnt = 0;

	// Client-side proxies
	if(httpProxy != null && !httpProxy.equals("DIRECT")) {
            // A proxy value of DIRECT gets no row.
            addEntry(HTTP_PROXY_KEY, httpProxy);
	}

	if(socksProxy != null) {
            addEntry(SOCKS_PROXY_KEY, socksProxy);
	}

	// Proxies supplied by server
	while(e.hasMoreElements()) {
            String helper = (String)e.nextElement();

            addEntry(SERVER_PROXY_PREFIX + (++cnt), helper);
	}

	addEntry(FIREWALL_MODE_KEY, client.isFirewallTraversal() ? "On" : "Off");

	addEntry(TSP_LICENSED_KEY, client.isTspLicensed() ? "Yes" : "No");

	// Proxies specified via base route
	String baseRoute = client.getBaseRoute();

	if(baseRoute != null) {
            // Routes are separated by @, and each has colon-separated fields: a protocol whose
            // first two characters are dropped, a host, a port and an optional ssl marker. For
            // example, fields xxhttp, gw, 8080 and ssl become http proxy gw:8080 (secure).
            StringTokenizer st = new StringTokenizer(baseRoute, "@");
            int i = 0;

            while(st.hasMoreElements()) {
                String route = st.nextToken();
                StringTokenizer routeFields = new StringTokenizer(route, ":");
                StringBuffer protoStr = new StringBuffer();

                // A route with too few fields keeps what was built before the missing token;
                // fields xxhttp and gw alone give http proxy gw: because the colon is appended
                // before the port is read.
                try {
                    protoStr.append(routeFields.nextToken().substring(2));	// Skip the first two characters
                    protoStr.append(" proxy ");
                    protoStr.append(routeFields.nextToken());
                    protoStr.append(":");
                    protoStr.append(routeFields.nextToken());

                    if(routeFields.nextToken().equals("ssl")) {
                        protoStr.append(" (secure)");
                    }
                } catch(NoSuchElementException nsee) {
                    // ignore exception and display parts we have
                }

                addEntry(SERVER_PROXY_PREFIX + (++i), protoStr.toString());
            }
	}
    }

    private void addSystemEntries(TccClient client) {
	String code;
	EventLogger logger = EventLogger.getInstance();

	// Add TCC version
	addEntry(LORRANIX_VERSION_KEY, "4.20.983");

	// Add log file information
	if(logger != null) {
            // The log file row is added only when an event logger instance exists.
            addEntry(LOG_FILE_KEY, logger.getLogFileName());
	}

	// Add TCC code or browser version
	if((code = client.getCode()) == null) {
            // The browser version is shown only when the client has no code; otherwise the code is
            // shown in its place.
            addEntry(BROWSER_KEY, PlatformInfo.getBrowserVersion());
	} else {
            addEntry(TCC_CODE_KEY, code);
	}

	// Add client OS information
        addEntry(OS_KEY, PlatformInfo.getOsFamily());
        addEntry(OS_VERSION_KEY, PlatformInfo.getOsDisplayName());

	// Add JVM information
	addEntry(JVM_VENDOR_KEY, PlatformInfo.getJavaVendor());
	addEntry(JVM_VERSION_KEY, PlatformInfo.getJavaVersion());
    }

    /**
     * Describes the screen as width x height @ depth, e.g. 1280 x 1024 @ 24-bit color depth, then
     * the largest out-of-place application size as width x height.
     */
    private void addDisplayEntries(TccClient client) {
	Dimension size;
	Dimension maxOutOfPlaceSize;
	StringBuffer buffer;

	// Get screen dimensions
	size = client.getScreenSize();
	maxOutOfPlaceSize = client.getMaxOutOfPlaceSize();

	// Build screen description
	buffer = new StringBuffer();
	buffer.append(size.width);
	buffer.append(" x ");
	buffer.append(size.height);
	buffer.append(" @ ");
	buffer.append(client.getColorDepth());
	buffer.append("-bit color depth");

	// Add entry for screen description
	addEntry(DISPLAY_KEY, buffer.toString());

	// Build out-of-place application size
	buffer = new StringBuffer();
	buffer.append(maxOutOfPlaceSize.width);
	buffer.append(" x ");
	buffer.append(maxOutOfPlaceSize.height);

	// Add entry for out-of-place application size
	addEntry(MAX_OUT_OF_PLACE_SIZE_KEY, buffer.toString());

	addEntry(LOCAL_X_SERVER_KEY, client.isLocalX() ? "Yes" : "No");
    }

    /**
     * Lists the default printer's name, then each printer except the PDF printer. Empty port, driver
     * and path parts are left out.
     */
    private void addPrinterEntries(TccClient client) {
	PrintControl pc = client.getPrintService();

	if(pc != null) {
            String defaultPrinterName = pc.getDefaultPrinterName();

            // Add entry for default printer
            if(defaultPrinterName != null) {
                addEntry(DEFAULT_PRINTER_KEY, defaultPrinterName);
            }

            // Add entry for each printer
            Enumeration e = pc.getPrinters();
                    
            // The counter advances only for listed printers, so skipping the PDF printer leaves no
            // gap in the numbering.
            int cnt = 0;
            while(e.hasMoreElements()) {
                PrinterInfo pi = (PrinterInfo)e.nextElement();
                String name = pi.getPrinterName();

                if(
                   // Do not show the PDF printer
                   !( name.equals("@@TTA_PDF@@") )
                ) {
                    // A printer named P on port LPT1 with driver D and path X reads P on LPT1 with
                    // driver D (X).
                    StringBuffer buf = new StringBuffer(name);
                    String port = pi.getPort();
                    String driver = pi.getDriverName();
                    String driverPath = pi.getDriverPath();

                    if(port != null && !port.equals("")) {
                        buf.append(" on ");
                        buf.append(port);
                    }

                    if(driver != null && !driver.equals("")) {
                        buf.append(" with driver ");
                        buf.append(driver);
                    }

                    if(driverPath != null && !driverPath.equals("")) {
                        buf.append(" (");
                        buf.append(pi.getDriverPath());
                        buf.append(')');
                    }

                    addEntry(PRINTER_KEY + (++cnt), buf.toString());
                }
            }
	}
    }

    /**
     * Collects into one row under key every drive whose value shares at least one bit with flag;
     * with flag 9, values with bit 1 or bit 8 set match. Each letter is followed by a colon and a
     * space, so C and D give C: D: . The order follows the Hashtable's key enumeration and is not
     * sorted. No row is added when no drive matches.
     */
    private void addFlaggedDrives(Hashtable drives, int flag, String key) {
        StringBuffer buffer = new StringBuffer();
        Enumeration e = drives.keys();

        while(e.hasMoreElements()) {
            String drive = (String)e.nextElement();
            Integer di = (Integer)drives.get(drive);

            if((di.intValue() & flag) != 0) {
                buffer.append(drive);
                buffer.append(": ");
            }
        }

        if(buffer.length() > 0) {
            addEntry(key, buffer.toString());
        }
    }

    private void addDriveEntries(TccClient client) {
	Hashtable drives = client.getDriveMap();

	// An empty drive map adds nothing. Otherwise one of two mask sets is used, depending on
	// hasDrives, and a drive whose value has several of the tested bits appears under several
	// keys.
	if(!drives.isEmpty()) {
            if(client.hasDrives()) {
                addFlaggedDrives(drives, 2, FLOPPY_DRIVES_KEY);
                addFlaggedDrives(drives, 4, READ_ONLY_DRIVES_KEY);
                addFlaggedDrives(drives, 9, READ_WRITE_DRIVES_KEY);
            } else {
               addFlaggedDrives(drives, 2, FLOPPY_DRIVES_KEY);
               addFlaggedDrives(drives, 1, FIXED_DRIVES_KEY);
               addFlaggedDrives(drives, 4, CDROM_DRIVES_KEY);
               addFlaggedDrives(drives, 8, NETWORK_DRIVES_KEY);
            }
	}
    }

    /**
     * Every row of this frame is added here as a two-column row.
     */
    private void addEntry(String key, String value) {
        addRow(new TwoColumnRow(key, value));
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Implementation of interface WindowListener
    //

    public void windowClosing(WindowEvent e) {
        // Disposing means a later view needs a new frame and a new populate call.
        dispose();
    }
}
