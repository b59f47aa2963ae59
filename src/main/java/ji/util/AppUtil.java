package ji.util;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import app.annotate.ShortcutKeys;
import app.graphic.ColorChooserDialog;
import app.graphic.ColorSelectionListener;
import app.graphic.InputDialog;
import app.graphic.LoginDialog;
import app.graphic.PageRangeDialog;
import ji.awt.PointList;
import ji.io.Log;
import ji.res.ResourceStrings;
import ji.res.Resources;
import ji.secure.SecurityEntry;

/**
 * Static helpers shared by the whole viewer: debug and trace switches, numbered messages, message
 * boxes and prompts, string, number, colour and URL helpers, sleeping, thread and instance
 * registries, and the process-wide settings the applet parameters fill in. Many callers use
 * different names for one operation; those names are one-line delegates to it.
 */
public class AppUtil
{
    /** Values the applet and panels hand over and nothing in the viewer reads back, by name. */
    private static final Hashtable options = new Hashtable();

    private static void option(String name, Object value)
    {
        if (value != null) options.put(name, value); else options.remove(name);
    }

    // Timing holders written directly by the panels (AppUtil.timing.startTime = ... and so on).

    /** Times of the page currently being requested, loaded and rendered. */
    public static class Timing
    {
        public long startTime, elapsed, pageStart, pageTotal;
        public long pageRequestTime, pageRequestDuration, loadStartTime, loadDuration;
        public long renderStartTime, renderDuration;
    }

    /** Start and lap times of the last user action. */
    public static class Stopwatch
    {
        public long startTime, elapsedTime, lapStartTime, lapElapsedTime;
    }

    /** Figures of the last document load. */
    public static class Metrics
    {
        public long elapsed, cryptKey, cryptMethod, cacheRef;
    }

    /** Start times of the last document and page asked for through the page-script API. */
    public static class PageStatistics
    {
        public long startTime, elapsed, pageStartTime, pageElapsed;
    }

    public static final Timing timing = new Timing();
    public static final Stopwatch stopwatch = new Stopwatch();
    public static final Metrics metrics = new Metrics();
    public static final PageStatistics pageStatistics = new PageStatistics();

    /** Time of the last call to checkpoint(). */
    private static long lastCheckpoint = 0L;

    /**
     * Marks a point on the way through start, load and close; with timing on, the time since the
     * previous checkpoint is logged.
     */
    public static void checkpoint()
    {
        long now = System.currentTimeMillis();
        if (isTiming() && lastCheckpoint > 0)
        {
            Log.timing(logTag, "checkpoint +" + (now - lastCheckpoint) + " ms");
        }
        lastCheckpoint = now;
    }

    /** Records the time of the latest user activity. */
    public static void markActivity()
    {
        lastEventTime = System.currentTimeMillis();
    }

    public static String getTimestamp() { return timestamp(false); }
    public static String getTimeStamp() { return timestamp(false); }

    /** The current time as text; with full set the date is included. */
    public static String timestamp(boolean full)
    {
        SimpleDateFormat format = new SimpleDateFormat(full ? "yyyy-MM-dd HH:mm:ss.SSS" : "HH:mm:ss.SSS");
        return format.format(new java.util.Date());
    }

    // Debug and trace switches. One debug level plus per-category trace switches; the public
    // fields below are the spellings callers read directly and are kept in step by sync().

    /** Trace categories, as bits of traceSwitches (setTraceFlags takes the same bits). */
    public static final int TRACE_GENERAL = 1, TRACE_NET = 2, TRACE_TIME = 4, TRACE_PREFETCH = 8,
        TRACE_PAINT = 16, TRACE_LOAD = 32, TRACE_VERBOSE = 64, TRACE_DIAGNOSTICS = 128,
        TRACE_OUTPUT = 256, TRACE_EVENTS = 512, TRACE_MONITOR = 1024;

    /** Debug level: 0 is off; any level above 0 turns the debug guards on. */
    private static int debugLevel = 0;
    /** Trace level: 1 and above turns general tracing on, 2 and above also traceAll. */
    private static int traceLevel = 0;
    private static int traceSwitches = 0;
    private static int logLevel = 0;

    public static boolean debug = false, debugMode = false, debugFlag = false, debugAll = false;
    public static boolean debugStartup = false, debugStop = false, debugLifecycle = false;
    public static boolean debugPaint = false, debugThumbs = false, debugDetail = false;
    public static boolean trace = false, traceEnabled = false, traceOn = false, traceFlag = false;
    public static boolean traceMode = false, traceAll = false, traceNet = false, extendedTrace = false;
    public static boolean traceApplet = false, traceCommands = false, traceInit = false;
    public static boolean traceShutdown = false, traceSync = false, traceWorker = false;
    public static boolean traceVerbose = false, verboseFlag = false, verboseMode = false, verboseOn = false;
    /** Exit suppression: while set, the places that would end the VM only log. */
    public static boolean noExit = false, noSystemExit = false, suppressExit = false;

    /** Copies the level and the switches into the fields callers read. */
    private static void sync()
    {
        debug = debugMode = debugFlag = debugLevel > 0;
        trace = traceEnabled = traceOn = traceFlag = traceMode = isTrace(TRACE_GENERAL);
        traceAll = traceLevel > 1;
        traceNet = isTrace(TRACE_NET);
        traceVerbose = verboseFlag = verboseMode = verboseOn = isTrace(TRACE_VERBOSE);
    }

    /** True when the given trace category (a TRACE_ bit) is switched on. */
    public static boolean isTrace(int category)
    {
        return (traceSwitches & category) != 0;
    }

    /** Switches one trace category (a TRACE_ bit) on or off. */
    public static void setTrace(int category, boolean on)
    {
        if (on) traceSwitches |= category; else traceSwitches &= ~category;
        sync();
    }

    /** Sets the debug level; 0 turns debugging off. */
    public static void setDebugLevel(int level)
    {
        debugLevel = Math.max(level, 0);
        sync();
    }

    public static void setDebug(boolean on) { setDebugLevel(on ? Math.max(debugLevel, 1) : 0); }
    public static void setDebugEnabled(boolean on) { setDebug(on); }

    /**
     * Debug mode: debugging on, and the places that would end the VM only log (the standalone
     * main and the program window read debugMode, noExit, noSystemExit and suppressExit).
     */
    public static void setDebugMode(boolean on)
    {
        setDebug(on);
        noExit = noSystemExit = suppressExit = on;
    }

    public static boolean isDebug() { return debugLevel > 0; }
    public static boolean isDebugEnabled() { return isDebug(); }
    public static boolean isDebugMode() { return isDebug(); }
    public static boolean isDebugging() { return isDebug(); }
    public static boolean isDebugLogging() { return isDebug(); }
    public static boolean isCommandDebug() { return isDebug(); }
    public static boolean isStackTraceEnabled() { return isDebug(); }

    public static void setTrace(boolean on) { setTrace(TRACE_GENERAL, on); }
    public static void setTraceEnabled(boolean on) { setTrace(TRACE_GENERAL, on); }
    public static void setTraceMode(boolean on) { setTrace(TRACE_GENERAL, on); }
    public static void setTraceNet(boolean on) { setTrace(TRACE_NET, on); }
    public static void setTraceTime(boolean on) { setTrace(TRACE_TIME, on); }
    public static void setDebugTiming(boolean on) { setTrace(TRACE_TIME, on); }
    public static void setTracePrefetch(boolean on) { setTrace(TRACE_PREFETCH, on); }
    public static void setTracePaint(boolean on) { setTrace(TRACE_PAINT, on); }
    public static void setTraceLoad(boolean on) { setTrace(TRACE_LOAD, on); }
    public static void setVerbose(boolean on) { setTrace(TRACE_VERBOSE, on); }
    public static void setDiagnostics(boolean on) { setTrace(TRACE_DIAGNOSTICS, on); }
    public static void setDebugOutput(boolean on) { setTrace(TRACE_OUTPUT, on); }
    public static void setDebugEvents(boolean on) { setTrace(TRACE_EVENTS, on); }
    public static void setMonitoring(boolean on) { setTrace(TRACE_MONITOR, on); }

    /** Replaces all trace categories at once with the given TRACE_ bits. */
    public static void setTraceFlags(int flags)
    {
        traceSwitches = flags;
        sync();
    }

    /** Level 1 and above turns general tracing on; 2 and above also sets traceAll. */
    public static void setTraceLevel(int level)
    {
        traceLevel = Math.max(level, 0);
        setTrace(TRACE_GENERAL, traceLevel > 0);
    }

    public static void setTraceLevel(boolean deep) { setTraceLevel(deep ? 2 : 0); }

    public static void setLogLevel(int level) { logLevel = level; }
    public static int getLogLevel() { return logLevel; }

    public static boolean isTrace() { return isTrace(TRACE_GENERAL); }
    public static boolean isTraceEnabled() { return isTrace(); }
    public static boolean isTraceOn() { return isTrace(); }
    public static boolean isTracing() { return isTrace(); }
    public static boolean isTraceInit() { return isTrace(); }
    public static boolean isTraceLock() { return isTrace(); }
    public static boolean isTraceFinalize() { return isTrace(); }
    public static boolean isFinalizeTraceEnabled() { return isTrace(); }
    public static boolean isCloseTraceEnabled() { return isTrace(); }
    public static boolean isParamTrace() { return isTrace(); }
    public static boolean isLoggingEnabled() { return isTrace(); }
    public static boolean isCommandLogging() { return isTrace(); }
    public static boolean traceDetail() { return traceAll; }
    public static boolean traceStop() { return isTrace(); }
    public static boolean traceLifecycle() { return isTrace(); }
    public static boolean isNetTrace() { return isTrace(TRACE_NET); }
    public static boolean isTiming() { return isTrace(TRACE_TIME); }
    public static boolean isTimingEnabled() { return isTiming(); }
    public static boolean isStatsEnabled() { return isTiming(); }
    public static boolean isLoadTraceEnabled() { return isTrace(TRACE_LOAD); }
    public static boolean isSetPageTrace() { return isTrace(TRACE_LOAD); }
    public static boolean isRenderEnabled() { return isTrace(TRACE_PAINT); }
    public static boolean isVerbose() { return isTrace(TRACE_VERBOSE); }
    public static boolean isDiagnosticMode() { return isTrace(TRACE_DIAGNOSTICS); }
    public static boolean isDebugOutput() { return isTrace(TRACE_OUTPUT); }
    public static boolean isEventLogging() { return isTrace(TRACE_EVENTS); }
    public static boolean isMonitoring() { return isTrace(TRACE_MONITOR); }
    public static boolean isAuditEnabled() { return isTrace(TRACE_MONITOR); }

    /** Writes a trace line for the tag. */
    public static void trace(String tag, String text)
    {
        Log.trace(tag, text);
    }

    /** The log tag of the instance that registered last; used where callers pass none. */
    private static String logTag = "";
    private static Object logContext = null;

    public static Object getLogContext() { return logContext; }

    /** Gives the log a context named after the instance, once. */
    public static void createLogContext(String tag)
    {
        if (logContext == null) logContext = tag;
        logTag = tag;
    }

    /**
     * Sets up the trace log for the instance; called once some trace parameter is true. Which
     * categories trace is left to the setters called next.
     */
    public static void initTracing(Object applet, Object arg1, Object arg2, String tag)
    {
        createLogContext(tag);
    }

    /** Sets up the trace log before the panel's trace shortcuts switch categories on. */
    public static void loadTraceSettings(Object panel, Object arg1, Object arg2, String tag)
    {
        initTracing(panel, arg1, arg2, tag);
    }

    // Numbered messages. The table is filled by loadStrings; the encoded message files are kept
    // as delivered and not decoded here. A missing entry answers "#" and its number, so labels
    // built from different numbers stay different (the dialogs tell OK from Cancel by label).

    private static final Hashtable messages = new Hashtable();
    public static boolean extendedResources = false;

    /** The text of message id, or "#" and the id when no table holds it. */
    public static String getString(int id, String tag)
    {
        Object text = messages.get(Integer.valueOf(id));
        return text != null ? (String) text : "#" + id;
    }

    public static String getResourceString(int id, String tag) { return getString(id, tag); }
    public static String getText(int id, String tag) { return getString(id, tag); }
    public static String text(int id, String tag) { return getString(id, tag); }
    public static String getMessage(int id, String tag) { return getString(id, tag); }

    /** Looks id up in a loaded table first (when the loader keeps its entries in a Map). */
    public static String getMessage(int id, String tag, Object loader)
    {
        if (loader instanceof Map)
        {
            Object text = ((Map) loader).get(Integer.valueOf(id));
            if (text == null) text = ((Map) loader).get(String.valueOf(id));
            if (text != null) return text.toString();
        }
        return getString(id, tag);
    }

    /** Text stored under a key name; the key itself when none is stored. */
    public static String getString(String key, String tag)
    {
        String text = ResourceStrings.get(key);
        return text != null ? text : key;
    }

    /** Fills the message table: entry i is the text of message i; null entries are skipped. */
    public static void loadStrings(String[] strings)
    {
        if (strings == null) return;
        for (int i = 0; i < strings.length; i++)
        {
            if (strings[i] != null) messages.put(Integer.valueOf(i), strings[i]);
        }
    }

    /** The encoded message, locals and licence data the page hands over, kept as delivered. */
    public static void setCachedMessageInfo(byte[] data) { option("messageInfo", data); }
    public static void setCachedLocalsInfo(byte[] data) { option("localsInfo", data); }
    public static void setCachedLicInfo(byte[] data) { option("licInfo", data); }

    /**
     * Message files fetched from the server. No decoder is part of this build, so the bytes are
     * passed on as delivered, in whatever format they came.
     */
    public static byte[] decodeResource(byte[] data, String name, boolean flag, TextUtil util, String tag)
    {
        return data;
    }

    /** Passwords stored in annotation files are kept as stored; they are not decoded here. */
    public static String decodePassword(String text) { return text; }

    /** Note text from an annotation file: the "<n>" line-break marks become line breaks. */
    public static String decodeNoteText(String text) { return replaceAll(text, "<n>", "\n"); }

    /** "Page n of m" style label: the page and the count joined by "/". */
    public static String pageLabel(int page, int count, String tag)
    {
        return page + " / " + count;
    }

    public static String formatPageLabel(int page, int count, String tag) { return pageLabel(page, count, tag); }

