package com.lorranix.tta.client.raster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The pixel stores of the display and their renderers, driven as XdeApplet drives them: a GC
 * (TileInfo) picks the renderer, which then draws the orders.
 */
class PixelStoreTest {

    /** Pixel (x, y) of a store, read through its FrameSource rows. */
    static int pixel(FrameSource s, int x, int y) {
        int stride = s.getHeight();
        if (s.getByteRows() != null) {
            byte[][] rows = s.getByteRows();
            int perBand = rows[0].length / stride;
            return rows[y / perBand][(y % perBand) * stride + x] & 0xff;
        }
        int[][] rows = s.getIntRows();
        int perBand = rows[0].length / stride;
        return rows[y / perBand][(y % perBand) * stride + x];
    }

    static int[] row(FrameSource s, int y, int width) {
        int[] r = new int[width];
        for (int x = 0; x < width; x++) {
            r[x] = pixel(s, x, y);
        }
        return r;
    }

    /** The six pixel stores, of the given size. */
    static FrameSource[] stores(int width, int height) {
        PlanarBitmap p8 = new PlanarBitmap();
        p8.allocate(width, height);
        RasterBitmap p16 = new RasterBitmap();
        p16.setSize(width, height);
        PixelBitmap p24 = new PixelBitmap();
        p24.allocate(width, height);
        return new FrameSource[] {p8, p16, p24, new PixelBuffer(width, height),
                                  new TiledBitmap(width, height), new TiledBitmap2(width, height)};
    }

    @Test
    void everyStoreFillsDrawsLinesAndCopiesWithTheDefaultFunction() {
        FrameSource[] stores = stores(8, 4);
        for (FrameSource s : stores) {
            String name = s.getClass().getSimpleName();
            TileInfo gc = new TileInfo();
            int c = s.getWidth() == 8 ? 5 : 0x1234;
            gc.foreground = c;
            FrameRenderer r = s.createRenderer(gc);
            r.fillRect(1, 1, 3, 2);
            r.drawSegment(0, 3, 7, 3);            // a line
            r.copyArea(1, 1, 3, 2, s, 5, 0);      // source first, then destination
            assertArrayEquals(new int[] {0, 0, 0, 0, 0, c, c, c}, row(s, 0, 8), name);
            assertArrayEquals(new int[] {0, c, c, c, 0, c, c, c}, row(s, 1, 8), name);
            assertArrayEquals(new int[] {0, c, c, c, 0, 0, 0, 0}, row(s, 2, 8), name);
            assertArrayEquals(new int[] {c, c, c, c, c, c, c, 0}, row(s, 3, 8), name);
        }
    }

    @Test
    void copyPlaneAlongTheSameRowsInEveryStore() {
        FrameSource[] stores = stores(8, 2);
        for (FrameSource s : stores) {
            String name = s.getClass().getSimpleName();
            int c = s.getWidth() == 8 ? 5 : 0x1234;
            TileInfo gc = new TileInfo();
            gc.foreground = c;
            FrameRenderer r = s.createRenderer(gc);
            r.fillRect(1, 0, 1, 2);
            r.copyPlane(0, 0, 3, 2, s, 2, 0, c);   // to the right
            assertArrayEquals(new int[] {0, c, 0, c, 0, 0, 0, 0}, row(s, 0, 8), name);
            assertArrayEquals(new int[] {0, c, 0, c, 0, 0, 0, 0}, row(s, 1, 8), name);
            r.copyPlane(1, 0, 3, 2, s, 0, 0, c);   // to the left
            assertArrayEquals(new int[] {c, 0, c, c, 0, 0, 0, 0}, row(s, 0, 8), name);
            assertArrayEquals(new int[] {c, 0, c, c, 0, 0, 0, 0}, row(s, 1, 8), name);
        }
    }

    @Test
    void imageEncodings() {
        PlanarBitmap b = new PlanarBitmap();
        b.allocate(8, 4);
        FrameRenderer r = b.createRenderer(new TileInfo());
        // 0: raw rows of width bytes
        r.drawBitmap(new byte[] {1, 2, 3, 4}, 0, 0, 0, 0, 2, 2, 4);
        assertArrayEquals(new int[] {1, 2, 0, 0, 0, 0, 0, 0}, row(b, 0, 8));
        assertArrayEquals(new int[] {3, 4, 0, 0, 0, 0, 0, 0}, row(b, 1, 8));
        // 1: runs per row, u16 header = group size << 12 | count: a literal pair, then 2 x 7
        byte[] rle = {2, 0, 8, 9, 2, 0x10, 7};
        r.drawBitmap(rle, 0, 1, 2, 0, 4, 1, rle.length);
        assertArrayEquals(new int[] {1, 2, 8, 9, 7, 7, 0, 0}, row(b, 0, 8));
        // 3: u16 prefix, then bottom-up rows of the store's width; 0x80|n copies n literal bytes
        byte[] lit = new byte[2 + 1 + 16];
        lit[2] = (byte) (0x80 | 16);
        for (int i = 0; i < 16; i++) {
            lit[3 + i] = (byte) (0x20 + i);
        }
        r.drawBitmap(lit, 0, 3, 0, 2, 8, 2, lit.length);
        assertArrayEquals(new int[] {0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d, 0x2e, 0x2f}, row(b, 2, 8));
        assertArrayEquals(new int[] {0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27}, row(b, 3, 8));
        // 4: 16x16 cells; 0xC0 brings both colours, cell code 0 fills with the second
        r.drawBitmap(new byte[] {(byte) 0xC0, 6, 7, 0}, 0, 4, 6, 1, 2, 2, 4);
        assertArrayEquals(new int[] {0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d, 6, 6}, row(b, 2, 8));
        assertArrayEquals(new int[] {3, 4, 0, 0, 0, 0, 6, 6}, row(b, 1, 8));
    }

