package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.platform.SystemClipboard;
import java.io.UnsupportedEncodingException;

/**
 * Joins the server's selections to the local clipboard. Text formats are exchanged as UTF-8
 * bytes; a local copy made while the session did not have the input is announced to the server
 * (takePending) the next time it gets the input.
 */
class ClipboardBridge {
  private static final String[] TEXT_FORMATS = { "UTF8_STRING", "STRING", "TEXT" };

  private SystemClipboard clipboard;
  private String lastText;

  ClipboardBridge() {
    clipboard = new SystemClipboard();
    lastText = clipboard.getText();
  }

  /**
   * Index of the first of the offered formats that holds text, or -1.
   */
  int indexOfFormat(String[] formats) {
    for (int k = 0; k < formats.length; k++) {
      for (int j = 0; j < TEXT_FORMATS.length; j++) {
        if (TEXT_FORMATS[j].equals(formats[k])) {
          return k;
        }
      }
    }
    return -1;
  }

  /**
   * The local clipboard in the given format, or null when it holds nothing of that kind.
   */
  byte[] getData(String format) {
    if (indexOfFormat(new String[] { format }) < 0) {
      return null;
    }
    String text = clipboard.getText();
    if (text == null) {
      return null;
    }
    lastText = text;
    try {
      return text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      return text.getBytes();
    }
  }

  /**
   * Data the server put in its selection under the given format name.
   */
  void setData(String format, byte[] data) {
    if (data == null || indexOfFormat(new String[] { format }) < 0) {
      return;
    }
    String text;
    try {
      text = new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      text = new String(data);
    }
    lastText = text;
    clipboard.setText(text);
  }

  /**
   * Whether the local clipboard holds text the server has not seen yet.
   */
  boolean hasPending() {
    String text = clipboard.getText();
    return text != null && !text.equals(lastText);
  }

  /**
   * The formats to announce for the local clipboard; it then counts as seen.
   */
  String[] takePending() {
    lastText = clipboard.getText();
    return new String[] { "STRING" };
  }

  void reset() {
    lastText = clipboard.getText();
  }
}
