/*
 * Fills the platform hooks of the base print job with stubs that only log: no printer is found,
 * and any print of one copy or more stops with false at the first copy.
 */
package com.lorranix.tta.client.printing;

public class MacClientPrintJob extends
        ClientPrintJob {

    protected boolean getPrinterInfo() throws SecurityException {
        DebugLog.log(1, "MacClientPrintJob getPrinterInfo called");
        return false;
    }
    
    protected void checkPrivileges() throws SecurityException {
        DebugLog.log(1, "MacClientPrintJob checkPrivileges called");
    }
    
    /**
     * Overrides the base probe, so no temp directory is checked and callers always see no usable
     * temp file.
     */
    public boolean hasTempFile() throws SecurityException {
        DebugLog.log(1, "MacClientPrintJob findTempFileName called");
        return false;
    }


    protected boolean printFile(String filename, boolean deleteFlag) {
        DebugLog.log(1, "MacClientPrintJob printFile called");
        return false;
    }
    
    protected boolean printFileNative(String filename, boolean deleteFlag) {
        DebugLog.log(1, "MacClientPrintJob printFileNative called");
        return false;
    }
}
