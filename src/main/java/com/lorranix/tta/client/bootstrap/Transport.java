/*
 * Maintains one client connection to a server over a request/reply packet protocol, with instances
 * cached in a static table by URL, host and port. A worker thread runs the run loop, which
 * connects with retries, sends a client-info request and then reads packets, matching each to a
 * pending request by transaction id and routing it through dispatchers. Caller threads use login,
 * sendCommand and sendProperties, which first block in waitForState until the connection is marked
 * connected or a terminal state is reached. Bind replies fill sessionInfo and several
 * feature-driven fields, and the bind status decides whether to reconnect on another route, fetch
 * a token over HTTP, or keep or clear the retained bind request. State changes reach
 * SessionListeners through setStateWithError, while stateLock and workerLock let threads wait for
 * the connection and for the worker to end.
 */
package com.lorranix.tta.client.bootstrap;

import com.lorranix.q.packet.StructList;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.tta.client.dialogs.SessionApplet;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.SettingsStore;
import com.lorranix.tta.client.protocol.BindRequest;
import com.lorranix.tta.client.protocol.ClientInfoRequest;
import com.lorranix.tta.client.protocol.DefaultRequest;
import com.lorranix.tta.client.protocol.ObjectPath;
import com.lorranix.tta.client.protocol.OptionsRequest;
import com.lorranix.tta.client.protocol.Request;
import com.lorranix.tta.client.protocol.RequestFuture;
import com.lorranix.tta.client.protocol.RequestListener;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.asad.AsadActor;
import com.lorranix.tta.asad.AsadAttribute;
import com.lorranix.tta.asad.AsadCommand;
import com.lorranix.tta.asad.AsadListPacket;
import com.lorranix.tta.asad.Feature;
import com.lorranix.tta.asad.AsadLoginParamResponse;
import com.lorranix.tta.asad.AsadMessage;
import com.lorranix.tta.asad.AsadValueEntry;
import com.lorranix.tta.asad.StringValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Transport creates and manages the protocol channel used to communicate with the server.
 * <p>
 * Each instance runs its reader loop in its own thread, which is started by the startWorker
 * method. Instances are shared per server URL, host and port.
 * <p>
 * In the run loop the underlying connection is opened first, the client details are sent and
 * then incoming replies are dispatched to their pending requests.
 * <p>
 * When the server asks for a connection change, the transport reconnects on a different port
 * and resends the pending bind request.
 */

public class Transport implements Runnable, RequestListener {

  /**
   * Feature names matched case-insensitively in processLoginResponse; GRABBED_KEY is instead
   * compared with the value read from an error-32 reply.
   */
  private static final String GRABBED_KEY                = "grabbed";
  private static final String THEME_KEY                  = "scottatheme";
  private static final String LOCALE_KEY                 = "scottapreferredlocale";
  private static final String WEBTOP_SESSION_KEY         = "webtop session";
  private static final String DEFAULT_PRINTER_KEY        = "defaultprinterinfo";
  private static final String EXTENDED_PRINTER_KEY       = "extendedprinterinfo";
  private static final String DONT_CACHE_CRED_KEY        = "dontcachecred";

  public static String lastMessage = "";

  /**
   * setStateWithError maps CONNECTED to onSessionStart, LOGGED_IN and RELEASED to onSessionEnd,
   * FAILED to onSessionError, CLOSED to onSessionClose and CLOSING to onConnectionError; INITIAL
   * and CONNECTING reach only SessionSizeListeners.
   */
  public static final int STATE_INITIAL    = 0;
  public static final int STATE_CONNECTING = 1;
  public static final int STATE_CONNECTED  = 2;
  public static final int STATE_LOGGED_IN  = 3;
  public static final int STATE_RELEASED   = 4;
  public static final int STATE_CLOSING    = 5;
  public static final int STATE_FAILED     = 6;
  public static final int STATE_CLOSED     = 7;

  /**
   * Indexed by RoutedSocket route mode; reconnect always names index 1 as the target connection
   * type.
   */
  private static String[] CONN_TYPE_KEYS = {"I0_TransConnUndef", 
                                            "I0_TransConnStd", 
                                            "I0_TransConnIntl",
                                            "I0_TransConnStrong"};

  // Connection process retry settings.
  private static final int MAX_RETRIES      = 10;
  /**
   * connect sleeps RETRY_DELAY_MS plus one second per try, so the first retry waits 4000 ms and
   * the tenth 13000 ms; eleven attempts are made before giving up.
   */
  private static final int RETRY_DELAY_MS   = 3000;

  private static final String KEY_SEPARATOR = "##";
  /**
   * Static and shared by all instances, so cacheKey locks it for the whole build.
   */
  private static StringBuffer keyBuilder    = new StringBuffer();
  /**
   * Numbers instances so each worker thread gets a distinct name.
   */
  private static int instanceCounter        = 0;
  private int instanceId;
  /**
   * Static: any instance created with a positive timeout overwrites it for all, and reconnect
   * passes it to RoutedSocket.setForcedPort; -1 until set.
   */
  private static int connectTimeout  = -1;

  // Data passed into and accumulated during session establishment.
  private LaunchSettings sessionInfo = new LaunchSettings();

  /**
   * Guards connected and the sessionInfo loads; waitForState waits on it and notifyStateChange
   * wakes those waiters.
   */
  private Object stateLock        = new Object();
  /**
   * Set true after a successful client-info reply when no bind is resent, after a bind reply, or
   * by fetchToken; cleared by markDisconnected.
   */
  private boolean connected       = false;

  /**
   * Retained bind request; onRequestComplete resends it on each new connection unless
   * dontCacheCred is set.
   */
  private BindRequest activeCommand;
  /**
   * Empty bind request sent by checkConnection and reconnect; the reader loop recognises its reply
   * by identity.
   */
  private BindRequest probeCommand;
  /**
   * Actor list attached by buildRequest to every outgoing request; built after a successful login
   * and dropped by clearSession or any type 0 request.
   */
  private AsadListPacket requestContext;

