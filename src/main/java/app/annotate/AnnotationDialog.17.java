package app.annotate;
import java.awt.Label;
import ji.awt.ItemMap;
import ji.awt.PointList;
import ji.document.DocumentPanel;
import ji.io.Log;
import ji.secure.PermissionEntry;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1event.ProgressListener;

public class AnnotationDialog {

    private static Object lock = new Object();

    private AnnotationContext host;

    private boolean controller = false;

    private int arrowLength = 40;

    private boolean editMode = false;

    private Label statusLabel = null;

    private AnnotationCallback startHandle = null;

    private String defaultValue = null;

    private String logName = null;

    private int customPropertyIndex = 0;

    /**
     * Reads permission entries (id, name, type and level) one after another until
     * one of the four values is missing; customPropertyIndex gives the line the
     * next entry is searched from.
     */
    private final PermissionEntry[] parsePermissions(final String id, final String[] lines, final int startLine, final int countLines,
            final String source) {
        boolean omit = false;
        final ItemMap permissions = new ItemMap("jiAnnotate7b");
        int line = startLine;
        String property = null;
        String val = null;
        while (true) {
            property = id + "permissionid";
            val = searchParamValue(property, lines, line + 1, false, true, countLines, source);
            if (AppUtil.isTraceEnabled()) {
                Log.debug(logName, property + " = " + val);
            }
            // A blank value for any of the four keys ends the list. A partly filled entry is
            // dropped, and the entries already collected are kept.
            if (AppUtil.isBlank(val)) {
                break;
            }
            final String pid = val;
            property = id + "permissionname";
            val = searchParamValue(property, lines, line + 1, false, true, countLines, source);
            if (AppUtil.isTraceEnabled()) {
                Log.debug(logName, property + " = " + val);
            }
            if (AppUtil.isBlank(val)) {
                break;
            }
            final String pname = val;
            property = id + "permissiontype";
            val = searchParamValue(property, lines, line + 1, false, true, countLines, source);
            if (AppUtil.isTraceEnabled()) {
                Log.debug(logName, property + " = " + val);
            }
            if (AppUtil.isBlank(val)) {
                break;
            }
            final String ptype = val;
            property = id + "permissionlevel";
            val = searchParamValue(property, lines, line + 1, false, true, countLines, source);
            if (AppUtil.isTraceEnabled()) {
                Log.debug(logName, property + " = " + val);
            }
            if (AppUtil.isBlank(val)) {
                break;
            }
            // A type starting with "group" in any letter case gives 1, and any other type gives 0.
            final int ppermission = parseGroupFlag(ptype);
            final PermissionEntry p = new PermissionEntry(pname, pid, ppermission, val, 0);
            if (omit) {
                break;
            }
            permissions.add(p);
            // The next entry's four values are searched from customPropertyIndex + 1, so each
            // entry is looked up after the position recorded by the previous searches.
            line = customPropertyIndex;
        }
        // Copies the collected entries in order. When the first id is blank, the result is an
        // empty array, never null.
        final PermissionEntry[] permissionList = new PermissionEntry[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            permissionList[i] = (PermissionEntry) permissions.get(i);
        }
        return permissionList;
    }

    private final String getStringOrDefault(final String property, final String[] buffer, final int buffptr, final boolean chomp,
            final int countLines, final String source) {
        final String val = this.findParamValue(property, buffer, buffptr, chomp, countLines, source);
        if (!AppUtil.isBlank(val)) {
            return defaultValue;
        }
        return "";
    }

    private final PointList parsePoints(final String[] buff, final int ptr, final int countLines, final String source) {
        final PointList points = new PointList();
        int count = 1;
        int px = 0;
        int py = 0;
        while (true) {
            // Points are numbered from 1. For example, with x1, y1, x2 and y2 present and x3
            // absent, two points are returned.
            final String pxName = "x" + count;
            final String pyName = "y" + count;
            // Every lookup starts at ptr + 1, and only the numbered key changes between rounds.
            final String pxStr = this.findParamValue(pxName, buff, ptr + 1, false, countLines, source);
            final String pyStr = this.findParamValue(pyName, buff, ptr + 1, false, countLines, source);
            // Both coordinates must be present. A lone x or y ends the list without adding that
            // point.
            if (AppUtil.isBlank(pxStr)) {
                break;
            }
            if (AppUtil.isBlank(pyStr)) {
                break;
            }
            px = parseIntParam(pxStr, pxName, countLines);
            py = parseIntParam(pyStr, pyName, countLines);
            points.addPoint(px, py);
            count++;
        }
        return points;
    }

    /**
     * Loads the annotation lines of the given document and parses them.
     */
    public final AnnotationSet parseAnnotations(final String docName, final DocumentPanel context, final ProgressListener listener,
            final String title, final boolean checkPermissions, final boolean checkObjects, final boolean checkValues,
            final boolean allPages, final boolean preserveDocument) throws Exception {
        final long time = System.currentTimeMillis();
        final String[] lines = this.loadLines(docName, context, title, checkValues, preserveDocument);
        // Read and parse times are logged when timing is enabled or feature flag 89 is set.
        if (AppUtil.isTimingEnabled() || FeatureFlags.isSet(89)) {
            Log.debug(logName, this.editMode + ": Read annotations in " + (System.currentTimeMillis() - time) + " milliseconds");
        }
        Log.info(logName, "Parsing annotations :  " + AppUtil.formatForLog(docName) + "\n");
        final long tb4parse = System.currentTimeMillis();
        AnnotationSet set = null;

        // The description is cleared even when no lines load. In that case the method returns null
        // rather than an empty set.
        context.setDescription(null);
        if (lines != null) {
            set = this.parseAnnotationLines(context, listener, title, lines, true, checkPermissions, checkObjects);
        }
        if (AppUtil.isTimingEnabled() || FeatureFlags.isSet(89)) {
            Log.debug(logName, this.editMode + ": Parsed annotations in " + (System.currentTimeMillis() - tb4parse) + " milliseconds");
        }
        return set;
    }

    public final AnnotationSet parseScriptAnnotations(final String properties, final DocumentPanel context, final ProgressListener listener,
            final String title, final boolean checkObjects) throws Exception {
        // Line breaks are changed to "\r\n" before the text is split into lines.
        final String[] lines = AppUtil.readLines(AppUtil.replaceAll(properties, AppUtil.getLineBreak(), "\r\n").getBytes(), context, title, "JS", title, true);

        return this.parseAnnotationLines(context, listener, title, lines, false, checkObjects, false);
    }

    /**
     * Returns 1 for a permission type starting with "group", otherwise 0.
     */
    private final int parseGroupFlag(final String type) {
        int flag = 0;
        // A null type yields 0.
        if (type != null && type.toLowerCase().startsWith("group")) {
            flag = 1;
        }
        return flag;
    }

}
