/*
 * Draws text through TextRenderer.drawText with a 20-point Monospaced BitmapFont and checks the
 * RasterImage it returns. The image must match the Dimension that drawText fills in, and there
 * must be ink in each line's half. Drawing with no text area or Annotation must give exactly the
 * same pixels as drawing with them. A 90-degree turn must swap width and height and keep the same
 * count of inked bytes.
 */
package ji.font;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

import app.annotate.Annotation;
import app.image.RasterImage;
import ji.awt.Extent;

/**
 * TextRenderer lays text out in lines and draws it glyph by glyph into a bitmap.
 */
public class TextRendererTest {

    /**
     * The default draw uses a 400 by 200 Extent and a "text" Annotation in the same font.
     */
    private static RasterImage draw(String text, int rotate, Rectangle rbounds, Dimension dim) throws Exception {
        Annotation note = new Annotation("text", new Font("Monospaced", Font.PLAIN, 20), Color.black, "test", 0, null);
        return draw(text, rotate, rbounds, dim, new Extent(400, 200), note);
    }

    private static RasterImage draw(String text, int rotate, Rectangle rbounds, Dimension dim, Extent area,
            Annotation note) throws Exception {
        BitmapFont font = new BitmapFont(new Font("Monospaced", Font.PLAIN, 20), false);
        // Each output array is one longer than the text.
        int n = text.length() + 1;
        int[] xs = new int[n], ys = new int[n], ws = new int[n], hs = new int[n];
        String[] labels = new String[n];
        // The two limits are 400 and 200 when an area is given and both 0 when it is null.
        int limit = area == null ? 0 : 400;
        // The dim argument is filled in by drawText, and the tests compare it with the returned
        // image's size.
        return TextRenderer.drawText(null, text, font, false, false, Color.black, Color.white, rotate, 0, false, 1.0, dim,
                new Dimension(), rbounds, new Rectangle(), false, xs, ys, ws, hs, labels, -1, -1, true, null, null, "test",
                false, 0, false, true, null, null, 1.0, area, limit, limit / 2, null, 0.0, note, 0, 0, 1.0, 1.0,
                false, false, 0);
    }

    /**
     * Counts nonzero bytes in rows fromRow up to but not including toRow; these are bytes, not
     * pixels, so a byte holding several inked pixels counts once.
     */
    private static int inked(RasterImage img, int fromRow, int toRow) {
        int n = 0;
        for (int y = fromRow; y < toRow; y++) {
            byte[] row = img.getRow(y);
            for (int x = 0; x < row.length; x++) {
                if (row[x] != 0) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    void twoLinesOfText() throws Exception {
        Dimension dim = new Dimension();
        RasterImage img = draw("Hello\nWorld", 0, new Rectangle(), dim);
        assertNotNull(img);
        assertEquals(dim.width, img.getWidth());
        assertEquals(dim.height, img.getHeight());
        // A second line must raise the height above a sixth of the width.
        assertTrue(dim.height > dim.width / 6, "two lines are laid out");
        // The image is split at height/2, so a height of 50 gives rows 0 to 24 and rows 25 to 49,
        // each of which must hold more than 20 inked bytes.
        int half = img.getHeight() / 2;
        assertTrue(inked(img, 0, half) > 20, "first line drawn");
        assertTrue(inked(img, half, img.getHeight()) > 20, "second line drawn");
    }

    @Test
    void withoutAreaOrAnnotationTheLinesAreDrawnAlike() throws Exception {
        RasterImage boxed = draw("Hello\nWorld", 0, new Rectangle(), new Dimension());
        RasterImage free = draw("Hello\nWorld", 0, new Rectangle(), new Dimension(), null, null);
        assertNotNull(free);
        // The pixel arrays must be equal byte for byte, not just close.
        assertArrayEquals(boxed.getPixels(), free.getPixels());
    }

    @Test
    void quarterTurnSwapsTheSize() throws Exception {
        Dimension flat = new Dimension(), turned = new Dimension();
        RasterImage a = draw("Text", 0, new Rectangle(), flat);
        RasterImage b = draw("Text", 90, new Rectangle(), turned);
        // Rotation by 90 degrees must swap the two sides exactly.
        assertEquals(a.getWidth(), b.getHeight());
        assertEquals(a.getHeight(), b.getWidth());
        assertEquals(inked(a, 0, a.getHeight()), inked(b, 0, b.getHeight()));
    }
}
