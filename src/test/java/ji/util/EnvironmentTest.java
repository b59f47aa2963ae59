/*
 * Checks static parts of Environment: bevel shadow and highlight colours that fall back to
 * configured defaults, null-safe text comparison, a bounds setter that reports whether anything
 * changed, and errorDocument, which turns a failed load into a temporary text file. The colour
 * defaults are static, so the test clears them again afterwards.
 */
package ji.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Rules of the shared environment that the dialogs, bevels and the load path rely on.
 */
class EnvironmentTest {

    @Test
    void bevelColoursFallBackToSystemColoursAndReturnToTheDefaultsAfterAPanelPaints() {
        // Nothing set: BevelBorder and SplitterPane use the system colours (null here).
        assertNull(Environment.shadowColor);
        try {
            Environment.setDefaultShadow(Color.red);     // DocumentPanel.setFillColor
            Environment.setDefaultLightShade(Color.blue); // DocumentPanel.setLightShade
            Environment.shadowColor = Color.green;       // a panel's own colour while it paints
            Environment.highlightColor = Color.green;
            // The reset calls copy the defaults back over the per-panel colour, so after painting
            // the shared fields hold red and blue again rather than green.
            Environment.resetShadowColor();              // what BevelPanel.paint does afterwards
            Environment.resetHighlightColor();
            assertEquals(Color.red, Environment.shadowColor);
            assertEquals(Color.blue, Environment.highlightColor);
        } finally {
            // Clearing the defaults restores the null state that the first assertion expects in
            // later runs.
            Environment.setDefaultShadow(null);
            Environment.setDefaultLightShade(null);
        }
    }

    @Test
    void textComparisonIsNullSafeAndPlacementReportsChanges() {
        assertFalse(Environment.differ(null, null));
        // Two nulls count as equal, while null against empty text counts as different.
        assertTrue(Environment.differ(null, ""));
        assertTrue(Environment.differs("a", null));
        assertFalse(Environment.differs("a", "a"));

        Component label = new Component() { };
        // The call returns true the first time, when the bounds change, and false on an identical
        // second call.
        assertTrue(Environment.setComponentBounds(label, 1, 2, 30, 40));
        assertEquals(30, label.getWidth());
        assertFalse(Environment.setComponentBounds(label, 1, 2, 30, 40));
    }

    @Test
    void aFailedLoadBecomesATextDocumentNamingTheSource() throws Exception {
        // The file begins with the source URL and ends with the exception's message. Its name is
        // returned so the caller can load it and later delete it.
        String name = Environment.errorDocument(new java.io.FileNotFoundException("gone.tif"),
                "http://host/gone.tif", null, "t");
        String text = new String(Files.readAllBytes(new File(name).toPath()));
        assertTrue(text.startsWith("http://host/gone.tif"));
        assertTrue(text.endsWith("gone.tif"));
        new File(name).delete();
    }
}
