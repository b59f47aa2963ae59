package ji.wang;

/**
 * Which annotation types (the type codes of app.annotate.Annotation: 1 rectangle, 2 oval, 3 polygon,
 * 4 line, 5 arrow, 6 open polygon, 7 text, 8 note, 9 stamp, 10 freehand, 11 redact, 12 redact
 * polygon, 13 highlight, 14 highlight polygon, 15 select) are drawn on a page, can be saved as
 * Wang (TIFF) annotation marks, and are burned into the page image when a page is saved.
 */
public class WangAnnotationTypes {

    private WangAnnotationTypes() {
    }

    /** The drawing types, 1 to 14; select and the parser's section types draw nothing. */
    public static boolean isVisible(int type) {
        return type >= 1 && type <= 14;
    }

    /**
     * The types that have a Wang mark: rectangle (hollow rectangle), line (straight line), text
     * (typed text), note (attach-a-note), stamp (text stamp), freehand (freehand line), redact
     * (filled rectangle) and highlight (highlighted rectangle).
     */
    public static boolean isSupportedType(int type) {
        switch (type) {
            case 1:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
                return true;
            default:
                return false;
        }
    }

    /** Redactions are burned into the page image, so the text they cover is gone from the file. */
    public static boolean isBurnedType(int type) {
        return type == 11 || type == 12;
    }
}
