package app.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.awt.PointList;
import ji.document.DocumentPanel;
import app.image.DecodeParams;
import ji.io.Log;
import ji.render.ViewOffset;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1base.jiPanel;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;

/**
 * Parses annotation parameters, renders annotation shapes and sends annotations.
 */
public class AnnotationDialog {

    private static Object lock = new Object();
    private AnnotationContext host = null;
    private boolean dirty2 = false;
    private double zoom = 0;
    private int pageWidth = 0;
    private boolean creating = false;
    static int instanceCount = 0;
    private static int handleSize2 = 10;
    private int activeHandle = -1;
    private long lastTime = -1;
    private int arrowLength = 40;
    private double scaleFactor = 0;
    private boolean autoScale = false;
    private boolean editMode = false;
    private static int sleepInterval = 100;
    private static int count = 0;
    private NamedThread sendThread = null;
    private boolean drawBorders = true;
    private String errorMessage = null;
    private ItemMap annotations = new ItemMap("jiAnnotate1");
    private jiPanel panel = null;
    private AnnotationChoiceListener itemListener = null;
    private Component activeComponent = null;
    private Label statusLabel = null;
    private String label = null;
    private int fontSize = 0;
    private AnnotationCallback startHandle = null;
    /**
     * annotationId is static, so setting it through one instance changes it for every instance.
     */
    private static String annotationId = null;
    private String fileName = null;
    private String defaultValue = null;
    private String logName = null;
    private int customPropertyIndex = 0;
    private boolean pendingUpdate = false;
    private ItemMap pending = null;

    /**
     * This is evaluated once at class load. A later change of the default locale does not affect
     * the lookup.
     */
    private static final boolean turkishLocale =
            Locale.getDefault().getCountry().toLowerCase().startsWith("tr");

    private boolean dirty3 = false;

    private ItemMap bindings = null;

    public final int resolveStyle(Annotation a, DecodeParams d) {
        // The current scaleFactor and editMode are passed along at the time of each call.
        return AnnotationLoader.resolveStyle(a, d, scaleFactor, editMode);
    }

    public final void setActive(boolean active) {
        if (host != null) {
            host.setActive(active);
        }
    }

    public final boolean confirmActive(boolean active) {
        if (host != null) {
            return host.confirmActive(active);
        }
        return false;
    }

    public final boolean isSending() {
        if (host != null) {
            return host.confirmActive(false);
        } else {
            return false;
        }
    }

    public final void onMousePressed(MouseEvent e) {
        // creating is true from a press until the next release, and isPressed reports it.
        creating = true;
    }

    public final boolean isPressed() {
        return creating;
    }

    public final void onMouseReleased(MouseEvent e) {
        creating = false;
    }

    public final void setEnabled(boolean b) {
        drawBorders = b;
    }

