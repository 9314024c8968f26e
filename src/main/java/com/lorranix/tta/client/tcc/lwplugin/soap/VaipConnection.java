/*
 * Runs one HTTP/SOAP exchange over a socket: attachSocket wraps it in buffered streams, readLoop
 * reads messages one after another, dispatchPacket hands each to the subclass hook for requests or
 * for responses, and sendPacket writes outgoing messages to the same socket. Each incoming message
 * is framed by reading header lines up to a blank line and then exactly Content-Length body bytes.
 * The socket and its two streams are shared state; closeConnection clears all three, after which
 * sendPacket throws IOException until a new socket is attached.
 */
package com.lorranix.tta.client.tcc.lwplugin.soap;

import com.lorranix.tta.client.tcc.lwplugin.messages.ByteBuffer;
import com.lorranix.tta.client.tcc.lwplugin.messages.DebugLog;
import com.lorranix.tta.client.tcc.lwplugin.parser.Document;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpMessage;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpParser;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.ParseException;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapEnvelope;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public abstract class VaipConnection
{
   private Socket socket=null;

   private BufferedInputStream inputStream = null;

   private BufferedOutputStream outputStream = null;

   /**
    * Runs disconnect if any of the three resources is still set, so a connection never
    * disconnected still gets closed if the collector runs finalize.
    */
   protected void finalize ()
   {
      if (inputStream != null ||
	  outputStream != null ||
	  socket != null)
      {
	 disconnect();
      }
   }

   protected abstract void handleResponse (HttpResponse httpRes, SoapFault fault);
   protected abstract void handleResponse (HttpResponse httpRes, SoapResponse res);
   protected abstract void handleRequest (SoapPostRequest req, SoapMethodCall reqCall);
   protected abstract void onReadError();


   /**
    * Sets the document encoding to UTF-8 before serialising, matching the UTF-8 decoding
    * readPacket applies to incoming messages.
    */
   public void sendPacket (HttpMessage msg) throws IOException
   {
      byte[] packetData;

      try {
	 msg.getDocument().setEncoding ("UTF-8");

	 packetData = msg.toBytes();

	 if (outputStream != null)
	 {
	    outputStream.write (msg.toBytes());
	    outputStream.flush();
	    if (DebugLog.isLevelEnabled(DebugLog.LEVEL_MARKUP))
	    {
	       DebugLog.logMessage(DebugLog.LEVEL_MARKUP, "Sent the following packet:\n");
	       DebugLog.logMarkup (msg.toString());
	    }
	 }
	 else
	 {
	    throw new IOException("Output stream closed");
	 }
      }
      catch (java.io.UnsupportedEncodingException e)
      {
	 e.printStackTrace();
      }
   }

   protected void attachSocket (Socket newSocket) throws IOException
   {
      if (newSocket == null)
      {
	 throw new NullPointerException ("Can't set VAIPConnection to have a null socket");
      }

      // Are we changing sockets?
      // If so, don't leave the old socket hanging around
      if (socket != null)
      {
	 // Closing first releases the old socket and its streams; otherwise the old socket would stay
	 // open with no field referring to it.
	 closeConnection();
      }

      socket = newSocket;

      inputStream = new BufferedInputStream (socket.getInputStream());
      outputStream = new BufferedOutputStream (socket.getOutputStream());
   }

   public void disconnect()
   {
      try
      {
	 DebugLog.logDebug ("Stopping VAIP connection.");
	 closeConnection();
      } catch (Exception e) {}
   }

   /**
    * Each close sits in its own try, so a failure, including a NullPointerException when a field
    * is already null, does not stop the later closes or the nulling; a second call therefore only
    * swallows exceptions.
    */
   protected void closeConnection()
   {
      try  {inputStream.close();}   catch (Exception e) {}
      try  {outputStream.close();}  catch (Exception e) {}

      try  {socket.close();}  catch (Exception e) {}

      inputStream  = null;
      outputStream = null;
      socket       = null;
   }

   /**
    * A SoapPostRequest is treated as a call; an HttpResponse goes to the fault overload when its
    * parsed document is already a SoapFault and is otherwise wrapped as a SoapResponse. Other
    * message types are ignored. Exceptions from the hooks are logged and swallowed, so readLoop
    * keeps reading.
    */
   private void dispatchPacket (HttpMessage packet)
   {
      if (packet instanceof SoapPostRequest)
      {
	 try {
	    SoapMethodCall mc =
	       new SoapMethodCall ((SoapEnvelope) packet.getDocument());

	    handleRequest ((SoapPostRequest) packet, mc);
	 }
	 catch (Exception ex)
	 {
	    DebugLog.logExceptionWithMessage("Received the following exception while processing SOAP request",
					     ex);
	 }
      }
      else if (packet instanceof HttpResponse)
      {
	 try {
	    Document doc;

	    doc = packet.getDocument();
	    if (doc instanceof SoapFault) {
	       SoapFault fault;

	       fault = (SoapFault) doc;
	       handleResponse ((HttpResponse) packet, fault);
	    } else {
	       SoapResponse res;

	       res = new SoapResponse
		  ((SoapEnvelope) packet.getDocument());
	       handleResponse ((HttpResponse) packet, res);
	    }
	 }
	 catch (Exception ex)
	 {
	    DebugLog.logExceptionWithMessage("Received the following exception while processing SOAP response",
					     ex);
	 }
      }
   }

   /**
    * Reads until something other than a ParseException escapes: a ParseException skips that
    * message, while EOFException, other IOExceptions or a NumberFormatException from a bad
    * Content-Length end the loop via onReadError, and finally closes the connection.
    */
   protected void readLoop()
   {
      HttpMessage packet;

      try {
	 for (;;) {
	    try {
	       packet = readPacket ();
	       // Null means no Content-Length header was found or UTF8 decoding failed; it is logged
	       // and the loop reads the next header block.
	       if (packet == null)
	       {
		  DebugLog.logInfo ("Malformed SOAP packet");
	       }
	       else
	       {
		  DebugLog.logMessage(DebugLog.LEVEL_MARKUP, "Incoming packet:\n" + packet);
		  dispatchPacket (packet);
	       }
	    } catch (com.lorranix.tta.client.tcc.lwplugin.parser.ParseException e) {
	       e.printStackTrace();
	       continue;
	    }
	 }
      }
      catch (Exception ex)
      {
	 onReadError();
      }
      finally
      {
	 closeConnection();
      }
   }

   private HttpMessage readPacket ()
      throws IOException, ParseException
   {
      // Headers and body go into the same buffer, so the string parsed below is the whole HTTP
      // message: start line, headers, blank line and body.
      ByteBuffer buffer = new ByteBuffer (2048);
      int contentLength;
      String message;
      HttpMessage packet;

      // Read the headers
      contentLength = readHeaders (buffer);
      if (contentLength < 0)
      {
	 DebugLog.logMessage (16, "No Content-Length field "
			    + "found!");
	 return null;
      }

      // Read the body by reading the number of bytes specified by the
      // "content-length" value
      buffer.readFully (inputStream, contentLength);
         
      try 
      { 
	 message = new String (buffer.getBytes(), 
			       0, 
			       buffer.getCount(), 
			       "UTF8");
	 packet = (HttpMessage)
	    new HttpParser (message).parse ();
      }
      catch (java.io.UnsupportedEncodingException e)
      {
	 e.printStackTrace();
	 return null;
      }

      return packet;
   }

   /**
    * Returns -1 when no header starts with "Content-Length"; the match is case-sensitive, so
    * "content-length" is not found. If the header appears more than once, the last value wins.
    */
   private int readHeaders (ByteBuffer buffer)
      throws IOException
   {
      int startPos, length;
      int contentLength = -1;
      char c;
      String line=null;

      // Loop through headers until an empty line is encountered
      for (;;) {
	 // Read a line of header field
	 startPos = buffer.getCount();
	 length = 0;
	 for (;;) {
	    int b = buffer.readByte (inputStream);
	    c = (char) b;
	    // At end of stream b is -1, which casts to char value 0xFFFF rather than a newline, so
	    // testing the newline first still lets the b < 0 test catch EOF.
	    if (c == '\n')
	       break;
	    else if (b < 0)
	       throw new EOFException();
	    length++;
	 }

	 // Convert to string
	 line = new String (buffer.getBytes(),
			    startPos,
			    length).trim();

	 // If the line is zero-length, the headers have completed
	 // so return
	 if (line.length() == 0)
	 {
	    DebugLog.logMessage (2, "Finished reading headers");
	    break;
	 }

	 // Otherwise process the header message
	 DebugLog.logMessage(DebugLog.LEVEL_MARKUP, "Read header: " + line);

	 // Is this the Content-Length header?
	 // Convert to an integer if so
	 if (line.startsWith ("Content-Length"))
	 {
	    // The substring skips the name and one more character, the colon: for "Content-Length:
	    // 512", "Content-Length".length() + 1 is 15, substring(15) is " 512", and trim gives 512.
	    contentLength =
	       Integer.parseInt (line.substring("Content-Length".length() + 1).trim());
	 }
      }

      return contentLength;
   }
}
