/*
 * Overrides drawGlyph to draw codes 33 to 37 as a single horizontal line in the current colour
 * when no options are set, and passes every other case on to GlyphRenderer's cached images.
 */
package com.lorranix.tta.client.font;

import java.awt.Graphics;

// Draws the characters '!' to '%' as horizontal lines at different heights of the cell.
class HorizontalLineRenderer extends GlyphRenderer {
  public HorizontalLineRenderer(TerminalCanvas aTerminalCanvas) {
    super(aTerminalCanvas);
  }

  protected void drawGlyph(Graphics g, char c, int x, int y, int width, int height, CellStyle aStyle, byte options) {
    if ((c < 33) || (c > 37) || (options != 0)) {
      super.drawGlyph(g, c, x, y, width, height, aStyle, options);
    } else {
      int x2 = x + width;
      // Example with height 16 starting at y: codes 33 to 37 draw at y+8, y, y+4, y+12 and y+15,
      // each spanning x to x+width.
      switch (c) {
        case 33: {
          int yh = y + height / 2;
          g.drawLine(x, yh, x2, yh);
          break;
        }
        case 34: {
          g.drawLine(x, y, x2, y);
          break;
        }
        case 35: {
          int yh = y + height / 4;
          g.drawLine(x, yh, x2, yh);
          break;
        }
        case 36: {
          int yh = y + 3 * height / 4;
          g.drawLine(x, yh, x2, yh);
          break;
        }
        case 37: {
          int yh = y + height - 1;
          g.drawLine(x, yh, x2, yh);
          break;
        }
      }
    }
  }
}