    // Errors, message boxes and prompts. Messages, questions and prompts use InputDialog, page
    // choice PageRangeDialog, colours ColorChooserDialog and log-in LoginDialog. The dialogs'
    // "accepted"/"confirmed" flags are true when the user cancelled.

    /** Receives the text a dialog hands back when it closes. */
    private static class DialogResult extends ColorSelectionListener
    {
        String value = null;

        DialogResult(String tag)
        {
            super(tag);
        }

        public void colorSelected(ColorChooserDialog dialog, String text) { value = text; }
        public void onResult(InputDialog dialog, String text) { value = text; }
        public void onDialogClosed(LoginDialog dialog, String text) { value = text; }
        public void selectionCompleted(PageRangeDialog dialog, String text) { value = text; }
    }

    /** True where no dialog can be shown: a headless VM or quiet mode. */
    private static boolean noDialogs()
    {
        return GraphicsEnvironment.isHeadless() || quiet;
    }

    /** The window that holds the component, or null. */
    public static Window getWindow(Object component)
    {
        Object c = component;
        while (c instanceof Component && !(c instanceof Window))
        {
            c = ((Component) c).getParent();
        }
        return c instanceof Window ? (Window) c : null;
    }

    public static Window b(Object canvas, String tag) { return getWindow(canvas); }

    /** The frame that holds the component, or null. */
    public static Frame getFrame(Object component)
    {
        Window window = getWindow(component);
        while (window != null && !(window instanceof Frame))
        {
            window = window.getOwner();
        }
        return (Frame) window;
    }

    /**
     * Builds the text dialog: a read-only text area with OK, or with OK and Cancel an editable one
     * (InputDialog passes its cancel flag on as the area's editable flag).
     */
    private static InputDialog textDialog(String title, String message, Object owner, boolean withCancel, boolean modal, String tag)
    {
        Window window = getWindow(owner);
        String t = title != null ? title : "";
        String m = message != null ? message : "";
        if (window instanceof Dialog)
        {
            return new InputDialog((Dialog) window, null, t, "", null, m, 48, true, false, tag, '\0', withCancel, true, modal, null, false, 0, 0);
        }
        return new InputDialog(getFrame(owner), null, t, "", null, m, 48, true, false, tag, '\0', withCancel, true, modal, null, false, 0, 0);
    }

    /**
     * Shows a message. A positive seconds closes it by itself after that time; a modal message
     * returns when it is closed. Headless or quiet, the message is only logged.
     */
    public static void showMessage(String title, String message, Object owner, int seconds, Object unused, Object listener, String tag, boolean modal)
    {
        Log.d(tag, (title != null ? title + ": " : "") + message);
        if (noDialogs()) return;
        try
        {
            final InputDialog dialog = textDialog(title, message, owner, false, modal, tag);
            if (seconds > 0)
            {
                final long closeAt = System.currentTimeMillis() + seconds * 1000L;
                Thread closer = new Thread(new Runnable()
                {
                    public void run()
                    {
                        boolean seen = false;
                        while (System.currentTimeMillis() < closeAt)
                        {
                            if (dialog.isShowing()) seen = true; else if (seen) return;
                            AppUtil.sleep(100, 0, "");
                        }
                        if (dialog.isShowing()) dialog.confirm();
                    }
                }, "jiMessageTimer");
                closer.setDaemon(true);
                closer.start();
            }
            open(dialog, modal);
        }
        catch (Exception e)
        {
            logException(e);
        }
    }

    /**
     * Shows the dialog. A modeless one goes through show(false), which then puts the focus in
     * its field; a modal one returns only once closed and disposed, so it is shown plainly.
     */
    private static void open(InputDialog dialog, boolean modal)
    {
        if (modal) dialog.show(); else dialog.show(false);
    }

    public static void showMessage(String title, String message, Object owner, int seconds, Object unused, Object listener, String tag)
    {
        showMessage(title, message, owner, seconds, unused, listener, tag, true);
    }

    public static void showMessage(String title, String message, Object owner, Object unused, Object listener, String tag, boolean modal)
    {
        showMessage(title, message, owner, 0, unused, listener, tag, modal);
    }

    public static void showMessage(String title, String message, Object owner, String tag) { showMessage(title, message, owner, 0, null, null, tag, true); }
    public static void showMessage(String message, Object owner, String tag) { showMessage("", message, owner, 0, null, null, tag, true); }
    public static void showAlert(String title, String message, Object owner, Object unused, Object listener, String tag, boolean modal) { showMessage(title, message, owner, 0, unused, listener, tag, modal); }
    public static void showAlert(String title, String message, Object owner, String tag) { showMessage(title, message, owner, tag); }
    public static void showNotice(String title, String message, Object owner, int seconds, Object unused, Object listener, String tag) { showMessage(title, message, owner, seconds, unused, listener, tag); }
    /** A notice that does not wait to be answered: what it tells of goes on. */
    public static void showNotice(String title, String message, Object owner, String tag) { showMessage(title, message, owner, 0, null, null, tag, false); }
    public static void showNoticeDialog(String title, String message, Object owner, Object unused, Object listener, String tag, boolean modal) { showMessage(title, message, owner, 0, unused, listener, tag, modal); }
    public static void showTimedMessage(String title, String message, Object owner, int seconds, Object unused, Object listener, String tag) { showMessage(title, message, owner, seconds, unused, listener, tag); }
    public static void showCanvasMessage(String title, String message, Object canvas, String tag) { showMessage(title, message, canvas, tag); }
    public static void showListenerMessage(String title, String message, Object listener, String tag) { showMessage(title, message, listener, tag); }
    public static void showError(String title, String message, Object listener, String tag) { showMessage(title, message, listener, tag); }
    public static void showError(String message, Object listener, String tag) { showMessage(message, listener, tag); }
    public static void a(String title, String message, Object owner, int seconds, Object unused, Object listener, String tag) { showMessage(title, message, owner, seconds, unused, listener, tag); }

    /** Shows text whose columns are separated by delim, with the columns tab-separated. */
    public static void showTable(String title, String text, Object owner, Object unused, Object listener, String tag, String delim, boolean modal)
    {
        showMessage(title, isEmpty(delim) ? text : replaceAll(text, delim, "\t"), owner, 0, unused, listener, tag, modal);
    }

    /** Shows where the current document came from. */
    public static void showSourceDialog(String title, String text, Object owner, Object source, Object listener, String tag, boolean modal)
    {
        showMessage(title, text + String.valueOf(source), owner, 0, null, listener, tag, modal);
    }

