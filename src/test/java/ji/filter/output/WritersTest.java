/*
 * Builds a one-page LZW TIFF from a generated image, decodes it and opens it in an Image2 view
 * showing page 1. The view is handed to a writer in the order saveStart, saveImage, saveEnd, then
 * the sink is closed and the writer released. javax.imageio reads the saved file back: the PNG
 * must match every pixel, and the JPEG must come within a mean green difference below 12.
 */
package ji.filter.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.decode.TiffSamples;
import app.image.DecodeParams;
import app.image.Image2;
import ji.filter.FilterEffect;
import ji.io.ByteSink;

/**
 * The JPEG and PNG writers save the page a page view shows; javax.imageio reads the files back.
 */
public class WritersTest {

    @TempDir
    File dir;

    private Image2 view(BufferedImage page) throws Exception {
        File f = new File(dir, "page.tif");
        FileOutputStream out = new FileOutputStream(f);
        out.write(TiffSamples.write(new BufferedImage[] {page}, "LZW", 0, -1, 0));
        out.close();
        ByteSink sink = new ByteSink(f.getPath(), false, false, 0, null, "test");
        // The decoded filter and params are handed to the view below, so the view reads its pages
        // through the same decoder.
        DecodeParams params = FilterEffect.decode(f.getPath(), sink, f.getPath(), f.getPath(), null, false, null, "tif",
                "image/tiff", "test", false, 0, 0, 1, false, 0, new Dimension(100, 100), false, false, false, null, null,
                null, false, false, false, false);
        Image2 view = new Image2(null, null, "test", 0, false, false);
        view.open(sink, f.getPath(), f.getPath(), f.getPath(), null, null, false, params.filter, params, null, null, null,
                f.getPath(), false);
        // Page 1 must be shown before saving, because the writers save the page the view holds.
        view.showPage(1, 0);
        return view;
    }

    private BufferedImage save(ImageWriter writer, Image2 view, String compression) throws Exception {
        File f = new File(dir, "out." + writer.getSaveExtension());
        // The sink is opened with the first flag true, so it writes and empties any earlier out
        // file.
        ByteSink sink = new ByteSink(f.getPath(), true, false, 0, null, "test");
        // Both saveStart (one page and a one-element flag array) and saveImage must report
        // success; the compression value is passed as a string, "9" for PNG and "95" for JPEG.
        assertTrue(writer.saveStart(1, new boolean[1]));
        assertTrue(writer.saveImage(sink, null, writer.getSaveExtension(), f.getPath(), view, null, false, false, 0,
                compression, 0, 0, 0, 0, false, 0, 0, null, false, null, true, true, 1, 0));
        writer.saveEnd(sink, null, null, writer.getSaveExtension(), new boolean[1]);
        // The sink is closed after saveEnd so the file is complete before ImageIO reads it.
        sink.close();
        writer.releaseResources();
        return ImageIO.read(f);
    }

    @Test
    void pngKeepsEveryPixel() throws Exception {
        BufferedImage page = TiffSamples.colour(60, 40, BufferedImage.TYPE_INT_RGB, 3);
        BufferedImage back = save(new jiPNGWriter(), view(page), "9");
        assertEquals(60, back.getWidth());
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 60; x++) {
                // The whole getRGB value is compared, alpha included.
                assertEquals(page.getRGB(x, y), back.getRGB(x, y));
            }
        }
    }

    @Test
    void jpegIsCloseToThePage() throws Exception {
        BufferedImage page = TiffSamples.colour(60, 40, BufferedImage.TYPE_INT_RGB, 4);
        BufferedImage back = save(new jiJPEGWriter(), view(page), "95");
        assertEquals("jpg", new jiJPEGWriter().getSaveExtension());
        assertEquals(40, back.getHeight());
        long diff = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 60; x++) {
                // Only the green channel (bits 8 to 15) is compared.
                diff += Math.abs((page.getRGB(x, y) >> 8 & 0xff) - (back.getRGB(x, y) >> 8 & 0xff));
            }
        }
        // Integer division gives the mean per pixel; for example, a total of 24000 over the 2400
        // pixels is 10, which passes.
        assertTrue(diff / (60 * 40) < 12, "mean difference " + diff / (60 * 40));
    }
}
