/*
 * Frames every outgoing message as a command byte, a 16-bit little-endian body length and a body,
 * and reads incoming packets through a PacketReaderThread into a shared header and input buffer.
 * Each send method is synchronized on the connection, writes its message into the buffered socket
 * stream and flushes, so calls from different threads, including the delayed-ack thread, cannot
 * interleave bytes. Counts passed to onTick accumulate in pendingBytes and go out as command 16,
 * either when onTick sees enough pending or when a background thread polls every 100 ms while
 * delayed acks are on. sendHandshake starts the reader and switches delayed acks on. readCommand
 * then sets command and length, and the get...At accessors decode the body from the buffer; close
 * stops both and shuts the stream and socket.
 */
package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.dialogs.TimerListener;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.ScreenBounds;
import com.lorranix.tta.client.platform.ScreenBounds2;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serves as the Runnable for the delayed-ack thread through run, and as a TimerListener through
 * onTick.
 */
public class ProtocolConnection extends BaseConnection implements Runnable, TimerListener {
    // Interval between checks of the delayed ack thread.
    private static final int POLL_INTERVAL = 100; // ms

    /**
     * Initial size of the input buffer, 65536 bytes; ensureBuffer replaces it with a larger array
     * when asked.
     */
    protected static final int BUFFER_SIZE = 64 * 1024;
    /**
     * With immediateAck on, onTick waits until more than 262144 bytes are pending before sending
     * an ack.
     */
    protected static final int FLUSH_THRESHOLD = 256 * 1024;

    protected PacketReaderThread reader;
    protected BufferedOutputStream out;
    protected Socket socket;
    /**
     * readCommand takes the command from header[0] and the body length, little-endian, from
     * header[1] and header[2].
     */
    protected byte[] header = new byte[3];
    protected byte command;
    protected int length;
    /**
     * Several send methods call release on this when writing throws IOException.
     */
    protected Releasable listener;

    /**
     * Running sum of onTick values. flushPending resets it to 0 and sends only its low 32 bits.
     */
    protected long pendingBytes; // byte acks not sent yet
    protected boolean immediateAck = false; // immediate byte acks?
    /**
     * Loop condition of run: clearing it ends the ack thread after its current 100 ms sleep.
     */
    protected boolean ackPending = false; // delayed ack pending?
    Thread ackThread; // background thread sending delayed acks

    protected byte[] buffer = new byte[BUFFER_SIZE]; // input buffer

    public ProtocolConnection(Socket socket, Releasable listener)
                                                       throws IOException {
        this.listener = listener;
        // The reader is only created here; sendHandshake is what starts it.
        reader = new PacketReaderThread(socket, this);
        out = new BufferedOutputStream(socket.getOutputStream());
        this.socket = socket;
        immediateAck = false;
    }

    /**
     * Turning immediate acks on clears ackPending, so a running ack thread leaves its loop on its
     * next check.
     */
    protected synchronized void setImmediateAck(boolean userImmediate) {
        immediateAck = userImmediate;
        if (userImmediate) {
            // No need for delayed ack task.
            ackPending = false;
            ackThread = null;
            return;
        }

        // A new thread starts unless one is already pending and still referenced, so repeated
        // calls with false do not pile up threads.
        if (!ackPending || ackThread == null) {
            ackPending = true;
            ackThread = new Thread(this, "Delayed ack");
            ackThread.start();
        }
    }

    /**
     * Grows only, never shrinks. The old contents are not copied, and anyone holding the array
     * from getBuffer keeps the old one.
     */
    protected byte[] ensureBuffer(int length) {
        if (length > buffer.length) {
            buffer = new byte[length];
        }
        return buffer;
    }

    /**
     * Clearing ackPending also stops the delayed-ack thread. After this, reader is null, so
     * readCommand returns -1 and drainInput does nothing.
     */
    public void stopReader() {
        // Stop any delayed ack task
        ackPending = false;

        if (reader != null) {
            reader.restart();
        }
        reader = null;
    }

