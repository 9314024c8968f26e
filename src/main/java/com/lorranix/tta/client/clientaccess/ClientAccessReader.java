/*
 * Reassembles frames from the server connection and routes each to a per-service loader. Frame
 * layout: byte 0 is the type, bytes 1-4 are the little-endian total length including the header,
 * bytes 5-8 are the service id, and the rest is payload. A start frame names a class, creates and
 * starts a loader kept in a table by id, and blocks until the loader calls inputStarted. Data
 * frames go into that loader's pipe, and stop frames remove and stop it. Each processData call
 * handles at most one frame, and unconsumed bytes stay buffered for the next call.
 */
package com.lorranix.tta.client.clientaccess;

import com.lorranix.tta.client.tF.DebugLog;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ClientAccessReader {

    /**
     * Values of the first byte of a frame.
     */
    protected final static int TYPE_START = 0;
    protected final static int TYPE_DATA = 1;
    protected final static int TYPE_STOP = 2;
    /**
     * Bytes received but not yet consumed as a frame; partial frames wait here across calls.
     */
    private ByteArrayOutputStream buffer; 
    Applet applet;
    /**
     * Maps Integer service id to its ClientAccessLoader.
     */
    private Hashtable loaders = new Hashtable();

    /**
     * Synchronized so frames are parsed one at a time; a first byte other than 0, 1 or 2 matches
     * no branch and the bytes stay in the buffer.
     */
    public synchronized void processData(byte[] bytes) {
       DebugLog.log(4, new StringBuffer("ProcessData, packet length: ").append(bytes.length).toString());
       buffer.write(bytes, 0, bytes.length);
       DebugLog.log(4, "Added data to byte array");
       byte[] b = buffer.toByteArray();
       DebugLog.log(4, "Looking at 0 byte");
       if (b[0] == TYPE_START) {
          if (buffer.size() < 5) {
              DebugLog.log(4, new StringBuffer("Returning due to got ").append(buffer.size()).append(" wanted 5").toString());
              return;
          }
          // For example, bytes 1-4 of 2A 00 00 00 give a length of 42, which leaves a class name
          // of 42 - 9 = 33 bytes.
          int len = (b[1] & 0xff) | (b[2] & 0xff) << 8 | (b[3] & 0xff) << 16 | (b[4] & 0xff) << 24;  
          DebugLog.log(4, new StringBuffer("Got length of ").append(len).toString());
          if (buffer.size() < len ) {
              DebugLog.log(4, new StringBuffer("Returning due to got ").append(buffer.size()).append(" wanted ").append(len).toString());
              return;
          }
          int serviceId = (b[5] & 0xff) | (b[6] & 0xff) << 8 | (b[7] & 0xff) << 16 | (b[8] & 0xff) << 24; 
          DebugLog.log(4, new StringBuffer("Got service id of ").append(serviceId).toString());
          // Decoded with the platform default charset.
          String serviceName = new String(b, 9, len - 9);
          DebugLog.log(4, new StringBuffer("Got classname of ").append(serviceName).toString());
          // The frame is consumed before the loader starts, so the next call begins at the
          // following frame.
          consumeFrame(b, len);
          DebugLog.log(4, "Creating the loader");
          ClientAccessLoader loader = new ClientAccessLoader(applet, serviceId, serviceName, this);
          Integer id = new Integer(serviceId);
          loaders.put(id, loader);
          DebugLog.log(4, "Starting the loader thread");
          loader.start();
          try {
              DebugLog.log(4, "Waiting for client thread to start");
              // wait releases this object's lock so the loader thread can call inputStarted;
              // processData returns only after that notify.
              wait();
          }
          catch (InterruptedException ex) {
              DebugLog.log(4, "Client thread to started");
          }
       }
       else if (b[0] == TYPE_DATA) {
          if (buffer.size() < 5) {
              DebugLog.log(4, new StringBuffer("Returning due to got ").append(buffer.size()).append(" wanted 5").toString());
              return;
          }
          int len = (b[1] & 0xff) | (b[2] & 0xff) << 8 | (b[3] & 0xff) << 16 | (b[4] & 0xff) << 24;
          if (buffer.size() < len ) {
              DebugLog.log(16, new StringBuffer("Returning due to got ").append(buffer.size()).append(" wanted ").append(len).toString());
              return;
          }
          int serviceId = (b[5] & 0xff) | (b[6] & 0xff) << 8 | (b[7] & 0xff) << 16 | (b[8] & 0xff) << 24;
          DebugLog.log(4, new StringBuffer("Got service id of ").append(serviceId).toString());
          DebugLog.log(4, new StringBuffer("Got data packet of length ").append(len).toString());
          Integer id = new Integer(serviceId);
          ClientAccessLoader loader = (ClientAccessLoader) loaders.get(id);
          // Data for an unknown id, or for a loader whose run has not yet built its pipes, is
          // discarded with its frame.
          if (loader == null || loader.getServerOutput() == null) {
              DebugLog.log(1, new StringBuffer("No loader object found for service id ").append(serviceId).toString());
              consumeFrame(b, len);
              return;
          }
          try {  
              // Writes only the payload into the service's pipe; a full pipe blocks this write
              // until the service reads.
              loader.getServerOutput().write(b, 9, len - 9);
              loader.getServerOutput().flush();
          }
          catch (IOException ex) {
              DebugLog.log(1, new StringBuffer("Exception: ").append(ex).toString());
              // The loader thread is stopped but stays in the table; finally still consumes the
              // frame.
              loader.stop();
          }
          finally {
              consumeFrame(b, len);
          }
       }
       else if (b[0] == TYPE_STOP) {
          if (buffer.size() < 5) {
              DebugLog.log(4, new StringBuffer("Returning due to got ").append(buffer.size()).append(" wanted 5").toString());
              return;
          }
          int len = (b[1] & 0xff) | (b[2] & 0xff) << 8 | (b[3] & 0xff) << 16 | (b[4] & 0xff) << 24;
          if (buffer.size() < len ) {
              DebugLog.log(16, new StringBuffer("Returning due to got ").append(buffer.size()).append(" wanted ").append(len).toString());
              return;
          }
          int serviceId = (b[5] & 0xff) | (b[6] & 0xff) << 8 | (b[7] & 0xff) << 16 | (b[8] & 0xff) << 24;
          Integer id = new Integer(serviceId);
          // Removing before stopping means later data frames for this id are discarded.
          ClientAccessLoader loader = (ClientAccessLoader) loaders.remove(id);
          if (loader != null) {
              loader.stop();
          }
          consumeFrame(b, len);
       }
    }


    /** Drops the frame of len bytes from the buffer and keeps the bytes after it. */
    private void consumeFrame(byte[] b, int len) {
       // For example, with b of 50 bytes and len 42, the last 8 bytes become the new buffer
       // content.
       buffer.reset();
       buffer.write(b, len, b.length - len);
    }

    /**
     * Stops every loader thread and empties the table; any buffered bytes are kept.
     */
    void stopAll() {
        DebugLog.log(16, "ClientAccessReader::stop()");
        Enumeration loaderEnum = loaders.elements();
        while(loaderEnum.hasMoreElements()) {
           ClientAccessLoader loader = (ClientAccessLoader) loaderEnum.nextElement();
           loader.stop();
        }
        loaders.clear();
    }

    /**
     * Synchronized because notifyAll needs the lock that processData waits on.
     */
    public synchronized void inputStarted() {
        DebugLog.log(4, "Input started - notify waits");
        notifyAll();
    }


    public ClientAccessReader(Applet applet) {
       DebugLog.log(4, "ClientAccessReader() ");
       this.applet = applet;
       // Starts with a capacity of 1024 bytes and grows as frames arrive.
       buffer = new ByteArrayOutputStream(1024);
    }

}
