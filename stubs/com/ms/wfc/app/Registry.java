// Stand-in for the Microsoft JVM's com.ms.wfc.app.Registry: compiles its callers; loading it fails, as on a JVM without it.
package com.ms.wfc.app;

public class Registry {
    static { if (true) throw new NoClassDefFoundError("com/ms/wfc/app/Registry: no Microsoft VM here"); }

    public static RegistryKey LOCAL_MACHINE, CURRENT_USER;
}