  // Connection and initial bind request members.
  private int state = STATE_INITIAL;
  /**
   * Set by reconnect; a probe reply seen while it is true ends the reader loop, and a failed
   * connect while it is true falls back to the configured port.
   */
  private boolean connChangePending = false;
  /**
   * Stops fetchToken from fetching again when the login it triggers returns status 36 once more.
   */
  private boolean tokenFetching     = false;
  private PacketConnection connection;

  private String host;
  private int port             = -1;
  private URL serverUrl;

  /**
   * Reader thread; null or dead means startWorker may create a new one.
   */
  private Thread worker;
  /**
   * Guards worker; clearWorker notifies it so waitForWorker can return.
   */
  private Object workerLock = new Object();

  /**
   * SessionListeners, including RequestFuture objects added only while dispatchCommand blocks.
   */
  private Vector listeners = new Vector();
  private boolean secure   = false;

 // Request specific members.
  private int requestCounter;
  /**
   * Maps Integer transaction id to Request; filled by trackRequest before the write, emptied per
   * reply or wholesale by clearResponders.
   */
  private Hashtable pendingRequests = new Hashtable();

  /**
   * MessageDispatchers reused by routeResponse; each is stopped and dropped on disconnect.
   */
  private Vector responders = new Vector();

  /**
   * Properties last sent with cache false; sendProperties resends them with option 4 on its first
   * pass when override is true.
   */
  private Hashtable cachedProperties;
  /**
   * Taken from the "webtop session" feature; sendProperties returns false until it is set.
   */
  private String webtopSession;

  private String defaultPrinterInfo;
  private String extendedPrinterInfo;

  // Use a table to find existing sessions.
  private static Hashtable instances = new Hashtable();

  // Arguments for formatted messages.
  private Object[] messageArgs = new Object[5];

  /**
   * Lets the next probe reply end the reader loop; cleared when that reply is handled.
   */
  private boolean abortRequested = false;
  private Object pauseLock       = new Object();
  private boolean paused         = false;

  private static boolean transportEnabled = true;
  /**
   * Static and only ever set to true, by a dontcachecred feature, after which no instance resends
   * its retained bind request on reconnect.
   */
  private static boolean dontCacheCred    = false;

  /**
   * Cleared when the "webauth gettoken" feature is anything other than "true"; fetchToken then
   * returns 12 without an HTTP call.
   */
  private boolean useTokenAuth = true; 

  // Lookup flags: 0x01 reuses an existing instance, 0x02 creates a new one.
  private static final int MODE_REUSE  = 0x01;
  private static final int MODE_CREATE = 0x02;

  /**
   * Rebuilt at the start of each connection in run and sent in the ClientInfoRequest; also exposed
   * by getClientProperties.
   */
  private Hashtable clientProperties = new Hashtable();

  public static Transport getTransport(URL serverUrl, int port) {
    return getTransport(serverUrl, serverUrl.getHost(),  port);
  }

  public static Transport getTransport(URL serverUrl, String host, int port) {
    return getTransport(serverUrl, host, port, false);
  }

  public static Transport getTransport(URL serverUrl, String host, int port, 
                                       boolean secure) {
    // Passes MODE_CREATE only, so every call builds a fresh instance and overwrites any cached one
    // for the same key.
    return lookupOrCreate(serverUrl, host, port, null, -1, secure, MODE_CREATE);
  }

  public static Transport findTransport(URL serverUrl, int port) {
    return findTransport(serverUrl, serverUrl.getHost(), port);
  }

  /**
   * This goes through the overload that passes createSession true, so a missing entry is created
   * and started rather than null returned; the -1 becomes lookupOrCreate's timeout argument.
   */
  public static Transport findTransport(URL serverUrl, String host, int port) {
    return getTransport(serverUrl, host, port, null, -1, false);
  }

  /**
   * The int named mode here is forwarded as lookupOrCreate's timeout, where a positive value sets
   * connectTimeout.
   */
  public static Transport getTransport(URL serverUrl, int port, SessionListener listener, int mode) {
    return getTransport(serverUrl, serverUrl.getHost(), port, listener, mode, false);
  }

  public static Transport getTransport(URL serverUrl, String host, int port, SessionListener listener, int mode, boolean secure) {
    return getTransport(serverUrl, host, port, listener, mode, secure, true);
  }

  public static Transport getTransport(URL serverUrl, String host, int port, 
                                       SessionListener listener, int mode, 
                                       boolean secure, boolean createSession) {
    // createSession true permits reuse or creation; false only reuses, so the result is null when
    // no entry exists for the key.
    return lookupOrCreate(serverUrl, host, port, listener, mode, secure, 
                          createSession ? (MODE_REUSE | MODE_CREATE) : MODE_REUSE);
  }

  /**
   * Bit MODE_REUSE allows reuse of a cached instance and MODE_CREATE allows creation. With
   * MODE_CREATE alone, a new instance always replaces the table entry for the key. With neither
   * bit set, this returns null.
   */
  private static Transport lookupOrCreate(URL serverUrl, String host, int port, SessionListener listener, int timeout, boolean secure, int mode) {
    Transport session = null;
    // Key is lowercased, so URLs and hosts differing only in case share one instance.
    String key = cacheKey(serverUrl, host, port);
    // One lock for lookup and insert, so two concurrent callers cannot both create an instance for
    // the same key.
    synchronized(instances) {
      if((mode & MODE_REUSE) != 0) {
        session = (Transport)instances.get(key);
      }
      // A reused instance gets the listener here; a new one got it through its constructor.
      if(session == null && (mode & MODE_CREATE) != 0) {
        session = new Transport(serverUrl, host, port, listener, timeout, secure);
        instances.put(key, session);
      } else if(listener != null && session != null) {
        session.addListener(listener);
      }
    }
    // In direct mode the worker is started and the caller blocks until connected or terminal;
    // startWorker does nothing if a reused instance already has a live thread.
    if(session != null && (mode & MODE_CREATE) != 0 &&
       SessionApplet.isDirectMode()) {
      session.startWorker();
      session.waitForState();
    }
    return session;
  }

