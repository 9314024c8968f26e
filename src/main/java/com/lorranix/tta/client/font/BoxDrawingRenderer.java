/*
 * Draws the box-drawing codes 179 to 223 straight onto the Graphics with one-pixel lines and
 * filled rectangles, sized from the cell bounds passed in. GlyphRenderer.paintCell fills the
 * background, sets the text colour and then calls drawGlyph, which this class overrides.
 * GlyphRenderer.drawGlyphs also reaches it once per character. Codes outside the range, and any
 * call with option bits, are handed to the base drawGlyph, which draws from the glyph cache. The
 * class keeps no state of its own beyond what GlyphRenderer holds.
 */
package com.lorranix.tta.client.font;

import java.awt.Graphics;

// Draws the box-drawing and block characters 179..223 with lines and rectangles.
class BoxDrawingRenderer extends GlyphRenderer {

  /**
   * The canvas goes to GlyphRenderer, which uses it for the background and text colours and as the
   * image observer.
   */
  public BoxDrawingRenderer(TerminalCanvas aTerminalCanvas) {
    super(aTerminalCanvas);
  }

  /**
   * Codes 179 to 223 with no option bits are drawn in the current colour as one-pixel lines and
   * filled rectangles, so they fit any cell size. Other codes and all double-size draws go to the
   * cached images.
   */
  protected void drawGlyph(Graphics g, char c, int x, int y, int width, int height, CellStyle aStyle, byte options) {
    // Any nonzero options byte, such as a double-width or top-half flag, takes the cached-image
    // path even for a code in range. So the drawing below only ever runs at single size.
    if ((c < 179) || (c > 223) || (options != 0)) {
      // The base method ignores width and height and uses cellWidth and cellHeight instead. With
      // options 0 and no cached entry for c, it draws nothing.
      super.drawGlyph(g, c, x, y, width, height, aStyle, options);
    } else {
      // x2 is one past the right edge, so lines that touch the right side reach into the first
      // column of the next cell. y2 is the last row of the cell.
      int x2 = x + width;
      int y2 = y + height - 1;
      // Width 8 and height 16 give xh = x + 4 and yh = y + 8.
      int xh = x + width / 2;
      int yh = y + height / 2;
      // Each case draws only the strokes, in whatever colour is already set on g. The background
      // must already be filled by the caller, as paintCell does.
      switch (c) {
        // With width 8 and height 16 at the origin, this is one vertical line at column 4 from row
        // 0 to row 15.
        case 179:
          g.drawLine(xh, y, xh, y2);
          break;
        case 180:
          g.drawLine(xh, y, xh, y2);
          g.drawLine(x, yh, xh, yh);
          break;
        // Double strokes sit one pixel either side of the centre line and leave the centre pixel
        // empty. In a cell under 3 pixels wide or high, one stroke falls outside the cell.
        case 181:
          g.drawLine(xh, y, xh, y2);
          g.drawLine(x, yh - 1, xh, yh - 1);
          g.drawLine(x, yh + 1, xh, yh + 1);
          break;
        case 182:
          g.drawLine(xh - 1, y, xh - 1, y2);
          g.drawLine(xh + 1, y, xh + 1, y2);
          g.drawLine(x, yh, xh - 1, yh);
          break;
        // The verticals start at yh, so the horizontal on row yh joins both of them. It runs to xh
        // + 1 to reach the right stroke.
        case 183:
          g.drawLine(xh - 1, yh, xh - 1, y2);
          g.drawLine(xh + 1, yh, xh + 1, y2);
          g.drawLine(x, yh, xh + 1, yh);
          break;
        case 184:
          g.drawLine(xh, yh - 1, xh, y2);
          g.drawLine(x, yh - 1, xh, yh - 1);
          g.drawLine(x, yh + 1, xh, yh + 1);
          break;
        case 185:
          g.drawLine(xh + 1, y, xh + 1, y2);
          g.drawLine(x, yh - 1, xh - 1, yh - 1);
          g.drawLine(x, yh + 1, xh - 1, yh + 1);
          g.drawLine(xh - 1, y, xh - 1, yh);
          g.drawLine(xh - 1, yh + 1, xh - 1, y2);
          break;
        case 186:
          g.drawLine(xh - 1, y, xh - 1, y2);
          g.drawLine(xh + 1, y, xh + 1, y2);
          break;
        case 187:
          g.drawLine(xh + 1, yh - 1, xh + 1, y2);
          g.drawLine(x, yh - 1, xh + 1, yh - 1);
          g.drawLine(x, yh + 1, xh - 1, yh + 1);
          g.drawLine(xh - 1, yh + 1, xh - 1, y2);
          break;
        case 188:
          g.drawLine(xh + 1, y, xh + 1, yh + 1);
          g.drawLine(x, yh - 1, xh - 1, yh - 1);
          g.drawLine(x, yh + 1, xh + 2, yh + 1);
          g.drawLine(xh - 1, y, xh - 1, yh);
          break;
        case 189:
          g.drawLine(xh - 1, y, xh - 1, yh);
          g.drawLine(xh + 1, y, xh + 1, yh);
          g.drawLine(x, yh, xh + 2, yh);
          break;
        case 190:
          g.drawLine(xh, y, xh, yh + 1);
          g.drawLine(x, yh - 1, xh, yh - 1);
          g.drawLine(x, yh + 1, xh + 1, yh + 1);
          break;
        // The two strokes of this corner share the pixel (xh, yh), so the corner has no gap.
        case 191:
          g.drawLine(x, yh, xh, yh);
          g.drawLine(xh, yh, xh, y2);
          break;
        case 192:
          g.drawLine(xh, y, xh, yh);
          // For width 8 at x 0, this arm covers columns 4 to 8, nine pixels.
          g.drawLine(xh, yh, x2, yh);
          break;
        case 193:
          g.drawLine(xh, y, xh, yh);
          g.drawLine(x, yh, x2, yh);
          break;
        case 194:
          g.drawLine(xh, yh, xh, y2);
          g.drawLine(x, yh, x2, yh);
          break;
        case 195:
          g.drawLine(xh, y, xh, y2);
          g.drawLine(xh, yh, x2, yh);
          break;
        case 196:
          g.drawLine(x, yh, x2, yh);
          break;
        case 197:
          g.drawLine(xh, y, xh, y2);
          g.drawLine(x, yh, x2, yh);
          break;
        case 198:
          g.drawLine(xh, y, xh, y2);
          // The endpoints are given right to left. drawLine sets the same pixels in either order.
          g.drawLine(x2, yh - 1, xh, yh - 1);
          g.drawLine(x2, yh + 1, xh, yh + 1);
          break;
        case 199:
          g.drawLine(xh - 1, y, xh - 1, y2);
          g.drawLine(xh + 1, y, xh + 1, y2);
          g.drawLine(x2, yh, xh + 1, yh);
          break;
        case 200:
          g.drawLine(xh - 1, y, xh - 1, yh + 1);
          g.drawLine(xh + 1, yh - 1, x2, yh - 1);
          g.drawLine(xh - 1, yh + 1, x2, yh + 1);
          g.drawLine(xh + 1, y, xh + 1, yh);
          break;
        // The outer stroke turns at (xh - 1, yh - 1) and the inner one at (xh + 1, yh + 1). Width
        // 8 and height 16 put these corners at (3, 7) and (5, 9).
        case 201:
          g.drawLine(xh - 1, yh - 1, xh - 1, y2);
          g.drawLine(xh - 1, yh - 1, x2, yh - 1);
          g.drawLine(xh + 1, yh + 1, x2, yh + 1);
          g.drawLine(xh + 1, yh + 1, xh + 1, y2);
          break;
        case 202:
          g.drawLine(xh - 1, y, xh - 1, yh);
          g.drawLine(xh + 1, yh - 1, x2, yh - 1);
          g.drawLine(x, yh + 1, x2, yh + 1);
          g.drawLine(xh + 1, y, xh + 1, yh);
          g.drawLine(x, yh - 1, xh - 1, yh - 1);
          break;
        case 203:
          g.drawLine(x, yh - 1, x2, yh - 1);
          g.drawLine(xh - 1, yh + 1, xh - 1, y2);
          g.drawLine(xh + 1, yh + 1, x2, yh + 1);
          g.drawLine(xh + 1, yh + 1, xh + 1, y2);
          g.drawLine(x, yh + 1, xh - 1, yh + 1);
          break;
        case 204:
          g.drawLine(xh - 1, y, xh - 1, y2);
          g.drawLine(xh + 1, yh - 1, x2, yh - 1);
          g.drawLine(xh + 1, yh + 1, x2, yh + 1);
          g.drawLine(xh + 1, y, xh + 1, yh);
          g.drawLine(xh + 1, yh + 1, xh + 1, y2);
          break;
        case 205:
          g.drawLine(x, yh - 1, x2, yh - 1);
          g.drawLine(x, yh + 1, x2, yh + 1);
          break;
        // Eight strokes form four L shapes, one in each quadrant, so the double lines cross
        // without touching the centre pixel.
        case 206:
          g.drawLine(xh - 1, y, xh - 1, yh);
          g.drawLine(xh + 1, yh - 1, x2, yh - 1);
          g.drawLine(xh + 1, y, xh + 1, yh);
          g.drawLine(x, yh - 1, xh - 1, yh - 1);
          g.drawLine(xh - 1, yh + 1, xh - 1, y2);
          g.drawLine(xh + 1, yh + 1, x2, yh + 1);
          g.drawLine(xh + 1, yh + 1, xh + 1, y2);
          g.drawLine(x, yh + 1, xh - 1, yh + 1);
          break;
        case 207:
          g.drawLine(xh, y, xh, yh - 1);
          g.drawLine(x, yh - 1, x2, yh - 1);
          g.drawLine(x, yh + 1, x2, yh + 1);
          break;
        case 208:
          g.drawLine(xh - 1, y, xh - 1, yh);
          g.drawLine(xh + 1, y, xh + 1, yh);
          g.drawLine(x, yh, x2, yh);
          break;
        case 209:
          g.drawLine(xh, yh + 1, xh, y2);
          g.drawLine(x, yh - 1, x2, yh - 1);
          g.drawLine(x, yh + 1, x2, yh + 1);
          break;
        case 210:
          g.drawLine(xh - 1, yh, xh - 1, y2);
          g.drawLine(xh + 1, yh, xh + 1, y2);
          g.drawLine(x, yh, x2, yh);
          break;
        case 211:
          g.drawLine(xh - 1, y, xh - 1, yh);
          g.drawLine(xh + 1, y, xh + 1, yh);
          g.drawLine(xh - 1, yh, x2, yh);
          break;
        case 212:
          g.drawLine(xh, y, xh, yh + 1);
          g.drawLine(xh, yh - 1, x2, yh - 1);
          g.drawLine(xh, yh + 1, x2, yh + 1);
          break;
        case 213:
          g.drawLine(xh, yh - 1, xh, y2);
          g.drawLine(xh, yh - 1, x2, yh - 1);
          g.drawLine(xh, yh + 1, x2, yh + 1);
          break;
        case 214:
          g.drawLine(xh - 1, yh, xh - 1, y2);
          g.drawLine(xh + 1, yh, xh + 1, y2);
          g.drawLine(x2, yh, xh - 1, yh);
          break;
        case 215:
          g.drawLine(xh - 1, y, xh - 1, y2);
          g.drawLine(xh + 1, y, xh + 1, y2);
          g.drawLine(x, yh, x2, yh);
          break;
        case 216:
          g.drawLine(xh, y, xh, y2);
          g.drawLine(x, yh - 1, x2, yh - 1);
          g.drawLine(x, yh + 1, x2, yh + 1);
          break;
        case 217:
          g.drawLine(x, yh, xh, yh);
          g.drawLine(xh, y, xh, yh + 1);
          break;
        case 218:
          g.drawLine(xh, yh, x2, yh);
          g.drawLine(xh, yh, xh, y2);
          break;
        case 219:
          // Fills the whole cell.
          g.fillRect(x, y, width, height);
          break;
        case 220:
          // Starts at the centre row; height 16 fills rows 8 to 15.
          g.fillRect(x, yh, width, height - height / 2);
          break;
        case 221:
          // The width here is width / 2, which equals xh - x. This left half therefore meets the
          // right half of case 222 with no gap or overlap.
          g.fillRect(x, y, width / 2, height);
          break;
        case 222:
          // The right half takes x2 - xh, so odd widths still add up. Width 9 gives 4 pixels to
          // the left half and 5 to the right.
          g.fillRect(xh, y, x2 - xh, height);
          break;
        // The last case needs no break. With height 17 this fills 8 rows, while case 220 fills the
        // other 9 from yh, so the two halves cover the cell exactly.
        case 223:
          // Height 16 fills rows 0 to 7.
          g.fillRect(x, y, width, height / 2);
      }
    }
  }
}
