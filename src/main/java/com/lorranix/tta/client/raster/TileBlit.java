/*
 * Tiles a full-colour pattern of int pixels across the bands of a TiledBitmap, starting at the
 * phase callRowPhase gives for (x, y). With an all-ones planeMask and rasterOp 3, rows are copied
 * straight from patternSource. Each row is split into a partial first repeat, whole repeats handed
 * to copyRuns and a partial last repeat, and band rows past sourceHeight are copied from rows
 * already filled in that band. Other ops go row by row through callBlitPattern, and any other
 * planeMask goes through callFillPattern. The pattern row advances once per destination row.
 */
package com.lorranix.tta.client.raster;

class TileBlit extends BitmapPainter3 {
  private TiledBitmap target;

  /**
   * Covers width pixels on each row of the prepared bands, and bands after the first start at
   * offset x.
   */
  public void fillRect(int x, int y, int width, int layer) {
    int currentSourceRow;
    int currentSourceColumn;
    int currentTileHeight;
    int i;
    int j;
    int k;
    int[] pitchSource;
    int[] destOffset = new int[1];
    int[] sourceRelColumn = new int[1];
    int[] sourceRelRow = new int[1];
    int rowDest;

    // Find corresponding pixel in the clipped rectangle
    TiledBitmap.callRowPhase(target, x, y, sourceRelColumn, sourceRelRow);
    currentSourceColumn = sourceRelColumn[0];
    currentSourceRow = sourceRelRow[0];

    destOffset[0] = target.locate(x, y, layer);

    // An all-ones planeMask takes the direct paths. Any other mask goes through fillRunsOf, one row
    // at a time.
    if (target.planeMask == ~0) {
      switch (target.rasterOp) {
        case 3:
          int copyableLeft = 0;
          int copyableRuns = 0;
          int copyableRight = 0;
          int copyableWidth;
          int[][] source;

          // Split each row into a left fringe, whole pattern runs and a right fringe.
          copyableLeft = target.sourceWidth - currentSourceColumn;
          // Phase 0 has no partial fringe, so the row starts with whole runs.
          if (copyableLeft == target.sourceWidth) {
            copyableLeft = 0;
          }
          // A span narrower than the left fringe is copied in one piece, with no runs or right
          // fringe. For example, phase 3 of 8 with width 4 copies 4 pixels.
          if (copyableLeft > width) {
            copyableLeft = width;
          } else {
            copyableRight = (width - copyableLeft) % target.sourceWidth;
            copyableRuns = (width - copyableLeft - copyableRight) / target.sourceWidth;
          }
          // copyableWidth is where the right fringe starts, 13 in the example above.
          copyableWidth = copyableLeft + copyableRuns * target.sourceWidth;

          source = target.patternSource.getIntRows();

          // A single array holds every pattern row, so a row starts at row * sourceWidth.
          if (target.sourceBandCount == 1) {
            for (i = target.firstBand; i <= target.lastBand; i++) {
              currentTileHeight = target.spanRows[i];
              pitchSource = target.tiles[i];

              // Copy scanlines for current band
              for (j = 0, rowDest = destOffset[0]; j < currentTileHeight;
                  j++, rowDest += target.stride) {
                // Only the first sourceHeight rows of a band read the source.
                if (j < target.sourceHeight) {
                  k = currentSourceRow * target.sourceWidth;

                  // Copy left fringe.
                  if (copyableLeft > 0) {
                    System.arraycopy(source[0], k + currentSourceColumn, pitchSource, rowDest,
                        copyableLeft);
                  }

                  // Copy central part.
                  if (copyableRuns > 0) {
                    target.copyRuns(pitchSource, rowDest + copyableLeft, source[0], k,
                        target.sourceWidth, copyableRuns);
                  }

                  // Copy right fringe.
                  if (copyableRight > 0) {
                    System.arraycopy(source[0], k, pitchSource, rowDest + copyableWidth,
                        copyableRight);
                  }
                } else {
                  // Copy from an already filled scanline within the current
                  // band.
                  System.arraycopy(pitchSource, destOffset[0] + (j % target.sourceHeight) * target.stride, pitchSource, rowDest, width);
                }
                currentSourceRow++;

                // Bring back currentSourceRow within the unclipped pattern if
                // needed.
                if (currentSourceRow == target.sourceHeight) {
                  currentSourceRow = 0;
                }
              }
              destOffset[0] = x;
            }
            break; // switch
          } else {
            // Here pattern rows are split over arrays of sourceBandsPerRow rows each. Row 37 with
            // 16 per array is array 2, local row 37 - 32 = 5.
            int currentBand = currentSourceRow / target.sourceBandsPerRow;
            for (i = target.firstBand; i <= target.lastBand; i++) {
              currentTileHeight = target.spanRows[i];
              pitchSource = target.tiles[i];

              // Copy scanlines for current band
              for (j = 0, rowDest = destOffset[0]; j < currentTileHeight;
                  j++, rowDest += target.stride) {
                if (j < target.sourceHeight) {
                  k = (currentSourceRow - currentBand * target.sourceBandsPerRow)
                      * target.sourceWidth;

                  // Copy left fringe.
                  if (copyableLeft > 0) {
                    System.arraycopy(source[currentBand], k + currentSourceColumn, pitchSource,
                        rowDest, copyableLeft);
                  }

                  // Copy central part.
                  if (copyableRuns > 0) {
                    target.copyRuns(pitchSource, rowDest + copyableLeft, source[currentBand], k,
                        target.sourceWidth, copyableRuns);
                  }

                  // Copy right fringe.
                  if (copyableRight > 0) {
                    System.arraycopy(source[currentBand], k, pitchSource, rowDest + copyableWidth,
                        copyableRight);
                  }
                } else {
                  // Copy from an already filled scanline within the current
                  // band.
                  System.arraycopy(pitchSource, destOffset[0] + (j % target.sourceHeight) * target.stride, pitchSource, rowDest, width);
                }
                currentSourceRow++;

                // Bring back currentSourceRow within the unclipped pattern if
                // needed.
                if (currentSourceRow == target.sourceHeight) {
                  currentSourceRow = 0;
                  // Wrapping to row 0 also returns to the first source array.
                  currentBand = 0;
                } else {
                  currentBand = currentSourceRow / target.sourceBandsPerRow;
                }
              }
              destOffset[0] = x;
            }
          }
          break;

        default:
          // Other raster ops are left to callBlitPattern one destination row at a time, with the
          // same row phase and wrap.
          for (i = target.firstBand; i <= target.lastBand; i++) {
            currentTileHeight = target.spanRows[i];
            pitchSource = target.tiles[i];

            // Blit scanlines for current band
            for (j = 0; j < currentTileHeight; j++) {
              TiledBitmap.callBlitPattern(target, pitchSource, destOffset[0], width, currentSourceColumn,
                  currentSourceRow, target.rasterOp);
              currentSourceRow++;

              if (currentSourceRow == target.sourceHeight) {
                currentSourceRow = 0;
              }
              destOffset[0] += target.stride;
            }
            destOffset[0] = x;
          }
          break;
      }
    } else {
      // A planeMask other than all ones sends every row, whatever the raster op, through
      // callFillPattern.
      for (i = target.firstBand; i <= target.lastBand; i++) {
        currentTileHeight = target.spanRows[i];
        pitchSource = target.tiles[i];

        // fill scanlines for the current band.
        for (j = 0; j < currentTileHeight; j++) {
          TiledBitmap.callFillPattern(target, pitchSource, destOffset[0], width, currentSourceColumn,
              currentSourceRow, target.rasterOp);
          currentSourceRow++;

          if (currentSourceRow == target.sourceHeight) {
            currentSourceRow = 0;
          }
          destOffset[0] += target.stride;
        }
        destOffset[0] = x;
      }
    }
  }

  /**
   * Passes the bitmap to the superclass and keeps it for fillRect.
   */
  TileBlit(TiledBitmap target) {
    super(target);
    this.target = target;
  }
}