  private static String cacheKey(URL serverUrl, String host, int port) {
    String entry = null;
    synchronized(keyBuilder) {
      keyBuilder.setLength(0);
      keyBuilder.append(serverUrl.toString());
      keyBuilder.append(KEY_SEPARATOR);
      keyBuilder.append(host);
      keyBuilder.append(KEY_SEPARATOR);
      keyBuilder.append(Integer.toString(port));
      entry = keyBuilder.toString().toLowerCase();
    }
    return entry;
  }

  public static void setTransportEnabled(boolean enabled) {
    Transport.transportEnabled = enabled;
  }

  private Transport(URL serverUrl, String host, int port, SessionListener listener, int timeout, boolean secure) {
    // The id appears in the worker thread name as Transport_<id>.
    this.instanceId = ++instanceCounter;
    this.serverUrl = serverUrl;
    this.port  = port;
    this.host  = host;
    this.secure = secure;
    if(listener != null) {
      addListener(listener);
    }
    // Only a positive timeout overrides the shared static value; zero or negative leaves it
    // unchanged.
    if(timeout > 0) {
      Transport.connectTimeout = timeout;
    }
  }

  public final LaunchSettings getSessionInfo() {
    // Blocks until the reader thread has connected or failed, so the returned settings include the
    // client-info reply when one arrived.
    waitForState();
    return sessionInfo;
  }

  /**
   * Waits at most once and without rechecking, so any notify, including after a failure or reset,
   * releases the caller; interrupts are swallowed. Returns at once when connected or in FAILED,
   * LOGGED_IN or RELEASED.
   */
  private void waitForState() {
    synchronized(stateLock) {
      if (!connected && state != STATE_FAILED && state != STATE_LOGGED_IN &&
          state != STATE_RELEASED) {
        try {
          stateLock.wait();
        } catch(InterruptedException ex) { }
      }
    }
  }

  private void notifyStateChange() {
    synchronized(stateLock) {
     // Wakes every thread blocked in waitForState.
     stateLock.notifyAll();
    }
  }

  // Convenience method to initialize a fresh attempt at
  // login and connection
  public final int login(String user, String password, String domain) {
    BindRequest command = null;

    // The reader thread must exist, or sendCommand's waitForState would have nothing to wake it.
    startWorker();
    // With a retained bind request and a non-null domain, the domain argument is handed to
    // setPassword and that same request is resent; user and password are then ignored.
    if(activeCommand != null && domain != null) {
      command = activeCommand;
      command.setPassword(domain);
    } else {
      // We can clear any existing case.
      clearActiveCommand();
      command = new BindRequest(user, password, domain);
    }
    sendCommand(command);
    // Status 0 has already run processLoginResponse; 25 and 36 are replaced by the result of
    // reconnect or fetchToken.
    int type = handleCommandType(command);
    if(type == 0) {
      // Notifies listeners through onSessionStart.
      this.setState(STATE_CONNECTED);
    }
    return type;
  }

  public final String getLoginToken() {
    String token = null;
    if(activeCommand != null) {
      // Null when no bind request is retained.
      token = activeCommand.getCredentialValue();
    }
    return token;
  }

  public final void clearActiveCommand() {
    releaseLoginCommand();
  }

  public final boolean isPasswordRequested() {
    return (activeCommand != null) ? activeCommand.hasDefaultPassword() :
                                     false;
  }

  // Looks up a named value among the features of the most recent bind reply.
  public final String getUserAttribute(final String attrName) {
    AsadLoginParamResponse loginReply = activeCommand.getBindReply();
    String value = null;
    if(loginReply != null) {
      final StructList attributes = loginReply.getFeatures().getItems();
      Feature feature = null;
      String name = null;
      // Matching is case-sensitive here, unlike processLoginResponse, and the first matching
      // feature wins; null when no reply or no match.
      for(Enumeration e = attributes.elements(); e.hasMoreElements(); ) {
        feature = (Feature)e.nextElement();
        name = feature.getName().getString();
        if(name.equals(attrName)) {
          value = feature.getBinaryData().getString();
          break;
        }
      }
    }
    return value;
  }

  // Sends a probe bind request to check whether the connection is viable.
  public final int checkConnection() {
    int protVer = 16;
    probeCommand = new BindRequest();
    sendCommand(probeCommand);
    // 16 when no probe exists or sending it threw.
    protVer = getProbeStatus();
    // Status 0 tears the session down: listeners receive onSessionEnd, then the session is
    // cleared, disconnected and all listeners are removed. Status 32, or a session already
    // RELEASED, is reported as 0; other statuses are returned unchanged.
    if(protVer == 0) {
      resetToState(STATE_LOGGED_IN);
    } else if(protVer == 32 || state == STATE_RELEASED) {
      protVer = 0;
    }
    return protVer;
  }

  public final int getState() {
    return this.state;
  }

