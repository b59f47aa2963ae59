/*
 * Turns annotations into the keyed text sections that the annotation parser reads, and marks them
 * saved once they have been sent. The public encode walks the set, keeps annotations on the chosen
 * pages, and writes each through the per-annotation encode; the first annotation that adds text is
 * counted and remembered in the encoded list. commit afterwards marks only the annotations
 * remembered by the latest encode, so it must follow the encode whose output was sent, with no
 * other encode between them. The private put overloads write each key: string values that are null
 * or blank are left out, while numbers and 0/1 flags are always written.
 */
package app.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import ji.awt.PathPoint;
import ji.awt.PointList;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import ji.font.FontSettings;
import ji.io.Log;
import ji.secure.Permission;
import ji.secure.PermissionEntry;
import ji.secure.PermissionSet;
import ji.util.AppUtil;

/**
 * Writes an annotation set in the annotation text format that AnnotationDialog.parseAnnotations
 * reads: for every annotation a "[typename]" section header followed by "key=value" lines and a
 * blank line. Each key written is one the parser reads for that type, with the value in the form
 * it reads (numbers, 0/1 flags, colours as AppUtil.colorToString writes them, dates as
 * "dd MMM yyyy, kk:mm:ss, z", "&lt;n&gt;" for a line break in text).
 */
public class AnnotationEncoder {

    /**
     * Every key line and every section's closing blank line ends with CR LF.
     */
    private static final String EOL = "\r\n";
    private static final String DATE_FORMAT = "dd MMM yyyy, kk:mm:ss, z";

    private String logName = null;
    /**
     * Annotations written since the last reset, starting from the count given to reset.
     */
    private int written = 0;
    /**
     * Annotations marked saved by commit; no method resets it.
     */
    private int sent = 0;
    /**
     * The annotations written by the latest encode call, which commit consumes.
     */
    private final Vector encoded = new Vector();

    /** Starts a new encoding run. */
    public void reset(int count, String logName) {
        this.logName = logName;
        // The running count starts from the given number, not from zero.
        this.written = count;
    }

    /** Annotations written since the last reset. */
    public int getCount() {
        return written;
    }

    /** Annotations marked saved by commit since this encoder was made. */
    public int getCommitted() {
        return sent;
    }

    /**
     * Encodes the set.
     *
     * @param logName log context
     * @param set the annotations
     * @param popup owner of messages (unused)
     * @param doc the document; it decides the colour form and the server permission keys
     * @param encodeMode unused
     * @param pages pages to write (entry i for page i + 1); null for all pages
     * @param encoding charset of the bytes; null for the platform default
     * @param stats when true the count of annotations written is logged
     * @param escaped unused
     * @param editMode the server mode, which decides the server permission keys
     * @param superUser unused
     * @param burned unused
     * @return the encoded bytes, "[empty]" when nothing was written
     */
    public byte[] encode(String logName, AnnotationSet set, Component popup, DocumentPanel doc, boolean encodeMode,
            boolean[] pages, String encoding, boolean stats, boolean escaped, int editMode, boolean superUser,
            boolean[] burned, boolean b1, boolean b2) throws UnsupportedEncodingException {
        if (logName != null) {
            this.logName = logName;
        }
        StringBuffer out = new StringBuffer();
        int n = 0;
        // Cleared on each run, so commit sees only this run's annotations.
        encoded.removeAllElements();
        if (set != null) {
            for (int i = 0; i < set.count(); i++) {
                Annotation a = set.getAt(i);
                if (a != null && onPages(a, pages)) {
                    // Comparing lengths detects an annotation the per-annotation encode skipped,
                    // such as a polygon with too few points, which is then neither counted nor
                    // committed.
                    int len = out.length();
                    encode(out, a, doc, editMode);
                    if (out.length() > len) {
                        n++;
                        encoded.addElement(a);
                    }
                }
            }
        }
        if (n == 0) {
            // With nothing written the output is the single "[empty]" section header.
            out.append("[empty]").append(EOL);
        }
        written += n;
        if (stats) {
            Log.info(this.logName, "Annotations encoded: " + n);
        }
        String text = out.toString();
        // A null encoding uses the platform default charset; an unknown charset name throws
        // UnsupportedEncodingException.
        return encoding != null ? text.getBytes(encoding) : text.getBytes();
    }

