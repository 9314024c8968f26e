/*
 * Thread that reads one service's output stream and sends it to the server through the applet's
 * sendData2. Every packet starts with a 5-byte header: the service id as 4 little-endian bytes,
 * then a type byte that is 0 for data. run blocks for one byte, then drains whatever is already
 * available until the packet nears CHUNK_LIMIT. stopInput waits for run to end, then sends a
 * header with type 1.
 */
package com.lorranix.tta.client.clientaccess;

import com.lorranix.tta.client.tF.DebugLog;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ClientAccessInput extends Thread {

    Applet applet;
    int serviceId;
    InputStream input;
    /**
     * The inner loop stops adding once the buffer reaches this size; each read adds at most 1024
     * bytes, so a packet holds at most 31742 + 1024 = 32766 bytes, header included.
     */
    static final int CHUNK_LIMIT = 31743; 
    private ByteArrayOutputStream buffer;

    public ClientAccessInput(Applet applet, int serviceId, InputStream input) {
        DebugLog.log(4, new StringBuffer("ClientAccessInput(): ServiceID ").append(serviceId).toString());
        setName(new StringBuffer("CAInput(").append(serviceId).append(")").toString());
	this.applet = applet;
        this.serviceId = serviceId;
        this.input = input;
        buffer = new ByteArrayOutputStream();
    }

    /**
     * join blocks until run ends, which happens at end of stream or on an IOException. The stop
     * header for serviceId 258 is 02 01 00 00 01.
     */
    public void stopInput() {
        DebugLog.log(4, "Stopping client input thread");
        try {
            join();
        }
        catch (InterruptedException ex) {
        }
        ClientAccessApplet app = (ClientAccessApplet) applet;
        byte[] bytes = new byte[5];
        bytes[0] = (byte)(serviceId & 0xFF);
	bytes[1] = (byte)((serviceId >> 8) & 0xFF);
	bytes[2] = (byte)((serviceId >> 16) & 0xFF);
	bytes[3] = (byte)((serviceId >> 24) & 0xFF);
        bytes[4] = 1;
        app.sendData2(bytes);     	
        super.stop();
  
    }

    public void run() {
        DebugLog.log(16, "ClientAccessInput() - Starting the input reader");
        ClientAccessApplet app = (ClientAccessApplet) applet;
        // One 1024-byte array serves as both header scratch space and read buffer; only the
        // written range is copied into buffer each time.
        byte[] bytes = new byte[1024];
        bytes[0] = (byte)(serviceId & 0xFF); 
        bytes[1] = (byte)((serviceId >> 8) & 0xFF);
        bytes[2] = (byte)((serviceId >> 16) & 0xFF);
        bytes[3] = (byte)((serviceId >> 24) & 0xFF);
        bytes[4] = 0;
        buffer.write(bytes, 0, 5);
        try {
            while (true) {
                DebugLog.log(16, "Reading from input stream...");
                // This blocking read waits for the first byte of a packet; -1 means the service
                // closed its side, which ends the loop.
                int i = input.read();
                if (i < 0) {
                    DebugLog.log(16, "End of input stream");
                    break;
                }
                bytes[0] = (byte) i;
                buffer.write(bytes, 0, 1);
                DebugLog.log(16, "Data available...");
                // available() lets the loop take only bytes that are already there without
                // blocking, at most 1024 per read.
                while (buffer.size() < CHUNK_LIMIT) {
                    int count = 0;
                    int bytesAvailable = input.available();
                    DebugLog.log(16, new StringBuffer("Bytes available: ").append(bytesAvailable).toString());
                    if (bytesAvailable == 0) {
                        break;
                    }
                    if (bytesAvailable > 1024) {
                        bytesAvailable = 1024;
                    }
                    count = input.read(bytes, 0, bytesAvailable);
                    DebugLog.log(16, new StringBuffer("Read: ").append(count).append(" bytes").toString());
                    buffer.write(bytes, 0, count);
                }
                DebugLog.log(16, new StringBuffer("Sending ").append(buffer.size()).append(" bytes").toString());
                app.sendData2(buffer.toByteArray());
                // The buffer is reset and a fresh data header is written, so the next packet
                // starts with the same 5 bytes.
                buffer.reset();
                bytes[0] = (byte)(serviceId & 0xFF);
                bytes[1] = (byte)((serviceId >> 8) & 0xFF);
                bytes[2] = (byte)((serviceId >> 16) & 0xFF);
                bytes[3] = (byte)((serviceId >> 24) & 0xFF);
                bytes[4] = 0;
                buffer.write(bytes, 0, 5);
            }
        } catch (IOException ex) {
            DebugLog.log(1, new StringBuffer("Caught: ").append(ex).toString());
        }
    }   
}