  /**
   * Requires login to hold a bind reply, since its actor, names and features are read without a
   * null check.
   */
  private void processLoginResponse(BindRequest login) {

    String capValue = null;
    String userValue = null;
    String tokenValue = null;

    // Handle the final bind reply.
    AsadLoginParamResponse loginReply = login.getBindReply();

    // An empty actor followed by the reply's actor; buildRequest attaches this list to later
    // requests.
    requestContext = new AsadListPacket(new AsadActor());
    requestContext.add((Object)loginReply.getActor());

    // Get the name fields from the reply.
    Enumeration allNames = loginReply.getNames().elements();
    // The first name is stored as the user name and the second as the token; a missing one is
    // stored as null.
    if(allNames.hasMoreElements()) {
      userValue = ((StringValue)allNames.nextElement()).getString();
    }
    sessionInfo.put("user name", userValue);

    if(allNames.hasMoreElements()) {
      tokenValue = ((StringValue)allNames.nextElement()).getString();
    }
    sessionInfo.put("user token", tokenValue);

    // A special case -- retain the last reply so that we can 
    // retrieve preferences if requested.
    activeCommand = login;

    // Sort through capability strings as they're added. We're basically
    // looking for information that affects the way we operate or function.
    final StructList rawCaps = loginReply.getFeatures().getItems();
    Feature feature = null;
    String name = null;
    for(Enumeration e = rawCaps.elements(); e.hasMoreElements(); ) {
      feature = (Feature)e.nextElement();
      name = feature.getName().getString().toLowerCase();
      if(THEME_KEY.equalsIgnoreCase(name)) {
        capValue = feature.getBinaryData().getString();
        sessionInfo.put("theme", capValue);
      } else if(LOCALE_KEY.equalsIgnoreCase(name)) {
        capValue = feature.getBinaryData().getString();
        // Only a non-empty value other than "default" replaces the locale entry; otherwise
        // whatever the client-info reply loaded stays.
        if(capValue != null && !capValue.equals("default") && !capValue.equals("")) {
          sessionInfo.put("locale", capValue);
        }
      } else if("webtopdisplayframeurl".equalsIgnoreCase(name)) {
        capValue = feature.getBinaryData().getString();
        sessionInfo.put("webtopdisplayframeurl", capValue);
      } else if(WEBTOP_SESSION_KEY.equalsIgnoreCase(name)) {
        this.setWebtopSession(feature.getBinaryData().getString());
      } else if(DEFAULT_PRINTER_KEY.equalsIgnoreCase(name)) {
        this.setDefaultPrinterInfo(feature.getBinaryData().getString());
      } else if(EXTENDED_PRINTER_KEY.equalsIgnoreCase(name)) {
        this.setExtendedPrinterInfo(feature.getBinaryData().getString());
      }else if("display name".equalsIgnoreCase(name)) {
        capValue = feature.getBinaryData().getString();
        sessionInfo.put("display name", capValue);
      } else if(DONT_CACHE_CRED_KEY.equalsIgnoreCase(name)) {
        // Static, so this affects every instance from now on.
        dontCacheCred = true;
      } else if("webauth gettoken".equalsIgnoreCase(name)) {
        capValue = feature.getBinaryData().getString();
        if(capValue != null) {
          // A null value leaves the previous setting; any other value than "true" turns token
          // fetching off.
          useTokenAuth = capValue.equalsIgnoreCase("true");
        }
      }

    }
  }

  public void abort() {
    // Set before the probe so the reader thread ends its loop when the probe reply arrives.
    abortRequested = true;
    // The probe reply ends the reader loop.
    checkConnection();
    // Force termination
    resetToState(STATE_RELEASED);
  }

  public Hashtable getClientProperties() {
    return clientProperties; 
  }

  private void resetToState(int state) {
    // State changes first so listeners are notified before they are removed at the end.
    setState(state);
    clearSession();
    // Zero out any cached data.
    SettingsStore.setLicenseWarnUrl((Object) null);
    try{ 
      // Disconnect also stops dispatchers and drops pending requests; its I/O errors are ignored
      // because the session is being discarded anyway.
      disconnect();
    } catch (IOException ex) {
    }
    RoutedSocket.reset();    
    listeners.removeAllElements();

  }

  private void releaseLoginCommand() {
    if(activeCommand != null) {
      // The retained request is replaced by whatever reset returns.
      activeCommand = activeCommand.reset();
    }
  }

  /**
   * Synchronized with getProbeStatus so a status read does not race the reset.
   */
  private synchronized void releaseProbeCommand() {
    if(probeCommand != null) {
      probeCommand = probeCommand.reset();
    }
  }

  private synchronized int getProbeStatus() {
    int type = 16;
    if(probeCommand != null) { 
      type = probeCommand.getStatus();
    }
    return type;
  }

  private void clearSession() {
    releaseLoginCommand();
    releaseProbeCommand();
    sessionInfo.reset();
    this.requestContext = null;
  }

