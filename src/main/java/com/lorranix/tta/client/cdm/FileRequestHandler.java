/*
 * Serves a remote client's file and directory requests against the local file system and answers
 * each one with a packed reply. Every handler parses the nested body of the incoming packet into a
 * request-specific type. It then calls one of three helpers (file handles, directory handles, or
 * general tasks) and wraps the result with packReply, or with errorReply when a nonzero code comes
 * back. The helpers and the pure-Java flag are static, so every handler method shares them. The
 * constructor must run first, because it sets that state and decides whether native win32 calls
 * may be used.
 */
package com.lorranix.tta.client.cdm;

import com.lorranix.tta.client.tF.DebugLog;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.asad.NestedPacket;
import com.lorranix.tta.asad.TripleLongPacket;
import com.lorranix.tta.asad.IntLongPacket;
import com.lorranix.tta.asad.FiveIntPacket;
import com.lorranix.tta.asad.AsadPayloadBlock;
import com.lorranix.tta.asad.AsadCodeHeader;
import com.lorranix.tta.asad.AsadUint32;
import com.lorranix.tta.asad.StringValue;
import com.lorranix.tta.asad.BlockTwoIntPacket;
import com.lorranix.tta.asad.BlockOnlyPacket;
import com.lorranix.tta.asad.IntHolderPacket;
import com.lorranix.tta.asad.IntValuePacket;
import com.lorranix.tta.asad.TwoIntPacket;
import com.lorranix.tta.asad.SizePacket;
import com.lorranix.tta.asad.NestedPacket2;
import com.lorranix.tta.asad.PrefixedPacket;
import com.lorranix.tta.asad.ChunkPairPacket;
import com.lorranix.tta.asad.IntPacket2;
import com.lorranix.tta.asad.ChunkPacket;
import com.lorranix.tta.asad.HeaderPacket2;
import com.lorranix.tta.asad.DriveEntry;
import com.lorranix.tta.asad.IntPairPacket;
import com.lorranix.tta.asad.LongPacket;
import com.lorranix.tta.asad.ChunkCountPacket;
import com.lorranix.tta.asad.StatusPacket;
import com.lorranix.tta.asad.CompositePacket;
import com.lorranix.tta.asad.IntPacket;
import com.lorranix.tta.asad.BlockIntPacket;
import com.lorranix.tta.asad.BlockPacket;
import com.lorranix.tta.asad.VersionedPacket;
import com.lorranix.tta.asad.PayloadTripleLongPacket;
import com.lorranix.tta.asad.IntRecord;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.TvStructList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements RecordTransformer, so the per-command handle methods here are the entry points the
 * request dispatcher calls.
 */
public class FileRequestHandler implements RecordTransformer {

    /**
     * Fixed header size added to each reply's payload size to give the total length stored in the
     * reply's first field.
     */
    private static final int HEADER_LENGTH = 20;
    /**
     * Set by the constructor, so getInstance returns the handler built most recently, or null
     * before any is built.
     */
    private static FileRequestHandler instance;
    /**
     * Static, and replaced on every construction, so handles opened through an earlier handler are
     * no longer reachable here.
     */
    private static DirectoryListener directories;
    private static CdmFile files;
    private static CdmTasks tasks;
    /**
     * When true, native win32 classes are never touched; drive listing, sysstat, truncate, chmod
     * and file-time requests use pure Java paths or do nothing.
     */
    private static boolean pureJava = false;
    
    // Cached class objects
    static Class driveEntryClass;
    /**
     * Loaded lazily by handleReadDir and cached. It holds the class named
     * "com.lorranix.tta.asad.HeaderPacket", not a directory-specific class.
     */
    static Class dirEntryClass;


