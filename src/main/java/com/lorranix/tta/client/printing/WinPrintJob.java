/*
 * Finds the printers of a Windows client and sends print files to them, trying several routes in
 * turn. Discovery first asks the Win32 spooler through jDirect. If that fails it reads registry
 * values from regedit exports, or it starts a downloaded native helper whose status lines arrive
 * through log and fill the shared printer vectors and the printer object. Printing first goes
 * through printFileNative, which either starts a reader-based PDF run or sends a raw spooler job,
 * with the helper as fallback. If that fails, the file goes to a socket or is copied onto the
 * port, depending on the printer's type code. nativeFallbackState is shared by all these routes,
 * and the temp file of each helper run is reference counted until the run reports back.
 */
package com.lorranix.tta.client.printing;

import com.ms.dll.DllLib;
import com.ms.win32.Comdlg32;
import com.ms.win32.Kernel32;
import com.ms.win32.PRINTDLG;
import com.ms.win32.PRINTER_INFO_2;
import com.ms.win32.PRINTER_INFO_4;
import com.ms.win32.Spoolss;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.ExecRunner;
import com.lorranix.tta.client.platform.MessageSink;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.ResourceInstaller;
import com.lorranix.tta.client.platform.TempDir;
import com.lorranix.tta.client.platform.TextUtil;
import com.lorranix.tta.client.platform.UnicodeLineReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclass of ClientPrintJob for printing on a Windows client.
 *
 * This class can be used to print to printers that are set up locally
 * on the client or to network printers and printer shares.  There
 * are also a number of ways to print and if a general printing routine
 * fails it might try other routines before giving up.  The basic mechanisms
 * for printing include reading the Win32 Registry through regedit exports,
 * calling the Win32 spooler through jDirect, copying to local ports,
 * sending to JetDirect sockets or running a native helper program.
 */
public class WinPrintJob extends ClientPrintJob implements MessageSink {


    // Resource name and other WinPrint-specific constants
    private static final String WIN_PRINT_RESOURCE = "com/jalnotor/tta/client/printingF/TTAWinPrint.winexe";
    /**
     * Compared, ignoring case, with PlatformInfo.getOsArch(). NT driver lookups run only on a
     * match; any other architecture yields no driver file.
     */
    protected static final String ARCH_X86 = "x86";
	/**
	 * Passed as the file argument when a finished run releases its reference; releaseFileRef finds
	 * the file through the run object, not through this value.
	 */
	protected static final String nullString = null;
    /**
     * Appended to the port name when a port resolves to a socket printer. The address itself goes
     * into the printer description, and type code 5 makes printFile use sendFileToSocket.
     */
    protected static final String JETDIRECT_SUFFIX = " (HP JetDirect)";

    // Status of the last print run, set from the native helper's messages
    public static final int STATUS_OK     = 0;
    public static final int STATUS_FAILED = 1;
    /**
     * Reset to STATUS_OK before each helper run in printFileNative and set by log from the
     * helper's print result lines. printFileNative reads it only after the run thread has ended.
     */
    protected int printStatus = STATUS_OK;
    
    // Private Strings used as lead-ins to progress callback data
    protected static final String PROGRESS_NAME_KEY                 = "name:";
    /**
     * Each helper status line starts with one of these prefixes, followed by encoded text that log
     * decodes. A drivername: line closes one printer record, so name:, portname: and driver: must
     * come before it for that printer.
     */
    protected static final String PROGRESS_PORTNAME_KEY             = "portname:";
    protected static final String PROGRESS_DRIVER_KEY               = "driver:";
    protected static final String PROGRESS_DRIVERNAME_KEY           = "drivername:";
    /**
     * A line beginning with this text copies the last complete record into the printer object.
     */
    protected static final String PROGRESS_DONE                     = "DONE";
    /**
     * A driver path equal to this, ignoring case, is looked up again in the registry when the DONE
     * line arrives.
     */
    protected static final String UNKNOWN_DRIVER                    = "UNKNOWN";
    /**
     * Port name given when discovery falls back to the helper. The matching type code 7 makes
     * printFile refuse its direct routes.
     */
    protected static final String NATIVE_PORT                       = "native"; 
    protected static final String PRINT_OK_MSG                      = "Print OK";
    /**
     * Print failed lines log their text from the first colon on. Lines that start with
     * PRINTER_UNAVAILABLE_PREFIX and end with UNAVAILABLE_SUFFIX log the quoted printer name.
     */
    protected static final String PRINT_FAILED_MSG                  = "Print failed";
    protected static final String PRINTER_UNAVAILABLE_PREFIX        = "Printer ";
    protected static final String UNAVAILABLE_SUFFIX                = " unavailable";

    // Printer information would become avaialble asynchronously 
    protected boolean printerReady = false;  	// The information is valid, or not. Note  
            							   	// that it is per-printer variable 
    protected String reportedPrinterName = null;     	// The 'raw' publicly accessible printer name.
    protected String portName = null; 			// The raw port name        
    protected String driverPath = null;  		// The raw driver path 
    protected String driverName = null; 		// The 'raw' driver type      
    /**
     * Bare executable name, used when locateAcrobatReader finds nothing. It is replaced by a full
     * path only when that file exists, and it is URL-encoded into the -pdf helper command.
     */
    protected String acrobatExePath = new String("ACRORD32.EXE");
        
    // Internal strings 
    protected static final String REGEDIT_EXPORT_CMD    = "regedit /e ";
    protected static final int BUFFER_SIZE_LARGE        = 1024;
    /**
     * Longest regedit command, in characters, that exportAndReadRegistryValue will run. A longer
     * command loses trailing key components until it fits.
     */
    protected static final int BUFFER_SIZE_MEDIUM       = 128;
    protected static final int BUFFER_SIZE_SMALL        = 256;
    protected static final long DELETE_DELAY_MS 		= 180000;	// minimum age of a PDF file before deletion
    protected static final String TEMP_SUBDIR           = "\\TTAWinPrint";
    /**
     * Has two roles: the pseudo printer name listed when the reader is found, and a suffix on the
     * file references of PDF runs. deleteMarkedFiles strips the suffix before deleting and uses it
     * to apply DELETE_DELAY_MS.
     */
    public static final String PDF_MARKER            	= "@@TTA_PDF@@";
    
	// Windows version code of the client
	private int windowsVersion;
	// jDirect state: 0 = not yet known, 1 = jDirect unavailable, 2 = native methods disabled
	private int nativeFallbackState = 0;
	// Passed to the installer; cleared after the first successful download
	private int firstDownload = 1;

	// Fields used for managing the native print runs.
	//  Each run is keyed by its ResourceInstaller object, which maps to the
	//  file it uses. Files are reference counted; when the count drops to
	//  zero the file is marked for deletion, and marked files are deleted
	//  once no references are left.
	
    private Thread nativeThread;
	/**
	 * Maps each run's ResourceInstaller to the file reference that run holds; created on first use
	 * by addFileRef.
	 */
	private Hashtable fileByCaller;
	/**
	 * Maps a file reference to its Integer count. An entry is removed as soon as its count reaches
	 * zero.
	 */
	private Hashtable fileRefCounts;	
	/**
	 * File references whose count reached zero but are not yet deleted. PDF references still carry
	 * the PDF_MARKER suffix here.
	 */
	private Vector filesToDelete;
	
    // Available printing modes
    private static final int TYPE_PLAIN               = 0;
    private static final int TYPE_ENCODED             = 1;
    
	// Server and share parsed from a UNC port name
    private String serverName = null, shareName = null;
    
    /**
     * Told to recover after a helper-reported printer gets a driver path, and asked whether the
     * session object is ready.
     */
    private PrintApplet printApplet;
    /**
     * Base URL used both to download the helper and to fetch the printer type for helper-reported
     * printers.
     */
    private URL serverUrl;

	/**
     * @param  p    a PrinterInfo object representing the document's printer
	 */
	public WinPrintJob(PrinterInfo p, int pBrowserType, int pWindowsVersion, String pTempDir, URL pServerUrl, int pJDirectState, PrintApplet pPrintApplet)
	{
        // The base class keeps the printer and temp directory. pJDirectState seeds
        // nativeFallbackState, so a caller can start with jDirect already known unavailable (1) or
        // helper fallback disabled (2).
        super(p, pTempDir);
        
        browserType = pBrowserType;
	    windowsVersion = pWindowsVersion;
	    serverUrl = pServerUrl;
	    nativeFallbackState = pJDirectState;
	    printApplet = pPrintApplet;
	}



