// Stand-in for the Microsoft JVM's com.ms.win32.Spoolss: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.win32;

public class Spoolss {
    static { if (true) throw new NoClassDefFoundError("com/ms/win32/Spoolss: no Microsoft VM here"); }

    public static boolean EnumPrinters(int flags, String name, int level, Object printers, int bufSize,
                                       int[] needed, int[] returned) { throw new UnsatisfiedLinkError(); }
    public static boolean OpenPrinter(String printerName, int[] handle, Object defaults) { throw new UnsatisfiedLinkError(); }
    public static int StartDocPrinter(int handle, int level, int[] docInfo) { throw new UnsatisfiedLinkError(); }
    public static boolean WritePrinter(int handle, byte[] buffer, int count, int[] written) { throw new UnsatisfiedLinkError(); }
    public static boolean EndDocPrinter(int handle) { throw new UnsatisfiedLinkError(); }
    public static boolean ClosePrinter(int handle) { throw new UnsatisfiedLinkError(); }
}
