// Stand-in for the Microsoft JVM's com.ms.wfc.ui.Rectangle: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.wfc.ui;

public class Rectangle {
    static { if (true) throw new NoClassDefFoundError("com/ms/wfc/ui/Rectangle: no Microsoft VM here"); }

    public int x, y, width, height;
}
