/*
 * Runs an SSLv3/TLS-style client or server handshake over this socket, or over a connected socket
 * passed in, and then carries application data in protected records. Outgoing handshake messages
 * are added to two running digests and queued in a byte buffer until flushPendingHandshake sends
 * the batch, while every record goes out through sendRecord, which counts it in the write
 * sequence. Incoming records are read by readRecord and copied into one of four pipe streams by
 * content type; the handshake, alert and change-cipher-spec readers take from those pipes, and
 * callers get the application-data pipe from getInputStream. All per-connection state lives in the
 * SessionState2 that startHandshake creates, so sendRecord refuses writes until a handshake has
 * started. Failures call abort, which evicts the session, destroys its state and closes the
 * socket.
 */
package app.tls;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import app.PushbackStream;
import app.TlsUtils;

public class TlsSocket extends Socket
{
    /**
     * Per-connection session state; null until startHandshake runs, and getInputStream,
     * getOutputStream and closeConnection fall back to the raw socket while it is null.
     */
    SessionState2 state;
    /**
     * Parameters from a constructor, handed to startHandshake; after that the code reads
     * state.params instead.
     */
    private SecurityParameters options;

    /**
     * Buffered raw input, wrapped so isSslv2Hello can peek at the first byte and push it back
     * before the hello is decoded.
     */
    private PushbackStream recordInput;
    /**
     * Buffered raw output; sendRecord flushes it after every record, so nothing waits in the
     * buffer.
     */
    private OutputStream recordOutput;
    /**
     * Collects encoded handshake messages during a handshake so a whole flight goes out together;
     * it is null outside a handshake, and sendHandshakeMessage then sends each message as its own
     * record.
     */
    private ByteArrayOutputStream pendingHandshake;
    /**
     * Each pipe receives the payloads of one record content type from readRecord, and the code
     * that handles that type reads from it.
     */
    private PipeInputStream changeCipherSpecStream;
    private PipeInputStream alertStream;
    private PipeInputStream handshakeStream;
    /**
     * Application-data pipe, which getInputStream returns to callers once state exists.
     */
    private PipeInputStream appDataStream;
    // Socket info
    private Socket underlying = null;
    /**
     * Cached by getRawInputStream on first use, taken from the wrapped socket when there is one,
     * otherwise from this socket itself.
     */
    private InputStream rawInput;
    /**
     * Cached by getRawOutputStream in the same way as rawInput.
     */
    private OutputStream rawOutput;

    /**
     * Connects to host and port with default parameters and runs the client handshake before
     * returning.
     */
    public TlsSocket(String host, int port) throws UnknownHostException, IOException
    {
        this(host, port, new SecurityParameters());
    }

    /**
     * As above, but with caller-supplied parameters.
     */
    public TlsSocket(String host, int port, SecurityParameters params) throws UnknownHostException, IOException
    {
        this(host, port, params, true);
    }

    /**
     * Connects through the superclass and, if performHandshake is true, handshakes as a client at
     * once; with false, the caller must later call performClientHandshake or
     * performAcceptHandshake.
     */
    public TlsSocket(String host, int port, SecurityParameters params, boolean performHandshake) throws UnknownHostException, IOException
    {
        super(host, port);
        // Must be set before performClientHandshake, which throws when options is null.
        this.options = params;
        // Perform the handshake right now unless the caller defers it.
        if (performHandshake)
            performClientHandshake();
    }

    /**
     * Connects to an address with default parameters and handshakes as a client.
     */
    public TlsSocket(InetAddress address, int port) throws IOException
    {
        this(address, port, new SecurityParameters());
    }

    public TlsSocket(InetAddress address, int port, SecurityParameters params) throws IOException
    {
        this(address, port, params, true);
    }

    /**
     * Address-based form of the deferred-handshake constructor; the handshake rules are the same
     * as for the host form.
     */
    public TlsSocket(InetAddress address, int port, SecurityParameters params, boolean performHandshake) throws IOException
    {
        super(address, port);
        this.options = params;
        // Perform the handshake right now unless the caller defers it.
        if (performHandshake)
            performClientHandshake();
    }

    /**
     * Connects from a given local address and port with default parameters, then handshakes as a
     * client.
     */
    public TlsSocket(
                String host, 
                int port, 
                InetAddress localAddress, 
                int localPort) throws UnknownHostException, IOException
    {
        this(host, port, localAddress, localPort, new SecurityParameters());
    }

    public TlsSocket(
                String host, 
                int port, 
                InetAddress localAddress, 
                int localPort, 
                SecurityParameters params) throws UnknownHostException, IOException
    {
        this(host, port, localAddress, localPort, params, true);
    }

    /**
     * Binds locally, connects, and runs the client handshake only when performHandshake is true.
     */
    public TlsSocket(
                String host, 
                int port, 
                InetAddress localAddress, 
                int localPort, 
                SecurityParameters params, 
                boolean performHandshake) throws UnknownHostException, IOException
    {
        super(host, port, localAddress, localPort);
        this.options = params;
        // Perform the handshake right now unless the caller defers it.
        if (performHandshake)
            performClientHandshake();
    }

    public TlsSocket(
                InetAddress address, 
                int port, 
                InetAddress localAddress, 
                int localPort) throws IOException
    {
        this(address, port, localAddress, localPort, new SecurityParameters());
    }

    public TlsSocket(
                InetAddress address, 
                int port, 
                InetAddress localAddress, 
                int localPort, 
                SecurityParameters params) throws IOException
    {
        this(address, port, localAddress, localPort, params, true);
    }

    /**
     * Address-based form with local binding; runs the client handshake only when performHandshake
     * is true.
     */
    public TlsSocket(
                InetAddress address, 
                int port, 
                InetAddress localAddress, 
                int localPort, 
                SecurityParameters params, 
                boolean performHandshake) throws IOException
    {
        super(address, port, localAddress, localPort);
        this.options = params;
        // Perform the handshake right now unless the caller defers it.
        if (performHandshake)
            performClientHandshake();
    }

    /**
     * Creates an unconnected TlsSocket with the given options. No handshake
     * is performed.
     * 
     * @param params the options to use in the socket
     * 
     * @throws IOException if there is a problem.
     */
    public TlsSocket(SecurityParameters params) throws IOException
    {
        // Only the options are stored, and state stays null, so the stream getters hand out the
        // raw socket streams until a handshake starts.
        options = params;
    }
    
