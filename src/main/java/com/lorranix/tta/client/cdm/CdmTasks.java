package com.lorranix.tta.client.cdm;

import com.ms.win32.FILETIME;
import com.ms.win32.Kernel32;
import com.ms.win32.WIN32_FILE_ATTRIBUTE_DATA;
import com.ms.win32.WIN32_FIND_DATA;
import com.lorranix.tta.client.tF.DebugLog;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.asad.HeaderPacket;
import com.lorranix.tta.asad.StatusPacket;
import com.lorranix.tta.asad.StringValue;

import java.io.File;
import java.util.Vector;

/**
 * Win32 file, drive and file time operations for CDM.
 * Methods returning int give 0 on success or an errno-style error code.
 */
public class CdmTasks {

    /**
     * Always used as epochDelta*100, that is 11,644,473,600 seconds between the FILETIME epoch and
     * the Unix epoch.
     */
    private static long epochDelta = 116444736L;         // seconds from Jan 1601 to Jan 1970, divided by 100

    public CdmTasks() { 
        DebugLog.log(16,"CDMTasks::CDMTasks");
        return;
    }

    /**
     * Make a new directory
     */
    public int makeDirectory(String path) { 
        DebugLog.log(16,"CDMTasks::makeDirectory"); 
        int retcode = 0;

        try {
            File newDir=new File(path);
            // An existing path of any type gives 17 (EEXIST) before mkdir is tried.
            if(newDir.exists()) {
                DebugLog.log(64,
                             "CDMTasks::create directory failed, directory already exists " +
                             path);
                return 17;
            }
            
            // mkdir creates one level only, so a missing parent or any other refusal is reported
            // as 13 (EACCES), not 2.
            if (newDir.mkdir())
                return 0;
            else
                return 13;
        } catch (SecurityException e) {
            DebugLog.log(64,"CDMTasks::SecurityException " + e);
            return 13;
        }
    }

    /**
     * Delete a file or a directory
     */
    public int deleteFile(String path,boolean isdir) { 
        DebugLog.log(16,"CDMTasks:deleteFile");

        int retcode = 0;

        try {
            File killFile=new File(path);
        
            // A missing path gives 2 (ENOENT) before any type check.
            if(!killFile.exists()) {
                DebugLog.log(64,
                             "CDMTasks::delete failed, specified path does not exist "
                             + path);
                return 2;
            }
    
            // The type and emptiness checks run only when isdir is true. With isdir false the path
            // goes to delete whatever it is.
            if(isdir) {
                if(!killFile.isDirectory()) {
                    DebugLog.log(64,
                                 "CDMTasks::delete failed, specified path is not a directory "
                                 + path);
                    return 20;
                }
        
                // A non-empty directory is reported as 17, not as a failed delete.
                if(killFile.list().length!=0) {
                    DebugLog.log(64,
                                 "CDMTasks::delete failed, directory is not empty " + path);
                    return 17;
                }

            }
            
    
            if(killFile.delete())
                return 0;
            else
                return 13;
        } catch (SecurityException e) {
            DebugLog.log(64, "CDMTasks::SecurityException "+e);
            return 13;
        }
    }

    /**
     * Rename a file
     */
    public int renameFile(String oldpath,String newpath) { 
        DebugLog.log(16,"CDMTasks:renameFile");

        int retcode = 0;

        try {
            File oldFilePath=new File(oldpath);
            File newFilePath=new File(newpath);

            if(!oldFilePath.exists()) {
                DebugLog.log(64,
                             "CDMTasks::file to rename does not exist " + oldpath);
                return 2;
            }
            
            // This refuses to overwrite. An existing destination gives 17, and renameTo is never
            // called.
            if(newFilePath.exists()) {
                DebugLog.log(64,
                             "CDMTasks::destination file already exists " + newpath);
                return 17;
            }

            if(oldFilePath.renameTo(newFilePath))
                return 0;
            else
                return 13;
        } catch (SecurityException e) {
            DebugLog.log(64, "CDMTasks::SecurityException "+e);
            return 13;
        }catch (NullPointerException e) {
            // A null oldpath or newpath fails in the File constructor and is reported as 5 (EIO).
            DebugLog.log(64,"CDMTasks::NullPointerException " + e);
            return 5;
        }
    }

