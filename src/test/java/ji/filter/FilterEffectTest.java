/*
 * Each test writes a document into a JUnit temporary directory and opens it with
 * FilterEffect.decode through a ByteSink over the file. It then checks the DecodeParams that come
 * back: the filter chosen, the page count, the size and the pixels each page decodes to. The TIFF
 * cases are built by TiffSamples, so every decoded page can be compared with the image that was
 * written. A PNG written by ImageIO, a plain-text file and bytes of an unknown type cover the
 * other paths. Pages are fetched with params.filter.getPageImage, which also moves params.page,
 * and the filter is closed once the pages are checked.
 */
package ji.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.decode.TiffSamples;
import app.image.DecodeParams;
import ji.io.ByteSink;

/**
 * Documents opened as DocumentPanel2 opens them: a ByteSink over the local file handed to
 * FilterEffect.decode, then each page decoded by the filter the params carry.
 */
public class FilterEffectTest {

    @TempDir
    File dir;

    /**
     * Writes content under name and decodes it, passing type as both type arguments; the 850 given
     * here is the page width the text test expects back.
     */
    private DecodeParams open(byte[] content, String name, String type) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        // With the first flag false the sink reads the existing file; ByteStoreTest shows that
        // true empties it.
        ByteSink sink = new ByteSink(f.getPath(), false, false, 0, null, "test");
        return FilterEffect.decode(f.getPath(), sink, f.getPath(), f.getPath(), null, false, null, type, type, "test",
                false, 850, 1100, 1, false, 1, null, false, false, false, null, null, null, false, false, false, false);
    }

    /**
     * Compares the sizes, then every pixel with alpha masked off, so an ARGB source is judged on
     * its colour only.
     */
    private static void assertSame(BufferedImage want, BufferedImage got, boolean bilevel, String what) {
        assertEquals(want.getWidth(), got.getWidth());
        assertEquals(want.getHeight(), got.getHeight());
        for (int y = 0; y < want.getHeight(); y++) {
            for (int x = 0; x < want.getWidth(); x++) {
                int w = want.getRGB(x, y) & 0xffffff, g = got.getRGB(x, y) & 0xffffff;
                // For a gray source the raw sample is copied into all three channels instead of
                // taking getRGB's converted value, so sample 0x80 is expected as 0x808080.
                if (want.getType() == BufferedImage.TYPE_BYTE_GRAY) {
                    w = want.getRaster().getSample(x, y, 0) * 0x010101;
                }
                // Bilevel pages are compared only as black or not black, so the decoded image's
                // palette or type need not match the source.
                if (bilevel) {
                    assertEquals(w == 0, g == 0, what + " pixel " + x + "," + y);
                } else {
                    assertEquals(Integer.toHexString(w), Integer.toHexString(g), what + " pixel " + x + "," + y);
                }
            }
        }
    }

    /** Three pages, several strips each, of every compression the TIFF filter decodes. */
    @Test
    void multiPageTiffOfEachCompression() throws Exception {
        // The four arrays run in parallel, and entry c of each describes one case. The two CCITT
        // T.4 cases differ only in their t4 value (0 and 1), and the LZW cases cover bilevel, RGB
        // with predictor 2 and gray with predictor 2.
        String[] compressions = {null, "CCITT RLE", "CCITT T.4", "CCITT T.4", "CCITT T.6", "LZW", "LZW", "PackBits", null,
            "LZW", "PackBits"};
        // The t4 value is -1 in every case except the two T.4 cases, and predictor 2 appears only
        // with LZW.
        int[] t4 = {-1, -1, 0, 1, -1, -1, -1, -1, -1, -1, -1};
        int[] predictor = {0, 0, 0, 0, 0, 0, 2, 0, 0, 2, 0};
        int[] types = {BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_BINARY,
            BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_BINARY,
            BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_INT_RGB,
            BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_BYTE_GRAY};
        for (int c = 0; c < compressions.length; c++) {
            BufferedImage[] pages = new BufferedImage[3];
            for (int p = 0; p < 3; p++) {
                // Widths 203 to 205 (bilevel) and 53 to 55 (colour) change from page to page, and
                // the last argument 10*c+p differs for every page of every case, so a decoder that
                // returns the wrong page fails the comparison.
                pages[p] = types[c] == BufferedImage.TYPE_BYTE_BINARY ? TiffSamples.bilevel(203 + p, 61, 10 * c + p)
                        : TiffSamples.colour(53 + p, 37, types[c], 10 * c + p);
            }
            // The 16 passed here splits each page into strips, so a 61-row bilevel page takes four
            // strips (16+16+16+13) and a 37-row colour page takes three.
            byte[] tiff = TiffSamples.write(pages, compressions[c], 16, t4[c], predictor[c]);
            DecodeParams params = open(tiff, "doc" + c + ".tif", "image/tiff");
            assertTrue(params.filter instanceof TiffFilter, "case " + c);
            assertEquals(3, params.pageCount, "case " + c);
            // Pages are numbered from 1, and each getPageImage call must leave params.page on the
            // page it was asked for.
            for (int p = 1; p <= 3; p++) {
                BufferedImage img = params.filter.getPageImage(params, p);
                assertEquals(p, params.page);
                assertSame(pages[p - 1], img, types[c] == BufferedImage.TYPE_BYTE_BINARY, "case " + c + " page " + p);
            }
            // The filter is closed only after all three pages are read from the same params.
            params.filter.close(params, null);
        }
    }

    /** A 32-bit strip larger than the block the decoders hand over at once (409600 pixels). */
    @Test
    void largeRgbaStrip() throws Exception {
        // At 700 by 700 the single strip holds 490000 pixels, more than the 409600 handed over in
        // one block, so it arrives in at least two blocks.
        BufferedImage img = TiffSamples.colour(700, 700, BufferedImage.TYPE_INT_ARGB, 1);
        String[] compressions = {null, "LZW"};
        for (int c = 0; c < compressions.length; c++) {
            // The short type "tif" is passed here instead of a MIME type.
            DecodeParams params = open(TiffSamples.write(new BufferedImage[] {img}, compressions[c], 700, -1, 0),
                    "rgba" + c + ".tif", "tif");
            // An ARGB source must decode at 32 bits per pixel, not 24.
            assertEquals(32, params.bitsPerPixel);
            assertSame(img, params.filter.getPageImage(params, 1), false, "case " + c);
        }
    }

    @Test
    void formatsTheJdkReads() throws Exception {
        BufferedImage img = TiffSamples.colour(40, 30, BufferedImage.TYPE_INT_RGB, 1);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // A PNG written by javax.imageio goes through the same decode call and must come back as
        // one page of the same size and pixels.
        DecodeParams params = open(png.toByteArray(), "a.png", "image/png");
        assertEquals(1, params.pageCount);
        assertEquals(40, params.width);
        assertSame(img, params.filter.getPageImage(params, 1), false, "png");
    }

    @Test
    void plainTextIsLaidOutOnPages() throws Exception {
        // Each of the 200 lines is "line i" followed by a newline, which is too many for the first
        // page, so the text must spread over more than one page.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 200; i++) {
            text.append("line ").append(i).append('\n');
        }
        DecodeParams params = open(text.toString().getBytes("UTF-8"), "a.txt", "txt");
        assertTrue(params.pageCount > 1);
        BufferedImage page = params.filter.getPageImage(params, 1);
        // The page comes out at the 850 width passed in open.
        assertEquals(850, page.getWidth());
        int dark = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                // A pixel counts as dark when its low byte (blue) is below 128; more than 100 of
                // them means text was drawn on the page.
                if ((page.getRGB(x, y) & 0xff) < 128) {
                    dark++;
                }
            }
        }
        assertTrue(dark > 100);
        // "line 1" and "line 10" to "line 19" are on the first page
        assertEquals(11, ((TextFilter) params.filter).findText("LINE 1", 1).size());
    }

    @Test
    void unknownBytesAreRefused() throws Exception {
        // Eight bytes given a type no filter takes must make decode throw rather than return
        // params.
        assertThrows(Exception.class, () -> open(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "x.bin", "application/x-unknown"));
    }
}
