/*
 * Holds one printer's name, driver, port, host, type and connection kind, starting name, driver
 * name, port, driver and host at a localised unknown text. Each string setter except
 * setPrinterType and setDescription ignores null and records that its field was set;
 * isPrinterKnown needs a type other than Unknown and a set port. fetchPrinterType asks a CGI under
 * the applet codebase for the print format, passing OS and driver strings chosen by a driver code,
 * and stores the reply without its prefix; readPrinterTypeFromConfig instead takes the language
 * from a config-backed printer object. describeConnection turns the connection kind into a
 * localised message.
 */
package com.lorranix.tta.client.printing;

import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class that can hold all descriptive information related to a printer.
 */
public class PrinterInfo {

	// Type of connection to use
	private int connectionType;
	/**
	 * describeConnection matches exact values, so a combination such as 3 falls into its default
	 * and gives an empty message.
	 */
	public static final int CONNECTION_NONE       = 0;
	public static final int CONNECTION_PERMANENT  = 1;
	public static final int CONNECTION_PRIVILEGED = 2;
	public static final int CONNECTION_INFO       = 4;

	/**
	 * Initial type code, and also the lower bound of the admin status range checked by
	 * DelayedQueryListener.
	 */
	static final int NOT_SET = -1;

	static final int TYPE_CODE_TEXT = 1;
	static final int TYPE_CODE_PCL = 2;
	static final int TYPE_CODE_POSTSCRIPT = 3;
	static final int TYPE_CODE_UNKNOWN = 4;

	static final int CODE_5 = 5;
	static final int CODE_6 = 6;
	static final int CODE_7 = 7;

	public static final String TYPE_TEXT = "Text";
	public static final String TYPE_PCL = "PCL";
	public static final String TYPE_POSTSCRIPT = "PostScript";
	public static final String TYPE_UNKNOWN = "Unknown";

	/**
	 * Default for portNumber, set in the constructor.
	 */
	static final int DEFAULT_PORT = 9100;

	/**
	 * Resolved against the codebase URL passed to fetchPrinterType.
	 */
	public static final String PRINTER_CGI_PATH = "../cgi-bin/ttaprinter.cgi";
	/**
	 * Removed from the CGI reply by stripConfigPrefix when it starts the reply.
	 */
	public static final String CGI_PREFIX = "TTAPRINTER=";
	public static final String CGI_OS_PARAM = "?os=";
	public static final String CGI_DRIVER_PARAM = "&driver=";

	/**
	 * Chunk size for reading the CGI reply and for sizing the assembled reply buffer.
	 */
	public static final int BUFFER_SIZE = 256;


	// Basic printer info
	private String name;
	private String driverName;

	private String driver;
	private String portName;
	private String host;

	// flags for basic printer data
	private boolean nameSet;
	private boolean portSet;
	private boolean driverSet;
	private boolean hostSet;
	private boolean driverNameSet;


	// type info
	private String printerType;
	private int typeCode; 
	
	// Desctiptive text
	private String description;

	// TCP port number (defaults to 9100)
	private int portNumber;

	private String unknownText = "Unknown";
	private PrintApplet applet;

	// building blocks for error messages
	protected Object[] messageArgs = new Object[4];

	public PrinterInfo () {
		// Text fields get the localised placeholder, while printerType starts at the fixed
		// TYPE_UNKNOWN constant that isPrinterKnown and fetchPrinterType compare against.
		unknownText = Messages.getMessage( "I0_Unknown" );
		name = unknownText;
		driverName = unknownText;
		portName = unknownText;
		driver = unknownText;
		host = unknownText;
		nameSet = false;
		portSet = false;
		driverSet = false;
		hostSet = false;
		printerType = new String( TYPE_UNKNOWN );
		typeCode = NOT_SET;
		connectionType = CONNECTION_NONE;
		portNumber = DEFAULT_PORT;

	}

	public String getName() {
		return( name );
	}

	public String getDriverName() {
		return( driverName );
	}

	public String getPortName() {
		return( portName );
	}

	public String getDriver() {
		return( driver );
	}

