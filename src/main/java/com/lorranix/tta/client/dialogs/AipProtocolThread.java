/*
 * Runs the client side of the AIP/L launch exchange on a worker thread while the calling thread
 * waits and polls for cancellation. startAndWait starts run on a new thread. run connects, sends a
 * logon packet, then reads framed packets and dispatches them by type to handlers that show
 * dialogs, status text or timeouts through the host, until an error packet (type 6) or an I/O
 * failure ends it. Credential requests open a dialog and send the entered name and password back
 * in one of two record formats. The two threads share the running, pendingFailure and
 * cancelRequested flags and the socket output, which exists only once connect has succeeded.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.q.packet.TvPacket;
import com.lorranix.tta.asad.AsadRecordBasic;
import com.lorranix.tta.asad.AsadRecordExtended;
import com.lorranix.tta.asad.AsadRecordPaired;
import com.lorranix.tta.asad.AsadRecordSimple;
import com.lorranix.tta.asad.BinaryValue;
import com.lorranix.tta.asad.ContentBlock;
import com.lorranix.tta.asad.CountedBlock;
import com.lorranix.tta.asad.EmptyBlock;
import com.lorranix.tta.asad.ExtendedHeader;
import com.lorranix.tta.asad.MagicBlock;
import com.lorranix.tta.asad.NameValue;
import com.lorranix.tta.asad.PageDescriptor;
import com.lorranix.tta.asad.RangeBlock;
import com.lorranix.tta.asad.StringValue;
import com.lorranix.tta.asad.TaggedBlock;
import com.lorranix.tta.client.applet.print.PropertyListener;
import com.lorranix.tta.client.applet3.AppletFrame;
import com.lorranix.tta.client.bootstrap.LaunchSettings;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;

public class AipProtocolThread implements Runnable {

    /**
     * Expected first four bytes of every incoming packet; readPacket compares each received byte
     * against this array in order.
     */
    protected static final byte[] HEADER_MAGIC = { 0x4C, 0x41, 0x49, 0x50 };
    protected final static int HEADER_MAGIC_LENGTH = HEADER_MAGIC.length;
    /**
     * Incoming header size: the four magic bytes plus eight more, of which indexes 10 and 11 hold
     * the payload length.
     */
    protected final static int HEADER_LENGTH = 12;

    /**
     * Logon flag values; sendLogon picks FLAG_ONE or FLAG_TWO from the server version, and
     * FLAG_NONE is not used in the shown code.
     */
    protected final static byte FLAG_NONE    = 0x00;
    protected final static byte FLAG_ONE    = 0x01;
    protected final static byte FLAG_TWO = 0x02;

   
    /**
     * Reused for every header read, so only the worker thread may call readPacket.
     */
    protected byte[] headerBuffer;
    /**
     * Captured from the host at construction; dialog results are written into this object.
     */
    protected SessionState session;
    protected SessionContext host;
    protected java.util.Hashtable sessionProperties;
    protected Socket socket;
    protected BufferedInputStream socketInput;
    protected BufferedOutputStream socketOutput;
    protected Thread workerThread;
    /**
     * Set by the worker thread in run and read by the waiting thread after its poll loop, hence
     * volatile.
     */
    protected volatile LaunchException pendingFailure;
    /**
     * True from just before the worker starts until run's finally block clears it; the poll loop
     * in startAndWait ends when it turns false.
     */
    protected volatile boolean running;
    protected Transport launchContext;
    /**
     * Set once the waiting thread has sent a cancel packet; handleError then reports a server
     * error as a user cancel instead of a launch failure.
     */
    protected volatile boolean cancelRequested;
    /**
     * Stored by startAndWait before the worker starts, so connect and launchManualLogin see the
     * value for this launch.
     */
    protected boolean traverseFirewall;
    private static boolean topLevelWindowEnabled = true;
    /**
     * Null when built through the three-argument constructor; when present, a manual-login request
     * is forwarded to it instead of opening the manual login applet.
     */
    private PropertyListener helper;


    public AipProtocolThread (SessionContext host, java.util.Hashtable sessionProperties, Transport launchContext, PropertyListener helper) {
        this.host = host;
        this.sessionProperties = sessionProperties;
        socket = null;
        socketInput = null;
        socketOutput = null;
        workerThread = null;
        pendingFailure = null;
        running = false;
        session = host.getSessionData();
        headerBuffer = new byte[HEADER_LENGTH];
        this.launchContext = launchContext;
        cancelRequested = false;
        traverseFirewall = false;
        this.helper = helper;
    }


    
    
    



    public AipProtocolThread (SessionContext host, java.util.Hashtable sessionProperties, Transport launchInfo) {
        this(host, sessionProperties, launchInfo, null);
    }

    
    
    

    public static void setTopLevelWindowEnabled(boolean enabled) {
        topLevelWindowEnabled = enabled;
    }



    public final Socket getSocket() { return socket; }

    
    
    
    /**
     * Requires connect to have run, since socket is dereferenced directly; a SocketException is
     * ignored and the socket is still returned.
     */
    public final Socket configureSocket(boolean noDelay) {
	try {
	    socket.setTcpNoDelay(noDelay);
	}
	catch(SocketException e) {}

	return(socket);
    }
    
    
    
    
    
    /**
     * Null until connect has opened the socket.
     */
    public final InputStream getInputStream() { return socketInput; }

    
    
    
    public final OutputStream getOutputStream() { return socketOutput; }

    
    
    
    
    public void start () throws LaunchException {
        startAndWait(false);
    }

    
    
    
    
    /**
     * Blocks the caller until run finishes, the user cancels, or a cancel goes unacknowledged. It
     * throws the worker's pendingFailure if one was recorded and returns normally only when the
     * worker ended without one.
     */
    public void startAndWait (boolean traverseFirewall) throws LaunchException {
	
	try {
	
	    this.traverseFirewall = traverseFirewall;
	    this.pendingFailure = null;

	    

	    workerThread = new Thread (this, "AIP component of application launch");
	    
			
	    // Countdown of remaining 100 ms polls after a cancel packet has been sent; zero means no
	    // cancel is in progress.
	    int active = 0;
	    running = true;
	    
	    workerThread.start();
	    
	    	    
	    while(running) {

		try {
		    
		    // Polls every 100 ms instead of joining the worker, so host cancellation can be
		    // noticed while the worker is blocked reading the socket.
		    Thread.currentThread().sleep(100);

		    
		    if(cancelRequested) {

			

			// After a cancel, waits up to 100 polls (about ten seconds) for the worker to stop.
			// Example: active starts at 100, the test makes it 99, 98 and so on, and the
			// acknowledgement text is reshown each time it reaches 90, 80 … 0. On the next poll 0
			// > 0 is false and the loop breaks with running still true.
			if(active-- > 0) {
			    

			    
			    if(active%10 == 0) {
				

				host.showMessage(16384,
						 Messages.getMessage("I0_CancelAck"));
			    }
			    
			    continue;
			} else {
			    
			    break;
			}
		    }
		    else {
			
			

			// The host marks a user cancel by putting the session into state FLAG_16384; this is
			// turned into a UserCancelException so the catch below sends the cancel packet.
			if(host.getSessionData().getState() == SessionState.FLAG_16384) {
			    
			    String cMsg = Messages.getMessage("E1_ThdCan");
								
			    throw(new UserCancelException(cMsg));
			}
		    }
		    
		}
		catch(InterruptedException ex2) {
		    
		    
		}
				
		catch(UserCancelException ex) {
		    
		    

		    cancelRequested = true;

		    host.showMessage(16384,
				     Messages.getMessage("I0_Cancelling"));

		    
		    try {
			
			

			// Packet type 7 with an empty body asks the server to end the launch. It is written
			// from this waiting thread, while the worker may be writing on the same output stream.
			sendPacket(7,
				   new EmptyBlock());
			
			active = 100;

		    } catch(IOException ex2) {
			
			
			// If the cancel packet cannot be sent, the original cancel exception is rethrown and
			// the countdown never starts.
			throw ex;
		    }
		}
	    }

	    
	    
	    
	    
	    
	    
	    
	    
	    // A recorded worker failure takes precedence. Otherwise, a still-running worker means the
	    // countdown expired without the server closing the exchange, so the worker is stopped and
	    // a no-acknowledgement cancel is reported.
	    if(pendingFailure != null) {
		throw(pendingFailure);
	    } else if(running) {
		workerThread.stop();
		throw(new UserCancelException
		      (Messages.getMessage("E0_NoCancelAck")));
	    }
	}
	finally {
	    running = false;
	    workerThread = null;
	}
    }

    
    
    
        
    /**
     * Worker body: a LaunchException from a single handler is stored in pendingFailure and reading
     * continues, so a later normal end still leaves that failure to be thrown by startAndWait.
     * Only a type 6 packet or an IOException, which includes EOF and a bad header from readPacket,
     * ends the loop.
     */
    public void run () {
        try {

	    boolean keepReading = true;

            connect();
            sendLogon();
	    
            while (keepReading) {
                try {
		    
                    MagicBlock mblock = readPacket();

                    

                    switch (mblock.getType()) {
		    // Type 3 carries a basic auth request whose reply uses the default-charset record
		    // format.
		    case 3:
			handleMessageDialogRequest(mblock);
			break;
			
		    case 4:
			handleStatusUpdate(mblock);
			break;
			
                    // Types 5 and 16 carry the same server parameter block.
                    case 5:
                    case 16:
			handleServerParams(mblock);
			break;
			
		    case 13:
			handleReset(mblock);
			break;
			
		    // Type 20 requests a dialog whose reply uses the UTF-8 record format.
		    case 20:
			handleAuthDialogRequest(mblock);
			break;
			
		    case 23:
			handleDialogRequest(mblock);
			break;
			
		    // Type 6 always ends reading; handleError throws only when the block reports a nonzero
		    // type.
		    case 6:
			

			keepReading = false;
			
			handleError(mblock);
			break;

		    // Unknown packet types are read in full and then ignored, so the stream stays aligned
		    // on packet boundaries.
		    default:
			

                    }
                } catch (LaunchException e) { pendingFailure = e; }
            }
            // Message type 8 with no text is sent to the host only after a clean type 6 end.
            host.showMessage(8, null);
        } catch (LaunchException e) { pendingFailure = e; }
	catch (IOException e) {
	    
	    // The exception class name is appended because some I/O exceptions carry a null or terse
	    // message.
	    pendingFailure = new LaunchException
	        (e.getMessage() + "[" + e.getClass().getName() + "]");
	}
	finally { running = false; }
    }

    
    
    
    /**
     * Builds and sends the type 1 logon packet from the session properties and the host's tier-2
     * user. The flag is FLAG_ONE only when a ready launch context reports a version below
     * 3.42.915, or no version at all. It is FLAG_TWO when the version is at least that, or when no
     * ready context exists.
     */
    private void sendLogon () throws IOException {
        
        ExtendedHeader hdr = new ExtendedHeader();
            
        hdr.setKind((byte) 0);
            
        if(launchContext != null && launchContext.isReady()) {
            

            String serverVersion = launchContext.getSessionInfo().getServerVersion();
            
            if((serverVersion != null) && 
               (compareVersions(serverVersion, "3.42.915") >= 0)) {
                hdr.setFlags(FLAG_TWO);
                

            }
            else {
                hdr.setFlags(FLAG_ONE);
                

            }
        }
	else {
            hdr.setFlags(FLAG_TWO);
                
	}
            
        NameValue header = new NameValue((String) sessionProperties.get("scottasessionid"));
        hdr.setSessionId(header);
            
        hdr.setCount(0);
            
        NameValue body = new NameValue(host.getSessionData().getTier2User());
        hdr.setTier2User(body);
            
        BinaryValue tags = new BinaryValue((String) sessionProperties.get("scottasessioncookie"));
        hdr.setCookie(tags);
            
        StringValue sessDns = new StringValue((String) sessionProperties.get("scottasessionexternaldnsname"));
        hdr.setFirst(sessDns);
        StringValue sessPeerDns = new StringValue((String) sessionProperties.get("scottasessionpeerdnsname"));
        hdr.setSecond(sessPeerDns);
	    
        // The third string field is always sent empty.
        StringValue sspiToken = new StringValue(new String(""));
        hdr.setThird(sspiToken);
             
        
            
        sendPacket(1, hdr);
    }

    /**
     * Compares dotted versions numerically field by field, treating a missing field as 0 and
     * ignoring anything after a field's leading digits. Example: "3.42" against "3.42.915"
     * compares 3=3, 42=42, then 0<915 and returns -1; "3.20.929b" equals "3.20.929".
     * StringTokenizer skips empty fields, so "3..4" reads as "3.4".
     */
    private static int compareVersions(String a, String b) {
        java.util.StringTokenizer ta = new java.util.StringTokenizer(a, ".");
        java.util.StringTokenizer tb = new java.util.StringTokenizer(b, ".");
        while (ta.hasMoreTokens() || tb.hasMoreTokens()) {
            int na = versionPart(ta);
            int nb = versionPart(tb);
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Parses the leading decimal digits of the next token; a token starting with a non-digit, or
     * an exhausted tokenizer, yields 0.
     */
    private static int versionPart(java.util.StringTokenizer t) {
        int n = 0;
        if (t.hasMoreTokens()) {
            String s = t.nextToken();
            for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
                n = n * 10 + (s.charAt(i) - '0');
            }
        }
        return n;
    }


    
    
    /**
     * Reads one complete packet: the magic bytes, the rest of the 12-byte header, then exactly the
     * payload length. Both block reads loop because read may return fewer bytes than asked.
     */
    private MagicBlock readPacket () throws IOException {

	boolean badHeader = false;

	// the magic bytes are read one at a time so that EOF is reported per byte
	for(int i = 0; i < HEADER_MAGIC_LENGTH; i++) {
	    int read = socketInput.read();
	    if(read == -1) {
		throw new IOException("EOF on AIP/L circuit, reading header byte " + i);
	    }
	    headerBuffer[i] = (byte) read;
	    // The mismatch is only recorded here so that all four bytes are consumed and shown in the
	    // error message.
	    if(headerBuffer[i] != HEADER_MAGIC[i]) {
		badHeader = true;
	    }
	}

	if(badHeader) {
	    throw new IOException("AIP/L Protocol bad Header: " + new String(headerBuffer, 0, headerBuffer.length));
	}

	int read;
	for(int offset = HEADER_MAGIC_LENGTH; offset < HEADER_LENGTH; offset += read) {
	    read = socketInput.read(headerBuffer, offset, HEADER_LENGTH - offset);
	    if(read < 0) {
		throw new IOException("EOF on AIP/L circuit, reading header");
	    }
	}

	// payload length is stored little-endian in the last two header bytes
	int packetLength = ((headerBuffer[11] & 0xff) << 8) | (headerBuffer[10] & 0xff);
	// Example: header bytes 10 and 11 of 0x34 and 0x12 give a payload of 0x1234 = 4660 bytes, so
	// the buffer is 4672 bytes including the copied header.
	packetLength += HEADER_LENGTH;

	byte[] packet = new byte[packetLength];
	System.arraycopy(headerBuffer, 0, packet, 0, HEADER_LENGTH);

	int count;
	for(int offset = HEADER_LENGTH; offset < packetLength; offset += count) {
	    count = socketInput.read(packet, offset, packetLength - offset);
	    if(count < 0) {
		throw new IOException("EOF on AIP/L circuit, reading packet body");
	    }
	}

	TvPacket raw = new TvPacket(packet);
	return new MagicBlock(raw);
    }
    

    
    
    /**
     * Handles type 23 requests: optional message and title override the defaults only when their
     * flags are 1. Format code 2 makes the reply use the UTF-8 record.
     */
    private void handleDialogRequest(MagicBlock mblock)
        throws LaunchException, IOException
    {
        
        

        PageDescriptor body = new PageDescriptor(mblock.getInner());
        
        short code = body.getId();
        
        Object[] msgInserts = new Object[1];
        

        // The header string serves both as the single message insert and as the title override
        // passed on.
        msgInserts[0] = body.getHeader().getString();

        boolean passwordAged = false;

        // Flag bit 3 set to 1 marks the password as aged for the dialog.
        if(body.getFlagBit3() == 1) {
            passwordAged = true;
        }

        String hint = 
            body.getSection2().getString();

        String inputLabel =
            body.getSection1().getString();

        
        


        String titleOverride =
            body.getHeader().getString();


        
        

        byte category =
            body.getCategory();


        String message = null;

        if(body.getSection3Flag() == 1) {
            message = body.getSection3().getString();
        }
        
        String title = Messages.getMessage("I0_TtlDialog");

        if(body.getSection4Flag() == 1) {
            title = body.getSection4().getString();
        }

        
        showAuthDialog(code,
                       inputLabel,
                       titleOverride,
                       msgInserts,
                       2,
                       passwordAged,
                       hint,
                       category,
                       body.getPriority() == 1,
                       body.getSecondButtonEnabled() == 1,
                       message,
                       title);

    }

    
    
    /**
     * Handles type 20 requests with format code 1, so a confirmed dialog is answered with the
     * UTF-8 type 21 record; priority and second button are always enabled here.
     */
    private void handleAuthDialogRequest(MagicBlock mblock)
        throws LaunchException, IOException
    {
        
        

        AsadRecordPaired body = new AsadRecordPaired(mblock.getInner());

        short code = body.getCode();
        
        Object[] msgInserts = new Object[1];

        msgInserts[0] = body.getFirstBlock().getString();

        boolean passwordAged = false;

        if(body.getFlag2() == 1) {
            passwordAged = true;
        }

        String hint = body.getThirdBlock().getString();

        showAuthDialog(code,
                       body.getSecondBlock().getString(),
                       body.getFirstBlock().getString(),
                       msgInserts,
                       1,
                       passwordAged,
                       hint,
                       body.getFlag(),
                       true,
                       true,
                       null,
                       Messages.getMessage("I0_TtlDialog"));
    }

    
	
    /**
     * Handles type 3 requests with format code 0, so the reply is the default-charset type 2
     * record; no hint is given and the password is never marked aged.
     */
    private void
        handleMessageDialogRequest(MagicBlock mblock)
        throws LaunchException, IOException
    {
        boolean passwordAged = false;

        String hint = null;

	AsadRecordBasic body = new AsadRecordBasic(mblock.getInner());
	short code = body.getCode();
        Object[] msgInserts = new Object[1];
	msgInserts[0] = body.getFirstBlock().getString();
	
        showAuthDialog(code,
                       body.getSecondBlock().getString(),
                       body.getFirstBlock().getString(),
                       msgInserts,
                       0,
                       passwordAged,
                       hint,
                       body.getFlag(),
                       true,
                       true,
                       null,
                       Messages.getMessage("I0_TtlDialog"));
    }

    
    
    
    

    /**
     * Sets the save-password UI state, shows a modal dialog chosen by code, and on confirmation
     * stores the user name, password and domain in the session and sends the reply. The dialog is
     * released in every case, including when an exception is thrown.
     */
    private void showAuthDialog (short code,
				 String inputLabel,
                                 String titleOverride,
                                 Object[] msgInserts,
                                 int formatCode,
                                 boolean passwordAged,
                                 String hint,
                                 byte category,
                                 boolean priority,
                                 boolean secondButtonEnabled,
                                 String message,
                                 String messageTitle)
        throws LaunchException, IOException
    {
        AbstractCredentialDialog dlg = null;
        LaunchSettings launchSettings = null;
        String serverVersion = null;
	    
        

        // serverVersion can only be non-null when launchSettings is, which keeps the version-gated
        // put below from dereferencing null.
        if(launchContext != null && launchContext.isReady()) {
            launchSettings = launchContext.getSessionInfo();
            serverVersion = launchSettings.getServerVersion();            
        }

        if(launchSettings != null) {
	    // Bit 0 of category selects the checkbox's initial state. Example: category 3 gives
	    // "checked", and with a server at 3.20.929 or later, "disabled" because 3 is not below 2.
	    if ((category & 1) == 1) {
		launchSettings.put("savepassworduiinitialstate", "checked");
	    }
	    else {
	        launchSettings.put("savepassworduiinitialstate", "unchecked");
	    }
        }
        
        if(serverVersion != null && 
           (compareVersions(serverVersion, "3.20.929") >= 0)) {
            // category is a signed byte, so negative values also count as below 2 and leave the
            // option enabled.
            if (category < 2) {
		launchSettings.put("savepassworduiactivestate", "enabled");
            }
            else {
		launchSettings.put("savepassworduiactivestate", "disabled");
            }
        }

        // May be null; each dialog branch invokes it reflectively and ignores any failure before
        // opening a window.
        Method enPrMethod = AwtHelper.getEnablePrivilegeMethod();


        try {
            switch(code) {
		
            // Code 1 is an ordinary credentials prompt prefilled with the session password; the
            // launch context is passed only when no helper is set.
            case 1:
		
                host.showMessage(4,
                                 Messages.getMessage("E1_ThdAuth", msgInserts));
                
                if(enPrMethod != null) {
				    
                    try {
                        enPrMethod.invoke(null,
                                          new Object[]{"UniversalTopLevelWindow"});
                    }
					
                    
                    
                    catch (Exception ex) {
                    }
                }
		
                dlg = new CredentialsDialog
                    (AwtHelper.getFrameSafe(host.getParentFrame()),
                     host.getCodeBase(),
                     inputLabel,
                     session.getSessionPassword(),
                     message != null ?
                     message :
                     Messages.getMessage("I1_LblThdTitle", msgInserts),
                     (helper == null ? this.launchContext : null),
                     AwtHelper.isRestrictedPlatform(),
                     true,
                     passwordAged,
                     hint,
                     priority,
                     secondButtonEnabled,
                     messageTitle);

		host.startSession(dlg);
				
                break;
	    // Code 2 is the aged-password prompt; only for this code do the reply builders include the
	    // new password.
	    case 2:
			
		host.showMessage(4,
				 Messages.getMessage("E1_AgedPwd", msgInserts));
			
		
				
		if(enPrMethod != null) {

		    try {
			enPrMethod.invoke(null,
					  new Object[]{"UniversalTopLevelWindow"});
		    }
		    catch (Exception ex) {
			
		    }
		}

		
		dlg = new PasswordAgedDialog
		    (AwtHelper.getFrameSafe(host.getParentFrame()),
		     host.getCodeBase(),
		     inputLabel,
		     session.getSessionPassword(),
		     message != null ?
		     message :
		     Messages.getMessage("I1_LblAgedThdTitle", msgInserts),
		     launchContext,
		     AwtHelper.isRestrictedPlatform(),
		     true,
		     null,
		     false,
		     null,
		     null,
		     messageTitle);

		host.startSession(dlg);
		
		break;
		
	    // Code 3: without a helper the manual login applet is launched and awaited first. With a
	    // helper, the helper is notified with the stored request id and the dialog gets no launch
	    // context.
	    case 3:
		
		

		{
		    Transport lConInfo = this.launchContext;
		    
		    if(helper == null) {
			launchManualLogin(titleOverride, inputLabel);
		    }
		    else {
			String id = (String) sessionProperties.get("helperrequestid");
			helper.onPropertyRequested(id);
			lConInfo = null;
		    }
	
		    if(enPrMethod != null) {
			
			try {
			    enPrMethod.invoke(null,
					      new Object[]{"UniversalTopLevelWindow"});
			}
			
			
			
			catch (Exception ex) {
			    
			}
		    }
		    
		    dlg = new CredentialsDialog
			(AwtHelper.getFrameSafe(host.getParentFrame()),
			 host.getCodeBase(),
			 inputLabel,
			 null,
			 message != null ?
			 message :
			 Messages.getMessage("I1_LblThdTitle", msgInserts),
			 lConInfo,
			 AwtHelper.isRestrictedPlatform(),
			 true,
			 passwordAged,
			 hint,
			 priority,
			 secondButtonEnabled,
			 messageTitle);
		    
		    host.startSession(dlg);
		}
		break;
		
	    // Any other code aborts the request with a LaunchException, which run records in
	    // pendingFailure before reading on.
	    default:
		
		throw new LaunchException("AIP/L auth request: unknown type: " +
					  code);
            }
	    
            if(dlg != null) {
                // A result of 1 means the user confirmed; any other result is treated as a cancel
                // and ends this request with a UserCancelException.
                if(dlg.getResult() == 1) {
                    
                    session.setTier3User(dlg.getUserName());
                    
                    
                    
		    
                    
                    session.setSessionPassword(dlg.getPassword());
                    
                    
                    
		    
		    
		    
                    
                    if(dlg instanceof CredentialsDialog) {
                        
                        
                        
			
			// The domain entered in a credentials dialog is stored through setLoginScript.
			session.setLoginScript(((CredentialsDialog) dlg).getDomain());
                    }
		    
                    
                    
                    
                    
                    
                    
                    
                    
                    // Format code 0 selects the default-charset record; codes 1 and 2 select the
                    // UTF-8 record, which also carries the domain.
                    if(formatCode == 0) {
			
                        sendAuthResponse(code, dlg);
                    }
		    else {
			
			
			
			sendAuthResponseUtf8(code, dlg);
		    }
                }
                else {
                    String cMsg = Messages.getMessage("E1_ThdCan", msgInserts);
                    host.showMessage(16384, cMsg);
                    throw new UserCancelException(cMsg);
                }
            }
	}
	finally {
	    
	    
	    
            if(dlg != null) {
                dlg.release();
            }
        }
    }


    
    
    
    
    /**
     * Sends packet type 2. Null user names or passwords become empty fields, and passwords are
     * encoded with the platform default charset before TextUtil.xorBytes.
     */
    private void sendAuthResponse (short code, AbstractCredentialDialog dlg)
        throws LaunchException, IOException
    {
        AsadRecordSimple ar = new AsadRecordSimple();

        ar.setCode(code);

	if(dlg.getUserName() != null) {
	    ar.setFirstBlock(new NameValue(dlg.getUserName()));
	}
	else {
	    ar.setFirstBlock(new NameValue(""));
	}

	
	if(dlg.getPassword() != null) {
	    byte[] xord = TextUtil.xorBytes(dlg.getPassword().getBytes());
	    
	    ar.setSecondBlock(new StringValue(new BinaryValue(xord)));
	}
	else {
	    ar.setSecondBlock(new StringValue(""));
	}

        if(dlg.isSaveChecked()) {
            ar.setFlag((byte) 1);
        }
        else {
            ar.setFlag((byte) 0);
        }
	
	// The new password is included only for an aged-password request (code 2); otherwise the third
	// field is empty.
	if((dlg.getNewPassword() != null) && (code == 2)) {
	    byte[] xord2 = TextUtil.xorBytes(dlg.getNewPassword().getBytes());
	    
	    ar.setThirdBlock(new StringValue(new BinaryValue(xord2)));
	}
	else {
	    ar.setThirdBlock(new StringValue(""));
	}
        
	
	

        sendPacket(2, ar);
    }

    
    
    
    /**
     * Same fields as sendAuthResponse but with passwords encoded as UTF-8, plus a fourth domain
     * field for credentials dialogs, sent as packet type 21. The fourth field is not set for other
     * dialog types.
     */
    private void
        sendAuthResponseUtf8 (short code,
			      AbstractCredentialDialog dlg) 
        throws LaunchException, IOException
    {
	AsadRecordExtended ar = new AsadRecordExtended();
        
        ar.setCode(code);

	
	if(dlg.getUserName() != null) {
	    ar.setFirstBlock(new NameValue(dlg.getUserName()));
	}
	else {
	    ar.setFirstBlock(new NameValue(""));
	}

	
	if(dlg.getPassword() != null) {
	    byte[] xord = TextUtil.xorBytes(dlg.getPassword().getBytes("UTF8"));
	    ar.setSecondBlock(new StringValue(new BinaryValue(xord)));
	}
	else {
	    ar.setSecondBlock(new StringValue(""));
	}
	
        if(dlg.isSaveChecked()) {
            ar.setFlag((byte) 1);
        }
        else {
            ar.setFlag((byte) 0);
        }
	
	if((dlg.getNewPassword() != null) &&
	   (code == 2)) {
	    byte[] xord3 = TextUtil.xorBytes(dlg.getNewPassword().getBytes("UTF8"));
	    
	    ar.setThirdBlock(new StringValue(new BinaryValue(xord3)));
	}
	else {
	    ar.setThirdBlock(new StringValue(""));
	}
        
        
        if(dlg instanceof CredentialsDialog) {
            
            
            
            
            if(((CredentialsDialog) dlg).getDomain() != null) {
                ar.setFourthBlock(new NameValue(((CredentialsDialog) dlg).getDomain()));
            }
            else {
                ar.setFourthBlock(new NameValue(""));
            }
            
        }
	
	
	

        sendPacket(21, ar);
    }
    

    
    
    /**
     * Handles type 4 by showing the payload text under the session's current state as the message
     * type; the kind value is read and discarded.
     */
    private void handleStatusUpdate (MagicBlock mb)
        throws LaunchException, IOException 
    {
        
        TaggedBlock body = new TaggedBlock(mb.getInner());

        body.getKind();
        
        String msg = body.getPayload().getString();

        host.showMessage(session.getState(), msg);
    }

    
    
    
    
    /**
     * Handles types 5 and 16 by passing title, message, timeout and progress settings to the host.
     * The timeout arrives in seconds and is converted to milliseconds, so 30 becomes 30000. Layout
     * 2 maps to 0 and every other layout value to 1.
     */
    private void handleServerParams (MagicBlock mb)
        throws LaunchException, IOException
    {
        RangeBlock body = new RangeBlock(mb.getInner());

        
        
        
        
        
        
        host.configure(body.getTitle().getString(), 4,
		       body.getMessage().getString(), body.getTimeout() * 1000,
		       (body.getLayout() == 2 ? 0 : 1), body.getProgressPanel(), body.getProgressText());
    }

    
    
    
    
    /**
     * Handles type 13: the body is parsed only to construct the block, then the host's timer is
     * removed.
     */
    private void handleReset (MagicBlock mb)
        throws LaunchException, IOException
    {
        new ContentBlock(mb.getInner());

        

         host.removeTimer();
    }

    
    
    
    /**
     * Handles type 6: a type of 0 is a normal end and returns quietly. Any other type raises the
     * server's message, or a default text when it is null, as a cancel if one was requested and as
     * a launch failure otherwise.
     */
    private void handleError (MagicBlock mb)
        throws LaunchException
    {
        CountedBlock body = new CountedBlock(mb.getInner());
	
        if(body.getType() != 0) {
	    


            String message = body.getPayload().getString();

            if (message == null) { message = Messages.getMessage("W0_NoMsg"); }
            if(cancelRequested) {
                throw new UserCancelException(message);
            }
            else {
                throw new LaunchException(message);
            }
	}
    }

    
    
    
    
    




    
    protected final void handleServerNotice (String notice) { /* empty */ }

    
    
    
    
    
    /**
     * Opens the socket to the session's external DNS name and port, trying openSocket with true
     * first and retrying with false if that throws an IOException. Any exception, including one
     * from the retry, is wrapped into a LaunchException carrying the class name.
     */
    protected void connect() throws LaunchException {

        Method enPrMethod = AwtHelper.getEnablePrivilegeMethod();

	try {
	    if(enPrMethod != null) {
		
		try {
		    enPrMethod.invoke(null, new Object[]{"UniversalConnect"});
		}
		
		
		catch (Exception ex) {
		    
		}
	    }

	    String externalDNSName = (String) sessionProperties.get("scottasessionexternaldnsname");

	    // A missing or non-numeric port leaves -1, which is passed on to openSocket unchanged.
	    int sessionPort = -1;
	    
	    try {
		sessionPort = Integer.parseInt((String) sessionProperties.get("scottasessionport"));
	    }
	    catch(NumberFormatException ex) {}
	    
	    
	    try {
		socket = RoutedSocket.openSocket(externalDNSName, sessionPort, true, host.getCodeBase(), traverseFirewall);
		
		socketInput = new BufferedInputStream(socket.getInputStream());
		socketOutput = new BufferedOutputStream(socket.getOutputStream());
	    }
	    catch(IOException ex) {
		
		socket = RoutedSocket.openSocket(externalDNSName, sessionPort, false, host.getCodeBase(), traverseFirewall);
		
		socketInput = new BufferedInputStream(socket.getInputStream());
		socketOutput = new BufferedOutputStream(socket.getOutputStream());
	    }
	}
	catch (Exception x) {
	    throw new LaunchException
		(x.getMessage() + "[" + x.getClass().getName() + "]");
	}
    }

    
    
    
    
    /**
     * Frames a payload in a MagicBlock whose type and payload length are cast to short, then
     * writes and flushes it. It is called by the worker for logon and auth replies and by the
     * waiting thread for the cancel packet.
     */
    protected void sendPacket (int mblockMajor, TvPacket actualPacket)
	throws IOException
    {
	MagicBlock mb = new MagicBlock();

	mb.setType((short) mblockMajor);
	mb.setPayloadLength((short) actualPacket.sizeInBytes());

	mb.setInner(actualPacket);

	// The returned size is discarded; the call is made before getData reads the framed bytes.
	mb.sizeInBytes();

        socketOutput.write(mb.getData());
        socketOutput.flush();
    }

    
    
    
    /**
     * Launches the manual login applet in a 640×480 frame with properties keyed in lower case, and
     * blocks until waitForApplet returns. Both port entries use RoutedSocket's connected port, and
     * proxy settings are added only when the host is a LoginApplet.
     */
    private void launchManualLogin(String hosts, String username) {

	java.util.Hashtable aprops = new java.util.Hashtable();


	
	aprops.put("Resumable".toLowerCase(), "never");
	aprops.put("ASADPort".toLowerCase(), 
			Integer.toString(RoutedSocket.getConnectedPort()));
	aprops.put("StdPort".toLowerCase(), 
			Integer.toString(RoutedSocket.getConnectedPort()));
	aprops.put("scottalaunchspecial".toLowerCase(), "manuallogin");
	aprops.put("Objectxfn".toLowerCase(), Messages.getMessage("I0_AgedPasswordAppName"));
	aprops.put("scottahosts".toLowerCase(), hosts);
	aprops.put("scottasessionusername".toLowerCase(),
		   username);

	String proxyServer = null;
	String proxyFrame = null;

	
	if(host instanceof LoginApplet) {
	    LoginApplet login = (LoginApplet) host;
	    
	    proxyServer = LoginApplet.getProxyServer();
	    proxyFrame = ((LoginApplet) host).getProxyFrame();
	}

	
	if(proxyServer != null) {
	    aprops.put("ProxyServer".toLowerCase(), proxyServer);
	}

	if(proxyFrame != null) {
	    aprops.put("ProxyFrame".toLowerCase(), proxyFrame);
	}

	aprops.put("TRAVERSE_FIREWALL".toLowerCase(), String.valueOf(traverseFirewall));
	
	
	// ServerDNS is forwarded only when the host supplies it.
	String serverDNS = host.getParameter2("ServerDNS");
	
	if(serverDNS != null) {
	    aprops.put("ServerDNS".toLowerCase(), serverDNS);
	}

	String title = Messages.getMessage("I1_ManualLoginTitle", new Object[] {hosts});
	
	
	AppletFrame frame = new AppletFrame();		    
				
	frame.launch(null, "com.lorranix.tta.client.gF.a", title, aprops, 640, 480, false, host.getCodeBase());
	frame.waitForApplet();
    }
}