    /**
     * Sets an existing file's length to newlength bytes, growing or shrinking it. Returns 21
     * (EISDIR), 2 or 13.
     */
    public int truncateFile(String path,long newlength) {
        DebugLog.log(16,"CDMTasks:truncateFile");
        
        File truncatePath=new File(path);
        int handle;

        // The directory test comes first, so a directory gives 21 even though it exists.
        if(truncatePath.isDirectory()) {
            DebugLog.log(64,
                         "CDMTasks::truncate failed, specified path is a directory "
                         + path);
            return 21;
        }

        if(!truncatePath.exists()) {
            DebugLog.log(64,
                         "CDMTasks::truncate failed, specified file does not exist "
                         + path);
            return 2;
        }

        // SetFilePointer takes the 64-bit length as low and high 32-bit halves: 5,000,000,000
        // becomes low 705,032,704 and high 1.
        try{
            // GENERIC_WRITE, FILE_SHARE_READ, OPEN_EXISTING, FILE_ATTRIBUTE_NORMAL
            handle=Kernel32.CreateFile(path, 1073741824,
                                       1,
                                       null, 3,
                                       128, 0);
            // -1 is INVALID_HANDLE_VALUE. Nothing was opened, so nothing is closed.
            if(handle==-1)
                return 13;


            // Set the file pointer to the new length
            if(Kernel32.SetFilePointer(handle,(int)newlength,
                                       new int[] {(int)(newlength >> 32)},
                                       0) < -1) 
                return 13;

            // truncate the file
            boolean rc=Kernel32.SetEndOfFile(handle);
            // The handle is closed before rc is tested, so it is released whether or not the
            // truncation succeeded.
            Kernel32.CloseHandle(handle);
            if(!rc)
                return 13;
            
            return 0;
        } catch (NoSuchMethodError e) {
            // This is raised when the com.ms.win32 bindings are not available in this VM, and is
            // reported as 13 instead of propagating.
            DebugLog.log(2,"Caught NoSuchMethodError : " + e);
            return 13;
        } catch (UnsatisfiedLinkError e) {
            DebugLog.log(2,"Caught UnsatisfiedLinkError : " + e);
            return 13;
        }
        
    }
    
    /**
     * Build response header.
     */
    public HeaderPacket buildFileInfo(
        StatusPacket stat, String path, int packetType) { 
        DebugLog.log(16,"CDMTasks:buildFileInfo");

        // Copies a StatusPacket laid out as findFileInfo fills it into a header of packetType. A
        // null stat sends every numeric field as 0.
        HeaderPacket header = new HeaderPacket();

        long size = 0;
        int winError = 0;
        int serial = 0;
        long from = 0;
        long limit = 0;
        long lastwrite = 0;

        if(stat != null) {
            // The fields are read as findFileInfo fills them, so lastwrite here carries atime
            // and limit carries ctime.
            size = stat.getSize();
            winError = stat.getDirectoryFlag();
            serial = stat.getAttributes();
            from = stat.getModifiedTime();
            limit = stat.getCreationTime();
            lastwrite = stat.getAccessTime();
        }
        header.setIndex(packetType);
        header.setFileSize(size);
        header.setDirectoryFlag(winError);
        header.setAttributes(serial);
        header.setModifiedTime(from);
        header.setAccessTime(lastwrite);
        header.setCreationTime(limit);

        // A null path is sent as an empty string, so the name is always set.
        if(path == null)
            header.setName(new StringValue(""));
        else
            header.setName(new StringValue(path));

        return header;
    }

    /**
     * Sets the Win32 attribute bits to mode. A missing file gives 2 before any native call, and a
     * refused call or missing bindings give 13.
     */
    public int changeFileMode(String path,int mode) {
        DebugLog.log(16,"CDMTasks:changeFileMode");
        File tmp=new File(path);
        int retcode=0;

        if(!tmp.exists())
            return 2;
        
        try{
            boolean rc=Kernel32.SetFileAttributes(path, mode);

            if(!rc)
                retcode=13;
        } catch (NoSuchMethodError e) {
            DebugLog.log(2,"Caught NoSuchMethodError : " + e);
            retcode =  13;
        } catch (UnsatisfiedLinkError e) {
            DebugLog.log(2,"Caught UnsatisfiedLinkError : " + e);
            retcode =  13;
        }
        return retcode;
    }


