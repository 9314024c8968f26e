// Stand-in for the Microsoft JVM's com.ms.dll.DllLib: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.dll;

public class DllLib {
    static { if (true) throw new NoClassDefFoundError("com/ms/dll/DllLib: no Microsoft VM here"); }

    public static String ptrToString(int ptr) { throw new UnsatisfiedLinkError(); }
    public static short read2(int ptr) { throw new UnsatisfiedLinkError(); }
    public static int stringToHGlobal(String s) { throw new UnsatisfiedLinkError(); }
    public static void freeHGlobal(int hglobal) { throw new UnsatisfiedLinkError(); }
}
