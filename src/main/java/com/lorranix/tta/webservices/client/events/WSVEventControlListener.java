/*
 * Session listener that, on the first session, reads the host, port and webserver id from the
 * servlet context init parameters. It then starts one reader thread that opens a socket, sends a
 * registration request, and reads Content-Length framed messages. Each message goes to a fixed
 * pool of five threads that pass it to WSVEventController. The volatile m_reading flag is shared
 * between the listener and the reader: it stops a second reader from starting and ends the read
 * loop when the reader disconnects.
 */
package com.lorranix.tta.webservices.client.events;

import com.jalnotor.cid.common.Base64;
import com.lorranix.tta.webservices.client.views.SgdPasswd;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.axis.MessageContext;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.RPCParam;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.server.AxisServer;

public class WSVEventControlListener implements HttpSessionListener {

	/* The size of the Dispatch Pool */
	private static final int THREADPOOLSIZE = 5;

	/**
	 * Size of the char buffer, and the most chars asked for in a single read of a message body.
	 */
	public static final int MAX_SIZE = 4096;
	public static final String WEBSERVERAUTH = "Webserver-Auth: ";

	public static final String START_MANAGED_EVENT_LISTENER = "startManagedEventListener";

	public static final String ID = "id";
	public static final String USERNAME = "username";
	public static final String CREDENTIAL = "credential";
	public static final String SGD_HOST = "sgdhost";
	public static final String SGD_PORT = "sgdport";
	public static final String SGD_WEBSERVER_ID = "sgdwebserverid";

	private String m_id;
	private String m_host;
	private int m_port;
	private ExecutorService m_dispatchPool = null;

	/**
	 * Written by the session thread and by the reader thread, so it is volatile. It is set before
	 * the reader starts and cleared on disconnect, which lets a later session start a new reader.
	 */
	private volatile boolean m_reading = false;

	/**
	 * Runs for every new session. Synchronized so concurrent sessions cannot both initialise or
	 * both pass the m_reading check. While a reader is running, both calls do nothing.
	 */
	public synchronized void sessionCreated(HttpSessionEvent ev) {
		initListener(ev);
		startReaderThread();
	}

	public void sessionDestroyed(HttpSessionEvent ev) {
		// Do Nothing
	}

	private void initListener(HttpSessionEvent ev) {

		// The pool is assigned before the config is read, so this block runs once per listener
		// instance. Later readers reuse the host, port and id read here.
		if (m_dispatchPool == null) {
			m_dispatchPool = Executors.newFixedThreadPool(THREADPOOLSIZE,
					Executors.defaultThreadFactory());

			HttpSession session = ev.getSession();
			ServletContext context = session.getServletContext();

			m_host = context.getInitParameter(SGD_HOST);
			m_id = context.getInitParameter(SGD_WEBSERVER_ID);
			String port = context.getInitParameter(SGD_PORT);

			if (m_id == null || m_host == null || port == null) {
				reportError("Config Missing from Context");
				return;
			}

			try {
				m_port = Integer.parseInt(port);
			} catch (NumberFormatException nfe) {
				reportError("Cannot Parse SGD Port Config SGD_PORT= "
						+ port);
				return;
			}
		}
	}

	private void startReaderThread() {
		if (!m_reading) {
			m_reading = true;
			(new Thread(new JServerReader(m_host, m_port, m_dispatchPool),
					"SGD READER")).start();
		}
	}

	private void reportError(String msg) {
		Logger logger = Logger.getLogger(this.getClass().getName());
		logger.severe(msg);
	}

	@SuppressWarnings("unused")
	private void reportInfo(String msg) {
		Logger logger = Logger.getLogger(this.getClass().getName());
		logger.info(msg);
	}

	class JServerReader implements Runnable {

		private String host;
		private int port;
		private Socket socket;
		private BufferedReader in;
		private ExecutorService m_pool;
		private static final String CONTENT_LENGTH = "Content-Length: ";

		public JServerReader(String host, int port, ExecutorService pool) {
			this.host = host;
			this.port = port;
			this.m_pool = pool;
		}

		private void connect() throws IOException {
			socket = new Socket(host, port);
			in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
		}

		/**
		 * Clearing m_reading first makes the readData loop exit after the current pass.
		 */
		private void disconnect() {
			stopRead();
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				reportError("Cannot Close Socket Error: " + e.getMessage());
			}
		}