    /**
     * Creates fresh helper objects and then works out the pure-Java flag from the platform. It
     * sets the flag when the browser id is 2 or a plugin JVM is running. Otherwise, on a
     * non-Macintosh system, the flag is set if any required win32 class fails to load.
     */
    public FileRequestHandler(URL url, String facename) {
        instance = this;
        directories = new CdmDirectory(url, facename);
        files = new CdmFile();
        tasks = new CdmTasks();

        /* We don't perform _any_ W32 specific stuff if we're not running on 
         * Win32 otherwise we get a NoClassDefFound error.
         */

        if (PlatformInfo.getBrowserId() == 2 ||
            (PlatformInfo.isPluginJvm())) {
            pureJava = true;
        }
 
        if (!isPureJava() && PlatformInfo.getOsFamilyId()!=PlatformInfo.OS_MACINTOSH && !(PlatformInfo.isPluginJvm())) {
             try {
                // Throwable is caught rather than ClassNotFoundException, so linkage errors while
                // loading these classes also fall back to pure Java.
                Class.forName("com.ms.win32.Kernel32");
                Class.forName("com.ms.win32.win");
                Class.forName("com.ms.win32.WIN32_FILE_ATTRIBUTE_DATA");
                Class.forName("com.ms.win32.FILETIME");
            } catch (Throwable ex) {
                DebugLog.log(1, "Caught exception attempting to load win32 classes " + ex);
                pureJava = true;
            }
        }
    }

    /*
     * Retrieve an instance of an AIPD file request handler.
     */
    public static RecordTransformer getInstance() {
        return instance;
    }

    /**
     * Answers the init command with the list of drives and echoes back the application name and
     * both user names. The drive source is getEntries in pure-Java mode and the native drive
     * enumeration otherwise. The reply uses command code 100.
     */
    public FiveIntPacket handleInit(FiveIntPacket request, StringValue appname,
        StringValue username, StringValue usernameCrossCheck) {

        Vector v;
        DebugLog.log(32, "CDM::got CMDInit message - user " + username);
        if (isPureJava()) {
            v = getEntries();
        } else {
            v = tasks.enumerateDrives();
        }

        CompositePacket dr = new CompositePacket();
        TvStructList dl = new TvStructList(
            (driveEntryClass != null) ? driveEntryClass : (driveEntryClass = loadClass("com.lorranix.tta.asad.DriveEntry")));
        int count = 0;

        // The vector holds alternating pairs of a drive name String and an Integer type. Each loop
        // pass consumes two elements, so an odd-length vector would throw on the second
        // nextElement.
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            DriveEntry de = new DriveEntry();
            String s = (String) e.nextElement();
            StringValue sv = new StringValue(s);
            Integer x = (Integer) e.nextElement();

            de.setDriveName(sv);
            de.setDriveType(x.intValue());
            dl.add(de);
            count++;
        }

