package app.annotate;

/**
 * What an annotation is associated with, as chosen in the properties dialog: a highlight
 * colour of the palette (type 0), another annotation or NIL "-" (1), a text (2) or a list text
 * with a mode (3). g() gives the stored form and the String constructor reads it back.
 */
public class AssociationEntry {

    private static final char SEP = ';';

    private int type;
    private String value = "";
    private String mode = null;
    private long id = -1;

    public AssociationEntry(int type, String value, String logName) {
        this.type = type;
        this.value = value == null ? "" : value;
    }

    /** A palette colour (1 is the first). */
    public AssociationEntry(int type, int color, String logName) {
        this(type, String.valueOf(color), logName);
    }

    public AssociationEntry(int type, String value, String mode, String logName) {
        this(type, value, logName);
        this.mode = mode;
    }

    /** Reads the stored form "type;mode;id;value". */
    public AssociationEntry(String stored, String logName) {
        String[] f = new String[3];
        String rest = stored == null ? "" : stored;
        for (int i = 0; i < 3; i++) {
            int p = rest.indexOf(SEP);
            if (p < 0) {
                f[i] = rest;
                rest = "";
            } else {
                f[i] = rest.substring(0, p);
                rest = rest.substring(p + 1);
            }
        }
        try {
            type = Integer.parseInt(f[0].trim());
        } catch (NumberFormatException e) {
            type = 2;
        }
        mode = f[1].length() > 0 ? f[1] : null;
        try {
            id = f[2].length() > 0 ? Long.parseLong(f[2].trim()) : -1;
        } catch (NumberFormatException e) {
            id = -1;
        }
        value = rest;
    }

    /** The stored form. */
    public String g() {
        return type + String.valueOf(SEP) + (mode != null ? mode : "") + SEP + (id >= 0 ? String.valueOf(id) : "") + SEP
                + value;
    }

    /** The text shown in the dialog's list. */
    public String h() {
        if (type == 3 && mode != null) {
            return value + " (" + mode + ")";
        }
        return value;
    }

    /** The type: 0 highlight, 1 annotation or NIL, 2 text, 3 list text. */
    public int b() {
        return type;
    }

    /** The palette colour of a highlight entry, 1 when none. */
    public int c() {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The mode of a list text entry. */
    public String a() {
        return mode;
    }

    /** Keeps the id of the annotation this entry stands for. */
    public void a(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
