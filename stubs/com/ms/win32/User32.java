// Stand-in for the Microsoft JVM's com.ms.win32.User32: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.win32;

public class User32 {
    static { if (true) throw new NoClassDefFoundError("com/ms/win32/User32: no Microsoft VM here"); }

    public static short GetAsyncKeyState(int vKey) { throw new UnsatisfiedLinkError(); }
    public static boolean SetCursorPos(int x, int y) { throw new UnsatisfiedLinkError(); }
    public static int MapVirtualKey(int code, int mapType) { throw new UnsatisfiedLinkError(); }
    public static boolean GetKeyboardState(byte[] keyState) { throw new UnsatisfiedLinkError(); }
    public static boolean SetKeyboardState(byte[] keyState) { throw new UnsatisfiedLinkError(); }
    public static int ToAscii(int vKey, int scanCode, byte[] keyState, short[] chars, int flags) { throw new UnsatisfiedLinkError(); }
}
