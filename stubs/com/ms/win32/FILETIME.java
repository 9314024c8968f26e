// Stand-in for the Microsoft JVM's com.ms.win32.FILETIME: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.win32;

public class FILETIME {
    static { if (true) throw new NoClassDefFoundError("com/ms/win32/FILETIME: no Microsoft VM here"); }

    public int dwLowDateTime, dwHighDateTime;
}