  /**
   * Each outer pass is one connection: connect, announce client details, then read replies until a
   * reply ends the session or an exception drops the connection.
   */
  public void run() {
 
    int offlineCount = 0;
    Exception ioException = null;
    boolean more = true;
    boolean reconnect = false;
    AsadMessage replyPacket = null;
    while(more) {
      // begin the opening sequence
      try {
        connect();
      } catch (IOException ex) {
        // Null connection makes isReady false; FAILED plus notify releases waitForState callers,
        // and clearing the worker ends this thread.
        connection = null;
        setStateWithError(STATE_FAILED, ex);
        notifyStateChange();
        clearWorker();
        return;
      }

      try {
        
        Socket socket = connection.getSocket();
        // Reset any prior client config values. 
        clientProperties.clear();
        // If a privilege method is available, each privilege is requested separately so one
        // refusal does not block the others.
        if(socket != null) {
          try {
              Method getMethod = AwtHelper.getEnablePrivilegeMethod();
              if(getMethod != null) {
                try { getMethod.invoke(null, new Object [] {"UniversalConnect"}); }
                catch(Exception ex) { }
                try { getMethod.invoke(null, new Object [] {"UniversalPropertyWrite"}); }
                catch(Exception ex) { }
                try { getMethod.invoke(null, new Object [] {"UniversalPropertyRead"}); }
                catch(Exception ex) { }
              } 
            // Any exception while reading local details skips the remaining properties, but the
            // client-info request is still sent.
            int localPort = socket.getLocalPort();
            InetAddress localAddr = socket.getLocalAddress();
            String localHost = localAddr.getHostName();
            String localIp = localAddr.getHostAddress();
            String userId = System.getProperty("user.name");
            clientProperties.put("client.port", Integer.toString(localPort));
            clientProperties.put("client.host", localHost);
            clientProperties.put("client.address", localIp);
            if(userId != null) {
              clientProperties.put("client.user", userId);
            }
            // Tells the server that this is a second or later connection of the same instance.
            if(reconnect) {
              clientProperties.put("reconnecting", "true");
            }
          } catch (Exception ex) {
          }
        }
        ClientInfoRequest clientDetails = new ClientInfoRequest(clientProperties);
        // With a listener the request takes dispatchCommand's event path, so this reader thread
        // does not block on its own reply; onRequestComplete handles the result.
        clientDetails.addListener(this);
        dispatchCommand(clientDetails);
        // 'reconnect' is set to true after config is sent the first time.
        reconnect = true; 
        // Stream data from the server...  
        do {
          replyPacket = connection.readPacket();
          // Any successful read resets the count, so only consecutive failed sessions lead to
          // FAILED.
          offlineCount = 0;
          Integer tId = new Integer(replyPacket.getTransactionId());
          Request response = (Request)pendingRequests.get(tId);
          if(response != null) {
            // Error 32 releases the session; both branches below act the same, whether the reply's
            // first value is "grabbed" or anything else.
            if(replyPacket.getErrorCode() == 32) {
              response.attachReply(replyPacket);
              // Read the service value from the reply.
              String service = extractToken(response);
              if(GRABBED_KEY.equalsIgnoreCase(service)) {
                connChangePending = false;
                more = false;
                setStateWithError(STATE_RELEASED, null);
              } else {
                connChangePending = false;
                more = false;
                setStateWithError(STATE_RELEASED, null);
              }
              // Leaves the read loop without routing; finally disconnects, and more being false
              // ends the thread.
              break;
            } else if(response == probeCommand) {
              probeCommand.attachReply(replyPacket);
              int probeStatus = probeCommand.getStatus();
              probeCommand.notifyListeners();
              // A successful probe, a pending connection change or an abort ends this thread so
              // reconnect or abort can proceed; otherwise the probe reply is routed like any
              // other.
              if(probeStatus == 0 || connChangePending || abortRequested) {
                more = false;
                connChangePending = false;
                abortRequested = false;
                break; 
              }
            } else if(response instanceof DefaultRequest) {
              response.attachReply(replyPacket);
              connChangePending = false;
              more = false;
              setStateWithError(STATE_RELEASED, null);
              break;
            } 
            routeResponse(response, replyPacket);
            // Enabled requests are done after one reply; others stay registered for further
            // replies.
            if(response.getEnabled()) {
              pendingRequests.remove(tId);
            }
          } else {
            // Unknown transaction id: report it and drop any stale entry.
            messageArgs[0] = tId.toString();
            reportMessage(Messages.getMessage("E1_LostQry", messageArgs));
            pendingRequests.remove(tId);
          }
        } while(replyPacket != null);
      } catch(final NullPointerException npe) {
        offlineCount++;
        ioException = npe;
        ioException.printStackTrace();
      } catch(final IOException ex) {
        offlineCount++;
        ioException = ex;
      } finally {
        // Abandon the opening sequence
        try {
          disconnect();
        } catch(IOException ex) {
        }
        // More than MAX_RETRIES consecutive dropped sessions, eleven here, end the thread with
        // FAILED.
        if(offlineCount > MAX_RETRIES) {
          more = false;
          setStateWithError(STATE_FAILED, ioException);
        }
        if(more) {
          // Listeners get onConnectionError once per change to CLOSING; repeated CLOSING does not
          // notify again. The outer loop then reconnects.
          setStateWithError(STATE_CLOSING, ioException);
        } else {
          // Wakes waitForWorker so reconnect can start a fresh thread.
          clearWorker();
        }
      }
    }
  }

  private void startWorker() {
    synchronized(workerLock) {
      if(worker == null || !worker.isAlive()) {
        // Reset to INITIAL before starting, so the new thread's later state changes notify
        // listeners.
        setState(STATE_INITIAL);
        worker = new Thread(this, new String("Transport_").concat(Integer.toString(instanceId)));
        worker.start();
      }
    }
  }

  private void clearResponders() {
    // Pending requests are dropped without completion, and each dispatcher is stopped before the
    // list is emptied.
    pendingRequests.clear(); 
    for(Enumeration e = responders.elements(); e.hasMoreElements(); ) {
      ((MessageDispatcher)e.nextElement()).stop();
    }
    responders.removeAllElements();
  }

  public final void sendCommand(Request command) {
    // Blocks until connected or terminal first; the blocking dispatch path depends on the reader
    // thread to deliver the reply, so callers should not be that thread.
    waitForState();
    dispatchCommand(command);
  }

  /**
   * 10 marks the request as sent and 16 marks that sending threw. Callers read these values back
   * through getStatus.
   */
  private void dispatchCommand(Request command) {
    command.setStatus(10);
    try {
      // Transaction ids come from a synchronized counter; the request then fills the envelope
      // built for its type.
      int tid = nextRequestId();
      AsadMessage packet = buildRequest(tid, command.getType());
      command.readFrom(packet);
      // Requests with listeners return at once; the reply reaches them through routeResponse.
      if(command.listenerCount() > 0) { // Event case
        trackRequest(packet, command);
      } else {
        // Blocking case.
        RequestFuture future = new RequestFuture(command);
        addListener(future);
        try {
          trackRequest(packet, command); 
          future.await();
        } finally {
          removeListener(future);
        }
      }
    } catch(Exception ex) {
      // Any failure, including a write error, leaves status 16 for the caller to read.
      command.setStatus(16);
    }
  }

