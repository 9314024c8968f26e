/*
 * Builds and shows one of six named dialogs on its own thread, and lets another thread block until
 * that dialog is done. The constructor starts the thread at once. run reads the dialog name from
 * element 0 of the argument Vector and that dialog's constructor arguments from fixed positions,
 * then shows the dialog and waits for its result. However run ends, normal return or any
 * exception, it clears thread under lock and wakes waiters. waitForDialog then returns the dialog,
 * or null if none was built.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;

import java.awt.Frame;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Vector;

public class DialogThread implements Runnable {
    protected static final String ambiguousDialogName       = "AmbigDialog";
    protected static final String infoMessageDialogName     = "InformationMsgDialog";
    protected static final String infoTextDialogName        = "InformationTextDialog";
    protected static final String passwordAgedDialogName    = "PasswordAgedDialog";
    protected static final String secondTierDialogName      = "SecondTierDialog";
    protected static final String yesNoDialogName           = "YesNoDialog";

    /**
     * Element 0 holds the dialog name, 1 the Frame, 2 a URL and 3 a String. Which later positions
     * follow depends on the named dialog.
     */
    private Vector dialogArgs;
    private BaseDialog dialog;
    private Thread thread;
    /**
     * Guards thread: a non-null thread means run has not yet reached its finally block.
     */
    private Object lock;


    /**
     * run may start before this constructor returns, which is why every field it reads is assigned
     * before start.
     */
    public DialogThread(Vector args) {
        dialogArgs = args;
        dialog = null;

        lock = new Object();
        thread = new Thread(this);
        thread.start();
    }

     public void run() {
        try {
            // Fewer than two elements builds no dialog. A Vector too short for the named dialog
            // throws from elementAt, the catch below takes it, and dialog stays null.
            if ((dialogArgs != null) && (dialogArgs.size() > 1)) {

                // When AwtHelper supplies a method, it is invoked statically with the single
                // argument "UniversalTopLevelWindow"; when it returns null, the step is skipped.
                Method m = AwtHelper.getEnablePrivilegeMethod();
                if (m != null) {
                    Object args[] = new Object[] {"UniversalTopLevelWindow"};
                    m.invoke(null, args);
                }

                // A name matching none of the six constants leaves dialog null, so nothing is
                // shown.
                String dialogName = (String)dialogArgs.elementAt(0);
                if (DialogThread.infoMessageDialogName.equals(dialogName)) {
                    dialog = new InformationMsgDialog((Frame)dialogArgs.elementAt(1),
                                (URL)dialogArgs.elementAt(2),
                                (String)dialogArgs.elementAt(3),
                                Messages.getMessage("I0_TtlDialog")
                    );
                } else if (DialogThread.infoTextDialogName.equals(dialogName)) {
                    dialog = new InformationTextDialog((Frame)dialogArgs.elementAt(1),
                                    (URL)dialogArgs.elementAt(2),
                                    (String)dialogArgs.elementAt(3),
                                    Messages.getMessage("I0_TtlDialog")
                    );
                } else if (DialogThread.secondTierDialogName.equals(dialogName)) {
                    dialog = new SecondTierLoginDialog((Frame)dialogArgs.elementAt(1),
                                    (URL)dialogArgs.elementAt(2),
                                    (String)dialogArgs.elementAt(3),
                                    (String)dialogArgs.elementAt(4),
                                    (String)dialogArgs.elementAt(5),
                                    ((Boolean)dialogArgs.elementAt(6)).booleanValue(),
                                    Messages.getMessage("I0_TtlDialog")
                    );
                } else if (DialogThread.passwordAgedDialogName.equals(dialogName)) {
                    // This is the longest layout, reading elements 1 through 12; elements 7, 8 and
                    // 10 must be Boolean objects.
                    dialog = new PasswordAgedDialog((Frame)dialogArgs.elementAt(1),
                                    (URL)dialogArgs.elementAt(2),
                                    (String)dialogArgs.elementAt(3),
                                    (String)dialogArgs.elementAt(4),
                                    (String)dialogArgs.elementAt(5),
                                    (Transport)dialogArgs.elementAt(6),
                                    (Boolean)dialogArgs.elementAt(7),
                                    (Boolean)dialogArgs.elementAt(8),
                                    (String)dialogArgs.elementAt(9),
                                    (Boolean)dialogArgs.elementAt(10),
                                    (String)dialogArgs.elementAt(11),
                                    (String)dialogArgs.elementAt(12),
                                    Messages.getMessage("I0_TtlDialog")
                    );
                } else if (DialogThread.ambiguousDialogName.equals(dialogName)) {
                    dialog = new AmbiguousDialog((Frame)dialogArgs.elementAt(1),
                                    (URL)dialogArgs.elementAt(2),
                                    (String)dialogArgs.elementAt(3),
                                    (Boolean)dialogArgs.elementAt(4),
                                    (String)dialogArgs.elementAt(5),
                                    (Boolean)dialogArgs.elementAt(6),
                                    (String)dialogArgs.elementAt(7),
                                    Messages.getMessage("I0_TtlDialog")
                    );
                } else if (DialogThread.yesNoDialogName.equals(dialogName)) {
                    dialog = new YesNoDialog((Frame)dialogArgs.elementAt(1),
                                    (URL)dialogArgs.elementAt(2),
                                    (String)dialogArgs.elementAt(3),
                                    (Boolean)dialogArgs.elementAt(4),
                                    (String)dialogArgs.elementAt(5),
                                    (String)dialogArgs.elementAt(6),
                                    Messages.getMessage("I0_TtlDialog")
                    );
                }
            }

            // show and then awaitResult keep this thread busy until the dialog yields its result,
            // and only after that does the finally block release waiters.
            if (dialog != null) {
                dialog.show();
                dialog.awaitResult();
            }
        } catch (Exception ex) {
        } finally {
            synchronized (lock) {
                thread = null;
                lock.notifyAll();
            }
        }
    }

    /**
     * Blocks until run clears thread. If interrupted, it restores the interrupt flag and returns
     * dialog as it stands, which may be before run has finished.
     */
    public BaseDialog waitForDialog() {
        synchronized (lock) {
            try {
                while (thread != null) {
                    lock.wait();
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        return dialog;
    }
}
