// Stand-in for the Microsoft JVM's com.ms.wfc.ui.Screen: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.wfc.ui;

public class Screen {
    static { if (true) throw new NoClassDefFoundError("com/ms/wfc/ui/Screen: no Microsoft VM here"); }

    public Rectangle workingArea;
    public boolean primary;

    public static Screen[] getAllScreens() { throw new UnsatisfiedLinkError(); }
    public static Rectangle getBounds(Rectangle area) { throw new UnsatisfiedLinkError(); }
}
