/*
 * Holds one character mapping: a source char, a flags value and its replacement char.
 */
package com.lorranix.tta.client.font;

public class CharMapEntry {
  public char sourceChar;
  public int flags;
  public char targetChar;
  public CharMapEntry(char sourceChar, int flags, char targetChar) {
    this.sourceChar = sourceChar;
    this.flags = flags;
    this.targetChar = targetChar;
  }
}