  /**
   * The first existing dispatcher that accepts the reply wins; otherwise a new one is made, bound
   * to the request when it is not enabled.
   */
  private void routeResponse(Request request, AsadMessage packet) {
    boolean found = false;
    int count = 1;
    for(Enumeration queries = responders.elements(); queries.hasMoreElements(); count++) {
      MessageDispatcher responder = (MessageDispatcher)queries.nextElement();
      found = responder.dispatch(request, packet);
      if(found) {
        break;
      }
    }
    if(!found) {
      MessageDispatcher responder = null;
      if(request.getEnabled()) {
        responder = new MessageDispatcher();
      } else {
        responder = new BoundDispatcher(request);
      }
      // The new dispatcher is kept even if it rejected the reply, after reporting E0_FatalDisp.
      if(!responder.dispatch(request, packet)) {
        reportMessage(Messages.getMessage("E0_FatalDisp"));
      }
      responders.addElement(responder);
    }

  }

  /**
   * 0 processes the bind reply, 25 reconnects, 13 retains the request, 12 clears the retained one
   * and 36 fetches a token; other statuses pass through with no action.
   */
  private int handleCommandType(BindRequest message) {
    int type = message.getStatus();
    if(type == 0) {
      processLoginResponse(message);
    } else if(type == 25) {
      type = reconnect(message);
    } else if(type == 13) {
      activeCommand = message;
    } else if(type == 12) { 
      clearActiveCommand();
    } else if(type == 36) {
      type = fetchToken(message);
    }
    return type;
  }

  private void clearWorker() {
    synchronized(workerLock) {
      worker = null;
      workerLock.notifyAll();
    }
  }

  /**
   * Single wait, released by clearWorker or any notify on workerLock; interrupts are swallowed.
   */
  private void waitForWorker() {
    synchronized(workerLock) {
      if(worker != null && worker.isAlive()) {
        try {
          workerLock.wait();
        } catch(InterruptedException ex) { }
      }
    }
  }

  private int reconnect(BindRequest message) {
    int protVer;
    // Reports a change from the current route type to the standard one at index 1.
    messageArgs[0] = Messages.getMessage(CONN_TYPE_KEYS[RoutedSocket.getEffectiveMode()]);
    messageArgs[1] = Messages.getMessage(CONN_TYPE_KEYS[1]);
    reportMessage(Messages.getMessage("I2_ConnChange", messageArgs));
    // The next connect uses route mode 1 and connectTimeout as its forced port.
    RoutedSocket.setRouteMode(1);
    RoutedSocket.setForcedPort(connectTimeout);
    connChangePending = true;
    // This probe is the request the reader thread ends its loop on, since connChangePending is
    // set.
    probeCommand = new BindRequest();
    sendCommand(probeCommand);
    // Set again because the reader thread clears it while handling the probe reply.
    connChangePending = true;
    protVer = getProbeStatus();
    // Status 0 or 1 means the old reader thread is ending, so a new one is started and the
    // original bind request is resent and processed again, which may recurse if it returns 25 once
    // more.
    if(protVer == 0 || protVer == 1) {
      // Reset the engine
      activeCommand = null;
      waitForWorker();
      // Set again so a failed connect on the forced port falls back once to the configured port.
      connChangePending = true;
      this.startWorker();
      waitForState();
      sendCommand(message);
      protVer = handleCommandType(message);
    }
    // Released on every path; the returned status is the probe's unless the resent bind replaced
    // it.
    releaseProbeCommand();
    return protVer;
  }

  /**
   * Returns 12 without any request when a fetch is already running, token auth is off or anything
   * fails, letting handleCommandType's caller treat it like a cleared bind.
   */
  private int fetchToken(BindRequest message) {
    int protVer = 12;
    if(tokenFetching) {
      return protVer;
    }

    if(!useTokenAuth) {
      return protVer;
    }

    try {
      // The token URL is the document root of serverUrl plus a fixed CGI path; the first response
      // line is the token.
      String urlBase = String.valueOf(UrlBuilder.docRootUrl(serverUrl));
      URL tokenUrl = new URL(urlBase.concat("cgi-bin/secure/ttawlogin.cgi/?gettoken"));
      URLConnection tokenConn = tokenUrl.openConnection();
      BufferedReader rd = new BufferedReader(new InputStreamReader(tokenConn.getInputStream()));
      String token;
      try {
        token = rd.readLine();
      } finally {
        rd.close();
      }
      releaseLoginCommand();
      // Marked connected so the login's sendCommand does not block in waitForState.
      connected = true;
      tokenFetching = true;
      // The token is passed as login's user argument, with empty password and domain.
      protVer = login(token, "", "");
    } catch(Throwable ex) {
    }
    // Cleared on every path, including after an exception.
    tokenFetching = false;
    return protVer;
  }

  public final boolean isReady() {
    // True only with a live connection, the connected flag and a state of INITIAL, CONNECTING,
    // CONNECTED or CLOSED.
    return (connection != null && connected && state != STATE_CLOSING &&
            state != STATE_LOGGED_IN && state != STATE_RELEASED &&
            state != STATE_FAILED);
  }

  public final void addListener(SessionListener listener) {
    listeners.addElement(listener);
  }

  public final void removeListener(SessionListener listener) {
    listeners.removeElement(listener);
  }