    private static boolean onPages(Annotation a, boolean[] pages) {
        // Types 16 and 17 and annotations without a positive page are always written. Otherwise
        // the page must lie within the array and its entry be true. Example: pages {true, false}
        // keeps page 1 and drops pages 2 and 3.
        if (pages == null || a.getType() == 16 || a.getType() == 17) {
            return true;
        }
        int p = a.getPage(0);
        if (p <= 0) {
            return true;
        }
        return p <= pages.length && pages[p - 1];
    }

    /**
     * After a successful send: the sent annotations count as saved and unchanged.
     */
    public void commit(AnnotationSet set, int editMode) {
        if (set == null) {
            return;
        }
        for (int i = 0; i < set.count(); i++) {
            Annotation a = set.getAt(i);
            // removeElement is false for annotations the last encode did not write, and it takes
            // each one out of the list, so a second commit counts nothing again.
            if (!encoded.removeElement(a)) {
                continue;
            }
            a.setSaved(true);
            a.setChanged(false);
            a.getPermissions().setChanged(false);
            a.getSecurity().setChanged(false);
            sent++;
        }
    }

    /** Writes one annotation section. */
    public void encode(StringBuffer out, Annotation a, DocumentPanel doc, int editMode) {
        int type = a.getType();
        // Types 3, 6, 10, 12 and 14 are written as point lists.
        if ((type == 3 || type == 6 || type == 10 || type == 12 || type == 14) && a.getPolygon().npoints < 3) {
            // the parser rejects the whole data for a polygon with fewer than 3 points
            Log.info(logName, "Not saved, fewer than 3 points: " + a);
            return;
        }
        // A stamp without a resource shows text.
        boolean textStamp = type == 9 && a.getResource() == null;
        if (textStamp) {
            // a stamp showing text is kept as a text marked as stamp
            type = 7;
        }
        // The header uses the possibly changed type, so a text stamp gets the text type's section
        // name.
        out.append('[').append(Annotation.typeName(type).toLowerCase()).append(']').append(EOL);
        switch (type) {
            // Types 16 and 17 are written as their stored property lines, as they are, without the
            // keys shared by the other types.
            case 16:
            case 17: {
                String[] lines = a.getProperties();
                if (lines != null) {
                    for (int i = 0; i < lines.length; i++) {
                        out.append(lines[i]).append(EOL);
                    }
                }
                out.append(EOL);
                return;
            }
            // Type 18 carries only its page.
            case 18:
                put(out, "page", a.getPage(0));
                out.append(EOL);
                return;
        }

        // read before the type is known
        put(out, "page", a.getPage(0));
        if (a.isTemplate()) {
            put(out, "template", true);
        }
        // An arrow (type 5) stores its head colour under the fill key; type 4 never has a fill;
        // other types write a fill only when filled or of a type that always has one.
        if (type == 5) {
            if (a.getHeadColor() != null) {
                putColor(out, "fillcolor", a.getHeadColor(), doc);
            }
        } else if (type != 4 && a.getFillColor() != null && (a.isFilled() || alwaysFilled(type))) {
            putColor(out, "fillcolor", a.getFillColor(), doc);
        }
        putColor(out, "color", a.getLineColor(), doc);
        // The line width is rounded to a whole number. Example: 2.5 becomes 3.
        put(out, "linewidth", (int) Math.round(a.getLineWidth()));
        put(out, "selectable", a.isSelectable());
        put(out, "blankoutimage", a.isBlankOutImage());
        putColor(out, "selectcolor", a.getSelectColor(), doc);
        put(out, "selector", a.getSelector());

        // geometry and the type's own keys
        switch (type) {
            case 4:
            case 5: {
                PathPoint s = a.getStart();
                PathPoint e = a.getEnd();
                // Both endpoints are written, and type 5 adds the head size.
                put(out, "x1", s.x);
                put(out, "y1", s.y);
                put(out, "x2", e.x);
                put(out, "y2", e.y);
                if (type == 5) {
                    put(out, "arrowheadsize", a.getHeadSize());
                }
                break;
            }
            case 1:
            case 2:
            case 11:
            case 13:
                putBox(out, a.getRect());
                break;
            case 8:
                putBox(out, a.getRect());
                put(out, "text", encodeText(a.getText()));
                put(out, "rectangular", a.isRectangular());
                put(out, "noteid", a.getNoteId());
                break;
            case 3:
            case 6:
            case 10:
            case 12:
            case 14: {
                PointList p = a.getPolygon();
                for (int i = 0; i < p.npoints; i++) {
                    // Points are numbered from 1: x1, y1, x2, y2 and so on.
                    put(out, "x" + (i + 1), p.xpoints[i]);
                    put(out, "y" + (i + 1), p.ypoints[i]);
                }
                break;
            }
            case 7:
                encodeText(out, a, doc);
                // Both text stamps turned into type 7 above and text items flagged as stamps get
                // fnstamp=1.
                if (textStamp || a.isStamp()) {
                    put(out, "fnstamp", true);
                }
                break;
            case 9: {
                Rect r = a.getRect();
                put(out, "x", r.x);
                put(out, "y", r.y);
                put(out, "resource", a.getResource());
                put(out, "overlay", a.isOverlay());
                // Scale is written only when it differs from 1.
                if (a.getScale() != 1.0) {
                    put(out, "scale", number(a.getScale()));
                }
                Dimension size = a.getStampSize();
                // Width and height are written only when the stamp is not auto-sized and has a
                // size.
                if (!a.isAutoSize() && size != null) {
                    put(out, "width", size.width);
                    put(out, "height", size.height);
                }
                break;
            }
        }

        // read after the type, for every drawn type
        put(out, "label", a.getLabel());
        put(out, "aspectratio", a.getAspectRatio());
        if (a.isRulerTool()) {
            put(out, "rulertool", true);
        }
        if (a.isAngleTool()) {
            put(out, "angletool", true);
        }
        if (a.isAngleFlipped()) {
            put(out, "angletoolflip", true);
        }
        put(out, "fnid", a.getFileNetId());
        put(out, "fnannotatedid", a.getAnnotatedId());
        put(out, "tooltip", a.getTooltipText());
        put(out, "hyperlink", a.getHyperlink());
        put(out, "hyperlinksettings", a.getHyperlinkSettings());
        put(out, "id", a.getAnnotationId());
        if (a.getRotation() != 0) {
            put(out, "rotation", a.getRotation());
        }
        if (a.getFlip() != 0) {
            put(out, "flip", a.getFlip());
        }
        if (a.isInverted()) {
            put(out, "invert", true);
        }
        if (a.getHash() != 0) {
            put(out, "hash", a.getHash());
        }
        put(out, "transparent", a.isTransparent());
        put(out, "createdid", a.getCreator());
        putDate(out, "createdate", a.getCreatedDate());
        put(out, "modifiedid", a.getModifier());
        putDate(out, "modifieddate", a.getModifiedDate());
        encodePermissions(out, a, doc, editMode);
        Dimension size = a.getPageSize();
        if (size != null) {
            put(out, "pagesize", size.width + "," + size.height);
        }
        if (a.getXResolution() > 0) {
            put(out, "xres", number(a.getXResolution()));
            put(out, "yres", number(a.getYResolution()));
        }
        // Each custom property is a separate line under the same key.
        String[] custom = a.getCustomProperties();
        for (int i = 0; i < custom.length; i++) {
            put(out, "customproperty", custom[i]);
        }
        if (a.getNumber() > 0) {
            // A positive number is added as one more custom property, named F_ORDINAL.
            put(out, "customproperty", "F_ORDINAL=" + a.getNumber());
        }
        // The blank line ends the section.
        out.append(EOL);
    }