    /**
     * Returns a flat Vector that alternates a drive letter String and a type Integer: 1 fixed, 2
     * removable, 4 CD-ROM, 8 remote, -1 anything else.
     */
    public Vector enumerateDrives() { 
        DebugLog.log(16,"CDMTasks:enumerateDrives");
        Vector drives = new Vector();
        int s = -1;

        int BUFLEN=128;
        char[] buf = new char[BUFLEN];

        // buf is filled with "X:\" entries, each followed by a null, and total excludes the final
        // null. With C and D present, total is 8 and the entries start at offsets 0 and 4. 128
        // chars hold all 26 letters (104).
        int total = Kernel32.GetLogicalDriveStrings(BUFLEN, buf);
        // the offset is for delimeter processing
        int offset_inc = 3+1; // the 3 is for "x:\", the delim is null
        for(int offset = 0; offset < total; offset += offset_inc) {
            s = -1;
            // Takes the three visible chars and drops the null delimiter.
            String drv = new String(buf, offset, offset_inc - 1);

            switch(Kernel32.GetDriveType(drv)) {

            case 2: // DRIVE_REMOVABLE
                s = 2;
                break;
            case 3: // DRIVE_FIXED
                s = 1;
                break;
            case 4: // DRIVE_REMOTE
                s = 8;
                break;
            case 5: // DRIVE_CDROM
                s = 4;
                break;
            default:
                DebugLog.log(4,
                             "CDMTasks::Unrecognised drive type " +
                             Kernel32.GetDriveType(drv));
                break;
            }
            drives.addElement(drv.substring(0, 1));
            drives.addElement(new Integer(s));
        }
                
        DebugLog.log(64,
                     "CDMTasks::available drives " + drives.toString()); 
        return drives;
    }

    
    /**
     * Get information on a file.
     *
     * @param path		the path string
     * @param basicinfo	if true, only the information available from java.io.File
     *						is returned.
     * @return					the file information, or null if it could not be obtained.
     */
    public StatusPacket findFileInfo(String path,boolean basicinfo) { 
        DebugLog.log(16,"CDMTasks:findFileInfo");
        // this is the version for win32.
                
        int attributes=0;
        long atime=0;
        long mtime=0;
        long ctime=0;
        long size=0;
        int erc=0;

        // A null path returns null, as do the failed native lookups below. Missing bindings still
        // yield a packet.
        if(path == null)
            return null;

        File tmp=new File(path);
        boolean isdir=tmp.isDirectory();

        // Basic mode builds Win32-style attributes from java.io.File: 16 for a directory, 32
        // (archive) otherwise, plus 1 (read-only) when the file is not writable. atime and ctime
        // stay 0, mtime is lastModified in seconds, and a missing file gives size and mtime 0.
        if(basicinfo) {
            if(isdir == true)
                attributes+=16;   // FILE_ATTRIBUTE_DIRECTORY
            else
                attributes+=32;   // FILE_ATTRIBUTE_ARCHIVE
            if(!tmp.canWrite())
                attributes++;
                        
            size=tmp.length();
            mtime=tmp.lastModified()/1000;

        } else {
           
            try{
                WIN32_FIND_DATA info;
                int hdl;
                // Determine if the OS is Win95
                if(PlatformInfo.getOsId() == PlatformInfo.WINDOWS_95_ID) { 
                    DebugLog.log(64,"OS is Windows 95");
                    info=new WIN32_FIND_DATA();
                        // Try FindFirstFile
                    hdl=Kernel32.FindFirstFile(path,info);
                    // A failed lookup on a drive root of exactly three chars, such as "C:\", is
                    // answered with made-up directory info with zero size and times. Any other
                    // failure returns null.
                    if(hdl == -1) {
                        // Determine if this was a root directory
                        if(path.length() != 3 ||
                           !Character.isLetter(path.charAt(0)) || !path.endsWith(":\\"))
                            {
                                DebugLog.log(64,"CDMTasks::unable to ascertain the file status " + path);
                                return null;
                            } 
                        else {
                            DebugLog.log(64,"CDMTasks::spoofing file info for root dir " + path);
                            attributes = 16;
                            if(!tmp.canWrite())
                                attributes++;
                            size = mtime = 0;
                            atime = ctime = 0;
                        }
                    } else {
                        attributes = info.dwFileAttributes;
                        // Sizes and times arrive as two 32-bit halves, and times are converted to
                        // Unix seconds.
                        size = joinInt32Pair(info.nFileSizeLow, info.nFileSizeHigh);
                        ctime =  fileTimeToUnix(info.ftCreationTime_dwLowDateTime,
                                                 info.ftCreationTime_dwHighDateTime);
                        
                        atime =  fileTimeToUnix(info.ftLastAccessTime_dwLowDateTime,
                                                 info.ftLastAccessTime_dwHighDateTime);
                        mtime = fileTimeToUnix(info.ftLastWriteTime_dwLowDateTime,
                                               info.ftLastWriteTime_dwHighDateTime);
                        Kernel32.CloseHandle(hdl);
                    }
                } // end(if WIN95)
                else {  // other Windows versions
                    WIN32_FILE_ATTRIBUTE_DATA acquire=new WIN32_FILE_ATTRIBUTE_DATA();
                    boolean status=Kernel32.GetFileAttributesEx(path, 0, acquire);
                    
                    // Determine if there was a failure
                    if(!status) {
                        DebugLog.log(64,
                                     "CDMTasks::unable to ascertain the file status " + path);
                        return null;
                    }
                    ctime = fileTimeToUnixTime(acquire.ftCreationTime);
                    mtime = fileTimeToUnixTime(acquire.ftLastWriteTime);
                    atime = fileTimeToUnixTime(acquire.ftLastAccessTime);
                    size  = joinInt32Pair(acquire.nFileSizeLow, acquire.nFileSizeHigh);
                    attributes = acquire.dwFileAttributes;
                } // end(else)
            }  // end(try)
            catch (NoSuchMethodError e) {
                // With the native bindings missing, the packet is still built from whatever was
                // set before the failure, usually zero attributes, size and times.
                DebugLog.log(4,"Caught NoSuchMethodError getting file information");
            } catch (UnsatisfiedLinkError e) {
                DebugLog.log(4,"Caught UnsatisfiedLinkError getting file information");
            }
        } // end(if(!basicinfo)

        // Read back by buildFileInfo and changeFileTimes; directoryFlag is 1 for a directory.
        // All times are Unix seconds.
        StatusPacket ret=new StatusPacket();
        ret.setSize(size);
        ret.setDirectoryFlag(isdir?1:0);
        ret.setAttributes(attributes);
        ret.setPort(0);
        ret.setChannel(0);
        ret.setModifiedTime(mtime);
        ret.setAccessTime(atime);
        ret.setCreationTime(ctime);
        
        return ret;
    }

