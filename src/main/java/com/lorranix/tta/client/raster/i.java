/*
 * Refines AWT modifier masks on Windows by polling the async key state. When CTRL, SHIFT or ALT is
 * set and the matching right-hand key is down, that mask is swapped for a right-side flag. Only
 * the first of the three present is examined, in that order. refreshModifiers records its result
 * in lastModifiers, and releaseModifiers maps from that record instead of polling.
 */
package com.lorranix.tta.client.raster;

import com.ms.win32.User32;

import java.awt.event.InputEvent;

/**
 * Tells right-hand modifier keys apart using the Win32 key state.
 * Loaded by name from {@link KeyModifiersFactory}.
 */
public class i extends KeyModifiers {

    private int lastModifiers;

    public i() {
    }

    public boolean hasKeyLocation() {
        return true;
    }

    public int getModifiers(int modifiers) {
        int vk = 0;

        if ((modifiers & InputEvent.CTRL_MASK) != 0) {
            // VK_RCONTROL
            vk = User32.GetAsyncKeyState(163);
            // Bit 0x8000 of GetAsyncKeyState is set while the key is down. For example, CTRL_MASK
            // plus SHIFT_MASK (2|1) with right control down becomes 0x101, and shift is not
            // examined.
            if ((vk & 0x8000) != 0) {
                // right control flag
                modifiers = (modifiers & ~InputEvent.CTRL_MASK) | 
                    0x100;
            }
        }
        else if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
            // VK_RSHIFT
            vk = User32.GetAsyncKeyState(161);
            if ((vk & 0x8000) != 0) {
                // right shift flag
                modifiers = (modifiers & ~InputEvent.SHIFT_MASK) | 
                    0x80;
            }
        }
        else if ((modifiers & InputEvent.ALT_MASK) != 0) {
            // VK_RMENU
            vk = User32.GetAsyncKeyState(165);
            if ((vk & 0x8000) != 0) {
                // right alt flag
                modifiers = (modifiers & ~InputEvent.ALT_MASK) | 
                    0x200;
            }
        }

        return modifiers;
    }

    public int refreshModifiers(int modifiers) {
        lastModifiers = getModifiers(modifiers);
        return lastModifiers;
    }

    public int releaseModifiers(int modifiers) {

        if ((modifiers & InputEvent.CTRL_MASK) != 0) {
            if ((lastModifiers & 0x100) != 0) {
                modifiers = (modifiers & ~InputEvent.CTRL_MASK) | 
                    0x100;
            }
        }
        else if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
            if ((lastModifiers & 0x80) != 0) {
                modifiers = (modifiers & ~InputEvent.SHIFT_MASK) | 
                    0x80;
            }
        }
        else if ((modifiers & InputEvent.ALT_MASK) != 0) {
            if ((lastModifiers & 0x200) != 0) {
                modifiers = (modifiers & ~InputEvent.ALT_MASK) | 
                    0x200;
            }
        }

        // Forgets the right-side flags this release reported. For example, lastModifiers 0x101
        // released as 0x100 leaves 0x1, so a later CTRL release is no longer mapped to the right
        // key.
        lastModifiers &= ~modifiers;

        return modifiers;
    }

}