    private static boolean alwaysFilled(int type) {
        return type == 8 || type == 11 || type == 12 || type == 13 || type == 14;
    }

    private void putBox(StringBuffer out, Rect r) {
        put(out, "x", r.x);
        put(out, "y", r.y);
        put(out, "width", r.width);
        put(out, "height", r.height);
    }

    private void encodeText(StringBuffer out, Annotation a, DocumentPanel doc) {
        Rect r = a.getRect();
        put(out, "x", r.x);
        put(out, "y", r.y);
        put(out, "text", encodeText(a.getText()));
        FontSettings fs = a.getFontSettings();
        // Font height is written as at least 1.
        put(out, "fontheight", Math.max(a.getFontHeight(), 1));
        if (fs != null) {
            String family = fs.family != null ? fs.family : (fs.font != null ? fs.font.getFamily() : null);
            if (family != null) {
                put(out, "fonttype", family);
                // Style bits: bold 1, italic 2. Example: bold italic Serif gives "Serif, 3".
                int style = (fs.bold ? 1 : 0) | (fs.italic ? 2 : 0);
                put(out, "fontspec", family + ", " + style);
            }
        }
        put(out, "fontsource", a.getFontSource());
        if (a.isStrikethrough()) {
            put(out, "strikethrough", true);
        }
        if (a.isUnderline()) {
            put(out, "underline", true);
        }
        if (a.getAlignment() == 1) {
            put(out, "alignment", "right");
        }
        put(out, "border", a.hasBorder());
        put(out, "semitransparent", a.isSemiTransparent());
        putColor(out, "bordercolor", a.getBorderColor(), doc);
        put(out, "borderwidth", a.getBorderWidth());
        if (a.getTextRotation() != 0) {
            put(out, "textrotation", a.getTextRotation());
        }
        if (a.getScale() != 1.0) {
            put(out, "scale", number(a.getScale()));
        }
        // Width and height are written only for a box of fixed size, which handleAction sets when
        // a text box is resized.
        if (a.isFixedSize()) {
            put(out, "width", r.width);
            put(out, "height", r.height);
        }
    }

