package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.dialogs.TimerListener;
import java.io.IOException;

/**
 * Circular byte pipe between a writer and a reader. freeSpace plus available() always equals
 * capacity, and readPos and writePos stay in 0..capacity-1. Only read and awaitSpace block; write,
 * drainTo and copyMatch return 0 at once when space is short.
 */
public class OutByteStream {
    private static final int MODE_NONE = 0;
    private static final int MODE_READY = 1;
    private static final int MODE_WRITING = 2;
    private static final int MODE_CLOSED = 3;

    private static final int MIN_BUFFER_SIZE = 32 * 1024 + 16;

    private boolean reserved = false;	/* stream reserved by reserve() */

    /**
     * Names as they stand: spaceNeeded is the byte count a blocked read waits for, and dataNeeded
     * is the free space awaitSpace waits for.
     */
    private int spaceNeeded;		/* > 0 in a read wait */
    private int dataNeeded;		/* > 0 in a write wait */

    private int capacity;		/* actual number of bytes */
    private byte[] buffer;		/* Byte pipeline */

    private int readPos;		/* location to get next byte. */
    private int writePos;		/* location to put next byte. */
    private int freeSpace;		/* numberof free bytes in buffer */

    private TimerListener sink;         /* notified of the number of bytes read */
    private boolean writable;

    public OutByteStream(int size, TimerListener sink) {
        capacity = size < MIN_BUFFER_SIZE ? MIN_BUFFER_SIZE : size;
	this.buffer = new byte[capacity];

	freeSpace = capacity;
	spaceNeeded= 0;
	dataNeeded = 0;
	readPos    = 0;
	writePos    = 0;
        this.sink = sink;

        writable = false;
    }

    /**
     * Waking readers lets a blocked read see that writable turned false and return 0.
     */
    public final synchronized void setWritable(boolean enabled) {
        writable = enabled;

        if (spaceNeeded > 0) {
            notifyAll();
        }
    }

    // Allocate the output pipe.  May wait until there is space.
    public final synchronized boolean reserve(int num) {
        /* If there isn't enough buffer to begin with, fail. */
        if (reserved || (num > capacity)) {
            return false;
        }

        // Waits until num bytes are free. A second reserve fails until release() is called.
        if (awaitSpace(num)) {
            reserved = true;
        }

        return true;
    }

    public final synchronized void release() {
        reserved = false;
    }

    // Read n bytes off this stream.  If the stream is closed before
    // enough bytes are available, return 0.
    public final int read(byte[] bytes, int offset, int numRead) {
    if (awaitData(numRead)) {
        // Bytes from readPos to the buffer end are copied first; the rest wraps to index 0. With
        // capacity 32784, readPos 32780 and numRead 10, that is 4 bytes, then 6.
        int nbcopy = capacity - readPos;
        if (nbcopy >= numRead) {
	    System.arraycopy(buffer, readPos, bytes, offset, numRead);
	} else {
	    System.arraycopy(buffer, readPos, bytes, offset, nbcopy);
	    System.arraycopy(buffer, 0, bytes, offset+nbcopy, numRead-nbcopy);
	}
	advanceRead(numRead);
        return numRead;
    } else {
        return 0;
    }
    }

    /* Read n bytes from the input stream in, and put
       them into the pipe.  Return the number of bytes put on
       the pipe, or 0 if there is not enough free space or
       reading fails. */
    public final int drainTo(int numRead, BitInputStream in) {
        if (numRead <= getFreeSpace()) {
            try {
                // If the second readBytes throws, writePos is not advanced, so partly copied bytes
                // never become readable.
                int nbcopy = capacity - writePos;
                if (nbcopy >= numRead) {
                    in.readBytes(buffer, writePos, numRead);
	        } else {
		    in.readBytes(buffer, writePos, nbcopy);
		    in.readBytes(buffer, 0, numRead-nbcopy);
                }
	        advanceWrite(numRead);
 	        return numRead;
            } catch (IOException e) {}
        }
        return 0;
    }

    /* Put n bytes of the array src, offset srcoffset, onto this
     * stream.  Return n, or 0 without waiting if there
     * aren't n bytes free. */
    public final int write(int numWrite, int offset, byte[] src) {
        if (numWrite <= getFreeSpace()) {
        int nbcopy = capacity - writePos;

        if (nbcopy >= numWrite) {
            System.arraycopy(src, offset, buffer, writePos, numWrite);
        } else {
            System.arraycopy(src, offset, buffer, writePos, nbcopy);
            System.arraycopy(src, offset+nbcopy, buffer, 0, numWrite-nbcopy);
        }
        advanceWrite(numWrite);
            return numWrite;
        } else {
            return 0;
        }
    }

