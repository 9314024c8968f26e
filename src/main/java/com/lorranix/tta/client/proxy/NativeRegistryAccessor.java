/*
 * Reads a registry value through the com.ms.wfc.app Registry classes, trying each root in
 * REGISTRY_ROOT_KEYS in order and stopping at the first root whose key holds a value of the
 * requested kind. The result goes into strvalue[0]; integers are reduced to "00000000" or
 * "00000001".
 */
package com.lorranix.tta.client.proxy;

import com.ms.wfc.app.Registry;
import com.ms.wfc.app.RegistryKey;

public class NativeRegistryAccessor
    extends RegistryAccess
{

    public boolean readRegistryValue (String key, String value, String[] strvalue,
                                      boolean fCaseInsensitive, boolean fString) {

	for (int i = 0; i < RegistryAccess.REGISTRY_ROOT_KEYS.length; i++) {

	    RegistryKey k;
	    // Any root name other than HKEY_LOCAL_MACHINE is read from the current-user hive.
	    if ((RegistryAccess.REGISTRY_ROOT_KEYS[i]).compareTo("HKEY_LOCAL_MACHINE") == 0) {
		k = Registry.LOCAL_MACHINE.getSubKey(key);
	    } else {
		k = Registry.CURRENT_USER.getSubKey(key);
	    }
	    if (k == null) {
		continue;
	    }
	    Object data = k.getValue(value);
	    k.close();
	    if (fString) {
		if (data != null && (data instanceof String)) {
		    strvalue[0] = (String)data;
		    return true;
		}
	    } else {
		if (data != null && (data instanceof Integer)) {
		    // Zero maps to "00000000" and any other integer, for example 5, maps to "00000001".
		    if (((Integer)data).intValue() == 0) {
			strvalue[0] = "00000000";
		    } else {
			strvalue[0] = "00000001";
		    }
		    return true;
		}
	    }
	}

        return false;

    }


}