    /**
     * Fills the printer vectors from the Win32 spooler via jDirect. A false return tells
     * getPrinterInfo to try other routes. With canShare true, every complete printer is listed and
     * a missing default is tolerated. With canShare false, only the default printer is listed, and
     * the default must be found.
     */
    private boolean loadLocalPrinters(boolean canShare)
    {
        // Pass canShare in to override fact that there
        // may be no default printer if many share it
    	if ((PlatformInfo.getBrowserId() == 2) ||
    	    (PlatformInfo.getBrowserId() == 4))
    		  return false;
    	
        // Loading each jDirect class up front turns a missing jDirect runtime into a false return
        // instead of an error at the first native call.
        try {
			Class.forName("com.ms.win32.Kernel32"); 
			Class.forName("com.ms.win32.Spoolss"); 
			Class.forName("com.ms.win32.Comdlg32"); 
			Class.forName("com.ms.win32.PRINTDLG"); 
			Class.forName("com.ms.dll.DllLib"); 
		} catch (Throwable t) {
		    return false;
		}
        
        // Compute the default printer	
		PRINTDLG pd = new PRINTDLG();
		pd.lpfnPrintHook = 0 ;
		pd.lpfnSetupHook = 0 ;
		pd.hDevMode = 0 ;
		pd.hDevNames = 0 ;
		pd.Flags = 1024;	// PD_RETURNDEFAULT
		String def = null;
		if (!Comdlg32.PrintDlg(pd)){
    		DebugLog.log(4,"jDirect PrintDlg failed: "+Kernel32.GetLastError());
			// Without canShare a default printer is required, so a failed dialog call ends the
			// route; with canShare the enumeration goes on and def stays null.
			if (!canShare)
		    	return false;
    	} else {
    	    // The locked DEVNAMES block begins with word-sized offsets; the word at byte 2 locates
    	    // the device name.
    	    int devhandle = Kernel32.GlobalLock(pd.hDevNames);
        	// DEVNAMES holds the device name offset in characters
		    switch(windowsVersion) {
		        // For codes 6 and 7 the offset is doubled into bytes, so an offset of 8 reads from
		        // byte 16. Any other code uses the offset as a byte count, reading from byte 8.
		        case 6:
		        case 7:
		            def = DllLib.ptrToString(devhandle+DllLib.read2(devhandle+2)*2);
		            break;
		            
		        default:
		            def = DllLib.ptrToString(devhandle+DllLib.read2(devhandle+2));
		            break;
		    }
		    Kernel32.GlobalUnlock(pd.hDevNames);
			if (((def == null) || (def.equals(""))) && !canShare)
		    	return false;
			DebugLog.log(4,"jDirect GlobalLock: default=\""+def+"\"");
    	}
    	
    	// Count printers
    	
        final int MAX_PRINTERS_TESTED = 16;
    	// Byte sizes used only to size the Java arrays from the byte count that the spooler
    	// reports: three and twenty-one 4-byte fields per entry.
    	final int PRINTER_INFO_4_LEN = 3*4;  
    	final int PRINTER_INFO_2_LEN = 21*4;
    	
    	// PRINTER_ENUM_NAME | PRINTER_ENUM_CONNECTIONS | PRINTER_ENUM_LOCAL
    	final int FLAGS_4_LOCAL = 14;
    	// PRINTER_ENUM_NAME
    	final int FLAGS_4_REMOTE = 8;
		
		// Slot n holds the index into p4 of the first printer seen on the n-th distinct server.
		// l2[n] and returnedL2[n] hold that server's level-2 list and entry count.
		int[] serverIndex = new int[MAX_PRINTERS_TESTED];
		int totalServers = 0;								
		PRINTER_INFO_4[] p4 = new PRINTER_INFO_4 [1];
		PRINTER_INFO_2[][] l2 = new PRINTER_INFO_2 [MAX_PRINTERS_TESTED][1];
		int [] bufferSize = new int [1];
		bufferSize[0] = 0;
		int [] returnedP4 = new int[1];
		returnedP4[0] = 0;		
		int [][] returnedL2 = new int[MAX_PRINTERS_TESTED][1];

		boolean res = false;
		boolean dflt = false;
		// The first call passes a zero-size buffer, so the spooler only reports the bytes it needs
		// in bufferSize. If nothing is needed, res stays false and the route fails.
		Spoolss.EnumPrinters(FLAGS_4_LOCAL, null, 4,  
							 p4, 0, 
							 bufferSize, returnedP4);		
       		
		if (bufferSize[0] > 0)
		{
			// One extra slot absorbs rounding: a 200-byte report gives 200/12+1 = 17 entries.
			p4 = new PRINTER_INFO_4[(bufferSize[0] / PRINTER_INFO_4_LEN)+1];
			res = Spoolss.EnumPrinters(FLAGS_4_LOCAL, null,4, 
									   p4, bufferSize[0], 
									   bufferSize, returnedP4);
		}
     
        if (res && returnedP4[0] > 0)
         {
     		ConnectionSettings []settings = new ConnectionSettings [returnedP4[0]];
     		// Builds one settings entry per printer, marked incomplete, and flags the one whose
     		// name matches def ignoring case. Each new server is enumerated once at level 2.
     		for (int i = 0; i < returnedP4[0] && totalServers < MAX_PRINTERS_TESTED; i++)
     		{
     			settings[i] = new ConnectionSettings(this);
     			settings[i].setPrinterName(p4[i].pPrinterName);
     			settings[i].setComplete(false);

    			if ((settings[i].getPrinterName() != null) && 
     			    (settings[i].getPrinterName().equalsIgnoreCase(def)))
    				{
    					settings[i].setDefaultPrinter(true);
    					dflt = true;
    				} else {
    					settings[i].setDefaultPrinter(false);
    				}     			
    			
    			DebugLog.log(4,"pname["+i+"]=\""+
    					settings[i].getPrinterName()+"\" sname["+i+"]="+
    					p4[i].pServerName+" default="+
    					settings[i].isDefaultPrinter());    				
    				
    			// See whether we already know that server	
    			int found = 0;
    			// Skips recorded servers until one matches p4[i]'s server. Two null names match, a
    			// null and a non-null never match, and two names match when equal ignoring case.
    			while ((found < totalServers) && ((p4[i].pServerName != null) ||
    			                                  (p4[serverIndex[found]].pServerName != null))
    			   	   && ((p4[i].pServerName == null) ||
    			   	   	   (p4[serverIndex[found]].pServerName == null) ||
    			   	   	   (!(p4[i].pServerName.equalsIgnoreCase(p4[serverIndex[found]].pServerName)))))
    			       found++;		   	   	   
    			// found reaching totalServers means no recorded server matched, so this printer's
    			// server is new.
    			if (found >= totalServers)
    			{
    				// New server: enumerate its printers, looking for the associated settings
    				serverIndex[totalServers++] = i;
    				returnedL2[totalServers-1][0] = 0;
    				bufferSize[0] = 0;
    				// Same two-call sizing pattern, now at level 2 for that server, which returns
    				// port and driver names.
    				Spoolss.EnumPrinters(FLAGS_4_REMOTE, p4[i].pServerName, 2,  
     							 l2[totalServers-1], 0, 
     							 bufferSize, returnedL2[totalServers-1]);
     							 	     							 
    				if (bufferSize[0] > 0) {
     					 l2[totalServers-1] = new PRINTER_INFO_2[bufferSize[0]/ PRINTER_INFO_2_LEN +1];
    					 Spoolss.EnumPrinters(FLAGS_4_REMOTE, p4[i].pServerName, 2,  
     								 l2[totalServers-1], bufferSize[0], 
     								 bufferSize, returnedL2[totalServers-1]);
    					 
    				}  					 
     			}
     			// Next p2-enumerated server
     		}
     		
     		// Sanity check: with several printers one of them must be the default
     		if (returnedP4[0] > 1 && !dflt)
     		{
    			DebugLog.log(4,"jDirect default printer \""+def+"\" doesn't match any known printer");
    			return false;
    		}
     				
 			// Complete the settings     				
     		for (int i = 0; i < totalServers; i++)
     		{
    			DebugLog.log(4,"i="+i+"/"+totalServers+" L2n="+returnedL2[i][0]);
				for (int j = 0; j < returnedL2[i][0]; j++)
				{
    				DebugLog.log(4,l2[i][j].pPrinterName);
    				int k = 0;
    				while (k < returnedP4[0])
    				{
    					if (l2[i][j].pPrinterName != null && 
    					    l2[i][j].pPrinterName.equalsIgnoreCase(settings[k].getPrinterName()))
    					{
    						settings[k].setPortName(l2[i][j].pPortName);
    						settings[k].setDriverPath(lookupDriverPath(l2[i][j].pDriverName));
    						settings[k].setDriverName(l2[i][j].pDriverName);
    						settings[k].setComplete(true);
    						break;
    					} else
    						k++;
    				}
    			} 
    		}     			  
     		
     		// Sanity check, confirm completeness
     		// If the settings can't be fully filled, we try plan B directly
            for (int i = 0; i < returnedP4[0]; i++)
            {
                // One incomplete printer makes the whole route return false before any vector is
                // touched, so getPrinterInfo can try the next route.
                if (!(settings[i].isComplete()))
                {
                    return false;
                }
            }
            
            // Get ready to fill in the info in the vectors 
			int m = 0;
            // Vectors are created only when absent, so entries added earlier, such as the PDF
            // entry from getPrinterInfo, stay at the front.
            if (printerNames == null)
	            printerNames = new Vector<String>();
	        if (printerPorts == null)
		        printerPorts = new Vector<String>();
	        if (printerModels == null)
		        printerModels = new Vector<String>();
	        if (printerDrivers == null)
		        printerDrivers = new Vector<String>();
            
            // Non-default printers first, the default printer last
            for (int k = 0; k < 2; k++)
            		for (int i = 0; i < returnedP4[0]; i++)
          			{
		               if ((settings[i].isComplete()) && 
	    				   ((k == 0 && !settings[i].isDefaultPrinter()) ||
	    				    (k == 1 && settings[i].isDefaultPrinter())))            		
                        {	 
                        	// Without canShare only the default printer is added.
                        	if (canShare || settings[i].isDefaultPrinter())
                        	{
                        		printerNames.addElement(settings[i].getPrinterName());
				        		printerPorts.addElement(settings[i].getPortName());
				        		printerModels.addElement(settings[i].getDriverName());
				        		printerDrivers.addElement(settings[i].getDriverPath());
		        				DebugLog.log(4,"jDirect "+
		        					(m++)+" printer=\""+
									printerNames.lastElement()+
				        			"\" driver=\""+printerModels.lastElement()+
				        			"\" driverPath=\""+printerDrivers.lastElement()+"\"" +
									" port=\""+printerPorts.lastElement()+"\"");
								}
							}
                		}
            
				// printerCount is overwritten with the vector size, which includes any PDF entry
				// added before this call.
				printerCount = printerNames.size();
				if (printerCount > 0)
        		{
            		// Takes the last element: the default printer when it was listed, otherwise
            		// whichever entry came last.
            		printer.setName((String) printerNames.lastElement());
            		printer.setPortName((String) printerPorts.lastElement());
					printer.setDriver((String) printerDrivers.lastElement());    		
            		printer.setDriverName((String) printerModels.lastElement());
				}
				// Returns true even when no printer was added to the vectors.
				return true;
     	} else
     	{
			DebugLog.log(4,"jDirect EnumPrinters failed: "+Kernel32.GetLastError());
     		return false;
     	}
    }	
	
    /**
     * Sends the file's bytes to the named printer through the Win32 spooler via jDirect:
     * OpenPrinter, then StartDocPrinter with the RAW datatype, then ReadFile and WritePrinter in
     * 4096-byte blocks. Each failure path closes, in reverse order, whatever it had opened, and
     * returns false. A missing jDirect sets nativeFallbackState to 1 unless it is already 2, so
     * later calls return at once.
     */
    private boolean printFileDirect(String file, String printer)
	{
    	if ((PlatformInfo.getBrowserId() == 2) ||
    	    (PlatformInfo.getBrowserId() == 4))
    	{
    	    if (nativeFallbackState != 2)
    	    	nativeFallbackState = 1;
    		return false;
    	} else if (nativeFallbackState == 1)
    		return false;
    		
        try {
			Class.forName("com.ms.win32.Kernel32"); 
			Class.forName("com.ms.win32.Spoolss"); 
			Class.forName("com.ms.dll.DllLib"); 
		} catch (Throwable t) {
		    if (nativeFallbackState != 2)
		    	nativeFallbackState = 1;
		    return false;
		}
			
		DebugLog.log(4,"jDirectPrint file="+file+" printerName="+printer);
		
		// Open the printer
		int[] lpHandle = new int[1];
		
		if (!Spoolss.OpenPrinter(printer, lpHandle, null))
		{
			DebugLog.log(4,"jDirectPrint OpenPrinter failed: "+Kernel32.GetLastError());
			return false;
		}

		// Start the document printing
		String IP_DOCNAME_STR	= new String("WebtopPrint");
		String IP_FILENAME_STR	= new String("");
		String IP_DATATYPE_STR  = new String("RAW");

		// Laid out as the level-1 document-info structure: pointers to the document name, the
		// output file and the datatype, each a global copy of its string.
		int [] info = new int[3];
		info[0] = DllLib.stringToHGlobal(IP_DOCNAME_STR);
		info[1] = DllLib.stringToHGlobal(IP_FILENAME_STR);
		info[2] = DllLib.stringToHGlobal(IP_DATATYPE_STR);   
		int ok = Spoolss.StartDocPrinter(lpHandle[0], 1, info);
		// The three global copies are freed as soon as StartDocPrinter returns, before its result
		// is checked, so no later path has to free them.
		DllLib.freeHGlobal(info[0]);
		DllLib.freeHGlobal(info[1]);
		DllLib.freeHGlobal(info[2]);
		
		// StartDocPrinter returns a job id, and zero on failure.
		if (ok == 0) {
			DebugLog.log(4,"jDirectPrint StartDocPrinter failed: "+Kernel32.GetLastError());
			Spoolss.ClosePrinter(lpHandle[0]);
			return false;
		}

		// Open the file		    
		int GENERIC_READ 			=  -2147483648;
        int wsaAccessMask            = GENERIC_READ;
        int OPEN_EXISTING            = 3;
        int FILE_ATTRIBUTE_NORMAL    = 0x00000080;
            		
		// Create the input file
		int hFile = 0;
        // Share mode 0 asks for exclusive access, and OPEN_EXISTING fails instead of creating a
        // missing file.
        hFile = Kernel32.CreateFile(file, wsaAccessMask, 0, null, OPEN_EXISTING, FILE_ATTRIBUTE_NORMAL, 0);
		// -1 is the invalid-handle value that CreateFile returns; zero is rejected as well.
		if (hFile == 0 || hFile == -1)
		{
			DebugLog.log(4,"jDirectPrint CreateFile failed: "+Kernel32.GetLastError());
			Spoolss.EndDocPrinter(lpHandle[0]);
			Spoolss.ClosePrinter(lpHandle[0]);
			return false;
		}
			
		// Read the file and send to printer
		byte[] lpBuffer = new byte[4096];
		int [] readBytes = new int[1]; 
			readBytes[0] = 0;
		int [] writeBytes = new int[1]; 
			writeBytes[0] = 0;
			 				 			
		// ReadFile reports success with zero bytes at end of file, so the byte count, not the
		// return value, ends the loop.
		while (Kernel32.ReadFile(hFile, lpBuffer,
								 4096, 
								 readBytes, null) 
					&& readBytes[0] > 0)
		{
    		DebugLog.log(4,"jDirectPrint ReadFile read "+readBytes[0]);
			if (!Spoolss.WritePrinter(lpHandle[0], lpBuffer, readBytes[0], writeBytes))
			{
				DebugLog.log(4,"jDirectPrint WritePrinter failed: "+Kernel32.GetLastError());
				Kernel32.CloseHandle(hFile);
				Spoolss.EndDocPrinter(lpHandle[0]);
				Spoolss.ClosePrinter(lpHandle[0]);
				return false;
			}
			readBytes[0] = 0;
			writeBytes[0] = 0;
		}
		
		// Close handles	
		Kernel32.CloseHandle(hFile);				 	
		Spoolss.EndDocPrinter(lpHandle[0]);
		Spoolss.ClosePrinter(lpHandle[0]);		 
							
    	return true;
	} // End of printFileDirect()
    
    // Reads a value 
    private boolean readRegistryValue(final String key, final String value,
						    				  final String[] buf) 
		throws SecurityException
	{
		// Starts with a case-sensitive scan; exportAndReadRegistryValue still rescans ignoring
		// case when that first pass finds nothing.
		return exportAndReadRegistryValue(key, value, buf, false);  // caseSensitive
	}
			
