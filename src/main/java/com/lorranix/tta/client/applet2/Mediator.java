/*
 * Runs a background ScriptWatcher thread that evaluates a script string in the page's JavaScript
 * window whenever a shared update counter changes. The applet lifecycle methods start, stop and
 * destroy change the worker's state while holding lock, then call notifyAll so the worker re-reads
 * its state. registerWith passes that lock and the counter array to another component, so the
 * component can bump the counter and wake the worker. init must run before the worker uses window.
 */
package com.lorranix.tta.client.applet2;

import java.applet.Applet;
import java.applet.AppletContext;
import java.lang.reflect.Method;
import java.net.URL;

import netscape.javascript.JSObject;

/**
 * Applet that evaluates a script in its page's window whenever the
 * update counter has changed.
 */
public class Mediator extends Applet {

    // shared data
    Object     lock = new Object();
    /**
     * These codes index stateNames in toString, so both must stay in the same order.
     */
    static final int stateCreated = 0, stateStarted = 1, stateRunning = 2,
            stateWaiting = 3, stateStopped = 4;
    static final String[] stateNames = { "Created", "Started", "Running",
            "Waiting", "Stopped" };
    /**
     * The counter is a one-element array so the same reference can be handed out by registerWith;
     * changes others make at index 0 are seen here.
     */
    int[]      updateCounter = new int[1];
    Thread     thread;
    String     script = "";
    ScriptWatcher worker = null;

    JSObject   window;

    /**
     * ScriptWatcher waits 200 ms per failed poll, so this allows about 20 seconds before it gives
     * up and shows the page.
     */
    static final int maxPollAttempts = 100;

    static Class classCache;

    public Mediator() {
        updateCounter[0] = 0;
    }

    public void init() {
        window = JSObject.getWindow(this);
    }

    public void start() {
        synchronized (lock) {
            // A null worker is treated as Stopped, so the first start() creates the thread.
            switch (worker != null ? worker.getState() : stateStopped) {
            case stateStopped:
                worker = new ScriptWatcher(this);
                worker.setState(stateCreated);
                thread = new Thread(worker);
                thread.start();
                break;
            // Reached only while the worker's thread has not yet taken the lock to handle Waiting.
            // Resetting the state to Created lets that same thread continue.
            case stateWaiting:
                worker.setState(stateCreated);
                lock.notifyAll();
                break;
            default: // case stateCreated, Started, Running:
                // do nothing because we have a worker that is neither
                // waiting nor stopped.
                break;
            }
        }
    }

    public void destroy() {
        synchronized (lock) {
            // After Stopped is set and notifyAll is called, the worker's run loop sees Stopped and
            // exits.
            worker.setState(stateStopped);
            lock.notifyAll();
        }
    }

    public void resize(int width, int height) {
        super.resize(width, height);
    }

    public int getUpdateCount() {
        return updateCounter[0];
    }

    public void setScript(String s) {
        script = s;
    }

    /**
     * ScriptWatcher calls this when the script never appears in the page.
     */
    void showPage() {
        AppletContext context = getAppletContext();
        URL url = getDocumentBase();
        context.showDocument(url);
    }

    public void stop() {
        synchronized (lock) {
            // ScriptWatcher turns Waiting into Stopped, so a later start() creates a fresh worker.
            if (worker != null && worker.getState() != stateStopped) {
                worker.setState(stateWaiting);
                lock.notifyAll();
            }
        }
    }

    Object evalPendingScript() {
        return evalScript(script);
    }

    /**
     * This locks the Mediator itself rather than lock, so evaluations never overlap. A null or
     * empty script returns null without calling JavaScript.
     */
    synchronized Object evalScript(String theScript) {
        if (theScript == null || theScript.equals(""))
            return null;
        try {
            return window.eval(theScript);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void registerWith(Object component) {
        try {
            // Uses reflection to find registerNotifier(Object, int[]); classCache keeps the Class
            // for java.lang.Object after the first lookup.
            Method registrar = component.getClass().getMethod(
                    "registerNotifier",
                    new Class[] {
                            classCache != null ? classCache
                                    : (classCache = classForName("java.lang.Object")),
                            updateCounter.getClass() });

            registrar.invoke(component, new Object[] { lock, updateCounter });
        } catch (Exception e) {
            // the component has no registerNotifier; ignore it
        }
    }

    public String toString() {
        if (worker == null)
            return "Mediator, no thread - " + super.toString();
        else
            return "Mediator. Thread state="
                    + stateNames[worker.getState()] + " - "
                    + super.toString();
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked error.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
