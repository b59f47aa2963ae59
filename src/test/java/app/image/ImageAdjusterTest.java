package app.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;

import org.junit.jupiter.api.Test;

import ji.adjustment.AdjustmentParams;

/**
 * ImageAdjuster lays a bilevel overlay ("geometry") over an 8-bit page ("colors"): where the
 * overlay is set the page takes the palette entry nearest the overlay's colour (black).
 */
public class ImageAdjusterTest {

    private static ImageBuffer page(int w, int h) {
        ImageBuffer page = new ImageBuffer(w, h, 8);
        byte[] b = page.getPixelBytes();
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (100 + i);
        }
        return page;
    }

    private static ImageBuffer overlay(int w, int h) {
        ImageBuffer mask = new ImageBuffer(w, h, 1);
        // first row: half black
        mask.setRunRow(0, new int[] {0, w / 2}, 2);
        return mask;
    }

    @Test
    void overlayIsMergedIntoThePage() throws Exception {
        int w = 8, h = 3;
        ImageBuffer original = page(w, h), mask = overlay(w, h), target = new ImageBuffer();
        AdjustmentParams params = new AdjustmentParams();
        assertTrue(ImageAdjuster.applyAdjustment(new Canvas(), target, original, mask, null, null, params, 0, null, false));
        assertEquals(w, target.width);
        byte[] got = target.getPixelBytes();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int want = y == 0 && x < w / 2 ? 0 : 100 + y * w + x;
                assertEquals(want, got[y * w + x] & 0xff, "pixel " + x + "," + y);
            }
        }
    }

    /** A changed overlay geometry is turned first: half a turn moves the set pixels to the bottom right. */
    @Test
    void turnedOverlay() throws Exception {
        int w = 8, h = 3;
        ImageBuffer original = page(w, h), mask = overlay(w, h), target = new ImageBuffer();
        AdjustmentParams params = new AdjustmentParams();
        params.setLayer(false, 180, 0, 0);
        assertTrue(ImageAdjuster.applyAdjustment(new Canvas(), target, original, mask, null, null, params, 0, null, false));
        assertTrue(!params.isGeometryChanged());
        byte[] got = target.getPixelBytes();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int want = y == h - 1 && x >= w / 2 ? 0 : 100 + y * w + x;
                assertEquals(want, got[y * w + x] & 0xff, "pixel " + x + "," + y);
            }
        }
    }

    /**
     * A 4-bit page of odd width with the decoders' grey palette (0 white, 15 black): the overlay's
     * pixels take the black entry, and every other pixel, the last of each row too, keeps its value.
     */
    @Test
    void overlayIsMergedIntoAnOddWidthFourBitPage() throws Exception {
        int w = 5, h = 2;
        ImageBuffer original = new ImageBuffer(w, h, 4), mask = overlay(w, h), target = new ImageBuffer();
        int[] grey = new int[16];
        for (int i = 0; i < 16; i++) {
            grey[i] = 0xff000000 | (255 - i * 17) * 0x010101;
        }
        original.setPalette(grey);
        byte[] b = original.getPixelBytes();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b[y * 3 + x / 2] |= (byte) ((1 + y * w + x) << (x % 2 == 0 ? 4 : 0));
            }
        }
        assertTrue(ImageAdjuster.applyAdjustment(new Canvas(), target, original, mask, null, null, new AdjustmentParams(), 0, null, false));
        byte[] got = target.getPixelBytes();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int want = y == 0 && x < w / 2 ? 15 : 1 + y * w + x;
                assertEquals(want, (got[y * 3 + x / 2] >> (x % 2 == 0 ? 4 : 0)) & 0xf, "pixel " + x + "," + y);
            }
        }
    }
}
