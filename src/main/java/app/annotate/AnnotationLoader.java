package app.annotate;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.net.URL;

import app.image.DecodeParams;
import ji.awt.ItemMap;
import ji.document.DocumentPanel;
import ji.io.Log;
import ji.util.AppUtil;

/**
 * Loads annotation data from a file or URL into an annotation set, copies a page's annotations
 * between sets, and works out the drawing widths of annotations at the current scale.
 */
public class AnnotationLoader {

    /** The source of the last load and its error, read right after the load (a() and b()). */
    private static String lastSource = null;
    private static String lastError = null;

    // ------------------------------------------------------------------ loading

    /**
     * Reads the annotation data at url and adds what it holds to annotations.
     *
     * @return true when the data was read; the parse error, if any, is then given by b()
     */
    public static boolean a(URL url, boolean deferred, boolean append, int index, boolean cacheEnabled, String description,
            boolean closeOnError, DocumentPanel doc, Component owner, String logName, int displayMode, boolean debugLog,
            String filter, String encoding, ItemMap templates, AnnotationSet annotations, boolean showAll,
            boolean altFormat, ItemMap host, boolean altMode, boolean rethrow) throws Exception {
        return load(url == null ? null : url.toString(), doc, logName, displayMode, debugLog, filter, encoding, templates,
                annotations, rethrow);
    }

    /**
     * Reads the annotation file at path and adds what it holds to annotations.
     */
    public static boolean a(String path, boolean deferred, boolean append, int index, boolean cacheEnabled,
            String description, boolean closeOnError, DocumentPanel doc, Component owner, String logName,
            int displayMode, boolean debugLog, String filter, String encoding, ItemMap templates,
            AnnotationSet annotations, boolean showAll, boolean altFormat, ItemMap host, boolean altMode,
            boolean rethrow, boolean extended) throws Exception {
        return load(path, doc, logName, displayMode, debugLog, filter, encoding, templates, annotations, rethrow);
    }

    /**
     * The URL to fetch the annotations of a document from; the same URL serves every page
     * index.
     */
    public static Object a(URL url, int index, boolean flag) {
        return url;
    }

    /** The source of the last load. */
    public static String a() {
        return lastSource;
    }

    /** The error of the last load, or null. */
    public static String b() {
        return lastError;
    }

    private static boolean load(String source, DocumentPanel doc, String logName, int displayMode, boolean debugLog,
            String filter, String encoding, ItemMap templates, AnnotationSet annotations, boolean rethrow)
            throws Exception {
        lastSource = source;
        lastError = null;
        String[] lines = source == null ? null : AppUtil.readLines(source, doc, encoding, logName, false, false);
        if (lines == null) {
            lastError = "Annotations not found: " + source;
            Log.info(logName, lastError);
            if (rethrow) {
                throw new FileNotFoundException(source);
            }
            return false;
        }
        AnnotationDialog parser = new AnnotationDialog(logName, displayMode, debugLog, filter);
        if (templates != null) {
            parser.setPending(templates);
        }
        AnnotationSet loaded = parser.parseAnnotations(doc, null, encoding, lines, false, true, false);
        String error = doc.getDescription2();
        lastError = AppUtil.isBlank(error) ? null : error;
        if (loaded != null && annotations != null) {
            annotations.merge(loaded);
        }
        return true;
    }

    /**
     * Adds the annotations held by source to target: another set's annotations, or those read
     * from a file path or URL.
     */
    public static void load(int page, Object source, AnnotationSet target, String logName, boolean debugLog,
            DocumentPanel doc, Component owner, boolean sort) throws Exception {
        if (source instanceof AnnotationSet) {
            loadPage(page, (AnnotationSet) source, target, logName, owner, doc);
        } else if (source instanceof String || source instanceof URL) {
            load(source.toString(), doc, logName, 0, debugLog, null, null, null, target, false);
        }
    }

    /**
     * The document of that name (its content or secondary key) was closed: the record of the last
     * load (a(), b()) no longer applies. The document itself is not annotation data and is not read.
     */
    public static void load(String logName, DocumentPanel doc, String name) throws Exception {
        lastSource = null;
        lastError = null;
    }

    /**
     * Copies the annotations of one page (all pages for page -1) from source to target.
     *
     * @return true when source was there to read from
     */
    public static boolean loadPage(int page, AnnotationSet source, AnnotationSet target, String logName, Component owner,
            DocumentPanel doc) {
        if (source == null || target == null) {
            return false;
        }
        for (int i = 0; i < source.count(); i++) {
            Annotation a = source.getAt(i);
            if (page < 0 || (!a.isSpecial() && a.getPage(page) == page)) {
                target.add(a);
            }
        }
        return true;
    }

    /** True when annotations on the page were added, removed or changed since the last commit. */
    public static boolean isPageChanged(int page, String logName, DocumentPanel doc, boolean flag) {
        AnnotationSet set = doc.getPageSource();
        return set != null && set.isPageChanged(page);
    }

    // ------------------------------------------------------------------ widths at scale

    /**
     * The line width in view pixels: the stored width times the view scale, at least 1 for a
     * line that is drawn, 1 for minimal-width lines, 0 for none.
     */
    public static int widthOf(Annotation a, DecodeParams params, double scaleFactor, boolean editMode) {
        if (a.getLineWidth() <= 0) {
            return 0;
        }
        if (a.isMinimalWidth()) {
            return 1;
        }
        double f = scaleFactor > 0 ? scaleFactor : (params != null ? params.getScaleFactor() : 1.0);
        return Math.max((int) Math.round(a.getLineWidth() * f), 1);
    }

    public static int lineWidth(Annotation a, DecodeParams params, double scaleFactor, boolean editMode) {
        return widthOf(a, params, scaleFactor, editMode);
    }

    /** The width of an outline drawn index pixels outside the line (selection, handles). */
    public static int widthOfIndexed(int index, Annotation a, DecodeParams params, double scaleFactor, boolean editMode) {
        return widthOf(a, params, scaleFactor, editMode) + 2 * index;
    }

    public static int scaledLineWidth(int index, Annotation a, DecodeParams params, double scaleFactor, boolean editMode) {
        return widthOfIndexed(index, a, params, scaleFactor, editMode);
    }

    /** How far a selection outline lies outside the shape: half the outline width. */
    public static int computeOffset(int index, Annotation a, DecodeParams params, double scaleFactor, boolean editMode) {
        return (widthOfIndexed(index, a, params, scaleFactor, editMode) + 1) / 2;
    }

    /** The line style the annotation is drawn with. */
    public static int resolveStyle(Annotation a, DecodeParams params, double scaleFactor, boolean editMode) {
        return a.getLineStyle();
    }
}
