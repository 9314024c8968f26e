package com.lorranix.tta.client.bootstrap;

/**
 * One entry of Registry2: a name and the two values registered with it.
 */
public class RegistryEntry {
	private String name;
	private String data1;
	private String data2;

	public RegistryEntry(String name, String data1, String data2) {
		this.name = name;
		this.data1 = data1;
		this.data2 = data2;
	}

	public String getName() {
		return name;
	}

	public String getData1() {
		return data1;
	}

	public String getData2() {
		return data2;
	}
}