	public String getHost() {
		return( host );
	}

	public String getPrinterType() {
		return( printerType );
	}

	public int getTypeCode() {
		return( typeCode );
	}


	public String getDescription() {
		return( description );
	}

	public int getPortNumber() {
		return( portNumber );
	}


	/**
	 * A null name is ignored. A name also overwrites driverName without setting driverNameSet, and
	 * refreshes the applet when one is attached.
	 */
	public void setName( String newName ) {
		if ( newName != null ) {
			name = newName;
			nameSet = true;
			driverName = newName;
			if ( applet != null ) {
				applet.refreshStatus();
			}
		}
	}

	public void setDriverName( String newName ) {
		if ( newName != null ) {
			driverName = newName;
			driverNameSet = true;
		}
	}

	public boolean isNameSet() {
		return( nameSet );
	}


	public boolean isDriverNameSet() {
		return ( driverNameSet );
	}



	public void setPortName( String newName ) {
		if ( newName != null ) {
			portName = newName;
			portSet = true;
		}
	}


	public boolean isPortSet() {
		return( portSet );
	}


	public void setDriver( String newDriver ) {
		if( newDriver != null ) {
			driver = newDriver;
			driverSet = true;
		}
	}

	public boolean isDriverSet() {
		return( driverSet );
	}


	public void setHost( String newHost ) {
		if( newHost != null ) {
			host = newHost;
			hostSet = true;
		}
	}

	public boolean isHostSet() {
		return( hostSet );
	}



	public void setPrinterType( String newType ) {
		// Precondition: newType must not be null, because isPrinterKnown and fetchPrinterType call
		// equalsIgnoreCase on the stored value.
		printerType = newType;
	}

	
	public void setTypeCode( int newTypeCode ) {
		typeCode = newTypeCode;
	}

	public void setDescription( String newDescription ) {
		 description = newDescription;
	}

	public void setPortNumber( int newNumber ) {
		portNumber = newNumber;
	}

	public void setConnectionType( int type ) {
		this.connectionType = type;
	}

	public boolean isPrinterKnown() {
		// The comparison ignores case, so a stored type of unknown in any case still counts as not
		// known.
		if( !getPrinterType().equalsIgnoreCase( PrinterInfo.TYPE_UNKNOWN ) 
				&& isPortSet() ) {
			return( true );
		} else {
			return( false );
		}
	}

	public String toString() {
		StringBuffer	buf = new StringBuffer();

		buf = buf.append( "\n  Name: " );
		buf = buf.append( name );
		buf = buf.append( "\n  Port: " );
		buf = buf.append( portName );
		buf = buf.append( "\n  Driver Name: " );
		buf = buf.append( driverName );
		buf = buf.append( "\n  Driver: " );
		buf = buf.append( driver );
		buf = buf.append( "\n  Type: " );
		buf = buf.append( printerType );

		return( buf.toString() );
	}


	/**
	 * True for any value but CONNECTION_NONE, including values describeConnection has no message
	 * for.
	 */
	public boolean hasConnectionType() {
		if ( connectionType == CONNECTION_NONE ) {
			return( false );
		} else {
			return( true );
		}
	}



	public String describeConnection() {
		String result = "";
		switch( connectionType ) {
			case CONNECTION_NONE:
				result = "";
			  break;
			case CONNECTION_PERMANENT:
				result = Messages.getMessage( "E0_PermConn" );
			  break;
			case CONNECTION_PRIVILEGED:
				result = Messages.getMessage( "E0_Priv" );
			  break;
			case CONNECTION_INFO:
				// Fills all four slots of the shared argument array for the info message.
				messageArgs[0] = getName();
				messageArgs[1] = getPortName();
				messageArgs[2] = getPrinterType();
				messageArgs[3] = getDriver();
				result = Messages.getMessage( "E4_Info", messageArgs );
			  break;
			default:
				result = "";
			  break;
		}

		return( result );
	}



