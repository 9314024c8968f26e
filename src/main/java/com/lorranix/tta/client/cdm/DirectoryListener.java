package com.lorranix.tta.client.cdm;

/**
 * CdmNativeRunner gets one from CdmDirectory.getInstance() and feeds it native DIR output through
 * addLine and addDirectoryEntries.
 */
public interface DirectoryListener {

    public boolean isOpen();

    int             openPath(String path, int mode, boolean wantmore);
    
    int readEntries(int handle, String[] buffer, 
                    int wantMore, int[] indexinfo);

    int rewindDirectory(int handle);
    int closeDirectory(int handle);
    int seekEntry(int handle, int position);

    String getDirectoryName(int index);
    
    void addListing(String name, boolean isDir);
    void addDirectoryEntries(String dir, String[] entries);
    void addLine(String line);
    
    String getCurrentDirectory();
    void   setCurrentDirectory(String dir);
}
