/*
 * Checks that ColorKeyFilter turns the key colour fully transparent whatever its alpha, and passes
 * every other colour through unchanged.
 */
package ji.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import org.junit.jupiter.api.Test;

class ColorKeyFilterTest {

    @Test
    void keyColourBecomesTransparentWhateverItsAlphaOthersStay() {
        ColorKeyFilter filter = new ColorKeyFilter(new Color(0xC0C0C0));
        assertEquals(0x00C0C0C0, filter.filterRGB(0, 0, 0x80C0C0C0));
        // Blue differs by one from the key, so the pixel keeps its alpha of 0xFF.
        assertEquals(0xFFC0C0C1, filter.filterRGB(0, 0, 0xFFC0C0C1));
    }
}
