/*
 * Parses comma-separated shortcut definitions into parallel arrays of key names, display labels
 * and modifier bit flags, indexed by entry position. Each accessor checks the index against count
 * and returns false or an empty string when it is out of range.
 */
package app.annotate;

import java.util.StringTokenizer;

import ji.io.Log;

public class ShortcutKeys {

    // class used to store key mapping info
    private static int CTRL_FLAG = 1;
    private static int SHIFT_FLAG = 2;
    private static int ALT_FLAG = 4;

    private static String CTRL_NAME = "CTRL";
    private static String SHIFT_NAME = "SHIFT";
    private static String ALT_NAME = "ALT";

    /**
     * Bits combine: CTRL 1, SHIFT 2, ALT 4, so CTRL plus SHIFT gives 3.
     */
    private int[] flags; // modifier flags for each mapping
    private String[] labels;  // readable label for key mapping
    private String[] keys;  // name of key
    private int count;

    public ShortcutKeys() {
    }

    // each entry is formatted as "key, label, modifiers..." where modifiers are CTRL, SHIFT or ALT
    public ShortcutKeys(String[] xmlKeys, String file) {

        // count covers every input entry, so entries with fewer than three tokens still occupy an
        // index with 0 flags and null key and label.
        count = xmlKeys.length;

        flags = new int[count];
        keys = new String[count];
        labels = new String[count];

        for (int i = 0; i < count; i++) {

            try {

                StringTokenizer tk = new StringTokenizer(xmlKeys[i], ",");

                // At least three tokens are needed; shorter entries are skipped without logging.
                if (tk.countTokens() > 2) {

                    String key = tk.nextToken().trim();
                    String label = tk.nextToken().trim();

                    while (tk.hasMoreTokens()) {

                        String next = tk.nextToken().trim();

                        // Matching is exact and case-sensitive; unknown modifier names are
                        // ignored.
                        if (next.equals(SHIFT_NAME))
                            flags[i] |= SHIFT_FLAG;
                        else if (next.equals(CTRL_NAME))
                            flags[i] |= CTRL_FLAG;
                        else if (next.equals(ALT_NAME))
                            flags[i] |= ALT_FLAG;
                    }

                    // A key containing 0x is decoded as a number and stored as the single
                    // character with that code, e.g. 0x41 gives character code 65.
                    if (key.indexOf("0x") > -1) {
                        keys[i] = new String(new char[]{(char) Integer.decode(key).intValue()});
                    } else {
                        keys[i] = key;
                    }


                    if (label.indexOf("0x") > -1) {
                        // possibly multiple labels

                        String reduc = new String(label);
                        labels[i] = "";

                        // Each 0x-prefixed piece up to the next 0x becomes one character, so
                        // 0x410x42 yields two characters. A label containing 0x but not starting
                        // with it skips the loop and stays empty.
                        while (reduc.startsWith("0x")) {

                            String next;
                            if (reduc.indexOf("0x", 2) > -1) {
                                next = reduc.substring(0, reduc.indexOf("0x", 2));
                                reduc = reduc.substring(reduc.indexOf("0x", 2));
                            } else {
                                next = reduc;
                                reduc = "";
                            }

                            labels[i] += new String(new char[]{(char) Integer.decode(next).intValue()});
                        }
                    } else {
                        labels[i] = label;
                    }
                }

            } catch (Exception e) {

                // A failed decode lands here; the entry is logged with the source file and the
                // remaining entries still load.
                Log.error(file, "failed to load text annotation key mapping: " + xmlKeys[i]);
            }
        }
    }

    public int size() {
        return count;
    }

    public boolean isShift(int index) {
        if (index >= 0 && index < count)
            return ((flags[index] & SHIFT_FLAG) > 0);
        else
            return false;
    }

    public boolean isCtrl(int index) {
        if (index >= 0 && index < count)
            return ((flags[index] & CTRL_FLAG) > 0);
        else
            return false;
    }

    public boolean isAlt(int index) {
        if (index >= 0 && index < count)
            return ((flags[index] & ALT_FLAG) > 0);
        else
            return false;
    }

    public String getLabel(int index) {
        if (index >= 0 && index < count)
            return labels[index];
        else
            return "";
    }

    public String getKey(int index) {
        if (index >= 0 && index < count)
            return keys[index];
        else
            return "";
    }


}
