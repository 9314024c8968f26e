/*
 * Per-service thread that connects a dynamically loaded service to the server link. run creates
 * two pipes: serverOutput to clientInput carries server data that ClientAccessReader writes in,
 * and clientOutput to serverInput carries service output to a ClientAccessInput thread that
 * forwards it. The named class is then loaded and, if it implements ServiceStarter, started on
 * this thread with this object as its stream pair. When start returns or fails, clientOutput is
 * closed and the input thread is stopped.
 */
package com.lorranix.tta.client.clientaccess;

import com.lorranix.tta.client.appletsF.IClientAccessServer;
import com.lorranix.tta.client.tF.DebugLog;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class ClientAccessLoader extends Thread implements IClientAccessServer {

    Applet applet;
    int serviceId;
    String serviceName;
    /**
     * The four pipe ends are null until run creates them, so the getters return null before that;
     * the reader checks getServerOutput for this.
     */
    PipedInputStream clientInput;
    PipedOutputStream clientOutput;
    PipedInputStream serverInput;
    PipedOutputStream serverOutput;
    ClientAccessReader reader;



    public ClientAccessLoader(Applet applet, int serviceId, String serviceName, ClientAccessReader reader) {
        DebugLog.log(4, new StringBuffer("ClientAccessLoader(): ServiceID ").append(serviceId).append(" ServiceName ").append(serviceName).toString());
        setName(new StringBuffer("CALoader(").append(serviceId).append(")").toString());
	this.applet = applet;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
	this.reader = reader;

    }

    public InputStream getInputStream() {
       return clientInput;
    }

    public OutputStream getOutputStream() {
       return clientOutput;
    }

    public OutputStream getServerOutput() {
       return serverOutput;
    }


    public void run() {
        DebugLog.log(16, "ClientAccessLoader() - Starting the reader thread");
        clientInput = new PipedInputStream();         
        clientOutput = new PipedOutputStream();
        serverInput = new PipedInputStream();
        serverOutput = new PipedOutputStream();
	try {
            clientInput.connect(serverOutput);
            clientOutput.connect(serverInput);
        }
        catch (IOException ex) {
            DebugLog.log(1, new StringBuffer("Exception caught: ").append(ex).toString());
        }
        ClientAccessInput clientAccessInput = new ClientAccessInput(applet, serviceId, serverInput);
        clientAccessInput.start();
        // Wakes the reader, which is waiting in processData; this happens after the pipes exist,
        // so the next data frame for this id finds serverOutput set.
        reader.inputStarted();
        try {
           DebugLog.log(4, new StringBuffer("Loading ").append(serviceName).toString());
           // Loaded without initialising, using this class's loader; initialisation happens on
           // newInstance, which needs an accessible no-argument constructor.
           Class c = Class.forName(serviceName, false, ClientAccessLoader.class.getClassLoader());
           // Only classes implementing ServiceStarter are instantiated; any other class is logged
           // and the thread goes on to clean up.
           if (ServiceStarter.class.isAssignableFrom(c)) {
               ServiceStarter starter = (ServiceStarter) c.newInstance();
               // Runs on this thread, so cleanup below waits until the service's start method
               // returns.
               starter.start(applet,this);
           }
           else {
               DebugLog.log(1, new StringBuffer("Class ").append(serviceName).append(" is not a ServiceStarter.").toString());
           }
        }
        catch (ClassNotFoundException ex) {
           DebugLog.log(1, new StringBuffer("Exception: ").append(ex).toString());
           DebugLog.log(4, new StringBuffer("Class ").append(serviceName).append(" not found.").toString());
        }
        catch (InstantiationException ex) {
           DebugLog.log(1, new StringBuffer("Exception: ").append(ex).toString());
           DebugLog.log(4, new StringBuffer("Could not make instance of ").append(serviceName).toString());
        }
        catch (IllegalAccessException ex) {
           DebugLog.log(1, new StringBuffer("Exception: ").append(ex).toString());
           DebugLog.log(4, new StringBuffer("Could not access ").append(serviceName).toString());
        }
        catch (RuntimeException ex) {
           DebugLog.log(1, new StringBuffer("Exception: ").append(ex).toString());
        }
        catch (LinkageError err) {
           DebugLog.log(1, new StringBuffer("Exception: ").append(err).toString());
        }
        DebugLog.log(4, "Client loader thread ending...");
        try {
            // Closing clientOutput makes the input thread's read return -1 once the pipe is
            // drained, which lets stopInput's join return and the stop header go out.
            clientOutput.close();
        }
        catch (IOException ex) {
        }
        clientAccessInput.stopInput();

        
    }

}
