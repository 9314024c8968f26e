// Stand-in for the Microsoft JVM's com.ms.awt.CursorX: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.awt;

public class CursorX extends java.awt.Cursor {
    static { if (true) throw new NoClassDefFoundError("com/ms/awt/CursorX: no Microsoft VM here"); }

    public CursorX(java.awt.Image image, int hotX, int hotY) { super(DEFAULT_CURSOR); }
}
