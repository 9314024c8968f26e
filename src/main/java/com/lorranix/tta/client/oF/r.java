package com.lorranix.tta.client.oF;

import com.ms.win32.User32;
import com.lorranix.tta.client.raster.KeyMapper;

// Loaded by name from KeyMapperFactory; the class name must stay as it is.
public class r extends KeyMapper {
  private int lastKey;

  public r() {
  }

  public char mapKey(int virtualKey, boolean isShiftDown) {
      char result = (char) 0;
      byte[] aby = new byte[256];
      byte[] aby3 = new byte[256];

  try {
      int j = User32.MapVirtualKey(virtualKey, 2);
      if ((j & (1 << 31)) != 0) {
          return result;
      } // end of if ((j&(1<<31))!=0)

      User32.GetKeyboardState(aby3);

      // 16 is the Windows virtual key code of the shift key
      if (isShiftDown) aby[16] |= 0x80;

      User32.SetKeyboardState(aby);

      int vk = User32.MapVirtualKey(virtualKey, 0);
      short[] s = new short[2];
      int n = User32.ToAscii(virtualKey, vk, aby, s, 0);

      if (n == 1) {
          result = (char) (s[0]);
      }
      User32.SetKeyboardState(aby3);

  } catch (Throwable t) {
    System.out.println("keyAscii: caught execption " + t);
  }
  return result;
  }
}
