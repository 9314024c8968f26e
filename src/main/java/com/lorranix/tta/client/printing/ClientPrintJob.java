package com.lorranix.tta.client.printing;

import com.lorranix.tta.client.applet.print.LaunchTask;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Subclasses supply the platform printing. Data is written to a temp file through writeBytes, then
 * printed by printCopies or printCollated.
 */
public abstract class ClientPrintJob {
    /* dir where the temp file resides */
    protected String tempDir;
    /* the temp file name */
    protected String tempFileName;
    /* the target printer */
    protected PrinterInfo  printer;
    /* a reference to the session */
    protected Transport session;
    /* the name of the target printer */
    protected String printerName;
    /* our description of the target printer */
    protected String printerDescription;
    /* the raw printer info string */
    protected String rawPrinterInfo;
    /* the number of installed printers */
    protected int printerCount;
    /* the printer names, ports, models and drivers */
    protected Vector printerNames;
    protected Vector printerPorts;
    protected Vector printerModels;
    protected Vector printerDrivers;
    /* server version */
    protected int serverVersion;
    /* web browser type */
    protected int browserType;
    /* for writing to temp file until printed. */
    private File tempFile;
    private RandomAccessFile tempFileStream;
    private boolean tempFileOpen = false;
    /* number of copies to print */
    protected int copies;
    protected static final int MODE_FILE = 1;
    protected static final int MODE_DIRECT = 2;
    /* whether collation is requested */
    protected boolean collate = false;
    /**
     * Temporary storage for message parameters.
     */
    protected Object[] messageArgs = new Object[2];
    private LaunchTask printListener;

    
    protected abstract boolean printFile(String filename, boolean deleteFlag);
    protected abstract boolean printFileNative(String filename, boolean deleteFlag);
    protected abstract boolean getPrinterInfo() throws SecurityException;
    protected abstract void checkPrivileges() throws SecurityException;
    
    public ClientPrintJob() {
    }
    public ClientPrintJob(PrinterInfo printer, String tempDir) {
        this.printer = printer;
        this.tempDir = tempDir;
    }


    /**
     * Public method to set the number of copies desired.
     */
    public void setCopies(int copies, boolean collate) {
        this.copies = copies;
        this.collate = collate; 
    }

    /**
     * Public method to check whether a temp file can be used
     * in the temp directory.
     */
    public boolean hasTempFile() throws SecurityException  {
        // A null probe result means no temp file can be used in that directory.
        String result = TempDir.probeTempFile(getTempDir(), false);
        
        if (result == null) {
            return false;
        }
        else {
            return true;
        }    
    }

    /**
     * Public method to set the server version.
     */
    public void setServerVersion(int version) {
        serverVersion = version;
        DebugLog.log(4, "ClientPrintJob: serverVersion=" + 
                     serverVersion + " MP versions=" + 
                     321000 + "," +
                     322000 + "," +
                     330000);
    }
    
    /**
     * Public method to get the number of printers
     */
    public int getPrinterCount() {
        return printerCount;
    }
    
    /**
     * Public method to get a printer name
     */
    public String getPrinterName(int index) {
        String name = null;
        try {
            // This returns null while the vector is unset or the index is out of range, because
            // Vector.elementAt throws ArrayIndexOutOfBoundsException.
            name = (String)printerNames.elementAt(index);
        }
        catch (NullPointerException npe) {}
        catch (ArrayIndexOutOfBoundsException aioobe) {}
        
        return name;
    }
    
    /**
     * Public method to get a printer port
     */
    public String getPrinterPort(int index) {
        String port = null;
        try {
            port = (String)printerPorts.elementAt(index);
        }
        catch (NullPointerException npe) {}
        catch (ArrayIndexOutOfBoundsException aioobe) {}
        
        return port;
    }
    
    /**
     * Public method to get a printer driver name
     */
    public String getPrinterDriverName(int index) {
        String driverName = null;
        try {
            driverName = (String)printerModels.elementAt(index);
        }
        catch (NullPointerException npe) {}
        catch (ArrayIndexOutOfBoundsException aioobe) {}
        
        return driverName;
    }
    
    /**
     * Public method to get a printer driver path
     */
    public String getPrinterDriverPath(int index) {
        String driverPath = null;
        try {
            driverPath = (String)printerDrivers.elementAt(index);
        }
        catch (NullPointerException npe) {}
        catch (ArrayIndexOutOfBoundsException aioobe) {}
        
        return driverPath;
    }
    
    /**
     * Public method to set the printer.
     */
    public void setPrinter(PrinterInfo printer) {
        this.printer = printer;
    }
    
    /**
     * Public method to set the RAW printer info.
     */
    public void setRawPrinterInfo(String rawPrinterInfo) {
        this.rawPrinterInfo = rawPrinterInfo;
    }
    
    /**
     * Public method to get the RAW printer info.
     */
    public String getRawPrinterInfo() {
        return rawPrinterInfo;
    }
    
