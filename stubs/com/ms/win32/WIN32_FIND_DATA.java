// Stand-in for the Microsoft JVM's com.ms.win32.WIN32_FIND_DATA: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.win32;

public class WIN32_FIND_DATA {
    static { if (true) throw new NoClassDefFoundError("com/ms/win32/WIN32_FIND_DATA: no Microsoft VM here"); }

    public int dwFileAttributes;
    public int ftCreationTime_dwLowDateTime, ftCreationTime_dwHighDateTime;
    public int ftLastAccessTime_dwLowDateTime, ftLastAccessTime_dwHighDateTime;
    public int ftLastWriteTime_dwLowDateTime, ftLastWriteTime_dwHighDateTime;
    public int nFileSizeHigh, nFileSizeLow;
    public String cFileName;
}
