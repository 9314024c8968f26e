/*
 * Forwards a button's action event to ProgressDialog.cancelDialog, which cancels that dialog's
 * progress source and disposes the dialog.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener {
    private final ProgressDialog dialog;

    public void actionPerformed(ActionEvent e) {
        ProgressDialog.cancelDialog(dialog);
    }

    CancelListener(ProgressDialog dialog) {
        this.dialog = dialog;
    }
}
