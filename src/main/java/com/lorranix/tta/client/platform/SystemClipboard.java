/*
 * Implements Clipboard2 over the AWT system clipboard, reading and writing plain strings. The
 * available flag starts true and is cleared the first time the clipboard itself cannot be reached
 * or set in hasText, getText or setText. After that, those three return false, return null or do
 * nothing, without touching the clipboard again. A failure to convert the contents to a string
 * only makes that one call return false or null, and leaves the flag set.
 */
package com.lorranix.tta.client.platform;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

public class SystemClipboard implements Clipboard2 {
  protected StringSelection selection;
  protected boolean available = true;

  // *******************************************************************
  //  interface Clipboard2
  // *******************************************************************

  public boolean isAvailable() {
    return available;
  }

  public boolean hasText() {
    if (!available) return false;
    try {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      Transferable selection = clipboard.getContents(this);
      if (selection != null) {
        try
        {
          String tmp = (String)selection.getTransferData(DataFlavor.stringFlavor);
          return true;
        }
        catch (Exception ex)
        {
        }
      }
    }
    catch (Exception ex) {
      available = false;
    }
    return false;
  }

  public String getText() {
    if (!available) return null;
    try {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      Transferable selection = clipboard.getContents(this);
      if (selection != null) {
        try {
          return (String)selection.getTransferData(DataFlavor.stringFlavor);
        }
        catch (Exception ex) {
        }
      }
    }
    catch (Exception ex) {
      available = false;
    }
    return null;
  }

  public void setText(String data) {
    if (!available) return;
    try {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      selection = new StringSelection(data);
      // The same StringSelection is passed as both contents and owner, so it is the object told
      // when ownership is lost. It is also kept in the selection field.
      clipboard.setContents(selection, selection);
    }
    catch (Exception ex) {
      available = false;
    }
  }

  /**
   * Unlike the other methods, this ignores the available flag and never clears it. It returns null
   * when the clipboard is empty or cannot be reached.
   */
  public DataFlavor[] getFlavors() {
    try {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      Transferable selection = clipboard.getContents(this);
      DataFlavor[] flavors = null;
      if (selection != null) {
        flavors = selection.getTransferDataFlavors();
      }
      return flavors;
    }
    catch (Exception ex) {
      return null;
    }
  }
}
