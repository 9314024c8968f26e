/*
 * Runs one client device session. A started thread first gets session parameters, from ASAD
 * through ServiceLauncher when autoLaunch is set, then opens a service socket through
 * AipProtocolThread. It wraps that socket in a ServerConnection with its own reader thread and
 * sends INIT. onPacket handles each incoming Packet by type: it replies with ACK, answers CONFIG
 * with the client config, or inflates DATA and passes it to the listener's onData. Outgoing data
 * goes through sendData, which deflates payloads above the server's threshold. The state, the
 * transport and the keep-alive timer are shared by the launch thread, the reader and the timer,
 * and every state change is reported to the listener.
 */
package com.lorranix.tta.client.tF;

import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.dialogs.AipProtocolThread;
import com.lorranix.tta.client.dialogs.LaunchException;
import com.lorranix.tta.client.dialogs.ServiceLauncher;
import com.lorranix.tta.client.dialogs.SessionContext;
import com.lorranix.tta.client.dialogs.SessionState;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;

import java.applet.Applet;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The CdeCallback methods are empty stubs here; state changes, configuration and data go to the
 * separate listener given to the constructor.
 */
public class CdeConnection implements CdeCallback, Runnable, TimerCallback {

    /**
     * Bit flags tested with & on Packet.getFlags(). ACK asks for a MSG_ACK reply. COMPRESSED marks
     * a deflated payload with a 2-byte length prefix. OFFSET says the offset field carries a
     * request offset in its upper 16 bits.
     */
    public static final byte FLAG_ACK = 0x01;
    public static final byte FLAG_COMPRESSED = 0x02;
    public static final byte FLAG_OFFSET = 0x04;
    public static final int MODE_NONE = 0;
    public static final int MODE_SYNC = 1;
    /**
     * Growth step for deflateBuffer, which starts at 16384 bytes and gains this much each time the
     * deflater still has output.
     */
    public static final int BUFFER_CHUNK_SIZE = 0x4000;

    /**
     * Used as an index into STATE_NAMES, so it must stay within 0..11 for the transition log in
     * applyState.
     */
    private int state = STATE_INIT;
    private boolean running = false;
    private CdeCallback listener;
    private ServerConnection transport;
    private Thread transportThread;
    /**
     * Set to 1 only when CONFIG byte 5 equals 1; sendData compresses only then.
     */
    private int serverCompression = 0;
    /**
     * Sent to the server as byte 5 of the CONFIG reply.
     */
    private int clientMode = MODE_SYNC;
    private int reserved = 0;
    /**
     * Payloads longer than this many bytes are deflated; CONFIG may replace the default of 256.
     */
    private int compressionThreshold = 256;
    private Socket socket;
    private Hashtable sessionParams;
    private String sessionId;
    private String webtopObjectName;

    /**
     * Reused across packets and only ever grown, to the uncompressed length announced by a
     * packet's 2-byte prefix.
     */
    private byte inflateBuffer[];
    private byte deflateBuffer[];

    private int deflateBufferSize;
    private int inflateBufferSize;
    private Inflater inflater;
    private Deflater deflater;

    /**
     * Threads currently in run()'s launch phase, each stored as both key and value; the table is
     * created on first use.
     */
    private Hashtable launchingThreads;
    private Transport launchTransport;

    private String sessionType;
    private SessionState launchConfig;
    private String host;
    private int asadPort = -1;
    private String serviceName;
    private Thread startThread;
    private String driveData[];
    /**
     * Keep-alive period taken from CONFIG and multiplied by 1000 when the timer is created; 0
     * means no timer.
     */
    private int keepAliveInterval;
    protected TimerThread keepAliveTimer;
    private boolean directConnect = false;
    private boolean autoLaunch = true;

    /**
     * Delegates with mode 0, no launch transport and directConnect false.
     */
    public CdeConnection(CdeCallback listener) {
		this(listener, 0, null, false);
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::CDE()");
    }

    /**
     * Keeps the listener that receives every callback, the transport handed to the launch helpers,
     * and the direct-connect choice for AipProtocolThread; transport stays null until run() has a
     * socket.
     */
    public CdeConnection(CdeCallback listener, int mode, Transport launchTransport, boolean directConnect) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::CDE()");