  private void connect() throws IOException {
    IOException ioexception = null;
    int tries = 0;
    // A new connection object per call; the port may be replaced by a forced port from
    // RoutedSocket.
    this.connection = new PacketConnection();
    int currentPort = RoutedSocket.applyForcedPort(this.port);
    messageArgs[0] = host;
    messageArgs[1] = Integer.toString(currentPort);
    messageArgs[3] = Integer.toString(MAX_RETRIES);
    do {
      try {
        connection.connect(host, currentPort, serverUrl, secure);
        reportMessage(Messages.getMessage("I2_ConnMade", messageArgs));
        return;
      } catch(final ConnectionException ex) {
        // ConnectionException is rethrown at once without retrying.
        throw ex;
      } catch(final IOException ex) {
        // After a failure on a forced port during a connection change, later attempts use the
        // configured port, which is also forced for future connects; the flag is cleared so this
        // happens once.
        if(connChangePending) {
          currentPort = port;
          messageArgs[1] = Integer.toString(currentPort);
          RoutedSocket.setForcedPort(currentPort);
          connChangePending = false;
        }
        ioexception = ex;
        tries++;
        if(tries <= MAX_RETRIES) {
          messageArgs[2] = Integer.toString(tries);
          reportMessage(Messages.getMessage("I4_ConnAttempt", messageArgs));
        }
        try {
          // Example: after the third failure tries is 3, so the sleep is 3000 + 3000 = 6000 ms.
          int delay = RETRY_DELAY_MS + (tries * 1000);
          Thread.sleep(delay);
        } catch(InterruptedException ie) { }
      }
    } while(tries <= MAX_RETRIES);
    // Reached after the eleventh failed attempt, carrying the last I/O error.
    throw ioexception;
  }

  private void markDisconnected() {
    // Under stateLock so waiters never see connected cleared with stale session data.
    synchronized(this.stateLock) {
      this.connected = false;
      this.sessionInfo.reset();
    }
  }

  /**
   * Order matters: waiters see the disconnect first, then dispatchers stop and pending requests
   * go, then the socket closes.
   */
  public synchronized void disconnect() throws IOException {
    markDisconnected();
    clearResponders();
    if(connection != null) {
      connection.close();
      connection = null;
    }
  }

  private void setState(int aState) {
    setStateWithError(aState, null);
  }

  /**
   * Notifies only on a real change; iterates a copy so listeners may add or remove listeners in
   * callbacks, and listener exceptions are swallowed.
   */
  private synchronized void setStateWithError(int aState, Exception anIOException) {
    if(aState != this.state) {
      int oldState = this.state;
      this.state = aState;
      for(Enumeration enumListeners = ((Vector)listeners.clone()).elements(); enumListeners.hasMoreElements();) {
        SessionListener li = (SessionListener)enumListeners.nextElement();
        try {
          switch(state) {
            default:
              break;
            case STATE_CONNECTED :
              li.onSessionStart(this);
              break;
            case STATE_LOGGED_IN :
            case STATE_RELEASED : 
              li.onSessionEnd(this);
              break;
            case STATE_FAILED : 
              li.onSessionError(this, anIOException);
              break;
            case STATE_CLOSED :
              li.onSessionClose(this);
              break;
            case STATE_CLOSING :
              li.onConnectionError(this, anIOException);
              break;
          }
          // SessionSizeListeners get the old and new state for every change, INITIAL and
          // CONNECTING included.
          if(li instanceof SessionSizeListener) {
            ((SessionSizeListener)li).onStateChanged(this, oldState, state);
          }
        } catch(Exception ex) { }
      }
    }
  }

  private void reportMessage(String message) {
    boolean handled = false;
    for(Enumeration enumListeners = this.listeners.elements();
        enumListeners.hasMoreElements();) {
      SessionListener listener = (SessionListener)enumListeners.nextElement();
      // Every listener is offered the message with the handled flag from earlier listeners; it is
      // logged only if none returns true.
      if(listener.onPrompt(this, message, handled)) {
        handled = true;
      }
    }
    if(!handled) {
      Messages.logLine(message);
    }
  }

  public AsadMessage buildRequest(int tid, int type) {
    AsadMessage envelope = new AsadMessage();
    // Protocol version 3 with only the response-expected flag set.
    envelope.setProtocolVersion(3);
    envelope.setFlagEncrypted((byte)0);
    envelope.setFlagCompressed((byte)0);
    envelope.setFlagResponseExpected((byte)1);
    envelope.setFlagExtendedErrorInfo((byte)0);
    envelope.setFlagReliableDelivery((byte)0);
    envelope.setFlagOperationProperties((byte)0);
    envelope.setFlagPrerequisiteMustSucceed((byte)0);
    envelope.setFlagOperationProperties((byte)0);
    envelope.setTransactionId(tid);
    envelope.setPrerequisiteTransactionId(0);
    envelope.setErrorCode(0);
    envelope.setLocale(0);
    AsadCommand command = new AsadCommand();
    command.setCommand(type);
    envelope.setCommand(command);

    // A type 0 request starts a new bind, so it goes with an empty actor list and clears the
    // stored context.
    if(type == 0) {
      requestContext = null;
    }
    AsadListPacket actors = this.requestContext;
    if(actors == null) {
      actors = new AsadListPacket(new AsadActor());
    }
    envelope.setActors(actors);
    envelope.setActorsLength(actors.size());
    envelope.setParam((TvPacket) null);
    envelope.setParamLength(0);
    return envelope;
  }

  /**
   * Registered before the write so a reply arriving at once can be matched; if the write throws,
   * the entry stays until disconnect clears it.
   */
  private void trackRequest(AsadMessage message, Request request) throws IOException {
    pendingRequests.put(new Integer(message.getTransactionId()), request);
    this.connection.writePacket(message);
  }

  /**
   * Synchronized so concurrent senders get distinct ids; the first is 1.
   */
  private synchronized int nextRequestId() {
    ++this.requestCounter;
    return this.requestCounter;
  }