	/**
	 * Exports key with regedit /e into a temp file and waits for regedit to end. It then scans the
	 * file for the key's section header and, inside that section, for the first line starting with
	 * value, a prefix such as "Port"=". The rest of that line, with a trailing quote and
	 * whitespace removed, goes into buf[0]. Returns false when the export is missing or
	 * unreadable, or when the value is absent or empty.
	 */
	private boolean exportAndReadRegistryValue(final String key, final String value,
						    					final String[] buf, boolean insensitive)
		throws SecurityException
	{
		// The following strings are based on the output of regedit
		
	    final String WIN32_SECTION_MATCHER = "[";			// begins a section
	    String registryFileName =  createTempFileName();
	    String regCommand = REGEDIT_EXPORT_CMD + '\"' + registryFileName + '\"' + "  " + '\"'+ key + '\"';
		// The header regedit writes for the key, for example [HKEY_CURRENT_USER\Printers] for the
		// key HKEY_CURRENT_USER\Printers.
		String sectionHeader = '[' + key + ']';
		
		DebugLog.log(4, "getRegValue key  " + key + " value " + value);
        DebugLog.assertCondition(!key.endsWith("\\"), "Error in getRegValue key ends with slash - no match will be found");
        
        // A command that is too long is cut back at a key component boundary;
        // the export of the parent key still contains the requested section
        String truncCommand = regCommand;
        int lastBackslash;
        
        // For a 140-character command ending in \Ports\P1", the cut drops \P1" and restores the
        // closing quote, leaving 137 characters. Cutting repeats until the command is at most 128
        // characters long, or fails when no backslash is left.
        while (truncCommand.length() > BUFFER_SIZE_MEDIUM )
        {
	        if (( lastBackslash = truncCommand.lastIndexOf("\\")) == -1 )
	        {
	        	DebugLog.log(1,"Error in getRegValue - command too long, no more sections"); 
	        	return false;
	        } else
	        {
	            truncCommand = truncCommand.substring(0, lastBackslash) + "\"";
	        }        
        } 
        regCommand = truncCommand;      
        
      /*
       * fill the registry record file
       */
        
      try
       { 
		  Runtime rt = Runtime.getRuntime();
		  Process proc;
		  // Browser type 2 needs the exec privilege granted through the enablePrivilege method
		  // before Runtime.exec. A failed grant becomes a SecurityException for the caller; a
		  // missing method is only logged.
		  if (browserType == 2)
		  {
			Method enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
		    if (null != enablePrivilege) {
				try {
				  enablePrivilege.invoke(null, "UniversalExecAccess");
				} catch (Exception e) {
				  DebugLog.log(4,"Netscape security for Exec failed "+e);
                  throw new SecurityException(e.toString());
				}
			}
			else {
			  DebugLog.log(4,"Netscape privilege for Exec failed");
		  }
		}
		proc = rt.exec(regCommand);
		try 
		{   
			// The export is read right after this, so regedit must have finished writing it.
			proc.waitFor();
			proc = null;
			rt = null;
		} 
		catch(InterruptedException Ixx)
		{
			DebugLog.log(4,"Problem with waitforExecing: " + regCommand +Ixx);
			return false;
		}                      
		}
		catch (IOException Ixx1)
       {
          DebugLog.log(4,"Problem Execing: " + regCommand +Ixx1);
          return false;
		}
	  /*
	   * open, then read the record file
	   */
	  File regFile;
	  try
	  {
		regFile = new File(registryFileName);
	  }
	  catch (NullPointerException Ixx1)
	  {
		DebugLog.log(4,"Problem calling File constructor " + registryFileName);
		return false;
	  }
    
    // The absence of an export file is taken as a nonexistent key, which ends the lookup.
    if (!regFile.exists())
    {
		DebugLog.log(4,"getRegValue failed to create file - key nonexistent");
		return false;
    } 
    
	UnicodeLineReader fileHandle = null;
    try
    {
        fileHandle = new UnicodeLineReader(regFile, "r");
    }
    catch (IOException Ixx2)
    {
        DebugLog.log(4,"Problem creating RandAccess to regfile " + registryFileName +Ixx2);
	    return false;
    }

	long fileLength = 0;
    try
    {
        fileLength = fileHandle.length();
    }
    catch (IOException Ixx3)
    {
          DebugLog.log(4,"Problem getting file len " + registryFileName +Ixx3);
	      return false;
    }
	long fileCurrpos = 0;
    try
    {
        fileCurrpos = fileHandle.getFilePointer();
    }
    catch (IOException Ixx4)
    {
          DebugLog.log(4,"Problem getting file pointer " + registryFileName);
	      return false;
    }
     
    String recordBuffer;
    boolean found = false;
    boolean sectionFound = false;
    boolean sectionEnded = false;
  
    String matchText = value;
      
	// Up to two passes; the second one, if needed, matches case-insensitively
	for (int j = 0; j < 2; j++)
	{
    	// Now loop till EOF reached or value found or the end of the key's section
    
    	while (fileCurrpos < fileLength && !found && !sectionEnded)
    	{
    		try
    		{
	            // Codes 6 and 7 use the Unicode line reader; any other code uses plain readLine.
	            switch(windowsVersion)
	            {
	            case 6:
	            case 7:
	                // Unicode export
	                recordBuffer = fileHandle.readUnicodeLine();
	                break;
	                                
	            default:
	                recordBuffer = fileHandle.readLine();
	                break;
	            }                 
				
	            // The section header of the requested key starts the search
	            if ((!insensitive && 
	                recordBuffer.startsWith(sectionHeader)) ||
	                insensitive && startsWithIgnoreCase(recordBuffer, sectionHeader))
	                {
	            	sectionFound =true;
	            	try
	            	{
	            		fileCurrpos = fileHandle.getFilePointer();
	            		continue;
	            	}
	            	catch (IOException Ixx7)
	            	{
	                    DebugLog.log(4, "Problem getting file pointer " + registryFileName);
	                    return false;
	            	}
	                } 
	            // Values count only after the header, so a same-named value in another section of
	            // the export is ignored.
	            if (sectionFound && (
	            	       (!insensitive && recordBuffer.startsWith(matchText)) ||
	                       (insensitive && startsWithIgnoreCase(recordBuffer, matchText))))
	            {
					// Found the value; strip the trailing quote and whitespace
					try 
					{
					  // For the line "Port"="LPT1:" and the match "Port"=", the closing quote is
					  // cut, leaving "Port"="LPT1:. The substring after the 8-character match is
					  // LPT1:.
					  int index = recordBuffer.length()-1 ;
					  while (index > 0)
					  {
					  		// Skip past trailing whitespace
					  		if (Character.isWhitespace(recordBuffer.charAt(index)))
					  		{	
					  			index--;
					  		} else
					  		{
					  			if (recordBuffer.charAt(index) == '\"')
					  				recordBuffer = recordBuffer.substring (0, index);
					  			else
					  				// Keep this last character up to the buffer end 
					  				recordBuffer = recordBuffer.substring (0, index+1);
					  			break;
					  		}
					  }

					  // Return the string found with the match prefix stripped off
					  buf[0] = recordBuffer.substring(matchText.length());
					} 
					catch(StringIndexOutOfBoundsException Ixx6) 
					{
						// An index error while trimming leaves an empty, non-null result, which
						// the final check reports as not found.
						buf[0] = ""; // empty but not null 
					}
					found = true;
				}
				try
				{
					fileCurrpos = fileHandle.getFilePointer();
				}
				catch (IOException Ixx8)
				{
					DebugLog.log(4,"Problem getting file pointer " + registryFileName);
					return false;
				}
				// The next section header ends the requested section
				if (sectionFound && recordBuffer.startsWith(WIN32_SECTION_MATCHER))
				{
					sectionEnded = true;
				}  	
    		}
    		catch (IOException Ixx5)
    		{
    			DebugLog.log(4,"Problem reading regfile " + registryFileName);
    			// A read error closes the reader and deletes the export before returning false.
    			try
    			{
    				fileHandle.close();
    			}
    			catch (IOException Ixx11)
    			{
    				DebugLog.log(4,"Error closing " + registryFileName);
    			}
    			regFile.delete();
    			return false;
    		}
    		catch (Exception ex) {
    			DebugLog.log(4,"Exception reding regfile " + ex);
    			return false;
    		}
		} // end while
			
		// Try again case-insensitively?
		if (j == 0)
		{
			if (found || insensitive)
				break;
			try
			{
		    	fileHandle.seek(0);
		    	fileCurrpos = 0;
		    	sectionFound = false;
		    	sectionEnded = false;
		    	insensitive = true;
		    }
		    catch (IOException Ixx9)
		    {
		      DebugLog.log(4,"Exception rewinding regfile " + Ixx9);
			  return false;
		    }
		}
	} // end dual-case stage
	  
      try
	  {
	  	fileHandle.close();
	  }
      catch (IOException Ixx10)
       {
          DebugLog.log(4,"Error closing " + registryFileName);
       }
      
      if (!regFile.delete())
		DebugLog.log(4,"Failed to delete " + registryFileName);
       
      // An empty value counts as a miss, so a true result always comes with a non-empty buf[0].
      if (!found || (buf[0] != null && buf[0].equalsIgnoreCase(""))) {
		DebugLog.log(4,"getRegValue read regfile " + registryFileName +
           					"  exported key " + key + " for "+ value + " result: not found or empty key");
		return false;
      } else {
		DebugLog.log(4,"getRegValue read regfile " + registryFileName +
		   					"  exported key " + key + " for "+ value + " result: " + buf[0]  );
		return true; 
      }
	} 

	/**
	 * Look for a port name like COM1:
	 */
	private boolean isComPortName(String s)
	{
		// Compares against each name from COM0: to COM255:, ignoring case. A null name, or a
		// number outside that range such as COM256:, gives false.
		for (int i = 0; i < 256; i++) 
		{
		  	String ourName = "COM"+i+":";
			if (s != null && s.equalsIgnoreCase(ourName))
				return true;
		}
		return false;
	}
  
  
	private boolean isLptPortName(String s)
	{
		// Same test for the names LPT0: to LPT255:.
		for (int i = 0; i < 256; i++) 
		{
		  	String ourName = "LPT"+i+":";
			if (s != null && s.equalsIgnoreCase(ourName))
				return true;
		}
		return false;
	}
  
  
	/**
	 * Sets the printer's type code for a port it recognizes and returns true: 3 for COMn:, 2 for
	 * LPTn:, 4 for FILE:, and 1 for a name starting with two backslashes. A name that starts with
	 * COM or LPT in upper or lower case but failed the exact tests, such as LPT1 without its
	 * colon, is logged as a warning. That name, and any other, returns false with the type left
	 * unchanged.
	 */
	private boolean applyLocalPortName(String name)
	{
		if (isComPortName(name)) 
		{
			// Recognized port name
			printer.setTypeCode(3);
			return true;
		}
		else if (isLptPortName(name))
		{
			// Recognized port name
			printer.setTypeCode(2);
			return true;
		}
		else if ((name != null) && (name.equalsIgnoreCase("FILE:")))
		{
			// Print to file
			printer.setTypeCode(4);
			return true;
		}
		else if (name.startsWith("\\\\"))
		{
			// UNC server and printer name
			printer.setTypeCode(1);
			return true;
		}
		else if (name.startsWith("COM") || name.startsWith("com") 
			|| name.startsWith("LPT") || name.startsWith("lpt"))
		{  
			messageArgs[0] = name;
			Messages.logMessage("W1_WinPort", messageArgs);
		}
        
		return false;      
	}
 
	/**
	 * Reads the printer-ID value of the named port from the socket port monitor's registry key and
	 * expects text of the form TCPIP,address,more. The address becomes the printer description,
	 * type code 5 selects socket printing, and the port name gains JETDIRECT_SUFFIX. A missing
	 * prefix or comma logs an error message and returns false.
	 */
	private boolean resolveJetDirectPortByName(final String portRef) 
		throws SecurityException
	{
		final String MATCH_STRING = "\"HPNetworkPrinterID\"=\"";
		final String REGISTRY_KEY =
			"HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Control\\Print\\Monitors\\HP JetDirect Port\\Ports\\"+portRef; 
		String[] matchResult = new String[1];
		matchResult[0] = null;

		if (!readRegistryValue(REGISTRY_KEY, MATCH_STRING, matchResult))
		{
			// No protocol found
			return false;
		}
		if (matchResult[0] == null)
		{
			return false;
		}
		// Found; result present but should in start "TCPIP,"
		final String MATCH_TCPIP = "TCPIP,";
		if (!matchResult[0].startsWith(MATCH_TCPIP))
		{
			// No address
			messageArgs[0] = matchResult[0];
			Messages.logMessage("E1_JetPrtcl", messageArgs);
			return false;
		}
		// Stop at first ","
		final String portAddr = matchResult[0].substring(MATCH_TCPIP.length());
		final int comma = portAddr.indexOf(",");
		if (comma == -1)
		{
			messageArgs[0] = matchResult[0];
			Messages.logMessage("E1_JetPort", messageArgs);
			return false;
		} 
		final String jetAddr = portAddr.substring(0, comma);
		// Enter a plaintext port number, but a JetDirect IP address
		// in the description

		final String portName = portRef + JETDIRECT_SUFFIX;
		
		printer.setPortName(portName);
		printer.setTypeCode(5);
		printer.setDescription(jetAddr);
			
		DebugLog.log(2,"Using JetDirect address " + jetAddr);
		return true;
	}

