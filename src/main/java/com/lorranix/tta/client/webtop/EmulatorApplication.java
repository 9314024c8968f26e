/*
 * Marks emulator applications, which getPlacement sends to the emulated placement rule.
 */
package com.lorranix.tta.client.webtop;

import java.util.Hashtable;

public class EmulatorApplication extends Application {
    protected EmulatorApplication(Hashtable props) {
        super(props);
    }
}
