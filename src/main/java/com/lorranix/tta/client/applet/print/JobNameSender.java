package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.tcc.lwplugin.soap.SoapReplyMessage;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;

public final class JobNameSender extends MessageSender {
    public JobNameSender(LaunchDispatcher dispatcher, SoapPostRequest packet, SoapMethodCall params) {
        super(dispatcher, packet, params);
    }

    /**
     * Replies with the job name added as the "jobname" parameter. soId is passed to the
     * dispatcher as the string argument.
     */
    public final void sendJobName(String jobName, String soId) {
        SoapReplyMessage capsWithJob = new SoapReplyMessage(getParameters());
        capsWithJob.addString("jobname", jobName);

        sendResponse(capsWithJob, soId);
    }
}
