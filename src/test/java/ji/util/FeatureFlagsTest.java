package ji.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The numbered switches as the applet and panels use them: written under one name, read under
 * another (jiApplet reads trace switch 6 through Flags), with the string values and limits kept
 * apart.
 */
class FeatureFlagsTest {

    @Test
    void writeAndReadSynonymsShareOneStoreAndFlagsReadsIt() {
        try {
            assertFalse(Flags.isSet(6));
            FeatureFlags.setEnabled(6, true);           // DocumentPanel's trace switch
            assertTrue(Flags.isSet(6));
            assertTrue(FeatureFlags.isSet(6) && FeatureFlags.isFlagSet(6) && FeatureFlags.check(6) && FeatureFlags.c(6));
            FeatureFlags.clear(6);
            assertFalse(FeatureFlags.isEnabled(6));
            FeatureFlags.update(196);                   // the page watcher raises 196 on each turn
            assertTrue(FeatureFlags.isEnabled(196));
            FeatureFlags.setDefault(196);
            assertFalse(FeatureFlags.isEnabled(196));
        } finally {
            FeatureFlags.set(6, false);
            FeatureFlags.set(196, false);
        }
    }

    @Test
    void valuesAndLimitsAreSeparateNamespacesFromTheSwitches() {
        try {
            // debug level 4 presets the licence postfix: a value, not switch 6
            FeatureFlags.setFlag(6, "pro");
            assertEquals("pro", FeatureFlags.getValue(6));
            assertFalse(FeatureFlags.isEnabled(6));
            // parseDataParams stores "data" under value 4; the tooltip length reads limit 4
            FeatureFlags.setValue(4, "abc");
            assertEquals(Integer.MAX_VALUE, FeatureFlags.getLimit(4));
            FeatureFlags.setNumber(4, 20);
            assertEquals(20, FeatureFlags.getLimit(4));
            FeatureFlags.setLimit(4, 30);
            assertEquals(30, FeatureFlags.getLimit(4));
            assertEquals("abc", FeatureFlags.getValue(4));
            assertNull(FeatureFlags.getValue(0));       // AnnotationDialog tests value 0 for null
        } finally {
            FeatureFlags.setValue(6, null);
            FeatureFlags.setValue(4, null);
        }
    }
}