    /**
     * Public method to set the temp directory.
     */
    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }
    
    /**
     * Public method to get the temp directory.
     */
    public String getTempDir() {
        // The directory is cached after the first lookup. If TempDir finds none, null is returned
        // and the lookup is tried again on the next call.
        if (tempDir==null) {
            tempDir = com.lorranix.tta.client.platform.TempDir.getTempDir();
            if (tempDir==null) {
                DebugLog.log(1, "Can't find temp directory");
            }
        }
        return tempDir;
    }
    
    /**
     * Public method to set the printer name information
     */
    public void setPrinterIdentity(String printerName, String printerDescription) {
        this.printerName = printerName;
        this.printerDescription = printerDescription;
    }
    
    public String getPrinterName() {
        return printerName;
    }
    
    public String getPrinterDescription() {
        return printerDescription;
    }
    
    /**
     * Public method to set store session, get the target printer, and verify system access.
     */
    public boolean initialize(Transport session) throws SecurityException {
        boolean retval = true;
        this.session = session;
  
        // The privilege is enabled by reflection. A missing method or a failed invoke both become
        // SecurityException, and the same block recurs in the file methods below.
        if (browserType == 2) {
            /* Netscape privilege for File access failed ? */
            Method m = AwtHelper.getEnablePrivilegeMethod();
            if (m == null) {
                DebugLog.log(4, "Netscape privilege for File access failed");
                throw new java.lang.SecurityException();
            }
            try {
                m.invoke(null,new Object[] {(Object)"UniversalFileAccess"});
            }
                catch (Exception e2) {
                DebugLog.log(4, "Netscape security for file access failed " + e2);
                throw new java.lang.SecurityException(e2.toString());
            }
        }
        // The listener is notified only when a printer was found. checkPrivileges still runs
        // afterwards and can throw even after a successful lookup.
        retval = getPrinterInfo();
        if(!retval) {
            DebugLog.log(1, "failed to find printer");
        } else {
            DebugLog.log(4, "found printer: " + printer.toString());
            notifyListener();
        }
        /* ... before returning check security */
        checkPrivileges();
        return retval;
    }

    /**
     * Public method to print the temp file, one file at a time.
     */
    public boolean printCopies(int copyCount, boolean[] collated)
            throws SecurityException {

        // collated is an out-parameter, so callers must pass an array of at least length 1.
        collated[0] = false;
        
        /* Verify that we have privileges before continuing. */
        if (browserType == 2) {
            /* Netscape privilege for File access failed ? */
            Method m = AwtHelper.getEnablePrivilegeMethod();
            if (m == null) {
                DebugLog.log(4, "Netscape privilege for File access failed");
                throw new java.lang.SecurityException();
            }
            try {
                m.invoke(null,new Object[] {(Object)"UniversalFileAccess"});
            }
                catch (Exception e2) {
                DebugLog.log(4, "Netscape security for file access failed " + e2);
                throw new java.lang.SecurityException(e2.toString());
            }
        }
        
        /* i will be the copy number */
        for (int i = 0; i < copyCount; i++) {
            // The delete flag is true only for the last copy, so the file outlives every earlier
            // copy. For copyCount 3 the flags are false, false, true. For copyCount 0 nothing is
            // printed and true is returned.
            if (!printFileNative(tempFileName, i >= copyCount-1)) {
                DebugLog.log(4, "Cannot print file - exiting");
                return false;
            }
        }
        
        return true;
    }

    
    /**
     * Public method to print the temp file, many copies per html post.
     */
    public boolean printCollated(int copyCount, boolean[] collated)
            throws SecurityException {

        // We are running collated.
        collated[0] = true;
        
        if (browserType == 2) {
            /* Netscape privilege for File access failed ? */
            Method m = AwtHelper.getEnablePrivilegeMethod();
            if (m == null) {
                DebugLog.log(4, "Netscape privilege for File access failed");
                throw new java.lang.SecurityException();
            }
            try {
                m.invoke(null,new Object[] {(Object)"UniversalFileAccess"});
            }
                catch (Exception e2) {
                DebugLog.log(4, "Netscape security for file access failed " + e2);
                throw new java.lang.SecurityException(e2.toString());
            }
        }

        /* i will be the copy number */
        for (int i = 0; i < copyCount; i++) {
            /* either the url or file method were successful, or exit */
            if (!printFile(tempFileName, i >= copyCount-1)) {
                // We will not print collated if printFile fails.
                collated[0] = false;
                // A failed printFile falls back to the native path for that copy only and clears
                // the collated flag. Later copies still try printFile first.
                if (!printFileNative(tempFileName, i >= copyCount-1)) {
                    DebugLog.log(4, "Cannot print file - exiting");
                    return false;
                }
            }
        }
        
        return true;
    }

    
    /**
     * Public method to create the temp file name.
     * @return the temp file name
     */
    public String createTempFileName() throws SecurityException {
        // This replaces any earlier name, so the previous temp file is no longer reachable through
        // this job.
        tempFileName = TempDir.createTempFile(getTempDir());
        return tempFileName;
    }
    
    /**
     * Get the temp file name.
     */
    public String getTempFileName() {
        return tempFileName;
    }
    
    /**
     * Public method to delete a specific file.
     */
    public boolean deleteTempFile() {
        File file = null;
	    
        // deleteTempFile declares no exception, but SecurityException is unchecked and still
        // reaches the caller.
        if (browserType == 2) {
            /* Netscape privilege for File access failed ? */
            Method m = AwtHelper.getEnablePrivilegeMethod();
            if (m == null) {
                DebugLog.log(4, "Netscape privilege for File access failed");
                throw new java.lang.SecurityException();
            }
            try {
                m.invoke(null,new Object[] {(Object)"UniversalFileAccess"});
            }
                catch (Exception e2) {
                DebugLog.log(4, "Netscape security for file access failed " + e2);
                throw new java.lang.SecurityException(e2.toString());
            }
        }
        
        try {
            // new File(null) throws NullPointerException, so a job without a temp name returns
            // false here.
            file = new File(tempFileName);
        }
        catch (NullPointerException npe) {
            DebugLog.log(4, ("File error"+tempFileName+npe));
            return false;
        }
        
        if (file.delete())
            return true;
        else
            return false;
    }
    
    /**
     * Public method to call the private writeToFile method
     */
    public boolean writeBytes(byte[] bytes, int len)
        throws SecurityException {

        if (browserType == 2) {
            /* Netscape privilege for File access failed ? */
            Method m = AwtHelper.getEnablePrivilegeMethod();
            if (m == null) {
                DebugLog.log(4, "Netscape privilege for File access failed");
                throw new java.lang.SecurityException();
            }
            try {
                m.invoke(null,new Object[] {(Object)"UniversalFileAccess"});
            }
                catch (Exception e2) {
                DebugLog.log(4, "Netscape security for file access failed " + e2);
                throw new java.lang.SecurityException(e2.toString());
            }
        }
        
        // Passing null bytes closes the temp file instead of writing.
        return writeToFile(tempFileName, bytes, len);
    }

    public boolean canPrint(String driver) {
        return true;
    }

    /**
     * A private method to write data to disk.
     * @param fileName the name of the file
     * @param data the content
     */
    private boolean writeToFile(String fileName, byte[] data, int len) {
        /* null indicates finished writing */
        if (data == null) {
            // A null chunk ends the file: the stream is closed and the state reset, so the next
            // non-null chunk reopens the file from scratch.
            if (tempFileOpen) {
                try {
                    tempFileStream.close();
                }
                catch(IOException e) {
                    DebugLog.log(4, "Error closing "+fileName);
                }
                
                tempFile = null;
                tempFileStream = null;
                tempFileOpen = false;
                
            }
            
            return true;
        }
        /* this is the first fill as the file is not yet open */
        else if (!tempFileOpen) {
            try {
                tempFile = new File(fileName);
            }
            catch (NullPointerException npe) {
                DebugLog.log(4, ("Problem calling File constructor "+fileName));
                return false;
            }
            
            try {
                // Mode "rw" creates the file when it is missing and does not truncate an existing
                // one. Writing starts at offset 0, and each later chunk continues from the current
                // position.
                tempFileStream = new RandomAccessFile(tempFile, "rw");
            }
            catch (IOException ioe) {
                DebugLog.log(4, ("Problem creating RandAccess to file "+fileName+ioe));
                return false;
            }
            
            DebugLog.log(4, ("writeToFile created "+fileName));
            tempFileOpen = true;
        }
        
        try {
            // len must not exceed data.length. Bytes data[0..len-1] are written.
            tempFileStream.write(data, 0, len);
        } catch(IOException e2) {
            messageArgs[0] = fileName;
            messageArgs[1] = e2.toString();
            Messages.logMessage("E2_FileWrt", messageArgs);
            
            if (tempFileStream != null) {
                try { tempFileStream.close(); }
                catch(IOException e3) { DebugLog.log(4, "Error closing "+fileName+e3); }
            }
            return false;
        }
        return true;
    }

    public String getPrinterNameOrDefault() {
        // A printer must have been set, through the constructor or setPrinter, before these
        // accessors are used.
        return printer.getName();
    }
    
    public String getPortName() {
        return printer.getPortName();
    }
    
    public String getDriver() {
        return printer.getDriver();
    }
   
    public void onPrintDone() {
        // Default implementation is empty
    }
    
    public final LaunchTask getPrintListener() {
        return this.printListener;
    }
    
    public final void setPrintListener(LaunchTask printListener) {
        this.printListener = printListener;
    }
    
    /**
     * execute is called synchronously on the caller's thread. With no listener set, nothing happens.
     */
    protected final void notifyListener() {
        if (printListener!=null) {
            this.printListener.execute();
        }
    }

}
