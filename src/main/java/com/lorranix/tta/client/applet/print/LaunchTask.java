/*
 * A unit of launch work that is run by execute and reports its progress as text through getStatus.
 */
package com.lorranix.tta.client.applet.print;

public interface LaunchTask {
    void execute();
    String getStatus();
}