    /**
     * Returns three Longs in the order GetDiskFreeSpaceEx fills them: free bytes available to the
     * caller, total bytes, total free bytes. Returns null on any other failure or when the
     * bindings are missing.
     */
    public Vector getSystemStatus(String path) {
        DebugLog.log(16,"CDMTasks:getSystemStatus");
        long n1[]=new long[1];
        long n2[]=new long[1];
        long n3[]=new long[1];

        try{
            boolean rc=Kernel32.GetDiskFreeSpaceEx(path,n1,n2,n3);
            // 15 is ERROR_INVALID_DRIVE
            if(!rc && Kernel32.GetLastError() != 15)
                return null;
        } catch (NoSuchMethodError e) {
            DebugLog.log(2,"Caught NoSuchMethodError : " + e);
            return null;
        } catch (UnsatisfiedLinkError e) {
            DebugLog.log(2,"Caught UnsatisfiedLinkError : " + e);
            return null;
        }

        // This is also reached after ERROR_INVALID_DRIVE, in which case all three values are 0.
        Vector ret=new Vector();
        ret.addElement(new Long(n1[0]));
        ret.addElement(new Long(n2[0]));
        ret.addElement(new Long(n3[0]));
        return ret;

    }

    /**
     * Times are Unix seconds, and 0 is passed as an all-zero FILETIME.
     */
    public int changeFileTimes(String path,
                        long ctime,long atime, long mtime)
    {
        DebugLog.log(16,"CDMTasks:changeFileTimes");
        int handle;
        // first test if it is necessary to change the times
        StatusPacket curr_attr = findFileInfo(path,false);

        // Compares against the times findFileInfo reports.
        // When all three match, the file is not opened and 0 is returned.
        if(ctime == curr_attr.getCreationTime() &&
           atime == curr_attr.getAccessTime() &&
           mtime == curr_attr.getModifiedTime())
            return 0;

        try{
            FILETIME createtime = toFileTime(ctime);
            FILETIME writetime=toFileTime(mtime);
            FILETIME accesstime=toFileTime(atime);
            // Bit value 1 of the attributes is FILE_ATTRIBUTE_READONLY,
            // which blocks opening for GENERIC_WRITE.
            int filemode = curr_attr.getAttributes();
            // the file is read-only, make it writable while the times are set
            if( (filemode & 1) == 1) {
                if(changeFileMode(path,filemode+1) != 0) {
                    DebugLog.log(64,
                                 "CDMTasks::attempt to modify file times failed, permissions denied");
                    return 13;
                }
            }
            // GENERIC_WRITE, FILE_SHARE_READ, OPEN_EXISTING, FILE_ATTRIBUTE_NORMAL
            handle=Kernel32.CreateFile(path, 1073741824,
                                       1,
                                       null, 3,
                                       128, 0);
            if(handle==-1)
                return 13;

            // The Win32 argument order is creation, last access, last write.
            boolean rc= Kernel32.SetFileTime(handle, createtime,accesstime, writetime);
            // The handle is closed before rc is checked, so it is released either way.
            Kernel32.CloseHandle(handle);
            
            if(!rc)
                return 13;

            // Puts back the attributes read at the start, read-only bit included.
            if(changeFileMode(path,filemode) != 0) {
                DebugLog.log(64,
                             "CDMTasks::attempt to modify file times failed, permissions denied");
                return 13;
            }
            
            return 0;
        } catch (NoSuchMethodError e) {
            // Missing native bindings skip the time change and report 0.
            DebugLog.log(4,
                         "Caught NoSuchMethodError: " + e); return 0;
        } catch (UnsatisfiedLinkError e) {
            DebugLog.log(2,
                         "Caught UnsatisifedLinkError : " + e); return 0;
        }
    }