    /* Put nb bytes from this stream num bytes back, to this stream.
       Return the number of bytes written, or 0 on failure. */
    public final int copyMatch(int numCopy, int offset) {
        if (numCopy <= getFreeSpace()) {
            int nbcopy = capacity - writePos;
            // The source starts offset bytes behind writePos, wrapping. With writePos 10, offset
            // 20 and capacity 32784, readAt is 32774.
            int readAt = ((writePos + capacity - offset) % capacity);

            int stride = capacity - readAt;
            // Bit 1 means the source run crosses the buffer end; bit 2 means the destination run
            // does. Each case splits the copy at those ends, since copyWithin never wraps.
            int caseType = 0;

            if (stride < numCopy) {
	        caseType |= 1;
            }
            if (nbcopy < numCopy) {
	        caseType |= 2;
            }
            try {
	        switch (caseType) {
                    case 2: {
                        copyWithin(readAt, nbcopy, writePos);
                        copyWithin(readAt + nbcopy, numCopy - nbcopy, 0);
                        break;
                    }
                    case 1: {
                        copyWithin(readAt, stride, writePos);
                        copyWithin(0, numCopy - stride, writePos + stride);
                        break;
                    }
                    case 0: {
                        copyWithin(readAt, numCopy, writePos);
                        break;
                    }
                    case 3: {
                        copyWithin(readAt, nbcopy, writePos);
                        copyWithin(readAt + nbcopy, stride - nbcopy, 0);
                        copyWithin(0, numCopy - stride, stride - nbcopy);
                        break;
                    }
	        }
	        advanceWrite(numCopy);
            return numCopy;
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("OutByteStream.WriteNBytes: " + e);
                System.out.println("OutByteStream.WriteNBytes(bs,wo,nb,sr,seb,deb,st):" +
                                   capacity + ", " +  writePos + ", " +  numCopy + ", " +
                                   readAt + ", " + stride + ", " + nbcopy + ", " +
                                   caseType);
                System.out.flush();
            }
        }
        return 0;
    }

    /**
     * Copies in chunks no longer than the gap from source to destination. So when the source is
     * just behind the destination, the copy repeats bytes it has just written: a gap of 1 with
     * numCopy 4 repeats one byte four times.
     */
    private final synchronized void copyWithin(int from, int numCopy,
                                               int to) {
        int delta;
        int doit;
        do {
            // largest gap between src and destination
	        delta = (to - from + capacity) % capacity;
	        // fragment move not larger than gap
	        doit= (numCopy > delta) ? delta : numCopy;
	        System.arraycopy(buffer, from, buffer, to, doit);
            // advance pointers
	        numCopy -= doit;
	        to += doit;
	        from += doit;
            // when numCopy == 0, we are done.
        } while (numCopy > 0);
    }

    // Signal that we want dataNeeded free byte positions and wait
    // until they are free.  Always returns true.
    public final synchronized boolean awaitSpace(int dataNeeded) {
        // Publishing dataNeeded lets wakeSpaceWaiters notify once reads free enough room.
        // Interrupts are ignored and the wait resumes.
        while (dataNeeded > getFreeSpace()) {
            try {
	        this.dataNeeded = dataNeeded;
                synchronized(this) {
	            wait();
                }
            } catch(InterruptedException ex) { /* ignore */ }
        }
        return true;
    }

    // Wait until spaceNeeded bytes have been written to this buffer, OR
    // the stream is closed.
    // Return true if the right number of bytes are available.
    private final synchronized boolean awaitData(int spaceNeeded) {
        // A reader short of data gives up only when the stream is not writable. Otherwise it waits
        // for wakeDataWaiters or setWritable.
        while (spaceNeeded > available()) {
            if (!writable) {
	            return false;
	        }
            try {
                this.spaceNeeded = spaceNeeded;
                wait();
            } catch(InterruptedException ex) { /* ignore */ }
        }
        if (spaceNeeded > available()) {	/* closed. */
	        return false;
	    }
        return true;
    }

    private final synchronized void advanceRead(int numRead) {
        readPos += numRead;
	    readPos %= capacity;
        freeSpace += numRead;

        // sink is told how many bytes were consumed. If it fails, the stream stops being writable,
        // which releases blocked reads.
        try {
            sink.onTick(numRead);
        } catch (IOException e) {
            setWritable(false);
        }

        wakeSpaceWaiters();
    }

    private final synchronized void advanceWrite(int numRead) {
        writePos += numRead;
	    writePos %= capacity;
	    freeSpace -= numRead;
        // Newly written bytes may satisfy a blocked read.
        wakeDataWaiters();
    }

    private final synchronized void wakeSpaceWaiters() {
        if ((dataNeeded > 0) &&
            (getFreeSpace() >= dataNeeded)) {
            dataNeeded= 0;
            notifyAll();
        }
    }

    private final synchronized void wakeDataWaiters() {
        if ((spaceNeeded > 0) &&
            (available() >= spaceNeeded)) {
            spaceNeeded= 0;
            notifyAll();
        }
    }

    private final synchronized int available() {
	return capacity - freeSpace;
    }

    private final synchronized int getFreeSpace() {
        return freeSpace;
    }

    protected void finalize() {
        buffer = null;
    }
}