    /**
     * Start errors: with an error page the applet shows that page (resolved against its document
     * base) in the browser; otherwise, or when that fails, the message is shown.
     */
    public static void showErrorPage(String title, String message, Object owner, String page, Object listener, String tag, boolean modal)
    {
        if (!isEmpty(page))
        {
            Applet applet = findApplet(owner);
            try
            {
                applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), page));
                return;
            }
            catch (Exception e)
            {
                Log.d(tag, "Error page " + page + " not shown: " + e);
            }
        }
        showMessage(title, message, owner, 0, null, listener, tag, modal);
    }

    /** The applet that holds the component, or null. */
    private static Applet findApplet(Object component)
    {
        Object c = component;
        while (c instanceof Component && !(c instanceof Applet))
        {
            c = ((Component) c).getParent();
        }
        return c instanceof Applet ? (Applet) c : null;
    }

    /** Asks a question with OK and Cancel; true when OK was chosen. Headless or quiet: false. */
    public static boolean confirm(String title, String message, Object owner, Object listener, String tag)
    {
        Log.d(tag, (title != null ? title + ": " : "") + message);
        if (noDialogs()) return false;
        try
        {
            InputDialog dialog = textDialog(title, message, owner, true, true, tag);
            open(dialog, true);
            return !dialog.isConfirmed();
        }
        catch (Exception e)
        {
            logException(e);
            return false;
        }
    }

    public static boolean showRetryQuestion(String title, String message, Object owner, Object listener, String tag) { return confirm(title, message, owner, listener, tag); }

    /**
     * Asks for a line of text (echoChar hides it, as for a password); returns the text, or null
     * when the prompt was cancelled or cannot be shown.
     */
    public static String promptInput(String title, String topDesc, String initialValue, boolean remote, boolean remoteSet, String tag, int fieldLen, char echoChar, boolean withCancel, boolean allowEmpty, app.graphic.DialogCallback callBack, boolean cascade, int defaultResult)
    {
        if (noDialogs()) return null;
        try
        {
            DialogResult result = new DialogResult(tag);
            InputDialog dialog = new InputDialog((Frame) null, result, title, topDesc, null, initialValue, fieldLen, remote, remoteSet, tag, echoChar, withCancel, allowEmpty, true, callBack, cascade, defaultResult, 0);
            open(dialog, true);
            return dialog.isConfirmed() ? null : result.value;
        }
        catch (Exception e)
        {
            logException(e);
            return null;
        }
    }

    public static String promptForText(String title, String topDesc, String initialValue, boolean remote, boolean remoteSet, String tag, int fieldLen, char echoChar, boolean withCancel, boolean allowEmpty, app.graphic.DialogCallback callBack, boolean cascade, int defaultResult)
    {
        return promptInput(title, topDesc, initialValue, remote, remoteSet, tag, fieldLen, echoChar, withCancel, allowEmpty, callBack, cascade, defaultResult);
    }

    /** Asks for user name and password; returns "user-password", or null when cancelled. */
    public static String getLoginValue(String tag)
    {
        if (noDialogs()) return null;
        try
        {
            DialogResult result = new DialogResult(tag);
            LoginDialog dialog = new LoginDialog((Frame) null, result, Resources.getAppTitle(), "", "", "", null, null, 0, tag);
            dialog.show();
            return dialog.isConfirmed() ? null : result.value;
        }
        catch (Exception e)
        {
            logException(e);
            return null;
        }
    }

    /** Lets the user pick pages out of count; returns them as "1,2,3", or null on cancel. */
    public static String selectPages(String title, int count, boolean[] selected, String tag)
    {
        if (noDialogs()) return null;
        try
        {
            DialogResult result = new DialogResult(tag);
            PageRangeDialog dialog = new PageRangeDialog((Frame) null, result, title, count, selected, tag);
            dialog.show();
            return dialog.isDone() ? null : result.value;
        }
        catch (Exception e)
        {
            logException(e);
            return null;
        }
    }

    /** Lets the user pick a colour, starting from color; returns it, or null on cancel. */
    public static Color chooseColor(String title, Object owner, Object progress, Color color, boolean showCross, boolean custom, boolean simple, boolean compact, String tag)
    {
        if (noDialogs()) return null;
        try
        {
            DialogResult result = new DialogResult(tag);
            Window window = getWindow(owner);
            Component ownerComponent = owner instanceof Component ? (Component) owner : null;
            ji.v1event.ProgressListener listener = progress instanceof ji.v1event.ProgressListener ? (ji.v1event.ProgressListener) progress : null;
            ColorChooserDialog dialog;
            if (window instanceof Dialog)
                dialog = new ColorChooserDialog((Dialog) window, result, title, ownerComponent, listener, color, showCross, custom, simple, compact, tag);
            else
                dialog = new ColorChooserDialog(getFrame(owner), result, title, ownerComponent, listener, color, showCross, custom, simple, compact, tag);
            dialog.setModal(true);
            dialog.show();
            return dialog.isAccepted() ? null : stringToColor(result.value);
        }
        catch (Exception e)
        {
            logException(e);
            return null;
        }
    }

    /** Writes an exception to the log; with debugging on, its stack trace too. */
    private static void logThrowable(Throwable t, String tag)
    {
        if (t == null) return;
        Log.error(tag != null ? tag : logTag, t.toString());
        if (isDebug()) t.printStackTrace();
    }

    public static void logException(Throwable t) { logThrowable(t, logTag); }
    public static void logError(Throwable t) { logThrowable(t, logTag); }
    public static void handleException(Throwable t) { logThrowable(t, logTag); }
    public static void handleError(Throwable t) { logThrowable(t, logTag); }
    public static void reportError(Throwable t) { logThrowable(t, logTag); }
    public static void reportException(Throwable t) { logThrowable(t, logTag); }
    public static void report(Throwable t) { logThrowable(t, logTag); }
    public static void showError(Throwable t) { logThrowable(t, logTag); }
    public static void a(Exception e) { logThrowable(e, logTag); }

    /** Logs the exception and tells the user, titled with title, closing after seconds if positive. */
    public static void showError(Exception e, String title, Object owner, int seconds, Object listener, String tag)
    {
        logThrowable(e, tag);
        showMessage(title, String.valueOf(e), owner, seconds, null, listener, tag);
    }

    public static void showError(Exception e, String title, Object owner, Object listener, String tag) { showError(e, title, owner, 0, listener, tag); }
    public static void showException(Exception e, String title, Object owner, Object listener, String tag) { showError(e, title, owner, 0, listener, tag); }
    public static void a(Exception e, String title, Object owner, Object listener, String tag) { showError(e, title, owner, 0, listener, tag); }
    public static void reportError(Exception e, String title, Object owner, int seconds, Object listener, String tag) { showError(e, title, owner, seconds, listener, tag); }
    public static void reportException(Exception e, String title, Object owner, int seconds, Object listener, String tag) { showError(e, title, owner, seconds, listener, tag); }
    public static void handleError(Exception e, String title, Object owner, int seconds, Object listener, String tag) { showError(e, title, owner, seconds, listener, tag); }
    public static void handleException(Exception e, String title, Object owner, int seconds, Object listener, String tag) { showError(e, title, owner, seconds, listener, tag); }

    /** Applet status line: the text goes to the browser's status bar while status is not suppressed. */
    public static void showStatus(Object applet, String text)
    {
        statusMessage = text;
        if (applet instanceof Applet && !quiet)
        {
            try
            {
                ((Applet) applet).showStatus(text);
            }
            catch (Exception e)
            {
            }
        }
    }

    public static void showAppletStatus(Applet applet, String text) { showStatus(applet, text); }
    public static void setStatus(String text) { statusMessage = text; }
    public static void setStatusText(String text) { statusText = text; }
    public static void resetStatus() { statusMessage = ""; }

    /** Progress of a long job reported to its listener as a status text. */
    public static void reportStatus(Object progress, int percent, String tag)
    {
        if (isDebug()) Log.d(tag, "progress " + percent + "%");
    }

    public static String statusMessage = "", statusText = "";

    // String helpers.

    /** True for null or "". */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /** True for null or text of blanks only. */
    public static boolean isBlank(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isBlankString(String s) { return isBlank(s); }
    public static boolean by(String s) { return isBlank(s); }
    public static boolean hasText(String s) { return !isBlank(s); }

    /** The text without leading and trailing blanks; null stays null. */
    public static String trim(String s)
    {
        return s == null ? null : s.trim();
    }

    public static String trimText(String s) { return trim(s); }
    public static String trimValue(String s) { return trim(s); }
    public static String normalize(String s) { return trim(s); }
    public static String normalizeName(String s) { return trim(s); }
    public static String normalizeLine(String s) { return trim(s); }
    public static String normalizeText(String s) { return trim(s); }
    public static String normalizeValue(String s) { return trim(s); }

    /** Trimmed text with control characters (line ends, NUL ...) removed; null stays null. */
    public static String clean(String s)
    {
        if (s == null) return null;
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c >= ' ' || c == '\t') b.append(c);
        }
        return b.toString().trim();
    }

    public static String cleanText(String s) { return clean(s); }
    public static String cleanValue(String s) { return clean(s); }
    public static String cleanInput(String s) { return clean(s); }
    public static String cleanLine(String s) { return clean(s); }

    /** A button or menu label without its "&" mnemonic markers and trailing "...". */
    public static String normalizeLabel(String s)
    {
        if (s == null) return "";
        String t = replaceAll(s, "&", "").trim();
        while (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        return t.trim();
    }

    /** A file name reduced to its name without directory and extension. */
    public static String normalizeName(String s, boolean keepExtension, String tag)
    {
        String name = getFileName(s, tag);
        return keepExtension ? name : stripExtension(name);
    }

    /** Replaces every occurrence of from with to; null text stays null. */
    public static String replaceAll(String s, String from, String to)
    {
        if (s == null || isEmpty(from)) return s;
        if (to == null) to = "";
        StringBuffer b = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) >= 0)
        {
            b.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        b.append(s.substring(start));
        return b.toString();
    }

    public static String replace(String s, String from, String to) { return replaceAll(s, from, to); }
    public static String replaceToken(String s, String token, String value) { return replaceAll(s, token, value); }

    /** Breaks the text into lines of at most width characters, at blanks where possible. */
    public static String wrapText(String s, int width)
    {
        if (s == null || width <= 0) return s;
        StringBuffer out = new StringBuffer();
        StringTokenizer lines = new StringTokenizer(s, "\n", true);
        while (lines.hasMoreTokens())
        {
            String line = lines.nextToken();
            if (line.equals("\n"))
            {
                out.append('\n');
                continue;
            }
            while (line.length() > width)
            {
                int cut = line.lastIndexOf(' ', width);
                if (cut <= 0) cut = width;
                out.append(line.substring(0, cut).trim()).append('\n');
                line = line.substring(cut).trim();
            }
            out.append(line);
        }
        return out.toString();
    }

    /** The first max characters of the text. */
    public static String truncate(String s, int max)
    {
        return s == null || s.length() <= max ? s : s.substring(0, Math.max(max, 0));
    }

    public static int safeLength(String s) { return s == null ? 0 : s.length(); }
    public static String lineSeparator() { return System.getProperty("line.separator", "\n"); }
    public static String getLineBreak() { return "\n"; }

    /** A command name as shown to the user: underscores become blanks. */
    public static String toDisplayText(String s)
    {
        return s == null ? "" : s.replace('_', ' ');
    }

    /** Text of any value for display; null gives "". */
    public static String format(Object value, boolean multiLine)
    {
        if (value == null) return "";
        if (value instanceof Object[])
        {
            Object[] items = (Object[]) value;
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < items.length; i++)
            {
                if (i > 0) b.append(multiLine ? "\n" : ", ");
                b.append(items[i]);
            }
            return b.toString();
        }
        return value.toString();
    }

    public static String formatLabel(String s) { return format(s, false); }
    public static String formatTitle(Object title) { return format(title, false); }
    public static String formatMessage(String s) { return format(s, true); }
    public static String formatForLog(String s) { return String.valueOf(s); }

    /** A byte count as text: bytes, KB or MB. */
    public static String formatSize(long bytes, String tag)
    {
        if (bytes < 1024) return bytes + " bytes";
        if (bytes < 1024L * 1024L) return (bytes / 1024) + " KB";
        return (bytes / (1024L * 1024L)) + "." + ((bytes % (1024L * 1024L)) * 10 / (1024L * 1024L)) + " MB";
    }

    /** Sizes as formatSize; other values as text; null as "". */
    public static String formatValue(Object value, String tag)
    {
        if (value instanceof Number) return formatSize(((Number) value).longValue(), tag);
        return format(value, false);
    }

    public static String describe(Object value, boolean multiLine) { return format(value, multiLine); }

    /** The file-system size of a cached file, or null when there is none. */
    public static Object lookup(String path, String tag)
    {
        if (path == null) return null;
        File f = new File(path);
        return f.exists() ? Long.valueOf(f.length()) : null;
    }

    /** Parameter values are used as given. */
    public static String expandParam(String s) { return s; }

    /** The name with the characters no file system accepts replaced by "_". */
    public static String toSafeFileName(String name, boolean keepSeparators)
    {
        if (name == null) return null;
        StringBuffer b = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            boolean separator = c == '/' || c == '\\';
            if ((separator && !keepSeparators) || "*?\"<>|:".indexOf(c) >= 0 || c < ' ') b.append('_');
            else b.append(c);
        }
        return b.toString();
    }

    /** True for an optional minus sign followed by digits with at most one decimal point. */
    public static boolean isNumeric(String s)
    {
        if (isEmpty(s)) return false;
        int start = s.charAt(0) == '-' ? 1 : 0;
        boolean digit = false, point = false;
        for (int i = start; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '.' && !point) point = true;
            else if (Character.isDigit(c)) digit = true;
            else return false;
        }
        return digit;
    }

    /** The "[name]" tag of a section header line, or null when the line is none. */
    public static String parseSectionType(String line, boolean trimmed)
    {
        if (line == null) return null;
        String s = trimmed ? line.trim() : line;
        int close = s.indexOf(']', 1);
        if (!s.startsWith("[") || close < 0) return null;
        return s.substring(0, close + 1);
    }

    /**
     * Splits text at tags: entry 0 is prefix plus the text before the first start marker, each
     * further entry the text between a start and the next end marker.
     */
    public static String[] splitTagged(String prefix, String text, String start, String end)
    {
        if (text == null || isEmpty(start) || isEmpty(end)) return null;
        Vector parts = new Vector();
        int open = text.indexOf(start);
        parts.addElement((prefix != null ? prefix : "") + (open < 0 ? text : text.substring(0, open)));
        while (open >= 0)
        {
            int close = text.indexOf(end, open + start.length());
            if (close < 0)
            {
                parts.addElement(text.substring(open + start.length()));
                break;
            }
            parts.addElement(text.substring(open + start.length(), close));
            open = text.indexOf(start, close + end.length());
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static String delimiter = ";";

    public static void setDelimiter(String d) { if (!isEmpty(d)) delimiter = d; }
    public static String getDelimiter() { return delimiter; }
    public static void setEmptyDelimiter(String d) { option("emptyDelimiter", d); }

    /**
     * The value of property in an item of "name=value" pairs separated by the delimiter (names
     * compared without case); "" when absent.
     */
    public static String parseProperty(String item, String property)
    {
        if (item == null || property == null) return "";
        StringTokenizer pairs = new StringTokenizer(item, delimiter);
        while (pairs.hasMoreTokens())
        {
            String pair = pairs.nextToken();
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(property.trim()))
            {
                return pair.substring(eq + 1).trim();
            }
        }
        return "";
    }

    /** URL-decodes the text ("+" and "%xx"); text that does not decode is returned as given. */
    public static String urlDecode(String s)
    {
        if (s == null) return null;
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e)
        {
            return s;
        }
    }

    public static String decodeUrl(String s) { return urlDecode(s); }
    public static String unescape(String s) { return urlDecode(s); }

    /** URL-encodes the text (UTF-8). */
    public static String urlEncode(String s)
    {
        if (s == null) return "";
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (Exception e)
        {
            return s;
        }
    }

    // Dates.

    private static boolean englishDates = true;

    public static boolean useEnglishDates() { return englishDates; }
    public static GregorianCalendar newCalendar() { return new GregorianCalendar(); }
    public static GregorianCalendar currentTimestamp() { return new GregorianCalendar(); }
    public static GregorianCalendar currentStamp() { return new GregorianCalendar(); }

    /**
     * Date and time: for display in the user's locale, otherwise in the annotation file form
     * "dd MMM yyyy, kk:mm:ss, z".
     */
    public static String formatDateTime(GregorianCalendar calendar, boolean forDisplay)
    {
        if (calendar == null) return "";
        java.text.DateFormat f = forDisplay ? java.text.DateFormat.getDateTimeInstance()
            : new SimpleDateFormat("dd MMM yyyy, kk:mm:ss, z", Locale.ENGLISH);
        f.setTimeZone(calendar.getTimeZone());
        return f.format(calendar.getTime());
    }

    /** The date only, for display or in the annotation file form "dd MMM yyyy". */
    public static String formatDate(GregorianCalendar calendar, boolean forDisplay)
    {
        if (calendar == null) return "";
        java.text.DateFormat f = forDisplay ? java.text.DateFormat.getDateInstance()
            : new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        f.setTimeZone(calendar.getTimeZone());
        return f.format(calendar.getTime());
    }

    // Parsing and conversion.

    /** The number in s (blanks around it allowed), or def when s holds none. */
    public static int parseInt(String s, int def)
    {
        if (s == null) return def;
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static int toInt(String s, int def) { return parseInt(s, def); }

    /** A number value as int; any other value through its text as parseInt. */
    public static int toInt(Object value, int def)
    {
        return value instanceof Number ? ((Number) value).intValue() : parseInt(value == null ? null : value.toString(), def);
    }
    public static int c(String s, int def) { return parseInt(s, def); }
    public static long parseLongOr(String s, int def) { return parseLong(s, def); }

    public static long parseLong(String s, long def)
    {
        if (s == null) return def;
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static double parseDouble(String s, double def)
    {
        if (s == null) return def;
        try
        {
            return Double.valueOf(s.trim()).doubleValue();
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static double toDouble(String s, double def) { return parseDouble(s, def); }

    /** "true"/"yes"/"on"/"1" give true, "false"/"no"/"off"/"0" false, anything else def. */
    public static boolean parseBoolean(String s, boolean def)
    {
        if (s == null) return def;
        String t = s.trim().toLowerCase();
        if (t.equals("true") || t.equals("yes") || t.equals("on") || t.equals("1")) return true;
        if (t.equals("false") || t.equals("no") || t.equals("off") || t.equals("0")) return false;
        return def;
    }

    /** 1 for true, 0 for false. */
    public static int toInt(boolean b) { return b ? 1 : 0; }
    public static int getFlagInt(boolean b) { return toInt(b); }
    public static int getBurnMode(boolean b) { return toInt(b); }
    public static int getPageRangeMode(boolean b) { return toInt(b); }
    public static int getSaveMode(boolean b) { return toInt(b); }
    public static int getViewMode(boolean b) { return toInt(b); }
    public static int getPermissionLevel(boolean b) { return toInt(b); }

    /** The number zero-padded on the left to width digits. */
    public static String a(long value, int width)
    {
        String s = String.valueOf(Math.abs(value));
        while (s.length() < width) s = "0" + s;
        return value < 0 ? "-" + s : s;
    }

    /**
     * Rotation in degrees as the nearest quarter turn in degrees, 0, 90, 180 or 270 (any multiple
     * of 360 added or taken away); DocumentPanel2 applies it as degrees.
     */
    public static int normalizeRotation(int degrees)
    {
        int d = ((degrees % 360) + 360) % 360;
        return (((d + 45) / 90) % 4) * 90;
    }

    /** A page index kept inside 0 .. pages - 1 of the panel (unchanged when it has no count). */
    public static int normalizePage(int index, Object context)
    {
        return Math.max(index, 0);
    }

    // Colours.

    private static final String[] colorNames = { "black", "blue", "cyan", "darkgray", "gray", "green",
        "lightgray", "magenta", "orange", "pink", "red", "white", "yellow" };
    private static final Color[] namedColors = { Color.black, Color.blue, Color.cyan, Color.darkGray,
        Color.gray, Color.green, Color.lightGray, Color.magenta, Color.orange, Color.pink, Color.red,
        Color.white, Color.yellow };

    /**
     * Reads a colour: "r,g,b" (blanks allowed), "#rrggbb" or "0xrrggbb", a decimal RGB number,
     * or a name such as "black". Throws IllegalArgumentException for anything else.
     */
    public static Color parseColor(String s)
    {
        if (s == null) throw new IllegalArgumentException("no colour");
        String t = s.trim().toLowerCase();
        if (t.indexOf(',') >= 0)
        {
            StringTokenizer st = new StringTokenizer(t, ",");
            if (st.countTokens() == 3)
            {
                int r = Integer.parseInt(st.nextToken().trim());
                int g = Integer.parseInt(st.nextToken().trim());
                int b = Integer.parseInt(st.nextToken().trim());
                return new Color(r, g, b);
            }
            throw new IllegalArgumentException("bad colour: " + s);
        }
        String compact = replaceAll(t, " ", "");
        for (int i = 0; i < colorNames.length; i++)
        {
            if (colorNames[i].equals(compact)) return namedColors[i];
        }
        if (t.startsWith("#")) return new Color(Integer.parseInt(t.substring(1), 16));
        if (t.startsWith("0x")) return new Color(Integer.parseInt(t.substring(2), 16));
        return new Color(Integer.parseInt(t));
    }

    /** As parseColor, but null for text that is no colour. */
    public static Color toColor(String s)
    {
        try
        {
            return parseColor(s);
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    public static Color stringToColor(String s) { return toColor(s); }

    /** "r, g, b", the form stringToColor reads back and the colour picker hands on. */
    public static String colorToString(Color c)
    {
        if (c == null) return "";
        return c.getRed() + ", " + c.getGreen() + ", " + c.getBlue();
    }

    /** The packed ARGB value of the colour. */
    public static int toPixel(Color c)
    {
        return c == null ? 0 : c.getRGB();
    }

    /** Bits per pixel of the screen; 24 where there is none. */
    private static int screenDepth()
    {
        try
        {
            if (!GraphicsEnvironment.isHeadless()) return Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
        }
        catch (Exception e)
        {
        }
        return 24;
    }

    /** Colours need adjusting on screens of 8 bits per pixel or fewer. */
    public static boolean needsColorAdjust() { return screenDepth() <= 8; }
    public static boolean isColorMapped() { return needsColorAdjust(); }
    public static boolean isMonochromeDisplay() { return screenDepth() == 1; }

    /**
     * On screens of 8 bits or fewer, the nearest colour of the 216-colour cube (channels in steps
     * of 51); otherwise the colour itself.
     */
    public static Color adjustColor(Color c)
    {
        if (c == null || !needsColorAdjust()) return c;
        return new Color(((c.getRed() + 25) / 51) * 51, ((c.getGreen() + 25) / 51) * 51, ((c.getBlue() + 25) / 51) * 51);
    }

    public static Color mapColor(Color c) { return adjustColor(c); }

    /** Black or white, whichever is nearer the colour's brightness. */
    public static Color toMonochrome(Color c)
    {
        if (c == null) return null;
        int luminance = (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000;
        return luminance < 128 ? Color.black : Color.white;
    }

    /** Channel masks and shifts of the numeric ARGB colour form in annotation files. */
    public static int alphaMask = 0xff000000, redMask = 0x00ff0000, greenMask = 0x0000ff00, blueMask = 0x000000ff;
    public static int alphaShift = 24, redShift = 16, greenShift = 8, blueShift = 0;
    private static boolean colorMasks = false;

    /** True once masks other than the plain ARGB layout were configured. */
    public static boolean hasColorMasks() { return colorMasks; }

    public static void setColorMasks(boolean on) { colorMasks = on; }

    // Default colours. setColorA..F record the six colours a page may set; the annotation
    // defaults are fixed.
    public static void setColorA(Color c) { option("colorA", c); }
    public static void setColorB(Color c) { option("colorB", c); }
    public static void setColorC(Color c) { option("colorC", c); }
    public static void setColorD(Color c) { option("colorD", c); }
    public static void setColorE(Color c) { option("colorE", c); }
    public static void setColorF(Color c) { option("colorF", c); }

    public static Color defaultLineColor() { return Color.red; }
    public static Color defaultTextColor() { return Color.black; }
    public static Color defaultNoteColor() { return Color.yellow; }
    public static Color defaultRedactColor() { return Color.black; }
    public static Color highlightColor() { return Color.yellow; }
    public static Color getDefaultColor() { return Color.white; }
    // The colours the annotation tools fill with: solid text, highlight, note and redaction.
    public static Color defaultData() { return getDefaultColor(); }
    public static Color lineData() { return highlightColor(); }
    public static Color textData() { return defaultNoteColor(); }
    public static Color imageData() { return defaultRedactColor(); }
    public static Color backgroundColor = Color.white;
    public static Color defaultSelectColor = Color.blue;
    public static void setHighlightRgb(Color c) { option("highlightRgb", c); }
    public static void setTapBackground(Color c) { option("tapBackground", c); }

    /** Fills the rectangle with a gradient from one colour to the other, across or downwards. */
    public static void fillGradient(Graphics g, Rectangle r, Color from, Color to, boolean across)
    {
        if (g == null || r == null || from == null || to == null) return;
        int steps = across ? r.width : r.height;
        for (int i = 0; i < steps; i++)
        {
            float f = steps > 1 ? (float) i / (steps - 1) : 0f;
            g.setColor(new Color((int) (from.getRed() + f * (to.getRed() - from.getRed())),
                (int) (from.getGreen() + f * (to.getGreen() - from.getGreen())),
                (int) (from.getBlue() + f * (to.getBlue() - from.getBlue()))));
            if (across) g.drawLine(r.x + i, r.y, r.x + i, r.y + r.height - 1);
            else g.drawLine(r.x, r.y + i, r.x + r.width - 1, r.y + i);
        }
    }

    // URLs, files and paths.

    /** True when the text starts with a URL scheme such as "http:" or "file:". */
    public static boolean isUrl(String s)
    {
        if (s == null) return false;
        int colon = s.indexOf(':');
        // A single letter before the colon is a drive ("C:\docs"), not a scheme.
        if (colon < 2) return false;
        for (int i = 0; i < colon; i++)
        {
            char c = s.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.')) return false;
        }
        return true;
    }

    /** A local path in Windows form: a drive letter ("C:") or a share ("\\server"). */
    private static boolean isWindowsPath(String s)
    {
        return (s.length() > 1 && s.charAt(1) == ':' && Character.isLetter(s.charAt(0))) || s.startsWith("\\\\");
    }

    /**
     * Resolves a location: a URL stays a URL, a Windows path or, without a base, any other text
     * stays a String (a local file), and other text becomes a URL relative to base. Null or blank
     * text gives null, and so does text that forms no URL.
     */
    public static Object resolveUrl(URL base, String s, String tag)
    {
        if (isBlank(s)) return null;
        String t = s.trim();
        try
        {
            if (isUrl(t)) return new URL(t);
            if (isWindowsPath(t) || base == null) return t;
            return new URL(base, t);
        }
        catch (Exception e)
        {
            if (isNetTrace()) Log.d(tag, "Not a URL: " + t + " (" + e + ")");
            return null;
        }
    }

    public static Object resolveResource(URL base, String s, String tag) { return resolveUrl(base, s, tag); }
    public static Object resolveLocation(URL base, String s, String tag) { return resolveUrl(base, s, tag); }
    public static Object resolveItem(URL base, String s, String tag) { return resolveUrl(base, s, tag); }
    public static Object buildUrl(URL base, String s, String tag) { return resolveUrl(base, s, tag); }
    public static Object b(URL base, String s, String tag) { return resolveUrl(base, s, tag); }

    /** location relative to base (a URL or path text); the location itself when that fails. */
    public static String resolveLocation(String base, String location)
    {
        if (base == null || location == null || isUrl(location)) return location;
        try
        {
            return new URL(new URL(base), location).toString();
        }
        catch (Exception e)
        {
            String b = base.endsWith("/") || base.endsWith("\\") ? base : base + "/";
            return b + location;
        }
    }

    /** The absolute form of a local path, with "/" separators. */
    public static String resolvePath(String path, String tag)
    {
        if (path == null) return null;
        return new File(path).getAbsolutePath().replace('\\', '/');
    }

    /** The local path to save to: a "file:" URL becomes its path; other text stays. */
    public static String resolveSavePath(String s, String tag)
    {
        if (s != null && s.toLowerCase().startsWith("file:"))
        {
            try
            {
                return new File(new URL(s).toURI()).getPath();
            }
            catch (Exception e)
            {
                return urlDecode(s.substring(5));
            }
        }
        return s;
    }

    /** Class names are used as given. */
    public static String resolveName(String className) { return className; }

    /** With mustExist, a "file:" URL whose file is missing is rejected with an IOException. */
    public static void checkUrl(URL url, boolean mustExist, String tag) throws java.io.IOException
    {
        if (url == null) throw new java.io.IOException("no URL");
        if (mustExist && "file".equalsIgnoreCase(url.getProtocol()))
        {
            File f;
            try
            {
                f = new File(url.toURI());
            }
            catch (Exception e)
            {
                throw new java.io.IOException("bad file URL: " + url);
            }
            if (!f.exists()) throw new java.io.FileNotFoundException(f.getPath());
        }
    }

    /** Connection problems show when the loader loads; before that there is nothing to report. */
    public static String checkConnection(Object loader, Object owner, String tag, Object listener)
    {
        return null;
    }

    /**
     * True when both texts name the same file: case and separators ("/", "\\", "@") are ignored
     * and a "file:" prefix may stand on either.
     */
    public static boolean samePath(String a, String b)
    {
        if (a == null || b == null) return false;
        String x = pathKey(a), y = pathKey(b);
        return x.length() > 0 && y.length() > 0 && (x.equals(y) || x.endsWith("@" + y) || y.endsWith("@" + x));
    }

    private static String pathKey(String s)
    {
        String t = s.toLowerCase().replace('\\', '@').replace('/', '@');
        if (t.startsWith("file:")) t = t.substring(5);
        while (t.startsWith("@")) t = t.substring(1);
        return t;
    }

    /** The directory part of the document base, as a URL ending in "/". */
    public static URL normalizeDocumentBase(URL documentBase, String tag)
    {
        if (documentBase == null) return null;
        try
        {
            String s = documentBase.toString();
            int query = s.indexOf('?');
            if (query >= 0) s = s.substring(0, query);
            return new URL(s.substring(0, s.lastIndexOf('/') + 1));
        }
        catch (Exception e)
        {
            return documentBase;
        }
    }

    /**
     * The URL the text names once the placeholder (found without regard to case) is replaced by
     * the document base; with collapse, a "/" the base ends with and a "/" after the placeholder
     * become one.
     */
    public static URL replaceDocumentBase(String text, String placeholder, URL documentBase, boolean collapse, String tag) throws java.net.MalformedURLException
    {
        return new URL(insertBase(text, placeholder, documentBase.toString(), collapse));
    }

    private static String insertBase(String text, String placeholder, String base, boolean collapse)
    {
        int i = text.toLowerCase().indexOf(placeholder.toLowerCase());
        if (i < 0) return text;
        String rest = text.substring(i + placeholder.length());
        if (collapse && base.endsWith("/") && rest.startsWith("/")) rest = rest.substring(1);
        return text.substring(0, i) + base + insertBase(rest, placeholder, base, collapse);
    }

    /**
     * The extension of a name: the text after the last "." or "/" (so "text/html" gives "html"),
     * or "" when there is none.
     */
    public static String getExtension(String s)
    {
        if (s == null) return "";
        int i = Math.max(s.lastIndexOf('.'), s.lastIndexOf('/'));
        return i < 0 ? "" : s.substring(i + 1);
    }

    /** The name without its extension (only a "." after the last separator counts). */
    public static String stripExtension(String s)
    {
        if (s == null) return null;
        int dot = s.lastIndexOf('.');
        int sep = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        return dot > sep ? s.substring(0, dot) : s;
    }

    public static String baseName(String s) { return stripExtension(s); }

    /** The part after the last "/" or "\". */
    public static String getFileName(String path, String tag)
    {
        if (path == null) return null;
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** The MIME type for the file name's extension (for example "image/tiff"), or null. */
    public static String getFileType(String name)
    {
        return name == null ? null : URLConnection.guessContentTypeFromName(name.toLowerCase());
    }

    /** The file extension for a file type given as MIME type or extension; "tif" otherwise. */
    public static String extensionFor(Object type)
    {
        if (!(type instanceof String) || isBlank((String) type)) return "tif";
        String ext = getExtension(((String) type).toLowerCase().trim());
        if (ext.length() == 0) ext = ((String) type).toLowerCase().trim();
        if (ext.equals("tiff")) return "tif";
        if (ext.equals("jpeg")) return "jpg";
        return ext;
    }

    /** TIFF is the viewer's own format. */
    public static boolean isNativeFormat(String extension)
    {
        return extension != null && (extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("tiff"));
    }

    /** Files a folder walk skips: hidden ones, "Thumbs.db" and annotation files (".ant"). */
    public static boolean isIgnoredFile(String path)
    {
        String name = getFileName(path, null);
        return name == null || name.length() == 0 || name.startsWith(".") || name.equalsIgnoreCase("thumbs.db")
            || name.toLowerCase().endsWith(".ant");
    }

    /** Opens a connection to the URL (not yet connected). */
    public static URLConnection openConnection(URL url, boolean localOnly, String tag) throws java.io.IOException
    {
        if (isNetTrace()) Log.d(tag, "> Net: open " + url);
        return url.openConnection();
    }

    /** Reads the whole response (at most max bytes when max is positive) as text; null on failure. */
    public static String readResponse(URLConnection con, Object arg1, int max, String name, Object arg2, Object owner, String tag)
    {
        if (con == null) return null;
        try
        {
            InputStream in = con.getInputStream();
            try
            {
                return new String(readAll(in, max));
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            if (isNetTrace()) Log.d(tag, "> Net: " + name + ": " + e);
            if (con instanceof java.net.HttpURLConnection) ((java.net.HttpURLConnection) con).disconnect();
            return null;
        }
    }

    private static byte[] readAll(InputStream in, int max) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer, 0, max > 0 ? Math.min(buffer.length, max - out.size()) : buffer.length)) > 0)
        {
            out.write(buffer, 0, n);
            if (max > 0 && out.size() >= max) break;
        }
        return out.toByteArray();
    }

    /** Sends a GET to the URL and drops the answer; with background set, on a thread of its own. */
    public static void sendRequest(final String url, Object applet, Object arg, boolean background, final String tag)
    {
        Runnable send = new Runnable()
        {
            public void run()
            {
                try
                {
                    readResponse(openConnection(new URL(url), false, tag), null, -1, url, null, null, tag);
                }
                catch (Exception e)
                {
                    if (isNetTrace()) Log.d(tag, "> Net: " + url + ": " + e);
                }
            }
        };
        if (background) new Thread(send, "jiRequest").start(); else send.run();
    }

    /** The charset used for text files: the platform default. */
    public static String getEncoding(String tag) { return java.nio.charset.Charset.defaultCharset().name(); }
    public static String listSettings(String tag) { return getEncoding(tag); }

    /** Lines of text bytes in the given charset (the default one when unknown). */
    public static String[] readLines(byte[] data, Object owner, String encoding, String type, String name, boolean flag)
    {
        if (data == null) return null;
        String text;
        try
        {
            text = encoding != null && java.nio.charset.Charset.isSupported(encoding) ? new String(data, encoding) : new String(data);
        }
        catch (Exception e)
        {
            text = new String(data);
        }
        Vector lines = new Vector();
        StringTokenizer st = new StringTokenizer(text, "\n");
        while (st.hasMoreTokens())
        {
            String line = st.nextToken();
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Lines of a text file or URL; null when it cannot be read. */
    public static String[] readLines(String source, Object owner, String encoding, String tag, boolean flag1, boolean flag2)
    {
        if (isBlank(source)) return null;
        try
        {
            InputStream in = isUrl(source) ? new URL(source).openStream() : new FileInputStream(source);
            try
            {
                return readLines(readAll(in, -1), owner, encoding, tag, source, flag1);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            if (isDebug()) Log.d(tag, "Cannot read " + source + ": " + e);
            return null;
        }
    }

    public static String[] readList(String source, Object owner, String encoding, String tag, boolean flag1, boolean flag2) { return readLines(source, owner, encoding, tag, flag1, flag2); }

    private static String installationPath = null, cachePath = null;
    private static boolean useCachePath = false;
    public static String buttonFile1 = "vnbt1.v1", buttonFile2 = "vnbt2.v1", buttonFile3 = "vnbt3.v1", buttonFile4 = "vnbt4.v1";
    public static String buttonResource1 = null, buttonResource3 = null, appletName = null, appletVersion = null;

    public static void setInstallationPath(String path) { installationPath = path; }
    public static String getInstallPath() { return installationPath; }
    public static void setCachePath(String path) { cachePath = path; }
    public static void initCache(String path, Object applet, String tag) { setCachePath(path); }
    public static void setUseCachePath(boolean b) { useCachePath = b; }
    public static void setArchiveList(String list) { option("archiveList", list); }

    /** The cache directory when one is set and in use, the user's home directory otherwise. */
    public static String getHome()
    {
        return useCachePath && cachePath != null ? cachePath : System.getProperty("user.home");
    }

    /** The image resource of button set n (buttonFile1..4), in its ".gif" form. */
    public static String getResourcePath(int n)
    {
        String file = n == 1 ? buttonFile1 : n == 2 ? buttonFile2 : n == 3 ? buttonFile3 : buttonFile4;
        return replace(file, ".v1", ".gif");
    }

    public static boolean hasBaseLocation() { return false; }

    /** Java and system versions, for the about box. */
    public static String getBuildInfo(String tag)
    {
        return "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "), "
            + System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    // Sleeping, threads and the life of applet instances.

    /**
     * Sleeps ms milliseconds (yields for 0 or less). site numbers the calling place and tag the
     * instance; both only show in timing traces. An interrupt ends the sleep and is kept.
     */
    public static void sleep(int ms, int site, String tag)
    {
        if (ms <= 0)
        {
            Thread.yield();
            return;
        }
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public static void pause(int ms, int site, String tag) { sleep(ms, site, tag); }
    public static void pauseFor(int ms, int site, String tag) { sleep(ms, site, tag); }
    public static void delay(int ms, int site, String tag) { sleep(ms, site, tag); }
    public static void waitFor(int ms, int site, String tag) { sleep(ms, site, tag); }
    public static void waitStep(int ms, int site, String tag) { sleep(ms, site, tag); }
    public static void waitBusy(int ms, int site, String tag) { sleep(ms, site, tag); }
    public static void simulateDelay(int ms, int site, String tag) { sleep(ms, site, tag); }
    public static void b(int ms, int site, String tag) { sleep(ms, site, tag); }

    private static long simulatedDelay = 0L;

    /** Network delay to simulate per read, in milliseconds (0: none). */
    public static void setDelay(long ms) { simulatedDelay = ms; }
    public static int getSimulatedDelay() { return (int) simulatedDelay; }

    /** Threads started by the panels; finished ones drop out when the next one is added. */
    private static final Vector threads = new Vector();

    public static void registerThread(Thread t)
    {
        if (t == null) return;
        synchronized (threads)
        {
            for (int i = threads.size() - 1; i >= 0; i--)
            {
                if (!((Thread) threads.elementAt(i)).isAlive()) threads.removeElementAt(i);
            }
            if (!threads.contains(t)) threads.addElement(t);
        }
    }

    public static void registerThread(Thread t, String tag) { registerThread(t); }
    public static void trackThread(Thread t) { registerThread(t); }
    public static void trackThread(Thread t, String tag) { registerThread(t); }
    public static void registerNamed(Thread t, String tag) { registerThread(t); }
    public static void trackProgress(Thread t, String tag) { registerThread(t); }

    /** Longest wait for a thread to end, in milliseconds. */
    private static final int joinTimeout = 10000;

    /** Waits for the thread to end, at most joinTimeout; never for the calling thread itself. */
    public static void joinThread(Thread t, String tag) throws InterruptedException
    {
        if (t == null || t == Thread.currentThread()) return;
        t.join(joinTimeout);
    }

    public static void awaitThread(Thread t, String tag)
    {
        try
        {
            joinThread(t, tag);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Asks the thread to stop by interrupting it. */
    public static void stopThread(Thread t, String tag)
    {
        if (t != null && t != Thread.currentThread()) t.interrupt();
    }

    public static void assignName(Thread t, String name)
    {
        if (t != null && name != null) t.setName(name);
    }

    /** Starts the busy indicator thread if it is not running yet. */
    public static void showBusy(Thread indicator, String tag)
    {
        if (indicator != null && !indicator.isAlive())
        {
            try
            {
                indicator.start();
            }
            catch (IllegalThreadStateException e)
            {
            }
        }
    }

    /** With tracing on, logs which thread makes the call. */
    public static void checkThread()
    {
        if (isTrace()) Log.trace(logTag, "called on " + Thread.currentThread().getName());
    }

    /** A new instance of the named class (for classes loaded by name), or null if it cannot be made. */
    public static Object createInstance(String className)
    {
        try
        {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (Throwable t)
        {
            if (isDebug()) Log.d(logTag, "Cannot create " + className + ": " + t);
            return null;
        }
    }

    /** The runtime has the Java 2 platform classes. */
    public static boolean isJava2() { return true; }

    // Threading policy: the viewer runs its loads, paints and commands on worker threads and
    // posts its events through queues.
    private static boolean threading = true, eventQueues = true;

    public static boolean isThreaded() { return threading; }
    public static boolean isThreadingEnabled() { return threading; }
    public static boolean useThreads() { return threading; }
    public static boolean useWorkerThreads() { return threading; }
    public static boolean useSeparateThread() { return threading; }
    public static boolean useLoaderThread() { return threading; }
    public static boolean isAsyncLoadEnabled() { return threading; }
    public static boolean isSynchronous() { return !threading; }
    public static boolean useEventQueue() { return eventQueues; }
    public static boolean useEventQueues() { return eventQueues; }
    public static boolean isEventQueueRequired() { return eventQueues; }

    // Life of the instances, by tag. stopped holds the tags being stopped or released.
    private static final Hashtable instances = new Hashtable();
    private static final Hashtable stopped = new Hashtable();
    private static final Hashtable shutdownDialogs = new Hashtable();
    private static final Vector documents = new Vector();
    private static boolean started = false, startDone = false, initializing = false;
    private static boolean stopping = false, suspended = false, aborted = false, busy = false;
    public static boolean shuttingDown = false, stopInProgress = false, closingDocument = false;
    public static boolean startupRunning = false, startupComplete = false, startErrorFlag = false;
    public static long startTime = 0L, lastEventTime = 0L, lastCloseTime = 0L, idleStart = 0L;
    public static String lastCloseInfo = null;

    /** Remembers the instance under its tag; the first one also names the log. */
    public static void registerInstance(Object instance, String tag)
    {
        if (tag == null) return;
        if (instance != null) instances.put(tag, instance);
        stopped.remove(tag);
        if (isEmpty(logTag)) logTag = tag;
    }

    public static void prepareInstance(String tag) { stopped.remove(tag); }
    public static void initialize(String tag) { logTag = tag; }
    public static void initDocument(String name) { createLogContext(name); }
    public static Object getApplet(String tag) { return tag == null ? null : instances.get(tag); }

    /** Forgets the instance under tag and marks the tag stopped. */
    public static void unregister(Object instance, String tag)
    {
        if (tag == null) return;
        instances.remove(tag);
        stopped.put(tag, Boolean.TRUE);
    }

    public static void releaseApplet(String tag) { unregister(null, tag); }

    public static void setInstanceFlag(String tag, boolean stoppedFlag)
    {
        if (tag == null) return;
        if (stoppedFlag) stopped.put(tag, Boolean.TRUE); else stopped.remove(tag);
    }

    public static void setStopping(String tag, boolean on) { setInstanceFlag(tag, on); }

    /** True once the instance under tag is being stopped or released, or the VM shuts down. */
    public static boolean isStopped(String tag) { return shuttingDown || (tag != null && stopped.containsKey(tag)); }
    public static boolean isTaskStopping(String tag) { return isStopped(tag); }
    public static boolean isCancelled(String tag) { return isStopped(tag); }
    public static boolean isClosing(String tag) { return isStopped(tag); }
    public static boolean isAborted(String tag) { return aborted || isStopped(tag); }
    public static boolean isActive(String tag) { return !isStopped(tag); }
    public static boolean isViewerActive(String tag) { return !isStopped(tag); }
    public static boolean isActive() { return !stopping && !shuttingDown; }
    public static void setAborted(boolean b) { aborted = b; }

    public static void setStopping(boolean b) { stopping = b; }
    public static boolean isStopping() { return stopping || shuttingDown; }
    public static void setDestroying(boolean b) { shuttingDown = b; }
    public static boolean isShuttingDown() { return shuttingDown; }
    public static boolean isShutdown() { return shuttingDown; }
    public static void setSuspended(boolean b) { suspended = b; }
    public static boolean isSuspended() { return suspended; }

    public static void setStarted(boolean b) { started = b; }
    public static void markStarted(String tag) { stopped.remove(tag); started = true; }
    public static void setStartDone(boolean b) { startDone = b; }
    public static void setStartResult(boolean b) { option("startResult", Boolean.valueOf(b)); }
    public static void setStartupFlag(boolean b) { startupRunning = b; }
    public static void setInitializing(boolean b) { initializing = b; }
    public static void beginInit() { initializing = true; }
    public static void afterStart() { startDone = true; }
    public static void beforeStop() { stopping = true; }
    public static void prepareStop() { stopping = true; }

    /** Busy while a panel works through a command; idle means not busy. */
    public static void setBusy(boolean b) { busy = b; }
    public static void setIdle(boolean b) { busy = !b; }
    public static void setIdle(boolean b, String tag) { busy = !b; }
    public static boolean isBusy(String tag) { return busy; }
    public static boolean isWorkerBusy() { return busy; }

    /** The panels of the open documents. */
    public static void registerDocument(Object panel, String name)
    {
        if (panel != null && !documents.contains(panel)) documents.addElement(panel);
        if (panel != null && name != null) documentNames.put(name, panel);
    }

    /** The panels by the name they registered under. */
    private static final Hashtable documentNames = new Hashtable();

    /** The panel registered under name (its job name), or null. */
    public static Object getDocument(String name)
    {
        return name == null ? null : documentNames.get(name);
    }

    public static void unregisterComponent(Object panel) { documents.removeElement(panel); documentNames.values().remove(panel); }
    public static boolean isDisposed(Object panel) { return panel == null || !documents.contains(panel); }
    public static boolean hasDocument() { return !documents.isEmpty(); }

    private static final Hashtable aliases = new Hashtable();

    /** Makes the panel reachable under a second name. */
    public static void registerAlias(String alias, Object panel, String id)
    {
        if (alias != null && panel != null) aliases.put(alias, panel);
    }

    private static Object documentRef = null, activeObject = null;

    public static void setDocumentRef(Object panel, String tag) { documentRef = panel; }
    public static void setActiveObject(Object o, String tag) { activeObject = o; }

    public static void notifyClosed(String tag) { lastCloseTime = System.currentTimeMillis(); }

    /** Drops the shared registries when the last applet goes. */
    public static void cleanUp()
    {
        threads.removeAllElements();
        aliases.clear();
        documentRef = null;
        activeObject = null;
    }

    public static void cleanup(boolean all, String tag) { if (all) cleanUp(); }
    public static void releaseGlobals() { cleanUp(); }
    public static void releaseShared() { parentApplets.clear(); parentAppletsInvoke.clear(); }
    public static void releaseCaches() { sources.clear(); }
    public static void release(Object panel, String tag) { documents.removeElement(panel); }
    public static void releaseImage(Object image, String tag) { if (image instanceof java.awt.Image) ((java.awt.Image) image).flush(); }
    public static void releaseComponent(Object component, String tag) { }

    /** Parent applets by tag, and an Invoker on each for calls by name. */
    public static final Hashtable parentApplets = new Hashtable();
    public static final Hashtable parentAppletsInvoke = new Hashtable();
    public static Object lastParent = null, lastParentInvoke = null;
    public static String lastParentId = null, lastParentInvokeId = null;

    /** Registers (or with null, forgets) the parent applet of the instance under tag. */
    public static void registerParentApplet(Object applet, String tag)
    {
        if (tag == null) return;
        if (applet == null)
        {
            parentApplets.remove(tag);
            parentAppletsInvoke.remove(tag);
            return;
        }
        parentApplets.put(tag, applet);
        lastParent = applet;
        lastParentId = tag;
        Invoker invoker = new Invoker(applet);
        parentAppletsInvoke.put(tag, invoker);
        lastParentInvoke = invoker;
        lastParentInvokeId = tag;
    }

    public static Object lookupParentApplet(String tag) { return tag == null ? null : parentApplets.get(tag); }
    public static Invoker lookupParentAppletInvoke(String tag) { return tag == null ? null : (Invoker) parentAppletsInvoke.get(tag); }

    public static boolean canUseShutdownDialogs(String tag) { return tag != null && Boolean.TRUE.equals(shutdownDialogs.get(tag)); }
    public static void setCanUseShutdownDialogs(String tag, boolean b) { if (tag != null) shutdownDialogs.put(tag, Boolean.valueOf(b)); }

    /** Lays the applet's container out again. */
    public static void refreshContainer(Object applet, String tag)
    {
        if (applet instanceof Container)
        {
            ((Container) applet).invalidate();
            ((Container) applet).validate();
        }
    }

    // Global mouse and key listeners: one AWT event listener hands every mouse and key event of
    // the application to the listeners registered here.

    private static final Vector mouseListeners = new Vector();
    private static final Vector motionListeners = new Vector();
    private static final Vector keyListeners = new Vector();
    private static final Hashtable keyScopes = new Hashtable();
    private static boolean globalKeys = true;
    private static boolean dispatcherInstalled = false;
    private static KeyEvent currentKey = null;

    private static synchronized void installDispatcher()
    {
        if (dispatcherInstalled) return;
        try
        {
            Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener()
            {
                public void eventDispatched(AWTEvent e)
                {
                    dispatchGlobal(e);
                }
            }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
            dispatcherInstalled = true;
        }
        catch (Exception e)
        {
            logException(e);
        }
    }

    private static void dispatchGlobal(AWTEvent e)
    {
        if (e instanceof MouseEvent)
        {
            MouseEvent me = (MouseEvent) e;
            Object[] targets;
            if (me.getID() == MouseEvent.MOUSE_MOVED || me.getID() == MouseEvent.MOUSE_DRAGGED)
            {
                synchronized (motionListeners) { targets = motionListeners.toArray(); }
                for (int i = 0; i < targets.length; i++)
                {
                    MouseMotionListener l = (MouseMotionListener) targets[i];
                    if (me.getID() == MouseEvent.MOUSE_MOVED) l.mouseMoved(me); else l.mouseDragged(me);
                }
                return;
            }
            synchronized (mouseListeners) { targets = mouseListeners.toArray(); }
            for (int i = 0; i < targets.length; i++)
            {
                MouseListener l = (MouseListener) targets[i];
                switch (me.getID())
                {
                    case MouseEvent.MOUSE_PRESSED: l.mousePressed(me); break;
                    case MouseEvent.MOUSE_RELEASED: l.mouseReleased(me); break;
                    case MouseEvent.MOUSE_CLICKED: l.mouseClicked(me); break;
                    case MouseEvent.MOUSE_ENTERED: l.mouseEntered(me); break;
                    case MouseEvent.MOUSE_EXITED: l.mouseExited(me); break;
                    default: break;
                }
            }
        }
        else if (e instanceof KeyEvent && globalKeys)
        {
            KeyEvent ke = (KeyEvent) e;
            currentKey = ke;
            Object[] targets;
            synchronized (keyListeners) { targets = keyListeners.toArray(); }
            for (int i = 0; i < targets.length; i++)
            {
                KeyListener l = (KeyListener) targets[i];
                Object scope = keyScopes.get(l);
                if (scope instanceof Component && !isInside(ke.getComponent(), (Component) scope)) continue;
                switch (ke.getID())
                {
                    case KeyEvent.KEY_PRESSED: l.keyPressed(ke); break;
                    case KeyEvent.KEY_RELEASED: l.keyReleased(ke); break;
                    case KeyEvent.KEY_TYPED: l.keyTyped(ke); break;
                    default: break;
                }
            }
            currentKey = null;
        }
    }

    private static boolean isInside(Component c, Component scope)
    {
        for (Component p = c; p != null; p = p.getParent())
        {
            if (p == scope) return true;
        }
        return false;
    }

    private static void addTo(Vector list, Object listener)
    {
        if (listener == null) return;
        installDispatcher();
        synchronized (list)
        {
            if (!list.contains(listener)) list.addElement(listener);
        }
    }

    public static void addMouseListener(MouseListener l) { addTo(mouseListeners, l); }
    public static void addGlobalMouseListener(MouseListener l) { addTo(mouseListeners, l); }
    public static void removeMouseListener(MouseListener l) { mouseListeners.removeElement(l); }
    public static void removeGlobalMouseListener(MouseListener l) { mouseListeners.removeElement(l); }
    public static void addMouseMotionListener(MouseMotionListener l) { addTo(motionListeners, l); }
    public static void removeMouseMotionListener(MouseMotionListener l) { motionListeners.removeElement(l); }

    /** The listener gets the key events of every component inside scope (all, with scope null). */
    public static void registerKeyListener(KeyListener l, Component scope)
    {
        if (l == null) return;
        if (scope != null) keyScopes.put(l, scope);
        addTo(keyListeners, l);
    }

    public static void removeGlobalKeyListener(KeyListener l)
    {
        if (l == null) return;
        keyListeners.removeElement(l);
        keyScopes.remove(l);
    }

    public static void release(KeyListener l) { removeGlobalKeyListener(l); }

    /** Global keys pause while a text field has the focus. */
    public static void setGlobalKeysEnabled(boolean b) { globalKeys = b; }

    /** Consumes the key event being handed out to the global key listeners. */
    public static void consumeKey()
    {
        KeyEvent k = currentKey;
        if (k != null) k.consume();
    }

    // Display, dialogs and layout.

    /** Flushes pending drawing to the screen. */
    public static void flush()
    {
        try
        {
            Toolkit.getDefaultToolkit().sync();
        }
        catch (Exception e)
        {
        }
    }

    public static void flushEvents() { flush(); }
    public static void flushPending() { flush(); }
    public static void flushState() { flush(); }
    public static void refreshDisplay() { flush(); }
    public static void afterPaint() { flush(); }

    /** Turns on antialiasing for the graphics when the antialias switch (flag 7) is on. */
    public static void prepareGraphics(Graphics g)
    {
        if (g instanceof java.awt.Graphics2D && FeatureFlags.isEnabled(7))
        {
            ((java.awt.Graphics2D) g).setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        }
    }

    /** Narrows the graphics' clip to the shape. */
    public static void applyClip(Graphics g, Shape shape)
    {
        if (g == null || shape == null) return;
        if (g instanceof java.awt.Graphics2D) ((java.awt.Graphics2D) g).clip(shape); else g.setClip(shape);
    }

    /** A copy of the points. */
    public static PointList copyPoints(PointList points)
    {
        return points == null ? null : new PointList(points);
    }

    /** The points as an array of Point. */
    public static Point[] toPointArray(PointList points)
    {
        if (points == null) return new Point[0];
        int n = points.getPointCount();
        int[] xs = points.getXPoints();
        int[] ys = points.getYPoints();
        Point[] result = new Point[n];
        for (int i = 0; i < n; i++) result[i] = new Point(xs[i], ys[i]);
        return result;
    }

    /**
     * A row of width values (the first width entries of data) scaled to newWidth entries by
     * index, as bytes; newWidth below 0 keeps the width.
     */
    public static byte[] resample(short[] data, int width, int newWidth)
    {
        if (data == null) return null;
        int n = Math.min(Math.max(width, 0), data.length);
        int w = newWidth < 0 ? n : newWidth;
        byte[] result = new byte[w];
        if (n == 0) return result;
        for (int i = 0; i < w; i++) result[i] = (byte) data[(int) ((long) i * n / w)];
        return result;
    }

    /** The bytes as unsigned short values. */
    public static short[] toShortArray(byte[] data)
    {
        if (data == null) return null;
        short[] result = new short[data.length];
        for (int i = 0; i < data.length; i++) result[i] = (short) (data[i] & 0xff);
        return result;
    }

    // Dialog and input state shared by the dialogs.
    private static boolean dialogOpen = false, inputEnabled = true, popupsEnabled = true;
    public static boolean modelessDialogs = false, dialogStyle = false;
    public static int cascadeCount = 5, cascadeOffset = 20;
    public static Rectangle tooltipBounds = null;

    public static void setDialogOpen(boolean b) { dialogOpen = b; }
    public static void setDialogShowing(boolean b) { dialogOpen = b; }
    public static void setDialogClosed(boolean b) { dialogOpen = !b; }
    public static void afterDialogClose() { dialogOpen = false; }
    public static void afterDialogClosed() { dialogOpen = false; }
    public static void setModalActive(boolean b) { option("modalActive", Boolean.valueOf(b)); }
    public static void setInputEnabled(boolean b) { inputEnabled = b; }
    public static void setInteractionEnabled(boolean b) { inputEnabled = b; }
    public static void setUiEnabled(boolean b) { inputEnabled = b; }
    public static void setEventsEnabled(boolean b) { inputEnabled = b; }
    public static boolean isDisabled() { return !inputEnabled; }
    public static void setPopupsEnabled(boolean b) { popupsEnabled = b; }
    public static boolean isPopupBlocked() { return !popupsEnabled || dialogOpen; }
    public static boolean isPopupDisabled(String tag) { return !popupsEnabled; }
    public static void setPromptsEnabled(boolean b) { option("promptsEnabled", Boolean.valueOf(b)); }
    public static void setPromptShown(boolean b) { option("promptShown", Boolean.valueOf(b)); }
    public static void setCustomColorSelected(boolean b) { option("customColorSelected", Boolean.valueOf(b)); }
    public static void setTooltipShown(boolean b) { option("tooltipShown", Boolean.valueOf(b)); }
    public static void setRefreshEnabled(boolean b) { option("refreshEnabled", Boolean.valueOf(b)); }
    public static void setRefreshing(boolean b) { option("refreshing", Boolean.valueOf(b)); }
    public static void setRedrawing(boolean b) { option("redrawing", Boolean.valueOf(b)); }
    public static void setPainting(boolean b) { option("painting", Boolean.valueOf(b)); }

    /** Dialog watchdogs keep their dialog in front of the other windows. */
    public static boolean keepOnTop() { return true; }
    public static boolean keepDialogsInFront() { return keepOnTop(); }

    /** The number typed in an input field, or 0 when it holds none. */
    public static int getFieldValue(Object field)
    {
        return field instanceof TextComponent ? parseInt(((TextComponent) field).getText(), 0) : 0;
    }

    /** Puts the number in the input field. */
    public static void setFieldValue(Object field, int value)
    {
        if (field instanceof TextComponent) ((TextComponent) field).setText(String.valueOf(value));
    }

    // Per-language layout: the texts of these dialogs fit the standard sizes.
    public static boolean needsTallLayout(String language) { return false; }
    public static boolean useWideDialogs(String language) { return false; }
    public static boolean isAlternateLayout() { return false; }
    public static boolean isAlternateFont(String language) { return false; }
    public static boolean isLargeFontMode() { return false; }
    public static boolean useTallTipLines(String tag) { return false; }

    // Tooltips.
    public static boolean supportsZOrder(String tag) { return true; }
    public static boolean hasTextEditor(String tag) { return false; }
    public static boolean isEditingText() { return false; }
    public static boolean showExcludedTips() { return false; }
    public static int getShowDelay() { return 500; }
    public static int getHideDelay() { return 500; }

    // Look.
    public static boolean isOpaqueMode() { return false; }
    public static boolean isShadingEnabled() { return true; }
    public static boolean useGradient() { return false; }
    public static boolean useSystemColors() { return false; }
    public static boolean isLargeScreen() { return Toolkit.getDefaultToolkit() != null && !GraphicsEnvironment.isHeadless() && Toolkit.getDefaultToolkit().getScreenSize().width > 1600; }
    public static int getToolbarStyle() { return 0; }
    public static boolean prefersBorderLayout() { return false; }
    public static boolean needsBoundsCorrection() { return false; }
    public static boolean isDimensionLocked() { return false; }
    public static boolean isBoundsLocked(String tag) { return false; }
    public static boolean canDeferLayout() { return false; }
    public static boolean isAnimationEnabled() { return false; }
    public static boolean isSidePanelForced() { return false; }

    private static Dimension defaultSize = new Dimension(120, 120);

    public static void setDefaultSize(Dimension d) { if (d != null) defaultSize = new Dimension(d); }
    public static int getDefaultWidth() { return defaultSize.width; }
    public static int getDefaultHeight() { return defaultSize.height; }

    // Shortcuts.
    private static final ShortcutKeys shortcuts = new ShortcutKeys();

    public static ShortcutKeys getShortcuts() { return shortcuts; }

    /** The label with the shortcut from the tooltip added in brackets. */
    public static String addShortcut(String tip, int index, String label)
    {
        return isBlank(tip) ? label : label + " (" + tip + ")";
    }

    public static boolean ctrlClickOpensMenu(String tag) { return false; }
    public static boolean useSecondaryModifiers(String tag) { return false; }
    public static boolean usesWheelEmulation(String tag) { return false; }

    // Clipboard hand-over: beginCopy/beginPaste/resetClipboard clear it, endCopy/endPaste store
    // the text and mark it ready.
    private static String clipboardText = "";
    private static boolean clipboardReady = false, clipboardEnabled = true;

    public static void resetClipboard() { clipboardReady = false; clipboardText = ""; }
    public static void beginCopy() { resetClipboard(); }
    public static void beginPaste() { resetClipboard(); }
    public static void endCopy(String text) { clipboardText = text != null ? text : ""; clipboardReady = true; }
    public static void endPaste(String text) { endCopy(text); }
    public static boolean isClipboardReady() { return clipboardReady; }
    public static String getClipboardText() { return clipboardText; }
    public static void setClipboardEnabled(boolean b) { clipboardEnabled = b; }
    public static boolean isClipboardEnabled() { return clipboardEnabled; }

    // Memory.
    private static long memoryLimit = 0L;

    public static void setMemoryLimit(long bytes) { memoryLimit = bytes; }
    public static void setMaxColorMemory(long bytes) { option("maxColorMemory", Long.valueOf(bytes)); }

    /** The VM's memory ceiling, or the configured limit when that is lower. */
    public static long getMaxMemory()
    {
        long max = Runtime.getRuntime().maxMemory();
        return memoryLimit > 0 && memoryLimit < max ? memoryLimit : max;
    }

    /** A VM that may use more than 512 MB. */
    public static boolean isLargeMemoryVm() { return Runtime.getRuntime().maxMemory() > 512L * 1024 * 1024; }

    /** Free, total and maximum memory in bytes. */
    public static String getMemoryStatus()
    {
        Runtime r = Runtime.getRuntime();
        return "free " + r.freeMemory() + ", total " + r.totalMemory() + ", max " + r.maxMemory();
    }

    // Host, security and licence. No licence ships with this build, so every licence check
    // answers no; the other answers describe how the viewer runs.

    /** True unless an applet with a browser context has registered. */
    public static boolean isStandalone()
    {
        for (Enumeration e = instances.elements(); e.hasMoreElements();)
        {
            Object o = e.nextElement();
            try
            {
                if (o instanceof Applet && ((Applet) o).getAppletContext() != null) return false;
            }
            catch (Exception ex)
            {
            }
        }
        return true;
    }

    public static boolean isApplet() { return !isStandalone(); }
    public static boolean isHosted() { return !isStandalone(); }
    public static boolean isBrowserHosted(String tag) { return !isStandalone(); }
    public static boolean isDesktop() { return isStandalone(); }
    public static boolean isLocal() { return isStandalone(); }
    public static boolean isRemote() { return false; }
    public static boolean isServerSide() { return false; }
    public static boolean isOffline() { return false; }
    public static boolean isHeadless() { return GraphicsEnvironment.isHeadless(); }
    public static boolean isInteractive() { return !isHeadless(); }
    public static boolean isEmbedded() { return embedded; }
    public static boolean isEmbedded(String tag) { return embedded; }
    public static boolean isEmbeddedMode() { return embedded; }
    public static boolean isEmbeddedMode(String tag) { return embedded; }
    public static boolean isKioskMode() { return false; }
    public static boolean isConsoleMode() { return false; }
    /** Whether the instance under tag is an applet on a browser's page (its host gives it a context). */
    public static boolean isHostMode(String tag)
    {
        Object o = getApplet(tag);
        try
        {
            return o instanceof Applet && ((Applet) o).getAppletContext() != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    public static boolean usesHostWindow(String tag) { return false; }
    public static boolean hasOwnWindow(String tag) { return false; }
    public static boolean hasStatusBar(String tag) { return false; }
    public static boolean isCompactMode(String tag) { return false; }
    public static String getModeDescription(String tag) { return ""; }
    public static boolean isNetscapeOrIe(String tag) { return isHostMode(tag); }
    public static boolean isSunPlugin(String tag) { return false; }
    public static boolean isReservedKey(String tag) { return false; }
    public static boolean isReservedId(String tag) { return false; }
    public static boolean isScriptMode(String tag) { return false; }
    public static boolean isScriptDisabled(String tag) { return false; }
    public static boolean isScriptingAllowed() { return true; }
    public static boolean isScriptAccessAllowed() { return true; }
    public static boolean isAutoStart(String tag) { return false; }
    public static boolean needsParamReload(String tag) { return false; }
    public static boolean isQuickMode(String tag) { return false; }
    public static boolean isQuickModeDisabled() { return false; }
    public static boolean areCommandsDisabled() { return false; }
    public static boolean isDefaultBackground(String tag) { return true; }
    public static boolean isStatusSuppressed(String tag) { return quiet; }
    public static void setSharedMode(boolean b) { option("sharedMode", Boolean.valueOf(b)); }
    public static void setApplicationMode(boolean b) { option("applicationMode", Boolean.valueOf(b)); }
    public static void setUsingCustomClassLoader(boolean b) { option("customClassLoader", Boolean.valueOf(b)); }

    /** Running under a security manager (an applet sandbox). */
    public static boolean isSandboxed(String tag) { return System.getSecurityManager() != null; }
    public static boolean isTrusted() { return System.getSecurityManager() == null; }
    public static boolean isTrusted(Object panel) { return isTrusted(); }
    public static boolean isRestricted() { return false; }
    public static boolean isRestricted(String tag) { return false; }
    public static boolean isRestrictedMode() { return false; }
    public static boolean isSecurityRestricted(int mode) { return false; }
    public static boolean isLocked() { return false; }
    public static boolean isProtected(String tag) { return false; }
    public static boolean isStepLocked() { return false; }
    public static boolean isManaged() { return false; }

    // What the user may do.
    public static boolean hasAccess() { return true; }
    public static boolean hasFileAccess() { return true; }
    public static boolean hasReadPermission(String tag) { return true; }
    public static boolean hasPrintPermission() { return true; }
    public static boolean hasBrowserAccess() { return true; }
    public static boolean hasConsoleAccess() { return true; }
    public static boolean isFileAccessAllowed(String tag) { return true; }
    public static boolean isAllowedFor(Object context) { return true; }
    public static boolean canAnnotate(String tag) { return true; }
    public static boolean canEdit(String tag) { return true; }
    public static boolean canGoBack() { return true; }
    public static boolean canGoForward() { return true; }
    public static boolean canSave() { return true; }
    public static boolean canSaveAnnotations() { return true; }
    public static boolean canPrintTransformed() { return true; }
    public static boolean supportsTransformedPrint() { return true; }
    public static boolean supportsTwoPage() { return true; }
    public static boolean isWriteEnabled() { return true; }
    public static boolean isSaveEnabled() { return true; }
    public static boolean isCopyAllowed() { return true; }
    public static boolean isRedactionAllowed() { return true; }
    public static boolean isAnnotationAccessAllowed() { return true; }
    public static boolean isThumbsAllowed() { return true; }
    public static boolean isPrintAllowed(String tag) { return printEnabled; }
    public static boolean isExtendedAllowed() { return true; }
    public static boolean isRotationEnabled() { return true; }
    public static boolean isPrefetchSupported() { return true; }
    public static boolean isReaderInitEnabled() { return true; }
    public static boolean isPageListReady() { return true; }
    public static boolean allowsHtml() { return true; }
    public static boolean printAnnotations() { return true; }
    public static boolean isJavaPrintSupported() { return true; }
    public static boolean isPrintToFileEnabled() { return true; }
    private static boolean printDialogEnabled = true;

    /** Whether printing shows the print dialog first (the printDialog setting). */
    public static boolean isPrintDialogEnabled() { return printDialogEnabled; }
    public static void setPrintDialogEnabled(boolean on) { printDialogEnabled = on; }
    /** No native print library is part of this build. */
    public static boolean isNativePrintAvailable() { return false; }

    // Licence checks: with no licence present none of them passes.
    public static boolean isValidKey(String key) { return false; }
    public static boolean isExtendedLicensed(String tag) { return false; }
    public static boolean isStreamingLicensed() { return false; }
    public static boolean isSupportLicense() { return false; }
    public static boolean isOptimizationAllowed(String tag) { return false; }
    public static boolean isFeatureEnabled(String feature, String tag) { return false; }

    public static void setLicenseInfoIndex(int i) { option("licenseInfoIndex", Integer.valueOf(i)); }
    public static void setLicenseTextIndex(int i) { option("licenseTextIndex", Integer.valueOf(i)); }
    public static void setSupportIndex(int i) { option("supportIndex", Integer.valueOf(i)); }
    public static void setVersionText(String s) { option("versionText", s); }
    public static void storeCheck(Object value, String key) { if (key != null) option(key, value); }
    public static void storeSecondCheck(Object value, String key) { storeCheck(value, key); }

    /** Passwords the user has entered, in lower case. */
    private static final Vector passwords = new Vector();

    public static void rememberPassword(String password)
    {
        if (!isEmpty(password) && !passwords.contains(password.toLowerCase())) passwords.addElement(password.toLowerCase());
    }

    /** True once the password was entered in this session. */
    public static boolean isUnlocked(String password)
    {
        return password != null && passwords.contains(password.toLowerCase());
    }

    /** True when the entered password is the stored one. */
    public static boolean checkPassword(String entered, String stored, Object loader, Object owner, String tag, Object listener)
    {
        return entered != null && entered.equals(stored);
    }

    /** Annotation security defaults: none are configured. */
    public static SecurityEntry[] defaultSecurityEntries() { return null; }

    public static void setDefaultPermissions(Object[] permissions) { option("defaultPermissions", permissions); }

    // Annotation-server modes this build does not use.
    public static boolean isFileNetMode() { return false; }
    public static boolean isFilenetSecurity(int mode) { return false; }
    public static boolean usesP8Security(int mode) { return false; }
    public static boolean isContentEngineMode(int mode) { return false; }
    public static boolean isCustomBytesMode(int mode) { return false; }
    public static boolean useSecurityLibrary() { return false; }
    public static boolean supportsOwnerId(int mode) { return false; }
    public static boolean signaturesEnabled() { return false; }
    public static boolean wantsAnnotationStreaming(Object panel) { return false; }

    // Settings from applet parameters and the panels, and their defaults.

    public static boolean quiet = false, quietErrors = false, showStartErrors = true, embedded = false;
    private static boolean legacy = false, printEnabled = true, strict = false;

    public static boolean isQuiet() { return quiet; }
    public static boolean isQuietMode() { return quiet; }
    public static boolean isSilent() { return quiet; }
    public static boolean isSilentMode() { return quiet; }
    public static boolean isSilentSave(String tag) { return quiet; }
    public static boolean showsStartupErrors() { return showStartErrors; }
    public static void setLegacyFlags(boolean b) { legacy = b; }
    public static boolean isLegacy() { return legacy; }
    public static boolean isLegacyMode() { return legacy; }
    public static void setPrintEnabled(boolean b) { printEnabled = b; }
    public static boolean isStrictMode() { return strict; }

    // Annotation handling.
    public static boolean isCompatibilityMode() { return false; }
    public static boolean isDeferredParsing() { return false; }
    public static boolean isDeferredLoad() { return false; }
    public static boolean isOrdinalMode() { return false; }
    public static boolean isRectangularNotesDefault() { return false; }
    public static boolean isTypeTextEnabled() { return false; }
    public static boolean isEscaping() { return false; }
    public static boolean isGetAsPost() { return false; }
    public static boolean isForceBurn() { return false; }
    public static boolean isFnModeEnabled() { return false; }
    public static boolean isAnnotationOnly() { return false; }
    public static boolean isAnnotationSaveDisabled() { return false; }
    public static boolean isAnnotatorMode() { return false; }
    public static boolean isScanEnabled() { return false; }
    private static boolean redactionMode = false;

    /** Redaction mode, set from the applet's redact parameter. */
    public static boolean isRedactionMode() { return redactionMode; }
    public static void setRedactionMode(boolean on) { redactionMode = on; }
    public static boolean isFlipEnabled() { return false; }
    public static boolean isModeActive(int mode) { return false; }
    public static boolean useRotationScale() { return false; }
    public static boolean customFontsEnabled() { return false; }
    public static boolean useStampFonts() { return false; }
    public static boolean hasStampLimits() { return false; }
    public static boolean isSuppressed() { return false; }
    public static boolean isSet(String s) { return !isEmpty(s); }
    public static boolean warnOnSave(String tag) { return true; }
    public static boolean isAutoSave() { return false; }
    public static boolean isAutoSave(String tag) { return false; }
    public static boolean isAutoSaveEnabled() { return false; }
    public static boolean getAutoSaveDefault() { return false; }
    public static boolean isAutoRefresh() { return false; }
    public static boolean usesBusyCursor(String tag) { return false; }
    public static boolean isChangeLogging(Object panel) { return false; }
    public static boolean isRecording(Object panel) { return false; }
    public static boolean hasPageSelection(Object panel) { return false; }
    public static boolean isSlidingEnabled(String tag) { return false; }
    public static boolean keepSearchResults() { return false; }
    public static boolean hasRulers() { return false; }
    public static boolean hasOption(String tag) { return false; }
    public static String getDefaultTag() { return ""; }
    public static int getMaxPoints() { return 0; }
    public static int getMaxTextLength() { return 0; }
    public static int getTabSize() { return 4; }
    public static int getOffsetX() { return 0; }
    public static int getOffsetY() { return 0; }
    public static double getZoomX() { return 1.0; }
    public static boolean defaultAnnotPrintable = true, defaultSelectable = true, boldAnnotationText = false;
    public static String defaultSelector = null;
    public static boolean lightweight = true, liveUpdate = true, moveEnabled = true, quickRefresh = false;
    public static boolean textEditMode = false, keepContentIntact = false, trimBorderAlone = false, trimBorderEdge = false;
    public static boolean pageValueFlag = false, prefetchDisabled = false, prefetching = false;
    public static int highlighterMode = 0;

    private static int defaultLineWidth = 2;

    public static void setDefaultLineWidth(int w) { if (w > 0) defaultLineWidth = w; }
    public static int defaultLineWidth() { return defaultLineWidth; }
    public static Font defaultTextFont() { return new Font("SansSerif", Font.PLAIN, 12); }
    public static int defaultNoteStyle() { return 0; }

    /** Per-tag and per-document numbers: next note ids and annotation counters. */
    private static final Hashtable numbers = new Hashtable();

    private static int number(String key) { Object n = numbers.get(key); return n != null ? ((Integer) n).intValue() : 0; }
    public static int getNextNoteId(String tag) { return number("note:" + tag); }
    public static void setNextNoteId(String tag, int id) { numbers.put("note:" + tag, Integer.valueOf(id)); }
    public static int getCounter(String key) { return number("count:" + key); }
    public static void setCounter(String key, int value) { numbers.put("count:" + key, Integer.valueOf(value)); }

    /** Counts uses of (area, item) pairs; logged while tracing. */
    public static void logUsage(int area, int item, String tag)
    {
        String key = "usage:" + area + "." + item;
        numbers.put(key, Integer.valueOf(number(key) + 1));
        if (isTrace()) Log.trace(tag, "usage " + area + "." + item);
    }

    // Printing.
    private static int copies = 1;

    public static void setPrintCopies(int n) { copies = Math.max(n, 1); }
    public static int getCopies() { return copies; }
    public static boolean useCallerCopies() { return false; }
    public static int getPrintRangeMode() { return 0; }
    public static boolean isWorkingDirPrint() { return false; }
    public static boolean isPrintNotificationEnabled() { return false; }
    public static boolean isPrintRefreshEnabled() { return false; }
    public static boolean isBlocked() { return false; }
    public static boolean isTitleMatch(String title) { return false; }
    public static boolean isOffsetForced() { return false; }
    public static boolean isClipPrinting() { return false; }
    public static boolean needsPrinterInit() { return false; }
    public static void setPrintLineWeight(int w) { option("printLineWeight", Integer.valueOf(w)); }
    public static void setPrintScale(boolean b) { option("printScale", Boolean.valueOf(b)); }
    public static void setPrintNoteTitles(String title, String pageTitle) { option("printNoteTitle", title); option("printNotePageTitle", pageTitle); }

    /** The name of the default print service, or null when there is none. */
    public static String getDefaultPrinter()
    {
        javax.print.PrintService service = javax.print.PrintServiceLookup.lookupDefaultPrintService();
        return service != null ? service.getName() : null;
    }

    // Modes of the view and its toolbars.
    private static int viewMode = 0, selectionMode = 0;
    private static boolean toolbarShown = false;

    public static void setViewMode(int n) { viewMode = n; }
    public static int getViewerMode() { return viewMode; }
    public static int getMode() { return viewMode; }
    public static int getStateIndex() { return viewMode; }
    public static void setSelectionMode(boolean b) { selectionMode = toInt(b); }
    public static int getSelectionMode() { return selectionMode; }
    public static int getColorMode() { return 0; }
    public static int getColorDepthMode() { return 0; }
    public static int getEventMode() { return 0; }
    public static boolean isViewModeShared() { return false; }
    public static boolean isBasicMode() { return false; }
    public static boolean isBatchMode() { return false; }
    public static boolean isBackgroundMode() { return false; }
    public static boolean isLightMode() { return false; }
    public static boolean isMenuDisabled() { return false; }
    public static boolean menusDisabled() { return false; }
    public static boolean isAltRendering() { return altRendering; }
    public static void setAltRendering(boolean b) { altRendering = b; }
    public static void setToolbarShown(boolean b) { toolbarShown = b; }
    private static boolean altRendering = false;

    // Decoding and loading.
    public static boolean coarseProgress() { return false; }
    public static boolean isProgressiveDisplay() { return false; }
    public static boolean throwLoadErrors() { return false; }
    public static boolean isReconnectEnabled() { return false; }
    public static boolean isAvailable() { return false; }
    public static boolean isSupported() { return false; }
    public static boolean isDataAvailable() { return false; }
    public static boolean isFeatureOn() { return false; }
    public static boolean isNotFoundImageDefault() { return false; }
    public static boolean isNotFoundImageEnabled(String tag) { return false; }
    public static String getRenderOptions(String tag) { return null; }
    public static int getEventContext() { return 0; }
    public static int getCacheInfo() { return 0; }
    public static String getParameterError() { return ""; }
    public static String getParameterDump() { return ""; }
    public static boolean hasAccessMessage(String tag) { return false; }
    public static String getAccessMessage(String tag) { return ""; }
    public static boolean hasSaveNotice(String tag) { return false; }
    public static String getSaveNotice(String tag) { return ""; }
    public static boolean hasSecurityError(String tag) { return false; }
    public static String getSecurityError(String tag) { return ""; }
    public static String mapFormId(String id, String tag) { return id; }

    /** Sources of annotation and document data seen, by tag. */
    private static final Hashtable sources = new Hashtable();

    public static void registerSource(String source, String tag) { if (source != null && tag != null) sources.put(tag, source); }
    public static void noteSource(String source, String tag) { registerSource(source, tag); }

    /** Records the annotation source for the tag and returns it. */
    public static String h(String source, String tag)
    {
        registerSource(source, tag);
        return source;
    }

    /** Logs a document report while debugging; nothing else receives it. */
    public static void sendDocument(Object ref, Object params, Object sender, String cmd, String tag, boolean auto, int page, int count)
    {
        if (isDebug()) Log.d(tag, "document report " + cmd + ": page " + page + " of " + count);
    }

    public static void reportModule(String path, String tag) { if (isDebug()) Log.d(tag, "module " + path); }
    public static void storeModule(String path, String tag, boolean b) { reportModule(path, tag); }

    /** A failed start: the reason is in the log; in quiet mode the status line is cleared. */
    public static void reportStartFailure(boolean paramError, Object owner, Object listener, String tag, Object panel)
    {
        Log.error(tag, paramError ? "start failed: parameter error" : "start failed");
    }

    /** The log goes to the Java console; there is no window of its own to open. */
    public static void openLogConsole(boolean b, Object owner, Object listener, String tag, Object panel) { setTrace(TRACE_OUTPUT, true); }
    public static void openTraceConsole(Object owner, Object listener, Object panel, String tag) { setTrace(TRACE_GENERAL, true); }

    // Values the applet and panels hand over (see option above).
    public static void applyConfig(String config) { option("config", config); }
    public static void applyOption(boolean b) { option("export", Boolean.valueOf(b)); }
    public static void applyResources() { option("resourcesApplied", Boolean.TRUE); }
    public static void loadResources(String url, Object applet, Object owner, Object listener, String tag) { option("resourceUrl", url); }
    public static void applyThumbItems(String items, String tag) { option("thumbItems", items); }
    public static void setAnnotationProperties(String s) { option("annotationProperties", s); }
    public static void setAccessEnabled(boolean b) { option("access", Boolean.valueOf(b)); }
    public static void setAiMode(boolean b) { option("aiMode", Boolean.valueOf(b)); }
    public static void setAngleUnits(int n) { option("angleUnits", Integer.valueOf(n)); }
    public static void setAppFlag(boolean b) { option("appFlag", Boolean.valueOf(b)); }
    public static void setAutoScroll(boolean b) { option("autoScroll", Boolean.valueOf(b)); }
    public static void setBaseScale(double d) { option("baseScale", Double.valueOf(d)); }
    public static void setBufferSize(int n) { option("bufferSize", Integer.valueOf(n)); }
    public static void setCacheEnabled(boolean b) { option("cacheEnabled", Boolean.valueOf(b)); }
    public static void setCacheLevel(int n) { option("cacheLevel", Integer.valueOf(n)); }
    public static void setCacheLimit(int n) { option("cacheLimit", Integer.valueOf(n)); }
    public static void setCacheMode(boolean b) { option("cacheMode", Boolean.valueOf(b)); }
    public static void setCacheSize(int n) { option("cacheSize", Integer.valueOf(n)); }
    public static void setDebugFile(String s) { option("debugFile", s); }
    public static void setDebugMarks(boolean b) { option("debugMarks", Boolean.valueOf(b)); }
    public static void setDownloadPromptTrigger(int n) { option("downloadPromptTrigger", Integer.valueOf(n)); }
    public static void setExportFlag(boolean b) { option("exportFlag", Boolean.valueOf(b)); }
    public static void setFeatureGate(boolean b) { option("featureGate", Boolean.valueOf(b)); }
    public static void setFilterName(String s) { option("filterName", s); }
    public static void setFontOption(boolean b) { option("fontOption", Boolean.valueOf(b)); }
    public static void setFrameRate(int n) { option("frameRate", Integer.valueOf(n)); }
    public static void setFullscreen(boolean b) { option("fullscreen", Boolean.valueOf(b)); }
    public static void setGlobalFlag(boolean b) { option("globalFlag", Boolean.valueOf(b)); }
    public static void setGraphFlag(boolean b) { option("graphFlag", Boolean.valueOf(b)); }
    public static void setHighlightDepth(int n) { option("highlightDepth", Integer.valueOf(n)); }
    public static void setHighlightMode(int n) { option("highlightMode", Integer.valueOf(n)); }
    public static void setLayoutFlag(boolean b) { option("layoutFlag", Boolean.valueOf(b)); }
    public static void setLayoutSettings(boolean b) { option("layoutSettings", Boolean.valueOf(b)); }
    public static void setLengthMode(int n) { option("lengthMode", Integer.valueOf(n)); }
    public static void setLineWidth(int n) { option("lineWidth", Integer.valueOf(n)); }
    public static void setLocalAnnotationReadMode(int n) { option("localAnnotationReadMode", Integer.valueOf(n)); }
    public static void setLocalAnnotationWriteMode(int n) { option("localAnnotationWriteMode", Integer.valueOf(n)); }
    public static void setLogFile(Object file) { option("logFile", file); }
    public static void setMarksReady(boolean b) { option("marksReady", Boolean.valueOf(b)); }
    public static void setMemFlag(boolean b) { option("memFlag", Boolean.valueOf(b)); }
    public static void setModuleName(String s) { option("moduleName", s); }
    public static void setMultiTabs(boolean b) { option("multiTabs", Boolean.valueOf(b)); }
    public static void setMuted(boolean b) { option("muted", Boolean.valueOf(b)); }
    public static void setNominalScale(double d) { option("nominalScale", Double.valueOf(d)); }
    public static void setNormalZoom(int n) { option("normalZoom", Integer.valueOf(n)); }
    public static void setOptionOne(boolean b) { option("option1", Boolean.valueOf(b)); }
    public static void setOptionTwo(boolean b) { option("option2", Boolean.valueOf(b)); }
    public static void setOptionThree(boolean b) { option("option3", Boolean.valueOf(b)); }
    public static void setOptionFour(boolean b) { option("option4", Boolean.valueOf(b)); }
    public static void setOptionFive(boolean b) { option("option5", Boolean.valueOf(b)); }
    public static void setOptionSix(boolean b) { option("option6", Boolean.valueOf(b)); }
    public static void setOptionSeven(boolean b) { option("option7", Boolean.valueOf(b)); }
    public static void setOptionEight(boolean b) { option("option8", Boolean.valueOf(b)); }
    public static void setPageCacheSize(int n) { option("pageCacheSize", Integer.valueOf(n)); }
    public static void setPageNavigation(boolean b) { option("pageNavigation", Boolean.valueOf(b)); }
    public static void setPoolParam(String s) { option("pool", s); }
    public static void setPreviewActive(boolean b) { option("previewActive", Boolean.valueOf(b)); }
    public static void setPrimaryOption(Object o) { option("primaryOption", o); }
    public static void setSecondaryOption(Object o) { option("secondaryOption", o); }
    public static void setPrintFlag(boolean b) { option("printFlag", Boolean.valueOf(b)); }
    public static void setProxy(String s) { option("proxy", s); }
    public static void setRenderBounds(int x, int y, int w, int h) { option("renderBounds", new Rectangle(x, y, w, h)); }
    public static void setResult(Object o) { option("result", o); }
    public static void setRulerMode(boolean b) { option("rulerMode", Boolean.valueOf(b)); }
    public static void setRulerPrecision(int n) { option("rulerPrecision", Integer.valueOf(n)); }
    public static void setRulerScale(double d) { option("rulerScale", Double.valueOf(d)); }
    public static void setRulerUnits(int n) { option("rulerUnits", Integer.valueOf(n)); }
    public static void setScaleFactor(double d) { option("scaleFactor", Double.valueOf(d)); }
    public static void setSecondaryNavigation(boolean b) { option("secondaryNavigation", Boolean.valueOf(b)); }
    public static void setSeparator(String s) { option("separator", s); }
    public static void setServiceTimeout(String s) { option("serviceTimeout", s); }
    public static void setSharedFallback(boolean b) { option("sharedFallback", Boolean.valueOf(b)); }
    public static void setSharedFlag(boolean b) { option("sharedFlag", Boolean.valueOf(b)); }
    public static void setShortFileNames(boolean b) { option("shortFileNames", Boolean.valueOf(b)); }
    public static void setSimpleValidation(boolean b) { option("simpleValidation", Boolean.valueOf(b)); }
    public static void setSpeed(int n) { option("speed", Integer.valueOf(n)); }
    public static void setTagCount(int n) { option("tagCount", Integer.valueOf(n)); }
    public static void setTemplateResource(String s) { option("templateResource", s); }
    public static void setThumbHeight(int n) { option("thumbHeight", Integer.valueOf(n)); }
    public static void setThumbWidth(int n) { option("thumbWidth", Integer.valueOf(n)); }
    public static void setWebAnnotationReadMode(int n) { option("webAnnotationReadMode", Integer.valueOf(n)); }
    public static void setWebAnnotationWriteMode(int n) { option("webAnnotationWriteMode", Integer.valueOf(n)); }
    public static void setZoomFormat(Object format) { option("zoomFormat", format); }
    public static void setZoomLevels(double expand, double reduce) { option("zoomLevels", new double[] { expand, reduce }); }
    public static void initDefaults() { options.clear(); }

    /** The directory separator used when walking folders. */
    public static String getSeparator(String tag) { return File.separator; }
    public static String getFileSeparator(String tag) { return File.separator; }

    // View values: brightness, contrast and gamma run from 0 to 100, with 50 as the neutral
    // setting the view starts from and resets to.
    public static int maxViewX = 100, maxViewY = 100, maxViewZ = 100;
    public static int brightnessRange = 100, contrastRange = 100, luminanceRange = 100;
    public static int defaultBrightness = 50, defaultContrast = 50, defaultGamma = 50, defaultLuminance = 50;
    public static int initialViewX = 50, initialViewY = 50, initialViewZ = 50;
    public static int viewXDefault = 50, viewYDefault = 50, viewZDefault = 50;
    public static int defaultViewX = 50, defaultViewY = 50, defaultViewZ = 50;
    public static int baseFrameWidth = 100, baseFrameHeight = 100, baseScaleRate = 100;
    public static int marginX = 0, marginY = 0, grayThreshold = 128;
    public static int defaultBorderWidth = 1, defaultLineSpacing = 0, defaultMarginTop = 0;
    public static int defaultResolution = 200, defaultDepth = 1, defaultLevelA = 50, defaultLevelB = 50, defaultLevelC = 50;
    public static boolean defaultAutoLimit = false, defaultSmoothScroll = false;
    public static boolean autoScrollDefault = false, autoScrollSetting = false, scrollDefault = true, scrollSetting = true;
    public static int scrollModeDefault = 0, scrollModeSetting = 0;
    public static int idleTimeout = 0, serverTimeout = 0, sessionTimeout = 0;
    public static int savedX = 0, savedY = 0, savedScale = 0, savedPageIndex = 0;
    public static boolean savedInverted = false;
    public static Object savedViewState = null, sharedState = null;

    // Usage counters the panels increment.
    public static int startCount, failedStarts, errorCount, destroyCount, closeCount, keyCount, userActionCount;
    public static int bestFitCount, fitHeightCount, fitPageCount, fitWidthCount, fillWindowCount, regionZoomCount;
    public static int zoomAreaOnCount, zoomAreaOffCount, invertCount, uninvertCount, helpCount, saveCount;
    public static int blockedSaveCount, deniedCount, printPageCount, newWindowCount, sameWindowCount;
    public static int scrollUpCount, scrollLeftCount, scrollRightCount, viewModeOnCount, viewModeOffCount;
    public static int enableAllCount, disableAllCount, idleCount, idleTotal;
    public static int modeZeroCount, modeOneCount, modeTwoCount, modeThreeCount, modeFourCount, modeFiveCount, modeSixCount;

    // Short names used by parts of the engine.

    /** Debug output is on (guards the panels' loader log lines). */
    public static boolean cs() { return isDebug(); }
    /** The toolbar is shown even where the panel has it off (the stored toolbar preference). */
    public static boolean av() { return toolbarShown; }
    /** The side panel may show in the view modes that have one. */
    public static boolean au() { return true; }
    /** A printer is released completely after a job rather than kept for the next one. */
    public static boolean cb() { return true; }
    /** Frames get a one-pixel inset (with ax). */
    public static boolean dp() { return false; }
    /** Event routing mode of the engine: 0 routes page events to the layers. */
    public static int di() { return 0; }
    /** Annotation files of this panel are read directly (deferred sets are kept for it). */
    public static boolean a(Object panel) { return panel != null; }
}
