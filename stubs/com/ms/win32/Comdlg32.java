// Stand-in for the Microsoft JVM's com.ms.win32.Comdlg32: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.win32;

public class Comdlg32 {
    static { if (true) throw new NoClassDefFoundError("com/ms/win32/Comdlg32: no Microsoft VM here"); }

    public static boolean PrintDlg(PRINTDLG pd) { throw new UnsatisfiedLinkError(); }
}