        this.listener = listener;
        transport = null;
        transportThread = null;
        this.launchTransport = launchTransport;
        this.directConnect = directConnect;
    }

    /**
     * Resets to STATE_INIT, which also notifies the listener; it returns true in every case.
     */
    public boolean initialise() throws SecurityException {

        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::initialise()");

        setState(CdeCallback.STATE_INIT);
        return true;
    }

    public void setSessionType(String sessionType) {

        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::setSessionType()");

        this.sessionType = sessionType;
        DebugLog.log(DebugLog.LEVEL_INFO, "CDE session type=" + sessionType);
    }

    public void setSessionTypeAlias(String sessionType) {
        setSessionType(sessionType);
    }

    /**
     * Expects the vector to alternate a UNC path String and an Integer type, so n elements give
     * n/2 entries. Each entry joins a fixed prefix, the type and the path with the separator
     * character; e.g. path P with type 2 gives prefix, sep, "2", sep, P. launchAsad sends these
     * entries as device data.
     */
    public void setDriveData(Vector drives) {
      DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::setDriveData()");

      final String sep = "\uE800";
      driveData = new String[drives.size()/2];
      int i=0;
      for (Enumeration e = drives.elements() ; e.hasMoreElements() ; i++) {
        String uncPath = (String )e.nextElement();
        Integer type = (Integer)e.nextElement();
        driveData[i] = new String("smb://dummy"+sep+type.toString()+sep+uncPath);
        DebugLog.log(DebugLog.LEVEL_INFO, "m_driveData["+i+"] = "+driveData[i]);
      }
    }

    public void setAutoLaunch(boolean autoLaunch) {
        this.autoLaunch = autoLaunch;
    }

    /**
     * Synchronized, so the read sees the value applyState last wrote under the same lock.
     */
    private synchronized int getState() {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::getState()");
        return state;
    }

    public void setState(int state) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::setState()");

        applyState(state, null);
    }

    /**
     * The new state is stored and reported while this object's lock is held, so listener callbacks
     * run inside the lock. STATE_ERROR closes the transport and returns early, skipping the
     * transition log. STATE_THREAD_GONE also closes the socket, after the listener has been told.
     */
    public synchronized void applyState(int state, Thread launchThread) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::setState()");

        switch (state) {
        case STATE_INIT :
            DebugLog.log(DebugLog.LEVEL_INFO, "CDE_INIT");
            break;

        case STATE_ERROR :
            DebugLog.log(DebugLog.LEVEL_CRITICAL, "Error lanching CPE - closing CDE");

            // On this path the socket itself stays open, unlike the STATE_THREAD_GONE cleanup
            // below.
            if (transport != null) {
                transport.close();
            }
            transportThread = null;
            transport = null;
            this.state = state;

            if (listener != null) {
                listener.onStateChanged(this.state, false, false);
            }
            return;

        default :
            break;
        }

        // Both the old and the new state must be valid STATE_NAMES indexes here.
        DebugLog.log(DebugLog.LEVEL_INFO, "CDE set from: "+STATE_NAMES[this.state]
                     +"to: "+STATE_NAMES[state]);
        this.state = state;
        if (listener != null) {
            listener.onStateChanged(this.state, false, false);
        }

        // Cleanup comes after the listener call, so the transport is still set while the listener
        // handles the change.
        if (this.state == STATE_THREAD_GONE) {
            DebugLog.log(DebugLog.LEVEL_INFO, "Closing CDE");

            if (transport != null) {
                transport.close();
            }
            transportThread = null;
            transport = null;

            // A failed socket close is only logged; the field is cleared either way.
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException ie) {
                    DebugLog.log(DebugLog.LEVEL_CRITICAL, "Error closing CDE socket "+ie);
                }
            }
            socket = null;

            DebugLog.log(DebugLog.LEVEL_INFO, "Closing CDE thread");
        }
    } // applyState()

    public synchronized void onStateChanged(int newState,
					    boolean socketClosed,
					    boolean userRequestedLogout) {
    }

    public Applet getApplet() { return null; }
    public void onConfigured() { }
    public void onData(byte readBuffer[], int offset) { }

    // ------------------------
    // CPE Launch start section
    // ------------------------

    public void run() {
        // Launch runs on this thread. The thread is registered while launching, and ASAD is
        // contacted only when autoLaunch is set. The AIPL session then yields the service socket.
        // Any LaunchException unregisters the thread and sets STATE_ERROR, ending run here.
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::run()");

        try {
            registerLaunchThread(Thread.currentThread());

            if (autoLaunch) {
                /* If normal launch - contact ASAD and get session params */
                launchAsad();
            }

            /* Use session params to launch applet session */
            Socket serviceSocket = launchAiplSession();

            unregisterLaunchThread(Thread.currentThread());
            this.socket = serviceSocket;
        }
        catch (LaunchException e) {
            unregisterLaunchThread(Thread.currentThread());
            DebugLog.log(DebugLog.LEVEL_CRITICAL, "launch CPE failed - ex: "+e);
            setState(CdeCallback.STATE_ERROR);
            return;
        }

        // A null socket from launchAiplSession leaves the state unchanged and starts no reader.
        if (this.socket != null) {
            transport = new ServerConnection(this.socket, this);

            /* Thread that runs the server connection */
            transportThread = new Thread(transport, (Thread.currentThread().getName())+"_connect");
            running = (transportThread != null);

            // INIT is written first, then the listener sees STATE_RUNNING, and only then does the
            // reader thread start taking server packets.
            if (running) {
                sendInit();               // Send first packet (INIT)
                DebugLog.log(DebugLog.LEVEL_INFO, "running");
                setState(CdeCallback.STATE_RUNNING);
                startReaderThread();
            }
        }
        else {
            DebugLog.log(DebugLog.LEVEL_INFO, "Exiting CDE - socket null");
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getWebtopName() {
        return webtopObjectName;
    }

    /**
     * Builds the request as a vector of name/value vectors. The session type is always included,
     * and the drive entries from setDriveData only when present. The launcher's response table
     * becomes sessionParams. A null response raises LaunchException, which run() turns into
     * STATE_ERROR.
     */
    protected void launchAsad() throws LaunchException {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::asadLaunch()");

        DebugLog.log(DebugLog.LEVEL_INFO, "create AsadServiceLaunch with sessionType: "+sessionType);
        // create ASAD service launcher object
        Vector reqValues = new Vector();
        Vector reqValue = new Vector();
        reqValue.addElement("scottaservicesessiontype");
        reqValue.addElement(sessionType);
        reqValues.addElement(reqValue);
        if (driveData != null) {
          reqValue = new Vector();
          reqValue.addElement("scottadevicerawdata");
          for (int i=0; i < driveData.length; i++) {
            reqValue.addElement(driveData[i]);
          }
          reqValues.addElement(reqValue);
        }

        // The listener must also implement SessionContext, or this cast throws ClassCastException.
        ServiceLauncher launcher = new ServiceLauncher((SessionContext )listener, reqValues, launchTransport);

        // Initiate protocol to get service parameters from ASAD
        launcher.setDoNotRedirect(false);
        launcher.launch(false);
        sessionParams = launcher.getResponseValues();
        if (sessionParams == null) {
            throw new LaunchException("m_dottSession null");
        }

        // Either value is null if the response lacks its key; both are only logged and exposed
        // through the getters.
        sessionId = (String)sessionParams.get("scottasessionid");
        webtopObjectName = (String)sessionParams.get("scottawebtopsessionname");
        DebugLog.log(DebugLog.LEVEL_INFO, "session id = "+sessionId+", webtop object name = "+webtopObjectName);
    }

    protected Socket launchAiplSession() throws LaunchException {

        // When launchAsad was skipped, setSessionParams must have been called before run(), or
        // these lookups throw NullPointerException.
        if (!autoLaunch) {
            sessionId = (String)sessionParams.get("scottasessionid");
            webtopObjectName = (String)sessionParams.get("scottawebtopsessionname");
            DebugLog.log(DebugLog.LEVEL_INFO, "session id = "+sessionId+", webtop object name = "+webtopObjectName);
        }

        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::aiplLaunch()");
        Socket directSocket = null;

        AipProtocolThread launchThread = new AipProtocolThread((SessionContext )listener, sessionParams, launchTransport);

        // Runs the AIP launch protocol with the directConnect choice, then takes the socket it
        // configured; run() handles a null result.
        launchThread.startAndWait(directConnect);

        directSocket = launchThread.configureSocket(true);

        return directSocket;
    }

    // Set session parameters
    public void setSessionParams(Hashtable sessionParams) {
        this.sessionParams = sessionParams;
    }

    private void registerLaunchThread(Thread t) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::intoLaunch()");

        // Null threads are ignored, and a thread already present is not added twice.
        if (t == null) {
            return;
        }

        if (launchingThreads == null) {
            launchingThreads = new Hashtable();
        }

        if (!launchingThreads.containsKey(t)) {
            launchingThreads.put(t, t);
        }
    }

    private void unregisterLaunchThread(Thread t) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::outOfLaunch()");
        if ((launchingThreads != null) && launchingThreads.containsKey(t)) {
            launchingThreads.remove(t);
        }
    }

    public void startCdeThread(int delay) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::startCPE()");

        // Runs run() on a new thread named after the calling thread plus "_CDE".
        String name = Thread.currentThread().getName()+"_CDE";
        startThread = new Thread(this, new String(name));
        startThread.start();
    }

    // ----------------------
    // CDE request processing
    //
    // Creates and writes new packets
    //
    // Processess incoming packets
    // ----------------------

    public synchronized void onPacket(Packet request) {
        // Any packet arriving in RESTART or CANCELLED returns the state to RUNNING first.
        // processRequest returns false only for MSG_BYE. That moves the state to THREAD_GONE,
        // which closes the transport and socket, and also clears running and cancels any
        // keep-alive timer. getState re-enters the lock this method already holds.
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::packetRead()");

        if (getState() == STATE_RESTART || getState() == STATE_CANCELLED) {
            setState(STATE_RUNNING);
        }

        /*
         * If the CDE received a "bye" AIPC message then go into thread gone state
         */
        if (!processRequest(request)) {
            DebugLog.log(DebugLog.LEVEL_INFO, "BYE (processReq rets false)");
            setState(CdeCallback.STATE_THREAD_GONE);
            running = false;
            if (keepAliveTimer != null) {
                keepAliveTimer.cancel();
            }
        }
    }

    private void startReaderThread() {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::startReaderThread()");

        // An OutOfMemoryError clears running and is rethrown; any other Throwable is logged and
        // only clears running.
        try {
            if (transportThread == null) { return; }

            transportThread.start();          // start reader
        }
        catch (OutOfMemoryError oome) {
            DebugLog.log(DebugLog.LEVEL_CRITICAL, "CDE.protocolRun: "+oome);
            running = false;
            throw oome;
        }
        catch (Throwable t) {
            DebugLog.log(DebugLog.LEVEL_CRITICAL, "CDE.protocolRun: "+t);
            t.printStackTrace();
            running = false;
            return;
        }
    }

    //----------------------------------
    //  Request handler : PRIVATE METHODS
    //----------------------------------

    private final boolean processRequest(Packet request) {
        // Stays false only for MSG_BYE; every other path returns true, so BYE is the only message
        // that ends the session through onPacket.
        boolean rc = false;

        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::processRequest()");
        DebugLog.log(DebugLog.LEVEL_INFO, "<- "+messageName(request.getType())+" flags="+ request.getFlags());

        // While closing, ignore incoming messages and only acknowledge them if requested
        if (getState() == STATE_THREAD_GONE) {
            DebugLog.log(DebugLog.LEVEL_INFO, "Got message while closing-ACK and ignore");

            // In THREAD_GONE the transport may already be null, so the ACK goes out only while it
            // still exists.
            if (((request.getFlags() & FLAG_ACK) == FLAG_ACK) && (transport != null)) {
                DebugLog.log(DebugLog.LEVEL_INFO, "-> AIPC_ACK");
                transport.write(new Packet(MSG_ACK));
            }

            return true;
        }

        switch (request.getType())
        {
        case MSG_ACK :
            rc = processAck(request);
            break;
        case MSG_NAK :
            rc = processNak(request);
            break;
        case MSG_CONFIG :
            rc = processConfig(request);
            break;
        case MSG_CALIBRATION :
            rc = processCalibration(request);
            break;
        // A server INIT is answered by sending INIT again after about 100 ms; an interrupt only
        // cuts the wait short.
        case MSG_INIT :
            // Resend INIT after a short pause
            try{Thread.sleep(100); } catch(InterruptedException ioe){}
            DebugLog.log(DebugLog.LEVEL_INFO, "Resending AIPC_INIT");
            sendInit();               // Send first packet (INIT)
            rc = true;
            break;
        case MSG_BYE :
            rc = false;
            break;
        // Connection notices are accepted with no reply and no listener call.
        case MSG_USER_CONNECTED :
        case MSG_USER_DISCONNECTED :
            rc = true;
            break;
        // Everything else, MSG_DATA and MSG_KEEPALIVE included, goes to processData, and rc is
        // true whatever it returns.
        default :
            processData(request);       // all other types are handled as data
            rc = true;
        }
        return rc;
    }

    private static String messageName(byte type) {
        // Types 0..10 map to their MSG_NAMES entry, e.g. 7 gives AIPC_DATA; negative types and 11
        // upward print as unknown(n).
        return (type >= 0 && type < MSG_NAMES.length) ? MSG_NAMES[type] : ("unknown(" + type + ")");
    }

    private boolean processConfig(Packet request) {
        // Byte 0 of CONFIG is a size field, bytes 1..4 the server version, byte 5 the compression
        // switch. The threshold (bytes 6..9) and keep-alive (bytes 10..13) are read only when both
        // the size field and the real data length cover them. Packets under 6 bytes are logged and
        // accepted with no reply.
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::processCONFIG()");

        int dataLength = request.getDataLength();
        if (dataLength < 6) {
            DebugLog.log(DebugLog.LEVEL_CRITICAL, "processCONFIG: packet too short ("+dataLength+")");
            return true;
        }

        int packetSize = request.readSignedByte(0);
        // Little-endian assembly, e.g. bytes 0x10 0x27 0x00 0x00 give 0x2710 = 10000.
        int serverVersion = request.readUnsignedByte(1) +
	                    (request.readUnsignedByte(2) << 8) +
	                    (request.readUnsignedByte(3) << 16) +
	                    (request.readUnsignedByte(4) << 24);
        serverCompression = (request.readSignedByte(5) == 1) ? 1 : 0;
        if (packetSize >= 9 && dataLength >= 10) {
            compressionThreshold = request.readUnsignedByte(6) +
    	                      (request.readUnsignedByte(7) << 8) +
    	                      (request.readUnsignedByte(8) << 16) +
    	                      (request.readUnsignedByte(9) << 24);
        }

        if (packetSize >= 13 && dataLength >= 14) {
            int keepAliveInterval = request.readUnsignedByte(10) +
    	                      (request.readUnsignedByte(11) << 8) +
    	                      (request.readUnsignedByte(12) << 16) +
    	                      (request.readUnsignedByte(13) << 24);
            setKeepAlive(keepAliveInterval);
            // A zero interval cancels any running keep-alive timer; a nonzero one is only stored
            // for setKeepAliveTimer.
            if (keepAliveInterval == 0) {
                unsetKeepAliveTimer();
            }
        }

        DebugLog.log(DebugLog.LEVEL_INFO, "processCONFIG serverVersion="+serverVersion
                    +" serverCompression="+serverCompression
                    +" compressionThreshold="+compressionThreshold
                    +" keepAlive="+keepAliveInterval);

        // respond with the client config
        byte[] data = new byte[6];
        // The reply's byte 0 is 5, the count of bytes after it, which matches the size test above
        // where 9 goes with a data length of 10. The client version follows little-endian, then
        // clientMode.
        int clientVersion = 0x66C77;

        data[0] = 5;
        data[1] = (byte)(clientVersion & 0xFF);
        data[2] = (byte)((clientVersion >> 8) & 0xFF);
        data[3] = (byte)((clientVersion >> 16) & 0xFF);
        data[4] = (byte)((clientVersion >> 24) & 0xFF);
        data[5] = (byte)clientMode;

        DebugLog.log(DebugLog.LEVEL_INFO, "-> AIPC_CONFIG");
        // The CONFIG reply goes out before any requested ACK, and the listener gets onConfigured
        // only after both writes.
        transport.write(new Packet(MSG_CONFIG, (byte)0, 1, data));

        if (((request.getFlags() & FLAG_ACK) == FLAG_ACK)) {
            DebugLog.log(DebugLog.LEVEL_INFO, "-> AIPC_ACK");
            transport.write(new Packet(MSG_ACK));
        }

        if (listener != null) {
            listener.onConfigured();
        }

        return true;
    }

    private boolean processData(Packet request) {
        // A compressed payload starts with the uncompressed length in 2 little-endian bytes,
        // followed by deflate data. That data is inflated into the shared inflateBuffer in one
        // call, and the inflater is reset after each packet so the next one starts a fresh stream.
        // An uncompressed payload reaches the listener as the packet's own array.
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::processDATA()");

        boolean compressed = false;
        int uncompressLen;
        int inLen = request.getDataLength();
        int outLen = inLen;

        // Is the packet compressed?
        if ((request.getFlags() & FLAG_COMPRESSED) == FLAG_COMPRESSED) {
            compressed = true;

            if (inflater == null) {
                inflater = new Inflater();
            }

            if (request.getDataLength() < 2) {
                DebugLog.log(DebugLog.LEVEL_CRITICAL, "processDATA: compressed packet too short ("+request.getDataLength()+")");
                return false;
            }

	        // Retrieve uncompressed length
	        byte[] lenBuffer = new byte[2];
            System.arraycopy(request.getData(), 0, lenBuffer, 0, 2);
	        // E.g. prefix bytes 0x00 0x05 give 0x0500 = 1280, so the buffer must hold at least
	        // 1280 bytes.
	        uncompressLen = (((int)lenBuffer[0])&0xFF) | ((((int)lenBuffer[1])&0xFF)<<8);
	        DebugLog.log(DebugLog.LEVEL_TRACE, "Uncompressed len = "+uncompressLen);


	        // If buffer is insufficient reallocate
	        if (inflateBuffer == null || inflateBufferSize < uncompressLen) {
                DebugLog.log(DebugLog.LEVEL_TRACE, "Stretching buffer ("+inflateBufferSize
                             +" -> "+uncompressLen+")");
	            inflateBufferSize = uncompressLen;
	            inflateBuffer = new byte[inflateBufferSize];
	        }

            byte[] data = new byte[request.getDataLength()-2];
            System.arraycopy(request.getData(), 2, data, 0, request.getDataLength()-2);
	        inflater.setInput(data);
            int savedOutLen = outLen;
            try {
                // outLen becomes the number of bytes actually inflated, which can be less than the
                // announced length; only that many reach the listener.
                outLen = inflater.inflate(inflateBuffer);
                inflater.reset();
            } catch (DataFormatException dfe) {
                DebugLog.log(DebugLog.LEVEL_CRITICAL, "processDATA: Inflate DataFormatException "+dfe);
                return false;
            }

            DebugLog.log(DebugLog.LEVEL_INFO, "Uncompress "+(outLen+Packet.HEADER_SIZE)+"<-"+(savedOutLen+Packet.HEADER_SIZE));
        }


        // The ACK goes out after a successful inflate but before the listener gets the data.
        if ((request.getFlags() & FLAG_ACK) == FLAG_ACK) {
            DebugLog.log(DebugLog.LEVEL_INFO, "-> AIPC_ACK");
            transport.write(new Packet(MSG_ACK));
        }

        if (listener != null) {
            int requestOffset = 0;
            if ((request.getFlags() & FLAG_OFFSET) == FLAG_OFFSET) {
                // The offset travels in the upper 16 bits, e.g. an offset field of 0x00030000
                // yields 3; sendData packs it the same way.
                requestOffset = (request.getOffset()>>16)&0xFFFF;
            }

            if (compressed) {
                // A fresh array of exactly outLen bytes, so the listener never holds the reused
                // inflateBuffer.
                byte[] data = new byte[outLen];
                System.arraycopy(inflateBuffer, 0, data, 0, outLen);
                listener.onData(data, requestOffset);
            }
            else {
                listener.onData(request.getData(), requestOffset);
            }
        }

        return true;
    }

    private boolean processAck(Packet request) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::processACK()");

        // Replies with ACK only when the incoming ACK itself asks for one.
        if (((request.getFlags() & FLAG_ACK) == FLAG_ACK)) {
            DebugLog.log(DebugLog.LEVEL_INFO, "-> AIPC_ACK");
            transport.write(new Packet(MSG_ACK));
        }

        return true;
    }

    private boolean processNak(Packet request) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::processNAK()");

        return true;
    }

    private boolean processCalibration(Packet request) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::processCALIBRATION()");

        // Calibration is acknowledged whatever its flags are.
        DebugLog.log(DebugLog.LEVEL_INFO, "-> AIPC_ACK");
        transport.write(new Packet(MSG_ACK));

        return true;
    }

    // Send data
    protected int sendData(byte[] data, int requestOffset)
                 throws IOException {
        // Wraps data in a DATA packet, deflating it when the server enabled compression and the
        // payload is longer than compressionThreshold, then writes it. Data over
        // Packet.MAX_LENGTH, any exception while packing or writing, and a write of 0 bytes all
        // become IOException. The result is the byte count from ServerConnection.write.
        Packet req = null;
        byte tempBuffer[];
        int offsetLen = 0;
        byte flags = 0;
        int bytesWritten = 0;

        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::sendData()");

        // Data must not exceed the maximum packet data length

        if (data.length > Packet.MAX_LENGTH) {
           throw new IOException("Packet too long: "+data.length+" > "+Packet.MAX_LENGTH);
        }

        // A nonzero offset sets FLAG_OFFSET and moves into the upper 16 bits, e.g. 3 becomes
        // 0x00030000; only its low 16 bits survive the shift.
        if (requestOffset != 0) {
            flags |= FLAG_OFFSET;
            offsetLen |= (requestOffset << 16);
        }

	    try {
    	    // Create packet
    	    req = new Packet(MSG_DATA, flags, offsetLen, data);

            if (req == null) {
                DebugLog.log(DebugLog.LEVEL_INFO, "reqjob packet is null");
            }

    	    // Compress the packet if necessary
    	    if ((serverCompression == 1) && (req.getDataLength() > compressionThreshold)) {

        		// Set up buffer if none is available, and initialize
        		// deflater
        		if (deflateBuffer == null) {
        		    deflateBufferSize = BUFFER_CHUNK_SIZE;
        		    deflateBuffer = new byte[deflateBufferSize];
        		}
        		if (deflater == null) {
        		    deflater = new Deflater();
        		}

        		deflater.setInput(req.getData(), 0, req.getDataLength());
        		deflater.finish();

        		// The first 2 bytes of deflateBuffer are kept for the little-endian original
        		// length, which is written after deflating.
        		int headerLen = 2;
        		int deflateLen;

        		// Do one deflate
        		deflateLen = deflater.deflate(deflateBuffer, headerLen, deflateBufferSize-headerLen);

                DebugLog.log(DebugLog.LEVEL_INFO, "m_Deflate.deflate returned deflateLen="+deflateLen);
    	            
        		/*
        		* Grow the buffer while the deflater has more output
        		*/
        		while (!deflater.finished()) {
        		    int compLen = 2+deflateLen;
        		    tempBuffer = new byte[compLen];
        		    System.arraycopy(deflateBuffer, 0, tempBuffer, 0, compLen);
        		    deflateBufferSize += BUFFER_CHUNK_SIZE;
        		    deflateBuffer = new byte[deflateBufferSize];
        		    System.arraycopy(tempBuffer, 0, deflateBuffer, 0, compLen);

        		    int newLen = deflater.deflate(deflateBuffer, compLen, deflateBufferSize-compLen);
        		    deflateLen += newLen;
                    DebugLog.log(DebugLog.LEVEL_INFO, "m_Deflate.deflate returned deflateLen="+newLen+"("+deflateLen+")");
        		}

                int originalSize = req.getDataLength();

        		// Create the new deflated packet
        		deflateBuffer[0] = (byte)(originalSize&0xFF);
        		deflateBuffer[1] = (byte)((originalSize >> 8)&0xFF);

        		// The offset and FLAG_OFFSET carry over from the uncompressed packet; only
        		// deflateLen+2 bytes of the buffer form the payload.
        		req = new Packet(MSG_DATA, (byte)(flags|FLAG_COMPRESSED), req.getOffset(),
                                 deflateBuffer, deflateLen+2);

        		// Reset deflater for next packet
        		deflater.reset();

                DebugLog.log(DebugLog.LEVEL_INFO, "Compress "+originalSize+"->"+(req.getDataLength()+Packet.HEADER_SIZE));
    	    }

            bytesWritten = transport.write(req);
	    }
	    catch (NullPointerException npe) {
            // A null transport, before run() sets it or after a close, surfaces here as
            // NullPointerException, and it is rethrown as IOException.
            DebugLog.assertTrue(false, npe.toString());
            throw new IOException(npe.toString());
	    }
        catch (Exception e) {
            DebugLog.assertTrue(false, e.toString());
            throw new IOException(e.toString());
        }    
        // write reports its own failure, and a closed connection, as 0 bytes written
        if (bytesWritten == 0) {
            throw new IOException("AIPC write failed");
        }
        return bytesWritten;
    }

    public int send(byte []data) throws IOException {
        return sendData(data, 0);
    }
    public int sendWithOffset(byte []data, int requestOffset) throws IOException {
        return sendData(data, requestOffset);
    }

    public void sendInit() {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::sendINIT()");

        // Does nothing before run() has created the transport or after it has been closed.
        if (transport != null) {
            DebugLog.log(DebugLog.LEVEL_INFO, "-> AIPC_INIT");
            transport.write(new Packet(MSG_INIT));
        }
    }

    public void sendBye() {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::sendBYE()");

        // Does nothing when there is no transport.
        if (transport != null) {
            DebugLog.log(DebugLog.LEVEL_INFO, "-> AIPC_BYE");
            transport.write(new Packet(MSG_BYE));
        }
    }

    public void sendKeepAlive() {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::sendKEEPALIVE()");

        // The local copy keeps a concurrent close, which nulls the field, from causing a
        // NullPointerException between the check and the write.
        ServerConnection conn = transport;
        if (conn != null) {
            DebugLog.log(DebugLog.LEVEL_INFO, "->AIPC_KEEPALIVE");
            conn.write(new Packet(MSG_KEEPALIVE));
        }
    }

    // ---------------------
    // CdeApplet set methods
    // ---------------------

    public void setHost(String host) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::setHost()");
        this.host = host;
    }

    public void setAsadPort(int asadPort) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::setAsadPort()");
        this.asadPort = asadPort;
    }

    public void setServiceName(String serviceName) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::setServiceName()");
        this.serviceName = serviceName;
    }

    public void setKeepAlive(int keepAliveInterval) {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::setKeepAlive()");
        // Only stores the interval; it takes effect when setKeepAliveTimer is called afterwards.
        this.keepAliveInterval = keepAliveInterval;
    }

    public void unsetKeepAliveTimer() {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::unsetKeepAliveTimer()");
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
    }

    public void setKeepAliveTimer() {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::setKeepAliveTimer() "+keepAliveInterval);
        // Interval 0 returns early and leaves any existing timer running. Otherwise the old timer
        // is cancelled before being replaced.
        if (keepAliveInterval == 0) {
            return;
        }
        unsetKeepAliveTimer();
        keepAliveTimer = new TimerThread(this, keepAliveInterval*1000, false);
    }

    public void closeServerConnection() {
        DebugLog.log(DebugLog.LEVEL_TRACE, "CDE::closeServerConnection()");

        // Closes and forgets the transport but leaves the state, socket and timer as they are,
        // unlike the STATE_THREAD_GONE cleanup.
        if (transport != null) {
            transport.close();
            transport=null;
        }
    }

    public void onTimerFired(TimerThread timer) {
        // Only the current keepAliveTimer triggers a keep-alive; a replaced timer that still fires
        // is ignored.
        if (timer == keepAliveTimer) {
            sendKeepAlive();
        }
    }

}
