package com.lorranix.tta.client.font;

import java.awt.Color;

/**
 * The terminal's colour table: 8 normal colours (black, red, green, yellow, blue, magenta, cyan,
 * white) followed by their 8 bright forms. An index is drawn in one of three intensities: 0 dim,
 * 1 normal, 2 bright. Entries may be replaced by applet parameters or by the server.
 */
class ColorScheme {
  private static final int BASE_COLORS = 8;

  private Color[] colors;

  public ColorScheme() {
    colors = new Color[BASE_COLORS * 2];
    for (int i = 0; i < BASE_COLORS; i++) {
      int low = (i == 7) ? 0xc0 : 0x80;
      colors[i] = new Color((i & 1) != 0 ? low : 0, (i & 2) != 0 ? low : 0, (i & 4) != 0 ? low : 0);
      int high = (i == 0) ? 0x80 : 0xff;
      colors[i + BASE_COLORS] = new Color((i & 1) != 0 || i == 0 ? high : 0,
          (i & 2) != 0 || i == 0 ? high : 0, (i & 4) != 0 || i == 0 ? high : 0);
    }
  }

  public final int getColorCount() {
    return colors.length;
  }

  public final Color getColor(int index) {
    return colors[index % colors.length];
  }

  /**
   * A bright normal colour takes its bright entry; a dim one is darkened.
   */
  public final Color getColor(int index, int intensity) {
    index %= colors.length;
    if (intensity == 2 && index < BASE_COLORS) {
      return colors[index + BASE_COLORS];
    }
    if (intensity == 0) {
      return colors[index].darker();
    }
    return colors[index];
  }

  public final void setColor(int index, Color color) {
    if (index >= 0 && index < colors.length) {
      colors[index] = color;
    }
  }
}
