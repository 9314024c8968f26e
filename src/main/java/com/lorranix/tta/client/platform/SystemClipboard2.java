/*
 * Reads and writes text on the system clipboard after asking the Netscape PrivilegeManager for
 * clipboard access. The constructor makes one request and records in available whether it worked.
 * Each operation returns at once with false, null or nothing when that flag is false. Otherwise it
 * asks for the privilege again before touching the clipboard, and gives the same empty result if
 * that request fails.
 */
package com.lorranix.tta.client.platform;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import netscape.security.PrivilegeManager;

/**
 * The system clipboard.  Access is requested through the Netscape PrivilegeManager.
 */
public class SystemClipboard2 implements Clipboard2 {
    protected StringSelection pendingSelection;
    /**
     * Set only by the constructor; while false, every operation does nothing.
     */
    protected boolean available = false;

    /** Constructor */
    public SystemClipboard2() {
        try {
            PrivilegeManager.enablePrivilege("UniversalSystemClipboardAccess");
            available = true;
        }
        catch (Exception e) {
        }
    }

    /** Is the clipboard available for use? */
    public boolean isAvailable() {
        return available;
    }

    /** Does the clipboard contain text? */
    public boolean hasText() {
        if (!available) return false;

        try {
            PrivilegeManager.enablePrivilege("UniversalSystemClipboardAccess");
        }
        catch (Exception e) {
            return false;
        }

        Clipboard sc = Toolkit.getDefaultToolkit().getSystemClipboard();
        // hasText tests by fetching the string flavor and discarding it, so any failure to convert
        // counts as no text.
        Transferable contents = sc.getContents(this);

        if (contents != null) {
            try {
                String transferData = (String) contents.getTransferData(DataFlavor.stringFlavor);
                return true;
            }
            catch (Exception e) {
            }
        }

        return false;
    }

    /** Retrieves text from the clipboard, if there is any */
    public String getText() {
        String text = null;
        if (!available) return text;
        
        try {
            PrivilegeManager.enablePrivilege("UniversalSystemClipboardAccess");
        }
        catch (Exception e) {
            return text;
        }
        
        Clipboard sc = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = sc.getContents(this);
        if (contents != null) {
            try {
                // Contents that cannot be read as a string leave text null.
                text = (String) contents.getTransferData(DataFlavor.stringFlavor);
            }
            catch (Exception e) {
            }
        }
        return text;
    }

    /** Stores text in the clipboard */
    public void setText(String text) {
        if (!available) return;

        try {
            PrivilegeManager.enablePrivilege("UniversalSystemClipboardAccess");
        }
        catch (Exception e) {
            return;
        }

        Clipboard sc = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection is kept in a field and passed as both the contents and the owner of the
        // clipboard.
        pendingSelection = new StringSelection(text);
        sc.setContents(pendingSelection, pendingSelection);
    }
    
    /**
     * Returns the data flavors of the clipboard contents.
     */
    public DataFlavor[] getFlavors() {
    	// Returns null when unavailable, when the privilege is denied, on any clipboard exception,
    	// or when the clipboard has no contents.
    	if (!available) return null;
    	
    	DataFlavor[] flavors = null;
    	try {
    		PrivilegeManager.enablePrivilege("UniversalSystemClipboardAccess");
    	} catch (Exception e) {
    		return null;
    	}
    	
    	try {
    		Clipboard sc = Toolkit.getDefaultToolkit().getSystemClipboard();
    		Transferable contents = sc.getContents(this);
    		if (contents != null) {
    			flavors = contents.getTransferDataFlavors();
    		}
    	} catch (Exception e) {
    		return null;
    	}
    	return flavors;
    }
}