	/**
	 * Resolves a port field that is not a local port by reading the printer key named portCode
	 * under Print\Printers. Driver and name are read first with their results unchecked. The Port
	 * value then decides: a UNC share becomes type 1 with the unescaped port, and any other port
	 * must be a socket port with a TCPIP address.
	 */
	private boolean resolvePrinterFromRegistry(final String portCode) 
		throws SecurityException
	{
		String[] nameRefData = new String [1];
		nameRefData[0] = null;

		String[] driverRefData = new String [1];
		driverRefData[0] = null;

		String[] portRefData = new String [1];
		portRefData[0] = null;

		final String WIN32_KEY =
		"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Print\\Printers\\" + portCode;
		final String WIN32_MATCH = "\"Port\"=\"";
		final String WIN32_NAME   = "\"Name\"=\"";
		final String WIN32_DRIVER = "\"Printer Driver\"=\"";

		// First pass to gather names 
		readRegistryValue(WIN32_KEY, WIN32_DRIVER, driverRefData );
		readRegistryValue(WIN32_KEY, WIN32_NAME  , nameRefData );

		if (readRegistryValue(WIN32_KEY, WIN32_MATCH, portRefData)) 
		{
		  // Real port name from registry
		  if (portRefData[0] != null)
		  {
			if (!(portRefData[0]).startsWith("\\\\")) 
			{
			  // Not a UNC name: look for a named JetDirect port
    	   
			  String portMatchString = "\"HPNetworkPrinterID\"=\"";
			  String jetDirectKey =
			  	"HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Control\\Print\\Monitors\\HP JetDirect Port\\Ports\\";
			  String jetDirectFile = jetDirectKey + portRefData[0];
     
			  String[] jetPortRefData = new String [1];
			  jetPortRefData[0] = null;
     
			  if (!readRegistryValue(jetDirectFile, portMatchString, jetPortRefData) ) 
			  {
				DebugLog.log(4, "jetDirectFails name fails for " + jetDirectFile);
				return false;
			  }
			  if (jetPortRefData[0] == null) 
			  {
				DebugLog.log(4,"jetDirPort name null");
				return false;
 			  }
     
			  // Found; result present but should in start "TCPIP,"
			  String matchTcpIp = "TCPIP,";
			  if (!(jetPortRefData[0]).startsWith(matchTcpIp)) 
			  {
				// No address
				messageArgs[0] = jetPortRefData[0];
				Messages.logMessage("E1_JetPrtcl", messageArgs);				
				return false;
			  }
			  // Stop at first ","
			  String thisPortAddr = (jetPortRefData[0]).substring(matchTcpIp.length());
			  int comma = thisPortAddr.indexOf(",");
			  if (comma == -1) 
			  {        
				  messageArgs[0] = jetPortRefData[0];
				  Messages.logMessage("E1_JetPort", messageArgs);
			      return false;
			  }
     
		  	  // Found JetDirect address
			  String jetDirectAddr = thisPortAddr.substring(0 , (comma));
			  DebugLog.log(4, "jetDirect addr is : " + jetDirectAddr);

			  if (nameRefData[0] != null) {
			  	// Registry exports double each backslash, so names and ports are unescaped before
			  	// they are stored.
			  	nameRefData[0] = unescapeBackslashes(nameRefData[0]);
			  	printer.setName(nameRefData[0]);
			  }
			  
			  if (driverRefData[0] != null) 
			  {
			  	printer.setDriverName(driverRefData[0]);
			  }
			  
			  // Enter a plaintext port number, but a JetDirect IP address
			  // in the description
			  String jetDirectPortName = portRefData[0] + JETDIRECT_SUFFIX;
			  printer.setPortName(jetDirectPortName);
			  
			  printer.setTypeCode(5);
			  printer.setDescription(jetDirectAddr);
			  DebugLog.log(2, "Using JetDirect address " + jetDirectAddr);
			  return true;
			} 
			// Starts with \\ (i.e. it's a share name):
			// unescape the port name from the registry
			portRefData[0] = unescapeBackslashes(portRefData[0]);

			printer.setPortName(portRefData[0]);
			printer.setTypeCode(1);

		    if (nameRefData[0] != null) {
		    	nameRefData[0] = unescapeBackslashes(nameRefData[0]);
		    	printer.setName(nameRefData[0]);
		    }
		    if (driverRefData[0] != null) {
		    	printer.setDriverName(driverRefData[0]);
		    }

			DebugLog.log(4, "Local printer with remote port. Port: "	+ printer.getPortName() + " Name: " + printer.getName());

			return true;
		  } 
  
		  DebugLog.log(4,"Port name null");
		  return false;
		}
  
		DebugLog.log(4, "Port name fails for " + WIN32_KEY);
		return false;
  	}
  	
  	// Convert double backslashes into single ones
	private String unescapeBackslashes(final String data)
	{
		// Each pair of backslashes becomes one, and the pair is consumed together. Four
		// backslashes, srv, two backslashes, q therefore become two backslashes, srv, one
		// backslash, q. A lone backslash, including one at the end, is copied unchanged.
		StringBuffer ret = new StringBuffer();
		for(int i=0; i<data.length(); i++) 
		{
			char ch = data.charAt(i);
			if(i < (data.length()-1) && ch == '\\') {
				if(data.charAt(i+1) == '\\') {
					ret.append('\\');
					i++;
				} 
				else {
					ret.append(ch);
				}
			} 
			else {
				ret.append(ch);
			}
		}
		return ret.toString();
	}
	private static boolean startsWithIgnoreCase(String original, String key)
	{
	    	if (original == null || key == null || original == "" || key == "")
	    		return false;
	    	
			// Null arguments and a key longer than original give false; otherwise the first
			// key.length() characters are compared ignoring case.
			int keyLength = key.length();  
	    	int bufLength = original.length();
	    
	    	if (keyLength > bufLength)
	    		return false;	 
	    
	    	String leadPortion = original.substring(0, keyLength);
	    	if (leadPortion == null)
	    		return false;
			if (leadPortion != null && leadPortion.equalsIgnoreCase(key))	// leadPortion must be != null
	    		return true;
	    	
	    	return false;	   
	}
    		
	/**
	 * Locate the path of the Acrobat Reader program
	 * @returns boolean; true if found, and sets acrobatExePath
	 */
	protected boolean locateAcrobatReader()
	{
		boolean hasAcrobat = false;
		String[] regData = new String [1];
		regData[0] = null;
		String[] extensionData = new String [1];
		extensionData[0] = null;
		
		// Three sources are tried in order, each only if the earlier ones failed: an application
		// value under HKEY_CURRENT_USER, the open command of the file class registered for .PDF,
		// and the App Paths entry. All three reads are case-insensitive.
		final String ACROBAT_KEY = "HKEY_CURRENT_USER\\Software\\Lorranix\\Printing\\AcrobatReader";
		final String ACROBAT_EXTENSION_KEY = "HKEY_LOCAL_MACHINE\\Software\\Classes\\.PDF";
		final String ACROBAT_FILE_KEY = "HKEY_LOCAL_MACHINE\\Software\\Classes\\";
		// Matches the line that holds the key's default value in the export.
		final String ACROBAT_MATCH = "@=\"";
		final String ACROBAT_HANDLER = "\\Shell\\Open\\Command";
		final String APP_PATHS_FILE = "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\App Paths\\AcroRd32.exe";
		
		if (exportAndReadRegistryValue(ACROBAT_KEY, ACROBAT_MATCH, regData, true))
		{
			regData[0] = unescapeBackslashes(regData[0]);			
			DebugLog.log(4, "found " + regData[0] + " at TTA reg location");
			hasAcrobat = true;
		}
		if (!hasAcrobat && 
			exportAndReadRegistryValue(ACROBAT_EXTENSION_KEY, ACROBAT_MATCH, extensionData, true))
		{
			extensionData[0] = unescapeBackslashes(extensionData[0]);
			// The default value of .PDF names a file class; that class's Shell\Open\Command
			// default value holds the launch command.
			if (exportAndReadRegistryValue(new String(ACROBAT_FILE_KEY+extensionData[0]+ACROBAT_HANDLER),
								 ACROBAT_MATCH, regData, true))
			{
				regData[0] = unescapeBackslashes(regData[0]);
				// Found it! But strip the quotes around the program path
				if (regData[0].startsWith("\\\""))
				{
					regData[0] = regData[0].substring(2);
				}
				int pos = regData[0].indexOf("\\\"");
				if (pos > 0) 
					regData[0] = regData[0].substring(0, pos);
					
				DebugLog.log(4, "found " + regData[0] + " at .PDF reg location");
				hasAcrobat = true;
			}	
		} 
		
		// One final check - the App Paths registry entry
		if (!hasAcrobat)
		{
			if (exportAndReadRegistryValue(APP_PATHS_FILE, ACROBAT_MATCH, regData, true))
			{
				regData[0] = unescapeBackslashes(regData[0]);
				DebugLog.log(4, "found " + regData[0] + " at App Paths reg location");
				hasAcrobat = true;
			}
		}
		
		// Final sanity check: did the path we got actually work?
		if (hasAcrobat)
		{
			// A path that does not exist on disk rejects the result, and no later source is tried.
			File acrobatFile = new File (regData[0]);
            if (!acrobatFile.exists()) 
            {
				DebugLog.log(4, "... but the file doesn't exist");
				hasAcrobat = false;
            }
		}
	
		if (hasAcrobat)
			acrobatExePath = new String(regData[0]);
		
		return hasAcrobat;
	}

    /**
     * Fills printer data and returns true when loadLocalPrinters or a registry detector succeeds.
     * A false result can mean that a helper run has been started, whose log callbacks fill the
     * data later, or that every route failed.
     */
    protected boolean getPrinterInfo()
		throws SecurityException
	{
		// Only servers with a version between 321000 and 322000 or
		// above 330000 can handle several printers
		boolean result = true;

		if ((serverVersion > 321000 && serverVersion < 322000) || (serverVersion > 330000))
        {
            // Also test if we have Acrobat and can add 'PDF' as an option to the list
            result = true;
            
            // The PDF pseudo-printer goes in before any spooler entries and sets printerCount to
            // 1; loadLocalPrinters later overwrites that count with the full vector size.
            if (locateAcrobatReader()) {
                if (printerNames == null)
		           printerNames = new Vector<String>();
	            if (printerPorts == null)
		           printerPorts = new Vector<String>();
	            if (printerModels == null)
		           printerModels = new Vector<String>();
	            if (printerDrivers == null)
		           printerDrivers = new Vector<String>();
                printerNames.addElement( PDF_MARKER );
                printerPorts.addElement("");
                printerModels.addElement("");
                printerDrivers.addElement("");                    
                printerCount = 1;
            }
			
        } else
        {
            DebugLog.log(4,"server not multi-printer capable: version " + serverVersion);
			result = false;
		}

		// State 1, from the constructor or an earlier call, skips jDirect and goes straight to the
		// helper.
		if (nativeFallbackState == 1)
		{
			fallbackToNativePrinting();
			return false;
		} 

		// See if there is a possibility to read printer data directly
		if (loadLocalPrinters(result))
			return true;
		
		// A failed spooler route marks jDirect unavailable unless the helper is disabled. With
		// state 1 the helper takes over, so the registry detectors below run only in state 2.
		if (nativeFallbackState != 2)
			nativeFallbackState = 1;
		if (nativeFallbackState == 1)
		{
			fallbackToNativePrinting();
			return false;
		}
		    	
		// Codes 1, 3 and 8 use detectWin9xPrinter, and 2, 6 and 7 use detectWinNtPrinter. Any
		// other code logs E2_BadWin with the OS display name.
		switch (windowsVersion)
		{
			case 1:
			case 3:
			case 8:
				if (detectWin9xPrinter()) 
					return true;
				break;

			case 2:
			case 6:
            case 7:

                if (detectWinNtPrinter()) 
                    return true;
                break;
            default:
				DebugLog.log(1,"Windows platform not supported");
			    messageArgs[0] = PlatformInfo.getOsDisplayName();
			    messageArgs[1] = Messages.getMessage("E0_InfAdm");
				Messages.logMessage("E2_BadWin", messageArgs);
				break;
		}
	
		if (nativeFallbackState == 0)
			fallbackToNativePrinting();
		
		return false;
	}
   
	
	/**
	 * Maps a driver name to its driver file through the registry reader chosen by version code.
	 * Codes other than 1, 2, 3, 6 and 7 give null, as does a failed lookup.
	 */
	protected String lookupDriverPath(String name)
		throws SecurityException
	{
		switch (windowsVersion)
		{
			case 1:
			case 3:
				return readWin9xDriverFile(name);

			case 2:
			case 6:
			case 7:
				return readWinNtDriverFile(name);

			default:
				break;
		}			 
		return null; 
	}
	
	protected boolean detectWin9xPrinter()
		throws SecurityException
	{
		// Runs the name, port and driver steps in that order, because the port and driver keys are
		// built from the printer name. The result is that of the port step. A SecurityException is
		// swallowed, with an early return, when the printer type is already known and not Unknown,
		// and for the name step also the port is set; otherwise it propagates.
		boolean result = true;
		
		try 
		{
		    readWin9xDefaultPrinter();
		} 
        catch(SecurityException se) 
        {
            /* tolerate missing registry permission if the printer type
             * and port are already known */
            if ((printer.getPrinterType() != null) && 
                !printer.getPrinterType().equalsIgnoreCase("Unknown") &&
                printer.isPortSet())
            {
                return result;
            }
            throw se;
        }
		
		result = readWin9xPrinterPort();
		
		try 
		{
		    readWin9xPrinterDriver();
		} 
        catch(SecurityException se) 
        {
            /* tolerate missing registry permission if the printer type
             * is already known */
            if ((printer.getPrinterType() != null) && 
                !printer.getPrinterType().equalsIgnoreCase("Unknown"))
            {
                return result;
            }
            throw se;
        }
		return result;
	}	
    
