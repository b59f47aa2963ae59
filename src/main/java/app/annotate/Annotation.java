/*
 * Holds one annotation's data and answers the engine's questions about it. Geometry lives in three
 * stores (a box, a start/end pair and a point list), and the type code picks which one getBounds,
 * setBounds, the handle code and hit testing read. Most setters that change what is drawn set the
 * changed flag through markChanged, and geometry setters also drop the cached editable point list,
 * which getPointList rebuilds on demand. Text boxes are measured and laid out with font metrics
 * from a scratch image, and the caret and selection methods move over that text. Permissions and
 * the security info share one PermissionSet and drive the lock, select and delete checks, while
 * finishLoading clears the change flags once the parser is done.
 */
package app.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

import app.image.DecodeParams;
import app.image.Image2;
import ji.awt.ItemMap;
import ji.awt.PathPoint;
import ji.awt.PointList;
import ji.awt.Position;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import ji.font.FontSettings;
import ji.secure.PermissionSet;
import ji.secure.SecurityInfo;
import ji.secure.SecuritySet;

import ji.v1event.ProgressListener;

/**
 * One annotation: its type, geometry in page coordinates, colours and line, text and font,
 * dates, permissions and security, and the editing state the annotation engine keeps on it.
 * <p>
 * Type codes: 1 rectangle, 2 oval, 3 polygon, 4 line, 5 arrow, 6 open polygon, 7 text, 8 note,
 * 9 stamp, 10 freehand, 11 redact, 12 redact polygon, 13 highlight, 14 highlight polygon, 15
 * select; data sections 16 custom, 17 document, 18 remove.
 * <p>
 * Geometry by type: rectangle-like types (1, 8, 11, 13), ovals (2), text and stamps (7, 9) keep
 * a box; lines and arrows (4, 5) a start and an end point; polygon types (3, 6, 10, 12, 14) a
 * point list. Ovals are also read as a centre (start) with half extents (offsets, radii).
 * Getters return copies; changes go through the setters.
 */
public class Annotation {

    /** Section and type names, indexed by type code. */
    private static final String[] TYPE_NAMES = { "", "Rectangle", "Oval", "Polygon", "Line", "Arrow", "OpenPolygon",
            "Text", "Note", "Stamp", "Freehand", "Redact", "RedactPolygon", "Highlight", "HighlightPolygon", "Select",
            "Custom", "Document", "Remove" };

    /** Other names accepted for a type: the script API's and the tool action names. */
    private static final String[][] TYPE_ALIASES = { { "poly", "3" }, { "openpoly", "6" }, { "polyopen", "6" },
            { "polyline", "6" }, { "redactpoly", "12" }, { "polyredact", "12" }, { "highlightpoly", "14" },
            { "polyhighlight", "14" }, { "ellipse", "2" }, { "rect", "1" } };

    /** Script names that start a tool with a style variant of one of the types. */
    private static final String[] TOOL_VARIANTS = { "ruler", "angle", "anglereversed", "square", "circle", "hyperlink",
            "textsolid" };

    /** Size of a selection handle, in page pixels. */
    public static final int HANDLE_SIZE = 8;

    /**
     * Shared by every instance and read only through the synchronized newSerial, so two
     * annotations built at once on different threads still get different serials. Numbering starts
     * at 1, so each serial a constructor hands out is positive and hasSerial answers true.
     */
    private static int nextSerial = 1;

    /**
     * Set once by every constructor and only handed back through getLogName.
     */
    private final String logName;
    private int serverMode;
    private String docKey;
    private String viewerId;
    private DocumentPanel document;

    /**
     * 0 when the constructor could not resolve the section name; otherwise one of the codes in the
     * class comment. setShape, setPolygon(int, ...), initText, initNote, setNote, setContent and
     * setProperties all overwrite it.
     */
    private int type;
    /**
     * The per-instance number from newSerial; getId, getUniqueId and getEventData (without a
     * server id) all report it, and getSequenceNumber falls back to it while no sequence is set.
     */
    private final int serial;
    /**
     * 0 means no sequence was given, and getSequenceNumber then answers the serial instead.
     */
    private int sequence;
    /**
     * A positive ordinal marks the annotation as numbered (isNumbered), and level() reads it when
     * the layer is 0.
     */
    private int ordinal;
    /**
     * Read as a bit mask by maskGroup, with 0 meaning the annotation is in every group, and
     * returned directly by level() when positive.
     */
    private int layer;
    /**
     * Written only from this package through setStackLevel and reported by getLevel.
     */
    private int stackLevel;
    private int depth;
    /**
     * 1-based; 0 or a negative value means the annotation shows on every page, which getPage and
     * isVisibleAt both rely on.
     */
    private int page;
    private int state;
    private int flags;
    private int mode;

    private String name;
    private String label;
    private String key;
    private String stateText;
    private String description;
    private String tooltip;
    private String displayTooltip;
    private String numberText;
    private String annotationId;
    private String originalId;
    private String fileNetId;
    private String annotatedId;
    private String documentId;
    private String noteId;
    private String selector;
    private String hyperlink;
    private String hyperlinkSettings;
    private String aspectRatio;
    private String resource;
    /**
     * Kept in the order added; getCustomProperties hands out a fresh array each call, so callers
     * cannot change the stored list through it.
     */
    private Vector customProperties = new Vector();
    private Vector rawParameters = new Vector();
    /**
     * The raw lines of a custom (16) or document (17) section; setProperties stores them together
     * with the section type.
     */
    private String[] properties;
    private ItemMap relativePoints;

    // geometry
    private Rect rect = new Rect();
    /**
     * Line and arrow ends. translate moves these for every type, so the store stays consistent if
     * the type later changes.
     */
    private PathPoint start = new PathPoint(0, 0);
    private PathPoint end = new PathPoint(0, 0);
    /**
     * Never null: setPolygon(null) replaces it with an empty list, so code that reads
     * polygon.npoints needs no null check.
     */
    private PointList polygon = new PointList();
    private PointList basePolygon;
    /**
     * Cache for getPointList; null means it must be rebuilt, and geometryChanged resets it on
     * every geometry change.
     */
    private PointList pointList;
    private PointList dragPoints;
    /**
     * The view-pixel points of the drawing gesture, copied on store; they do not feed getBounds or
     * any other geometry reader.
     */
    private PointList drawnPoints;
    /**
     * Shared by the anchor and start-x accessors: setStartX and setAnchorX write the same field.
     */
    private int anchorX;
    private int anchorY;

    /**
     * Written by commit from getRect; getSavedRect answers the live box while this is null.
     */
    private Rect savedRect;
    /**
     * The screen bounds before the last setScreenBounds, so the old area can be repainted after a
     * move.
     */
    private Rect oldBounds;
    private Rect clipBounds;
    private Rect screenBounds;
    private Rect selectionBounds;
    private Rect labelBounds;
    private Rect renderBounds;
    private Rect viewShapeBounds;
    private Rect viewLabelRect;
    private Rect viewStrokeBounds;
    private Rect viewTailBounds;
    private Rect viewFrameBounds;
    /**
     * -1 while no handle is selected; resetHandles returns it there.
     */
    private int selectedNode = -1;
    /**
     * Always kept in 0..359 by setRotation through normalizeAngle.
     */
    private int rotation;
    private int baseRotation;
    private int textRotation;
    private int flip;
    /**
     * Stamp scale: for a non-text stamp (type 9) getBounds multiplies the box by it and setBounds
     * divides by it, so the stored box stays the unscaled size.
     */
    private double scale = 1.0;
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    private double viewScale = 1.0;
    /**
     * 0 means not set, and getLength then computes the distance between the line's ends.
     */
    private double length;
    private double scaledLength;
    private double measureValue;
    private double sweep;
    private Dimension pageSize;
    private Dimension originalPageSize;
    private Dimension storedSize;
    private Dimension cachedSize;
    private Dimension originalSize;
    private Dimension normalSize;
    private double xResolution;
    private double yResolution;
    private int resolutionUnit;
    private long hash;

    // line and colours
    private Color lineColor = Color.black;
    /**
     * While null the shape is never drawn filled, whatever the filled flag says (isFilled and
     * fillOf).
     */
    private Color fillColor;
    private Color headColor;
    private Color borderColor;
    private Color selectColor;
    /**
     * A double so that half the width can be taken without integer rounding in the padding and
     * hit-test code; 0 or less means no stroke.
     */
    private double lineWidth = 1;
    private int originalLineWidth = 1;
    private int outlineWidth;
    private int borderWidth = 1;
    private int baseWidth;
    private int arrowHeadSize = 10;
    /**
     * Below 1.0 fillOf turns it into the fill's alpha channel.
     */
    private double opacity = 1.0;
    private boolean filled;
    private boolean fillEnabled = true;
    private boolean transparent;
    private boolean semiTransparent;
    private boolean border = true;
    private boolean headAtStart;

    // text
    private String text = "";
    private FontSettings fontSettings;
    /**
     * 0 means no override, and the font size then comes from the font settings' point size.
     */
    private int fontHeight;
    private double fontScale = 1.0;
    private double textScale = 1.0;
    /**
     * 0 is left and 1 is right in toggleAlignment.
     */
    private int alignment;
    private int textOption;
    private String fontSpec;
    private String fontSource;
    private boolean strikethrough;
    private boolean underline;
    private boolean textMode;
    private boolean rectangular;
    private boolean autoFit = true;

    // text editing
    private int caret;
    private int selectionStart = -1;
    private int selectionEnd = -1;
    private String clipboardText;
    /**
     * Each entry is an Object[] holding the text and its caret as an Integer; undo pops the most
     * recent one.
     */
    private Vector undoStack = new Vector();
    /**
     * null means the character layout is out of date; setText, invalidate and resetLayout clear
     * it, and needsLayout checks it for text annotations.
     */
    private int[] charXs;
    private int[] charYs;
    private int[] charWidths;
    private int[] charHeights;
    private String[] charIds;
    private long lastEditTime;
    private boolean fullRepaint;

    // dates and people
    private GregorianCalendar created;
    private GregorianCalendar modified;
    private String creator;
    private String modifier;
    private String createDateText;
    private String modifiedDateText;
    private String user;
    /**
     * Taken when the object is built; getCreationTime uses it only while no creation date has been
     * set.
     */
    private long creationTime = System.currentTimeMillis();
    /**
     * Set by setDirty(true) and reset to 0 by clearUpdate.
     */
    private long updateTime;
    private long moveTime;
    private int updateCount;
    private int refreshCount;

    // security
    private PermissionSet permissions = new PermissionSet();
    private SecurityInfo security = new SecurityInfo(permissions);
    private int securityModel;
    private boolean editable = true;

    // state flags
    private boolean selected;
    private boolean selectable = true;
    private boolean visible = true;
    private boolean active = true;
    private boolean highlighted;
    private boolean focusable;
    private boolean dirty;
    private boolean changed;
    private boolean painted;
    private boolean painting;
    private boolean repaintNeeded;
    private boolean pending;
    private boolean done;
    private boolean loaded;
    private boolean transformed;
    private boolean creating;
    private boolean finished;
    private boolean saved;
    private boolean started;
    private boolean busy;
    private boolean removed;
    private boolean template;
    /**
     * Lets an annotation of another type count as a stamp in isStamp.
     */
    private boolean stamp;
    /**
     * A stamp that shows text rather than an image: getBounds ignores the stamp scale for it, and
     * getSubType reports it as 7.
     */
    private boolean textStamp;
    private boolean stampScaling;
    private boolean autoSize;
    private boolean fixedSize;
    private boolean sized;
    private boolean resizable = true;
    private boolean resized;
    private boolean rotated;
    private boolean clipped;
    private boolean cached;
    private boolean behindImage;
    private boolean overlay;
    private boolean blankOut;
    private boolean inverted;
    private boolean burnable = true;
    private boolean burned;
    private boolean rulerTool;
    private boolean angleTool;
    private boolean angleToolFlip;
    private boolean shadowOn;
    private boolean toolMode;
    private boolean editMode;
    private boolean animated;
    /**
     * Starts true; setFixed is its only writer.
     */
    private boolean fixed = true;
    private boolean framePainted;
    private boolean prepared;
    /**
     * True from construction until finishLoading, so only annotations built by the user stay new;
     * isNewItem also checks loaded.
     */
    private boolean newItem = true;
    private boolean saveState = true;

    /**
     * An Object[] of copies of the box, both line ends and the point list taken by saveState;
     * restoreState uses it once and then sets it back to null.
     */
    private Object savedGeometry;

    /**
     * A section of the annotation data: the type comes from the section name.
     */
    public Annotation(String typeName, String logName, int serverMode, String docKey) {
        // Constructor for a parsed section: the section name sets the type, and the document key
        // and server mode come from the loader.
        this.logName = logName;
        this.serverMode = serverMode;
        this.docKey = docKey;
        this.serial = newSerial();
        // typeOf answers -1 for an empty name or "all" and -2 for an unknown one; both become type
        // 0 here, while name keeps the section name exactly as read. For example "[Rectangle]"
        // gives 1 and "Widget" gives 0.
        int t = typeOf(typeName);
        this.type = t > 0 ? t : 0;
        this.name = typeName;
    }

