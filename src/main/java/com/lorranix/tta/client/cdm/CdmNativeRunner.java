package com.lorranix.tta.client.cdm;

import com.lorranix.tta.client.tF.DebugLog;
import com.lorranix.tta.client.platform.ExecRunner;
import com.lorranix.tta.client.platform.MessageSink;
import com.lorranix.tta.client.platform.ResourceInstaller;
import com.lorranix.tta.client.platform.TempDir;

import java.net.URL;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class CdmNativeRunner implements MessageSink {

    private static final String WINEXE_PATH = "com/jalnotor/tta/client/cdmF/TTAWinCDM.winexe";
    private URL codeUrl;
    private String installDir;

    /**
     * Shared by all instances and passed to installTo. It is cleared only after a successful
     * install, so after a failed install the next call passes 1 again.
     */
    private static int firstRun = 1;
    
    private static final int MODE_FOREGROUND = 0;
    private static final int MODE_BACKGROUND = 1;
    
    public CdmNativeRunner(URL caller, String dir) {
        codeUrl = caller;
        installDir = dir;
    }

    public void runNativeCode(String drivelist, String parm, boolean wantwait) {
        DebugLog.log(32, "Running native code " + codeUrl);
        
        ResourceInstaller ins = ResourceInstaller.create(null, WINEXE_PATH, codeUrl);
        String exe = TempDir.joinPath(installDir, "TTAWinCDM.exe");
       
        DebugLog.log(32,
                     "Executable file " + exe);

        if (! ins.installTo(exe, firstRun)) {
            DebugLog.log(1, "download " + exe + " failed for " + parm);
            return;
        }
       
        firstRun = 0;
        // The executable receives parm first, then drivelist.
        String[] args = { parm, drivelist };
       
        try {
            ExecRunner er = new ExecRunner(this, ins, exe, args);
            // With wantwait false the executable runs on the calling thread. With wantwait true it
            // runs on a new CDMRunner thread.
            if (! wantwait) {
                er.run();
            } else {
                new Thread(er, "CDMRunner").start();
            }
        } catch (Exception e) {
            DebugLog.log(4,
                         "Caught exception running native code: " + e);
        }
    }
        

    public void log(Object caller, int level, String msg) {
        DebugLog.log(32, 
                     "native : " + msg  + " caller " + caller);
                
        // Level 0 is only logged. Only level-1 messages starting with DIR build a listing.
        if (level == 0) 
            DebugLog.log(32, "Initialising the executable");
                    
                /* Handle building a directory listing */
        if (level == 1 && msg.startsWith("DIR"))
            processDirectoryListing(msg);
    }

    private void processDirectoryListing(String msg) { 
        DirectoryListener cd = CdmDirectory.getInstance();
        cd.addLine(msg);
                
        // Every DIR line is recorded, but only lines containing "*" are split into entries.
        if (msg.indexOf("*") == -1)
            return;
        
        try {
            StringTokenizer st = new StringTokenizer(msg, "|");
            // The first token and the directory token are not entries, so five "|"-separated
            // tokens give three entries.
            int numentries = Math.max(0, st.countTokens() - 2);

            String entries[] = new String[numentries];
 
            // skip the leading token
            st.nextToken();
            // Only the first character of the second token is kept as the directory.
            String dir = st.nextToken().substring(0, 1);
                    
            for (int index = 0;  index < numentries; index++)
                entries[index] = st.nextToken();

            cd.addDirectoryEntries(dir, entries);
        } catch (NoSuchElementException e) {
            // A short line is logged and dropped. What addLine already recorded stays.
            DebugLog.log(32, 
                         "Caught exception processing directory listing" + e);
        }
    }
}
