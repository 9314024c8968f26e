package com.lorranix.tta.client.printing;

import com.lorranix.q.pkginfo.PackageFileParser;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.Vector;

public class UnixClientPrintJob extends
        ClientPrintJob {

    /* used by execShell to denote command completion */
    protected static final String DONE_MARKER="TTAPRINTDONE";
    /**
     * $? expands to the exit status of the previous command in the same shell. For example, a
     * successful print echoes "TTAPRINTDONE 0".
     */
    protected static final String ECHO_DONE_COMMAND="echo " + DONE_MARKER + " $?";
    protected static final String TEMP_DIR="/tmp";
    /* lp - System V print command */
    protected static final String LP_COMMAND="lp -c ";
    /* lpr - BSD print command */
    protected static final String LPR_COMMAND="lpr ";
    protected static final String LPR_COMMAND_ALT="lpr ";
    /* used to hide stdout and stderr garbage */
    protected static final String REDIRECT_SUFFIX=" >/dev/null 2>&1";
    /* used for default printer */
    protected static final String LPSTAT_DEFAULT_COMMAND="LANG=C LC_ALL=C lpstat -d ";
    /**
     * This is compared against lowercased lpstat output. LANG=C and LC_ALL=C in the command keep
     * that output untranslated, so the match can succeed.
     */
    protected static final String NO_DEFAULT_DEST="no system default destination";
    /* the path to the file containing printer info, relative to the home directory */
    protected static final String PRINTER_INFO_PATH = ".lorranix/printerinfo.txt";
    /* section marker in the printer info file */
    protected static final String UNIX_INFO_PREFIX = "[UNIX]";   
    /* printer name used while the name is unknown */
    protected static final String UNKNOWN_PRINTER="<unknown>";
    /* printer name that means the default printer */
    protected static final String DEFAULT_PRINTER="_Default";
    
    /**
     * Public constructor.
     * @param printerInfo the target printer
     * @param browserType values determined by applet.
     */
    public UnixClientPrintJob(PrinterInfo printerInfo, int browserType, String tempDir) {
        super(printerInfo, tempDir);
        this.browserType = browserType;
    }

    protected boolean loadPrinterInfo() throws SecurityException {
        String homeDir = null;
        boolean multiPrinterEnabled = true;

        /* are we going to ask for MP info ? */
        if (((serverVersion > 321000) && (serverVersion < 322000)) ||
            (serverVersion > 330000)) {
            multiPrinterEnabled = true;
        } else {
            multiPrinterEnabled = false;
            DebugLog.log(4, "server not multi-printer capable: version "+
                         serverVersion);
        }

        // If HOME is unset, echo prints an empty line, and the path below becomes
        // "/.lorranix/printerinfo.txt". A failed shell gives null and skips the file.
        homeDir = execShell("echo $HOME",true, null);
        DebugLog.log(4, "getRDPPrinterInfo: $HOME=\"" + homeDir + "\"");

        /*
         * Try to get the printer info from .lorranix/printerinfo.txt
         * in the home directory.
         */
        if (homeDir != null) {
            String fullName = new String(homeDir + "/" + PRINTER_INFO_PATH);
            File fullNameFile = new File(fullName);
            
            if (fullNameFile.exists() && fullNameFile.canRead()) {
                // The file takes precedence, and the session is asked only when the file produced
                // no driver name.
                rawPrinterInfo = PackageFileParser.readSection(fullNameFile, UNIX_INFO_PREFIX, multiPrinterEnabled);

                if (null != rawPrinterInfo) {
                    DebugLog.log(4, "getRDPPrinterInfo: m_rawPrinterInfo=\"" + 
                                 rawPrinterInfo + "\"");
                    printer.setDriverName(rawPrinterInfo);
                }
            }
        }
        
        if (!printer.isDriverNameSet()) {
            /* Didn't get it from the file, ask the session */
            if (session != null)
                if (multiPrinterEnabled) {
                    // get multi-printer info
                    rawPrinterInfo = session.getExtendedPrinterInfo();
                } else {
                    // get single printer info
                    rawPrinterInfo = session.getDefaultPrinterInfo();
                }
            else
                rawPrinterInfo = null;

            if (null != rawPrinterInfo) {
                DebugLog.log(4, "getRDPPrinterInfo: m_rawPrinterInfo=\"" +
                             rawPrinterInfo + "\"");
                printer.setDriverName(rawPrinterInfo);
            }

        }
        
        // The three lists are rebuilt together, so an index means the same entry in each. If no
        // driver name was set, printerCount keeps its earlier value.
        if (printer.isDriverNameSet()) {
            printerNames = new Vector();
            printerModels = new Vector();
            printerDrivers = new Vector();
            
            printerCount = PackageFileParser.splitEntries(rawPrinterInfo,
                                                          printerNames,
                                                          printerModels,
                                                          printerDrivers);
        }
        
        // The method always returns true, whatever was found.
        return true; // XXX what if it fails?
    }


    /**
     * Finds the target printer: if no name is set, the default printer
     * reported by lpstat; if no driver name is set, the printer info.
     * @return always true
     */
    protected boolean getPrinterInfo() throws SecurityException {
        
        if (!printer.isNameSet()) {
            /* default to the unknown printer */
            printer.setName(UNKNOWN_PRINTER);
        
            /* Netscape allowing execs ?? */
            switch (PlatformInfo.getOsId()) {
                case 0:
                case 2:
                case 3:
                case 9:
                case 10:
                    break;
                default:
                    try {     
                        Method m = AwtHelper.getEnablePrivilegeMethod();
                        if (m != null)
                            m.invoke(null,new Object[] {(Object)"UniversalExecAccess"});

                        /* ask lpstat for the default printer */
                        String result = execShell(UnixClientPrintJob.LPSTAT_DEFAULT_COMMAND,true,null);

                        if (result != null && !(result.toLowerCase().startsWith(NO_DEFAULT_DEST))) {
                            /* extract the default printer name */
                            int lastSpaceIndex = result.lastIndexOf(" ");
                            // The name is the last space-separated token. For example, "system
                            // default destination: lp0" gives "lp0".
                            printer.setName(result.substring(lastSpaceIndex+1));        
                        }
                    
                    } catch (Throwable e) {
                        DebugLog.log(4, "Printer name: "+e);
                    }
            }
        }
        
        if (! printer.isDriverNameSet()) {
            loadPrinterInfo();
            // When the name is still unknown, the last entry of the parsed lists is used as the
            // target printer.
            if (printerCount >= 1 && printer.getName().equals(UNKNOWN_PRINTER)) {
                printer.setName((String)printerNames.lastElement());
                printer.setDriver((String)printerDrivers.lastElement());
                printer.setDriverName((String)printerModels.lastElement());
            } 
        }
        
        return true;
    }
        
    /**
     * Method to verify that we have sufficient privileges to continue
     * @throws SecurityException if insufficient privileges
     */
    protected void checkPrivileges() throws SecurityException {
        try {
            /* Netscape privilege to show pwd */
            Method m = AwtHelper.getEnablePrivilegeMethod();
            if (m != null) {
                m.invoke(null,new Object[] {(Object)"UniversalExecAccess"});
            }
        
            // execShell logs an IOException itself, so this mainly catches a SecurityException
            // from exec or from the temp file probe.
            execShell("pwd", true, null);
            this.hasTempFile();
        } catch (Throwable t) {
            DebugLog.log(4, "Insufficient privileges: "+t);
            throw new java.lang.SecurityException(t.toString());
        }
    }

    /**
     * Calls printFile() 
     * @return status for debugging
     */
    protected boolean printFileNative(String filename, boolean deleteFlag) {
        return printFile(filename, deleteFlag);
    }
    
    /**
     * protected helper method to print the temp file to the given printer.
     * @param fileName the name of the given tempfile
     * @return true if the print command exited with status 0
     */
    protected boolean printFile(String fileName, boolean deleteFlag) throws SecurityException {
        int osId = PlatformInfo.getOsId();
        String osVersion = PlatformInfo.getOsVersion();
        
        boolean isPrintingLinux = osId == PlatformInfo.UNIX_LINUX_ID;
        boolean isPrintingMacOS9 = osId == 2;
        boolean isPrintingSunOS = false;
        
        if (osId == PlatformInfo.UNIX_SUN_ID && osVersion != null) {
            // first character of the OS version
            String solarisVersion = osVersion.substring(0, 1);
            try {
                // SunOS up to 4, Solaris above
                int solVer = Integer.parseInt(solarisVersion);
                if (solVer <= 4) {
                    isPrintingSunOS = true;
                    DebugLog.log(2, "SunOS ver "+solVer);
                } else {
                    DebugLog.log(2, "Solaris ver "+solVer);
                }
            }
            catch(NumberFormatException e) {
                DebugLog.log(2, "Error parsing "+solarisVersion+" "+e);
            }
        }
        /* get the printer name, append the -d option */
        String printerName = this.getPrinterName();
        
        /* If "pn=<printerName>\nsy\n" is contained in the
         * raw printer info, then clear the printer name, so
         * that the default printer is used.
         */
        if (null != printerName) {
            // If the raw info has "pn=<name>\nsy\n", for example "pn=hp1\nsy\n", the name is
            // cleared. No -P or -d option is then added, so the system default printer is used.
            StringBuffer sb = new StringBuffer();
            sb.append("pn=");
            sb.append(printerName);
            sb.append("\nsy\n");
            /* Without raw printer info, use the print listener's info. */
            String rp = rawPrinterInfo;
            // Without raw printer info, the print listener's status string is searched instead.
            if (null == rp && null != getPrintListener())
                rp = getPrintListener().getStatus();
                            
            DebugLog.log(2,
                         "UnixClientPrintJob.printFile: raw printer info: " + rp);
            if (null != rp && rp.indexOf(sb.toString()) >= 0)
                printerName = null;
        }
        
        /* build the print command */
        String printCommand = null;
        boolean useLpr = false;
      
        if (isPrintingLinux || isPrintingSunOS || isPrintingMacOS9) {
            useLpr = true;
        }
        
        if (useLpr) {
            if (isPrintingMacOS9)
                printCommand = new String(LPR_COMMAND);
            else
                printCommand = new String(LPR_COMMAND_ALT);

            // Null, empty and "_Default" all omit the option. Inside single quotes, each ' becomes
            // '\'' (close, escaped quote, reopen), so a'b is sent as 'a'\''b'.
            if (printerName != null && !printerName.equals("") && !printerName.equals(DEFAULT_PRINTER))
                printCommand += "-P'" + printerName.replace("'", "'\\''") + "'"; 
        }
        else {
            printCommand = new String(LP_COMMAND);
            if (printerName != null && !printerName.equals("") && !printerName.equals(DEFAULT_PRINTER))
                printCommand += "-d'" + printerName.replace("'", "'\\''") + "'";
        }

        // String.valueOf turns a null name into the text "null". The redirect keeps print output
        // away from the marker line that execShell reads next.
        printCommand += (" '" + String.valueOf(fileName).replace("'", "'\\''") + "'" + REDIRECT_SUFFIX);
        DebugLog.log(2, "print command: "+printCommand);

        // status stays 0, and true is returned, when execShell cannot read the done marker.
        int[] status = new int[1];
        status[0] = 0; // included for debugging
        /* send the command */
        execShell(printCommand,false,status);
        
        if(status[0]==0)
            return true;
        else
            return false;
    }    

    /**
     * Private method to execute command from shell
     * @param command the command to execute
     * @param getResult whether to read one line of the command's output
     * @param retval an array of length 1 to contain an exit code
     * @return the line read, if getResult is set
     * @throws SecurityException if the Netscape privilege cannot be enabled
     */
    private String execShell(String command, boolean getResult, int[] retval)
        throws SecurityException
    {
        String result = null;
    
        try {
    
            if (browserType == 2) {
                /* Netscape privilege for Exec sell command ?? */    
                Method m = AwtHelper.getEnablePrivilegeMethod();
                if (m != null) {
                    try {
                        m.invoke(null,new Object[] {(Object)"UniversalExecAccess"});
                    }
                    catch (Exception e2) {
                        DebugLog.log(4, "Netscape security for Exec failed "+e2);
                        throw new java.lang.SecurityException(e2.toString());
                    }
                } else {
                    DebugLog.log(4, "Netscape security for Exec failed");
                }
            }
    
            DebugLog.log(2,"Execing shell");
            Process process = null;
            // Each call starts a new sh, and the command goes through its stdin, so shell quoting,
            // $? and redirects all apply.
            process = Runtime.getRuntime().exec("sh");
        
            BufferedReader pstdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedWriter pstdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
    
            /*
             * We can read multiples, but we have to know to stop!
             * Needs to be synchronous or output will clobber
             * subsequent commands.
             */
            DebugLog.log(2, "Calling: "+command);
            pstdin.write(command, 0, command.length()); 
            pstdin.newLine();
            pstdin.flush();
        
            /* ask, and receive a reply when that command was done */
            DebugLog.log(2, "Calling: "+ECHO_DONE_COMMAND);
            pstdin.write(ECHO_DONE_COMMAND, 0, ECHO_DONE_COMMAND.length());
            pstdin.newLine();
            pstdin.flush();
    
            String pause = null;
            /* Read the output if we need it */
            if (getResult) {
                DebugLog.log(2, "Reading command output...");
                // Only the first output line is read. Any further output would be read in place of
                // the done marker and logged as an echo failure.
                result = pstdout.readLine();
                if (result != null && result.startsWith(DONE_MARKER)) {
                    pause = result;
                    result = null;
                }
                DebugLog.log(2, "...read: "+result);
            }
        
            DebugLog.log(2, "Reading echo output...");
            /* this pause for the readLine() is blocking */
            if (pause == null)
                pause = pstdout.readLine();
            DebugLog.log(2, "...read: "+pause);
        
            if (pause == null || !pause.startsWith(DONE_MARKER)) {
                DebugLog.log(1, "Final echo failure!");
            }
            else if(retval != null) {
                String cmp = new String(DONE_MARKER);
                
                // Only an exit status of 0 maps to 0. Every other status is reported as 1, and the
                // actual code is not kept.
                if(pause.startsWith(cmp+" 0"))
                    retval[0] = 0;
                else
                    retval[0] = 1;
            }
            
            /* clean up */
            pstdin.close();
            pstdout.close();
            process.destroy();
        }
        catch (IOException ioe) {
            // The IOException is not rethrown. The caller gets null and any retval is set to 1.
            if (retval != null)
                retval[0] = 1;
            DebugLog.log(1, "Problem Execing: "+command+" "+ioe);
            messageArgs[0] = command;
            messageArgs[1] = Messages.getMessage("E0_InfAdm");
            Messages.logMessage("E2_ErrExec", messageArgs);
        }

        return result;
    }
}