    /**
     * Creates a TlsSocket on top of an already connected socket and performs
     * the client handshake over it.
     * 
     * @param socket the connected socket to use.
     * @param params the options to use in the socket
     * 
     * @throws IOException if there is a problem.
     */
    public TlsSocket(Socket socket, SecurityParameters params) throws IOException
    {
        this.options = params;
        // Once set, every raw stream and every close goes to this socket instead of the
        // superclass.
        this.underlying = socket;
        // Calls startHandshake directly, so the options and state checks in performClientHandshake
        // are not applied here.
        startHandshake(true, options);
    }

    /**
     * Runs the client handshake only while options is set and no state exists yet; a second call,
     * or null options, throws instead.
     */
    public void performClientHandshake() throws IOException
    {
        if (options != null && state == null)
            startHandshake(true, options);
        else
            throw new IOException("performClientHandshake() cannot be invoked after the handshake is done");
    }
    
    /**
     * Server-side counterpart: accepts the client's hello only on a socket with options and no
     * session state yet, otherwise throws.
     */
    public void performAcceptHandshake() throws IOException
    {
        if (options != null && state == null)
            startHandshake(false, options);
        else
            throw new IOException("performAcceptHandshake() must be invoked on uninitialized sockets");
    }

    /**
     * Creates the four pipes and the two 20480-byte buffered record streams before the session
     * state, so the handshake that follows reads and writes through ready fields.
     */
    private void startHandshake(boolean clientMode, SecurityParameters params) throws IOException
    {
        changeCipherSpecStream = new PipeInputStream(this, ContentType.CHANGE_CIPHER_SPEC);
        alertStream = new PipeInputStream(this, ContentType.ALERT);
        handshakeStream = new PipeInputStream(this, ContentType.HANDSHAKE);
        appDataStream = new PipeInputStream(this, ContentType.APPLICATION_DATA);
        // The pushback layer lets the server peek at the first byte to tell an SSLv2 hello from a
        // record-format hello.
        recordInput = new PushbackStream(new BufferedInputStream(getRawInputStream(), 20480));
        recordOutput = new BufferedOutputStream(getRawOutputStream(), 20480);

        // From here on getInputStream returns the application-data pipe, and sendRecord accepts
        // writes.
        state = new SessionState2(this, clientMode, params);
        
        if (clientMode)
            clientHandshake();
        else
            serverHandshake();
    }