	protected void readWin9xDefaultPrinter()
		throws SecurityException
	{
		// Reads the Default value under the current-config Printers key into the printer name. A
		// name already set is kept; a failed read clears the name.
		if (printer.isNameSet())
			return;
						
		final String regKey = 
		  "HKEY_CURRENT_CONFIG\\System\\CurrentControlSet\\Control\\Print\\Printers";
		final String matchString = "\"Default\"=\"";
		
		String[] regData = new String [1];
		regData[0] = null;
		if (!readRegistryValue(regKey, matchString, regData))
		{
			DebugLog.log(4, 	"getRegValue fails in getWindows95PrinterName");
			printer.setName((String) null);
			return;
		}
		
		// The name read from the registry may have double-backslashes in it
		regData[0] = unescapeBackslashes(regData[0]);								 
		printer.setName(regData[0]);
	}
	
	protected boolean readWin9xPrinterPort()
		throws SecurityException
	{
		// A port already set returns true at once. Without a name there is no printer key to read,
		// so the step fails.
		if (printer.isPortSet())
			return true;

		if (!printer.isNameSet())
			return false;						 

		final String REG_KEY = 
		"HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Control\\Print\\Printers\\" +
				printer.getName();
		final String PORT_MATCH = "\"Port\"=\"";
		
		String[] portRefData = new String [1];
		portRefData[0] = null;
		if (!readRegistryValue(REG_KEY, PORT_MATCH, portRefData) )
		{
			// failed to find port name
			DebugLog.log(4,"getRegValue fails in getWindows95PrinterPort");
			printer.setPortName(null);
			return false;
		}
      
		if (portRefData[0] == null) 
		{
			// Must be something there
			printer.setPortName(null);
			return false;
		}

		portRefData[0] = unescapeBackslashes(portRefData[0]);

		// A port is accepted when applyLocalPortName recognizes it or when it resolves as a named
		// socket-printer port. Any other port logs E1_WinPort and clears the port name.
		if (applyLocalPortName(portRefData[0]))
		{
			printer.setPortName(portRefData[0]);	  
			return true; 
		} 
		else if (resolveJetDirectPortByName(portRefData[0])) 
		{
			return true;
		}
		
		messageArgs[0] = portRefData[0];
		Messages.logMessage("E1_WinPort", messageArgs);		
		printer.setPortName(null);
		
		return false; // We don't know it!
	}
	
	protected void readWin9xPrinterDriver()
		throws SecurityException
	{
		// Two steps: the printer key's Printer Driver value gives the driver name, which names a
		// key under the Windows 4.0 drivers environment whose Driver value is the driver file.
		// rval is reused, so the second read overwrites the name in it after the name has been
		// stored.
		if (printer.isDriverSet())
			return;
		if (!printer.isNameSet())
			return;
	
		String nameMatchString = "\"Printer Driver\"=\"";
		String driverMatchString = "\"Driver\"=\"";

		String regKey = "HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Control\\Print\\Printers\\"
							+ printer.getName();
							
		// get name of driver from printer key
		String[] rval = new String [1];
		rval[0] = null;
		if (readRegistryValue(regKey, nameMatchString, rval) )
		{
		    printer.setDriverName(rval[0]);
		} else		
	    {
		    DebugLog.log(4,"getRegValue fails (driverName) in getWindows95PrinterDriver");			
			printer.setDriver(null);
			printer.setDriverName(null);
			return;
	    }
	    // Now get the name of the driver file
	    regKey = "HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Control\\Print\\Environments\\Windows 4.0\\Drivers\\" 
	    					+ rval[0];
	
		if (!readRegistryValue(regKey, driverMatchString, rval) )
		{
			// failed to find driver file name
			DebugLog.log(4,"getRegValue fails (driver file) in getWindows95PrinterDriver");
			printer.setDriver(null);
			return;
		}
		
		// rval[0] contains the name of the driver file
		printer.setDriver(rval[0]);
	}
	
	protected String readWin9xDriverFile(String name)
		throws SecurityException
	{
		// Same second step as readWin9xPrinterDriver, for a driver name from the caller; returns
		// null when the value is missing.
		String nameMatchString = "\"Driver\"=\"";

		String regKey = 
			"HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Control\\Print\\Environments\\Windows 4.0\\Drivers\\" 
						+ name;

		String[] rval = new String [1];
		rval[0] = null;
    	if (!readRegistryValue(regKey, nameMatchString, rval) )
		{
			return null;
		}
		
		return rval[0];
	}
	
	protected boolean detectWinNtPrinter()
		throws SecurityException
	{
		// Order matters. The port step comes first, because readWinNtPrinterName needs the port
		// and readShareName, called from the port step, sets serverName and shareName, which
		// applyUncPortFromShare uses at the end to rewrite a UNC port. The driver file step needs
		// the driver name found by the name step. If the name step throws SecurityException while
		// the type is known, the port name stands in as printer name.
		boolean result = true;
		int j = 1;
		
		result = readWinNtPrinterPort();
		
		try 
		{					  
		    readWinNtPrinterName();
		} 
        catch(SecurityException se) 
        {
            /* tolerate missing registry permission if the printer type
             * is already known */
            if ((printer.getPrinterType() != null) && 
                !printer.getPrinterType().equalsIgnoreCase("Unknown"))
            {
                /* try to use the port name as the printer name */
                printer.setName(printer.getPortName());
                return result;
            }
            throw se;
        }
		
		readWinNtPrinterDriver();
        applyUncPortFromShare();
		return result;								
	}
	
	protected boolean readWinNtPrinterPort()
		throws SecurityException
	{
		/* check if port has already been found */
		if (printer.isPortSet())
			return true;

		// Reads the user's Device value, or DeviceOld under HKEY_CURRENT_USER\Printers, as a
		// comma-separated list. The last field is chosen as the port when it is a local port,
		// otherwise the first field. The choice is then typed by applyLocalPortName, with UNC
		// names going on to readShareName, or resolved through resolvePrinterFromRegistry.
		String[] portRefData = new String [1];
		portRefData[0] = null;
		
		/* no port found yet, so get it from the default printer key */
		final String DEF_PRINTER_KEY = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows" ;
		final String PORT_MATCH_STRING = "\"Device\"=\"";
		if (!readRegistryValue(DEF_PRINTER_KEY, PORT_MATCH_STRING, portRefData) )
			DebugLog.log(4,"getRegValue fails in getWindowsNTPrinterPort (location 1)");

		/* Real port name from registry */
		if (portRefData[0] == null)
		{
			final String OLD_KEY = "HKEY_CURRENT_USER\\Printers";
			final String OLD_PORT_MATCH_STRING = "\"DeviceOld\"=\"";
			if (!readRegistryValue(OLD_KEY, OLD_PORT_MATCH_STRING, portRefData))
				DebugLog.log(4,"getRegValue fails in getWindowsNTPrinterPort (location 2)");
		}
		
		if (portRefData[0] == null) 
		{
			printer.setPortName(null);
			return false;
		}
		
		// The value is a comma separated list: the printer name comes
		// first, the port last

		String bufStr =  new String( portRefData[0]);
		
		String trimmedBuffer = null;
		// For Office,winspool,LPT1: the first field is Office and the last field is LPT1:, a local
		// port. Office becomes the host and LPT1: the port.
		int firstComma = bufStr.indexOf(",");
		if (firstComma >= 0)
		{
			trimmedBuffer = bufStr.substring(0, firstComma);
		}
		String colonBuffer = null;
		int comma = bufStr.lastIndexOf(",");
		if (comma >= 0)
		{
			colonBuffer = bufStr.substring(comma+1);			// may be 'COMx:'
		}
		
		// A local port: keep the first field as the host and use the port
		if (colonBuffer != null && (
			 isLptPortName(colonBuffer) || 
			 isComPortName(colonBuffer) ||
			(colonBuffer.equalsIgnoreCase("FILE:"))))
		{
		    String useForHost = trimmedBuffer;
		    useForHost = unescapeBackslashes(useForHost);
		    printer.setHost(useForHost);
            bufStr = colonBuffer;
        }
        else
        {
            // Otherwise the first field is used, for example a share name beginning with two
            // backslashes, which applyLocalPortName then types as UNC (code 1).
            bufStr = trimmedBuffer;
        }
		bufStr = unescapeBackslashes(bufStr);

		if (applyLocalPortName(bufStr))
		{
			boolean shareOk = true;
			printer.setPortName(bufStr);
			
			// For type 1, readShareName parses the server and share, and its result becomes this
			// method's result.
			if (printer.getTypeCode() == 1) 
			{
			    // Handle remote named printers
		        shareOk = readShareName();
			}

			return shareOk;
		} else if (resolvePrinterFromRegistry(bufStr))
		{
			return true;
		}
		messageArgs[0] = bufStr;
		Messages.logMessage("E1_WinPort", messageArgs);		
		printer.setPortName(null);
		return false; // We don't know 
  	}
  	
	protected void readWinNtPrinterName()
		throws SecurityException
	{
		/* check if printer name has already been found */
		if (printer.isNameSet())
			return;
	
		/* a printer must have a valid port to have a name */
		if (!printer.isPortSet())
			return;
			
	
		String[] nameRefData = new String [1];
		nameRefData[0] = null;

		String nameMatchString = "\"Name\"=\"";
        String driverMatchString = "\"Printer Driver\"=\"";
        String regKey = "";
        String matchString = "\"Printer Driver\"=\"";

		String[] driverField = new String [1];
		driverField[0] = null;

		// Parse the server and share fields out of the UNC port name 
		String serverField = ""; 
		String shareField2 = ""; 
		boolean validHeading = false;
		
		// Confirm that the port retrieved from the registry starts with a "\\"
		if (printer.getPortName().startsWith("\\\\"))
		{
		  // port name should be of form \\servername\sharename
		  
		  String tmpPort = printer.getPortName().substring(2);
		  // For the port \\srv\q, dropping two characters leaves srv\q, and the first backslash
		  // splits it into server srv and share q.
		  int nextBackslash = tmpPort.indexOf("\\");
		  if (nextBackslash >= 0) {
		    // Something more after server name, so maybe a valid portname
		    validHeading = true;
		    serverField = tmpPort.substring(0, nextBackslash);
		    shareField2 = tmpPort.substring(nextBackslash+1);
		  }
		}
		if (validHeading == false)
		{
		  DebugLog.log(4,"unfamiliar printer port format in getWindowsNTPrinterName " + printer.getPortName());
		}

		// First try the LanMan print provider key of the server and share
		regKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Print\\Providers\\LanMan Print Services\\Servers\\" 	+ 
				 serverField + "\\Printers\\" +
			     shareField2;        

		if (!readRegistryValue(regKey, driverMatchString, driverField)) {
	 		DebugLog.log(4,"getRegValue fails in getWindowsNTPrinterName (location 1)");
        } else {
			readRegistryValue(regKey, nameMatchString, nameRefData );
		}
		
		if (driverField[0] == null) {
			// Still null. Try the provider key under SOFTWARE
			String compoundKey = 
				"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Print\\" +
    			"Providers\\LanMan Print Services\\Servers\\" + serverField + "\\Printers\\" + 
    			shareField2; 
    			if (!exportAndReadRegistryValue(compoundKey, matchString , driverField, true )) {
    			DebugLog.log(4,"getRegValue fails in getWindowsNTPrinterName (location 2)");
    		} else {
    			exportAndReadRegistryValue(compoundKey, nameMatchString  , nameRefData, true );
    		}
    	}

    	// replace turns backslashes into commas, so the port \\srv\q looks up the printer key
    	// ,,srv,q.
    	if (driverField[0] == null) {
		// Still null. Try the local printer key named after the port
		String compoundKey = 
			"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\" +
	    	"Control\\Print\\Printers\\" + 
	    	printer.getPortName().replace('\\', ',');
    	if(!readRegistryValue(compoundKey, matchString , driverField)) {
			DebugLog.log(4,"getRegValue fails in getWindowsNTPrinterName (location 3)");
    	} else {
    		readRegistryValue(compoundKey, nameMatchString  , nameRefData);
    	}
    }
    
    // Still unsuccessful. Try the local printer key named after the host
    
    if (driverField[0] == null)
    {
    	// The host comes from the first Device field in readWinNtPrinterPort when the chosen port
    	// was local.
    	if (printer.isHostSet())
    	{
		  	final String compoundKey =
			"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\" +
	    	"Control\\Print\\Printers\\" + printer.getHost(); 
    		if (!readRegistryValue(compoundKey, matchString , driverField)) {
				DebugLog.log(4,"getRegValue fails in getWindowsNTPrinterName (location 4)");
    		} else {
    			readRegistryValue(compoundKey, nameMatchString  , nameRefData);
    		}
    	}
    }

    if (nameRefData[0] != null)
    {
		// found the printer name
		nameRefData[0] = unescapeBackslashes(nameRefData[0]);
		printer.setName(nameRefData[0]);
    } else if (driverField[0] != null)
    {
       	nameRefData[0] = unescapeBackslashes(driverField[0]);
      	printer.setName(nameRefData[0]);
    } else 
    {
    	printer.setName((String) null);
    }

    if (driverField[0] != null)
    {
          // save name of driver from printer key
          printer.setDriverName(driverField[0]);
    } else 
    {  
		printer.setDriverName((String) null);
	} 
	
	return;								
	}
	
