/*
 * Reads a registry value without native access, by running regedit /e to export each candidate
 * root's key to a temporary file and then scanning that file. Roots are tried in
 * REGISTRY_ROOT_KEYS order. In each export, the scan first finds the section header for the key,
 * then a line beginning with the quoted value name and a type marker; the text after the marker
 * goes into data[0]. A match with empty data moves on to the next root, while an invalid key, an
 * exec or file error, or a parse exception returns false at once. The temporary file is deleted
 * after each root is scanned. Logging goes through the inherited logger, which setLogger installs.
 */
package com.lorranix.tta.client.proxy;

import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.TempDir;
import com.lorranix.tta.client.platform.UnicodeLineReader;

import java.io.File;
import java.io.IOException;

public class RegeditRegistryAccessor
    extends RegistryAccess
{
    /**
     * Caches the temporary directory from TempDir.getTempDir after its first successful lookup.
     */
    private String tempFileName;
    private int osVersion;
    private Object[] scratch;

    private final static String exportPrefix = "regedit /e ";

    // longest command line passed to regedit
    private final static int maxCommandLength = 128;
    
    public RegeditRegistryAccessor () {
        super();
        scratch = new Object[1];
        // Read once here; it decides whether the command-length limit applies and how lines are
        // decoded.
        osVersion = PlatformInfo.getOsId();
    }
    
    protected void setLogger(ProxyContext proxyContext) {
        super.setLogger(proxyContext);
        if (logger.shouldLog(2)) {
            logger.log(2, "Internal Windows Code: " + osVersion);
        }
    }
    
    public boolean readRegistryValue (String key, String value, String[] data,
                                      boolean fCaseInsensitive, boolean fString) {
        // Only when debugEnabled is set and the value is "ProxyEnable" does the non-string marker
        // become "=hex:" instead of "=dword:".
        boolean fIE4ProxyEnable = false;
        if (debugEnabled && value.equals("ProxyEnable")) {
            fIE4ProxyEnable = true;
            if (logger.shouldLog(2)) {
                logger.log(2, "IE4: Expecting data for \"ProxyEnable\" in hexadecimal format.");
            }
        }
        
        String keyName;
        for (int i = 0; i < RegistryAccess.REGISTRY_ROOT_KEYS.length; i++) {

            keyName = RegistryAccess.REGISTRY_ROOT_KEYS[i] + "\\" + key;
            String fileTarget;
            
            if (fString) {
                fileTarget = "\"=\"";
            } else {
                if (fIE4ProxyEnable == true) {
                    fileTarget = "\"=hex:";
                } else {
                    fileTarget = "\"=dword:";
                }
            }
            
            // For example, a string value named abc gives the prefix "abc"=", so the line
            // "abc"="xyz" yields xyz once the final quote is stripped.
            String fileData = "\"" + value + fileTarget;
            // Any line starting with "[" after the target section marks the start of another
            // section.
            String nextSection = "[";
            // A fresh temporary file is created for each root tried.
            String tempFile = createTempFileName ();
            String command = exportPrefix + tempFile + " " + "\"" + keyName + "\"";
                
            // The section header to look for, built from the full root path and key including its
            // trailing backslash.
            String searchKey = "[" + keyName + "]";
            
                
            // regedit only allows keys which end with \
            if (! keyName.endsWith("\\")) {
                if (logger.shouldLog(1)) {
                    logger.log(1, "Invalid key: " + keyName);
                }
                // Since keyName ends with the key itself, a key without a trailing backslash fails
                // on the first root, and the whole read returns false.
                return false;
            }
                
            // check that length of command line is legal
            if (!(osVersion == 2 || osVersion == 4 || osVersion == 7 || osVersion == 6) &&
                (command.length() > maxCommandLength)) {

                if (logger.shouldLog(1)) {
                    logger.log(1, "Command too long: " + command);
                }

                boolean fTrim = true;
                String tempCommand = command;
                while (fTrim) {
                    int index = tempCommand.lastIndexOf("\\");
                    if (index == -1) {
                        return false;
                    } else {
                        tempCommand = tempCommand.substring(0, index) + "\"";
                    }
                    if (tempCommand.length() <= maxCommandLength) {
                        fTrim = false;
                    }
                }
                
                command = tempCommand;

                if (logger.shouldLog(1)) {
                    logger.log(1, "Command shortened to: " + command);
                }
            }

            
            if (logger.shouldLog(2)) {
                logger.log(2, "Executing command: " + command);
            }
            
            try {
                // waitFor blocks until regedit exits, so the export file is complete before it is
                // read.
                Process p = Runtime.getRuntime().exec(command);
                try {
                    p.waitFor();
                    p = null;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    if (logger.shouldLog(2)) {
                        logger.log(2, "Command exception: " + ex.toString());
                    }
                    return false;
                }
            } catch (IOException ioex) {
                ioex.printStackTrace();
                if (logger.shouldLog(2)) {
                    logger.log(2, "Command exception: " + ioex.toString());
                }
                return false;
            }

            File file;

            try {
                file = new File(tempFile);
            } catch (NullPointerException exc) {
                exc.printStackTrace();
                if (logger.shouldLog(2)) {
                    logger.log(2, "File exception: " + exc.toString());
                }
                return false;
            }
            
            // A missing export file ends the whole read with false rather than trying the next
            // root.
            if (! file.exists()) {
                if (logger.shouldLog(2)) {
                    logger.log(2, "File \"" + tempFile + "\" could not be created.");
                }
                return false;
            }
        
            String s = null;

            UnicodeLineReader lineReader = null;
            try {
                lineReader = new UnicodeLineReader(file, "r");

                // The scan stops when the file pointer reaches the file length, the value is
                // found, or the section ends.
                long fptr = 0;
                long fileLen = 0;
            
                try {
                    fileLen = lineReader.length();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (logger.shouldLog(2)) {
                        logger.log(2, "File length exception: " + e.toString());
                    }
                    return false;
                }
            
                try {
                    fptr = lineReader.getFilePointer();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    if (logger.shouldLog(2)) {
                        logger.log(2, "File pointer exception: " + ioe.toString());
                    }
                    return false;
                }
            
                boolean fFound = false;
                boolean fInKey = false;
                boolean fKeyNotFound = false;

                if (logger.shouldLog(2)) {
                    logger.log(2, "Parsing exported registry file...");
                }
                    

                while ((fptr < fileLen) && (! fFound) && (! fKeyNotFound)) {
                    try {


                        
                        if (osVersion == 6 || osVersion == 7) {
                            // registry files saved as Unicode
                            s = lineReader.readUnicodeLine();
                        } else {
                            s = lineReader.readLine();
                        }
                        // remove trailing whitespace
                        for (int j = s.length() - 1; j > 0; j--) {
                            if (! Character.isWhitespace(s.charAt(j))) {
                                s = s.substring(0, j + 1);
                                break;
                            }
                        }

                        if (((! fCaseInsensitive) && (s.startsWith(searchKey))) ||
                            ((fCaseInsensitive) && (startsWithIgnoreCase(s, searchKey)))) {
                            if (logger.shouldLog(4)) {
                                logger.log(4, "Found section.");
                            }
                            fInKey = true;
                            try {
                                fptr = lineReader.getFilePointer();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                if (logger.shouldLog(2)) {
                                    logger.log(2, "File pointer exception: " + ioe.toString());
                                }
                                return false;
                            }
                        } else {
                            // The value line counts only inside the target section. For example,
                            // with the prefix "ProxyEnable"=dword: the line
                            // "ProxyEnable"=dword:00000001 yields 00000001.
                            if (fInKey &&
                                (((! fCaseInsensitive) && (s.startsWith(fileData))) ||
                                 ((fCaseInsensitive) && (startsWithIgnoreCase(s, fileData))))) {
                                int x = s.length();
                                // Strip final double-quote for strings.
                                if (fString && s.charAt(x - 1) == '"') {
                                    x--;
                                }
                                data[0] = s.substring(fileData.length(), x);
                                fFound = true;

                                if (logger.shouldLog(4)) {
                                    logger.log(4, "Found data: " + data[0]);
                                }

                            }
                            try {
                                fptr = lineReader.getFilePointer();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                if (logger.shouldLog(2)) {
                                    logger.log(2, "File pointer exception: " +
                                               ioe.toString());
                                }
                                return false;
                            }
                            // Reached next section.
                            if (fInKey && s.startsWith(nextSection)) {
                                if (logger.shouldLog(4)) {
                                    logger.log(4, "Reached end of section \"" +
                                               searchKey + "\" but did not find \"" +
                                               fileData + "\".");
                                }
                                fKeyNotFound = true;
                            }
                        }
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                        if (logger.shouldLog(2)) {
                            logger.log(2, "File IO exception: " + ioex.toString());
                        }
                        return false;
                    } catch (Exception ex) {
                        // Catch generic exceptions to prevent applet from dying
                        ex.printStackTrace();
                        if (logger.shouldLog(2)) {
                            logger.log(2, "Exception: " + ex.toString());
                        }
                        return false;
                    }
                }
            
                // When the found data is empty, data[0] keeps that empty string if no later root
                // matches, and the method then returns false.
                if (!fFound) {
                    // Key not found for this root: check next one in list
                } else {
                    // Key found
                    if ((data[0] != null) && (data[0].equalsIgnoreCase(""))) {
                        // Empty data: try the next root
                        fFound = false;
                    } else {
			return true;
                    }
                }
            } catch (IOException e) {
                    e.printStackTrace();
                    if (logger.shouldLog(2)) {
                        logger.log(2, "Random file exception: " + e.toString());
                    }
                    return false;
            } finally {
                // Runs for every root once the reader is opened, including early returns, so the
                // reader is closed and the export file deleted.
                if (lineReader != null) {
                    try {
                        lineReader.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        if (logger.shouldLog(2)) {
                            logger.log(2, "File close exception: " + ioe.toString());
                        }
                    }
                }
                file.delete();
            }
        }

        // Key not found in any root: return false
        return false;

    }

    /**
     * Returns true when the first s2.length() characters of s1 equal s2 ignoring case, and false
     * when either string is null or s2 is longer than s1.
     */
    private boolean startsWithIgnoreCase(String s1, String s2) {
        if ((s1 != null) && (s2 != null) && (s1 != "") && (s2 != "")) {
            
            int len1 = s1.length();
            int len2 = s2.length();
                        
            if (len2 > len1) {
                return false;
            }
            
            String s = s1.substring(0, len2);
                        
            if (s != null) {
                if (s.equalsIgnoreCase(s2))
                    return true;
                else
                    return false;
            } else {
                return false;
            }
        }
        return false;
    }

    private String createTempFileName () throws SecurityException {
        if (logger.shouldLog(2)) {
            logger.log(2, "Creating a temporary file...");
        }
        // The directory lookup runs only until it succeeds; after that the cached path is reused.
        if (tempFileName == null) {
            tempFileName = TempDir.getTempDir();
        }

        if (tempFileName == null) {
            // The failure is only logged, and the null directory is still passed to
            // TempDir.createTempFile.
            Messages.logKey("E0_FailedTempFile");
        }

        String filename = TempDir.createTempFile(tempFileName);
        if (logger.shouldLog(2)) {
            logger.log(2, "Filename: " + filename);
        }
        return filename;
    }

}