    /**
     * Runs a full or abbreviated client handshake; handleHandshakeMessage also enters it on a
     * HelloRequest, and renegotiate calls it, which is why it resets the flags and digests and
     * reuses an existing pending buffer.
     */
    void clientHandshake() throws IOException
    {
        try
        {
            if (pendingHandshake == null)
                pendingHandshake = new ByteArrayOutputStream();

            // Fresh state
            state.handshaking = true;
            // With finishedReceived false, readRecord rejects application data until the server's
            // Finished arrives again.
            state.finishedReceived = false;
            // The digests start empty, because every handshake message sent or read after this
            // point is added to them.
            state.handshakeMd5.reset();
            state.handshakeSha1.reset();

            // The SSLv2-compatible hello is used only for a fresh session; it is encoded straight
            // to recordOutput, bypassing sendHandshakeMessage and the pending buffer.
            if (state.params.sslv2Hello && state.sessionId == null)
            {
                // Client -> ClientHello
                ClientHello clientHello = new ClientHello(
                    state.params.cipherSuites, state.random, state.sessionId, state);

                state.clientRandom = clientHello.getRandom();
                clientHello.encode(recordOutput);
                recordOutput.flush();
            }
            else
            {
                ClientHello2 clientHello2 = new ClientHello2(
                    state.params.cipherSuites, state.random, state.sessionId);

                state.clientRandom = clientHello2.random;
                // The hello is queued and then flushed at once, because nothing can arrive from
                // the server until it has been sent.
                sendHandshakeMessage(HandshakeType.CLIENT_HELLO, clientHello2);
                flushPendingHandshake();
            }

            // <- ServerHello, Certificate?, ServerKeyExchange?
            HandshakeMessage message = readHandshakeMessage();
            // Any first reply other than ServerHello ends the connection with a fatal
            // unexpected_message alert.
            if (message.header.type != HandshakeType.SERVER_HELLO)
            {
                sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                abort();
                throw new IOException("Unexpected message");
            }

            // The cast relies on the decoder producing a ServerHello body for this message type.
            ServerHello serverHello = (ServerHello) message.body;
            // Save the server random provided by the server
            state.serverRandom = serverHello.random;

            // Resuming session?
            if (state.sessionId != null &&
                serverHello.sessionId.bytes.length != 0 &&
                state.sessionId.equals(serverHello.sessionId) &&
                serverHello.cipherSuite == state.suite.cipherSuite)
            {
                // Resume the stored session
                state.suite = new CipherSuite(serverHello.cipherSuite);
                // In this abbreviated flow, keys are derived without any certificate or key
                // exchange messages in either direction.
                state.deriveKeyBlock();

                // <- ChangeCipherSpec, Finished
                activateInputCipher();
                // Deriving before the read means the expected values cover the messages up to the
                // server's ChangeCipherSpec, and not the server's Finished, which
                // readHandshakeMessage hashes as it reads it.
                state.deriveFinishedHashes();
                if (readHandshakeMessage().header.type != HandshakeType.FINISHED)
                {
                    sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                    abort();
                    throw new IOException("Unexpected message");
                }

                // From here readRecord accepts application data.
                state.finishedReceived = true;

                // ChangeCipherSpec ->
                sendChangeCipherSpec();

                // Send Finished -> 
                state.deriveFinishedHashes();
                // The deriveFinishedHashes call just above runs over digests that now include the
                // server's Finished, so the client's Finished covers it.
                sendHandshakeMessage(HandshakeType.FINISHED, new Finished(state, true));
                flushPendingHandshake();
            }
            else // New handshake
            {
                // For a full handshake the server's id is adopted, even when it is empty.
                state.sessionId = serverHello.sessionId;

                // The server may pick only a suite from our own offered list in
                // params.cipherSuites; anything else is a fatal handshake_failure.
                if (!isCipherSuiteEnabled(serverHello.cipherSuite))
                {
                    sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
                    abort();
                    throw new IOException("Unsupported ciphersuite requested");
                }

                // Cache selected ciphersuite
                state.suite = new CipherSuite(serverHello.cipherSuite);

                // Remembered until ServerHelloDone, so a client certificate and CertificateVerify
                // are sent only when the server asked for them.
                boolean serverCertRequested = false;
                // On entry message still holds the ServerHello, so the first pass takes the else
                // branch and reads the next message. The loop ends only at the break after the
                // exchange completes, or through an exception.
                while (true)
                {
                    // ServerHelloDone closes the server's flight; everything the server sent is
                    // checked here before the client answers.
                    if (message.header.type == HandshakeType.SERVER_HELLO_DONE)
                    {
                        // serverCertType 0: anonymous
                        if (state.suite.serverCertType != 0 &&
                            state.peerCertificate == null)
                        {
                            sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
                            abort();
                            throw new IOException("No certificate was received");
                        }

                        // Without a local certificate the client answers a request with a
                        // warning-level no_certificate alert. That alert goes out at once as its
                        // own record, ahead of the handshake messages still queued.
                        if (serverCertRequested)
                        {
                            if (state.localCertificate == null)
                                sendAlert(TlsAlert.ALERT_LEVEL_WARNING, TlsAlert.ALERT_NO_CERTIFICATE);
                            else
                                sendHandshakeMessage(HandshakeType.CERTIFICATE, state.localCertificate);
                        }

                        // keyExchange 2: Diffie-Hellman
                        if (state.suite.keyExchange == CipherSuite.KEY_EXCHANGE_DH &&
                            state.serverKeyExchange == null)
                        {
                            sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
                            abort();
                            throw new IOException("No serverKeyExchange was received for DH");
                        }

                        ClientKeyExchange clientKeyExchange;
                        // DH suites build the key exchange from the server's DH parameters; every
                        // other suite uses the server certificate.
                        if (state.suite.keyExchange == CipherSuite.KEY_EXCHANGE_DH)
                            clientKeyExchange = new ClientKeyExchange(state.serverKeyExchange, state.random, state);
                        else
                            clientKeyExchange = new ClientKeyExchange(state.peerCertificate, state.random, state);

                        // Send ClientKeyExchange -> 
                        sendHandshakeMessage(HandshakeType.CLIENT_KEY_EXCHANGE, clientKeyExchange);

                        // Derive keys
                        state.preMasterSecret = clientKeyExchange.getPreMasterSecret();
                        // The pre-master secret is taken into state before clearSecret is called
                        // on the message, and it is then turned into the master secret.
                        clientKeyExchange.clearSecret();
                        state.deriveMasterSecret();

                        // -> CertificateVerify
                        if (serverCertRequested && state.localCertificate != null)
                            sendHandshakeMessage(HandshakeType.CERTIFICATE_VERIFY, new CertificateVerify(state));

                        // ClientKeyExchange, plus any Certificate and CertificateVerify, is
                        // flushed before ChangeCipherSpec, which travels under its own content
                        // type.
                        flushPendingHandshake();

                        // Exchange ChangeCipherSpec
                        state.deriveKeyBlock();
                        // Keys must exist before sendChangeCipherSpec, because it installs the new
                        // write state right after sending.
                        sendChangeCipherSpec();
                        // Derived only after every earlier handshake message, including any
                        // CertificateVerify, has been hashed.
                        state.deriveFinishedHashes();

                        // Send Finished ->
                        sendHandshakeMessage(HandshakeType.FINISHED, new Finished(state, true));
                        // The Finished is sent after the write state was switched.
                        flushPendingHandshake();

                        // Read and process (in activateInputCipher()) ChangeCipherSpec
                        // <- ChangeCipherSpec
                        // <- Finished
                        activateInputCipher();
                        // As in the resumption branch, deriving before the read keeps the server's
                        // Finished out of the expected values.
                        state.deriveFinishedHashes();
                        if (readHandshakeMessage().header.type != HandshakeType.FINISHED)
                        {
                            sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                            abort();
                            throw new IOException("Unexpected message");
                        }
                        state.finishedReceived = true;
                        // The break is the only normal exit from the loop.
                        break;
                    }
                    else // message.header.type != HandshakeType.SERVER_HELLO_DONE
                    {
                        // readHandshakeMessage adds each message to the digests before it is
                        // inspected here.
                        message = readHandshakeMessage();
                        switch (message.header.type)
                        {
                            case HandshakeType.CERTIFICATE:
                                // The certificate is stored before its key type is checked, so it
                                // stays in state even when the check fails and the connection
                                // aborts.
                                state.peerCertificate = (Certificate) message.body;
                                // Certificate types other than those listed pass the inner switch
                                // without a key-algorithm check.
                                switch (state.suite.serverCertType)
                                {
                                    case 0: // anonymous
                                        sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                                        abort();
                                        throw new IOException("An anonymous server sent a certificate");
                                    case 1: // RSA
                                        if (!state.peerCertificate.getPublicKey().algorithm().equals("RSA"))
                                        {
                                            sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNSUPPORTED_CERTIFICATE);
                                            abort();
                                            throw new IOException("Certificate of type " +  
                                                state.peerCertificate.getPublicKey().algorithm() +
                                                " was received instead of RSA");
                                        }
                                        break;
                                    case 3: // DSA
                                        if (!state.peerCertificate.getPublicKey().algorithm().equals("DSA"))
                                        {
                                            sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNSUPPORTED_CERTIFICATE);
                                            abort();
                                            throw new IOException("Certificate of type " +  
                                                state.peerCertificate.getPublicKey().algorithm() +
                                                " was received instead of DSA");
                                        }
                                        break;
                                }
                                break;

                            case HandshakeType.SERVER_KEY_EXCHANGE:
                                // For a non-anonymous suite, ServerKeyExchange is accepted only
                                // after a Certificate.
                                if (state.suite.serverCertType != 0 &&
                                    state.peerCertificate == null)
                                {
                                    sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
                                    abort();
                                    throw new IOException("ServerKeyExchange received before certificate");
                                }
                                state.serverKeyExchange = (ServerKeyExchange) message.body;
                                break;

                            case HandshakeType.CERTIFICATE_REQUEST:
                                // An anonymous suite may not ask for a client certificate.
                                if (state.suite.serverCertType == 0)
                                {
                                    sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
                                    abort();
                                    throw new IOException("An anonymous server requesting client certificate");
                                }
                                serverCertRequested = true;
                                break;

                            // The next loop pass sees this message and takes the ServerHelloDone
                            // branch.
                            case HandshakeType.SERVER_HELLO_DONE:
                                // Handled at the top of the loop
                                break;

                            // Any other message type, such as a second ServerHello, is fatal.
                            default:
                                sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                                abort();
                                throw new IOException("Unexpected message");
                        }
                    }
                }
            }