	protected void readWinNtPrinterDriver()
		throws SecurityException
	{
		// Reads the driver file for the known driver name from the x86 drivers environment:
		// Version-3 for codes 6 and 7, Version-2 for any other code. Other architectures log
		// E2_BadWin and clear the driver.
		if (printer.isDriverSet())
			return;
		  
		if (!printer.isDriverNameSet())
			return;
		
		String [] rval = new String[1];
		rval[0] = null;
		String driverKey   = "\"Driver\"=\"";

		String osArch = PlatformInfo.getOsArch();
		if (ARCH_X86.equalsIgnoreCase(osArch))
		{	
			String driverDir = "Windows NT x86";
			String regKey;
			switch(windowsVersion)
			{
				case 6:
            	case 7:
					regKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Print\\Environments\\"
						  + driverDir + "\\Drivers\\Version-3" + "\\" + printer.getDriverName();
					break;	

				default:
					regKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Print\\Environments\\"
						  + driverDir + "\\Drivers\\Version-2" + "\\" + printer.getDriverName();
					break;			
			}
			
			if (!readRegistryValue(regKey, driverKey, rval))
			{
				DebugLog.log(4,"getRegValue fails in getWindowsNTPrinterDriver");
				printer.setDriver(null);
				return;
			}
					
			printer.setDriver(rval[0]);
		}
		else	
		{
			messageArgs[0] = osArch;
			messageArgs[1] = Messages.getMessage("E0_InfAdm");			
			Messages.logMessage("E2_BadWin", messageArgs);	
			
			printer.setDriver(null);
		}
	}
	
	protected String readWinNtDriverFile(String name)
		throws SecurityException
	{
		// Same lookup for a driver name given by the caller. It returns null for a non-x86
		// architecture or a missing value, and leaves the printer unchanged.
		String [] rval = new String[1];		
		rval[0] = null;
		String driverKey   = "\"Driver\"=\"";
		
		String osArch = PlatformInfo.getOsArch();
		if (!ARCH_X86.equalsIgnoreCase(osArch))	
			return null; 
			// only x86 is supported
		
		else 
		{
			String driverDir = "Windows NT x86";
			String regKey; 
			switch(windowsVersion)
			{
				case 6:
            	case 7:
					regKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Print\\Environments\\"
							+ driverDir + "\\Drivers\\Version-3" + "\\" + name;
					break;

				default:	
					regKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Print\\Environments\\"
							+ driverDir + "\\Drivers\\Version-2" + "\\" + name;
					break;
			}				
						 		
			if (!readRegistryValue(regKey, driverKey, rval))
			{
				return null;
			}
			
			return rval[0];
		}
	}
	
	protected boolean readShareName()
		throws SecurityException
	{
		// Splits the UNC port into the serverName and shareName fields, then looks for the
		// printer's Share Name value under the provider keys, SYSTEM first and then SOFTWARE
		// ignoring case. A found value replaces shareName. Returns false only when the port is not
		// of the form \\server\rest.
		String[] shareNameData = new String [1];
		shareNameData[0] = null;
		
		// Parse server and share from the UNC port name, then look up
		// the share name of that printer in the registry
        
 		final String shareMatchString = "\"Share Name\"=\"";
        int nextBackslash;
			
        String regKey = "";

		boolean validHeading = false;
			
		// Confirm that the port retrieved from the registry starts with a "\\"
		if (printer.getPortName().startsWith("\\\\"))
		{
			// port name should be of form \\servername\sharename
			String tmpPort = printer.getPortName().substring(2);
			// Only the first backslash after the server splits the port, so \\srv\q\x gives server
			// srv and share q\x.
			nextBackslash = tmpPort.indexOf("\\");
			if (nextBackslash >= 0) {
				// Something more after server name, so maybe a valid portname
				validHeading = true;
				serverName = tmpPort.substring(0, nextBackslash);
				shareName = tmpPort.substring(nextBackslash+1);
			}
		}
		
		if (validHeading == false)
		{
			DebugLog.log(4,"unfamiliar printer port format in getShareNameWindowsNTPrinterName " 
								+ printer.getPortName());
			return false;
		}
		
		regKey =
		"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Print\\Providers\\LanMan Print Services\\Servers\\" 	
        	 + serverName + 
        	 "\\Printers\\" + shareName;
        if (!readRegistryValue(regKey, shareMatchString, shareNameData) )
        {
        	DebugLog.log(4,"failed to find share name getShareNameWindowsNTPrinterPort in location 1 ");
			regKey =
				"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Print\\" +
	        	"Providers\\LanMan Print Services\\Servers\\"+ 
				serverName + "\\Printers\\" + shareName;

			if (!exportAndReadRegistryValue(regKey, shareMatchString, shareNameData, true) )
			{
				// The share part of the port name stays in use
				DebugLog.log(4,"failed to find share name getShareNameWindowsNTPrinterPort " +
											"- using port");
			}
		}

        // A missing Share Name value keeps the share parsed from the port.
        if (shareNameData != null && shareNameData[0] != null)
        {
        	shareName = shareNameData[0];
        }
        
        return true;
	}        
		
    protected void applyUncPortFromShare()
	{
		// replace UNC portname with the server and share name found 
		if (shareName != null && serverName != null)
		{
			// Server srv with share name Lab gives the port \\srv\Lab. Without both fields the
			// port stays as it is. The fields live on the job, so values from an earlier
			// readShareName call also apply here.
			printer.setPortName("\\\\" + serverName + "\\" + shareName);
		} 
	
		DebugLog.log(2, " Set port to " + printer.getPortName());					
	
	}

	protected void checkPrivileges() 
		throws SecurityException
	{
		// Request the Netscape exec privilege if that security system is present
		
		Method enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
		// Requests the exec privilege when the enablePrivilege method exists and turns any failure
		// into a SecurityException; hasTempFile runs only after that succeeds.
		if (null != enablePrivilege) 
		{
		  try 
		  {
			enablePrivilege.invoke(null, "UniversalExecAccess");
	
		  } 
		  catch (Throwable e) 
		  {
			DebugLog.log(4, "Insufficient privileges: " + e);
            throw new SecurityException(e.toString());
		  }
		}
		
		hasTempFile();
	}

    protected boolean printFile(String pFilename, boolean pDeleteFile) {

		// printFileNative is tried first. Only when it fails does the type code pick a direct
		// route: socket printing for 5, a copy onto the port name otherwise, and nothing for
		// helper-only type 7 or when jDirect is known unavailable.
		if (printFileNative(pFilename, pDeleteFile)) {
		   
		    // Success
		    return true;
		} 
		
        pFilename = pFilename.replace('/','\\');

		// jDirect is unavailable: no other way to print here
		if (nativeFallbackState == 1)
		{
			return false;
		}
		
		boolean printSuccess = false;
		String portName = printer.getPortName();
		int printType = printer.getTypeCode();

		// Native printers can't be printed to directly
		if (printType == 7)
		{
			return false;
		}

		if (printType == 5)
		{
			// For type 5 the description holds the socket address set by the socket-port
			// resolvers; the port number comes from the printer object.
			printSuccess = sendFileToSocket(pFilename, printer.getDescription(), printer.getPortNumber());
		} 
		else 
		{
			// The port name is opened as an output file, which for a name such as lpt1: or a UNC
			// share path sends the bytes there.
			printSuccess = copyFile(pFilename, portName);
		}
		
		if (printSuccess)
		{
			// Success
			DebugLog.log(4, "Printed " + pFilename + " to " + portName + "  - OK");
			return true;
		}

		DebugLog.log(4, "Printing " + pFilename + " to " + portName 
			+ " FAILED. Attempting to use Native Methods.");

		return false;
    }

  
    protected boolean isPdfPrinter(String printerName)
    {
        // True if the printer's port is FILE:, whose temp file must be kept
        if (printerName != null && !printerName.equals(""))
        {
            // Looks the name up in printerNames and reads the port at the same index. A
            // printerPorts vector too short for that index gives false rather than an exception.
            int index = printerNames.indexOf(printerName);
            if (index < 0)
            {
                return false;
            } else
            {
                try
                {
                    String port = (String) printerPorts.elementAt(index);
                    DebugLog.log(4, "Port for " + printerName + " is " + port);  
                    if ((port != null) && 
                        port.equals("FILE:"))
                    {
                        return true;
                    }
                    return false;
                } catch (ArrayIndexOutOfBoundsException e)
                {
                    return false;
                }
            }
        }
        
        return false;

    }

    protected boolean printFileNative(String pFilename, boolean pDeleteFile)
		
	{

        // Prints either through the reader-based PDF path, when copies is non-zero, or through a
        // raw spooler job with the helper as fallback. Each helper path waits for any earlier run,
        // resets printStatus, starts the run and waits again, so printStatus holds this run's
        // result when checked. A failed download sets STATUS_FAILED without starting a thread, and
        // the null checks on nativeThread allow for that.
        pFilename = pFilename.replace('/','\\');
        String printerNameRaw = getPrinterName();
        if (printerNameRaw == null || printerNameRaw.equals(""))
        {
        	// An empty job printer name falls back to getPrinterNameOrDefault before the direct
        	// spooler attempt.
        	printerNameRaw = getPrinterNameOrDefault();
        }
                
        // A non-zero mode prints the file as PDF through Acrobat Reader
		if (copies != 0)
		{
	        // Wait for any earlier native run to finish
	        if (nativeThread != null) {
	        	while(nativeThread.isAlive()){
	        		Thread.currentThread().yield();
	        	}
			}	

			// Reset flags for native peer
			nativeThread = null;
			printStatus  = STATUS_OK;

	        String encodedFileName = TextUtil.urlEncode(pFilename);
        
			String acrobatPath = TextUtil.urlEncode(acrobatExePath);
			// collate adds -prompt; without collate, copies equal to 2 adds -viewer. Any other
			// non-zero value gives the plain -pdf path -print form.
			String command = "-pdf " + acrobatPath + " -print";
			if (collate) 
			{
				command = "-pdf " + acrobatPath + " -prompt -print";
			} else if (copies == 2)
				command = "-pdf " + acrobatPath + " -viewer -print";
			// The file reference carries PDF_MARKER so that deleteMarkedFiles keeps the PDF for
			// DELETE_DELAY_MS after its last change. pDeleteFile decides whether the run counts a
			// reference at all.
			runPrintProcess(command, pFilename.concat(PDF_MARKER), encodedFileName, "", pDeleteFile);
        
			// Wait until the native run has finished
	        if (nativeThread != null) {
	        	while(nativeThread.isAlive()){
	        		Thread.currentThread().yield();
	        	}
			}	
        
			// printStatus is set from the native helper's messages
			if (printStatus != STATUS_OK){
				return false;
			} else {
				return true;
			}
		} else
		{
	         if (printFileDirect(pFilename, printerNameRaw)) 
		     {
                // After a direct print this call deletes the temp file itself, unless the
                // printer's port is FILE:.
                if (pDeleteFile && !isPdfPrinter(printerNameRaw))
                    deleteTempFile();
                
			    return true;
		     } else {
		     
		     	// Direct printing failed: fall back to the native helper
		     	// unless native methods are disabled
		     
		     	if (nativeFallbackState == 2)
		     	{
		     		DebugLog.log(4, "Printing " + pFilename + " FAILED. Native methods disabled");
		     		return false;
		     	}

				if (nativeThread != null) {
		    	    while(nativeThread.isAlive()){
				        Thread.currentThread().yield();
				    }
				}			
		     	nativeThread = null;
		     	printStatus  = STATUS_OK;
			 	
			 	// -keep is passed when the caller wants the file kept, and the printer description
			 	// is appended as the last argument.
			 	runPrintProcess((pDeleteFile ? "-print" : "-keep -print"), pFilename,
								TextUtil.urlEncode(pFilename), getPrinterDescription(), pDeleteFile);

				// Wait until the native run has finished
				if (nativeThread != null) {
		    	    while(nativeThread.isAlive()){
				        Thread.currentThread().yield();
				    }
				}			
        
				if (printStatus != STATUS_OK){
				    return false;
				} 
				
				return true;
			}
		}



    }

	protected void fallbackToNativePrinting()
	{
		// Switches discovery to the helper: the printer gets port native and type 7, the
		// per-printer record fields are cleared, and a helper run starts without waiting. A
		// multi-printer-capable server gets -allprinters; otherwise the helper is asked for
		// -driver -name -drivername.
		boolean result = true;
		int server = serverVersion;
		// For example, 321500 and 330001 pass, while 322000 and 330000 do not.
		if ((server > 321000 && server < 322000) || (server > 330000))
		{
			// Server can handle several printers
			
		} else
		{
			DebugLog.log(4, "server not multi-printer capable: version " + server);
			result = false;
		}

		Messages.logKey("I0_WinNat");
		printer.setPortName(NATIVE_PORT);
		printer.setTypeCode(7);
		printerReady = false;
		reportedPrinterName = null;
		driverPath = null;
		driverName = null;

		if (result) 
			runWinPrintCommand("-allprinters");
		else 
			runWinPrintCommand("-driver -name -drivername");
	}
    /**
     * Download the native helper program and run it with the given
     * arguments in a separate thread.
     */
	protected void runPrintProcess(String options, String fileCaller, String encodedFileName, String descriptionArgument, boolean isLocal)
	{
	    // Each run gets its own installer object, which identifies the run in the reference maps
	    // and comes back as logCaller in its callbacks.
	    ResourceInstaller installer =
	          ResourceInstaller.create(null ,WIN_PRINT_RESOURCE, serverUrl);
	          
	    String targetPath = TempDir.joinPath(getTempDir(), "TTAWinPrint.exe");
	    
		DebugLog.log(4, "about to download " + targetPath);
		// firstDownload stays 1 only until a download succeeds; later runs pass 0.
		if (!installer.installTo(targetPath, firstDownload)) {
	    	DebugLog.log(4, "download " + targetPath + " failed for " + options);
	    	printStatus = STATUS_FAILED;
	    	return;
		}
		firstDownload = 0;
		
		String[] command = new String[1];
		command[0] = options;

		if (encodedFileName != null) {
			if (fileCaller != null)
			{
				// Only runs whose file may be deleted count a reference. The count is taken before
				// the thread starts, so the release from that run's callback finds it.
				if (isLocal)
				{
					// Count this run's reference to the file
					DebugLog.log(4, "native add ref to file " + fileCaller + " by caller " + installer); 
					updateFileRef(fileCaller, installer, 0);
				}
			}
			// Append the further arguments
			command[0] = command[0] +" " + encodedFileName;

			if (descriptionArgument != null) {
				command[0] = command[0] + " "  + descriptionArgument;
			}
		}

		try {
	  	 	DebugLog.log(4, 
				(targetPath + " " + command[0]) );

			// The single-element array is passed whole to the runner as the argument string for
			// the helper at targetPath.
			ExecRunner eCommand = new ExecRunner(this, installer, targetPath, command);
			
			nativeThread = new Thread(eCommand, "NCRunner");
			nativeThread.start();        
		} catch (Exception e) {
			DebugLog.log(4, e.getMessage() );
		}
	}

