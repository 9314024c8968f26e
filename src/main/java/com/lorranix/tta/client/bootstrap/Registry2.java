/*
 * Keeps a process-wide table of RegistryEntry objects keyed by name, created on the first put.
 * lookup returns null before then or for unknown names, and registering a name again replaces its
 * entry.
 */
package com.lorranix.tta.client.bootstrap;

import java.util.Hashtable;

public abstract class Registry2 {

	static Hashtable entries;

	public static void register(String name, String data1, String data2) {
		put(name, new RegistryEntry(name, data1, data2));
	}

	public static void put(String name, RegistryEntry entry) {
		if (entries == null) {
			entries = new Hashtable();
		} else {
			entries.remove(name);
		}
		entries.put(name, entry);
	}

	public static RegistryEntry lookup(String name) {
		if (entries == null) {
			return null;
		}
		return (RegistryEntry) entries.get(name);
	}
}