            // Dropping the buffer means later handshake messages, such as a HelloRequest from
            // renegotiate, are sent at once as separate records.
            pendingHandshake = null;

            // Handshake finished
            state.handshaking = false;
            // Reset the finished hashes
            state.handshakeMd5.reset();
            // The digests are cleared so that a later renegotiation starts hashing from empty.
            state.handshakeSha1.reset();
        }
        catch (IOException e)
        {
            // abort returns at once when already aborted, so the many abort-then-throw paths above
            // do not close twice when they pass through here.
            abort();
            throw e;
        }
    }

    /**
     * Reads the client's first hello, in either SSLv2-compatible or record format, and passes its
     * cipher suites and session id to resumeOrServerHandshake, which completes the handshake.
     */
    private void serverHandshake() throws IOException
    {
        try
        {
            // Fresh state
            state.handshaking = true;
            state.finishedReceived = false;
            state.handshakeMd5.reset();
            state.handshakeSha1.reset();
    
            // read for <- ClientHello
            // This code determines whether the client started with an SSLv2
            // hello or TLS/SSLv3 hello.
            // "0x16" is handshake message for SSLv3/TLS
            boolean sslv2HelloInput = isSslv2Hello();
            // An SSLv2-style hello is decoded straight from recordInput, not through the handshake
            // pipe, since it does not arrive as a normal handshake record.
            if (sslv2HelloInput)
            { 
                ClientHello clientHello = new ClientHello(state);
                clientHello.decode(recordInput);

                // Only clients offering major version 3 are accepted; this path sends no alert
                // before aborting.
                if (clientHello.clientVersion.major != 3)
                {
                    abort();
                    throw new IOException("Client does not support SSL3");
                }

                // Save the nonce sent by the client
                state.clientRandom = clientHello.getRandom();
                resumeOrServerHandshake(clientHello.getCipherSuites(), clientHello.getSessionId());
            }
            else // Process initial state
            {
                // In record format, the first handshake message must be ClientHello.
                HandshakeMessage message = readHandshakeMessage();
                if (message.header.type != HandshakeType.CLIENT_HELLO)
                {
                    sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                    abort();
                    throw new IOException("Unexpected message");
                }

                ClientHello2 clientHello2 = (ClientHello2) message.body;

                // Save the nonce sent by the client
                state.clientRandom = clientHello2.random;
                resumeOrServerHandshake(clientHello2.cipherSuites, clientHello2.sessionId);
            }
        }
        catch (IOException e)
        {
            abort();
            throw e;
        }
    }

    /**
     * Performs the server side of a resumed or a full handshake; it serves both the initial hello
     * and a later ClientHello passed in by handleHandshakeMessage.
     */
    private void resumeOrServerHandshake(short[] cipherSuites, SessionId sessionId) throws IOException
    {
        try
        {
            if (pendingHandshake == null)
                pendingHandshake = new ByteArrayOutputStream();
    
            // Fresh state
            state.handshaking = true;
            state.finishedReceived = false;
    
            // Check for session caching and restoral
            boolean sessionRestored = false;
            // A cache miss, or a cached suite the client no longer offers, falls back quietly to a
            // full handshake.
            if (state.params.useSessionCache &&
                state.sessionCache != null &&
                state.sessionCache.containsKey(sessionId)) 
            {
                SessionState cached = (SessionState) state.sessionCache.get(sessionId);
                // Check that the ciphersuite the session was created from is present
                if (containsValue(cipherSuites, cached.cipherSuite)) 
                {
                    sessionRestored = true; // client and server matched sessions
                    state.restoreSession(cached);
                }
            }
            
            // With caching on, a new id is made from state.random so the session can be cached at
            // the end; without caching, the no-argument SessionId is used.
            if (state.params.useSessionCache && !sessionRestored)
            {
                // Resume didn't match, assign a sessionID
                state.sessionId = new SessionId(state.random);
            }
            else if (!sessionRestored)
            {
                state.sessionId = new SessionId();
            }

            if (!sessionRestored) 
            {
                // Chooses the first suite in the client's order that the server supports.
                int cipherSuite = selectCipherSuite(cipherSuites);
                // A result of -1 means no suite is shared, which is a fatal handshake_failure.
                if (cipherSuite == -1) 
                {
                    sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
                    abort();
                    throw new IOException("Unsupported ciphersuites requested");
                }
    
                // -> ServerHello
                ServerHello serverHello = new ServerHello((short) cipherSuite, state.sessionId, state.random);
                state.serverRandom = serverHello.random;
    
                // cache the selected ciphersuite
                state.suite = new CipherSuite(serverHello.cipherSuite);
                // Called once the suite is known, before the checks below read
                // state.localCertificate.
                state.updateLocalCertificate();
    
                // Queued; everything up to ServerHelloDone goes into pendingHandshake and leaves
                // in one flush.
                sendHandshakeMessage(HandshakeType.SERVER_HELLO, serverHello);

                // -> Certificate (serverCertType 0: anonymous, 1: RSA, 3: DSA)
                if (state.suite.serverCertType != 0)
                {
                    // A non-anonymous suite without a local certificate aborts without sending an
                    // alert.
                    if (state.localCertificate == null)
                    {
                        abort();
                        throw new IOException("No server certificate set");
                    }
 
                    if (state.suite.serverCertType == 1 &&
                        !state.localCertificate.getPublicKey().algorithm().equals("RSA"))
                    {
                        abort();
                        throw new IOException("RSA server certificate expected, " + 
                            state.localCertificate.getPublicKey().algorithm() +
                            " present");
                    }
                    if (state.suite.serverCertType == 3 &&
                        !state.localCertificate.getPublicKey().algorithm().equals("DSA"))
                    {
                        abort();
                        throw new IOException("DSA server certificate expected, " + 
                            state.localCertificate.getPublicKey().algorithm() +
                            " present");
                    }

                    sendHandshakeMessage(HandshakeType.CERTIFICATE, state.localCertificate);
                }
    
                // -> ServerKeyExchange (keyExchange 2: Diffie-Hellman)
                if (state.suite.keyExchange == CipherSuite.KEY_EXCHANGE_DH)
                {
                    // The exchange object is kept in state as well as sent.
                    ServerKeyExchange serverKeyExchange = new ServerKeyExchange(state.random, state.params.dhPrime, state.params.dhGenerator, state);
                    state.serverKeyExchange = serverKeyExchange;
                    sendHandshakeMessage(HandshakeType.SERVER_KEY_EXCHANGE, serverKeyExchange);
                }

                // keyExchange 1: RSA
                if (state.suite.keyExchange == CipherSuite.KEY_EXCHANGE_RSA && state.tempRsaKey != null) 
                {
                    // Optional separate key
                    ServerKeyExchange serverKeyExchange = new ServerKeyExchange(state.tempRsaKey.getKey(), state);
                    state.serverKeyExchange = serverKeyExchange;
                    sendHandshakeMessage(HandshakeType.SERVER_KEY_EXCHANGE, serverKeyExchange);
                }

                // -> CertificateRequest
                if (state.params.clientAuthRequired &&
                    state.suite.serverCertType != 0)
                {
                    // A CertificateRequest goes out only for non-anonymous suites, even when
                    // client authentication is required.
                    sendHandshakeMessage(HandshakeType.CERTIFICATE_REQUEST, new CertificateRequest(state.params.certificateTypes, state.params.certificateAuthorities));
                }
    
                // -> ServerHelloDone
                sendHandshakeMessage(HandshakeType.SERVER_HELLO_DONE, new ServerHelloDone());
                // The whole server flight is sent now, and the server then waits for the client's
                // reply.
                flushPendingHandshake();
    
                // <- Certificate
                // <- ClientKeyExchange
                // <- ClientFinished
                HandshakeMessage message = readHandshakeMessage();

                // Read client certificate if requested, if not then read ClientKeyExchange
                if (message.header.type == HandshakeType.CERTIFICATE &&
                    state.params.clientAuthRequired && 
                    state.suite.serverCertType != 0)
                {
                    // Save the client certificate
                    state.peerCertificate = (Certificate) message.body;
                    // Only RSA or DSA client keys are accepted; after the certificate the client
                    // must send ClientKeyExchange and then CertificateVerify, in that order.
                    if (state.peerCertificate.getPublicKey().algorithm().equals("RSA") ||
                        state.peerCertificate.getPublicKey().algorithm().equals("DSA"))
                    {
                        // -- ClientKeyExchange
                        HandshakeMessage nextMsg = readHandshakeMessage();

                        if (nextMsg.header.type != HandshakeType.CLIENT_KEY_EXCHANGE)
                        {
                            sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                            abort();
                            throw new IOException("Unexpected message");
                        }
                        ClientKeyExchange clientKeyExchange = (ClientKeyExchange) nextMsg.body;

                        // Derive keys
                        state.preMasterSecret = clientKeyExchange.getPreMasterSecret();
                        // The secret is moved into state and cleared from the message before the
                        // master secret is derived.
                        clientKeyExchange.clearSecret();
                        state.deriveMasterSecret();
    
                        // -- CertificateVerify
                        if (readHandshakeMessage().header.type != HandshakeType.CERTIFICATE_VERIFY)
                        {
                            sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                            abort();
                            throw new IOException("Unexpected message");
                        }
                    }
                    else
                    {
                        sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNSUPPORTED_CERTIFICATE);
                        abort();
                        throw new IOException("Certificate of type " + 
                            state.peerCertificate.getPublicKey().algorithm() + 
                            " was received instead of RSA or DSA");
                    }
                }
                // Read ClientKeyExchange if the client authentication is not active or if the server is anonymous
                else if (message.header.type == HandshakeType.CLIENT_KEY_EXCHANGE) 
                {
                    // When client authentication applies, a ClientKeyExchange with no Certificate
                    // before it is rejected with bad_certificate.
                    if (state.params.clientAuthRequired && state.suite.serverCertType != 0)
                    {
                        // No certificate was received (alert 42: bad_certificate)
                        sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_BAD_CERTIFICATE);
                        abort();
                        throw new IOException("No client certificate received");
                    }
                    ClientKeyExchange clientKeyExchange = (ClientKeyExchange) message.body;
                    // Derive keys
                    state.preMasterSecret = clientKeyExchange.getPreMasterSecret();
                    clientKeyExchange.clearSecret();
                    state.deriveMasterSecret();
                }
                else 
                {
                    // Any other first reply from the client is fatal.
                    sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                    abort();
                    throw new IOException("Unexpected message");
                }
    
                // Keys must exist before activateInputCipher consumes the client's
                // ChangeCipherSpec and installs the new read state.
                state.deriveKeyBlock();
                activateInputCipher();
                // Deriving before the read keeps the client's Finished out of the expected values.
                state.deriveFinishedHashes();
                if (readHandshakeMessage().header.type != HandshakeType.FINISHED) 
                {
                    sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                    abort();
                    throw new IOException("Unexpected message");
                }
                // From here readRecord accepts application data from the client.
                state.finishedReceived = true;
    
                // ChangeCipherSpec ->
                sendChangeCipherSpec();
                // Derived again after the client's Finished was hashed, so the server's Finished
                // covers it.
                state.deriveFinishedHashes();
                // Finished ->
                sendHandshakeMessage(HandshakeType.FINISHED, new Finished(state, false));
                flushPendingHandshake();
            }
            else // sessionRestored
            {
                // -> ServerHello
                ServerHello serverHello = new ServerHello(state.suite.cipherSuite, state.sessionId, state.random);
                // In a resumed session the server sends ChangeCipherSpec and Finished first, which
                // reverses the order of the full handshake.
                state.serverRandom = serverHello.random;
                sendHandshakeMessage(HandshakeType.SERVER_HELLO, serverHello);
                // ServerHello must be sent before ChangeCipherSpec, so it is flushed on its own
                // first.
                flushPendingHandshake();

                state.deriveKeyBlock();

                // -> ChangeCipherSpec, Finished
                sendChangeCipherSpec();
                state.deriveFinishedHashes();
                sendHandshakeMessage(HandshakeType.FINISHED, new Finished(state, false));
                flushPendingHandshake();
                
                // <- ChangeCipherSpec, Finished
                activateInputCipher();
                state.deriveFinishedHashes();
                if (readHandshakeMessage().header.type != HandshakeType.FINISHED)
                {
                    sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                    abort();
                    throw new IOException("Unexpected message");
                }
                state.finishedReceived = true;
            }

            // Only new sessions are cached; a restored one was found in the cache to begin with.
            if (state.params.useSessionCache && !sessionRestored)
                state.cacheSession();

            // Dropping the buffer means a later HelloRequest or message goes out as its own
            // record.
            pendingHandshake = null;
    
            // Handshake finished
            state.handshaking = false;
            // Reset the finished hashes
            state.handshakeMd5.reset();
            // The digests are cleared so a later renegotiation starts hashing from empty.
            state.handshakeSha1.reset();
        }
        catch (IOException e)
        {
            abort();
            throw e;
        }
    }

    /**
     * Encodes the message once, adds it to both digests, then either queues it or sends it as its
     * own record. Received messages are hashed in the same way by readHandshakeMessage.
     */
    private void sendHandshakeMessage(int type, HandshakeBody body) throws IOException
    {
        byte[] message = TlsUtils.toByteArray(new HandshakeMessage(type, body, state));

        state.handshakeMd5.update(message);
        state.handshakeSha1.update(message);

        if (pendingHandshake != null)
            pendingHandshake.write(message);
        else
            sendRecordBytes(ContentType.HANDSHAKE, message);
    }

    /**
     * Does nothing when there is no buffer or nothing is queued; otherwise all queued messages go
     * out in one sendRecord call, and the buffer is emptied for the next flight.
     */
    private void flushPendingHandshake() throws IOException
    {
        if (pendingHandshake == null)
            return;
        
        byte[] message = pendingHandshake.toByteArray();
        if (message.length != 0)
            sendRecordBytes(ContentType.HANDSHAKE, message);
        pendingHandshake.reset();
    }

    /**
     * Sends any handshake messages still pending and flushes the record output.
     */
    void flush() throws IOException
    {
        flushPendingHandshake();
        // recordOutput is null before any handshake, so flush then touches nothing.
        if (recordOutput != null)
            recordOutput.flush();
    }

    /**
     * Alerts are sent at once as their own record, never through the pending buffer, and are not
     * hashed.
     */
    void sendAlert(int level, int description) throws IOException
    {
        sendRecordBytes(ContentType.ALERT, TlsUtils.toByteArray(new TlsAlert(level, description)));
    }

    /**
     * The record is written under the old write state. sendRecord raises writeSeq for it, and the
     * reset then sets it back to 0, so the next record, normally Finished, is sent with sequence 0
     * under the new state.
     */
    private void sendChangeCipherSpec() throws IOException
    {
        sendRecordBytes(ContentType.CHANGE_CIPHER_SPEC, TlsUtils.toByteArray(new ChangeCipherSpec()));
        // Reset the write sequence number to zero.
        state.writeSeq = 0;
        // Init the new security parameters
        state.initWriteState();
    }

    /**
     * A zero length returns without writing anything, so no empty record is produced.
     */
    void writeApplicationData(byte[] buf, int ofs, int len) throws IOException
    {
        // Empty records are not sent
        if (len == 0)
            return;
        
        sendRecord(ContentType.APPLICATION_DATA, buf, ofs, len);
    }

    private void sendRecordBytes(int type, byte[] message) throws IOException
    {
        sendRecord(type, message, 0, message.length);
    }

    /**
     * Refuses writes before a handshake and after close or abort. Only the content type and the
     * version bytes 3 and 0 are written here; state.recordLayer.encode supplies the rest. writeSeq
     * counts records, not bytes.
     */
    private void sendRecord(int type, byte[] bytes, int offset, int length) throws IOException 
    {
        if (state == null || state.closed || state.aborted)
            throw new IOException("Trying to write into a closed socket");

        state.recordLayer.prepareFragment(type, bytes, offset, length);

        recordOutput.write(type);
        recordOutput.write(3);
        recordOutput.write(0);
        
        state.recordLayer.encode(recordOutput);
        // Flushed per record, so every record leaves the 20480-byte buffer at once.
        recordOutput.flush();

        state.writeSeq++;
    }

    /**
     * Decodes the next record into the shared state.inputRecord, which each call overwrites, and
     * counts it in readSeq.
     */
    private void readRecordHeader() throws IOException
    {
        state.inputRecord.decode(recordInput);
        state.readSeq++;
    }

    /**
     * Reads one record and copies its payload into the pipe for its content type. Alerts, and
     * handshake messages outside a handshake, are then handled at once; during a handshake,
     * handshake and ChangeCipherSpec payloads stay in their pipes for the handshake code.
     */
    void readRecord() throws IOException
    {
        try
        {
            readRecordHeader();

            // Feed the record to the corresponding streams
            Record record = state.inputRecord;
            PipeInputStream destination;
            switch (record.type)
            {
                case ContentType.CHANGE_CIPHER_SPEC:
                    destination = changeCipherSpecStream;
                    break;
                case ContentType.ALERT:
                    destination = alertStream;
                    break;
                case ContentType.HANDSHAKE:
                    destination = handshakeStream;
                    break;
                case ContentType.APPLICATION_DATA:
                    destination = appDataStream;
                    break;
                default:
                    sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                    abort();
                    throw new IOException("Invalid content type " + record.type);
            }
            // The payload is copied before the checks below, because a nested readRecord would
            // overwrite state.inputRecord.
            destination.fill(record.payload.buffer, record.payload.bufferOffset, record.payload.length);

            // Handle immediate consumption of inputs
            if (record.type == ContentType.ALERT)
            {
                // readAlerts may read further records itself before it decodes and handles the
                // alerts.
                readAlerts();
            }
            else if (record.type == ContentType.HANDSHAKE && !state.handshaking)
            {
                // Outside a handshake, a handshake record either starts a renegotiation or is
                // rejected by handleHandshakeMessage.
                readHandshakeRecords();
            }
            else if (record.type == ContentType.CHANGE_CIPHER_SPEC && !state.handshaking)
            {
                sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                abort();
                throw new IOException("Unexpected change_cipher_spec received");
            }
            else if (record.type == ContentType.APPLICATION_DATA && !state.finishedReceived)
            {
                // Application data before the peer's Finished is fatal, even while the handshake
                // is still running.
                sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
                abort();
                throw new IOException("Application data received before finished");
            }
        }
        catch (ProxyException e)
        {
            // Input ended outside a handshake: close quietly if the options allow it
            if (!state.handshaking && state.params.getCloseWithoutNotify())
            {
                // Input ended outside a handshake with quiet closing allowed: abort, then mark
                // closed so readUntilClosed stops instead of reading again.
                abort();
                state.closed = true;
                return;
            }
            // In any other case, such as input ending during a handshake, the exception
            // propagates.
            throw e;
        }
        catch (IOException e)
        {
            // Every other read failure, including a fatal alert from handleAlert, aborts the
            // connection before rethrowing.
            abort();
            throw e;
        }
    }

    /**
     * Read a handshake message, using handshakeStream
     */
    private HandshakeMessage readHandshakeMessage() throws IOException
    {
        // Decodes the next message from the handshake pipe into one reused object. During a
        // handshake, HelloRequest messages are skipped until another type arrives. Each kept
        // message is re-encoded, and those bytes are what both digests receive.
        HandshakeMessage msg = new HandshakeMessage(state);
        do
        {
            msg.decode(handshakeStream);
            // A skipped hello_request is left out of the handshake hashes
            if (state.handshaking && msg.header.type == HandshakeType.HELLO_REQUEST)
                continue;
            byte[] bytes = TlsUtils.toByteArray(msg);
            state.handshakeMd5.update(bytes);
            state.handshakeSha1.update(bytes);
        }
        while (state.handshaking && msg.header.type == HandshakeType.HELLO_REQUEST);
        
        return msg;
    }

    private void activateInputCipher() throws IOException
    {
        // Consumes one ChangeCipherSpec from its pipe before switching. While the next record,
        // normally Finished, is decoded, readSeq is 0; readRecordHeader raises it to 1 afterwards.
        new ChangeCipherSpec().decode(changeCipherSpecStream);
        // Reset the read sequence number to zero.
        state.readSeq = 0;
        // Init the new security parameters
        state.initReadState();
    }

    /**
     * Closes the session, sending a close_notify alert without waiting
     * for the reply of the other side.
     */
    public void close() throws IOException
    {
        // Sends close_notify and closes, without reading the peer's reply.
        closeConnection(false);
    }

    /**
     * Before a handshake, this only closes the socket, and after an abort it does nothing.
     * Otherwise it tries close_notify once, ignores any failure, can read until the peer closes,
     * and always closes the socket and destroys state in the finally block.
     */
    public void closeConnection(boolean waitForNotify) throws IOException
    {
        if (state == null)
        {
            if (underlying == null)
                super.close();
            else
                underlying.close();
            return;
        }
        if (state.aborted)
            return;

        if (!state.closed && !state.closeNotifySent)
        {
            try
            {
                if (!state.closeNotifySent)
                {
                    try
                    {
                        // A failure to send is ignored, so that the socket is still closed below.
                        sendAlert(TlsAlert.ALERT_LEVEL_WARNING, TlsAlert.ALERT_CLOSE_NOTIFY);
                    }
                    catch (IOException e) {}

                    state.closeNotifySent = true;
                }

                // readUntilClosed stops only once handleAlert or a quiet end of input sets
                // state.closed.
                if (waitForNotify)
                    readUntilClosed();
            }
            finally
            {
                if (underlying == null)
                    super.close();
                else
                    underlying.close();
                // State is destroyed only after the socket is closed, so readUntilClosed above
                // still had the session available.
                state.destroy();
                state.closed = true;
            }
        }
    }

    /**
     * Returns the application-data pipe once a handshake has started, and the raw socket stream
     * before that; an I/O error from the raw stream becomes null rather than an exception.
     */
    public InputStream getInputStream()
    {
        if (state != null)
            return appDataStream;

        try
        {
            return getRawInputStream();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Returns null during a handshake. Once the peer's Finished has arrived, each call returns a
     * new record-writing wrapper. In every other case, including before any handshake, it returns
     * the raw socket stream, or null on error.
     */
    public OutputStream getOutputStream()
    {
        if (state != null)
        {
            if (state.handshaking)
                return null;

            if (!state.handshaking && state.finishedReceived)
                return new BufferedSocketOutputStream(this);

            try
            {
                return getRawOutputStream();
            }
            catch (IOException e)
            {
                return null;
            }
        }
        else
        {
            try
            {
                return getRawOutputStream();
            }
            catch (IOException e)
            {
                return null;
            }
        }
    }

    /**
     * Lazily taken from the wrapped socket or from the superclass, then reused; startHandshake
     * buffers this stream for reading records.
     */
    public InputStream getRawInputStream() throws IOException
    {
        if (rawInput == null)
        {
            if (underlying == null)
                rawInput = super.getInputStream();
            else
                rawInput = underlying.getInputStream();
        }
        return rawInput;
    }

    /**
     * Lazily taken from the wrapped socket or from the superclass, then reused; startHandshake
     * buffers this stream for writing records.
     */
    public OutputStream getRawOutputStream() throws IOException
    {
        if (rawOutput == null)
        {
            if (underlying == null)
                rawOutput = super.getOutputStream();
            else
                rawOutput = underlying.getOutputStream();

        }
        return rawOutput;
    }

    /**
     * If the alert pipe is empty but more bytes are already buffered, those records are read
     * first, which can re-enter this method through readRecord. Then each complete alert in the
     * pipe is decoded and handled in turn.
     */
    private void readAlerts() throws IOException
    {
        TlsAlert alert = new TlsAlert();
        if (alertStream.available() == 0 && availableBytes() > 0)
            while (availableBytes() > 0)
                readRecord();
        while (alertStream.available() > 0)
        {
            alert.decode(alertStream);
            handleAlert(alert);
        }
    }

    /**
     * Any fatal alert ends in an IOException, which readRecord turns into an abort; warnings other
     * than close_notify are ignored.
     */
    private void handleAlert(TlsAlert alert) throws IOException
    {
        if (alert.level == TlsAlert.ALERT_LEVEL_FATAL)
            throw new IOException("Alert: " + alert);

        switch (alert.description)
        {
            case TlsAlert.ALERT_CLOSE_NOTIFY:
                // If we already sent close_notify, closeNotifySent is true, so this call does
                // nothing and the next line alone marks the session closed; otherwise this call
                // sends ours and closes the socket.
                closeConnection(false);
                state.closed = true;
                break;

            default:
                break;
        }
    }

    /**
     * Decodes every complete handshake message now in the pipe. These are not hashed here;
     * handleHandshakeMessage hashes a ClientHello itself.
     */
    private void readHandshakeRecords() throws IOException
    {
        HandshakeMessage message = new HandshakeMessage(state);
        while (handshakeStream.available() > 0)
        {
            message.decode(handshakeStream);
            handleHandshakeMessage(message);
        }
    }

    /**
     * A client treats HelloRequest as a call to run clientHandshake again, and a server treats
     * ClientHello as the start of a renegotiation; anything else is fatal. The ClientHello is
     * hashed here because it was read outside readHandshakeMessage.
     */
    private void handleHandshakeMessage(HandshakeMessage message) throws IOException
    {
        if (state.client && message.header.type == HandshakeType.HELLO_REQUEST)
        {
            clientHandshake();
        }
        else if (!state.client && message.header.type == HandshakeType.CLIENT_HELLO)
        {
            byte[] bytes = TlsUtils.toByteArray(message);
            state.handshakeMd5.update(bytes);
            state.handshakeSha1.update(bytes);
            state.handshaking = true;
            state.finishedReceived = false;
            ClientHello2 clientHello2 = (ClientHello2) message.body;

            state.clientRandom = clientHello2.random;
            resumeOrServerHandshake(clientHello2.cipherSuites, clientHello2.sessionId);
            // Setting renegotiated lets the read loop in renegotiate stop.
            state.renegotiated = true;
        }
        else
        {
            sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
            abort();
            throw new IOException("Unexpected handshake message received: " + message);
        }
    }

    /**
     * Keeps reading records until something sets state.closed; state must exist, as it is read
     * without a null check.
     */
    public void readUntilClosed() throws IOException
    {
        while (!state.closed)
            readRecord();
    }

    /**
     * Evicts the session from the cache and destroys state, then closes the socket and marks it
     * aborted, so later calls return at once. state must exist.
     */
    public void abort() throws IOException
    {
        if (state.aborted)
            return;
        state.evictSession();
        // Destroy the session state
        state.destroy();
        if (underlying == null)
            super.close();
        else
            underlying.close();
        // Set the aborted flag
        state.aborted = true;
    }

    /**
     * Bytes readable without blocking from the buffered record input; 0 once closed or when
     * available() fails.
     */
    private int availableBytes()
    {
        if (state.closed)
            return 0;

        try
        {
            return recordInput.available();
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    public Certificate getServerCertificate()
    {
        // Maps peer and local by role: for a client the server certificate is the peer's, for a
        // server it is its own.
        return state.client ? state.peerCertificate : state.localCertificate;
    }

    public Certificate getClientCertificate()
    {
        // The mirror mapping: a client's own certificate, or the peer's on the server side.
        return state.client ? state.localCertificate : state.peerCertificate;
    }

    /**
     * Return SessionState of TLS connection. The SessionState is an object 
     * containing the security attributes of a SSL session that can be used 
     * when re-negotiating to a different connection.
     *  
     * @return the SessionState of a connection.
     */
    public SessionState getSession()
    {
        // Returns what state.saveSession produces; it needs a started handshake.
        return state.saveSession();
    }

    /**
     * Retrieve the options class which provide information about the TLS version,
     * ciphersuites etc.
     * 
     * @return SecurityParameters class of connection.
     */
    public SecurityParameters getOptions() 
    {
        // Reads state.params rather than the options field, so it needs a started handshake.
        return state.params;
    }

    /**
     * The outer loop walks the client's list, so client order decides. The & 0xffff masking keeps
     * the result non-negative, so -1 can mean no match: (short) 0x8001 is -32767 as a short but is
     * returned as 32769.
     */
    private int selectCipherSuite(short[] cipherSuites) throws IOException 
    {
        for (int i = 0; i < cipherSuites.length; i++)
        {
            for (int j = 0; j < state.params.supportedCipherSuites.length; j++) 
            {
                if (cipherSuites[i] == state.params.supportedCipherSuites[j])
                    return cipherSuites[i] & 0xffff;
            }
        }
        return -1;
    }

    /**
     * Checks our offered list, params.cipherSuites, whereas selectCipherSuite checks
     * params.supportedCipherSuites.
     */
    private boolean isCipherSuiteEnabled(short cs) 
    {
        for (int i = 0; i < state.params.cipherSuites.length; ++i)
            if (state.params.cipherSuites[i] == cs)
                return true;
        return false;
    }

    /**
     * Linear search; an empty array gives false.
     */
    private boolean containsValue(short[] shortArray, short value) 
    {
        for (int i = 0; i < shortArray.length; ++i)
            if (shortArray[i] == value)
                return true;
        return false;
    }

    private boolean isSslv2Hello() throws IOException
    {
        // This code determines whether the client started with an SSLv2
        // hello or TLS/SSLv3 hello.
        // "0x16" is handshake message for SSLv3/TLS

        int peek = recordInput.read();
        // An empty stream at the very start aborts with a ProxyException, which readRecord treats
        // specially.
        if (peek == -1)
        {
            abort();
            throw new ProxyException("End of input");
        }
        // The byte is pushed back, so whichever decoder runs next still reads it.
        recordInput.unread(peek);
        if (peek == ContentType.HANDSHAKE)
            return false;
        else
            return true;
    }

    /**
     * Renegotiates the TLS connection with new options. On the client side
     * a new handshake is started; on the server side a HelloRequest is sent
     * and records are read until the client has renegotiated, so the other
     * side must take part or this method does not return.
     * abort() is called if there is an IOException when renegotiating.
     * 
     * @param options the securityparameters to use when renegotiating a new connection.
     */
    public void renegotiate(SecurityParameters options) throws IOException 
    {
        try
        {
            if (state.client) 
            {
                // Init secparams for first part of renegotiation 
                state.initFromParams(options);
                // Force a new session
                state.sessionId = null;
                // The SSLv2-compatible hello is turned off, so that with sessionId null,
                // clientHandshake sends a normal ClientHello through sendHandshakeMessage.
                state.params.sslv2Hello = false;
                clientHandshake();
            }
            else // if server 
            {
                // Init secparams for first part of renegotiation 
                state.initFromParams(options);
                // Force a new session
                state.sessionId = null;
                state.params.sslv2Hello = false;
                // After a finished handshake pendingHandshake is null, so the HelloRequest leaves
                // at once; the digests are cleared right after, so it is not part of the new
                // handshake's hashes.
                sendHandshakeMessage(HandshakeType.HELLO_REQUEST, new HelloRequest());
                state.handshakeMd5.reset();
                state.handshakeSha1.reset();

                state.renegotiated = false;
                // Reads until handleHandshakeMessage completes a server handshake for the client's
                // new ClientHello and sets renegotiated.
                while (!state.renegotiated)
                    readRecord();
            }
        }
        catch (IOException e) 
        {
            // Any failure during renegotiation aborts the connection before rethrowing.
            abort();
            throw e;
        }
    }

    /**
     * When the object is finalized, this closes the connection through close() and ignores any I/O
     * error.
     */
    public void finalize()
    {
        try
        {
            close();
        }
        catch (IOException e)
        {
        }
    }
}
