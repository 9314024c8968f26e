package com.lorranix.tta.client.applet.util;

import com.lorranix.tta.client.tcc.lwplugin.messages.MessageSource;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Asks the user a question in a window of its own, with one button per option, and tells the
 * listener which option was chosen.
 */
public final class SwingWorkerShower {

    private SwingWorkerShower() {
    }

    public static void showQuestion(MessageSource source, final StatusListener listener,
                                    String question, Object[] options) {
        final Frame owner = new Frame();
        final Dialog dialog = new Dialog(owner, source.getTitle(), false);
        final Object[] answer = new Object[1];
        dialog.setLayout(new BorderLayout());
        dialog.add(new Label(question), BorderLayout.CENTER);
        Panel buttons = new Panel(new FlowLayout());
        for (int i = 0; i < options.length; i++) {
            final Object option = options[i];
            Button button = new Button(String.valueOf(option));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    answer[0] = option;
                    dialog.dispose();
                }
            });
            buttons.add(button);
        }
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dialog.dispose();
            }

            public void windowClosed(WindowEvent e) {
                listener.onStatusChange(new StatusEvent(dialog), answer[0]);
                owner.dispose();
            }
        });
        dialog.pack();
        dialog.show();
    }
}
