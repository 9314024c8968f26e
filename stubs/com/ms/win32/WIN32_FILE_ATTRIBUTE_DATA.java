// Stand-in for the Microsoft JVM's com.ms.win32.WIN32_FILE_ATTRIBUTE_DATA: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.win32;

public class WIN32_FILE_ATTRIBUTE_DATA {
    static { if (true) throw new NoClassDefFoundError("com/ms/win32/WIN32_FILE_ATTRIBUTE_DATA: no Microsoft VM here"); }

    public int dwFileAttributes;
    public FILETIME ftCreationTime, ftLastAccessTime, ftLastWriteTime;
    public int nFileSizeHigh, nFileSizeLow;
}