    /**
	*
	*	gets the printout format by requesting it from the server.
	*/
	public void fetchPrinterType( URL codebase, int driverCode, int connectionType ) 
			throws SecurityException 
	{
		// This local shadows the driver field; getDriver still reads the field.
		String os="";
		String driver = "";
		String printerTypeAsString;

		// A null codebase returns before the try, so the finally that logs the outcome does not
		// run.
		if( codebase == null ) {
			return;
		}
		DebugLog.log( DebugLog.LEVEL_WARN,  "getPrinterTypeFromServer codebase " + codebase );
		try {
			// Code 4 sends the OS family and printer name, code 2 the OS display name and driver
			// field, any other code the OS family and OS display name.
			switch( driverCode ) {
				case 4:
					os = PlatformInfo.getOsFamily();
					driver = getName();
				break;
				case 2:
					os = PlatformInfo.getOsDisplayName();
					driver = getDriver();
				break;
				default:
					os = PlatformInfo.getOsFamily();
					driver = PlatformInfo.getOsDisplayName();
				break;
			}
	
			// The argument, which shadows the field, decides this; a failed reflective invoke
			// becomes a SecurityException, while a missing method is only logged and the request
			// still goes ahead.
			if ( connectionType == CONNECTION_PRIVILEGED ) {
				//
				// Enable Universal Connect for cgi call
				//
				Method enableMethod = AwtHelper.getEnablePrivilegeMethod();
				if ( enableMethod != null ) {
					try {
						enableMethod.invoke( null, "UniversalConnect" );
					} catch ( Exception exception ) {
						DebugLog.log( DebugLog.LEVEL_WARN,  "Netscape security for universal connfailed" + exception );
						throw( new SecurityException( exception.toString() ) );
					}
				} else {
					DebugLog.log( DebugLog.LEVEL_WARN,  "Netscape privilege for universalconn failed" );
				}
			}

			// URLEncoder.encode(String) uses the platform default encoding to escape os and driver
			// for the query string.
			String cgiSubRequest = PRINTER_CGI_PATH + CGI_OS_PARAM + URLEncoder.encode( os ) + CGI_DRIVER_PARAM + URLEncoder.encode( driver );

			URL url;
			BufferedInputStream in;
			// Any failure opening the stream, Throwable included, logs and returns; the outer
			// finally then logs the outcome with the type unchanged.
			try {
				url = new URL( codebase, cgiSubRequest );
				URLConnection urlConnection = url.openConnection();
				in = new BufferedInputStream( urlConnection.getInputStream() );
			} catch ( Throwable tx ) {
				DebugLog.log( DebugLog.LEVEL_WARN,  "Failed to send GCI request "+tx );
				return;
			}
			DebugLog.log( DebugLog.LEVEL_INFO,  "PrinterType CGI request was "+url );

			byte[] bytes;
			byte[] headerBuf = new byte[BUFFER_SIZE];
			int bytesReadThisTime = 0;
			// size of the last successful read
			int lastReadCount = NOT_SET;
			Vector listOfBuffers = null;

			boolean done = false;
			try {
				while( !done ) { 
					bytes = new byte[BUFFER_SIZE];
					int bytesRead = 0;
					// Keeps reading until the 256-byte buffer is full or the stream ends, since a
					// single read may return fewer bytes.
					while( bytesRead < bytes.length ) {
						bytesReadThisTime = in.read( bytes, bytesRead,
							bytes.length - bytesRead );
						if( bytesReadThisTime < 0 ) {
							break;
						}
						bytesRead += bytesReadThisTime;
					}
					// the size of this pass's buffer, which after the loop is the final one
					lastReadCount = bytesRead;
					// Only a buffer filled without reaching end of stream is kept; the pass that
					// reaches it leaves its bytes in headerBuf, counted by lastReadCount.
					if( bytesReadThisTime == -1 ){							
						done = true;
					} else {
						if( listOfBuffers == null ) {
							listOfBuffers = new Vector();
						}
						listOfBuffers.addElement( bytes );
					}
	
					// headerBuf always ends up holding the latest pass's buffer, which after the
					// loop is the tail.
					for( int i=0; i < bytes.length; i++ ) {
						headerBuf[i] = bytes[i];
					}
				}
			} catch( IOException ioe ) { 
					DebugLog.log( DebugLog.LEVEL_WARN,  "Error reading CGI reply " + ioe );
					return; 
			} finally {
				try {
					in.close();
				} catch( IOException closeException ) {
				}
			}	
	
			String returnBuffer;
			if( listOfBuffers != null ) {
				// Sized for every kept buffer plus one more for the tail. Example: a 600-byte
				// reply read as two full buffers and 88 bytes allocates 768 bytes, copies 512
				// + 88 = 600 and returns 599 characters.
				byte[] returnBytes = new byte[ BUFFER_SIZE + listOfBuffers.size() * BUFFER_SIZE ];
				int headerIndex = 0;
				Enumeration iter = listOfBuffers.elements();
				while( iter.hasMoreElements() ) {
					bytes = ( byte[] ) iter.nextElement();
					for( int i = 0; i < bytes.length; i++ ) {
						returnBytes[headerIndex] = bytes[i];
						headerIndex++;
					}
				}
				// Example: a reply of exactly 512 bytes keeps two full buffers, then a pass reads
				// 0 bytes, so no tail is copied and 511 characters are returned.
				if( lastReadCount > 0 ) {
					for( int i=0; i < lastReadCount; i++ ) {
						returnBytes[headerIndex] = headerBuf[i];
						headerIndex++;
					}
				}
				// Decoding uses the platform default charset, while the cut below counts the bytes
				// copied.
				returnBuffer = new String( returnBytes );
				// drop the last character of the reply
				returnBuffer = new String( returnBuffer.substring( 0, headerIndex-1 ) );
			} else {
				// Example: a 40-byte reply ends in its first pass, so headerBuf holds it with
				// lastReadCount 40 and 39 characters are kept; an empty reply gives an empty
				// string through Math.max.
				returnBuffer = new String( headerBuf );             
				returnBuffer = new String( returnBuffer.substring( 0, Math.max( 0, lastReadCount-1 ) ) );
			}
	
			DebugLog.log( DebugLog.LEVEL_INFO,  "PrinterType CGI returns printer type as "+returnBuffer );
			printerTypeAsString = stripConfigPrefix( returnBuffer );

			// The stripped reply is stored as the type whether or not it matches one of the TYPE_
			// names.
			setPrinterType( printerTypeAsString );

		} finally {
			// Runs on every path after the null codebase check, early returns and a
			// SecurityException included, logging failure while the type is still Unknown and
			// success otherwise.
			if( getPrinterType().equalsIgnoreCase( TYPE_UNKNOWN ) ) {
				messageArgs[0] = os;
				messageArgs[1] = driver;
				messageArgs[2] = Messages.getMessage( "E0_InfAdm" );
				Messages.logMessage( "E3_CGI", messageArgs );
			} else {
				messageArgs[0] = getPrinterType();
				messageArgs[1] = os;
				messageArgs[2] = driver;
				Messages.logMessage( "S3_CGI", messageArgs );
			}
		}
			
	}


	/**
	*
	* read printer type from config
	*/
	public void readPrinterTypeFromConfig()
			throws SecurityException 
	{
		// The config-backed printer object is built from the driver field alone; its language,
		// when not null, replaces the type.
		com.lorranix.tta.client.applet.print.PrinterInfo pinfo = new com.lorranix.tta.client.applet.print.PrinterInfo(null, null, null, getDriver() );

		String lang = pinfo.getLanguage(); 
		if( lang!=null ) {
			try {
				setPrinterType( lang );
			} catch( Exception e ) {
			}
		}
	}


	/**
	* strip prefix
	*/
	private String stripConfigPrefix( String inStr ) {
		
		// The prefix is removed only at the very start; a reply without it is used whole.
		if( inStr.startsWith( CGI_PREFIX ) ) {
			return( inStr.substring( CGI_PREFIX.length() ) );
		} else {
			return( inStr );
		}
	} 


	/**
	 * Optional. Without an applet, setName does not refresh anything.
	 */
	public void setApplet( PrintApplet printApplet ) {
		applet = printApplet;
	}

}
