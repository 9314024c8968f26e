package com.lorranix.tta.webservices.client.views;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class to wrap user-level SGD event registration information. It provides
 * various attributes and an event listener interface. There is a reader
 * thread running, which registers itself over a local socket connection.
 * The client connection is held open, and the thread blocks on socket
 * readLine() until an SGD-originated event is received.
 */
public class SGDEventReader implements Serializable, Runnable {

	private static final long serialVersionUID = 569493054965548656L;
	
	// Static constants
	private static final String HTTP_HEADER = "POST /lorranix/soap HTTP/1.1\r\n";
	private static final String CONT_LENGTH = "Content-Length: ";
	private static final String BLANK_LINE = "\r\n\r\n";
	private static final String XMLV_HEADER = "<?xml version='1.0' encoding='UTF-8'?>\r\n";
	private static final String SOAP_ENV_HD = "<SOAP-ENV:Envelope " +
												"xmlns:xsi='http://www.w3.org/1999/XMLSchema-instance' " +
												"xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/' " +
												"xmlns:xsd='http://www.w3.org/1999/XMLSchema'>\r\n";
	private static final String SOAP_BDY_HD = "<SOAP-ENV:Body>\r\n";
	private static final String INIT_HEADER = "<ns1:helperInit SOAP-ENV:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>\r\n";
	private static final String HPID_START = "<helperid xsi:type='xsd:string'>";
	private static final String HPID_END = "</helperid>\r\n";
	private static final String INIT_TAIL =	"</ns1:helperInit>\r\n";
	private static final String SOAP_BDY_TL = "</SOAP-ENV:Body>\r\n";
	private static final String SOAP_ENV_TL = "</SOAP-ENV:Envelope>\r\n";

	// Member variables
	private ArrayList<SGDListener> m_Listeners = new ArrayList<SGDListener>();
	private int m_Port;
	private String m_Id;
	private transient Socket m_Socket;
	private transient BufferedReader m_In;
	private transient BufferedOutputStream m_Out;
	private transient Thread m_Thread;

	// Static member variables
	private static HashMap<Integer, SGDEventReader> sm_Readers = new HashMap<Integer, SGDEventReader>();

	/**
	 * Method to return the SGDEventReader for a port, creating and
	 * registering it on first use.
	 * @param port The port to connect to.
	 * @return SGDEventReader
	 */
	synchronized public static SGDEventReader getInstance(int port) {
		// Static and synchronized, so two callers cannot create two readers for one port. Later
		// calls for the same port return the cached reader without reconnecting, until that
		// reader ends.
		SGDEventReader reader = null;
		Integer portI = Integer.valueOf(port);
		reader = sm_Readers.get(portI);
		if (reader == null) {
			reader = new SGDEventReader(port);
			sm_Readers.put(portI, reader);
			reader.register();
		}
		return reader;
	}

	/**
	 * Constructor. Sets the port and generates a default ID.
	 */
	private SGDEventReader(int port) {
		super();
		setPort(port);
		setID(null);
	}

	/**
	 * Method to return the SGD event ID string.
	 * @return Returns the m_Id.
	 */
	public String getID() {
		return m_Id;
	}

	/**
	 * Method to set the SGD event ID string.
	 * @param id The m_Id to set.
	 */
	public void setID(String id) {
		if (id == null) {
			// The default ID is "EVL" followed by the current time in milliseconds.
			m_Id = "EVL" + Long.toString(System.currentTimeMillis());
		} else {
			m_Id = id;
		}
	}

	/**
	 * Method to return the listening port for event messages.
	 * @return Returns the m_Port.
	 */
	public int getPort() {
		return m_Port;
	}

	/**
	 * Method to set the listening port for event messages.
	 * @param port The m_Port to set.
	 */
	public void setPort(int port) {
		// Negative ports are stored as 0.
		if (port < 0) {
			m_Port = 0;
		} else {
			m_Port = port;
		}
	}