        dr.setPayload(dl);
        dr.setCount(count);
        dr.setFirst(appname);
        dr.setSecond(username);
        dr.setThird(usernameCrossCheck);
        DebugLog.log(32, "CDM::AIPDInitReply " + dr);
        return packReply(100, dr);
    }

    /**
     * Opens a file and replies with code 111 carrying a new time-based key. The key is passed into
     * openFile and becomes the handle for later read, write, seek and close requests.
     */
    public FiveIntPacket handleOpen(FiveIntPacket request) {

        BlockTwoIntPacket ct = new BlockTwoIntPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDOpen " + ct);

        // The key is generated before openFile because openFile stores the file under it.
        int key = uniqueKey();
        String dirname = translatePath(ct.getBlock().toString());
        int err = files.openFile(dirname, ct.getFirstValue(), ct.getSecondValue(), key);

        if (err != 0) {
            // Reply with the errorcode.
            return errorReply(err);
        } else {
            // Reply with the key.
            IntValuePacket dr = new IntValuePacket();
            dr.setValue(key);
            DebugLog.log(32, "CDM::AIPDOpenReply " + dr);
            return packReply(111, dr);
        }
    }

    /**
     * Reads up to the requested number of bytes from an open file handle. The reply uses code 113
     * and holds the length followed by the data.
     */
    public FiveIntPacket handleRead(FiveIntPacket request) {

        // Parse the incoming packet.
        TwoIntPacket ci = new TwoIntPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDRead " + ci);
        int filkey = ci.getFirst();
        // The length is passed in a one-element array so readFileBlock can report back how many
        // bytes it actually read. The copy below is sized from that returned value.
        int[] reqlen = new int[1];
        // A negative requested length is clamped to 0, so the buffer allocation cannot throw for a
        // negative size.
        reqlen[0] = Math.max(0, ci.getSecond());
        byte[] data = new byte[reqlen[0]];
        int err = files.readFileBlock(filkey, reqlen, data);

        if (err != 0) {
            // Reply with the errorcode.
            return errorReply(err);
        } else {
            // normalise data according to reqlen
            byte[] dataNorm = new byte[reqlen[0]];
            // Trims the buffer to the reported length. For example, a request for 4096 bytes that
            // returns 100 gives a 100-byte payload.
            System.arraycopy(data, 0, dataNorm, 0, reqlen[0]);

            PrefixedPacket rr = new PrefixedPacket();
            rr.setLength(reqlen[0]); // equals normData.length
            rr.setBody(new TvPacket(dataNorm));
            DebugLog.log(32, "CDM::AIPDReadReply " + rr);
            return packReply(113, rr);
        }
    }

    /**
     * Writes the request's payload to the open file handle. The reply uses code 114 and carries
     * the payload length as sent, not a count returned by writeFileBlock.
     */
    public FiveIntPacket handleWrite(FiveIntPacket request) {

        // Parse the incoming packet.
        AsadPayloadBlock ci = new AsadPayloadBlock(request.getNested());
        DebugLog.log(32, "CDM::got AIPDWrite " + ci);
        int filkey = ci.getHandle();
        int datalen = ci.getPayloadLength();
        byte[] data = ci.getPayload().getData();
        int err = files.writeFileBlock(filkey, datalen, data);

        if (err != 0) {
            // Reply with the errorcode.
            return errorReply(err);
        } else {
            // Reply with the amount of bytes written.
            AsadCodeHeader rr = new AsadCodeHeader();
            rr.setLength(datalen); // well, it should exactly fit

            DebugLog.log(32, "CDM::AIPDWriteReply " + rr);
            return packReply(114, rr);
        }
    }

    /**
     * Moves the file pointer of an open handle. whence picks the reference point given to
     * seekFile. The reply uses code 116 and echoes the requested offset, not a position read back
     * from the file.
     */
    public FiveIntPacket handleSeek(FiveIntPacket request) {

        // Parse the incoming packet.
        HeaderPacket2 si = new HeaderPacket2(request.getNested());
        DebugLog.log(32, "CDM::got AIPDSeek " + si);
        int filkey = si.getHandle();
        long offs = si.getOffset();
        int whence = si.getWhence();
        int err = files.seekFile(filkey, whence, offs);

        if (err != 0) {
            return errorReply(err);
        } else {
            //Reply with the offset.
            LongPacket rr = new LongPacket();
            rr.setValue(offs);

            DebugLog.log(32, "CDM::AIPDSeekReply " + rr);
            return packReply(116, rr);
        }
    }

    /**
     * Close and the other status-only handlers reply through errorReply, so code 200 carries the
     * result and 0 stands for success.
     */
    public FiveIntPacket handleClose(FiveIntPacket request) {

        // Parse the incoming packet.
        AsadUint32 ui = new AsadUint32(request.getNested());
        DebugLog.log(32, "CDM::got AIPDClose " + ui);
        int filkey = ui.getValue();
        int err = files.closeFile(filkey);

        return errorReply(err);
    }

    /**
     * Opens a directory for listing under a new key and replies with code 102 holding that key.
     * The pure-Java flag is passed on, so the directory helper can pick its listing method.
     */
    public FiveIntPacket handleOpenDir(FiveIntPacket request) {

        BlockOnlyPacket pb = new BlockOnlyPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDOpenDir " + pb);

        int key = uniqueKey();
        String dirname = translatePath(pb.getBlock().toString());
        int err = directories.openPath(dirname, key, isPureJava());

        if (err != 0) {
            // Reply with the errorcode.
            return errorReply(err);
        } else {
            // Reply with the key.
            IntHolderPacket dr = new IntHolderPacket();
            dr.setValue(key);
            DebugLog.log(32, "CDM::AIPDOpenDirReply " + dr);
            return packReply(102, dr);
        }
    }

    /**
     * Returns up to the requested number of directory entries along with their file information.
     * The reply uses code 103 and holds the end-of-directory status, the entry count and the entry
     * list.
     */
    public FiveIntPacket handleReadDir(FiveIntPacket request) {

        SizePacket sp = new SizePacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDReadDir " + sp);
        int[] info = new int[3];  // first index, reply status, entry count

        int len = Math.max(0, sp.getMaxEntries());
        // One extra slot past the entry slots receives the directory path, which readEntries fills
        // at index len.
        String[] dl = new String[len + 1];

        int err = directories.readEntries(sp.getHandle(), dl, len, info);
        if (err != 0) {
            // Reply with the errorcode.
            return errorReply(err);
        } else {
            // Pack the list.
            int cnt = info[2];
            String path = dl[len]; // already terminated
            TvStructList nl = new TvStructList(
                (dirEntryClass != null) ? dirEntryClass : (dirEntryClass = FileRequestHandler.loadClass("com.lorranix.tta.asad.HeaderPacket")));
            String ecl;
            StatusPacket sr;

            for (int i = 0; i < cnt; i++) {
                ecl = null;
                if (dl[i] != null) {
                    // The full path is the directory path joined with the entry name, with no
                    // separator added here. A null entry name passes a null path to findFileInfo.
                    ecl = new StringBuffer(path).append(dl[i]).toString();
                }

                sr = tasks.findFileInfo(ecl, isPureJava());
                // Entry positions are numbered from the first index reported in info[0]. For
                // example, a first index of 10 gives the third entry position 12.
                nl.add(tasks.buildFileInfo(sr, dl[i], info[0] + i));
            }

            NestedPacket2 dr = new NestedPacket2();
            dr.setEndOfDirectory(info[1]);
            dr.setCount(cnt);
            dr.setPayload(nl);

            DebugLog.log(32, "CDM::AIPDReadDirReply " + dr);
            return packReply(103, dr);
        }
    }

    /**
     * Resets the directory handle's read position. The status goes back with code 200.
     */
    public FiveIntPacket handleRewindDir(FiveIntPacket request) {

        // Parse the incoming packet.
        IntPacket2 ip = new IntPacket2(request.getNested());
        DebugLog.log(32, "CDM::got AIPDRewindDir " + ip);
        int dirkey = ip.getHandle();
        int err = directories.rewindDirectory(dirkey);

        return errorReply(err);
    }

    public FiveIntPacket handleCloseDir(FiveIntPacket request) {

        // Parse the incoming packet.
        IntPacket ip = new IntPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDCloseDir " + ip);
        int dirkey = ip.getValue();
        int err = directories.closeDirectory(dirkey);

        return errorReply(err);
    }

    /**
     * Moves a directory handle to a given entry position. The status goes back with code 200.
     */
    public FiveIntPacket handleSeekDir(FiveIntPacket request) {

        // Parse the incoming packet.
        IntPairPacket ip = new IntPairPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDSeekDir " + ip);
        int dirkey = ip.getHandle();
        int numb = ip.getPosition();
        int err = directories.seekEntry(dirkey, numb);

        return errorReply(err);
    }

    /**
     * Removes a directory through deleteFile with its directory flag set to true.
     */
    public FiveIntPacket handleRmDir(FiveIntPacket request) {

        // Parse the incoming packet.
        ChunkPacket cp = new ChunkPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDRmDir " + cp);

        String dirname = translatePath(cp.getChunk().toString());
        int err = tasks.deleteFile(dirname, true);
        return errorReply(err);
    }

    /**
     * The integer field of the request is not used; only the translated path reaches
     * makeDirectory.
     */
    public FiveIntPacket handleMkDir(FiveIntPacket request) {

        // Parse the incoming packet.
        BlockIntPacket mi = new BlockIntPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDMkDir "
            + mi);

        String dirname = translatePath(mi.getBlock().toString());
        int err = tasks.makeDirectory(dirname);

        return errorReply(err);
    }

    /**
     * Deletes a plain file through deleteFile with the directory flag set to false.
     */
    public FiveIntPacket handleDelete(FiveIntPacket request) {

        // Parse the incoming packet.
        BlockPacket bp = new BlockPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDDelete "  + bp);

        String filename = translatePath(bp.getBlock().toString());
        int err = tasks.deleteFile(filename, false);

        return errorReply(err);
    }

    /**
     * Both names are translated separately before the rename, so mixed slash styles in either one
     * become backslashes.
     */
    public FiveIntPacket handleRename(FiveIntPacket request) {

        // Parse the incoming packet.
        ChunkPairPacket cpp = new ChunkPairPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDRename " + cpp);

        String oldname = translatePath(cpp.getFirst().toString());
        String newname = translatePath(cpp.getSecond().toString());
        int err = tasks.renameFile(oldname, newname);

        return errorReply(err);
    }

    /**
     * Truncates a file to a new length. In pure-Java mode it replies with code 0 and does nothing.
     */
    public FiveIntPacket handleTruncate(FiveIntPacket request) {

        if (isPureJava())
            return errorReply(0);

        IntLongPacket pb = new IntLongPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDTruncate " + pb);

        String filename;
        // An empty name means the request targets an already open file handle, and its stored name
        // is used instead. If the handle is unknown, the reply is code 9.
        if (pb.getPayload().toString().length() == 0) {
            filename = files.getFileName(pb.getHandle()); // dup
            if (filename == null)
                return errorReply(9);
        } else {
            filename = translatePath(pb.getPayload().toString());
        }
        int err = tasks.truncateFile(filename, pb.getNewLength());

        return errorReply(err);
    }

    /**
     * Replies with code 101 and the file's status information. It fails with code 9 when a
     * handle-based request matches no open file or directory. It fails with code 2 when the path
     * does not exist, and with code 13 when no information can be collected.
     */
    public FiveIntPacket handleStat(FiveIntPacket request)  {

        // Parse the incoming packet.
        ChunkCountPacket sr = new ChunkCountPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDStat " + sr);

        String filename;
        // When the name is empty, the handle is looked up first as an open file and then as an
        // open directory.
        if (sr.getChunk().toString().length() == 0) {
            filename = files.getFileName(sr.getHandle());
            if (filename == null) {
                filename = directories.getDirectoryName(sr.getHandle());
                if (filename == null) {
                    return errorReply(9);
                }
            }
        } else {
            filename = translatePath(sr.getChunk().toString());
        }
        // For the root or desktop.ini of drive A: or B:, check the entry against the
        // directory listener's raw listing before falling back to File.exists().
        String lowername = new String(filename.toLowerCase());

        // This check applies only in pure-Java mode, while a directory is open, and only for the
        // root or desktop.ini of drive a: or b:. The test uses the lowercased copy of the name.
        if (isPureJava() && directories.isOpen() && (lowername.startsWith("a:") || lowername.startsWith("b:")) && (lowername.substring(2).equals("\\") || lowername.substring(2).equals("\\desktop.ini"))){
        
            if (lowername.substring(2).equals("\\")){
                // A root path such as "a:\" becomes "a:\*.*", so it can be matched against the raw
                // listing text.
                lowername = new StringBuffer(lowername).append("*.*").toString();
            }
            
            directories.setCurrentDirectory(lowername);
            String dirname = directories.getCurrentDirectory();
            DebugLog.log(32, "CDM::AIPDStat rawListing=" + dirname);
    
            // The entry counts as present only if its lowercased path appears somewhere in the raw
            // listing string. Otherwise the reply is code 2, without falling through to
            // File.exists.
            if (dirname.indexOf(lowername) < 0) {
                DebugLog.log(32, "CDM::AIPDStat " + filename + " doesn't exist");
                return errorReply(2);
            }
        }
        boolean exists = (new File(filename)).exists();
        if (!exists) {
            return errorReply(2);
        }

        StatusPacket streply = tasks.findFileInfo(filename, isPureJava());
        if (streply == null) {
            return errorReply(13);
        }
        DebugLog.log(32, "CDM::AIPDStatReply " + streply);
        return packReply(101, streply);
    }

    /**
     * Returns three long values for the given path with code 110. In pure-Java mode all three are
     * 0.
     */
    public FiveIntPacket handleSysStat(FiveIntPacket request) {

        if (isPureJava())
            return sysStatFallback();

        // Parse the incoming packet.
        NestedPacket np = new NestedPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDSysStat " + np);

        String filename = translatePath(np.getPayload().toString());
        Vector v = tasks.getSystemStatus(filename);

        if (v == null) {
            return errorReply(13);
        }

        TripleLongPacket rp = new TripleLongPacket();
        // The task result must hold at least three Long elements in this order, or the cast or
        // index throws.
        rp.setFirstLong(((Long) (v.elementAt(0))).longValue());
        rp.setSecondLong(((Long) (v.elementAt(1))).longValue());
        rp.setThirdLong(((Long) (v.elementAt(2))).longValue());

        DebugLog.log(32, "CDM::AIPDSysStatReply " + v);
        return packReply(110, rp);
    }

    /**
     * Changes a file's mode through the task helper. In pure-Java mode it replies with code 0 and
     * does nothing.
     */
    public FiveIntPacket handleChmod(FiveIntPacket request) {

        if (isPureJava())
            return errorReply(0);

        VersionedPacket vp = new VersionedPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPDChmod " + vp);

        String filename = translatePath(vp.getPayload().toString());
        int err = tasks.changeFileMode(filename, vp.getMode());

        return errorReply(err);
    }

    /**
     * Sets three file times on an existing file. A missing file gives code 2. In pure-Java mode it
     * replies with code 0 and does nothing.
     */
    public FiveIntPacket handleSetFileTimes(FiveIntPacket request) {

        if (isPureJava())
            return errorReply(0);

        PayloadTripleLongPacket tp = new PayloadTripleLongPacket(request.getNested());
        DebugLog.log(32, "CDM::got AIPD " + tp);

        String filename = translatePath(tp.getPayload().toString());

        // Check that file exists first.
        File fl = new File(filename);
        if (fl.exists() == false) {
            return errorReply(2);
        }

        // Perform utime.        
        int err = tasks.changeFileTimes(filename, tp.getFirstLong(),
                                        tp.getSecondLong(), tp.getThirdLong());
        // A nonzero result from changeFileTimes is only logged, and the reply below is code 0
        // either way.
        if (err != 0) {
            DebugLog.log(2,
                         "Unable to modify file times for " + filename);
        }

        return errorReply(0);
    }

    public boolean isPureJava() {

        return pureJava;
    }

    /**
     * Wraps a reply payload in the outer five-int packet. The first field is the total length,
     * which is HEADER_LENGTH plus the payload size; for example, an 8-byte payload gives 28. The
     * fourth field is the command code, and the second, third and fifth fields are fixed at 1, 0
     * and 0.
     */
    private FiveIntPacket packReply(int command, TvPacket reply) {

        FiveIntPacket packet = new FiveIntPacket();

        packet.setSecond(1);
        packet.setFifth(0);
        packet.setFourth(command);
        packet.setThird(0);
        packet.setFirst(HEADER_LENGTH + reply.sizeInBytes());
        // The nested packet is built from the reply's data bytes, not from the reply object.
        packet.setNested(new TvPacket(reply.getData()));
        DebugLog.log(32, "CDM::packed AIPD Response " + packet);

        return packet;
    }

    /**
     * Every failure and every plain status answer goes through here as command 200 with one
     * integer code.
     */
    private FiveIntPacket errorReply(int errnumb) {

        // We send the specified code back to the client.
        IntRecord ef = new IntRecord();
        ef.setValue(errnumb);
        DebugLog.log(32, "CDM::ErrReply " + ef);
        return packReply(200, ef);
    }

    /**
     * Turns a client path into a native one. Each forward slash becomes a backslash, a trailing
     * "\." is dropped, and a bare drive such as "C:" gets a backslash added. For example,
     * "C:/dir/." becomes "C:\dir", and "C:/." becomes "C:\".
     */
    private String translatePath(String path) {

        DebugLog.log(64, "CDM::Path to translate " + path);
        StringBuffer sb = new StringBuffer();
        char[] testArray = path.toCharArray();

        // Convert forward slashes to backslashes.
        for (int i = 0; i < path.length(); i++) {
            if (testArray[i] == '/') {
                sb.append(new String("\\"));
            } else {
                sb.append(testArray[i]);
            }
        }

        String translated = null;
        if (sb.toString().endsWith(new String("\\."))) {
            // we might possibly get "blah\." which we turn into "blah"
            translated = appendSeparator(new StringBuffer(
                sb.toString().substring(0, path.length() - 2))).toString();
        } else {
            translated = appendSeparator(sb).toString();
        }
        DebugLog.log(64, "CDM::Translated path " + translated);

        return translated;
    }

    /**
     * Builds a handle key from the clock, in 10 ms units, masked to 28 bits, so the result is
     * never negative. For example, 1234567 ms gives 123456.
     */
    private int uniqueKey() {

        // Stall the thread a bit. (17 ms)
        try {
            Thread.currentThread();
            // The 17 ms sleep is longer than the 10 ms unit, so two calls made one after the other
            // on the same thread get different keys.
            Thread.sleep(17L);
        } catch (InterruptedException e) {
        }

        // Calculate the unique key.
        int numkey = (int) ((System.currentTimeMillis() / 10) & 0x0fffffff);
        DebugLog.log(64, "CDM::generated unique key " + numkey);
        return numkey;
    }

    /**
     * Adds a backslash only when the path ends in a colon, so "D:" names the drive root rather
     * than the current directory on that drive.
     */
    private StringBuffer appendSeparator(StringBuffer sb) {

        if (sb.toString().endsWith(new String(":"))) {
            sb.append("\\");
        }

        return sb;
    }

    /**
     * Builds the drive list as alternating name and type entries, in the form handleInit reads. A:
     * is always listed as type 2 without any probing. B: is listed as type 2 when its root exists.
     * Other existing drives are type 1 when a probe file can be opened for writing and type 4 when
     * that fails. Drives whose root does not exist are left out.
     */
    public Vector getEntries() {

        Vector fileEntryList = new Vector();

        Method enablePrivilegeMethod = 
            AwtHelper.getEnablePrivilegeMethod();
        // File access privilege is requested through reflection when the helper provides the
        // method. A failure is only logged, and the drive scan still runs.
        if (enablePrivilegeMethod != null) {
            try {
                enablePrivilegeMethod.invoke(null, new Object[] {"UniversalFileAccess"});
            } catch (Exception e) {
                DebugLog.log(1, "CDM::Netscape privilege for file access failed");
            }
        } else {
            DebugLog.log(1, "CDM::Netscape privilege for file access failed");
        }

        for (char c = 'A'; c <= 'Z'; ++c) {
            try {
                StringBuffer possFilePath = new StringBuffer();
                possFilePath.append(c);
                String shortPath = possFilePath.toString();
                possFilePath.append(":\\");
                StringBuffer tempFilePath = null;
                if (c == 'A') {
                    fileEntryList.addElement(shortPath);
                    fileEntryList.addElement(new Integer(2));
                } else {
                    File f = new File(possFilePath.toString());
                    if (f.exists()) {
                        if (c == 'B') {
                            fileEntryList.addElement(shortPath);
                            fileEntryList.addElement(new Integer(2));
                        } else {
                            // Probe the drive for write access with a temporary file.
                            int key = 0;
                            File tempFile = null;
                            // Loops until it finds a temp file name, built from the drive root
                            // plus a unique key, that does not exist yet, so the probe never opens
                            // an existing file.
                            while (key == 0) {
                                tempFilePath = new StringBuffer(possFilePath.toString());
                                tempFilePath.append(uniqueKey());
                                tempFile = new File(tempFilePath.toString());
                                if (tempFile.exists() == false) {
                                    key = 1;
                                }
                            }

                            fileEntryList.addElement(shortPath);
                            try {
                                // Opening in "rw" mode creates the probe file. It is closed and
                                // deleted straight away, so only the success or failure of the
                                // open decides the drive type.
                                RandomAccessFile fos = new RandomAccessFile(tempFilePath.toString(), "rw");
                                fileEntryList.addElement(new Integer(1));
                                fos.close();
                                tempFile.delete();
                            } catch (IOException e) {
                                fileEntryList.addElement(new Integer(4));
                            }
                        }
                    } // not real drive
                }
            } catch (Exception e) {
                DebugLog.log(2,
                             "CDM::Caught exception searching for available drives " + e);
            }
        }

        return fileEntryList;
    }

    /**
     * Pure-Java reply to sysstat with code 110 and three zero values, since no native status call
     * is made.
     */
    private FiveIntPacket sysStatFallback() {

        TripleLongPacket rp = new TripleLongPacket();
        rp.setFirstLong(0L);
        rp.setSecondLong(0L);
        rp.setThirdLong(0L);
        return packReply(110, rp);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so the callers that cache classes can use
     * the result inline without a checked exception.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
