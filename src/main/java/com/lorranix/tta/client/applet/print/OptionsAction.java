/*
 * Button action that forwards each click to the owning Toolbar, which asks every registered
 * SessionListener to show its options.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OptionsAction
	implements ActionListener {

	public void actionPerformed(ActionEvent event) {
		toolbar.fireOptions();
	}
		
	// OptionsAction.
	
	OptionsAction(Toolbar toolbar) {
		this.toolbar = toolbar;
	}
	
	// Private.
	
	private final Toolbar toolbar;

}