    /** Pixel values as an image of the store's depth: 1, 2 or 3 little-endian bytes each. */
    static byte[] image(FrameSource s, int... values) {
        int n = s.getWidth() / 8;
        byte[] b = new byte[values.length * n];
        for (int i = 0; i < values.length; i++) {
            for (int k = 0; k < n; k++) {
                b[i * n + k] = (byte) (values[i] >> (8 * k));
            }
        }
        return b;
    }

    @Test
    void everyStoreDrawsImagesClippedAtTheEdgesAndGroupRuns() {
        FrameSource[] stores = stores(8, 4);
        for (FrameSource s : stores) {
            String name = s.getClass().getSimpleName();
            FrameRenderer r = s.createRenderer(new TileInfo());
            // raw rows of 4 at x 6 down to the bottom row: each row is cut to 2, and the next
            // row still starts at the next 4 pixels
            byte[] raw = image(s, 1, 2, 3, 4, 5, 6, 7, 8);
            r.drawBitmap(raw, 0, 0, 6, 2, 4, 2, raw.length);
            assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 1, 2}, row(s, 2, 8), name);
            assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 5, 6}, row(s, 3, 8), name);
            // runs: the group (7, 8) 3 times, then a literal pair
            byte[] group = image(s, 7, 8);
            byte[] pair = image(s, 9, 10);
            byte[] rle = new byte[4 + group.length + pair.length];
            rle[0] = 3;
            rle[1] = 0x20;
            System.arraycopy(group, 0, rle, 2, group.length);
            rle[2 + group.length] = 2;
            System.arraycopy(pair, 0, rle, 4 + group.length, pair.length);
            r.drawBitmap(rle, 0, 1, 0, 0, 8, 1, rle.length);
            assertArrayEquals(new int[] {7, 8, 7, 8, 7, 8, 9, 10}, row(s, 0, 8), name);
        }
    }

    @Test
    void stipplesRepeatAtTheirOwnWidth() {
        PlanarBitmap b = new PlanarBitmap();
        b.allocate(24, 2);
        Bitmap stipple = new Bitmap(16, 1);
        stipple.getPixels()[0] = (byte) 0xff;
        TileInfo gc = new TileInfo();
        gc.foreground = 5;
        gc.background = 9;
        gc.stipple = stipple;
        gc.fillStyle = 2;                                  // stippled: clear bits stay
        b.createRenderer(gc).fillRect(0, 0, 24, 1);
        gc.fillStyle = 3;                                  // opaque: clear bits take the background
        b.createRenderer(gc).fillRect(0, 1, 24, 1);
        for (int x = 0; x < 24; x++) {
            boolean set = (x % 16) < 8;
            assertEquals(set ? 5 : 0, pixel(b, x, 0), "x " + x);
            assertEquals(set ? 5 : 9, pixel(b, x, 1), "x " + x);
        }
    }

    @Test
    void tiledFillAppliesNandOnAllPlanes() {
        PlanarBitmap b = new PlanarBitmap();
        b.allocate(4, 1);
        PlanarBitmap tile = new PlanarBitmap();
        tile.allocate(2, 1);
        tile.getByteRows()[0][0] = 0x3c;
        tile.getByteRows()[0][1] = (byte) 0xff;
        TileInfo gc = new TileInfo();
        gc.foreground = 0x0f;
        b.createRenderer(gc).fillRect(0, 0, 4, 1);
        gc.tile = tile;
        gc.fillStyle = 1;                                  // tiled
        gc.function = 14;                                  // NAND: ~(tile & destination)
        b.createRenderer(gc).fillRect(0, 0, 4, 1);
        assertArrayEquals(new int[] {0xf3, 0xf0, 0xf3, 0xf0}, row(b, 0, 4));
    }

    @Test
    void everyStoreWrapsStipplesLeftOfTheirOrigin() {
        FrameSource[] stores = stores(24, 2);
        Bitmap stipple = new Bitmap(16, 1);
        stipple.getPixels()[0] = (byte) 0xff;
        for (FrameSource s : stores) {
            String name = s.getClass().getSimpleName();
            TileInfo gc = new TileInfo();
            gc.foreground = 5;
            gc.background = 9;
            gc.tileOriginX = 3;                              // the stipple origin is right of x 0..2
            gc.stipple = stipple;
            gc.fillStyle = 2;
            s.createRenderer(gc).fillRect(0, 0, 24, 1);
            gc.fillStyle = 3;
            s.createRenderer(gc).fillRect(0, 1, 24, 1);
            for (int x = 0; x < 24; x++) {
                boolean set = (x + 16 - 3) % 16 < 8;
                assertEquals(set ? 5 : 0, pixel(s, x, 0), name + " x " + x);
                assertEquals(set ? 5 : 9, pixel(s, x, 1), name + " x " + x);
            }
        }
    }
}
