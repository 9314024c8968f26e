/*
 * Cancel handler: each action event it receives calls ProgressDialog.requestCancel with the dialog
 * given to the constructor.
 */
package com.lorranix.tta.client.tcc.helper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionHandler implements ActionListener
{
	public void actionPerformed(ActionEvent e)
	{
		ProgressDialog.requestCancel(owner);
	}
	ActionHandler(ProgressDialog owner)
	{
		this.owner = owner;
	}
	
	private final ProgressDialog owner;
}