	protected void runWinPrintCommand(String command)
	{
    	// Discovery runs pass no file, so no reference is counted and only the options reach the
    	// helper.
    	runPrintProcess(command, null, null, null, true);
	}

    /**
     *  Implement the MessageSink interface
     */

    public void log(Object logCaller, int msgFilter, String msg) 
    {
		
		// logCaller must be the run's installer, since the release calls below cast it. Filter 1
		// carries status lines. Filter 4 releases the run's file reference and notifies the
		// listener; filter 2 logs the line and releases the reference as well.
		DebugLog.log(64,
			"progressCB "+msgFilter+" \""+
			msg+"\" caller "+logCaller);

		// Status messages from the native helper
		if (msgFilter == 1) {

			// The name:, portname: and driver: lines only stage values in fields. The drivername:
			// line appends all four to the vectors as one printer, so a field not resent for a
			// later printer keeps the earlier printer's value.
			if (msg.startsWith(PROGRESS_DRIVER_KEY)) {

				String encodedDriverPath = msg.substring(PROGRESS_DRIVER_KEY.length());
				String driverPath = TextUtil.decodeEncodedText(encodedDriverPath);
				DebugLog.log(64, "progressCB encodedDriverPath=\"" + encodedDriverPath + 
					"\" driverPath=\"" + driverPath + "\"");

				this.driverPath = new String(driverPath);
				
			} else if (msg.startsWith(PROGRESS_NAME_KEY  )) {

				String encodedName = msg.substring(PROGRESS_NAME_KEY.length());
				String name = TextUtil.decodeEncodedText(encodedName);
				DebugLog.log(64, "progressCB encodedName=\"" + encodedName + 
					"\" name=\"" + name + "\"");
				this.reportedPrinterName = new String(name);

			} else if (msg.startsWith(PROGRESS_PORTNAME_KEY)) {

				String encodedPortName = msg.substring(PROGRESS_PORTNAME_KEY.length());
				String portName  = TextUtil.decodeEncodedText(encodedPortName);
				DebugLog.log(64, "progressCB encodedPortName=\"" + encodedPortName + 
					"\" portName=\"" + portName + "\"");
				this.portName = new String(portName);
			} else if (msg.startsWith(PROGRESS_DRIVERNAME_KEY)) {
				String encodedDriverName = msg.substring(PROGRESS_DRIVERNAME_KEY.length());
				String driverName = TextUtil.decodeEncodedText(encodedDriverName);
				DebugLog.log(64, "progressCB encodedDriverName=\"" + encodedDriverName + 
					"\" driverName=\"" + driverName + "\"");
				this.driverName = new String(driverName);

				// Counts helper-reported printers on top of any count already held.
				this.printerCount++;
				
				if (printerNames == null)
					printerNames = new Vector<String>();
				if (printerPorts == null)
					printerPorts = new Vector<String>();
				if (printerModels == null)
					printerModels = new Vector<String>();
				if (printerDrivers == null)
					printerDrivers = new Vector<String>();
						
				printerNames.addElement(this.reportedPrinterName);
				printerPorts.addElement(this.portName);
				printerModels.addElement(this.driverName);
				printerDrivers.addElement(this.driverPath);		
				
				this.printerReady = true;
			} else if (msg.startsWith(WinPrintJob.PRINT_OK_MSG))
			{
				// Print success
				printStatus = STATUS_OK;
			} else if (msg.startsWith(WinPrintJob.PRINT_FAILED_MSG))
			{
				// Print failure: extract detail
				printStatus = STATUS_FAILED;
	            int index = msg.indexOf(":");
				messageArgs[0] = "";
				if (index >= 0)
				{
	            	// For Print failed: no paper, the argument is : no paper, starting at the
	            	// colon.
	            	messageArgs[0] = msg.substring(index);
            	}
            	Messages.logMessage("E1_PrintJobFailed", messageArgs);            	
			} else if ((msg.startsWith(WinPrintJob.PRINTER_UNAVAILABLE_PREFIX))
		                && (msg.endsWith(WinPrintJob.UNAVAILABLE_SUFFIX)))
			{
				printStatus = STATUS_FAILED;
		        int index1  = msg.indexOf("\"");
		        int index2  = msg.lastIndexOf("\"");
				messageArgs[0] = "";
		        if (index1 > 0 && index2 > index1)
		        {
					// For Printer "Lab" unavailable, index1 is 8, so the argument runs from the
					// space before the first quote through the last quote.
					messageArgs[0] = msg.substring(index1-1, index2+1); 
		        }
            	Messages.logMessage("E1_PrinterUnavailable", messageArgs);
			}
		} 
       
        // Checked for every filter. It copies the last record into the printer object only when a
        // drivername: line has arrived since the previous DONE, and printerReady is cleared
        // afterwards.
        if (msg.startsWith(PROGRESS_DONE))
        {
        	if (this.printerReady)
        	{
				DebugLog.log(64, "modifyWebtopSessionObject: m_nPrinters = "+
						this.printerCount+" vector size = "+printerNames.size());

		    	// Set printer data on the printer object
		    	printer.setName(this.reportedPrinterName);
		    	printer.setPortName(this.portName);
		    	printer.setDriver(this.driverPath);
		    	printer.setDriverName(this.driverName);
		        
		        // An UNKNOWN driver path from the helper is replaced by the registry lookup for
		        // the driver name, which may be null.
		        if (driverPath != null && driverPath.equalsIgnoreCase(UNKNOWN_DRIVER))
		        {			 
		        	driverPath = lookupDriverPath(driverName);		        	
		        	printer.setDriver(this.driverPath);
		        }

				// With a driver path, the printer type is fetched from the server. A general
				// failure falls back to the type from configuration; a SecurityException is only
				// logged.
				if (this.driverPath != null && !this.driverPath.equals(""))
				{
					try {
                        printer.fetchPrinterType(serverUrl, 2, this.browserType);
                        
						printApplet.recoverFromCantPrint();
                    } catch (SecurityException ex) {
                        DebugLog.log(4, "ex getting driver : "+ex);
                    } catch (Exception e) {
						DebugLog.log(4, "Caught "+e+" trying to get type from client instead");
						printer.readPrinterTypeFromConfig();
					    }
				} 
		        try 
                {
					if (!printApplet.isPdeReady()) 
						DebugLog.log(64, "failed to modify webtop session object");
		        } catch (Exception e)
                {
		        	 }

                this.printerReady = false;
        	}
        } 
        
        if (msgFilter == 4) 
        {
		      // Run finished: release its file reference and notify
		      updateFileRef(nullString, (ResourceInstaller) logCaller, 1);
		      notifyListener();
        } else if (msgFilter == 2)
        {
            DebugLog.log(64, msg);

            updateFileRef(nullString, (ResourceInstaller) logCaller, 1);
        }
      }
     
    /**
     * Synchronized on the job, so each add or release updates both maps as one step. Mode 0 adds a
     * reference and mode 1 releases the caller's.
     */
    private synchronized void updateFileRef (String fileRef, ResourceInstaller logCaller, int mode)
  	{
  		if (mode == 0)
  			addFileRef (fileRef, logCaller);
  		if (mode == 1)
	   		releaseFileRef (logCaller);
  	}
  	
  	/**
  	 * Records which file the run uses and raises that file's count: the first run on a file
  	 * creates count 1, and a second run on it raises the count to 2. A run object added twice
  	 * overwrites its file entry but still raises the count.
  	 */
  	private void addFileRef (String fileRef, ResourceInstaller logCaller)
  	{
  		// Remember the file of each caller and count the references per file
  		
  		if (fileByCaller == null)
  	    	fileByCaller = new Hashtable();
  	    fileByCaller.put(logCaller, fileRef);
  	    	
  	    if (fileRefCounts == null)
  	    	fileRefCounts = new Hashtable();
  		if (!(fileRefCounts.containsKey(fileRef)))
  		{
  			fileRefCounts.put(fileRef, new Integer(1));				  	
	    	DebugLog.log(64, "native new file " + fileRef + " caller " + logCaller);
  		} else
  		{
	  		Integer fetch = null;
  				fetch = (Integer)fileRefCounts.get(fileRef);
  				if (fetch != null) 
  				{
  					int increment = fetch.intValue();
  					int myValue;
  					myValue = increment + 1;
  					fileRefCounts.remove(fileRef);						  			
  					fileRefCounts.put(fileRef, new Integer(myValue));
  					DebugLog.log(64, "native incr file " + fileRef + " count " + myValue);
	      		}
  		} 	
    }
	
	/**
	 * Drops the run's entry and lowers its file's count. With two runs on file F, the first
	 * release takes the count from 2 to 1. The second removes the count, marks F, and, as both
	 * maps are then empty, deletes the marked files at once. A run with no entry, such as one
	 * released twice, changes nothing.
	 */
	private void releaseFileRef (ResourceInstaller logCaller)
  	{
  		// Find the caller's file, then drop its reference
  		if (fileByCaller == null)
  		  return;
  		if (!(fileByCaller.containsKey(logCaller)))
  			return;
  		String storedFileRef = null;
  			storedFileRef = (String)fileByCaller.get(logCaller);
  		fileByCaller.remove(logCaller);
			if (storedFileRef == null || !(fileRefCounts.containsKey(storedFileRef)))
				return;
			Integer fetch = null;
  				fetch = (Integer)fileRefCounts.get(storedFileRef);
  		if (fetch != null) 
  		{
  			int increment = fetch.intValue();
  			increment--;
  			fileRefCounts.remove(storedFileRef);				
  			if (increment > 0)
  			{
  				fileRefCounts.put(storedFileRef, new Integer(increment));  			
				DebugLog.log(64, "native decr file " + storedFileRef + " count " + increment);
  			} else
  			{
  				if (filesToDelete == null)
  				  filesToDelete = new Vector();
  				if (!(filesToDelete.contains(storedFileRef)))
  						filesToDelete.addElement(storedFileRef);
  						
				DebugLog.log(64, "native mark for deletion file " + storedFileRef + " caller " + logCaller);
  				// delete once no references are left 
				if (fileRefCounts.isEmpty() && fileByCaller.isEmpty())
					deleteMarkedFiles(0);
			}
		}
  	}  
		
  	/**
  	 * Deletes each marked file that is gone or old enough and removes it from the list; the rest
  	 * stay for a later call, and the list is dropped once empty. A positive msDelay sleeps first
  	 * and ignores interruption. Under browser type 2, a missing or refused file-access privilege
  	 * returns without deleting anything.
  	 */
  	private void deleteMarkedFiles(int msDelay)
	{
		if (filesToDelete == null || filesToDelete.isEmpty())
		  	return;
		  	
			if (msDelay > 0)
			{
				try
				{
				  Thread.sleep(msDelay);
				} catch (InterruptedException e) {
				}
			}
		    
        String safeName = null;

		File pdfFile = null;
		if (browserType == 2)
		{
		  Method enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
		  if (null == enablePrivilege)
		  {
			DebugLog.log(4, "Netscape privilege for File access failed");
			return;
		  } else {
			try {
			  enablePrivilege.invoke(null, "UniversalFileAccess");
			} catch (Exception e) {
			DebugLog.log(4, "Netscape security for file access failed " + e);
            return;
			}
    	  }
    	}
			
	    DebugLog.log(64, "native deleting " + filesToDelete.size() + " files");
	    // Walking backwards keeps removeElementAt from shifting entries not yet visited.
	    for (int k = filesToDelete.size()-1; k >= 0; k--)
	    {
	     	boolean isPdfFile = false;
	     	safeName = (String)filesToDelete.elementAt(k);
	     	DebugLog.log(64, "native deleting " + safeName);
			// The marker is stripped to recover the real path; only files marked this way get the
			// age check.
			if (safeName.endsWith(PDF_MARKER))
			{
				safeName = safeName.substring(0, safeName.length()-PDF_MARKER.length());
				isPdfFile = true;
			}
			try
			{
				pdfFile = new File(safeName);
			}
			catch (NullPointerException e)
			{
				DebugLog.log(4, "native File error " + safeName + e);
				continue;
			}
	    	// Has it been too soon to delete the PDF?
	    	if (isPdfFile)
	    	{
	    		long lastModified = pdfFile.lastModified();
	    		long timeNow = System.currentTimeMillis();
	    		// A PDF last changed at time t is kept until t plus 180000 ms, so a call 60
	    		// seconds after t skips it and leaves it marked.
	    		if (lastModified + DELETE_DELAY_MS > timeNow)
	    		{
					DebugLog.log(64, "too soon to delete " + safeName + 
							" lastMod=" + (lastModified/1000) + " time now=" + (timeNow/1000));
					continue;
				}
	    	}
			DebugLog.log(64, "native deleting " + safeName);
	    	// A file that is already gone counts as deleted
	    	if (!pdfFile.exists()) 
	    	{
		    	filesToDelete.removeElementAt(k);
				continue;
		    	}
			// A failed delete leaves the entry in place for the next call.
			if (pdfFile.delete()) {
		    	filesToDelete.removeElementAt(k);
		    	}
			}
		if (filesToDelete.isEmpty())
	    	filesToDelete = null;      
	}

