// Stand-in for the Microsoft JVM's com.ms.wfc.app.RegistryKey: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.wfc.app;

public class RegistryKey {
    static { if (true) throw new NoClassDefFoundError("com/ms/wfc/app/RegistryKey: no Microsoft VM here"); }

    public RegistryKey getSubKey(String subKey) { throw new UnsatisfiedLinkError(); }
    public void close() { throw new UnsatisfiedLinkError(); }
    public Object getValue(String name) { throw new UnsatisfiedLinkError(); }
}