	/**
	 * Method to implement the Runnable interface.
	 */
	public void run() {
		// Parse the name, data and action attributes from SGDEvent data,
		// and make sure that we always produce SGDEvent objects.
		final String SGD_DATA_START = "<data xsi:type=\"xsd:string\">";
		final String SGD_DATA_END = "</data>";
		final String SGD_DATA_ACTION = "&amp;action=";
		final String SGD_DATA_DATA = "&amp;data=";
		final String SGD_DATA_NAME = "&amp;name=";
		final String HTTP_CONTENT = CONT_LENGTH;
		final int HTTP_BODY_BUFFER_SIZE = 4096;
		// Loop flag; only the catch block sets it to 0, which ends the thread.
		int running = 1;
		char cbuf[] = new char[HTTP_BODY_BUFFER_SIZE];
		String data;
		int len = 0;
		while (running != 0) {
			try {
				// readLine() strips the line terminator, so the blank line that ends the headers
				// arrives as an empty string.
				data = m_In.readLine();
				if (data == null) {
					throw new EOFException("EOF in reader thread");
				} else if (data.startsWith(HTTP_CONTENT)) {
					// Get the amount of data 
					String clen = data.substring(HTTP_CONTENT.length());
					// A value that is not a number throws NumberFormatException, which ends the
					// reader through the catch block.
					len = Integer.parseInt(clen);
				} else if (data.length() == 0 || data.startsWith("\r\n")) {
					// Body found
					if (len < 0) {
						throw new IOException("Invalid content length");
					}
					// The initial capacity is capped at the buffer size, so a large length does
					// not preallocate that much.
					StringBuilder bodyBuilder = new StringBuilder(Math.min(len, HTTP_BODY_BUFFER_SIZE));
					int offs = 0;
					// Chars are read one at a time and counted by their encoded size, so reading
					// stops once len bytes have arrived.
					while (offs < len) {
						int count = m_In.read(cbuf, 0, 1);
						if (count < 0) {
							throw new EOFException("EOF in reader thread");
						}
						bodyBuilder.append(cbuf, 0, count);
						// A surrogate pair is counted once its second half has arrived.
						if (!Character.isHighSurrogate(cbuf[0])) {
							int charStart = bodyBuilder.length() - (Character.isLowSurrogate(cbuf[0]) ? 2 : 1);
							offs += bodyBuilder.substring(Math.max(charStart, 0)).getBytes().length;
						}
					}
					String body = bodyBuilder.toString();
					int dataStart = body.indexOf(SGD_DATA_START);
					if (dataStart > -1) {
						int dataEnd = body.indexOf(SGD_DATA_END, dataStart);
						// If the closing tag is missing, substring() throws and the reader stops.
						data = body.substring(dataStart + SGD_DATA_START.length(), dataEnd);
						// "&amp;" is not percent-encoding, so the separators survive decoding. For
						// example,
						// "name=a&amp;action=b&amp;data=c&amp;name=d&amp;action=e&amp;data=f"
						// yields names [a,d], actions [b,e] and values [c,f].
						data = URLDecoder.decode(data, "UTF-8");
						// Now decoded, parse for name/value pairs
						int dataOffset = data.indexOf("name=");
						ArrayList<String> names = null;
						ArrayList<String> actions = null;
						ArrayList<String> values = null;
						if (dataOffset > -1) {
							names = new ArrayList<String>();
							actions = new ArrayList<String>();
							values = new ArrayList<String>();
						}
						// A triple without a following action or data separator ends the loop,
						// because dataOffset becomes -1.
						while (dataOffset > -1) {
							int start = dataOffset;
							dataOffset = data.indexOf(SGD_DATA_ACTION, dataOffset);
							if (dataOffset > -1) {
								int actOffset = dataOffset;
								dataOffset = data.indexOf(SGD_DATA_DATA, dataOffset);
								if (dataOffset > -1) {
									int datOffset = dataOffset;
									dataOffset = data.indexOf(SGD_DATA_NAME, dataOffset);
									// The first name was found as "name=", so its 5 characters
									// are skipped. Later names follow a "&amp;name=" separator.
									names.add(data.substring(data.startsWith("name=", start) ? start + 5 : start + SGD_DATA_NAME.length(),
															 actOffset));
									actions.add(data.substring(actOffset + SGD_DATA_ACTION.length(), datOffset));
									if (dataOffset == -1) {
										// End of list (or only list!), get the trailing data
										values.add(data.substring(datOffset + SGD_DATA_DATA.length()));
									} else {
										// Middle of list
										values.add(data.substring(datOffset + SGD_DATA_DATA.length(), dataOffset));
									}
								}
							}
						}
						if (names != null) {
							// The three lists always have the same length, because each complete
							// triple adds to all of them together.
							int entries = names.size();
							Iterator<String> nameIter = names.iterator();
							Iterator<String> actIter = actions.iterator();
							Iterator<String> datIter = values.iterator();
							for (int i = 0; i < entries; i++) {
								SGDEvent event = new SGDEvent(this);
								event.setName(nameIter.next());
								event.setAction(actIter.next());
								event.setData(datIter.next());
								// Tell the world
								notifySGD(event);
							}
						}
					}
					// The next body needs a fresh Content-Length header; without one it is read as
					// zero length.
					len = 0; // Reset the content length
				}
			} catch (Exception ex) {
				// Just drop out, send a dummy event to signal to the client.
				running = 0;
				shutdown();
				// Any failure, including EOF, ends the loop. This all-null event tells
				// RegisterSGDEvent instances to shut down.
				SGDEvent event = new SGDEvent(this);
				event.setName(null);
				event.setAction(null);
				event.setData(null);
				notifySGD(event);
			}
		}
	}