    /**
     * Same as the section constructor, then records the fill flag and colour as read.
     */
    public Annotation(String typeName, boolean filled, Color fillColor, String logName, int serverMode, String docKey) {
        this(typeName, logName, serverMode, docKey);
        this.filled = filled;
        this.fillColor = fillColor;
    }

    /**
     * A text section with the default font and colour.
     */
    public Annotation(String typeName, Font font, Color textColor, String logName, int serverMode, String docKey) {
        // The text colour is stored as the line colour, which strokeOf and getLineColor later
        // return; setFont builds the FontSettings from the given font.
        this(typeName, logName, serverMode, docKey);
        this.lineColor = textColor;
        setFont(font);
    }

    /**
     * Chains to the text constructor first so the font is set, then records the fill.
     */
    public Annotation(String typeName, Font font, Color textColor, boolean filled, Color fillColor, String logName,
            int serverMode, String docKey) {
        this(typeName, font, textColor, logName, serverMode, docKey);
        this.filled = filled;
        this.fillColor = fillColor;
    }

    /**
     * A new annotation drawn by the user; its type is set by the first setShape, setPolygon,
     * initText or initNote call.
     */
    public Annotation(String name, Color lineColor, int lineWidth, String logName, int editMode, String viewerId) {
        // Constructor for an annotation drawn in the viewer: the editing mode arrives in
        // serverMode, the viewer id also becomes the user, the document key stays null and the
        // type stays 0.
        this.logName = logName;
        this.serial = newSerial();
        this.name = name;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.originalLineWidth = lineWidth;
        this.serverMode = editMode;
        this.viewerId = viewerId;
        this.user = viewerId;
    }

    /**
     * Static and synchronized, so the class lock guards the increment of the shared counter.
     */
    private static synchronized int newSerial() {
        return nextSerial++;
    }

    // ------------------------------------------------------------------ type tables

    /** The section name of a type ("Rectangle", ...), or "" for an unknown code. */
    public static String typeName(int type) {
        // Codes outside the table give "", and code 0 does too since its entry is empty.
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "";
    }

    public static String typeName(int type, String logName) {
        return typeName(type);
    }

    public static String getTypeName(int type) {
        return typeName(type);
    }

    public static String getTypeName(int type, boolean upperCase) {
        // Upper-cases the table name; an unknown code still gives "".
        return upperCase ? typeName(type).toUpperCase() : typeName(type);
    }

    /** The name put in place of "&lt;type&gt;" in labels and descriptions. */
    public static String typeLabel(int type, String docKey) {
        return typeName(type);
    }

    /**
     * The type code of a section, script or tool name (case-insensitive, "[...]" allowed); -1 for
     * an empty name or "all", -2 for an unknown one.
     */
    public static int typeOf(String typeName) {
        // Resolution order: null, then trim and lower-case, then strip one pair of brackets, then
        // an "ann" prefix, then the empty or wildcard check, then the table lookup.
        if (typeName == null) {
            return -1;
        }
        String s = typeName.trim().toLowerCase();
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        // The prefix is removed only when the whole name is not itself a known name, so
        // "[AnnRect]" becomes "annrect", then "rect", then 1.
        if (s.startsWith("ann") && s.length() > 3 && lookup(s) < 0) {
            s = s.substring(3);
        }
        // Checked after the brackets and prefix are stripped, so "[]", "[all]" and "*" all give
        // -1.
        if (s.length() == 0 || s.equals("all") || s.equals("*")) {
            return -1;
        }
        int t = lookup(s);
        // lookup starts at index 1 and otherwise answers -2, so every non-positive result here is
        // -2.
        return t > 0 ? t : -2;
    }