    public void close() {
        try {
            // Stops the reader first, then closes the stream and the socket. Fields are nulled so
            // that sendClear, sendRefresh and sendAbort return early afterwards.
            stopReader();

            if (out != null) {
                out.close();
            }
            out = null;

            if (socket != null) {
                socket.close();
            }
            socket = null;
        }
        catch (IOException e) {
            // Do nothing
        }
    }

    private final int readShort(byte[] array, int offset) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234. The result is always in 0..65535.
        return (array[offset] & 0xff) | ((array[offset + 1] & 0xff) << 8);
    }

    private final int readInt24(byte[] array, int offset) {
        // Little-endian over three bytes: 0x56, 0x34, 0x12 give 0x123456.
        return (array[offset] & 0xff) | ((array[offset + 1] & 0xff) << 8)
               | ((array[offset + 2] & 0xff) << 16);
    }

    private final int unsignedByte(byte b) {
        return b & 0xff;
    }

    private final int readSignedShort(byte[] array, int offset) {
        // The high byte is sign-extended: 0xFE, 0xFF give 0xFE | (-1 << 8) = -2, so the range is
        // -32768..32767.
        return (array[offset] & 0xff) | ((short)array[offset + 1] << 8);
    }

    private void write24(int value) throws IOException {
        // Unlike write16 and write32, this writes the high byte first.
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    private void write16(int value) throws IOException {
        // Low byte first, and only the low 16 bits survive, because OutputStream.write(int) keeps
        // the low 8 bits of each call: 0x1234 goes out as 0x34, 0x12.
        out.write(value);
        out.write(value >> 8);
    }

    private void write32(int value) throws IOException {
        // Little-endian, four bytes, low byte first.
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    // Write a string prefixed by its length as a 16-bit value.
    private void writeString(String str) throws IOException {
        // A null string gives length 0 and writes no bytes. The prefix holds the UTF-8 byte count,
        // not the char count.
        int len = utf8Length(str);

        write16(len);
        if (len != 0) {
            try {
                byte buf[] = str.getBytes("UTF8");
                out.write(buf);
            } catch (Exception e) {
                System.err.println(e);
            }
        }
    }

    /**
     * A Java string of two chars can take up to six UTF-8 bytes.
     */
    public synchronized void onTick(long timeElapsed)
                                                           throws IOException {
        // Accumulate the count and acknowledge once enough is pending.
        pendingBytes += timeElapsed;
        if (immediateAck) {
            if (pendingBytes > FLUSH_THRESHOLD) {
                flushPending();
            }
        }
        else if ((pendingBytes/1024) > 0) {
            flushPending();
        }
    }

    // Called by the main thread and the background ack thread.
    public synchronized void flushPending() throws IOException {
        // Also reached from the ack thread every 100 ms, so an empty count must send nothing.
        if (pendingBytes == 0) {
            // Nothing to write
            return;
        }

        // Send acknowledgement to server.
        out.write(16);
        write16(4);
        write32((int)pendingBytes);
        out.flush();
        pendingBytes = 0;
    }

    /**
     * Same layout as the ack but with command 19. The parameter shadows the field, so pendingBytes
     * is left unchanged.
     */
    public synchronized void sendCredit(long pendingBytes) throws IOException {
        out.write(19);
        write16(4);
        write32((int)pendingBytes);
        out.flush();
    }

    /**
     * Write errors are swallowed here, and the listener is not released.
     */
    public synchronized void sendRectangle(byte window, Rectangle r) {
      try {
        // Body of 9 bytes: window, then left, top, right, bottom. For x=10, width=30, the third
        // value is 40, a corner and not a width.
        out.write(6);
        write16(9);
        out.write(window);
        write16(r.x);
        write16(r.y);
        write16(r.x + r.width);
        write16(r.y + r.height);
        out.flush();
      } catch (IOException e) {
      }
    }

    /**
     * val1 is the command byte and val0 is the one-byte body. sendBytePairReversed writes the same
     * bytes.
     */
    public synchronized void sendBytePair(byte val0, byte val1) {
      try {
        out.write(val1);
        write16(1);
        out.write(val0);
        out.flush();
      } catch (IOException e) {
      }
    }

    public synchronized void sendInsets(byte val0, Insets val1) {
      try {
        // Body of 9 bytes: one byte, then the four insets in the order left, right, top, bottom.
        out.write(38);
        write16(9);
        out.write(val0);
        write16(val1.left);
        write16(val1.right);
        write16(val1.top);
        write16(val1.bottom);
        out.flush();
      } catch (IOException e) {
      }
    }

    public synchronized void sendThreeBytes(byte window, byte event, byte value) {
      try {
        // Body of 3 bytes: window, event and value, one byte each.
        out.write(34);
        write16(3);
        out.write(window);
        out.write(event);
        out.write(value);
        out.flush();
      } catch (IOException e) {
      }
    }

    public synchronized void sendBytePairAlt(byte val0, byte val1) {
      try {
        // Body of 2 bytes: the two bytes in argument order.
        out.write(36);
        write16(2);
        out.write(val0);
        out.write(val1);
        out.flush();
      } catch (IOException e) {
      }
    }

    public synchronized void sendLayout(byte val0, Rectangle bounds,
				 Rectangle frame, Insets insets, int mbarHeight) {
      try {
        out.write(35);
        // 27 = one byte plus thirteen 16-bit values: four for bounds, four for frame, four insets
        // and the menu bar height. Bounds and frame are sent as x, y, width, height, unlike
        // sendRectangle.
        write16(27); // bytes to follow
	  
        out.write(val0);

        // bounds 
        write16(bounds.x);
        write16(bounds.y);
        write16(bounds.width); 
        write16(bounds.height);

        // frame
        write16(frame.x);
        write16(frame.y);
        write16(frame.width); 
        write16(frame.height);

        write16(insets.left);
        write16(insets.right);
        write16(insets.top);
        write16(insets.bottom);

        write16(mbarHeight);
        out.flush();
      } catch (IOException e) {
      }
    }

    public synchronized void sendByteAndInts(byte window, byte op,
                                             int x, int y) {
      try {
        // Body of 5 bytes: window plus two 16-bit coordinates. The caller supplies the command
        // byte.
        out.write(op);
        write16(5);
        out.write(window);
        write16(x);
        write16(y);
        out.flush();
      } catch (IOException e) {
      }
    }

    public synchronized void sendBytePairReversed(byte val0, byte val1) {
      try {
        out.write(val1);
        write16(1);
        out.write(val0);
        out.flush();
      } catch (IOException e) {
      }
    }

    /**
     * op is the command; the body is window, button and two 16-bit values, 6 bytes.
     */
    public synchronized void sendByteTriple(byte window, byte op, byte button,
                                            int x, int y) {
      try {
        out.write(op);
        write16(6);
        out.write(window);
        out.write(button);
        write16(x);
        write16(y);
        out.flush();
      } catch (IOException e) {
      }
    }
    public synchronized void sendFourInts(byte window, int x, int y,
                                                        int delta, int units) {
      try {
        out.write(40);
        // 9 = the window byte plus four 16-bit values.
        write16(9);
        out.write(window);
        // delta and units go on the wire before x and y.
        write16(delta);
        write16(units);
        write16(x);
        write16(y);
        out.flush();
      } catch (IOException e) {
      }
    }

    /**
     * op is the command byte, not part of the body.
     */
    public synchronized void sendByteInt(byte op, int value) {
      try {
        out.write(op);
        write16(2);
        write16(value);
        out.flush();
      } catch (IOException e) {
      }
    }

    public synchronized void sendByteTwoInts(byte op,
						int keyCode, int keyChar) {
      try {
        out.write(op);
        // Body of 4 bytes: keyCode and keyChar, each cut to 16 bits.
        write16(4);
        write16(keyCode);
        write16(keyChar);
        out.flush();
      } catch (IOException e) {
      }
    }

    public synchronized void sendInt9(int val) {
      try {
        // Command 9 with a single 16-bit value.
        out.write(9);
        write16(2);
        write16(val);
        out.flush();
      } catch (IOException e) {
      }
    }

    public synchronized void sendClear() {
      try {
	// Returns silently once close has nulled the stream.
	if (out == null) {
	    return;
	}
        out.write(13);
        write16(0);
        out.flush();
      } catch (IOException e) {
      }
	
    }

    public synchronized void sendOp31(int val0) {
        try {
          out.write(31);
          write16(2);
          write16(val0);
          out.flush();
        } catch (IOException e) {
	    // Unlike most fixed-size senders, a write failure here releases the listener.
	    listener.release();
        }
    }

    public synchronized void sendCancel() {
      try {
        // Command 33 with an empty body.
        out.write(33);
        write16(0);
        out.flush();
      } catch (IOException e) {
      }
    }

    // Send arbitrary number of Strings to the server.
    public synchronized void sendStrings(String[] s) {
        try {
            // A null array sends a count of 0. A null element is sent as an empty string, since
            // utf8Length and writeString both treat null as length 0.
            int slen = 0;
            int n = 0;
            if (s != null) {
                n = s.length;
            }
            for (int i = 0; i < n; i++) {
                slen += utf8Length(s[i]);
            }
            out.write(42);
            // 2 bytes of count, the string bytes, and a 2-byte prefix per string: for "ab" and "é"
            // (2 UTF-8 bytes each) that is 2 + 4 + 4 = 10.
            write16(2 + slen + n * 2);
            write16(n);
            for (int i = 0; i < n; i++) {
                writeString(s[i]);
            }
            out.flush();
        } catch (IOException e) {
        }
    }

    // Send a 32-bit value 'id' followed by 'str'.
    public synchronized void sendLongString(long id, String str) {
        try {
            out.write(41);
            // 6 = 4 bytes of id plus the 2-byte string prefix. Only the low 32 bits of id are
            // sent.
            write16(6 + utf8Length(str));
            write32((int)id);
            writeString(str);
            out.flush();
        } catch (IOException e) {
        }
    }

    // Send data to the server, split into fragments of at most 65436 bytes.
    public synchronized void sendLargeData(String extension, byte[] data) {
        // j is the start of the current fragment and k its end, both indexes into data.
        int j = 0; // index into data
        int k = 0;
        int numCommands = 1;
        int len = 0;
        long dataLen = 0;

        if (data != null) {
            dataLen = data.length;
        }

        byte fragBit;

        // Data of exactly 65436 bytes still fits in one fragment. The fragment size leaves room
        // under the 16-bit length field for 9 fixed bytes and an extension of up to 90 UTF-8
        // bytes.
        if (dataLen > 65436) {
            // Data to send is too big to fit in one fragment so divide it into parts.
            numCommands = (int)(dataLen/65436) + (dataLen%65436 == 0 ? 0 : 1);
            // Bit 1 marks the first fragment and bit 2 the last. A single fragment has both bits
            // set, as 3.
            fragBit = 1;
            k = 65436;
        } else {
            fragBit = 3;
            if (data != null) {
                k = data.length;
            }
        }

        while (numCommands >= 1) {
            if (numCommands == 1) {
                // In the 150000-byte example the fragments carry flags 1, 0 and 2.
                fragBit |= 2;  // Set last fragment bit.
            }
            len = k - j;
	
            // Calculate total length - for command byte, fragBit and length
            // of fragment.
            int writeLength = 3 + len;

            try {
                out.write(32); // Write the command.
                // First fragment also carries the total size and the extension.
                if ((fragBit & 1) > 0){
                    // Only the first fragment adds the 4-byte total size and the extension with
                    // its 2-byte prefix.
                    writeLength = writeLength + (utf8Length(extension) + 2
                                                 + 4);
                }
                write16(writeLength); // Write length of data.
                out.write(fragBit); // Write out the fragment bit.

                if ((fragBit & 1) > 0) {
                    write32((int)dataLen); // Write out the size of the entire data.
                    writeString(extension); // Write out the extension.
                    fragBit = (byte) (fragBit & (~1)); /* Now that we wrote out
                                                          data length and extension
                                                          - stop doing it.*/
                }
                // Write out the length of the fragment.
                write16(len);

                // if data not null write out the data.
                if (data != null) {
                    // With null data, one fragment with flags 3 and length 0 is sent, and no data
                    // bytes follow.
                    out.write(data, j, len);
                }
                out.flush();
            } catch (IOException e) {
            }

            // The loop keeps going after a failed write, so the later fragments are still
            // attempted.
            j += len; // Update current position in data to uplink.
            // The last fragment is clipped to the data length: min(130872 + 65436, 150000) =
            // 150000.
            k = Math.min(j + 65436, (int)dataLen); // Index of next fragment end.
            numCommands--;
        }
    }

    // Read and discard packets until the reader reports no more input.
    public void drainInput() {
        if (reader != null){
            // Stops at the first negative result from readPacket.
            while (reader.readPacket(header, header.length, buffer, buffer.length)
                   >= 0);
        }
    }

    // Read and discard packets until length bytes of them have gone.
    public void drainInput(int length) {
        if (reader != null) {
            while (length > 0) {
                int n = reader.readPacket(header, header.length, buffer, buffer.length);
                if (n < 0) {
                    break;
                }
                // Stops once the sizes returned add up to length, or when readPacket reports a
                // negative value.
                length -= n;
            }
        }
    }

    public synchronized void sendRefresh() {
      try {
        if (out == null) {
	    return;
	}
        // Command 11 with an empty body. A write failure releases the listener.
        out.write(11);
        write16(0);
        out.flush();
      } catch (IOException e) {
        listener.release();
      }
    }

    public synchronized void sendAbort() {
      try {
	if (out == null) {
	    return;
	}
        // Command 12 with an empty body. It returns early after close, like sendRefresh.
        out.write(12);
        write16(0);
        out.flush();
      } catch (IOException e) {
        listener.release();
      }
    }

    public synchronized void sendSizes(int[] sizes) {
      try {
        out.write(20);
        // 16 bytes = four 32-bit values. sizes needs at least four elements.
        write16(16);
        // With delayed acks, replace all-zero sizes by default values.
        if (!immediateAck && (sizes[0] == 0) && (sizes[1] == 0) && (sizes[2] == 0) && (sizes[3] == 0)) {
          // These defaults are written into the caller's array, so the caller sees the changed
          // values afterwards.
          sizes[0] = 1000;
          sizes[1] = 1000000;
        }
	  
        write32(sizes[0]);
        write32(sizes[1]);
        write32(sizes[2]);
        write32(sizes[3]);
        out.flush();
      } catch (IOException e) {
        listener.release();
      }
    }

    private final int utf8Length(String s) {
      try {
        // Counts the encoded bytes, so it matches what writeString sends. Null or an encoding
        // failure gives 0.
        return (s != null) ? s.getBytes("UTF8").length : 0;
      } catch (Exception e) {
        System.err.println(e);
        return 0;
      }
    }

    private void writeColor(byte[] array, int offset, Color c) {
      // Writes three bytes, red, green and blue, at offset, offset+1 and offset+2 of array.
      array[offset++] = (byte)(c.getRed() & 0xff);
      array[offset++] = (byte)(c.getGreen() & 0xff);
      array[offset++] = (byte)(c.getBlue() & 0xff);
    }

    public synchronized void sendHandshake(int version, boolean netlink,
                   boolean reverseMouse, boolean displayServer,
                   ClientInfo cinfo)
    {
      KeyModifiers keyModifiers = KeyModifiersFactory.getInstance();

      try {
        // Starts reading incoming packets and the delayed-ack thread before any handshake bytes
        // are written.
        reader.start();

        setImmediateAck(false);

        String vendor = PlatformInfo.getJavaVendor();
        String javaVersion = PlatformInfo.getJavaVersion();
        String pfName = PlatformInfo.getOsName();
        String pfVerName = PlatformInfo.getOsVersion();
        String pfArchitecture = PlatformInfo.getOsArch();

        // 34 covers the fixed fields written below: 2+1, two string prefixes of 2, two memory
        // values of 4, the version byte, 2 of capabilities, 4 of screen size, 4 single bytes,
        // three string prefixes of 2, and 2 of hflags.
        int messageSize = 34;
        messageSize += utf8Length(vendor);
        messageSize += utf8Length(javaVersion);
        messageSize += utf8Length(pfName);
        messageSize += utf8Length(pfVerName);
        messageSize += utf8Length(pfArchitecture);

        int hflags = 0;
        int chost = cinfo.getFlags();
        int chostmaj = PlatformInfo.getOsMajorVersion();
        int chostmin = PlatformInfo.getOsMinorVersion();

        // A nonzero host value adds three 16-bit fields: the value and the OS major and minor
        // versions, 6 bytes.
        if (chost != 0) {
            hflags |= 0x10;
            messageSize += 6;
        }

        byte localeFlags = cinfo.computeLocaleFlags();
        byte lflags = 0;
        String ime = cinfo.getIme();
        String locale = cinfo.getLocale();
        String layout = cinfo.getLayout();

        // A language id (4 bytes: a 2 and the id) takes precedence over a locale string. Only one
        // of the two is sent.
        if ((localeFlags & 2) != 0) {
            lflags |= 2;
            messageSize += 4;
        }
        else if ((localeFlags & 1) != 0) {
            lflags |= 1;
            messageSize += 2 + utf8Length(locale);
        }

        if ((localeFlags & 4) != 0) {
            lflags |= 4;
            messageSize += 2 + utf8Length(ime);
        }

        if ((localeFlags & 0x10) != 0) {
            lflags |= 0x10;
            messageSize += 2 + utf8Length(layout);
        }

        // One extra byte carries lflags itself.
        if (lflags != 0) {
            hflags |= 0x20;
            messageSize++;
        }

        Date now = new Date();
        TimeZone tz = TimeZone.getDefault();
        // The time zone block is always present: 1 byte of daylight minutes, 4 of offset and a
        // prefixed zone id, hence 7 plus the id length.
        hflags |= 1;
        messageSize += 7 + utf8Length(tz.getID());

        byte[] uniqueID = cinfo.getUniqueId();
        if (uniqueID != null) {
            hflags |= 4;
            messageSize += 2 + uniqueID.length;
        }

        String name = cinfo.getComputerName();
        if (name != null) {
            hflags |= 8;
            messageSize += 2 + utf8Length(name);
        }

        out.write(10);
        write16(messageSize);
        write16(13);
        out.write(1);
        writeString(vendor);                         // Java vendor
        writeString(javaVersion);                    // Java version
        write32((int)Runtime.getRuntime().totalMemory());
        write32((int)Runtime.getRuntime().freeMemory());
      
        // One byte: 0 when version is above 8, otherwise 1.
        if (version > 8) {
          out.write(0);
        } else {
          out.write(1);
        }

        // Base capability bits, to which the option bits below are ORed in.
        int systemCapabilities = 18339;

        if (netlink) {
          systemCapabilities |= 0x10;
        }

        if (reverseMouse) {
          systemCapabilities |= 0x40;
        }

        if (displayServer) {
          systemCapabilities |= 4;
        }

        if (keyModifiers.hasKeyLocation()) {
            systemCapabilities |= 0x1000;
        }

        if (cinfo.hasUniqueId()) {
            systemCapabilities |= 0x2000;
        }

        write16(systemCapabilities); // Client capabilities flags

        // get max size of bounding rectangle outlining all virtual screens
        ScreenBounds screenBounds = ScreenBounds2.getVirtualScreens();
        // Width and height of the box around all virtual screens, or 0 and 0 when no bounds are
        // available.
        Rectangle maxRect = screenBounds.getBounds();
        if (maxRect == null) {
            write16(0);
            write16(0);
        } else {
            int width = maxRect.width;
            int height = maxRect.height;
            write16(width);
            write16(height);
        }

        out.write(4);
        out.write(2);
        out.write(0);
        out.write(183);

        writeString(pfName);              // Osbuild information
        writeString(pfVerName);	  
        writeString(pfArchitecture);

        // The optional blocks below follow hflags bit by bit, in the same order their sizes were
        // added to messageSize.
        write16(hflags);                 // Post-handshake flags

        if ((hflags & 0x10) != 0) {
          write16(chost);                // Client host id
          write16(chostmaj);             // Client major host version
          write16(chostmin);             // Client minor host version
        }

        if((hflags & 4) != 0) {
            write16(uniqueID.length);
            out.write(uniqueID);
        }

        if ((hflags & 2) != 0) {
          write32((int)(now.getTime() / 1000));
        }

        if ((hflags & 1) != 0) {
          int daylightMinutes = 0;
          // Minutes west of UTC, minus 60 in daylight time: a zone at UTC+1 sends -60, or -120 in
          // summer.
          int utcime = -(tz.getRawOffset() / 60000);
          if (tz.inDaylightTime(now)) {
             utcime -= 60;
          }
          // The daylight-minutes byte is always written as 0.
          out.write(daylightMinutes);
          write32(utcime);
          writeString(tz.getID());
        }

        if ((hflags & 8) != 0) {
          writeString(name);
        }

        if ((hflags & 0x20) != 0) {
          out.write(lflags);
          if ((lflags & 2) != 0) {
            write16(2);
            write16(cinfo.getLangId());
          }
          else if ((lflags & 1) != 0) {
            writeString(locale);
          }

          if ((lflags & 4) != 0) {
            writeString(ime);
          }
          if ((lflags & 0x10) != 0) {
            writeString(layout);
          }
        }
        out.flush();
      } catch (IOException e) {
        // An IOException releases the listener. Any other exception ends the handshake quietly,
        // with whatever bytes were already written.
        listener.release();
      } catch (Exception e) {
        // Ignore other failures
      }
    }

    public synchronized void sendBlobs(int blobtype, 
				  byte[] blob1, byte[] blob2) {
      try {
	  // A null blob counts as length 0 and is sent as an empty length prefix.
	  int bloblen = 6; // 2 bytes of type, 2 bytes for each blob length
	  
	  if (blob1 != null) {
	      bloblen += blob1.length;
	  }
	  if (blob2 != null) {
	      bloblen += blob2.length;
	  }
        out.write(43);
        // Total length;
        write16(bloblen);
	  
	  // Write blob type
	  write16(blobtype);
	  // Write blob length
	  if (blob1 == null) {
	      write16(0);
	  } else {
	      write16(blob1.length);
	      out.write(blob1);
	  }
	  // Write the other blob
	  if (blob2 == null) {
	      write16(0);
	  } else {
	      write16(blob2.length);
	      out.write(blob2);
	  }
	  
        out.flush();
      } catch (IOException e) {
        listener.release();
      } catch (Exception e) {
        // Ignore other failures
      }
    }

    public synchronized void sendStringPair(String val1, String val2) {
      try {
	  // 3 = one flag byte plus the prefix of val1.
	  int len = 3 + utf8Length(val1);
	  int len2 = utf8Length(val2);
	  // A null or empty val2 is left out and the flag byte becomes 0x01. Otherwise the flag is
	  // 0x05 and val2 follows with its own prefix.
	  if (len2 > 0) {
	      len += 2 + len2;
	      out.write(44);
	      write16(len);
	      out.write(0x05);
	      writeString(val1);
	      writeString(val2);
	  } else {
	      out.write(44);
	      write16(len);
	      out.write(0x01);
	      writeString(val1);
	  }
	  out.flush();
      } catch (IOException e) {
        listener.release();
      } catch (Exception e) {
	  // Ignore other failures
      }
    }

    public synchronized boolean sendStringTriple(String windowName, String propName, String value) {
	boolean ok = false;
      try {
	  // 7 = three 2-byte string prefixes plus the zero byte between propName and value.
	  int len = 7 + utf8Length(windowName) + utf8Length(propName) + utf8Length(value);
        out.write(17);
	  write16(len);
        writeString(windowName);
        writeString(propName);
        out.write(0x00);
        writeString(value);
        out.flush();
	  // Returns true only when every write and the flush succeeded.
	  ok = true;
      } catch (IOException e) {
      }
	  
	return ok;
    }

    public synchronized boolean sendStringAndInt(String windowName, String propName, int value) {
	boolean ok = false;
      try {
	  // 6 = two string prefixes plus the 16-bit value.
	  int message_len = 6 + utf8Length(windowName) + utf8Length(propName);
        out.write(39);
	  write16(message_len);
        writeString(windowName);
        writeString(propName);
        write16(value);
        out.flush();
	  ok = true;
      } catch (IOException e) {
      }

      return ok;
    }

    public synchronized boolean sendOption(String windowName, int type, String value) {
      boolean ok = false;

      try {
        // 2 + 1 = the windowName prefix plus the type byte.
        int message_len = 2 + 1 + utf8Length(windowName);
        out.write(18);
        if (type == 1) {
          message_len += 2 + utf8Length(value);
        }
        write16(message_len);
        writeString(windowName);
        out.write(type);
        // value is written only when type is 1. type itself is sent as a single byte.
        switch (type) {
        case 1:
          writeString(value);
          break;
        default:
          break;
        }
        out.flush();
        ok = true;
      } catch (IOException e) {
      }
	  
      return ok;
    }

    public synchronized void sendSixInts(int val0, int val1, int val2, int val3, int val4, int val5) {
      try {
        out.write(29);
        // 14 = one 32-bit value plus five 16-bit values.
        write16(14);
        write32(val0);
        write16(val1);
        write16(val2);
        write16(val3);
        write16(val4);
        write16(val5);
        out.flush();
      } catch (IOException e) {
        listener.release();
      }
	
    }

    //
    // Delayed ack task
    //

    public void run() {
        // ackPending is read here without the lock; setImmediateAck(true) and stopReader clear it
        // to end the thread.
        while (ackPending) {
            try {
                Thread.sleep(POLL_INTERVAL);
                // Skips the flush once close has nulled the stream.
                if (ackPending && out != null) {
                    flushPending();
                }
            }
            catch (IOException e) {
                // Ignore
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Returns -1 when there is no reader or the header's command byte is negative. Otherwise
     * command and length are set for getLength and the body is in the buffer.
     */
    public byte readCommand() {
        command = -1;
        length = 0;

        if (reader != null) {
            reader.readPacket(header, header.length, buffer, buffer.length);

            if (header[0] < 0) {
                return -1;
            }

            // Body length as a little-endian short from header[1] and header[2].
            length = readShort(header, 1);
            command = header[0];
        }

        return command;
    }

    /**
     * The same array is passed to readPacket, so its contents belong to the most recent packet.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * i is a byte offset into the current packet buffer. The value is sign-extended to
     * -32768..32767.
     */
    public int getSignedShortAt(int i) {
        return readSignedShort(buffer, i);
    }

    public int getShortAt(int i) {
        return readShort(buffer, i);
    }

    public int getInt24At(int i) {
        return readInt24(buffer, i);
    }

    public int getUnsignedByteAt(int i) {
        return unsignedByte(buffer[i]);
    }

    /**
     * Length from the last readCommand, or 0 when it found no reader.
     */
    public int getLength() {
        return length;
    }
}
