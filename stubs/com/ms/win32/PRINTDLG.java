// Stand-in for the Microsoft JVM's com.ms.win32.PRINTDLG: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.win32;

public class PRINTDLG {
    static { if (true) throw new NoClassDefFoundError("com/ms/win32/PRINTDLG: no Microsoft VM here"); }

    public int hDevMode, hDevNames, Flags, lpfnPrintHook, lpfnSetupHook;
}