  public void onRequestComplete(Request request) {
    // Client-info completion. With a retained bind and caching allowed, the reply is loaded and
    // the bind is resent on this connection, leaving connected false until that bind completes.
    // Otherwise the connection is marked connected, state goes to CONNECTING and waiters wake.
    if(request instanceof ClientInfoRequest) {
      if(activeCommand != null) {
        if(!dontCacheCred) {
          // Resend the retained bind request on the new connection.
          activeCommand.clearListeners();
          activeCommand.addListener(this);
          synchronized(stateLock) { 
            if(request.getStatus() == 0) {
              sessionInfo.load(request.getReply());
            }
          }
          if(request.getStatus() == 0) {
            dispatchCommand(activeCommand);
          } 
        } else {
          synchronized(stateLock) {
            if(request.getStatus() == 0) {
              this.connected = true;
              sessionInfo.load(request.getReply());
            }
          }
          if(request.getStatus() == 0) {
            setState(STATE_CONNECTING);
          }
          this.notifyStateChange();
        }
      } else {
        synchronized(stateLock) {
          if(request.getStatus() == 0) {
            this.connected = true;
            sessionInfo.load(request.getReply());
          }
        }
        if(request.getStatus() == 0) {
          this.setState(STATE_CONNECTING);
        }
        this.notifyStateChange();
      }
      // A failed negotiation reports its status, the supported versions and the server's
      // capabilities through E3_NegFailure and moves to FAILED.
      if(request.getStatus() != 0) {
        messageArgs[0] = Integer.toString(request.getStatus());
        messageArgs[1] = "1.1 1.2";
        messageArgs[2] = sessionInfo.getSetting("capabilities", "");
        String errMsg = Messages.getMessage("E3_NegFailure", messageArgs);
        Exception ex = new Exception(errMsg);
        setStateWithError(Transport.STATE_FAILED, ex);
      }
    } else if(request instanceof BindRequest) {
      // Bind completion processes the retained request, marks the connection ready and wakes
      // waiters; status 0 then moves to CLOSED, which listeners receive as onSessionClose.
      int type = handleCommandType(activeCommand);
      synchronized(stateLock) {
        this.connected = true;
        notifyStateChange();
      }
      activeCommand.clearListeners();
      if(type == 0) {
        this.setState(STATE_CLOSED);
      }
    }
  }

  public String getSessionToken() {
    String token = null;
    // Only status 17 carries a session token; otherwise null.
    if(activeCommand != null && activeCommand.getStatus() == 17) {
      token = extractToken(activeCommand);
    }
    return token;
  }

  // Returns the first value of the first attribute in a reply, or null.
  private String extractToken(Request response) {
    String service = null;
    Enumeration enumReply = response.getResults();
    if(enumReply != null && enumReply.hasMoreElements()) {
      AsadAttribute element = (AsadAttribute)enumReply.nextElement();
      // An attribute with no values gives null.
      if(element.getValuesLength() > 0) {
        Enumeration enumAttr = element.getValues().elements();
        AsadValueEntry nextEntry = null;
        if(enumAttr.hasMoreElements()) {
          nextEntry = (AsadValueEntry)enumAttr.nextElement();
          service = nextEntry.getValue().getString();
        }
      }
    }
    return service; 
  }

  /**
   * Waits on the instance monitor for up to waitTicks ms, or until notified when waitTicks is 0,
   * and returns the tag unchanged; notifyWaiters wakes it and ignores its code.
   */
  public synchronized String waitForMessage(String tag, long waitTicks) {
    String message = tag;
    try { 
      wait(waitTicks);
    } catch(Exception ex) { }
    return message;
  }

  public synchronized void notifyWaiters(String code) {
    notifyAll();
  }

  /**
   * The first call only marks paused and returns; a later call waits up to millis or until resume,
   * then marks paused again.
   */
  public void pause(int millis) {
    synchronized(pauseLock) {
      try {
        if(paused) {
          pauseLock.wait(millis);
        }
        paused = true;
      } catch(InterruptedException ex) { }
    }
  }

  public void resume() {
    synchronized(pauseLock) {
      paused = false;
      // Clears the flag and wakes a single pause waiter.
      pauseLock.notify();
    }
  }

  private void setWebtopSession(String webtopSession) {
    this.webtopSession = webtopSession;
  }
  
  public boolean sendProperties(Hashtable props, boolean override, boolean cache) {
    if(webtopSession  == null) {
      return false;
    }
    ObjectPath options = new ObjectPath(webtopSession, 1);
    int type = 0;
    // Pass 0 resends cachedProperties with option 4 when override is true and a cache exists; pass
    // 1 sends props with option 0 when cache is true, else 1.
    for(int pass = 0; pass < 2; pass++) {
      if(pass == 0 && !override) {
        continue;
      } else if(pass == 0 && override && (cachedProperties == null)) {
        continue;
      }
      OptionsRequest request = new OptionsRequest(options);
      Hashtable current = (pass == 0) ? cachedProperties : props;
      int count = 0;
      for(Enumeration enumKeys = current.keys(); enumKeys.hasMoreElements(); count++) {
        String key = (String)enumKeys.nextElement();
        String value = (String)current.get(key);
        AsadValueEntry attr = new AsadValueEntry();
        attr.setLocale(0);
        attr.setSyntaxAtom(1);
        attr.setValue(new StringValue(value));
        request.addValue(key, attr, true);
      } 
      // Empty tables send nothing and leave type as it was.
      if(count > 0) {
        request.setOption(pass == 0 ? 4 : cache ? 0 : 1);
        this.sendCommand(request);
        type = request.getStatus();
      }
    } 
    // Example: override true, no cache yet, props {a=b}, cache false: pass 0 is skipped, pass 1
    // sends option 1, then props becomes the cached set.
    if(!cache) {
      cachedProperties = props;
    }
    // True when the last request sent succeeded, or when nothing was sent.
    return type == 0;
  }

  public boolean sendProperties(Hashtable props, boolean override) {
    // Defaults to not caching, so props becomes the cached set.
    return sendProperties(props, override, false);
  }

  public boolean sendProperties(Hashtable props) {
    return sendProperties(props, true, false);
  }

  public String getDefaultPrinterInfo() {
    return defaultPrinterInfo;
  }

  private void setDefaultPrinterInfo(String info) {
    defaultPrinterInfo = info;
  }

  public String getExtendedPrinterInfo() {
    return extendedPrinterInfo;
  }

  private void setExtendedPrinterInfo(String info) {
    extendedPrinterInfo = info;
  }

}
