package com.lorranix.tta.client.font;

public class CharMapping {
  public static final int size = 1;
  public static CharMapEntry[] mappings = {
      new CharMapEntry('\u008b', 0x0001, '\u20ac')
  };

  // Returns the mapped character, or 0 when there is no mapping.
  public static char mapChar(char sourceChar) {
    // The count comes from size, not mappings.length, so the two must be changed together.
    int len = CharMapping.size;
    char tc = (char) 0;
    // The loop has no early exit, so with duplicate source characters the last entry wins.
    for (int i = 0; i < len; i++) {
      if (mappings[i].sourceChar == sourceChar) {
	tc = mappings[i].targetChar;
      }
    }
    return tc;
  }
}