    /**
     * Section names are tried before aliases, and an alias's code is stored as text and parsed on
     * each hit, so "ellipse" gives 2 and "polyline" gives 6.
     */
    private static int lookup(String lower) {
        for (int i = 1; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].toLowerCase().equals(lower)) {
                return i;
            }
        }
        for (int i = 0; i < TYPE_ALIASES.length; i++) {
            if (TYPE_ALIASES[i][0].equals(lower)) {
                return Integer.parseInt(TYPE_ALIASES[i][1]);
            }
        }
        return -2;
    }

    public static int getTypeId(String typeName) {
        return typeOf(typeName);
    }

    /**
     * True for the type names of the drawing tools 1..14 and the script's tool variants
     * (RULER, ANGLE, ANGLEREVERSED, SQUARE, CIRCLE, HYPERLINK, TEXTSOLID, STAMPMENUn).
     */
    public static boolean isValidType(String typeName) {
        // Tool variants are matched exactly, and any name beginning with "stampmenu" counts
        // whatever follows it (for example "STAMPMENU3"). Everything else must resolve to a
        // drawing type 1..14, so "Select" (15), the data sections and unknown names (-2) all
        // answer false.
        if (typeName == null) {
            return false;
        }
        String s = typeName.trim().toLowerCase();
        for (int i = 0; i < TOOL_VARIANTS.length; i++) {
            if (TOOL_VARIANTS[i].equals(s)) {
                return true;
            }
        }
        if (s.startsWith("stampmenu")) {
            return true;
        }
        int t = typeOf(s);
        return t >= 1 && t <= 14;
    }

    /**
     * Parses "w:h" with positive integers; null when the text is not of that form.
     */
    public static Dimension parseAspectRatio(String ratio) {
        // Example: "4:3" gives a 4 x 3 Dimension, " 16 : 9 " works because each side is trimmed,
        // and "0:1", ":3", "4" and "a:b" all give null.
        if (ratio == null) {
            return null;
        }
        int p = ratio.indexOf(':');
        if (p <= 0) {
            return null;
        }
        try {
            int w = Integer.parseInt(ratio.substring(0, p).trim());
            int h = Integer.parseInt(ratio.substring(p + 1).trim());
            return w > 0 && h > 0 ? new Dimension(w, h) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The drawing class: 1 box (1, 11, 13), 2 oval, 3 closed outline (3, 8, 12, 14), 4 line, 5
     * arrow, 6 open outline (6, 10), 7 text, 9 stamp; data sections keep their code.
     */
    public int getRenderType() {
        // Unlike getShapeType and getShape, this maps a note (8) to the closed-outline class 3, so
        // notes are drawn as outlines.
        switch (type) {
            case 11:
            case 13:
                return 1;
            case 8:
            case 12:
            case 14:
                return 3;
            case 10:
                return 6;
            default:
                return type;
        }
    }

    /**
     * The shape class used when drawing with the mouse: 1 box (1, 11, 13), 3 polygon (3, 12,
     * 14), 6 open polygon (6, and freehand, whose points the drag adds), other types keep their
     * code.
     */
    public int getShapeType() {
        // Keeps a note as 8 and text as 7, so the mouse-drawing code treats them as their own
        // classes.
        switch (type) {
            case 11:
            case 13:
                return 1;
            case 12:
            case 14:
                return 3;
            case 10:
                return 6;
            default:
                return type;
        }
    }

    /**
     * The geometry class used for hit testing and resizing: 1 box (1, 11, 13), 2 oval, 3 polygon
     * (3, 12, 14), 4 line, 5 arrow, 6 open polygon (6, 10 freehand), 8 note, 9 text or stamp box.
     */
    public int getShape() {
        // Text (7) is reported as 9, so text boxes share the stamp-box path in getHandles,
        // contains and scaleBy; a note keeps 8 and falls to the default box handling there.
        switch (type) {
            case 11:
            case 13:
                return 1;
            case 12:
            case 14:
                return 3;
            case 10:
                return 6;
            case 7:
                return 9;
            default:
                return type;
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int t) {
        type = t;
    }

    public int getKind() {
        return type;
    }

    public int getAnnotationType() {
        return type;
    }

    public int getSectionType() {
        return type;
    }

    /** The type, with a stamp that shows text reported as text (7). */
    public int getSubType() {
        // A stamp carrying text is reported as 7; every other annotation reports its own type.
        return type == 9 && textStamp ? 7 : type;
    }

    /** True when one of the type names (or "all") in a comma list names this type. */
    public boolean matchesType(String names) {
        if (names == null) {
            return false;
        }
        // Each token is trimmed and resolved with typeOf, so aliases and bracketed names match as
        // well; "all" matches any type, while an unknown name resolves to -2 and so matches none
        // of the codes 0..18.
        StringTokenizer st = new StringTokenizer(names, ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (s.equalsIgnoreCase("all") || typeOf(s) == type) {
                return true;
            }
        }
        return false;
    }

    public boolean isSpecial() {
        // The data sections 16, 17 and 18; bq, isPaintable and isBurnable all exclude them.
        return type == 16 || type == 17 || type == 18;
    }

    public boolean isStamp() {
        return type == 9 || stamp;
    }

    public boolean isTextStamp() {
        return textStamp;
    }

    public boolean isFreehand() {
        return type == 10;
    }

    public boolean isClosed() {
        // Includes notes (8) but not text (7), stamps (9), lines or the open outlines 6 and 10.
        return type == 1 || type == 2 || type == 3 || type == 8 || type == 11 || type == 12 || type == 13 || type == 14;
    }

    public boolean isClosedPath() {
        return isClosed();
    }

    public boolean isSimple() {
        return type == 1 || type == 2 || type == 11 || type == 13;
    }

    public boolean isPair() {
        return type == 4 || type == 5;
    }

    public boolean isDoubleLine() {
        // The same test as isAngleMeasure: an open polygon drawn with the angle tool.
        return type == 6 && angleTool;
    }

    public boolean isAngleMeasure() {
        return type == 6 && angleTool;
    }

    public boolean isLengthMeasure() {
        return type == 4 && rulerTool;
    }

    public boolean hasAngle() {
        return angleTool;
    }

    public boolean isArcMode() {
        return angleTool;
    }

    public boolean isAngleFlipped() {
        return angleToolFlip;
    }

    public boolean isReversed() {
        return angleToolFlip;
    }

    /** Notes are drawn with a shadow. */
    public boolean isDoubleArrow() {
        return type == 8;
    }

    public boolean isRotatable() {
        return type == 7 || type == 9;
    }

    public boolean isKeepAspect() {
        // An explicit aspect ratio, or an image stamp (a text stamp is excluded), keeps its
        // proportions.
        return aspectRatio != null || (type == 9 && !textStamp);
    }

    public boolean keepsAspectRatio() {
        return isKeepAspect();
    }

    public void setAspectRatio(String ratio) {
        aspectRatio = ratio;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    // ------------------------------------------------------------------ identity, names, page

    public long getId() {
        // The int serial widened to long, so equal serials give equal ids.
        return serial;
    }

    public int getSerial() {
        return serial;
    }

    public boolean hasSerial() {
        return serial > 0;
    }

    public long getUniqueId() {
        return serial;
    }

    public int getIndex(int unused) {
        return serial;
    }

    public int i(int unused) {
        return serial;
    }

    public int getSequenceNumber() {
        // Example: sequence 0 and serial 12 give 12; sequence 4 gives 4.
        return sequence > 0 ? sequence : serial;
    }

    public void setSequence(int n) {
        sequence = n;
    }

    public int getNumber() {
        return ordinal;
    }

    public void setOrdinal(int n) {
        ordinal = n;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public boolean isNumbered() {
        return ordinal > 0;
    }

    public void setNumberText(String s) {
        numberText = s;
    }

    public String getNumberText() {
        return numberText;
    }

    /** The numbering level: the layer, or 1 for a numbered annotation on layer 0. */
    public int level(int def) {
        // Example: layer 4 gives 4; layer 0 with ordinal 3 gives 1; layer 0 with ordinal 0 gives
        // def.
        if (layer > 0) {
            return layer;
        }
        return ordinal > 0 ? 1 : def;
    }

    /** The place in the set's stacking order (1 the bottom), as AnnotationSet.refresh() numbers it. */
    public int getLevel() {
        return stackLevel;
    }

    void setStackLevel(int n) {
        stackLevel = n;
    }

    public void setLayer(int l) {
        layer = l;
    }

    public void setDepth(int d) {
        depth = d;
    }

    public int getDepth() {
        return depth;
    }

    /** The mask of layer bits this annotation belongs to (layer 0 belongs to every group). */
    public int maskGroup(int mask) {
        // Example: layer 6 and mask 3 give 2 (the shared bit); layer 0 gives the mask unchanged,
        // and a result of 0 means no group in the mask contains it.
        return layer == 0 ? mask : mask & layer;
    }

    /** The server id ("id=" of the annotation data). */
    public String getAnnotationId() {
        return annotationId;
    }

    public void setId(String id) {
        annotationId = id;
    }

    public void setOriginalId(String id) {
        originalId = id;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setFileNetId(String id) {
        fileNetId = id;
    }

    public String getFileNetId() {
        return fileNetId;
    }

    public void setAnnotatedId(String id) {
        annotatedId = id;
    }

    public String getAnnotatedId() {
        return annotatedId;
    }

    public void setDocumentId(String id) {
        documentId = id;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getCollectionId() {
        return documentId;
    }

    public void setNoteId(String id) {
        noteId = id;
    }

    public String getNoteId() {
        return noteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        name = s;
        // Marks the annotation changed, so a rename counts as an edit for the save logic.
        markChanged();
    }

    public String getTitle() {
        return name;
    }

    public String c9() {
        return name;
    }

    public String ce() {
        // The name, with null read as "".
        return name != null ? name : "";
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String s) {
        label = s;
        markChanged();
    }

    public String b(DocumentPanel doc) {
        return label;
    }

    /** True when the annotation is linked to something (its label holds an association). */
    public boolean c(DocumentPanel doc) {
        // Any non-empty label counts; the document argument is not consulted.
        return label != null && label.length() > 0;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String s) {
        key = s;
        markChanged();
    }

    public String du() {
        // The key, with null read as "".
        return key != null ? key : "";
    }

    public String getStyleKey() {
        return key;
    }

    public void setState(String s, DocumentPanel doc) {
        stateText = s;
        markChanged();
    }

    public String dc() {
        return stateText;
    }

    public String d0() {
        // Owner resolution: the permission set's owner first, then the security info's owner, then
        // the creator, and "" when none is set.
        String owner = permissions.getOwner();
        if (owner == null) {
            owner = security.getOwner();
        }
        return owner != null ? owner : (creator != null ? creator : "");
    }

    /** True for annotations that take part in the properties dialog (not data sections). */
    public boolean bq() {
        // True for every type except the data sections 16..18.
        return !isSpecial();
    }

    public void setDescription(String s) {
        description = s;
    }

    public String getDescription() {
        return description;
    }

    public void applyDescription(String s, DocumentPanel doc) {
        setDescription(s);
    }

    public String getTooltipText() {
        return tooltip;
    }

    public void setTooltip(String s) {
        tooltip = s;
    }

    public void setDisplayTooltip(String s) {
        displayTooltip = s;
    }

    public String getDisplayTooltip() {
        // Falls back to the plain tooltip while no display tooltip is set.
        return displayTooltip != null ? displayTooltip : tooltip;
    }

    public void setHyperlink(String s) {
        hyperlink = s;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    public void setHyperlinkSettings(String s, DocumentPanel doc) {
        hyperlinkSettings = s;
    }

    public String getHyperlinkSettings() {
        return hyperlinkSettings;
    }

    public void setSelector(String s) {
        selector = s;
    }

    public String getSelector() {
        return selector;
    }

    public void addCustomProperty(String s) {
        customProperties.addElement(s);
    }

    public String[] getCustomProperties() {
        // copyInto fills a new array in insertion order, so the caller gets a snapshot.
        String[] a = new String[customProperties.size()];
        customProperties.copyInto(a);
        return a;
    }

    /** Keeps a parameter as read, for annotations whose geometry is resolved later. */
    public void addRawParameter(String s) {
        rawParameters.addElement(s);
    }

    public String[] getRawParameters() {
        String[] a = new String[rawParameters.size()];
        rawParameters.copyInto(a);
        return a;
    }

    public void setRelativePoints(ItemMap points) {
        relativePoints = points;
    }

    public ItemMap getRelativePoints() {
        return relativePoints;
    }

    /** The lines of a custom (16) or document (17) section. */
    public void setProperties(int sectionType, String[] lines) {
        // Also overwrites the type, so the section code here decides how the annotation is
        // classified from then on.
        type = sectionType;
        properties = lines;
    }

    public String[] getProperties() {
        return properties;
    }

    public void setDocument(DocumentPanel doc) {
        document = doc;
    }

    public DocumentPanel getDocument() {
        return document;
    }

    public String getLogName() {
        return logName;
    }

    public String getDocKey() {
        return docKey;
    }

    public int getServerMode() {
        return serverMode;
    }

    /** The page (1-based); def when the annotation is on every page (page 0). */
    public int getPage(int def) {
        // Example: page 3 gives 3 whatever def is; page 0 gives def.
        return page > 0 ? page : def;
    }

    public int getPageNumber(int def) {
        return getPage(def);
    }

    public int getPageKey(int def) {
        return getPage(def);
    }

    public void setPage(int p) {
        page = p;
    }

    /** Returns p when the annotation shows on page p, otherwise its own page. */
    public int isVisibleAt(int p) {
        // Example: on page 3 and asked about page 5 it answers 3, so isOnPage(5) is false; on page
        // 0 it answers 5 and shows on every page.
        return page <= 0 || page == p ? p : page;
    }

    public boolean isOnPage(int p) {
        return isVisibleAt(p) == p;
    }

    public boolean appliesTo(DocumentPanel context) {
        return context != null;
    }

    public int getState() {
        return state;
    }

    public void setState(int s) {
        state = s;
    }

    public int getSaveState() {
        // The saveState flag as 1 or 0; setSaved is its only writer.
        return saveState ? 1 : 0;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public boolean hasFlag(int f) {
        // Every bit of f must be set: flags 6 (binary 110) with f 2 is true, with f 3 is false,
        // and f 0 is always true.
        return (flags & f) == f;
    }

    public void setMode(int m) {
        mode = m;
    }

    public int getMode() {
        return mode;
    }

    public void setTemplate(boolean b) {
        template = b;
    }

    public boolean isTemplate() {
        return template;
    }

    // ------------------------------------------------------------------ geometry

    /**
     * Sets the type and the geometry read from a section: x1, y1, x2, y2 for lines and arrows,
     * otherwise x, y, width, height.
     */
    public void setBounds(int t, int a, int b, int c, int d) {
        // Widens the two last values to long and delegates; for lines they are the end point,
        // otherwise width and height.
        setShape(t, a, b, (long) c, (long) d);
    }

    public void setShape(int t, int a, int b, int c, int d) {
        setShape(t, a, b, (long) c, (long) d);
    }

    public void setShape(int t, int a, int b, long c, long d) {
        // Only the store for the new type is replaced; the other stores keep their old values.
        // Example: setShape(4, 10, 20, 110, 20) gives a line from (10,20) to (110,20) whose
        // getBounds is (10, 20, 100, 0).
        type = t;
        if (t == 4 || t == 5) {
            start = new PathPoint(a, b);
            end = new PathPoint(c, d);
        } else {
            rect = new Rect(a, b, c, d);
        }
        geometryChanged();
    }

    public void setPolygon(int t, Polygon p) {
        type = t;
        setPolygon(p);
    }

    /**
     * A PointList is a Polygon, so the cast routes to the Polygon overload, which copies the
     * points.
     */
    public void setPolygon(int t, PointList p) {
        setPolygon(t, (Polygon) p);
    }

    public void setPolygon(Polygon p) {
        // The points are copied into a new list, so later changes to the argument do not reach the
        // annotation.
        polygon = p == null ? new PointList() : new PointList(p.xpoints, p.ypoints, p.npoints);
        geometryChanged();
    }

    public void setPolygon(PointList p) {
        setPolygon((Polygon) p);
    }

    /** Sets the outline's points (the geometry). */
    public void setPoints(Polygon p) {
        setPolygon(p);
    }

    /** Records the points the outline was drawn with (view pixels); the geometry is unchanged. */
    public void setPoints(PointList p) {
        // Stores a copy, or null, and leaves the geometry, the change flag and the point-list
        // cache as they were.
        drawnPoints = p == null ? null : p.copy();
    }

    private void geometryChanged() {
        // Dropping the cache makes the next getPointList rebuild from the new geometry;
        // markChanged records the edit.
        pointList = null;
        markChanged();
    }

    /** The box of box-like types; for others the bounds. */
    public Rect getRect() {
        // Lines and every polygon type answer their computed bounds, since the box store is not
        // their geometry.
        switch (type) {
            case 4:
            case 5:
            case 3:
            case 6:
            case 10:
            case 12:
            case 14:
                return getBounds();
            default:
                return new Rect(rect);
        }
    }

    public void setRect(Rect r) {
        if (r != null) {
            // Stores a copy; a null argument is ignored and leaves the changed flag untouched.
            rect = new Rect(r);
            geometryChanged();
        }
    }

    /** The bounding box in page coordinates. */
    public Rect getBounds() {
        // Line bounds are normalised whichever way the line points: start (110,50) and end (10,20)
        // give (10, 20, 100, 30).
        switch (type) {
            case 4:
            case 5: {
                long x = Math.min(start.x, end.x);
                long y = Math.min(start.y, end.y);
                return new Rect(x, y, Math.abs(end.x - start.x), Math.abs(end.y - start.y));
            }
            case 3:
            case 6:
            case 10:
            case 12:
            case 14:
                // An empty point list gives an empty Rect rather than the AWT bounds of no points.
                return polygon.npoints > 0 ? new Rect(polygon.getBounds()) : new Rect();
            case 9:
                // Example: an image stamp stored as 200 x 100 at scale 0.5 reports 100 x 50.
                if (!textStamp && scale != 1.0) {
                    return new Rect(rect.x, rect.y, (long) (rect.width * scale), (long) (rect.height * scale));
                }
                return new Rect(rect);
            default:
                return new Rect(rect);
        }
    }

    /** Moves or resizes the annotation so that its bounds become r. */
    public void setBounds(Rect r) {
        // A null rectangle is ignored.
        if (r == null) {
            return;
        }
        switch (type) {
            case 4:
            case 5: {
                // The old bounds must be taken before either end moves, because getBounds reads
                // both ends.
                Rect old = getBounds();
                start = mapInto(start, old, r);
                end = mapInto(end, old, r);
                geometryChanged();
                break;
            }
            case 3:
            case 6:
            case 10:
            case 12:
            case 14: {
                // Each vertex keeps its relative place inside the bounds, so the outline stretches
                // to fill the new rectangle.
                Rect old = getBounds();
                PointList p = new PointList();
                for (int i = 0; i < polygon.npoints; i++) {
                    PathPoint q = mapInto(polygon.get(i), old, r);
                    p.addPoint((int) q.x, (int) q.y);
                }
                setPolygon(p);
                break;
            }
            default: {
                // a box drawn with an aspect ratio (the square tool's "1:1") takes its height from its width
                Dimension ratio = type == 1 ? parseAspectRatio(aspectRatio) : null;
                if (ratio != null) {
                    // Example: with "1:1" a width of 40 gives height 40; with "4:3" a width of 80
                    // gives 60. Only a rectangle (type 1) applies the ratio here.
                    r = new Rect(r.x, r.y, r.width, r.width * ratio.height / ratio.width);
                }
                // Undoes the stamp scale that getBounds applies: bounds of 100 x 50 at scale 0.5
                // store a 200 x 100 box, so getBounds then answers the rectangle that was set.
                if (type == 9 && !textStamp && scale != 1.0) {
                    r = new Rect(r.x, r.y, Math.round(r.width / scale), Math.round(r.height / scale));
                }
                setRect(r);
            }
        }
    }

    /**
     * Maps a point to the same fractional place inside another rectangle. Example: from
     * (0,0,100,100) to (0,0,200,50), the point (50,100) goes to (100,50). A zero width or height
     * in the source puts every point on the target's left or top edge.
     */
    private static PathPoint mapInto(PathPoint p, Rect from, Rect to) {
        double fx = from.width == 0 ? 0 : (double) (p.x - from.x) / from.width;
        double fy = from.height == 0 ? 0 : (double) (p.y - from.y) / from.height;
        return new PathPoint(to.x + Math.round(fx * to.width), to.y + Math.round(fy * to.height));
    }

    public Rect getBoundsRect() {
        return getBounds();
    }

    public Rect getShapeBounds() {
        return getBounds();
    }

    public Rect getDisplayBounds() {
        // The screen bounds set by the engine win; otherwise the page bounds.
        return screenBounds != null ? new Rect(screenBounds) : getBounds();
    }

    public Rect getImageBounds() {
        return getBounds();
    }

    public Rect getOuterRect() {
        return getPaddedBounds();
    }

    public Rect getHighlightBounds() {
        return getBounds();
    }

    public Rect getExtent() {
        return getBounds();
    }

    public Rect getFrameBounds() {
        return getBounds();
    }

    public Rect getSelectionRect() {
        // The bounds set by setSelectionBounds win; otherwise the padded bounds.
        return selectionBounds != null ? new Rect(selectionBounds) : getPaddedBounds();
    }

    public Rect getLabelRect() {
        return labelBounds != null ? new Rect(labelBounds) : getBounds();
    }

    public Rect getTailBounds() {
        return getBounds();
    }

    /** The bounds widened by half the line width and the selection handles. */
    public Rect getPaddedBounds() {
        // lineWidth is a double, so half of it is not truncated: width 3 gives ceil(1.5) = 2 plus
        // 4 for the handles, a padding of 6, and bounds (10,10,100,50) become (4,4,112,62).
        Rect b = getBounds();
        long pad = (long) Math.ceil(lineWidth / 2) + HANDLE_SIZE / 2;
        return new Rect(b.x - pad, b.y - pad, b.width + 2 * pad, b.height + 2 * pad);
    }

    /** The bounds widened by the line width. */
    public Rect getStrokeBounds() {
        // The same padding without the handles: width 3 gives 2, so (10,10,100,50) becomes
        // (8,8,104,54).
        Rect b = getBounds();
        long pad = (long) Math.ceil(lineWidth / 2);
        return new Rect(b.x - pad, b.y - pad, b.width + 2 * pad, b.height + 2 * pad);
    }

    public long getWidth() {
        return getBounds().width;
    }

    public long getHeight() {
        return getBounds().height;
    }

    public Rect getSavedRect() {
        // Falls back to the live box until commit has saved one.
        return savedRect != null ? new Rect(savedRect) : getRect();
    }

    public Rect getSavedBounds() {
        return getSavedRect();
    }

    public Rect getOldBounds() {
        return oldBounds;
    }

    public void setClipBounds(Rect r) {
        clipBounds = r;
    }

    /** The part of the clip outside of which this annotation is not drawn. */
    public Rectangle clipTo(Rect clip) {
        // Uses the padded bounds, so the handles stay inside the area; with no clip the whole
        // padded bounds are returned.
        Rect b = getPaddedBounds();
        if (clip == null) {
            return b.toRectangle();
        }
        return clip.intersection(b).toRectangle();
    }

    public void setScreenBounds(Rect r) {
        // The previous value moves to oldBounds before it is replaced.
        oldBounds = screenBounds;
        screenBounds = r;
    }

    public void setSelectionBounds(Rect r) {
        selectionBounds = r;
    }

    public void setSelectionBounds(long x, long y, long w, long h) {
        selectionBounds = new Rect(x, y, w, h);
    }

    /** The area that has to be repainted for this annotation. */
    public void setDirtyRect(long x, long y, long w, long h) {
        // Writes the render bounds, the same field setRenderBounds writes.
        renderBounds = new Rect(x, y, w, h);
    }

    /**
     * Writes the label bounds, which getLabelRect then prefers over the page bounds.
     */
    public void setCellBounds(long x, long y, int w, int h) {
        labelBounds = new Rect(x, y, w, h);
    }

    public void setShapeBounds(Rect r) {
        viewShapeBounds = r;
    }

    public void setViewMinimumBounds(Rect r) {
        viewShapeBounds = r;
    }

    public void setLabelBounds(Rect r) {
        labelBounds = r;
    }

    public void setRenderBounds(Rect r) {
        renderBounds = r;
    }

    public Rect getRenderBounds() {
        return renderBounds;
    }

    public void setViewShapeBounds(Rect r) {
        viewShapeBounds = r;
    }

    public void setViewLabelRect(Rect r) {
        viewLabelRect = r;
    }

    public void setViewStrokeBounds(Rect r) {
        viewStrokeBounds = r;
    }

    public void setViewTailBounds(Rect r) {
        viewTailBounds = r;
    }

    public void setViewFrameBounds(Rect r) {
        viewFrameBounds = r;
    }

    public void setNoteBounds(Rect r) {
        setRect(r);
    }

    // lines

    public PathPoint getStart() {
        // An oval answers its centre, a line its start, and every other type the top left of the
        // box store.
        if (type == 2) {
            return getCenter();
        }
        if (type == 4 || type == 5) {
            return new PathPoint(start.x, start.y);
        }
        return new PathPoint(rect.x, rect.y);
    }

    public PathPoint getStartPoint() {
        return getStart();
    }

    public PathPoint getRawStart() {
        return getStart();
    }

    public PathPoint getEnd() {
        if (type == 4 || type == 5) {
            return new PathPoint(end.x, end.y);
        }
        // For non-line types, the bottom-right corner of the box store.
        return new PathPoint(rect.x + rect.width, rect.y + rect.height);
    }

    public PathPoint getEndPoint() {
        return getEnd();
    }

    public PathPoint getRawEnd() {
        return getEnd();
    }

    /** Moves the start of a line, the centre of an oval or the origin of a box. */
    public void setStart(PathPoint p) {
        // An oval moves its centre, a line only its start, and a box its origin while keeping its
        // size.
        if (type == 2) {
            setCenter(p);
        } else if (type == 4 || type == 5) {
            start = new PathPoint(p.x, p.y);
            geometryChanged();
        } else {
            rect = new Rect(p.x, p.y, rect.width, rect.height);
            geometryChanged();
        }
    }

    public void setStartPoint(PathPoint p) {
        setStart(p);
    }

    public void setStartHandle(PathPoint p) {
        setStart(p);
    }

    public void setEndHandle(PathPoint p) {
        setEndPoint(p);
    }

    public void setStartPosition(Position p) {
        setStart(new PathPoint(p.x, p.y));
    }

    public void setEnd(PathPoint p) {
        if (type == 4 || type == 5) {
            end = new PathPoint(p.x, p.y);
        } else {
            // A box keeps its origin and takes its size from the point, so a point left of or
            // above the origin gives a negative width or height.
            rect = new Rect(rect.x, rect.y, p.x - rect.x, p.y - rect.y);
        }
        geometryChanged();
    }

    public void setEndPoint(PathPoint p) {
        setEnd(p);
    }

    /** The end of a line, or the half extents of an oval. */
    public void setEndPoint(long x, long y) {
        // For an oval the two values are half extents rather than a point; see setExtent.
        if (type == 2) {
            setExtent(x, y);
        } else {
            setEnd(new PathPoint(x, y));
        }
    }

    /** The length of a line, in page pixels. */
    public double getSpan() {
        // Always reads the line store: from (0,0) to (30,40) it answers 50.
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public void setLength(double l) {
        length = l;
    }

    public double getLength() {
        // A length set from outside wins over the computed span.
        return length > 0 ? length : getSpan();
    }

    public void setScaledLength(double l) {
        scaledLength = l;
    }

    public double getScaledLength() {
        return scaledLength;
    }

    public int getHeadSize() {
        return arrowHeadSize;
    }

    public void setArrowHeadSize(int s) {
        arrowHeadSize = s;
    }

    public void setHeadAtStart(boolean b) {
        headAtStart = b;
    }

    public boolean isHeadAtStart() {
        return headAtStart;
    }

    public void setHeadColor(Color c) {
        headColor = c;
    }

    public Color getHeadColor() {
        // The arrow head uses the line colour unless its own colour is set.
        return headColor != null ? headColor : lineColor;
    }

    // ovals

    public PathPoint getCenter() {
        // Integer halves: the box (10,10,5,5) has its centre at (12,12).
        return new PathPoint(rect.x + rect.width / 2, rect.y + rect.height / 2);
    }

    public void setCenter(PathPoint c) {
        // Keeps the size and shifts the box so the given point becomes its centre.
        long rx = rect.width / 2;
        long ry = rect.height / 2;
        rect = new Rect(c.x - rx, c.y - ry, rect.width, rect.height);
        geometryChanged();
    }

    public long getExtentX() {
        return rect.width / 2;
    }

    public long getExtentY() {
        return rect.height / 2;
    }

    public long getOffsetX() {
        return getExtentX();
    }

    public long getOffsetY() {
        return getExtentY();
    }

    public long getRadiusX() {
        return getExtentX();
    }

    public long getRadiusY() {
        return getExtentY();
    }

    /** Sets the half extents of an oval, keeping its centre (and its aspect ratio, the circle tool's "1:1"). */
    public void setExtent(long rx, long ry) {
        // An aspect ratio overrides ry: with "1:1", rx 30 gives ry 30, and a centre at (100,100)
        // gives the box (70,70,60,60). The centre is read from the current box before it is
        // replaced.
        Dimension ratio = parseAspectRatio(aspectRatio);
        if (ratio != null) {
            ry = rx * ratio.height / ratio.width;
        }
        PathPoint c = getCenter();
        rect = new Rect(c.x - rx, c.y - ry, 2 * rx, 2 * ry);
        geometryChanged();
    }

    public void setOffset(long rx, long ry) {
        setExtent(rx, ry);
    }

    public void setRadii(long rx, long ry) {
        setExtent(rx, ry);
    }

    /** The centre of an oval, the end of a line or the origin of a box. */
    public Position getPosition() {
        // Coordinates are cast to int. Lines answer their end, not their start, and polygon types
        // answer the top left of their bounds.
        if (type == 2) {
            PathPoint c = getCenter();
            return new Position((int) c.x, (int) c.y);
        }
        if (type == 4 || type == 5) {
            return new Position((int) end.x, (int) end.y);
        }
        if (type == 3 || type == 6 || type == 10 || type == 12 || type == 14) {
            Rect b = getBounds();
            return new Position((int) b.x, (int) b.y);
        }
        return new Position((int) rect.x, (int) rect.y);
    }

    public void setPosition(Position p) {
        if (type == 2) {
            setCenter(new PathPoint(p.x, p.y));
        } else if (type == 4 || type == 5) {
            // For lines this moves only the end point; the start stays in place.
            end = new PathPoint(p.x, p.y);
            geometryChanged();
        } else {
            rect = new Rect(p.x, p.y, rect.width, rect.height);
            geometryChanged();
        }
    }

    public void setPosition(Point p) {
        if (p != null) {
            setPosition(new Position(p.x, p.y));
        }
    }

    /** Where a click at x, y puts the box when the view is offset by offsetX, offsetY. */
    public Position computeMove(int x, int y, int offsetX, int offsetY) {
        // Example: a click at (120, 80) with the view offset by (20, 30) gives (100, 50).
        return new Position(x - offsetX, y - offsetY);
    }

    /** Moves the box's centre to p. */
    public void setMove(Position p) {
        // A null position is ignored; unlike setPosition this always moves the box's centre.
        if (p != null) {
            setCenter(new PathPoint(p.x, p.y));
        }
    }

    /** The point a shape is drawn from: an oval's centre, else the bounds' top left. */
    public PathPoint getOrigin() {
        if (type == 2) {
            return getCenter();
        }
        Rect b = getBounds();
        return new PathPoint(b.x, b.y);
    }

    /** Where the drawing press was: the point a box is drawn from (anchor and start are one). */
    public int getAnchorX() {
        return anchorX;
    }

    public void setAnchorX(int x) {
        anchorX = x;
    }

    public int getAnchorY() {
        return anchorY;
    }

    public void setAnchorY(int y) {
        anchorY = y;
    }

    public void setStartX(int x) {
        anchorX = x;
    }

    public void setStartY(int y) {
        anchorY = y;
    }

    public int getStartX() {
        return anchorX;
    }

    public int getStartY() {
        return anchorY;
    }

    // polygons

    public PointList getPolygon() {
        // A copy, so changes to the result do not reach the geometry; use setPolygon.
        return polygon.copy();
    }

    public PointList getPoints() {
        return getPolygon();
    }

    public PointList getPolygonPoints() {
        return getPolygon();
    }

    /** The outline of the shape: the polygon, the corners of a box or a line's two ends. */
    public PointList getRawPoints() {
        // Box-like types, ovals included, answer the corners of getBounds, so an image stamp's
        // corners include its scale.
        switch (type) {
            case 3:
            case 6:
            case 10:
            case 12:
            case 14:
                return polygon.copy();
            case 4:
            case 5: {
                PointList p = new PointList();
                p.add(start);
                p.add(end);
                return p;
            }
            default:
                return corners(getBounds());
        }
    }

    public PointList getShapePoints() {
        return getRawPoints();
    }

    public PointList getOutline() {
        return getRawPoints();
    }

    /**
     * Corners go clockwise from the top left: top left, top right, bottom right, bottom left, with
     * coordinates cast to int.
     */
    private static PointList corners(Rect r) {
        PointList p = new PointList();
        p.addPoint((int) r.x, (int) r.y);
        p.addPoint((int) (r.x + r.width), (int) r.y);
        p.addPoint((int) (r.x + r.width), (int) (r.y + r.height));
        p.addPoint((int) r.x, (int) (r.y + r.height));
        return p;
    }

    /**
     * The editable point list: a line's two ends, an oval's centre followed by its half extents,
     * a box's four corners (top left, top right, bottom right, bottom left) or the polygon.
     * Cached until the geometry changes or setPointList(null).
     */
    public PointList getPointList() {
        // The cached list itself is returned, not a copy. For an oval the second point holds the
        // half extents, not a location: the box (70,70,60,60) gives (100,100) and then (30,30).
        if (pointList == null) {
            switch (type) {
                case 2: {
                    PointList p = new PointList();
                    p.add(getCenter());
                    p.addPoint((int) getExtentX(), (int) getExtentY());
                    pointList = p;
                    break;
                }
                default:
                    pointList = getRawPoints();
            }
        }
        return pointList;
    }

    public void setPointList(PointList p) {
        pointList = p;
    }

    public PointList getBasePolygon() {
        return basePolygon;
    }

    public void setBasePolygon(PointList p) {
        basePolygon = p;
    }

    public void setDragPoints(PointList p) {
        dragPoints = p;
    }

    public PointList getDragPoints() {
        return dragPoints;
    }

    public PathPoint getLastVertex() {
        // For an empty point list this falls back to getStart.
        return polygon.npoints > 0 ? polygon.get(polygon.npoints - 1) : getStart();
    }

    public PointList getConnector() {
        return getRawPoints();
    }

    public Color getConnectorColor() {
        return lineColor;
    }

    // handles and hit testing

    /**
     * The handle points of the shape, in the order of the handle numbers the drag code uses.
     */
    public PointList getHandles() {
        // An oval's handles are top, right, left and bottom, in that order; a line has start, end
        // and midpoint; box-like shapes have their four corners from getBounds.
        PointList p = new PointList();
        switch (getShape()) {
            case 2: {
                PathPoint c = getCenter();
                long rx = getExtentX();
                long ry = getExtentY();
                p.addPoint((int) c.x, (int) (c.y - ry)); // 0 top
                p.addPoint((int) (c.x + rx), (int) c.y); // 1 right
                p.addPoint((int) (c.x - rx), (int) c.y); // 2 left
                p.addPoint((int) c.x, (int) (c.y + ry)); // 3 bottom
                break;
            }
            case 4:
            case 5:
                p.add(start);
                p.add(end);
                p.addPoint((int) ((start.x + end.x) / 2), (int) ((start.y + end.y) / 2));
                break;
            case 3:
            case 6:
            case 7:
                return polygon.copy();
            default:
                return corners(getBounds());
        }
        return p;
    }

    /**
     * Handles first, then (except for lines) the body. Lines have a start, end and middle
     * handle, and the middle one moves the whole line.
     */
    public int getNodeCount() {
        // Every non-line shape gets one extra node for its body: a box has 4 corners plus the
        // body, 5 nodes; a line has just its 3 handles.
        int n = getHandles().npoints;
        return isPair() ? n : n + 1;
    }

    /**
     * A handle becomes a HANDLE_SIZE square centred on its point; any index past the handles
     * answers the whole bounds, which stand for the body.
     */
    public Rect getNode(int i) {
        PointList h = getHandles();
        if (i < h.npoints) {
            return new Rect(h.xpoints[i] - HANDLE_SIZE / 2, h.ypoints[i] - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        }
        return getBounds();
    }

    /** The handle number, or -1 for the body. */
    public int getNodeType(int i) {
        return i < getHandles().npoints ? i : -1;
    }

    public void setSelectedNode(int i) {
        selectedNode = i;
    }

    public int getSelectedNode() {
        return selectedNode;
    }

    public int getActiveIndex() {
        return selectedNode;
    }

    public void resetHandles() {
        selectedNode = -1;
    }

    public void setHandle(int index, int node) {
        selectedNode = node;
    }

    /**
     * True when the page point lies on the annotation: inside a closed shape, or within the
     * line width (at least the handle size) of a line or an open outline.
     */
    public boolean contains(int x, int y) {
        double tol = Math.max(lineWidth / 2, HANDLE_SIZE / 2);
        switch (getShape()) {
            case 2: {
                // Normalised ellipse test: centre (100,100), rx 50, ry 25 and the point (130,110)
                // give 0.36 + 0.16 = 0.52, which is inside. The radii are kept at 1 or more so a
                // zero-size oval causes no division by zero.
                double rx = Math.max(getExtentX(), 1);
                double ry = Math.max(getExtentY(), 1);
                PathPoint c = getCenter();
                double dx = (x - c.x) / rx;
                double dy = (y - c.y) / ry;
                return dx * dx + dy * dy <= 1.0;
            }
            case 4:
            case 5:
                return distance(x, y, start.x, start.y, end.x, end.y) <= tol;
            case 3:
                // Uses the polygon's own contains test for the interior.
                return polygon.contains(x, y);
            case 6:
            case 7:
                // Checks each segment between consecutive points, so a list with fewer than two
                // points is never hit.
                for (int i = 1; i < polygon.npoints; i++) {
                    if (distance(x, y, polygon.xpoints[i - 1], polygon.ypoints[i - 1], polygon.xpoints[i],
                            polygon.ypoints[i]) <= tol) {
                        return true;
                    }
                }
                return false;
            default: {
                // Edges count as inside: a box (0,0,10,10) contains (10,10).
                Rect b = getBounds();
                return x >= b.x && y >= b.y && x <= b.x + b.width && y <= b.y + b.height;
            }
        }
    }

    /**
     * Distance from a point to a segment: the projection parameter is clamped to 0..1 so points
     * past an end measure to that end. Example: segment (0,0)-(10,0) and point (15,3) clamp to
     * (10,0), giving about 5.83. A zero-length segment measures to its single point.
     */
    private static double distance(double px, double py, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / len2));
        double qx = x1 + t * dx - px;
        double qy = y1 + t * dy - py;
        return Math.sqrt(qx * qx + qy * qy);
    }

    /**
     * The handle under a page point, -1 for the body (a move), or -2 for a miss.
     */
    public int hitNode(int x, int y) {
        // Handles are tried first, each within 4 pixels on both axes, and the first match wins. A
        // line's midpoint handle answers -1 so a drag there moves the whole line.
        PointList h = getHandles();
        for (int i = 0; i < h.npoints; i++) {
            if (Math.abs(h.xpoints[i] - x) <= HANDLE_SIZE / 2 && Math.abs(h.ypoints[i] - y) <= HANDLE_SIZE / 2) {
                return isPair() && i == 2 ? -1 : i;
            }
        }
        return contains(x, y) ? -1 : -2;
    }

    /** A locked annotation cannot be moved. */
    public boolean isDraggable() {
        // Locked means the current user lacks modify permission, so dragging follows permissions
        // rather than the fixed flag.
        return !isLocked();
    }

    public void setFixed(boolean b) {
        fixed = b;
    }

    public boolean isAtMinimumSize(Image2 canvas) {
        return lineWidth <= 1;
    }

    public boolean hasMinimumSize() {
        return type == 7 || type == 8 || type == 9;
    }

    public boolean usesZeroPen() {
        return lineWidth <= 0;
    }

    // scaling

    public double getScale() {
        return scale;
    }

    public double getScaleValue() {
        return scale;
    }

    public void setScale(double s) {
        scale = s;
        markChanged();
    }

    /** A ruler keeps a measuring scale. */
    public boolean hasScale() {
        return rulerTool;
    }

    public boolean hasFixedScale() {
        return stampScaling;
    }

    public void setStampScaling(boolean b) {
        stampScaling = b;
    }

    public void setScaleX(double s) {
        scaleX = s;
    }

    public double getScaleX() {
        return scaleX;
    }

    public void setScaleY(double s) {
        scaleY = s;
    }

    public double getScaleY() {
        return scaleY;
    }

    public void setScale(double sx, double sy, Point origin) {
        viewScale = Math.min(sx, sy);
    }

    public void setViewScale(double s) {
        viewScale = s;
    }

    public double getViewScale() {
        return viewScale;
    }

    /**
     * Scales the geometry about the centre of its bounds (a box keeps its centre, a line its
     * midpoint, a polygon its bounds' centre). Text and stamps scale their size instead.
     */
    public void scaleBy(double sx, double sy) {
        // The centre is taken in doubles from the bounds before anything moves, so every point
        // scales about the same centre.
        Rect b = getBounds();
        double cx = b.x + b.width / 2.0;
        double cy = b.y + b.height / 2.0;
        switch (getShape()) {
            case 4:
            case 5:
                start = new PathPoint(Math.round(cx + (start.x - cx) * sx), Math.round(cy + (start.y - cy) * sy));
                end = new PathPoint(Math.round(cx + (end.x - cx) * sx), Math.round(cy + (end.y - cy) * sy));
                geometryChanged();
                break;
            case 3:
            case 6:
            case 7: {
                PointList p = new PointList();
                for (int i = 0; i < polygon.npoints; i++) {
                    p.addPoint((int) Math.round(cx + (polygon.xpoints[i] - cx) * sx),
                            (int) Math.round(cy + (polygon.ypoints[i] - cy) * sy));
                }
                setPolygon(p);
                break;
            }
            case 9:
                // Text and stamps multiply their scale by the mean factor: sx 2 and sy 1 give a
                // factor of 1.5.
                scale = scale * (sx + sy) / 2;
                markChanged();
                break;
            // Ovals, notes and boxes keep their centre: (0,0,100,50) scaled by 2 around (50,25)
            // becomes (-50,-25,200,100).
            default: {
                long w = Math.round(rect.width * sx);
                long h = Math.round(rect.height * sy);
                rect = new Rect(Math.round(cx - w / 2.0), Math.round(cy - h / 2.0), w, h);
                geometryChanged();
            }
        }
        // Holds only the factors of the last call; they do not accumulate.
        scaleX = sx;
        scaleY = sy;
    }

    /** Moves the annotation by dx, dy page pixels. */
    public void translate(int dx, int dy) {
        // Moves every geometry store whatever the type, so switching type later does not leave a
        // stale store behind; the point list is shifted in place.
        rect = new Rect(rect.x + dx, rect.y + dy, rect.width, rect.height);
        start = new PathPoint(start.x + dx, start.y + dy);
        end = new PathPoint(end.x + dx, end.y + dy);
        polygon.translate(dx, dy);
        geometryChanged();
    }

    /** A page point mapped through the annotation's rotation about its centre. */
    public Point mapPoint(int x, int y) {
        // Turns about the bounds' centre with y pointing down, so positive angles turn clockwise
        // on screen: with the centre at (50,50) and rotation 90, the point (100,50) maps to
        // (50,100).
        if (rotation % 360 == 0) {
            return new Point(x, y);
        }
        Rect b = getBounds();
        double cx = b.x + b.width / 2.0;
        double cy = b.y + b.height / 2.0;
        double a = Math.toRadians(rotation);
        double dx = x - cx;
        double dy = y - cy;
        return new Point((int) Math.round(cx + dx * Math.cos(a) - dy * Math.sin(a)),
                (int) Math.round(cy + dx * Math.sin(a) + dy * Math.cos(a)));
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int r) {
        // Example: -90 is stored as 270 and 450 as 90.
        rotation = normalizeAngle(r);
        markChanged();
    }

    public int getBaseRotation() {
        return baseRotation;
    }

    public void setBaseRotation(int r) {
        baseRotation = normalizeAngle(r);
    }

    /** The angle in 0..359. */
    public int normalizeAngle(int a) {
        // Java's % keeps the sign, so negatives are shifted up: -450 % 360 is -90, which becomes
        // 270.
        a = a % 360;
        return a < 0 ? a + 360 : a;
    }

    /** The angle in 0..359, rounded to a quarter turn. */
    public int rotationAt(int a) {
        // Adds 45 before the division so angles round to the nearest quarter: 44 gives 0, 45 gives
        // 90, and 330 gives 375 / 90 = 4, which % 4 turns into 0.
        return (normalizeAngle(a) + 45) / 90 % 4 * 90;
    }

    public int getTextRotation() {
        return textRotation;
    }

    public void setTextRotation(int r) {
        textRotation = normalizeAngle(r);
    }

    public int getFlip() {
        return flip;
    }

    public void setFlip(int f) {
        flip = f;
    }

    public int getTransformFlags() {
        return flip;
    }

    public void setInverted(boolean b) {
        inverted = b;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setHash(long h) {
        hash = h;
    }

    public long getHash() {
        return hash;
    }

    public void setSweep(double degrees) {
        sweep = degrees;
    }

    public double getSweep() {
        return sweep;
    }

    public void setMeasureValue(double v) {
        measureValue = v;
    }

    /** The angle at the middle vertex of an angle measure, in degrees; the length otherwise. */
    public double getMeasureValue() {
        // The angle at the middle vertex between the rays to the first and third points: (10,0),
        // (0,0), (0,10) give 90. A difference over 180 is folded back, so ray angles of 170 and
        // -170 degrees give 20, not 340.
        if (isAngleMeasure() && polygon.npoints >= 3) {
            double a1 = Math.atan2(polygon.ypoints[0] - polygon.ypoints[1], polygon.xpoints[0] - polygon.xpoints[1]);
            double a2 = Math.atan2(polygon.ypoints[2] - polygon.ypoints[1], polygon.xpoints[2] - polygon.xpoints[1]);
            double d = Math.abs(Math.toDegrees(a1 - a2));
            return d > 180 ? 360 - d : d;
        }
        // A measure value set from outside wins; 0 means fall back to the line's length.
        return measureValue != 0 ? measureValue : getLength();
    }

    /** The measurement shown next to a ruler or angle: "123.4" or "45.0°". */
    public String getMeasurement() {
        // Prefers a positive scaled length to the pixel length, and rounds to one decimal: 123.456
        // gives 123.5, and a whole 45 shows as "45.0".
        double v = isAngleMeasure() ? getMeasureValue() : (scaledLength > 0 ? scaledLength : getLength());
        String s = String.valueOf(Math.round(v * 10) / 10.0);
        return isAngleMeasure() ? s + "\u00b0" : s;
    }

    public void setPageSize(Dimension d, int displayMode) {
        pageSize = d;
    }

    public Dimension getPageSize() {
        return pageSize;
    }

    public void setOriginalPageSize(Dimension d, int displayMode) {
        originalPageSize = d;
    }

    public Dimension getOriginalPageSize() {
        return originalPageSize;
    }

    public void setPageGeometry(Dimension size, double xRes, double yRes, int unit) {
        pageSize = size;
        setResolution(xRes, yRes, unit);
    }

    /** The page (1-based, as DecodeParams.getPage() gives it) a new annotation is placed on. */
    public void setPageSource(int pageNumber, int width) {
        // The page is set only while none is recorded, so a page read from the data is kept; the
        // width is recorded every time.
        if (page <= 0) {
            page = pageNumber;
        }
        baseWidth = width;
    }

    public void setResolution(double xRes, double yRes, int unit) {
        xResolution = xRes;
        yResolution = yRes;
        resolutionUnit = unit;
    }

    public double getXResolution() {
        return xResolution;
    }

    public double getYResolution() {
        return yResolution;
    }

    public void setStoredSize(Dimension d, int p) {
        storedSize = d;
    }

    public Dimension getStoredSize() {
        return storedSize;
    }

    public Dimension getCachedSize() {
        return cachedSize;
    }

    public void setSizeAt(Dimension d, double sx, double sy) {
        cachedSize = d;
    }

    public void setScaleSize(Dimension d, double sx, double sy, Point origin) {
        cachedSize = d;
    }

    public void setScaleSize(Dimension d, int left, int top, Point origin) {
        cachedSize = d;
    }

    public void setSizeLevel(Dimension d, int p) {
        storedSize = d;
    }

    public void setOriginalSize(int w, int h) {
        originalSize = new Dimension(w, h);
    }

    public Dimension getOriginalSize() {
        return originalSize;
    }

    /** The unscaled size of a stamp or text box. */
    public Dimension getNormalSize() {
        // The size set by setStampSize wins; otherwise the box size with each side at least 1.
        if (normalSize != null) {
            return normalSize;
        }
        return new Dimension((int) Math.max(rect.width, 1), (int) Math.max(rect.height, 1));
    }

    public int getNormalWidth() {
        return getNormalSize().width;
    }

    public Dimension getImageSize() {
        return getNormalSize();
    }

    /** The size of the page image the annotation was last edited on. */
    public void setImageSize(Dimension d, int resolution) {
        pageSize = d;
    }

    /** The size given to a stamp, or null when it takes its image's size. */
    public Dimension getStampSize() {
        return normalSize;
    }

    public void setStampSize(int w, int h) {
        // Records the stamp size and also resizes the box from its current origin.
        normalSize = new Dimension(w, h);
        rect = new Rect(rect.x, rect.y, w, h);
        geometryChanged();
    }

    public void setSize(int w, int h) {
        rect = new Rect(rect.x, rect.y, w, h);
        geometryChanged();
    }

    public void setBaseWidth(int w) {
        baseWidth = w;
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    // ------------------------------------------------------------------ line and colours

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color c) {
        lineColor = c;
        markChanged();
    }

    public void setColor(Color c) {
        setLineColor(c);
    }

    public void setBorderColor(Color c) {
        borderColor = c;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public Color getFrameColor() {
        return borderColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color c) {
        fillColor = c;
        markChanged();
    }

    public boolean isFilled() {
        // All three are needed: the flag, the fill switch and a fill colour.
        return filled && fillEnabled && fillColor != null;
    }

    public void setFilled(boolean b) {
        filled = b;
        markChanged();
    }

    public void setFillEnabled(boolean b) {
        fillEnabled = b;
    }

    public boolean isFillEnabled() {
        return fillEnabled;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean b) {
        transparent = b;
        markChanged();
    }

    public boolean isSemiTransparent() {
        return semiTransparent;
    }

    public void setSemiTransparent(boolean b) {
        semiTransparent = b;
        markChanged();
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double o) {
        opacity = o;
        markChanged();
    }

    public Color getSelectColor() {
        return selectColor;
    }

    public void setSelectColor(Color c) {
        selectColor = c;
    }

    public double getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(double w) {
        lineWidth = w;
        markChanged();
    }

    public void setLineWidth(int w) {
        setLineWidth((double) w);
    }

    /** The drawn line width; a filled shape without a border (highlight, redaction) still draws its fill: 1. */
    public int getLineWidth(DecodeParams params) {
        // A non-positive width answers 1 when the filled flag and a fill colour are set, otherwise
        // 0. A scaled view multiplies by the factor and keeps at least 1: width 2 at factor 0.4
        // gives 0.8, which rounds to 1, and at 2.5 gives 5.
        if (lineWidth <= 0) {
            return filled && fillColor != null ? 1 : 0;
        }
        double f = params != null && params.isScaled() ? params.getScaleFactor() : 1.0;
        return Math.max((int) Math.round(lineWidth * f), 1);
    }

    public int strokeWidth(DecodeParams params) {
        // Rulers and angles are always 1; otherwise at least 1, even where getLineWidth answers 0.
        if (isMinimalWidth()) {
            return 1;
        }
        return Math.max(getLineWidth(params), 1);
    }

    public void setOriginalLineWidth(int w) {
        originalLineWidth = w;
    }

    public int getOriginalLineWidth() {
        return originalLineWidth;
    }

    public boolean hasFixedLineWidth() {
        return rulerTool;
    }

    /** Rulers and angles are drawn one pixel wide whatever the scale. */
    public boolean isMinimalWidth() {
        return rulerTool || angleTool;
    }

    /** A line drawn with minimal width is a ruler. */
    public void setMinimalWidth(boolean b) {
        setRulerTool(b);
    }

    /** An open polygon drawn with minimal width is an angle. */
    public void setMinimalPolylineWidth(boolean b) {
        setAngleTool(b);
    }

    /** The reversed angle. */
    public void setPolylineFlag(boolean b) {
        setAngleToolFlip(b);
    }

    public void setOutlineWidth(int w) {
        outlineWidth = w;
    }

    public int getOutlineWidth() {
        return outlineWidth;
    }

    /** A closed shape's border is drawn round as an outline; open lines and polylines have none. */
    public boolean hasOutline() {
        // Highlights (13, 14) are closed yet excluded, and a missing line colour or a non-positive
        // width also means no outline.
        return lineWidth > 0 && lineColor != null && isClosed() && type != 13 && type != 14;
    }

    public boolean isOutlined() {
        return outlineWidth > 0;
    }

    public void setBorder(boolean b) {
        border = b;
        markChanged();
    }

    public boolean hasBorder() {
        return border;
    }

    public boolean hasFrame() {
        // Only text and notes have a frame, and only while the border flag is on.
        return border && (type == 7 || type == 8);
    }

    public boolean hasRoundedFrame() {
        return type == 8 && !rectangular;
    }

    public void setBorderWidth(int w) {
        borderWidth = w;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getFrameLeft() {
        return (int) getBounds().x;
    }

    public int getFrameTop() {
        return (int) getBounds().y;
    }

    public int getFrameRight() {
        Rect b = getBounds();
        return (int) (b.x + b.width);
    }

    public int getFrameBottom() {
        Rect b = getBounds();
        return (int) (b.y + b.height);
    }

    public int getLineStyle() {
        return type;
    }

    public boolean isShaded() {
        return semiTransparent || type == 13 || type == 14;
    }

    public void setShadowOn(boolean b) {
        shadowOn = b;
    }

    public boolean isShadowOn() {
        return shadowOn;
    }

    /** Colours as drawn: a selected annotation uses its select colour when it has one. */
    public static Color colorFor(Annotation a, boolean selected) {
        return strokeOf(a, selected);
    }

    public static Color strokeOf(Annotation a, boolean selected) {
        // The select colour applies only while selected and set; a null line colour is drawn
        // black.
        if (selected && a.selectColor != null) {
            return a.selectColor;
        }
        return a.lineColor != null ? a.lineColor : Color.black;
    }

    public static Color getLineColor(Annotation a, boolean selected) {
        return strokeOf(a, selected);
    }

    /** The fill as drawn: a transparent (highlight) or semi-transparent fill lets the page show through. */
    public static Color fillOf(Annotation a, boolean selected) {
        // A see-through fill gets alpha from the opacity when below 1 (0.5 gives round(127.5) =
        // 128, negatives clamp to 0), otherwise a fixed 128 for transparent or semi-transparent
        // shapes. An opaque fill keeps the colour's own alpha.
        Color c = a.isFilled() ? a.fillColor : null;
        if (c != null && (a.transparent || a.semiTransparent || a.opacity < 1.0)) {
            int alpha = a.opacity < 1.0 ? (int) Math.round(Math.max(a.opacity, 0) * 255) : 128;
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
        }
        return c;
    }

    public static Color getFillColor(Annotation a, boolean selected) {
        return fillOf(a, selected);
    }

    /** True when the annotation is drawn see-through (highlights and semi-transparent ones). */
    public static boolean isDimmed(Annotation a, boolean selected) {
        // Highlights count as see-through by type alone, with or without the flags.
        return a.semiTransparent || a.type == 13 || a.type == 14 || a.opacity < 1.0;
    }

    public static boolean isSelected(Annotation a, boolean enabled) {
        return a.selected && enabled;
    }

    // ------------------------------------------------------------------ text

    public String getText() {
        return text;
    }

    public void setText(String s) {
        // The caret is pulled back inside the new text, and the layout arrays are dropped so the
        // next layout rebuilds them.
        text = s == null ? "" : s;
        if (caret > text.length()) {
            caret = text.length();
        }
        charXs = null;
        markChanged();
    }

    public void setText(Component source, String s) {
        setText(s);
    }

    /** Type, text and position of a new text (7) or stamp (9). */
    public void initText(String userName, int t, int option, String s, int x, int y, boolean debug) {
        // Whether a stamp shows text is decided here: type 9 with non-empty text and no resource
        // yet. The box moves to (x, y) and keeps its size until it is measured.
        type = t;
        textMode = true;
        textStamp = t == 9 && s != null && s.length() > 0 && resource == null;
        user = userName;
        rect = new Rect(x, y, rect.width, rect.height);
        setText(s);
        textOption = option;
    }

    /**
     * A text (7) or stamp (9) read from the annotation data: the text, or the stamp's resource
     * with option 1.
     */
    public void setContent(String userName, int t, int option, String s, int x, int y, boolean useSize) {
        // With option 1 a stamp's string names its resource instead of being its text, and the
        // text is left as it was.
        type = t;
        if (userName != null) {
            user = userName;
        }
        rect = new Rect(x, y, rect.width, rect.height);
        if (t == 9 && option == 1) {
            resource = s;
        } else {
            setText(s);
        }
        textOption = option;
        geometryChanged();
    }

    public String getResource() {
        return resource;
    }

    /** A new note of the default size and colour. */
    public void initNote(int t, String s, Color color, int style) {
        // The fill follows the colour (a null colour means no fill), any non-zero style makes the
        // note rectangular, and a box with a zero side gets the default 32 x 32.
        type = t;
        setText(s);
        fillColor = color;
        filled = color != null;
        rectangular = style != 0;
        if (rect.width == 0 || rect.height == 0) {
            rect = new Rect(rect.x, rect.y, 32, 32);
        }
    }

    /** A note read from the annotation data: centre, size and text. */
    public void setNote(int t, int cx, int cy, int w, int h, String s, boolean rect2) {
        // The data gives a centre, so the origin is the centre minus half the size in integers: cx
        // 100 and w 31 give x 85.
        type = t;
        rect = new Rect(cx - w / 2, cy - h / 2, w, h);
        rectangular = rect2;
        setText(s);
        geometryChanged();
    }

    public void setNote(String s) {
        if (s != null) {
            setText(s);
        }
    }

    public boolean isRectangular() {
        return rectangular;
    }

    public String getDetails() {
        // The creator and the creation time joined by a space; either may be missing, and with
        // both missing the result is "".
        StringBuffer sb = new StringBuffer();
        if (creator != null) {
            sb.append(creator);
        }
        if (created != null) {
            sb.append(sb.length() > 0 ? " " : "").append(created.getTime());
        }
        return sb.toString();
    }

    public FontSettings getFontSettings() {
        // Creates a default SansSerif plain font (the height override, or 12) on first use and
        // restores the changed flag, so this lazy default is not recorded as an edit.
        if (fontSettings == null) {
            boolean wasChanged = changed;
            setFont(new Font("SansSerif", Font.PLAIN, fontHeight > 0 ? fontHeight : 12));
            changed = wasChanged;
        }
        return fontSettings;
    }

    public void setFontSettings(FontSettings fs) {
        fontSettings = fs;
        markChanged();
    }

    public void setFont(FontSettings fs) {
        if (fs != null) {
            setFontSettings(fs);
        }
    }

    public void setFont(Font f) {
        if (f != null) {
            // Copies the font's name, style and size into a new FontSettings and keeps the Font
            // itself.
            FontSettings fs = new FontSettings(f.getName(), f.getSize(), f.isBold(), f.isItalic(), f.isPlain(), f);
            fs.family = f.getFamily();
            fs.size = f.getSize();
            fs.pointSize = f.getSize();
            setFontSettings(fs);
        }
    }

    public Font getFont() {
        FontSettings fs = getFontSettings();
        Font f = fs.font;
        // The height override wins over the stored point size. A stored Font is re-derived at that
        // size; without one a font is built from the family and style, with a size of at least 1.
        int size = fontHeight > 0 ? fontHeight : fs.pointSize;
        if (f == null) {
            f = new Font(fs.family != null ? fs.family : "SansSerif", getFontStyle(), Math.max(size, 1));
        } else if (size > 0 && f.getSize() != size) {
            f = f.deriveFont((float) size);
        }
        return f;
    }

    public int getFontStyle() {
        FontSettings fs = getFontSettings();
        // Plain gives 0; bold and italic together give Font.BOLD | Font.ITALIC.
        return (fs.bold ? Font.BOLD : 0) | (fs.italic ? Font.ITALIC : 0);
    }

    public void setFontHeight(int h) {
        fontHeight = h;
    }

    public int getFontHeight() {
        return fontHeight > 0 ? fontHeight : getFontSettings().pointSize;
    }

    public void setFontSize(int s) {
        fontHeight = s;
    }

    public void setFontScale(double s) {
        fontScale = s;
    }

    public double getFontScale() {
        return fontScale;
    }

    public void setTextScale(double s) {
        textScale = s;
    }

    public double getTextScale() {
        return textScale;
    }

    public void setFontSpec(String s) {
        fontSpec = s;
    }

    public String getFontSpec() {
        return fontSpec;
    }

    public void setFontSource(String s) {
        fontSource = s;
    }

    public String getFontSource() {
        return fontSource;
    }

    public void setStrikethrough(boolean b) {
        strikethrough = b;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public void setUnderline(boolean b) {
        underline = b;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setAlignment(int a) {
        alignment = a;
    }

    public int getAlignment() {
        return alignment;
    }

    /** Switches text between left (0) and right (1) alignment. */
    public void toggleAlignment() {
        // Any alignment other than 0 becomes 0, so a value of 2 toggles to left.
        alignment = alignment == 0 ? 1 : 0;
        markChanged();
    }

    public void setTextOption(int o) {
        textOption = o;
    }

    public int getTextOption() {
        return textOption;
    }

    public void setTextMode(boolean b) {
        textMode = b;
    }

    public void setAutoFit(boolean b) {
        autoFit = b;
    }

    public boolean isAutoFit() {
        return autoFit;
    }

    public void setStamp(boolean b) {
        stamp = b;
    }

    /**
     * Sizes a text box to its text: the widest line and the line count at the font size, in
     * page pixels (scale is the page scale).
     */
    public void measureText(DocumentPanel doc, String logName, ProgressListener listener, double scale) {
        // Lays out the characters first so the char boxes match the text being measured.
        layoutText(doc, null);
        if (!fixedSize) {
            Dimension d = textExtent();
            // Text is measured in view pixels and divided by the page scale: extent 200 x 40 at
            // scale 2 with textScale 1 gives a 100 x 20 box, each side at least 1. A fixed-size
            // box keeps its size.
            double f = scale > 0 ? textScale / scale : textScale;
            rect = new Rect(rect.x, rect.y, Math.max(1, Math.round(d.width * f)), Math.max(1, Math.round(d.height * f)));
            geometryChanged();
        }
        prepared = true;
    }

    private Dimension textExtent() {
        // Width is the widest line plus the border on both sides plus 2; height is the line count
        // times the line height plus the border. Two lines, widest 90, line height 15 and border
        // width 1 give 94 x 32.
        FontMetrics fm = metrics();
        String[] lines = lines();
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, fm.stringWidth(lines[i]));
        }
        int pad = border ? 2 * Math.max(borderWidth, 1) : 0;
        return new Dimension(w + pad + 2, lines.length * fm.getHeight() + pad);
    }

    private FontMetrics metrics() {
        // A 1 x 1 off-screen image gives a Graphics for the font metrics without needing a visible
        // component; the Graphics is disposed even when the metrics call throws.
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        try {
            return g.getFontMetrics(getFont());
        } finally {
            g.dispose();
        }
    }

    /**
     * Splits on '\n' and keeps empty lines: "a\n" gives two lines, "a" and "", and "" gives one
     * empty line.
     */
    private String[] lines() {
        Vector v = new Vector();
        String s = text == null ? "" : text;
        int p = 0;
        while (true) {
            int n = s.indexOf('\n', p);
            if (n < 0) {
                v.addElement(s.substring(p));
                break;
            }
            v.addElement(s.substring(p, n));
            p = n + 1;
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /**
     * Lays the text out: the box of every character relative to the text box (left to right,
     * one row per line), with an id that stays the same while the character keeps its place.
     */
    public void layoutText(DocumentPanel doc, DecodeParams params) {
        // Positions start inside the border; a newline gets width 1 and moves to the next row. For
        // "ab\nc" with a 1-pixel border, 7-pixel letters and 15-pixel lines: a at (1,1), b at
        // (8,1), the newline at (15,1), c at (1,16). An id such as "a:1:1" changes when the
        // character moves.
        FontMetrics fm = metrics();
        String s = text == null ? "" : text;
        int n = s.length();
        charXs = new int[n];
        charYs = new int[n];
        charWidths = new int[n];
        charHeights = new int[n];
        charIds = new String[n];
        int pad = border ? Math.max(borderWidth, 1) : 0;
        int x = pad;
        int y = pad;
        int h = fm.getHeight();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            int w = c == '\n' ? 1 : fm.charWidth(c);
            charXs[i] = x;
            charYs[i] = y;
            charWidths[i] = w;
            charHeights[i] = h;
            charIds[i] = c + ":" + x + ":" + y;
            if (c == '\n') {
                x = pad;
                y += h;
            } else {
                x += w;
            }
        }
    }

    public void layout(Component target, ProgressListener listener, DecodeParams params, String user, DocumentPanel doc) {
        // Only text and text stamps are measured, and the changed flag is restored so measuring
        // does not count as an edit.
        if (type == 7 || (type == 9 && textStamp)) {
            boolean wasChanged = changed;
            measureText(doc, logName, listener, params != null && params.isScaled() ? params.getScaleFactor() : 1);
            changed = wasChanged;
        }
        prepared = true;
    }

    public void prepare(Component target, ProgressListener listener, DecodeParams params, String user, DocumentPanel doc) {
        layout(target, listener, params, user, doc);
    }

    public void prepare() {
        prepared = true;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean needsLayout() {
        // && binds tighter than ||: unprepared annotations always need layout, and prepared ones
        // need it only when they are text or text stamps without char boxes.
        return !prepared || charXs == null && (type == 7 || textStamp);
    }

    public void resetLayout() {
        prepared = false;
        charXs = null;
    }

    public int getCharCount() {
        return text == null ? 0 : text.length();
    }

    public int[] getCharXs() {
        return charXs;
    }

    public int[] getCharYs() {
        return charYs;
    }

    public int[] getCharWidths() {
        return charWidths;
    }

    public int[] getCharHeights() {
        return charHeights;
    }

    public String[] getCharIds() {
        return charIds;
    }

    // caret and selection (selection ends are inclusive character indexes, -1 when none)

    public int getCaretPosition() {
        return caret;
    }

    public void setCaretPosition(int p) {
        // Clamped to 0..text length.
        caret = Math.max(0, Math.min(p, getCharCount()));
    }

    public boolean isCaretAtEnd() {
        return caret >= getCharCount();
    }

    public int getSelectionStart() {
        return selectionStart;
    }

    public int getSelectionEnd() {
        return selectionEnd;
    }

    public void clearSelection() {
        selectionStart = -1;
        selectionEnd = -1;
    }

    /** Moves the caret to p; with extend the selection runs from the old caret to the new. */
    private void moveCaret(int p, boolean extend) {
        // The anchor is the fixed end of the selection: with no selection it is the caret; when
        // the caret sits at the selection start the anchor is just past the end, otherwise it is
        // the start. In "hello", caret 2, moveRight(true) selects 2..2, and another selects 2..3.
        p = Math.max(0, Math.min(p, getCharCount()));
        if (extend) {
            int anchor;
            if (selectionStart < 0) {
                anchor = caret;
            } else if (caret == selectionStart) {
                anchor = selectionEnd + 1;
            } else {
                anchor = selectionStart;
            }
            int from = Math.min(anchor, p);
            int to = Math.max(anchor, p);
            if (from == to) {
                clearSelection();
            } else {
                selectionStart = from;
                // Selection ends are inclusive, so the range [from, to) is stored with to - 1.
                selectionEnd = to - 1;
            }
        } else {
            clearSelection();
        }
        caret = p;
    }

    public void moveLeft(boolean extend) {
        moveCaret(caret - 1, extend);
    }

    public void moveRight(boolean extend) {
        moveCaret(caret + 1, extend);
    }

    public void moveToTextStart(boolean extend) {
        moveCaret(0, extend);
    }

    public void moveToTextEnd(boolean extend) {
        moveCaret(getCharCount(), extend);
    }

    public void moveToLineStart(boolean extend) {
        // At caret 0 the search starts at -1 and finds nothing, giving 0. In "ab\ncd" with caret 4
        // the newline is at 2, so the caret goes to 3.
        moveCaret(text.lastIndexOf('\n', caret - 1) + 1, extend);
    }

    public void moveToLineEnd(boolean extend) {
        // Stops before the newline, so the caret stays on its own line; on the last line it goes
        // to the end of the text.
        int n = text.indexOf('\n', caret);
        moveCaret(n < 0 ? getCharCount() : n, extend);
    }

    /**
     * Skips whitespace, then the word before it: in "foo bar", caret 7 goes to 4, and from 4 it
     * goes to 0.
     */
    public void moveWordLeft(boolean extend) {
        int p = caret;
        while (p > 0 && Character.isWhitespace(text.charAt(p - 1))) {
            p--;
        }
        while (p > 0 && !Character.isWhitespace(text.charAt(p - 1))) {
            p--;
        }
        moveCaret(p, extend);
    }

    /**
     * Skips the rest of the word, then the whitespace after it: in "foo bar", caret 0 goes to 4.
     */
    public void moveWordRight(boolean extend) {
        int p = caret;
        int n = getCharCount();
        while (p < n && !Character.isWhitespace(text.charAt(p))) {
            p++;
        }
        while (p < n && Character.isWhitespace(text.charAt(p))) {
            p++;
        }
        moveCaret(p, extend);
    }

    /**
     * On the first line the caret goes to 0. Otherwise the column is kept but clamped to the
     * previous line's end: in "ab\ncdef" caret 6 (column 3) goes to 2, the end of "ab".
     */
    public void moveUp(boolean extend) {
        int lineStart = text.lastIndexOf('\n', caret - 1) + 1;
        if (lineStart == 0) {
            moveCaret(0, extend);
            return;
        }
        int column = caret - lineStart;
        int prevStart = text.lastIndexOf('\n', lineStart - 2) + 1;
        moveCaret(Math.min(prevStart + column, lineStart - 1), extend);
    }

    /**
     * On the last line the caret goes to the end of the text. Otherwise the column is clamped to
     * the next line's end: in "abcd\nxy" caret 3 goes to 7.
     */
    public void moveDown(boolean extend) {
        int lineStart = text.lastIndexOf('\n', caret - 1) + 1;
        int lineEnd = text.indexOf('\n', caret);
        if (lineEnd < 0) {
            moveCaret(getCharCount(), extend);
            return;
        }
        int column = caret - lineStart;
        int nextEnd = text.indexOf('\n', lineEnd + 1);
        if (nextEnd < 0) {
            nextEnd = getCharCount();
        }
        moveCaret(Math.min(lineEnd + 1 + column, nextEnd), extend);
    }

    public void saveUndo() {
        // Takes a snapshot of the text and caret; call it before the edit it should undo.
        undoStack.addElement(new Object[] { text, new Integer(caret) });
    }

    /** Restores the text and caret saved by the last saveUndo. */
    public void undo(Component source) {
        // Restores through setText, so the layout is dropped and the change flag is set; the
        // selection is cleared afterwards.
        if (undoStack.size() > 0) {
            Object[] u = (Object[]) undoStack.lastElement();
            undoStack.removeElementAt(undoStack.size() - 1);
            setText((String) u[0]);
            setCaretPosition(((Integer) u[1]).intValue());
            clearSelection();
        }
    }

    public String getClipboardText() {
        return clipboardText;
    }

    public void setClipboardText(String s) {
        clipboardText = s;
    }

    public void setFullRepaint(boolean b) {
        fullRepaint = b;
    }

    public boolean isFullRepaint() {
        return fullRepaint;
    }

    public void setLastEditTime(long t) {
        lastEditTime = t;
    }

    public long getLastEditTime() {
        return lastEditTime;
    }

    public int getPageRotation() {
        return baseRotation;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean b) {
        cached = b;
    }

    public boolean isRendered() {
        return painted;
    }

    public void invalidate() {
        // Drops the cache and the character layout and asks for a repaint, so the next paint lays
        // the text out again.
        cached = false;
        painted = false;
        charXs = null;
        repaintNeeded = true;
    }

    // ------------------------------------------------------------------ dates and people

    public void setCreated(GregorianCalendar c, String userId, boolean flag) {
        // A null user keeps the current creator.
        created = c;
        if (userId != null) {
            creator = userId;
        }
    }

    public GregorianCalendar getCreatedDate() {
        return created;
    }

    public GregorianCalendar getCreated() {
        return created;
    }

    public long getCreationTime() {
        // The creation date wins; otherwise the construction time in milliseconds.
        return created != null ? created.getTimeInMillis() : creationTime;
    }

    public void setModified(GregorianCalendar c, String userId) {
        modified = c;
        if (userId != null) {
            modifier = userId;
        }
    }

    public void setModification(GregorianCalendar c, String userId, boolean flag) {
        setModified(c, userId);
    }

    /** Records an edit: when and by whom. */
    public void setStamp(GregorianCalendar c, String userId) {
        setModified(c, userId);
    }

    public GregorianCalendar getModifiedDate() {
        return modified;
    }

    public GregorianCalendar getModified() {
        return modified;
    }

    public void setCreateDateText(String s) {
        createDateText = s;
    }

    public String getCreateDateText() {
        return createDateText;
    }

    public void setModifiedDateText(String s) {
        modifiedDateText = s;
    }

    public String getModifiedDateText() {
        return modifiedDateText;
    }

    public boolean hasCreator() {
        return creator != null && creator.length() > 0;
    }

    public String getCreator() {
        return creator;
    }

    public String getModifier() {
        return modifier;
    }

    /** The user who made the annotation, or null. */
    public AnnotationUser getUser() {
        // The creator is preferred to the drawing user, and a new wrapper is returned on each
        // call, or null when both are null.
        String u = creator != null ? creator : user;
        return u != null ? new AnnotationUser(u) : null;
    }

    /** The user name an annotation was made by. */
    public static class AnnotationUser {
        private final String name;

        public AnnotationUser(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** The creating user becomes owner (and creator) of a new annotation. */
    public void setOwner(boolean isNew, String userName, boolean superUser) {
        // Acts only for a new annotation with a user name. An owner already in the permissions is
        // kept, and setting the owner is bracketed by setUpdating(true) and setUpdating(false).
        if (isNew) {
            newItem = true;
            if (userName != null) {
                creator = userName;
                user = userName;
                if (permissions.getOwner() == null) {
                    permissions.setUpdating(true);
                    permissions.setOwner(userName);
                    permissions.setUpdating(false);
                }
            }
        }
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public long getMoveTime() {
        return moveTime;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /** A change the edit tool bar has still to follow: only the selected annotation has the bar. */
    public boolean isPendingUpdate() {
        // True only while a change is marked and the annotation is the selected one.
        return dirty && selected;
    }

    public void clearUpdate() {
        updateTime = 0;
    }

    public void clearMove() {
        moveTime = 0;
    }

    public boolean isExpired(int now) {
        return removed;
    }

    // ------------------------------------------------------------------ security

    public PermissionSet getPermissions() {
        return permissions;
    }

    public void setPermissions(PermissionSet p) {
        // A null set is ignored; otherwise both the field and the security info switch to the new
        // set, keeping them shared.
        if (p != null) {
            permissions = p;
            security.setPermissions(p);
        }
    }

    public SecurityInfo getSecurity() {
        return security;
    }

    public SecuritySet getSecuritySet() {
        return security;
    }

    /** 1 edit/view flags, 2 server permission lists, 0 the read/modify/... flags. */
    public int getSecurityModel() {
        return securityModel;
    }

    public void setSecurityModel(int m) {
        securityModel = m;
    }

    public int getSecurityLevel() {
        return security.getAccessLevel();
    }

    public boolean isSecurityChanged() {
        return security.isChanged();
    }

    public boolean isNewItem() {
        // Once loaded, an annotation is never new, even while newItem is still set.
        return newItem && !loaded;
    }

    public void setEditable(boolean b) {
        editable = b;
    }

    public boolean isEditable() {
        // Needs both the editable flag and modify permission for the drawing user.
        return editable && !isLockedFor(user, false);
    }

    /** True when the user may not change this annotation. */
    public boolean isLockedFor(String userName, boolean superUser) {
        return !permissions.canModify(userName, superUser);
    }

    public boolean isLocked() {
        return !permissions.canModify(user, false);
    }

    public boolean canSelect(String userName, boolean superUser) {
        // A super user bypasses the selectable flag but still needs read permission.
        return (selectable || superUser) && permissions.canRead(userName, superUser);
    }

    public boolean canDelete(String userName, boolean superUser) {
        return permissions.canDelete(userName, superUser);
    }

    public boolean canEditSecurity(String userName, boolean superUser) {
        return permissions.canModifySecurity(userName, superUser);
    }

    /** The annotation may be edited by the user (the properties dialog's edit fields). */
    public boolean f(String userName, boolean superUser) {
        return !isLockedFor(userName, superUser);
    }

    /** The annotation may be offered to the user in the link list. */
    public boolean b(String userName, boolean superUser) {
        return canSelect(userName, superUser);
    }

    /** Hidden from users other than the owner. */
    public boolean isProtected() {
        // Asks for read permission with no user; a refusal marks the annotation as protected.
        return !permissions.canRead(null, false);
    }

    /** Shown to the user with the filter (a type list, or empty for all). */
    public boolean matches(String filter, boolean superUser) {
        // A null or blank filter shows everything; otherwise the filter is read as a type list by
        // matchesType.
        if (filter == null || filter.trim().length() == 0) {
            return true;
        }
        return matchesType(filter);
    }

    public boolean matchesFilter(boolean cached, String filter, boolean superUser) {
        return matches(filter, superUser);
    }

    public void setSelectable(boolean b) {
        selectable = b;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public static boolean isBurnable(Annotation a, boolean burnAll, DocumentPanel doc) {
        // Data sections and already burned annotations never qualify; burnAll overrides the
        // per-annotation flag, and print permission is always required.
        return !a.isSpecial() && !a.burned && (burnAll || a.burnable) && a.permissions.getPrint();
    }

    public void setBurnable(boolean b) {
        burnable = b;
    }

    public boolean getBurnable() {
        return burnable;
    }

    public void setBurned(boolean b) {
        burned = b;
    }

    public boolean isBurned() {
        return burned;
    }

    public void setBlankOutImage(boolean b) {
        blankOut = b;
    }

    public boolean isBlankOutImage() {
        return blankOut;
    }

    /** The parser passes !OVERLAY: a stamp read with OVERLAY=1 becomes an overlay. */
    public void setBehindImage(boolean b) {
        // Writes both flags at once, so behindImage and overlay are always opposites after this
        // call.
        behindImage = b;
        overlay = !b;
    }

    /**
     * An overlay stamp (OVERLAY read from the annotation data). Other annotations are not
     * overlays: the engine draws them in the page's own pass.
     */
    public boolean isOverlay() {
        return overlay;
    }

    // ------------------------------------------------------------------ state flags

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public boolean isSelectedFlag() {
        return selectable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    public void setVisibleFlag(boolean b) {
        visible = b;
    }

    public boolean isShown() {
        // Removed annotations are hidden even while their visible flag is on.
        return visible && !removed;
    }

    public boolean isHidden() {
        return !visible;
    }

    public boolean isPaintable() {
        return !isSpecial();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isActive(int now) {
        // Active and waiting for drawing: either marked dirty or flagged for a repaint.
        return active && (dirty || repaintNeeded);
    }

    /** A text still being placed (the engine draws it as a live shadow until it is finished). */
    public boolean isActiveFlag() {
        return active && textMode && creating;
    }

    public void setActive(boolean b) {
        active = b;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean b) {
        highlighted = b;
    }

    public void setFocusable(boolean b) {
        focusable = b;
    }

    public void setEditMode(boolean b) {
        editMode = b;
    }

    public void setToolMode(boolean b) {
        toolMode = b;
    }

    public boolean isToggleable() {
        return toolMode;
    }

    public boolean isChecked() {
        return selected;
    }

    public boolean isCheckedState() {
        return textMode;
    }

    public int getMarkerState() {
        return isLocked() ? 1 : 0;
    }

    /** A text or text stamp: the engine hands drags of its box to the host (handleAction). */
    public boolean isRedirected() {
        return textStamp || type == 7;
    }

    public boolean isDetached() {
        return behindImage;
    }

    public void setDirty(boolean b) {
        // Only setting the flag counts an update and stamps its time; clearing it leaves both as
        // they were.
        dirty = b;
        if (b) {
            updateCount++;
            updateTime = System.currentTimeMillis();
        }
    }

    public void markDirty() {
        setDirty(true);
    }

    /** The drawing code draws the selection (handles, edit tool bar) of annotations that need it: the selected one. */
    public boolean needsUpdate() {
        return selected;
    }

    public boolean needsRefresh() {
        return repaintNeeded;
    }

    public void setChanged(boolean b) {
        changed = b;
    }

    public boolean isChanged() {
        return changed;
    }

    private void markChanged() {
        // Private, so outside callers set the flag through setChanged or a changing setter.
        changed = true;
    }

    /** Takes the changes of a drag into the annotation. */
    public void commit() {
        // Saves the box as it now is, and the non-zero move time makes hitTest(page, true) report
        // a drag until clearMove.
        savedRect = getRect();
        moveTime = System.currentTimeMillis();
        refreshCount++;
        setDirty(true);
    }

    public void finish() {
        finished = true;
        busy = false;
    }

    public void finishLoading() {
        // Clears every change flag, including those of the permissions and security, so the
        // setters the parser ran while loading do not count as user edits.
        loaded = true;
        changed = false;
        newItem = false;
        permissions.setChanged(false);
        security.setChanged(false);
    }

    public void setLoaded(boolean b) {
        loaded = b;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setTransformed(boolean b) {
        transformed = b;
    }

    public void setCreating(boolean b) {
        creating = b;
    }

    public void setFinished(boolean b) {
        finished = b;
    }

    public void setSaved(boolean b) {
        // Writes both the saved flag and the state getSaveState reports.
        saved = b;
        saveState = b;
    }

    public void setStarted(boolean b) {
        started = b;
    }

    public void setBusy(boolean b) {
        busy = b;
    }

    public void setAnimated(boolean b) {
        animated = b;
    }

    public void setRemoved(boolean b) {
        removed = b;
    }

    public void setPainted(boolean b) {
        painted = b;
    }

    public void setPainting(boolean b) {
        painting = b;
    }

    public void setRepaintNeeded(boolean b) {
        repaintNeeded = b;
    }

    public void setPending(boolean b) {
        pending = b;
    }

    public void setDone(boolean b) {
        done = b;
    }

    public void setFramePainted(boolean b) {
        framePainted = b;
    }

    public void setClipped(boolean b) {
        clipped = b;
    }

    public boolean isClipped() {
        return clipped;
    }

    public void setRotated(boolean b) {
        rotated = b;
    }

    public void setResized(boolean b) {
        resized = b;
    }

    public void setResizable(boolean b) {
        resizable = b;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setSized(boolean b) {
        sized = b;
    }

    public void setAutoSize(boolean b) {
        autoSize = b;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    /**
     * Sized by its own layout rather than scaled from the page: a stamp set to auto size, or a
     * text whose box follows its text (no fixed size), which the engine measures when it is drawn.
     */
    public boolean isAutoSized() {
        return autoSize || type == 7 && !fixedSize;
    }

    public void setFixedSize(boolean b) {
        fixedSize = b;
    }

    public boolean isFixedSize() {
        return fixedSize;
    }

    public void setRulerTool(boolean b) {
        rulerTool = b;
    }

    public boolean isRulerTool() {
        return rulerTool;
    }

    public void setAngleTool(boolean b) {
        angleTool = b;
    }

    public boolean isAngleTool() {
        return angleTool;
    }

    public void setAngleToolFlip(boolean b) {
        angleToolFlip = b;
    }

    /** Keeps the geometry so restoreState can put it back. */
    public void saveState() {
        // Copies are stored, so edits after this call do not alter the snapshot.
        savedGeometry = new Object[] { new Rect(rect), new PathPoint(start.x, start.y), new PathPoint(end.x, end.y),
                polygon.copy() };
    }

    public void restoreState() {
        // Works once per saveState: the snapshot is cleared after use, so a second call does
        // nothing.
        if (savedGeometry != null) {
            Object[] g = (Object[]) savedGeometry;
            rect = (Rect) g[0];
            start = (PathPoint) g[1];
            end = (PathPoint) g[2];
            polygon = (PointList) g[3];
            savedGeometry = null;
            geometryChanged();
        }
    }

    public Object getEventData(DocumentPanel doc) {
        // The server id when known; otherwise the serial as text.
        return annotationId != null ? annotationId : String.valueOf(serial);
    }

    /** The annotation's properties as the annotation text has them (a page script's getAnnotation). */
    public String describe(DocumentPanel doc, DocumentPanel source, boolean verbose) {
        StringBuffer sb = new StringBuffer();
        // The annotation encoder writes this annotation's data into the buffer, and that text is
        // the result.
        new AnnotationEncoder().encode(sb, this, doc, 0);
        return sb.toString();
    }

    public String describe(int t, boolean verbose) {
        // Names the given type code, not this annotation's own type.
        StringBuffer sb = new StringBuffer(typeName(t));
        if (verbose) {
            sb.append(" page=").append(page).append(" bounds=").append(getBounds());
        }
        return sb.toString();
    }

    public String toString() {
        // Combines the type name, serial, optional name, page and bounds.
        return typeName(type) + "[" + serial + (name != null ? " " + name : "") + ", page " + page + ", " + getBounds()
                + "]";
    }

    /** The stamp image this stamp shows (a stamp with a resource is not a text stamp). */
    public void setResource(String name) {
        resource = name;
    }

    public void setTextStamp(boolean b) {
        textStamp = b;
    }

    /** Whether the repaint worker takes the update path for this annotation: it is active. */
    public boolean hitTest(int page) {
        // Reads the same state as isActive(int): active and dirty or waiting for a repaint.
        return isActive(page);
    }

    /** Whether the annotation is being dragged: the pointer is down and a move was taken in. */
    public boolean hitTest(int page, boolean pointerDown) {
        // moveTime becomes non-zero in commit and returns to 0 in clearMove.
        return pointerDown && moveTime > 0;
    }

    /** A cancelled text edit leaves the annotation as it was; the area is drawn again. */
    public void applyEdit(Image2 canvas, Rect area) {
        // Only refreshes the area on the canvas; both arguments must be non-null.
        if (canvas != null && area != null) {
            canvas.refresh(area.toRectangle());
        }
    }

    /** The line width at a zoom in percent (100 = actual size), at least 1. */
    public static int scaledLineWidth(Annotation a, double zoom) {
        // Example: width 3 at zoom 50 gives 1.5, which rounds to 2; width 1 at zoom 25 gives 0.25,
        // which rounds to 0 and is raised to 1.
        return Math.max((int) Math.round(a.getLineWidth() * zoom / 100.0), 1);
    }
}
