/*
 * Checks ImageRotator on small square IntImages whose pixel values encode their source position,
 * so the test can tell from an output value where it came from. One test turns the image a quarter
 * turn and checks both the output size and the order in which source pixels appear. The other
 * checks that a full turn returns the very same image object.
 */
package app.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Point;

import org.junit.jupiter.api.Test;

/**
 * ImageRotator turns images about a point.
 */
public class ImageRotatorTest {

    /** 5x5 pixels numbered 10 * row + column + 1. */
    private static IntImage numbered(int n) {
        IntImage img = new IntImage(n, n, null, null, "test", false, null, false);
        for (int y = 0; y < n; y++) {
            int[] row = new int[n];
            for (int x = 0; x < n; x++) {
                // Value minus one, modulo 10, gives the column, and divided by 10 gives the row;
                // for example 23 is row 2, column 2. This only decodes correctly for n up to 10.
                row[x] = 10 * y + x + 1;
            }
            img.setRow(y, row);
        }
        return img;
    }

    /**
     * A quarter turn about the centre is counter-clockwise: each output row holds one source
     * column, the rightmost first, read top to bottom.
     */
    @Test
    void quarterTurn() {
        int n = 5;
        IntImage src = numbered(n);
        // The size comes from a separate call and must match what rotateIntImage actually
        // produces.
        Dimension size = ImageRotator.getRotatedSize(90, new Dimension(n, n), new Point(2, 2), new Point(0, 0));
        IntImage out = ImageRotator.rotateIntImage(90, src, new Canvas(), "test", new Point(2, 2), true, 0, 0, null, null,
                "k", null, false);
        assertEquals(size, new Dimension(out.getWidth(), out.getHeight()));
        for (int r = 0; r < out.getHeight(); r++) {
            int[] row = out.getRow(r);
            int column = (row[0] - 1) % 10;
            int lastSourceRow = -1;
            for (int c = 0; c < row.length; c++) {
                assertEquals(column, (row[c] - 1) % 10, "row " + r);
                // Within a row the source row never decreases, so the column is read from top to
                // bottom.
                assertTrue((row[c] - 1) / 10 >= lastSourceRow);
                lastSourceRow = (row[c] - 1) / 10;
            }
            if (r > 0) {
                // Each row's column is one less than the previous row's, so output row 0 holds the
                // rightmost source column.
                assertEquals(column, (out.getRow(r - 1)[0] - 1) % 10 - 1);
            }
        }
    }

    @Test
    void fullTurnKeepsTheImage() {
        IntImage src = numbered(3);
        // assertSame rather than assertEquals: a 360 degree turn must return the input object
        // itself, not a copy.
        assertSame(src, ImageRotator.rotateIntImage(360, src, new Canvas(), "test", new Point(1, 1), true, 0, 0, null, null,
                "k", null, false));
    }
}
