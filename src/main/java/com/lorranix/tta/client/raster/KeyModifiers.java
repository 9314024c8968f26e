/*
 * Default modifier handling: each mapping method returns the mask unchanged, and hasKeyLocation
 * checks by reflection whether KeyEvent offers getKeyLocation.
 */
package com.lorranix.tta.client.raster;

public class KeyModifiers {

    public KeyModifiers() {
    }

    public boolean hasKeyLocation() {
        // Any exception from the lookup, whether the class or the method is missing, yields false.
        try {
            Class keyEventClass = Class.forName("java.awt.event.KeyEvent");
            keyEventClass.getMethod("getKeyLocation", new Class[] { });
            return true;
        }
        catch (Exception ex) { }
        return false;
    }

    public int getModifiers(int modifiers) {
        return modifiers;
    }
    
    public int refreshModifiers(int modifiers) {
        return modifiers;
    }
    
    public int releaseModifiers(int modifiers) {
        return modifiers;
    }

}
