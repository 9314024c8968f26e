package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.net.soap.LaunchDispatcher;
import com.lorranix.tta.client.applet.net.soap.MessageWrapper;
import com.lorranix.tta.client.applet.xml.AppletParameters;
import com.lorranix.tta.client.applet.xml.Packet;

public final class JobNameSender extends MessageSender {
    public JobNameSender(LaunchDispatcher dispatcher, Packet pkt, AppletParameters reply) {
        super(dispatcher, pkt, reply);
    }

    /**
     * Replies with the job name added as the "jobname" parameter. queueName is passed to the
     * dispatcher as the string argument.
     */
    public final void sendJobName(String jobName, String queueName) {
        MessageWrapper capsWithJob = new MessageWrapper(getParameters());
        capsWithJob.addParameter("jobname", jobName);

        sendResponse(capsWithJob, queueName);
    }
}