    /*************************************************************************/
    /*          Arithmetic and data conversion functions                     */
    /*************************************************************************/

    private long fileTimeToUnix(int lo,int hi) { 
        return longToUnixTime(joinInt32Pair(lo, hi));
    }


    /**
     * Treats lo as unsigned: lo -1 with hi 0 gives 4,294,967,295, and hi 1 with lo 0 gives
     * 4,294,967,296.
     */
    private long joinInt32Pair(int lo, int hi) {
        DebugLog.log(16,"CDMTasks::int32ToLong");
        long pad = 1L << 32;
        long ret = ((long) hi << 32);
        if(lo < 0)
            ret += lo + pad;
        else
            ret += lo;

        return ret;
    }
    /**
     * FILETIME counts 100 ns ticks since 1601. Dividing by 10,000,000 gives seconds, so
     * 116,444,736,000,000,000 ticks maps to 0. Sub-second parts are dropped.
     */
    private long longToUnixTime(long value) { 
        DebugLog.log(16,"CDMTasks::longToUnixTime");
        return (value/10000000L) - (epochDelta*100);
    }


    /**
     * This is the inverse of longToUnixTime for whole seconds: 0 gives 116,444,736,000,000,000.
     */
    private long unixTimeToLong(long value) { 
        DebugLog.log(16,"CDMTasks::unixTimeToLong");
        return (value + (epochDelta*100) ) * 10000000L;
    }
    private long fileTimeToUnixTime(FILETIME ft) throws NoSuchMethodError  { 
        return longToUnixTime(joinInt32Pair(ft.dwLowDateTime, ft.dwHighDateTime));
    }

    /**
     * ms is Unix seconds, as unixTimeToLong expects. 0 maps to an all-zero FILETIME, not to 1970.
     */
    private FILETIME toFileTime(long ms) throws NoSuchMethodError  {
        long val;
        if(ms==0) {
            val=ms;
        } else {
            val=unixTimeToLong(ms);
        }
        return longToFileTime(val);
    }
    
    private FILETIME longToFileTime(long value) throws NoSuchMethodError { 
        DebugLog.log(16,"CDMTasks::longToFiletime");  
        FILETIME ret = new FILETIME();
        if (value == 0) {
            ret.dwHighDateTime = 0;
            ret.dwLowDateTime = 0;
        } else {
            // For example, 116,444,736,000,000,000 splits into high 27,111,902 and low 0xD53E8000,
            // which is stored as the negative int -717,324,288.
            ret.dwHighDateTime = (int)(value >> 32);
            ret.dwLowDateTime = (int)
                (value - ((long)ret.dwHighDateTime << 32));
        }
        return ret;
    }
}
