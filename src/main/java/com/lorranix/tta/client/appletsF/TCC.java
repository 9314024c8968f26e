/*
 * Subclasses ConsoleFrame; its constructor passes the argument array straight through.
 */
package com.lorranix.tta.client.appletsF;

import com.lorranix.tta.client.applet.print.ConsoleFrame;

public class TCC extends ConsoleFrame{

	public TCC(String[] args) {
		super(args);
	}
}