		/**
		 * A header line "Content-Length: N" sets N. A following blank line makes the loop read
		 * exactly N chars of body. N counts decoded chars, because the socket is read through a
		 * Reader. The value of length carries over to the next blank line until a new header
		 * replaces it.
		 */
		private void readData() {
			String line;
			int length = 0;
			char[] inputBuffer = new char[MAX_SIZE];

			while (m_reading) {
				try {
					line = in.readLine();

					if (line == null) {
						throw new EOFException("EOF in Reader");
					}
					if (line.startsWith(CONTENT_LENGTH)) {
						length = Integer.parseInt(line
								.substring(CONTENT_LENGTH.length()));
						if (length < 0) {
							throw new IOException("Invalid Content-Length: "
									+ length);
						}
					} else if ((line.length() == 0)
							|| (line.startsWith("\r\n"))) {
						int total_length = 0;
						StringBuilder content = new StringBuilder();

						// read may return fewer chars than asked for, so the body is read in
						// chunks. For example, with N = 10000 the requests are for 4096, 4096 and
						// 1808 chars when each read is filled.
						while (total_length < length) {
							int remaining_length = length - total_length;
							int chunk_size = (remaining_length > MAX_SIZE) ? MAX_SIZE
									: remaining_length;

							int read = in.read(inputBuffer, 0, chunk_size);
							if (read < 0) {
								throw new EOFException("EOF in Reader");
							}
							content.append(inputBuffer, 0, read);
							total_length += read;
						}

						sendToEventController(content.toString());
					}

				} catch (Exception ex) {
					// A non-numeric length or a negative length also ends here. disconnect clears
					// m_reading, so the outer loop stops.
					reportError("Error Reading: " + ex.getMessage());
					disconnect();
				}
			}
		}

		private void stopRead() {
			m_reading = false;
		}

		/**
		 * Connect, register, then read; each failure path closes the socket before the thread
		 * ends.
		 */
		public void run() {
			try {
				connect();
				if (!registerWithJServer(getWebserverId())) {
					reportError("Registration Failed");
					disconnect();
					return;
				}
				readData();
			} catch (Exception ex) {
				reportError("Exception on SocketRead Thread: "
						+ ex.getMessage());
				disconnect();
			}
		}
		
		public String getWebserverId() {
			return m_id;
		}

		/**
		 * Sends "POST", then SOAPAction, Content-Length and a Webserver-Auth header carrying
		 * Base64 of "user:pass", then a blank line and the envelope. It returns true only if the
		 * bytes were written while the socket reported connected.
		 */
		private boolean registerWithJServer(String webserverId) {

			boolean result = false;
			try {
				// AXIS MESSAGE CONTEXT
				MessageContext msgcontext = new MessageContext(new AxisServer());
				// These Axis properties keep xsi:type attributes and multi-ref ids out of the
				// serialized envelope.
				msgcontext.setProperty("sendXsiTypes", Boolean.FALSE);
				msgcontext.setProperty("sendMultiRefs", Boolean.FALSE);

				// SOAP ENVELOPE
				SOAPEnvelope envelope = new SOAPEnvelope();
				// RPC ELEMENTS
				RPCElement rpcEle = new RPCElement(START_MANAGED_EVENT_LISTENER);
				// PARAMETERIZE THE BODY
				rpcEle.addParam(new RPCParam(USERNAME, SgdPasswd.getProxyUser()));
				rpcEle.addParam(new RPCParam(CREDENTIAL, SgdPasswd
						.getProxyPass()));
				rpcEle.addParam(new RPCParam(ID, webserverId));

				String url = buildURL();
				rpcEle.setNamespaceURI(url);
				rpcEle.setEncodingStyle(null); // suppress the default
													// encoding style

				envelope.addBodyElement(rpcEle);

				// This outputs the envelope to a string.
				StringWriter writer = new StringWriter();
				envelope.outputImpl(new SerializationContext(writer, msgcontext));

				String envelopeXml = writer.toString();

				StringBuilder sb = new StringBuilder("POST").append('\n');
				sb.append("SOAPAction: ").append(url).append('\n');
				// Counted in the bytes that are sent, in the same platform charset.
				sb.append(CONTENT_LENGTH).append(Integer.toString(envelopeXml.getBytes().length)).append('\n');
				byte[] authdata = (SgdPasswd.getProxyUser() + ":" + SgdPasswd
						.getProxyPass()).getBytes();
				sb.append(WEBSERVERAUTH).append(
						Base64.encode(authdata)).append('\n');
				sb.append('\n');
				if (envelopeXml != null) {
					sb.append(envelopeXml);
				}
				// Uses the same platform charset as the Content-Length count, so the header
				// matches the bytes sent.
				byte[] msg = sb.toString().getBytes();
				if (socket.isConnected()) {
					socket.getOutputStream().write(msg, 0, msg.length);

					result = true;
				}
			} catch (Exception ex) {
				reportError("Cannot Send Registration Packet : "+ex.getMessage());
			}
			return result;
		}

		private String buildURL() {
			StringBuilder sb = new StringBuilder(
			"http://sgd.sun.com/webservices/");
			sb.append("document").append("/").append("event");
			return sb.toString();
		}

		private void sendToEventController(String evt) {
			Logger.getLogger(this.getClass().getName()).log(Level.FINE, "Event Received: {0}", evt);
			// Handing off to the pool frees the reader to read the next message right away. With
			// five workers, events may reach the controller in a different order than they
			// arrived.
			m_pool.submit(new EventControllerSender(evt));
		}

	}

	/**
	 * Static, so it holds no reference to the listener. It carries a single event string to the
	 * controller.
	 */
	static class EventControllerSender implements Runnable {
		
		private String m_event;
		
		public EventControllerSender(String evt) {
			m_event = evt;
		}
		
		public void run() {
			// Pass Event to Controller
			WSVEventController.getInstance().addNewEvent(m_event);
		}
	}

}
