package com.lorranix.tta.client.platform;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile that also reads lines of a file saved as Unicode (UTF-16, low byte first),
 * as regedit exports are on later Windows versions. The byte order mark at the start is skipped.
 */
public class UnicodeLineReader extends RandomAccessFile {

  public UnicodeLineReader(File file, String mode) throws IOException {
    super(file, mode);
  }

  public UnicodeLineReader(String name, String mode) throws IOException {
    super(name, mode);
  }

  /**
   * Reads the next line, without its end of line. Returns null at the end of the file.
   */
  public String readUnicodeLine() throws IOException {
    StringBuffer line = new StringBuffer();
    boolean read = false;
    while (true) {
      int low = read();
      if (low < 0) {
        break;
      }
      int high = read();
      if (high < 0) {
        break;
      }
      read = true;
      char c = (char) ((high << 8) | low);
      if (c == '\n') {
        break;
      }
      if (c == '\uFEFF' || c == '\r') {
        continue;
      }
      line.append(c);
    }
    if (!read) {
      return null;
    }
    return line.toString();
  }
}
