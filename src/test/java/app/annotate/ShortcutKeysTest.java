/*
 * Checks that ShortcutKeys splits each entry on commas into key, label and modifier flags, turning
 * 0x hex character codes into characters. An entry with fewer than three parts leaves its slot
 * empty.
 */
package app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The key mapping of in-place text entry ("key, text, modifiers").
 */
class ShortcutKeysTest {

    @Test
    void entriesGiveKeyTextAndModifiersWithCharacterCodesDecoded() {
        // The first entry's label is two hex codes that give "AB". The second entry's key is a
        // single code that gives "E". The third entry has only two parts.
        ShortcutKeys keys = new ShortcutKeys(new String[] { "F2, 0x410x42, CTRL, SHIFT", "0x45, euro, ALT", "F3, only two" },
                "test");
        assertEquals(3, keys.size());
        assertEquals("F2", keys.getKey(0));
        assertEquals("AB", keys.getLabel(0));
        assertTrue(keys.isCtrl(0));
        assertTrue(keys.isShift(0));
        assertFalse(keys.isAlt(0));
        assertEquals("E", keys.getKey(1));
        assertEquals("euro", keys.getLabel(1));
        assertTrue(keys.isAlt(1));
        assertFalse(keys.isCtrl(1));
        // fewer than three parts: the slot stays empty
        assertNull(keys.getKey(2));
        // An index past the entries reads as an empty label.
        assertEquals("", keys.getLabel(5));
    }
}
