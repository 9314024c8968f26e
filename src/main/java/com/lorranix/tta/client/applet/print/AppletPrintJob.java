/*
 * Print job, identified by its tfnName, that can ask the server side for its print parameters.
 * Both constructors leave the job holding a JobNameSender. requestParameters hands that sender the
 * name and a username, then logs the outcome. Equality and toString both rest on tfnName alone.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;

public class AppletPrintJob
extends com.lorranix.tta.client.printing.PrintJob {
    private JobNameSender requestSender;

    public AppletPrintJob(String tfnName, JobNameSender requestSender) {
        super();
        this.tfnName = tfnName;
        this.requestSender = requestSender;
    }

    public AppletPrintJob(String tfnName, LaunchDispatcher dispatcher,
                    SoapPostRequest packet, SoapMethodCall params) {
        this(tfnName, new JobNameSender(dispatcher, packet, params));
    }

    /**
     * Two jobs are equal when both are AppletPrintJobs with equal tfnNames, so Vector lookups such
     * as removeElement match a different instance of the same job.
     */
    public boolean equals(Object o) {
        if (o instanceof AppletPrintJob &&
            ((AppletPrintJob)o).getTfnName().equals(getTfnName())) {
            return true;
        } else {
            return false;
        }
    }

    public String toString() {
        return tfnName;
    }

    /**
     * With no sender, nothing is sent and the request is only logged as an error.
     */
    public void requestParameters(String username) {
        if (requestSender != null) {
            requestSender.sendJobName(tfnName, username);
            Log.log(Log.DEBUG,
                    "Sent request for AIP/L parameters for " + tfnName);
        } else {
            Log.log(Log.ERROR, "Can't send request for AIP/L parameters for "
                    + tfnName + " as no request");
        }
    }

}