    public void setSuccess(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    /**
     * Every render helper first calls AppUtil.setRedrawing(true) and then stores the draw call's
     * result in pendingUpdate. setSuccess writes the same field.
     */
    private void renderSelection(ViewOffset cd, int[] xPoints, int[] yPoints, int count, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawPoints(xPoints, yPoints, count, c, autoScale);
    }

    private void renderRange(ViewOffset cd, PointList points, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawPath(AppUtil.toPointArray(points), c, autoScale);
    }

    private void renderRangeFlagged(ViewOffset cd, PointList points, boolean flag, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawPathFlagged(AppUtil.toPointArray(points), flag, c, autoScale);
    }

    private void renderRangeOutline(ViewOffset cd, PointList points, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawPathOutline(AppUtil.toPointArray(points), c, autoScale);
    }

    protected void renderRect(ViewOffset cd, int x, int y, int w, int h, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawRect(x, y, w, h, c, autoScale);
    }

    protected void renderRectOutline(ViewOffset cd, int x, int y, int w, int h, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawRectOutline(x, y, w, h, c, autoScale);
    }

    protected void renderRectClipped(ViewOffset cd, int x, int y, int w, int h, Component c) {
        try {
            AppUtil.setRedrawing(true);
            // If the draw throws, the trace is printed and pendingUpdate keeps its previous value.
            pendingUpdate = cd.drawRectClipped(x, y, w, h, c, autoScale);
        } catch (Exception e10) {
            e10.printStackTrace();
        }
    }

    public final void setAnnotationId(String id) {
        annotationId = id;
    }

    public final String getAnnotationId() {
        return annotationId;
    }

    // to load lines file
    private String[] loadLines(String urlPath, DocumentPanel sourceDocument,
            String host, boolean listTypes, boolean ignoreError)
            throws Exception {
        String[] lines = null;
        try {
            // fileName is recorded before reading, so it holds the path even when the read fails.
            fileName = urlPath;
            lines = AppUtil.readLines(urlPath, sourceDocument, host, logName,
                    listTypes, false);
            if (!ignoreError
                    && lines == null) {
                String error = String.valueOf(
                        String.valueOf(new StringBuffer(String.valueOf(String
                        .valueOf(urlPath))).append("\n ----- ")
                        .append(
                                localize(286)
                        ).append(" -----")));
                throw new FileNotFoundException(error);
            }
        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }

    // finds the next annotation in the given text array
    private int findNextAnnotation(String[] lines, int start) {
        if (AppUtil.isDebug()) {
            Log.debug(logName,
                    "Next annotation...");
        }
        String line;
        int i = start;
        try {
            // This returns the first line at or after start that trims to null or starts with "[",
            // or lines.length when there is none. If start is already a header, start is returned.
            // An exception leaves i at the last index reached.
            for (i = start; i < lines.length; i++) {
                line = AppUtil.trim(
                        lines[i]);
                if (line == null
                        || line.startsWith("[")) {
                    break;
                }
            }
        } catch (Exception _ex) {
        }
        return i;
    }

    private final int parseIntParam(String param, String name, int substitution) {
        int result = 0;
        // Errors are sticky. While errorMessage is set this returns 0 without looking at param. A
        // null param also gives 0 and records no error; only a non-numeric value records one.
        if (errorMessage == null) {
            if (param != null) {
                if (substitution > 0 && pending != null) {
                    param = substitute(pending, substitution, param);
                }
                if (AppUtil.isNumeric(param)) {
                    result = AppUtil.parseInt(param, 0);
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                .valueOf(String.valueOf(name.toUpperCase())))
                                .append(" = ").append(result).append(" (").append(param).append(")"))));
                    }
                } else {
                    errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                            .append(name.toUpperCase())
                            .append(" parameter - numeric required, found '").append(param).append("'")));
                }
            }
        }
        return result;
    }

    private final long parseLongParam(String param, String name, int substitution) {
        long result = 0;
        if (errorMessage == null) {
            if (param != null) {
                if (substitution > 0 && pending != null) {
                    param = substitute(pending, substitution, param);
                }
                if (AppUtil.isNumeric(param)) {
                    result = AppUtil.parseLong(param, 0L);
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                .valueOf(String.valueOf(name.toUpperCase())))
                                .append(" = ").append(result).append(" (").append(param).append(")"))));
                    }
                } else {
                    errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                            .append(name.toUpperCase())
                            .append(" parameter - numeric required, found '").append(param).append("'")));
                }
            }
        }
        return result;
    }

    private final double parseDoubleParam(String param, String name, int substitution) {
        // The default is 1.0, not 0, so a missing or rejected value yields 1.0.
        double result = 1.0;
        if (errorMessage == null) {
            if (param != null) {
                if (substitution > 0 && pending != null) {
                    param = substitute(pending, substitution, param);
                }
                if (AppUtil.isNumeric(param)) {
                    result = AppUtil.parseDouble(param, 1.0);
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                .valueOf(String.valueOf(name.toUpperCase())))
                                .append(" = ").append(result).append(" (").append(param).append(")"))));
                    }
                } else {
                    errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                            .append(name.toUpperCase()).append(" parameter - numeric required")));
                }
            }
        }
        return result;
    }

    private final boolean parseBoolParam(String param, String name, int substitution) {
        boolean result = false;
        if (errorMessage == null) {
            if (param != null) {
                if (substitution > 0 && pending != null) {
                    param = substitute(pending, substitution, param);
                }
                if (AppUtil.isNumeric(param)) {
                    int i = AppUtil.parseInt(param, 0);
                    // Any non-zero number counts as true, so "2" gives true even though the error
                    // text asks for 0 or 1.
                    if (i != 0) {
                        result = true;
                    }
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                .valueOf(String.valueOf(name.toUpperCase())))
                                .append(" = ").append(i).append(" (").append(param).append(")"))));
                    }
                } else {
                    errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                            .append(name.toUpperCase()).append(" parameter - numeric required - 0 or 1")));
                }
            }
        }
        return result;
    }

    // parses a "width,height" pair
    private final Dimension parseDimension(String param, String name, int substitution) {
        Dimension result = null;
        if (errorMessage == null) {
            try {
                if (substitution > 0 && pending != null) {
                    param = substitute(pending, substitution, param);
                }
                // "640,480" gives Dimension(640, 480). Without a comma the result is null. Any
                // exception, such as a null param, is swallowed and also gives null, with
                // errorMessage unchanged.
                int index = param.indexOf(",");
                if (index >= 0) {
                    int w = AppUtil.parseInt(param.substring(0, index), 0);
                    int h = AppUtil.parseInt(param.substring(index + 1), 0);
                    result = new Dimension(w, h);
                }
            } catch (Exception _ex) {
            }
        }
        return result;
    }

    private final GregorianCalendar parseDate(String param, String name, int substitution) {
        GregorianCalendar gc = AppUtil.newCalendar();
        if (errorMessage == null) {
            try {
                if (param != null) {
                    if (substitution > 0 && pending != null) {
                        param = substitute(pending, substitution, param);
                    }
                    DateFormat formatter = null;
                    if (AppUtil.useEnglishDates()) {
                        formatter = new SimpleDateFormat(
                                "dd MMM yyyy, kk:mm:ss, z", Locale.ENGLISH);
                    } else {
                        formatter = new SimpleDateFormat(
                                "dd MMM yyyy, kk:mm:ss, z"//$NON-NLS-1$
                        );
                    }
                    String tempText = param;
                    // remove the ':' from a numeric time zone offset
                    if (AppUtil.useEnglishDates()) {
                        int pos1 = tempText.lastIndexOf(':');
                        int pos2 = tempText.lastIndexOf(',');
                        // Only a colon after the last comma is removed, which is the one in the
                        // zone field. The time colons come earlier. For example, "+05:30" becomes
                        // "+0530", while "kk:mm:ss" is left alone.
                        if (pos1 != -1 && pos1 > pos2) {
                            tempText = String.valueOf(String.valueOf(tempText.substring(0, pos1))).concat(String.valueOf(String.valueOf(tempText.substring(pos1 + 1))));
                        }
                    }
                    // gc is replaced before parsing. If parse throws, the catch below only logs,
                    // so a bad date returns this fresh calendar and leaves errorMessage unset.
                    gc = new GregorianCalendar();
                    gc.setTime(formatter.parse(tempText));
                    if (gc != null) {
                        if (AppUtil.isDebug()) {
                            Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                    .valueOf(String.valueOf(name.toUpperCase())))
                                    .append(" = ").append(AppUtil.formatDate(gc, false)).append(" (").append(param).append(")"))));
                        }
                    } else {
                        errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                                .append(name.toUpperCase()).append(" parameter - date required")));
                    }
                }
            } catch (Exception ex) {
                if (AppUtil.isDebug()) {
                    Log.debug(logName, "Date Error:".concat(String.valueOf(String.valueOf(ex.toString()))));
                }
            }
        }
        return gc;
    }

    private final Color parseColor(String param, String name, DocumentPanel sourceDocument, int substitution) {
        Color result = null;
        // no existing error
        if (errorMessage == null) {
            if (!AppUtil.isEmpty(param)) {
                // The masked numeric form is used only when AppUtil reports masks and the source
                // document has unsaved changes. Otherwise the text goes through AppUtil.toColor.
                if (AppUtil.hasColorMasks() && sourceDocument.hasUnsavedChanges()) {
                    // split the numeric value into channels using the configured masks and shifts
                    int argb = parseIntParam(param, name, substitution);
                    // Each channel is masked and shifted down. For example, with redMask
                    // 0x00FF0000 and redShift 16, the value 0x00336699 yields red 0x33.
                    int alpha = (argb & AppUtil.alphaMask) >> AppUtil.alphaShift;
                    int red = (argb & AppUtil.redMask) >> AppUtil.redShift;
                    int green = (argb & AppUtil.greenMask) >> AppUtil.greenShift;
                    int blue = (argb & AppUtil.blueMask) >> AppUtil.blueShift;
                    // A channel whose mask is 0 is not present in the value. Alpha then falls back
                    // to 0xFF and the colour channels fall back to 0.
                    if (AppUtil.alphaMask == 0) {
                        alpha = 0xFF;
                    }
                    if (AppUtil.redMask == 0) {
                        red = 0;
                    }
                    if (AppUtil.greenMask == 0) {
                        green = 0;
                    }
                    if (AppUtil.blueMask == 0) {
                        blue = 0;
                    }
                    result = new Color((alpha << 24) + (red << 16) + (green << 8) + (blue));
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                .valueOf(String.valueOf(name.toUpperCase())))
                                .append(" = ").append(AppUtil.colorToString(result)).append(" (")
                                .append(param).append(")"))));
                    }
                } else {
                    result = AppUtil.toColor(param);
                    if (result != null) {
                        if (AppUtil.isDebug()) {
                            Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                    .valueOf(String.valueOf(name.toUpperCase())))
                                    .append(" = ").append(AppUtil.colorToString(result)).append(" (")
                                    .append(param).append(")"))));
                        }
                    } else {
                        errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                                .append(name.toUpperCase()).append(" parameter - color required")));
                    }
                }
            }
        }
        return result;
    }

    // collects the non-empty lines that follow the given index up to the next annotation
    private final String[] collectValues(String[] paramLines, int index, int substitution) {
        // Scanning starts on the line after index. Blank lines are skipped, and the scan stops at
        // the next "[" header. With no values the result is an empty array.
        int i = index + 1;
        ItemMap items = new ItemMap("jiAnnotate6");
        while (i < paramLines.length) {
            String line = AppUtil.trim(
                    paramLines[i]);
            if (!AppUtil.isEmpty(line)) {
                // stop if the next annotation
                if (line.startsWith("[")) {
                    break;
                }
                if (substitution > 0 && pending != null) {
                    line = substitute(pending, substitution, line);
                }
                items.add(line);
            }
            i++;
        }
        String[] array = new String[items.size()];
        for (int j = 0; j < items.size(); j++) {
            array[j] = (String) items.get(j);
        }
        return array;
    }

    private final String resolveText(String param, String name, int substitution) {
        // prevent usage in case of prior errors
        if (errorMessage == null) {
            if (AppUtil.isDebug()) {
                // get the characters of the text param value
                if (name.toLowerCase().equals("text")) {//$NON-NLS-1$
                    String codes = "";//$NON-NLS-1$
                    char[] cArray = param.toCharArray();
                    // In debug mode each character is logged with its code. For example, "Hi" is
                    // logged as "72(H)/105(i)".
                    for (int i = 0; i < cArray.length; i++) {
                        if (codes.length() > 0) {
                            codes = String.valueOf(String.valueOf(codes)).concat("/");
                        }
                        codes = String.valueOf(String.valueOf(codes)).concat(String.valueOf(String.valueOf(String.valueOf(new StringBuffer("")
                                .append((int) cArray[i]).append("(").append(cArray[i]).append(")")))));
                    }
                    Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                            .valueOf(String.valueOf(name.toUpperCase())))
                            .append(" = ").append(param))));
                    Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                            .valueOf(String.valueOf(name.toUpperCase())))
                            .append("(codes) = ").append(codes))));
                }
                // The value of the "id" parameter is left out of this debug line.
                if (!name.toLowerCase().equals("id")) {
                    Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                            .valueOf(String.valueOf(name.toUpperCase())))
                            .append(" = ").append(param))));
                }
            }
            // apply substitutions to the value
            if (substitution > 0 && pending != null) {
                param = substitute(pending, substitution, param);
                if (AppUtil.isDebug()) {
                    if (name.toLowerCase().equals("text")) {//$NON-NLS-1$
                        Log.debug(logName, "Text after subs = ".concat(String.valueOf(String.valueOf(param))));
                    }
                }
            }
            return param;
        }
        return param;
    }

    // finds the value of named parameter within the given parameter lines
    private final String findParamValue(String pName, String[] paramLines, int index,
            boolean check, int substitution, String host) {
        return searchParamValue(pName, paramLines, index, check, false, substitution, host);
    }

    // finds the value of named parameter within the given parameter lines
    private final String searchParamValue(String pName, String[] paramLines, int index, boolean check,
            boolean preserveCase, int substitution, String host) {
        // prevent usage in case of prior errors
        if (errorMessage == null) {
            String result = null;
            String compare = pName.toLowerCase();
            int i = index;
            // customPropertyIndex follows i. After a match it is left on the matched line, because
            // the loop breaks before incrementing. With no match it ends on the section header or
            // at paramLines.length.
            customPropertyIndex = i;
            while (result == null && i < paramLines.length) {
                String line = AppUtil.trim(paramLines[i]);
                if (!AppUtil.isEmpty(line)) {
                    String textBackup = line;
                    // The name part is lowercased with Locale.ENGLISH because under a Turkish
                    // default locale "I" lowercases to a dotless i, so a name such as "ID" would
                    // never match. The value part keeps the default locale. A line without '=' is
                    // lowercased only when it is a section header; other such lines keep their
                    // case.
                    if (turkishLocale) {
                        try {
                            int pos = line.indexOf('=');
                            if (pos > 0) {
                                String namePart = line.substring(0, pos);
                                // This substring starts at the '=' itself, so the rebuilt line
                                // still carries the assignment sign that the check further down
                                // looks for.
                                String valuePart = line.substring(line.indexOf('='));
                                line = namePart.toLowerCase(Locale.ENGLISH);
                                line = String.valueOf(String.valueOf(line)).concat(String.valueOf(String.valueOf(valuePart.toLowerCase())));
                            } else {
                                if (line.indexOf('[') == 0) {// in case of a section header
                                    line = line.toLowerCase(Locale.ENGLISH);
                                }
                            }
                        } catch (Exception e10) {
                            e10.printStackTrace();
                        }
                    } else {
                        line = line.toLowerCase();
                    }
                    // if a new annotation is found stop looking
                    if (line.startsWith("[")) {
                        break;
                    }
                    // This is a prefix match, so "text" also matches "textcolor=...". The "=" test
                    // below rejects such lines, because their remainder does not start with '='.
                    // Spaces between the name and '=' are accepted, since the remainder is trimmed
                    // first.
                    if (line.startsWith(compare)) {
                        // This holds the raw line of the latest name match, even when its value
                        // turns out to be empty and the search goes on.
                        defaultValue = textBackup;
                        // take remainder after name and trim
                        String text = AppUtil.trim(line.substring(compare.length()));
                        // textBackup is trimmed in step with the lowercased copy, so with
                        // preserveCase the value keeps its original letters.
                        if (preserveCase) {
                            textBackup = AppUtil.trim(textBackup.substring(compare.length()));
                        }
                        // look for assignment sign
                        if (text.startsWith("=")) {
                            // capture remainder following assignment
                            text = AppUtil.trim(text.substring(1));
                            if (preserveCase) {
                                textBackup = AppUtil.trim(textBackup.substring(1));
                            }
                            // parameters with an empty value are skipped
                            if (!AppUtil.isEmpty(text)) {
                                if (preserveCase) {
                                    result = textBackup;
                                } else {
                                    result = text;
                                }
                                break;
                            }
                        }
                    }
                }
                i++;
                customPropertyIndex++;
            }
            // check for required non-empty val
            if (check && AppUtil.isEmpty(result)) {
                errorMessage = String.valueOf(String.valueOf(new StringBuffer("missing ")
                        .append(pName.toUpperCase()).append(" parameter")));
            }
            // Substitution is applied to the found value after the required check, so that check
            // sees the unsubstituted value.
            if (substitution > 0 && pending != null) {
                result = substitute(pending, substitution, result);
            }
            // return result
            return result;
        }
        // Once an earlier error is recorded, no lookup happens and null is returned.
        return null;
    }

    public final void postMessage(ProgressListener listener, String message) {
        if (listener != null) {
            // Plain messages are dispatched with code 1. A null listener is ignored.
            listener.dispatch(new DocumentCommand(this, 1, message));
        }
    }

    public final void postEvent(ProgressListener listener, DocumentCommand event) {
        if (listener != null) {
            listener.dispatch(event);
        }
    }

    // queues the annotations and sends them, on a separate thread if requested,
    // optionally waiting for that thread to finish
    public final boolean sendAnnotations(AnnotationSet set, URL toURL,
            String toName, String bindingsFilePath, DocumentPanel bindingsPanel, ProgressListener p,
            DocumentPanel sourceDocument, boolean exportAndOpen, String destURI, String exportType, boolean nonAndroidOS, boolean[] enables, boolean[] values) {
        // true is returned whenever nothing is checked. That happens when annotations is null, or
        // when a thread is already recorded in sendThread and the set is only queued.
        boolean succeeded = true;//must start true
        try {
            if (annotations != null) {
                // append the annotation to the list
                annotations.add(set);
                if (AppUtil.isDebug()) {
                    Log.debug(logName,
                            "Annotations queued for sending to ".concat(
                                    String.valueOf(String.valueOf(toURL))));
                }
                SendThread sndThread = null;
                // A new SendThread is created only when sendThread is null. Otherwise the set is
                // just appended to annotations.
                if (sendThread == null) {
                    if (p != null) {
                        Environment.showStatus(
                                localize(487));
                        p.dispatch(new DocumentCommand(this, 9, ""));
                        p.dispatch(new DocumentCommand(this, 15, ""));
                    }
                    // create send thread
                    sndThread = new SendThread(
                            toURL, toName, bindingsFilePath, bindingsPanel, p, sourceDocument,
                            destURI, exportType, nonAndroidOS, enables, values);
                    if (AppUtil.isDebug()) {
                        Log.debug(logName,
                                "sendThread create ");
                    }
                    // Without nonAndroidOS the send runs on the calling thread and sendThread
                    // stays null. The wait block below is then skipped, and the result is read
                    // after run() returns.
                    if (!nonAndroidOS) {
                        if (AppUtil.isDebug()) {
                            Log.debug(logName,
                                    "sendThread run");
                        }
                        sndThread.run();
                    } else {
                        // send on a separate thread
                        if (AppUtil.isDebug()) {
                            Log.debug(logName,
                                    "sendThread start");
                        }
                        sendThread = new NamedThread(logName, sndThread);
                        sendThread.start();
                    }
                }
                // The caller is blocked only when exportAndOpen is set and a background thread was
                // recorded.
                if (exportAndOpen && nonAndroidOS && sendThread != null) {
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, "sendThread w/cr");
                    }
                    if (Environment.isJava2()) {
                        if (AppUtil.isDebug()) {
                            Log.debug(logName, "j2 sendThread j");
                        }
                        AppUtil.joinThread(sendThread, logName);
                        if (AppUtil.isDebug()) {
                            Log.debug(logName, "j2 sendThread finished ");
                        }
                    } else {
                        int count = 0;
                        if (AppUtil.isDebug()) {
                            Log.debug(logName, "msvm sendThread s");
                        }
                        // This polls until sendThread is cleared or AppUtil reports that it is
                        // stopping, rather than joining the thread.
                        while (sendThread != null && !AppUtil.isStopping()) {
                            if (AppUtil.isDebug()) {
                                Log.debug(logName, "msvm Waiting for sendThread to finish count ".concat(
                                        String.valueOf(String.valueOf(++count))));
                            }
                            AppUtil.sleep(
                                    100, 40, logName);
                        }
                    }
                } else {
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, "sendThread go");
                    }
                }
                if (sndThread != null) {
                    succeeded = sndThread.isSuccessful();
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, "sendThread s: ".concat(
                                String.valueOf(String.valueOf(succeeded))));
                    }
                }
            }
        } catch (Exception e) {
            succeeded = false;
            AppUtil.showError(e);
            try {
                if (p != null) {
                    // Codes 10 and 16 follow the 9 and 15 sent when the thread was created, so the
                    // listener sees a closing event even after a failure.
                    p.dispatch(new DocumentCommand(this, 10, ""));
                    p.dispatch(new DocumentCommand(this, 16, ""));
                }
            } catch (Exception e2) {
                AppUtil.showError(e2);
            }
        }
        return succeeded;
    }

    // reports progress to the listener
    private final void postProgress(ProgressListener p, int progress) {
        try {
            if (p != null) {
                // Progress goes out as code 4 with the number as text, so 75 is sent as "75".
                // Listener exceptions are ignored.
                p.dispatch(new DocumentCommand(this, 4, "".concat(String.valueOf(String.valueOf(progress)))));
            }
        } catch (Exception _ex) {
        }
    }
}
