package ji.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * ItemMap as the viewer uses it: as a listener list, as an ordered keyed map walked by its keys,
 * and as LzwDecoder's growing string table.
 */
class ItemMapTest {

    @Test
    void keyedEntriesKeepTheirPlaceWhenReplacedAndCanBeRemovedWhileWalked() {
        ItemMap map = new ItemMap("test");
        map.put("b", "B");
        map.put("a", "A");
        map.put("c", null);
        assertEquals("B", map.put("b", "B2"));
        assertEquals(3, map.size());
        assertEquals("b", map.keyAt(0));
        assertEquals("B2", map.valueAt(0));
        assertNull(map.get("c"));

        // AnnotationDialog renumbers a level map by removing each entry while it walks the keys.
        AwtHelper keys = map.getValues();
        StringBuilder order = new StringBuilder();
        while (keys.hasMore()) {
            String key = keys.next();
            order.append(key);
            map.remove(key);
        }
        assertEquals("bac", order.toString());
        assertEquals(0, map.size());
    }

    @Test
    void listItemsHaveNoKeyAndRemoveTakesAKeyBeforeAValue() {
        ItemMap map = new ItemMap("listeners", 2);
        map.add("x");
        map.put("x", "keyed");
        map.insert("first", 0);
        assertEquals(3, map.count());
        assertNull(map.keyAt(0));
        // "x" is both a list value and a key: the keyed entry goes first.
        assertEquals("keyed", map.remove("x"));
        assertTrue(map.contains("x"));
        assertEquals("x", map.remove("x"));
        assertFalse(map.contains("x"));
        assertFalse(map.keys().hasNext());
        assertNull(map.remove("absent"));
    }

    @Test
    void copyIsIndependentAndKeepsTheKindOfMap() {
        ViewState state = new ViewState("state");
        state.put("k", "v");
        ViewState snap = state.snapshot();
        state.put("k", "changed");
        state.add("more");
        assertEquals("v", snap.get("k"));
        assertEquals(1, snap.size());
    }

    @Test
    void growsLikeTheLzwStringTable() {
        ItemMap table = new ItemMap("lzw", 0x102, 0x100);
        for (int i = 0; i < 256; i++)
            table.add(new byte[] { (byte) i });
        table.add(new byte[0]);
        table.add(new byte[0]);
        for (int i = 0; i < 256; i++)
            table.add(new byte[1]);
        table.set(new byte[] { 7, 8 }, 258);
        assertEquals(514, table.size());
        assertEquals(8, ((byte[]) table.get(258))[1]);
        assertEquals((byte) 200, ((byte[]) table.get(200))[0]);
    }
}