	/**
	 * Method to add a user-implemented event listener.
	 * @param listener The listener to be added to the list.
	 */
	public synchronized void addSGDListener(SGDListener listener) {
		m_Listeners.add(listener);
    }

    /**
     * Method to remove a user-implemented event listener.
     * @param listener The listener to be removed from the list.
     */
	public synchronized void removeSGDListener(SGDListener listener) {
		m_Listeners.remove(listener);
	}

	/**
	 * Method to implement the controlled notification of events.
	 * @param event The actual event to be reported to the observers.
	 */
	protected void notifySGD(SGDEvent event) {
		ArrayList<SGDListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<SGDListener>(m_Listeners);
		}
		Iterator<SGDListener> iter = listeners.iterator();
		while (iter.hasNext()) {
			SGDListener listener = iter.next();
			listener.onSGDEvent(event);
		}
	}

    /**
     * Method to set up the client socket and transmit a registration request.
     * The reader thread is also started here.
     */
	synchronized private void register() {
		try {
			m_Socket = new Socket("localhost", m_Port);
			m_In = new BufferedReader(new InputStreamReader(m_Socket.getInputStream()));
			m_Out = new BufferedOutputStream(m_Socket.getOutputStream());
			StringBuilder builder = new StringBuilder();
			builder.append(XMLV_HEADER);
			builder.append(SOAP_ENV_HD);
			builder.append(SOAP_BDY_HD);
			builder.append(INIT_HEADER);
			builder.append(HPID_START);
			builder.append(m_Id);
			builder.append(HPID_END);
			builder.append(INIT_TAIL);
			builder.append(SOAP_BDY_TL);
			builder.append(SOAP_ENV_TL);
			// The length is the UTF-8 byte count of the SOAP body alone, taken before any header
			// is prepended.
			int len = builder.toString().getBytes("UTF-8").length;
			// Inserts at position 0 go in reverse order, giving the final order of request line,
			// Content-Length, length, blank line, body. BLANK_LINE ends both the Content-Length
			// line and the header block.
			builder.insert(0, BLANK_LINE);
			builder.insert(0, Integer.toString(len));
			builder.insert(0, CONT_LENGTH);
			builder.insert(0, HTTP_HEADER);
			m_Out.write(builder.toString().getBytes("UTF-8"));
			m_Out.flush();
			// The thread starts only after the request has been flushed. After an IOException no
			// thread runs and m_In stays null.
			m_Thread = new Thread(this);
			m_Thread.start();
		} catch (IOException e) {
			shutdown();
		}
	}

	/**
	 * Method to close the socket and drop this reader from the cache.
	 */
	private void shutdown() {
		synchronized (SGDEventReader.class) {
			Integer portI = Integer.valueOf(m_Port);
			if (sm_Readers.get(portI) == this) {
				sm_Readers.remove(portI);
			}
		}
		if (m_Socket != null) {
			try {
				m_Socket.close();
			} catch (IOException e) {
			}
		}
	}
}
