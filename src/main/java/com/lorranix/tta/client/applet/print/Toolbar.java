/*
 * Builds a row of four buttons in the given container and turns each click into a notification to
 * every registered SessionListener. Each button's action object calls back into the matching fire
 * method. That method walks the listener Vector in registration order and passes this toolbar as
 * the source. Listeners can be added before or after construction; until one is added, clicks do
 * nothing.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Vector;

public class Toolbar {    

    /**
     * Field initializers have run by the time this body executes, so the buttons exist when
     * addButtons wires them. Any exception here is printed and construction still completes.
     */
    public Toolbar(Container container) {    
    try {	
        container.setLayout(new BorderLayout());
    
        Panel buttonPanel = new Panel(new FlowLayout());
        addButtons(buttonPanel);
        container.add(buttonPanel, BorderLayout.CENTER);

    } catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Null listeners and listeners already registered (by equals) are ignored, so each listener
     * hears about a click once.
     */
    public void addListener(SessionListener listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    /**
     * Registers the client whose windows the buttons open.
     */
    public void setClient(SessionListener client) {
        addListener(client);
    }

    public void removeListener(SessionListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Each listener is called on the caller's thread, and one that throws stops the rest from
     * being told.
     */
    public void fireQuit() {
        // Inform all listeners that quit was requested.
        //
        Enumeration iter = listeners.elements();
        while (iter.hasMoreElements()) {
            SessionListener listener = (SessionListener)iter.nextElement();

            listener.onExit(this);
        }
    }

    public void fireEventLog() {
        Enumeration iter = listeners.elements();
        while (iter.hasMoreElements()) {
            SessionListener listener = (SessionListener)iter.nextElement();

            listener.onShowLog(this);
        }
    }

    public void fireConnectionInfo() {
        Enumeration iter = listeners.elements();
        while (iter.hasMoreElements()) {
            SessionListener listener = (SessionListener)iter.nextElement();

            listener.onShowConnectionInfo(this);
        }
    }

    public void fireOptions() {
        Enumeration iter = listeners.elements();
        while (iter.hasMoreElements()) {
            SessionListener listener = (SessionListener)iter.nextElement();

            listener.onShowOptions(this);
        }
    }

    /**
     * Buttons are added left to right in this order under FlowLayout.
     */
    private void addButtons(Panel buttonPanel) {
        eventLogButton.addActionListener(new EventLogAction(this));
        buttonPanel.add(eventLogButton);
        connectionInfoButton.addActionListener(new ConnectionInfoAction(this));
        buttonPanel.add(connectionInfoButton);
        optionsButton.addActionListener(new OptionsAction(this));
        buttonPanel.add(optionsButton);
        quitButton.addActionListener(new QuitAction(this));
        buttonPanel.add(quitButton);
    }

    // Private.

    private Vector listeners = new Vector();
    private Button quitButton = new Button("Quit");
    private Button eventLogButton = new Button("Event Log");
    private Button connectionInfoButton = new Button("Connection Info");    
    private Button optionsButton = new Button("Options");    

}
