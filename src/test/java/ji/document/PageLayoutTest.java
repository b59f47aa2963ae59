/*
 * Writes a three-page TIFF to a temporary folder, decodes it with FilterEffect.decode and opens it
 * in a PageLayout 130 pixels wide and 500 high. The test checks the page count and that the cells
 * form one evenly spaced column. It paints the panel to find red on page three and white on page
 * one, then presses inside the third cell, which must reach the listener and make page 3 current.
 */
package ji.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.image.DecodeParams;
import ji.filter.FilterEffect;
import ji.io.ByteSink;
import ji.v1event.CommandListener;
import ji.v1event.RenderJob;

/** The thumbnail panel on a 3-page TIFF opened the way DocumentPanel2 opens it. */
class PageLayoutTest {

    /**
     * JUnit supplies a new directory for each test and deletes it afterwards, so the TIFF written
     * below leaves nothing behind.
     */
    @TempDir
    File dir;

    @Test
    void laysOutThreeThumbnailsAndReportsAClickOnTheThird() throws Exception {
        File f = new File(dir, "three.tif");
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            // n counts from 1 to match the page numbers asserted later, and only page 3 is red, so
            // the pixel checks can tell it apart from page 1.
            for (int n = 1; n <= 3; n++) {
                BufferedImage b = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
                Graphics g = b.getGraphics();
                g.setColor(n == 3 ? Color.red : Color.white);
                g.fillRect(0, 0, 50, 50);
                g.dispose();
                w.writeToSequence(new IIOImage(b, null, null), null);
            }
            // Ending the sequence inside the try block completes the multi-page file before the
            // output stream is closed.
            w.endWriteSequence();
        }
        String path = f.getPath();
        ByteSink sink = new ByteSink(path, false, false, 0, null, "test");
        DecodeParams params = FilterEffect.decode(path, sink, path, path, null, false, null, "tif", "image/tiff",
                "test", false, 0, 0, 1, false, 0, new Dimension(100, 100), false, false, false, null, null, null,
                false, false, false, false);

        PageLayout thumbs = new PageLayout(null, null, "test");
        thumbs.setBounds(0, 0, 130, 500);
        thumbs.open(sink, path, path, path, null, null, false, params.filter, params, null, null, 1, path, false);
        // The anonymous listener can only capture effectively final locals, so a one-element array
        // carries the reported page out of it.
        final int[] reported = { 0 };
        thumbs.addCommandListener(new CommandListener() {
            public void commandPerformed(RenderJob e) {
                if (e.b() == 3)
                    reported[0] = e.getPage();
            }
        });

        assertEquals(3, thumbs.getPageCount());
        Rectangle one = thumbs.getCellBounds(1);
        Rectangle three = thumbs.getCellBounds(3);
        // one column in 130 pixels: the cells stack downwards
        assertEquals(one.x, three.x);
        // With even spacing, if page 2 starts 150 pixels below page 1, page 3 must start 300
        // pixels below it.
        assertEquals(2 * (thumbs.getCellBounds(2).y - one.y), three.y - one.y);

        BufferedImage out = new BufferedImage(130, 500, BufferedImage.TYPE_INT_RGB);
        thumbs.paint(out.getGraphics());
        // getRGB returns ARGB, so 0xFFFF0000 is opaque red and 0xFFFFFFFF is opaque white.
        assertEquals(0xFFFF0000, out.getRGB(three.x + 50, three.y + 50));
        assertEquals(0xFFFFFFFF, out.getRGB(one.x + 50, one.y + 50));

        // dispatchEvent delivers the press on this thread, so the listener has run before the
        // assertions that follow.
        thumbs.dispatchEvent(new MouseEvent(thumbs, MouseEvent.MOUSE_PRESSED, 0, 0, three.x + 5, three.y + 5, 1, false));
        assertEquals(3, reported[0]);
        assertEquals(3, thumbs.getThumbIndex());
        // A new image keeps pixels from the first paint from hiding the frame drawn around the
        // current page.
        out = new BufferedImage(130, 500, BufferedImage.TYPE_INT_RGB);
        thumbs.paint(out.getGraphics());
        // the current page is framed, the others are not
        assertNotEquals(out.getRGB(one.x - 3, one.y + 20), out.getRGB(three.x - 3, three.y + 20));
    }
}
