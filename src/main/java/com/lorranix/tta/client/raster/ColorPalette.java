package com.lorranix.tta.client.raster;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;

/**
 * Holds the 256-entry palette used at depth 8 and a color model matching the configured depth.
 * reds, greens and blues are passed to the IndexColorModel built at depth 8.
 */
public final class ColorPalette
{
  // The maximum number of entries in a paletted device.
  private static final int PALETTE_SIZE = 256;

  // Cache the bpp of the system.
  private static int cachedPixelSize = -1;

  protected int depth = 24;

  // Represents the 256 available colors
  private byte reds[] = new byte [PALETTE_SIZE];
  private byte blues[] = new byte [PALETTE_SIZE];
  private byte greens[] = new byte [PALETTE_SIZE];
  private boolean assigned[] = new boolean [PALETTE_SIZE];
  private ColorModel colorModel;

  /**
   * depth is expected to be 8, 16 or 24. Any other value leaves colorModel null and makes getColor
   * return null.
   */
  public ColorPalette(int depth) {
    this.depth = depth;
    this.initColorModel();
  }

  public void finalize() {
    this.release();
  }

  /**
   * After this the arrays are null, so setColor, clearAssigned and getColor at depth 8 throw
   * NullPointerException.
   */
  public void release() {
    this.reds = null;
    this.blues = null;
    this.greens = null;
    this.assigned = null;
    this.colorModel = null;
  }

  /** Sets one of the color values of the AWT color palette.

    @param index the color palette index
    @param r the red component of the new color (0-255)
    @param g the green component of the new color (0-255)
    @param b the blue component of the new color (0-255)
    @return true if the entry was already assigned and the new color
                  differs from the current one, or false otherwise
  */
  public boolean setColor(int index, byte r, byte g, byte b) {
    // index must be 0-255; anything else throws ArrayIndexOutOfBoundsException. The first
    // assignment of an entry always reports false, whatever the color.
    boolean changed = true;

    if (!assigned[index]
      || ((reds[index] == r)
      && (greens[index] == g)
      && (blues[index] == b))) {

      // The entry was unassigned or the new color matches the current one.
      changed = false;
    }

    // The new color is stored and marked assigned in every case, so repeating the same call
    // returns false.
    reds[index] = r;
    greens[index] = g;
    blues[index] = b;
    assigned[index] = true;

    return changed;
  }

  /** Clears all the assigned flags.
    */
  public void clearAssigned() {
    for (int i = 0; i < PALETTE_SIZE; i++) {
      assigned[i] = false;
    }
  }

  public void initColorModel() {
    switch (depth) {
      case 8: {
        colorModel =
          new IndexColorModel(8, 256, reds, greens, blues);

        break;
      }
      case 16: {
        // 16-bit pixels: red in bits 11-15, green in bits 5-10, blue in bits 0-4.
        colorModel =
          new DirectColorModel(32, 0xf800, 0x07e0, 0x001f);

        break;
      }
      case 24: {
        // 24-bit pixels are 0xRRGGBB; the top byte is not part of any mask.
        colorModel =
          new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff);

        break;
      }
      default: {
        break;
      }
    }

    if (cachedPixelSize == -1) {
      cachedPixelSize = Toolkit.getDefaultToolkit()
        .getColorModel().getPixelSize();
    }
  }

  public Color getColor(int pixel) {
    Color color;

    switch (this.depth) {
      case 8: {
        // Palette bytes are signed, so each is converted to 0-255 before building the Color.
        color = new Color (ByteOps.toUnsigned(reds[pixel]),
          ByteOps.toUnsigned(greens[pixel]),
          ByteOps.toUnsigned(blues[pixel]));

        break;
      }
      case 16: {
        color = new Color(colorModel.getRGB(pixel));

        break;
      }
      case 24: {
        // The low 24 bits are read as 0xRRGGBB with alpha 255, e.g. 0x336699.
        color = new Color(pixel);

        break;
      }
      default: {
        color = null;
      }
    }

    return color;
  }

  public ColorModel getColorModel() {
    return colorModel;
  }

  /** Test if a color value is among the web-safe colors.
    *
    * @return true if the entry is web-safe. This means that
    *  each of its color components is a multiple of 51.
    *  Entries at a depth of 16 bits are never reported as web-safe.
    */
  public boolean isWebSafe(int index) {
    boolean webSafe = true;

    // The constructor has already set cachedPixelSize, so this tests the screen depth.
    if (cachedPixelSize > 8) {
      // There are more than 256 colors available on the device,
      // so all colors are treated as web-safe.
      return true;
    }

    switch (this.depth) {
    case 8: {
        // Each component must be one of the six levels 0, 51, 102, 153, 204 or 255.
        webSafe =
          (ByteOps.toUnsigned(reds[index]) % 51 == 0)
            && (ByteOps.toUnsigned(greens[index]) % 51 == 0)
                && (ByteOps.toUnsigned(blues[index]) % 51 == 0);

        break;
      }
      case 16: {
        if ((index & ((1 << 5) - 1)) % 51 != 0) {
          webSafe = false;
          break;
        }

        if (((index >> 5) & ((1 << 6) - 1)) % 51 != 0) {
          webSafe = false;
          break;
        }

        if (((index >> 11) & ((1 << 5) - 1)) % 51 != 0) {
          webSafe = false;
          break;
        }

        webSafe = false;
        break;
      }
      case 24: {
        // Tests the blue, green and red bytes in turn, e.g. 0x3366CC passes.
        if ((index & ((1 << 8) - 1)) % 51 != 0) {
          webSafe = false;
          break;
        }

        if (((index >> 8) & ((1 << 8) - 1)) % 51 != 0) {
          webSafe = false;
          break;
        }

        if (((index >> 16) & ((1 << 8) - 1)) % 51 != 0) {
          webSafe = false;
          break;
        }

        break;
      }
      default: {
        webSafe = false;
      }
    }

    return webSafe;
  }

  /**
   * These getters return the live arrays, so writes through them change the palette.
   */
  public byte [] getReds() {
    return reds;
  }

  public byte [] getGreens() {
    return greens;
  }

  public byte [] getBlues() {
    return blues;
  }

  /** The session's depth, as given at construction. */
  int getDepth() {
    return depth;
  }

  int getPixelSize() {
    if (cachedPixelSize == -1) {
      cachedPixelSize = Toolkit.getDefaultToolkit()
        .getColorModel().getPixelSize();
    }

    return cachedPixelSize;
  }
}