    /** Line breaks become "&lt;n&gt;", the form the parser turns back into breaks. */
    private static String encodeText(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer b = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each newline becomes "<n>" and carriage returns are dropped. Example: "a\r\nb"
            // becomes "a<n>b".
            if (c == '\n') {
                b.append("<n>");
            } else if (c != '\r') {
                b.append(c);
            }
        }
        return b.toString();
    }

    private void encodePermissions(StringBuffer out, Annotation a, DocumentPanel doc, int editMode) {
        PermissionSet p = a.getPermissions();
        // Server mode needs both the global mode flag from AppUtil and a remote document.
        boolean server = AppUtil.isFileNetMode() && doc != null && doc.isRemote();
        // Only local annotations with a nonzero model record the security model.
        if (!server && a.getSecurityModel() != 0) {
            put(out, "securitymodel", a.getSecurityModel());
        }
        if (a.getSecurityModel() == 1 && !server) {
            // Security model 1 writes a single edit flag, true only when modify and delete are
            // both allowed, and a view level only when it is not negative.
            put(out, "edit", p.getModify() && p.getDelete());
            if (p.getView() >= 0) {
                put(out, "view", p.getView());
            }
            return;
        }
        if (server) {
            // On the server, either three edit and delete flags or the user lists are written,
            // chosen by the edit mode.
            if (AppUtil.isContentEngineMode(editMode)) {
                put(out, "fnedit", p.getModify());
                put(out, "fneditsecurity", p.getModifySecurity());
                put(out, "fndelete", p.getDelete());
            } else {
                putServerPermissions(out, p, editMode);
            }
            if (p.getView() >= 0) {
                put(out, "view", p.getView());
            }
            return;
        }
        // The first READ permission of type 1 that is not a PermissionEntry becomes the custom
        // security value; others are not written.
        Permission[] custom = p.getPermissions(Permission.READ);
        for (int i = 0; i < custom.length; i++) {
            if (custom[i].type == 1 && !(custom[i] instanceof PermissionEntry)) {
                put(out, "customsecurity", custom[i].value);
                break;
            }
        }
        // Otherwise every local right and password is written.
        put(out, "read", p.getRead());
        put(out, "modify", p.getModify());
        put(out, "execute", p.getExecute());
        put(out, "print", p.getPrint());
        put(out, "delete", p.getDelete());
        put(out, "owner", p.getOwner());
        put(out, "passwordmodify", p.getModifyPassword());
        put(out, "passwordsecurity", p.getSecurityPassword());
        put(out, "passwordtext", p.getTextPassword());
        put(out, "modifysecurity", p.getModifySecurity());
    }

    /** The server's user lists (read, write, append, client permission) or its permission list. */
    private void putServerPermissions(StringBuffer out, PermissionSet p, int editMode) {
        Permission[] all = p.getPermissions();
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            // Each PermissionEntry becomes four keys; lines repeat when there are several entries.
            if (all[i] instanceof PermissionEntry) {
                PermissionEntry e = (PermissionEntry) all[i];
                put(out, "fnpermissionid", e.id);
                put(out, "fnpermissionname", e.name);
                put(out, "fnpermissiontype", e.type == 1 ? "group" : "user");
                put(out, "fnpermissionlevel", e.levelName);
                n++;
            }
        }
        // Only when there are no entries are the read, write and append lists written in their
        // place.
        if (n == 0) {
            putList(out, p, Permission.READ, "fnread");
            putList(out, p, Permission.WRITE, "fnwrite");
            putList(out, p, Permission.APPEND, "fnappend");
        }
        put(out, "fnclientpermission", p.getClientPermission());
    }

    private void putList(StringBuffer out, PermissionSet p, int right, String key) {
        Permission[] list = p.getPermissions(right);
        // Only the first permission in each list is written, with type 1 shown as "group".
        if (list.length > 0) {
            put(out, key, list[0].value);
            put(out, key + "type", list[0].type == 1 ? "group" : "user");
        }
    }

    // ------------------------------------------------------------------ values

    private static void put(StringBuffer out, String key, String value) {
        // Null and whitespace-only values write nothing.
        if (value != null && value.trim().length() > 0) {
            out.append(key).append('=').append(value).append(EOL);
        }
    }

    /** A whole number without a fraction ("2"), otherwise the decimal form ("1.5"). */
    private static String number(double d) {
        // Whole values print without a fraction. Example: 2.0 gives "2", 1.5 gives "1.5"; NaN and
        // infinities are not whole here and print as Java writes doubles.
        return d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static void put(StringBuffer out, String key, long value) {
        out.append(key).append('=').append(value).append(EOL);
    }

    private static void put(StringBuffer out, String key, boolean value) {
        out.append(key).append('=').append(value ? '1' : '0').append(EOL);
    }

    /** A colour as the parser reads it: packed by the colour masks when they apply, else as text. */
    private static void putColor(StringBuffer out, String key, Color c, DocumentPanel doc) {
        if (c == null) {
            return;
        }
        // The packed form is used only when AppUtil has colour masks and the document has unsaved
        // changes. Each channel is shifted, cut to its mask, and the results are ORed into one
        // int.
        if (AppUtil.hasColorMasks() && doc != null && doc.hasUnsavedChanges()) {
            int v = (((c.getAlpha() << AppUtil.alphaShift) & AppUtil.alphaMask)
                    | ((c.getRed() << AppUtil.redShift) & AppUtil.redMask)
                    | ((c.getGreen() << AppUtil.greenShift) & AppUtil.greenMask)
                    | ((c.getBlue() << AppUtil.blueShift) & AppUtil.blueMask));
            put(out, key, v);
        } else {
            put(out, key, AppUtil.colorToString(c));
        }
    }

    /** A date in the parser's form, in GMT; English month names when AppUtil asks for them. */
    private static void putDate(StringBuffer out, String key, GregorianCalendar c) {
        if (c != null) {
            // Hours use kk, so midnight prints as 24, and the zone is GMT whatever the default
            // time zone is.
            SimpleDateFormat f = AppUtil.useEnglishDates() ? new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH)
                    : new SimpleDateFormat(DATE_FORMAT);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            put(out, key, f.format(c.getTime()));
        }
    }
}
