// Stand-in for the Microsoft JVM's com.ms.win32.Kernel32: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.win32;

public class Kernel32 {
    static { if (true) throw new NoClassDefFoundError("com/ms/win32/Kernel32: no Microsoft VM here"); }

    public static int FindFirstFile(String fileName, WIN32_FIND_DATA data) { throw new UnsatisfiedLinkError(); }
    public static boolean FindNextFile(int handle, WIN32_FIND_DATA data) { throw new UnsatisfiedLinkError(); }
    public static boolean FindClose(int handle) { throw new UnsatisfiedLinkError(); }
    public static int CreateFile(String fileName, int access, int shareMode, Object security,
                                 int creation, int flags, int template) { throw new UnsatisfiedLinkError(); }
    public static int SetFilePointer(int handle, int low, int[] high, int method) { throw new UnsatisfiedLinkError(); }
    public static boolean SetEndOfFile(int handle) { throw new UnsatisfiedLinkError(); }
    public static boolean ReadFile(int handle, byte[] buffer, int count, int[] read, Object overlapped) { throw new UnsatisfiedLinkError(); }
    public static boolean CloseHandle(int handle) { throw new UnsatisfiedLinkError(); }
    public static boolean SetFileAttributes(String fileName, int attributes) { throw new UnsatisfiedLinkError(); }
    public static boolean GetFileAttributesEx(String fileName, int level, WIN32_FILE_ATTRIBUTE_DATA data) { throw new UnsatisfiedLinkError(); }
    public static boolean SetFileTime(int handle, FILETIME creation, FILETIME access, FILETIME write) { throw new UnsatisfiedLinkError(); }
    public static int GetLogicalDriveStrings(int length, char[] buffer) { throw new UnsatisfiedLinkError(); }
    public static int GetDriveType(String root) { throw new UnsatisfiedLinkError(); }
    public static boolean GetDiskFreeSpaceEx(String dir, long[] freeToCaller, long[] total, long[] free) { throw new UnsatisfiedLinkError(); }
    public static int GetLastError() { throw new UnsatisfiedLinkError(); }
    public static int GlobalLock(int handle) { throw new UnsatisfiedLinkError(); }
    public static boolean GlobalUnlock(int handle) { throw new UnsatisfiedLinkError(); }
}
