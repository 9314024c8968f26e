/*
 * Draws text straight from the font with Graphics.drawChars, adding baseline to the cell's top y
 * to get the text y; any glyph option falls back to GlyphRenderer's image drawing.
 */
package com.lorranix.tta.client.font;

import java.awt.Graphics;

class PlainTextRenderer extends GlyphRenderer {

  public PlainTextRenderer(TerminalCanvas aTerminalCanvas) {
    super(aTerminalCanvas);
  }

  protected void drawGlyph(Graphics g, char c, int x, int y, int width, int height, CellStyle aStyle, byte options) {
    if (options != 0) {
      super.drawGlyph(g, c, x, y, width, height, aStyle, options);
    } else {
      char[] charArray = new char[1];
      charArray[0] = c;
      g.drawChars(charArray, 0, 1, x, y + baseline);
    }
  }

  public void drawGlyphs(Graphics g, char[] newCharArray, int startIndex, int length, int x, int y, CellStyle aStyle, byte options) {
    // A single drawChars call uses the font's own advances, which match cell columns only for a
    // monospaced font.
    if ((options != 0) || (!monospaced)) {
      super.drawGlyphs(g, newCharArray, startIndex, length, x, y, aStyle, options);
    } else {
      g.drawChars(newCharArray, startIndex, length, x, y + baseline);
    }
  }
}