    private boolean copyFile(final String inFname, final String outFNameRaw)
    {
    // Copies inFname onto the lower-cased target in 1024-byte blocks and returns false on any
    // open, length or I/O failure, after closing whatever is open. The loop ends when read returns
    // -1. An empty source never enters the loop, so the target is opened but receives nothing.
    RandomAccessFile fileHandleIn = null; 
    RandomAccessFile fileHandleOut = null;
	File regFileIn;
	File regFileOut;
	
	// The destination name is lower-cased
	String outFName = outFNameRaw.toLowerCase();
	
	try
	{
		regFileIn = new File(inFname);
	}
	catch (NullPointerException Ixx1)
	{
		DebugLog.log(4,"Problem calling File constructor " + inFname);
		return false;
	}
	
	try
	{
		regFileOut = new File(outFName);
	}
	catch (NullPointerException Ixx2)
	{
		DebugLog.log(4,"Problem calling File constructor " + outFName);
		return false;
	}

    try
    {
        fileHandleIn = new RandomAccessFile(regFileIn, "r");
    }
    catch (IOException Ixx1)
    {
    	DebugLog.log(4,"(doCopy)Problem creating RandAccess to srcfile " + inFname + Ixx1);
	    return false;
    	}

    try
    {
        fileHandleOut = new RandomAccessFile(regFileOut, "rw");
    }
    catch (IOException Ixx2)
    {
    	DebugLog.log(4,"(doCopy)Problem creating RandAccess to dstfile " + outFName + Ixx2);
        if (fileHandleOut != null)
        {
        	try
        	{
        		fileHandleOut.close();
        	}
        	catch (IOException Ixx3)
        	{
                DebugLog.log(4,"Error closing " + inFname);
        	}
        }
        try
        {
        	fileHandleIn.close();
        }
        catch (IOException Ixx4)
        {
           DebugLog.log(4,"Error closing " + inFname);
        }
	    return false;
    }
		
	long fileLength = 0;
    try
    {
        fileLength = fileHandleIn.length();
    }
    catch (IOException Ixx3)
    {
          DebugLog.log(4,"Problem getting file len " + inFname);
          try
          {
          	fileHandleIn.close();
          }
          catch (IOException Ixx1)
          {
           DebugLog.log(4,"Error closing " + inFname);
          }
          if (fileHandleOut != null)
          {
        	try
        	{
        		fileHandleOut.close();
        	}
        	catch (IOException Ixx2)
        	{
                DebugLog.log(4,"Error closing " + inFname);
        	}
           }
	       return false;
	}
	
	long fileCurrpos = 0;
    try
    {
        fileCurrpos = fileHandleIn.getFilePointer();
    }
    catch (IOException Ixx4)
    {
          DebugLog.log(4,"Problem getting file pointer " + inFname);
          if (fileHandleOut != null)
          {
          	try
          	{
          		fileHandleOut.close();
          	}
          	catch (IOException Ixx2)
          	{
           		DebugLog.log(4,"Error closing " + inFname);
			}
		  }
          try
          {
          	fileHandleIn.close();
          }
          catch (IOException Ixx1)
          {
          		DebugLog.log(4,"Error closing " + inFname);
			}
	      return false;
	}
     
    byte[] recordBuffer = new byte[1024];

    int numBytes = -1;
    boolean rangeOfBytes = false;
    // Copy until EOF is reached
    while ((!rangeOfBytes) && (fileCurrpos < fileLength))
    {
      try
      {
	    numBytes = fileHandleIn.read(recordBuffer);
	    if (numBytes != -1)
		{
			// write the bytes we have just read
			fileHandleOut.write(recordBuffer, 0, numBytes);
		} else
		{
			rangeOfBytes = true;
		}
      }
	  catch (IOException Ixx5)
      {
            DebugLog.log(4,"Problem reading/writing regfile " + inFname);
			try
            {
	    		fileHandleIn.close();
	    	}
	    	catch (IOException Ixx1)
	    	{
            	DebugLog.log(4,"Error closing " + inFname);
	     	}
             try
            {
	    		fileHandleOut.close();
	    	}
	    	catch (IOException Ixx2)
	    	{
            	DebugLog.log(4,"Error closing " + outFName);
	     	}
	    return false;
       }		
    }
    // finished copying 
       try
       {
		 fileHandleIn.close();
	   }
	   catch (IOException Ixx6)
	   {
            DebugLog.log(4,"Error closing " + inFname);
	   }
       try
       {
		 fileHandleOut.close();
	   }
	   catch (IOException Ixx7)
	   {
            DebugLog.log(4,"Error closing " + outFName);
	   }
	   	return true;
	}

    /**
     * Sends a file over a socket connection to JetDirect printers.
     * @param   filename    the full path and filename of the file to send
     * @param   remoteAddr  the printer's address
     * @param   remoteTcpPort the printer's TCP port
     * @return  TRUE if the file was sent successfully; FALSE otherwise
     */
    private boolean sendFileToSocket(String filename, String remoteAddr, int remoteTcpPort)
	{
    // Same copy loop as copyFile, but the target is the output stream of a new socket to
    // remoteAddr and remoteTcpPort. Under browser type 2 the connect privilege must be granted
    // first.
    RandomAccessFile inputFile = null; 
    OutputStream outputFile = null;
	File inFile;
	
	if (browserType == 2)
	{
	    Method enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
	    if (null == enablePrivilege)
	    {
	    	DebugLog.log(4,"Netscape privilege for universal conn failed");
	      	return false;
	    } else {
			try {
		  		enablePrivilege.invoke(null, "UniversalConnect");
			} catch (Exception e) {
	            DebugLog.log(4,"Netscape security for universal conn failed" + e);
			  return false;
			}
	  	}
	}
	try
	{
		inFile = new File(filename);
	}
	catch (NullPointerException Ixx1)
	{
		DebugLog.log(4,"Problem calling File constructor " + filename);
		return false;
	}
	
	try
    {
        inputFile = new RandomAccessFile(inFile, "r");
    }
    catch (IOException Ixx1)
    {
    	DebugLog.log(4,"(doCopy)Problem creating RandAccess to srcfile " + filename +Ixx1);
        return false;
    }
		
    try
    {
  		// The socket is held only through its output stream; closing that stream also closes the
  		// socket.
  		outputFile = (new Socket(remoteAddr, remoteTcpPort)).getOutputStream();
    }
    catch(UnknownHostException Ixx2)
    {
        DebugLog.log(1,"Unknown host "+ remoteAddr +Ixx2);
        try
        {
            inputFile.close();
        }
        catch (IOException Ixx6)
        {
            DebugLog.log(4,"Error closing " + filename);
        }
		if (outputFile != null)
		{
			try
			{
				outputFile.close();
			}
			catch (IOException Ixx5)
			{
				DebugLog.log(4,"Error closing "+Ixx5);
			}    
        }
        return false;
    }
    catch(IOException Ixx3)
    {
		DebugLog.log(1,"Socket exception "+Ixx3);
		try
		{
			inputFile.close();
		}
		catch (IOException Ixx6)
		{
			DebugLog.log(4,"Error closing " + filename);
		}
		if (outputFile != null)
		{
			try
			{
				outputFile.close();
			}
			catch (IOException Ixx5)
			{
				DebugLog.log(4,"Error closing "+Ixx5);
			}    
        }
        return false;
    }
	
	long fileLength = 0;
    try
   {    	
        fileLength = inputFile.length();
    }
    catch (IOException Ixx3)
    {
          DebugLog.log(4,"Problem getting file len " + filename);
          try
          {
        	  outputFile.close();
          }
          catch (IOException Ixx5)
          {
          	DebugLog.log(4,"Error closing "+Ixx5);
          }    
	      return false;
    }

	long fileCurrpos = 0;
    try
    {
        fileCurrpos = inputFile.getFilePointer();
    }
    catch (IOException Ixx4)
    {
          DebugLog.log(4,"Problem getting file pointer " + filename);
          try
          {
        	  outputFile.close();
          }
          catch (IOException Ixx5)
          {
          	DebugLog.log(4,"Error closing "+Ixx5);
          }    
          return false;
	}
     
    byte[] recordBuffer = new byte[1024];

    int numBytes = -1;
    boolean rangeOfBytes = false;
    // Send until EOF is reached
    while ((!rangeOfBytes) && (fileCurrpos < fileLength))
    {
      try
      {
	    numBytes = inputFile.read(recordBuffer);
	    if (numBytes != -1)
		{
			// write the bytes we have just read
			outputFile.write(recordBuffer, 0, numBytes);
		} else
		{
			rangeOfBytes = true;
		}
      }
      catch (IOException Ixx5)
      {
            DebugLog.log(4,"Problem reading/writing "+Ixx5);
			try
            {
	    		inputFile.close();
	    	}
	    	catch (IOException Ixx1)
	    	{
            	DebugLog.log(4,"Error closing " + filename);
	     	}
             try
            {
            	outputFile.close();
	    	}
	    	catch (IOException Ixx2)
	    	{
            	DebugLog.log(4,"Error closing " + remoteAddr);
	     	}
	    return false;
       }		
    }
    // finished copying 
                    
    try
    {
        inputFile.close();
	} catch (IOException e) {
        DebugLog.log(4, "Error closing " + filename);
	}
    try
    {
        outputFile.close();
    } catch (IOException e) {
        DebugLog.log(4, "Error closing " + remoteAddr);
	}

	return true;
	}

    /**
     * Sends a form feed before printing input of type "Text".
     *
     * @param type The type of input to send to the printer
     * @return A boolean signalling whether printing may proceed
     */

    public boolean canPrint(String type)
    {
        // Only the type Text, ignoring case, gets a single form-feed byte (0x0c) written first.
        // Every type is allowed, so the result is always true.
        String mimeType     = type;

        byte[] tempBuf = new byte[1];

        if (mimeType != null && mimeType.equalsIgnoreCase("Text"))
        {
            tempBuf[0] = 0x0c;
            writeBytes(tempBuf, 1);
        }

        return true;
    }    
    
    
    public String getTempDir()
	{
		// Resolved once and cached in tempDir. The TTAWinPrint subfolder is used when it exists or
		// can be created, otherwise the base directory. When the subfolder already exists, every
		// file in it not ending in .exe is deleted, which keeps the downloaded helper. Exceptions
		// in this step are ignored, leaving tempDir as it was when the exception occurred.
		if (tempDir == null) 
		{
			tempDir = TempDir.getTempDir();
			if (tempDir == null) 
			{
			  DebugLog.log(1,"Can't find temp directory");
			}
			else
			{
                try
                {
                    boolean bDirectoryOkay = true;
                    String thisDir = tempDir.concat("\\TTAWinPrint");
                    File regFile = new File(thisDir);
                    if (regFile.exists())
                    {
                        tempDir = thisDir;
               	        String[] tmpfiles = regFile.list();
		                // list() returns null when the folder cannot be listed; the resulting
		                // exception is caught below.
		                for (int kk = 0; kk < tmpfiles.length; kk++)
                        {
                            String newFileName = new String(tempDir + "\\" + tmpfiles[kk]);
                            
                            // Remove files left over from earlier runs, except programs
                            if (!(newFileName.toLowerCase().endsWith(".exe")))
            		            {
                            	DebugLog.log(4,"Deleting old tmp file " + newFileName);
            		            File oldFile = new File(newFileName);
                    	        oldFile.delete();         
                				}	         
                		  }
                	} else
                    {
                        bDirectoryOkay = (regFile.mkdir());
                        if (bDirectoryOkay)
		                  tempDir = thisDir;
                	}                  
                }
                catch (Exception e) { }
            }	
		}
		return tempDir;
	}
	
	
	public void onPrintDone()
	{
	    // Deletes marked files without waiting for references to reach zero; PDFs younger than
	    // DELETE_DELAY_MS stay marked for a later call.
	    DebugLog.log(4, "WinClientPrintJob housekeeping");
	    deleteMarkedFiles(0);
	} 	
}
