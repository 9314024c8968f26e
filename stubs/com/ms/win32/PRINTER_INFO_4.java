// Stand-in for the Microsoft JVM's com.ms.win32.PRINTER_INFO_4: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.win32;

public class PRINTER_INFO_4 {
    static { if (true) throw new NoClassDefFoundError("com/ms/win32/PRINTER_INFO_4: no Microsoft VM here"); }

    public String pPrinterName, pServerName;
}
