package ji.document;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import ji.adjustment.Adjustable;
import ji.awt.NamedThread;
import ji.ext.jiQuickStart;
import app.graphic.DocumentListener;
import ji.io.Log;
import ji.util.CacheBuffer;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.PageEvent;
import ji.v1event.CommandListener;
import ji.v1event.ProgressListener;
import ji.v1event.BorderListener;
import ji.v1event.ScrollListener;
import ji.v1event.ImageStateListener;
import ji.v1event.PageListener;
import ji.v1event.ColorListener;
import ji.v1event.LoadListener;
import ji.v1event.ClosingListener;
import ji.v1event.ModeListener;
import ji.v1event.ActionHandler;

/**
 * Viewer panel that receives events from many sources. Its background work runs in the inner
 * Runnables below, which reach panel state only through static accessors that take the panel.
 */
public class DocumentViewer extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener,
        ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener,
        Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {

    public static boolean verbose = false;
    private boolean active = true;

    private DocumentModel controller = null;
    private MenuFactory toolbarPanel = null;
    protected DocumentPanel2 renderer = null;

    private String documentPath = null;
    private String documentTitle = null;
    // looked up by name
    private String m = null;
    private boolean loaded = false;

    private boolean showToolbar = true;
    private boolean zoomEnabled = true;
    private boolean zoomEnabled2 = true;
    private boolean showStatusBar = true;
    private boolean showPageControls = true;
    private boolean showScrollBars = true;
    private boolean showAnnotations = true;

    private long lastClickTime = 0L;
    private long lastMoveTime = 0L;
    private NamedThread overlay = null;
    private boolean busy = false;

    private boolean stopping = false;
    private boolean closing = false;
    private boolean closing2 = false;
    private boolean paused = false;
    private boolean closing3 = false;
    private int rotation = 0;

    private boolean dirtyLayout = false;
    private boolean repaintOnResize = true;
    private boolean canRedo = true;
    private boolean annotationMode = true;
    private boolean allowCut = true;

    private boolean dirty = false;
    private boolean displayName = false;
    private boolean antialias4 = true;

    private String pendingTarget = null;
    private CacheBuffer textBuffer = new CacheBuffer();
    private boolean awaitingReply = false;

    private boolean toolbarEnabled = true;
    private boolean wholeWord = false;
    private boolean modified = false;
    private boolean dirtyFlag2 = false;
    private boolean disposed = false;

    private Thread backgroundThread = null;
    private String statusText = null;
    private static boolean staticInitDone = false;
    private boolean autoSaveOnClose = true;
    private boolean[] pageFlags = null;
    /**
     * Static, so one value is shared by every viewer in the JVM. QuickStartThread sets it while it
     * runs and returns at once if it is already true, so only one quick start attempt goes ahead
     * at a time; its finally block clears it again.
     */
    static boolean globalDebug = false;

    /**
     * Pings the keep-alive target on a fixed countdown until the target becomes null or is not a
     * valid URL.
     */
    class KeepAliveRunnable implements Runnable {

        private final DocumentViewer panel;

        KeepAliveRunnable() {
            panel = DocumentViewer.this;
        }

        public void run() {
            try {
                int i = 250;
                // Countdown in milliseconds, lowered by 250 after each sleep. With a delay of 1000
                // the first ping goes out after four sleeps; a delay of zero or less pings after
                // every 250 ms sleep.
                int loops = DocumentViewer.keepAliveDelay(panel);
                do {
                    // A null keep-alive target ends the thread; a blank one keeps it sleeping
                    // without pinging.
                    if (DocumentViewer.keepAliveUrl(panel) == null) {
                        break;
                    }
                    AppUtil.sleep(i, 2006, DocumentViewer.getMzName(panel));
                    loops -= i;
                    if (loops <= 0 && !AppUtil.isBlank(DocumentViewer.keepAliveUrl(panel))) {
                        // Reload the countdown before pinging so a slow or failing ping does not
                        // shorten the next interval.
                        loops = DocumentViewer.keepAliveDelay(panel);
                        // The marker may appear anywhere in the target. Everything after its 11
                        // characters goes out as a type 41 page message instead of a network
                        // request, e.g. "javascript:ping()" sends "ping()".
                        int js = DocumentViewer.keepAliveUrl(panel).indexOf("javascript:");
                        if (js >= 0) {
                            try {
                                String s1 = DocumentViewer.keepAliveUrl(panel).substring(js + 11);
                                panel.buildPageMessage(this, 41, s1, panel.getPageNumber(), panel.getPageCount(), 0, 0);
                            } catch (Exception exception) {
                                Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel)))).append(": *** keepAlive Error with ").append(DocumentViewer.keepAliveUrl(panel)))));
                                exception.printStackTrace();
                            }
                        } else {
                            try {
                                // Relative targets are resolved against the code base. Anything
                                // that does not resolve to a URL stops the thread at the return
                                // below, while exceptions here are only printed and the loop
                                // carries on.
                                Object r = AppUtil.resolveUrl(Environment.getCodeBase(), DocumentViewer.keepAliveUrl(panel), DocumentViewer.getMzName(panel));
                                if (r instanceof URL) {
                                    try {
                                        AppUtil.readResponse(AppUtil.openConnection((URL) r, false, DocumentViewer.getMzName(panel)), null, -1, r.toString(), null, this, DocumentViewer.getMzName(panel));
                                    } catch (Exception exception1) {
                                        Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel)))).append(": *** keepAlive Error with ").append(DocumentViewer.keepAliveUrl(panel)))));
                                        exception1.printStackTrace();
                                    }
                                } else {
                                    Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel)))).append(": *** keepAlive not a valid URL! (").append(DocumentViewer.keepAliveUrl(panel)).append(")"))));
                                    return;
                                }
                            } catch (Exception exception2) {
                                exception2.printStackTrace();
                            }
                        }
                    }
                } while (true);
            } catch (Exception e) {
            } finally {
                // Runs on every exit, including the invalid-URL return and a null target, so the
                // panel never keeps a reference to a finished keep-alive thread.
                DocumentViewer.setKeepAliveThread(panel, null);
            }
        }
    }

    /**
     * Asks for a new foreground color and applies it, notifying the color dialog if one is
     * present.
     */
    class ForegroundColorTask implements Runnable {

        DocumentViewer parentFrame;
        private final DocumentViewer panel;

        public ForegroundColorTask(DocumentViewer owner) {
            panel = DocumentViewer.this;
            parentFrame = null;
            parentFrame = owner;
        }

        public void run() {
            try {
                // A null color means no choice was made, and the panel is left unchanged.
                Color c = AppUtil.chooseColor(String.valueOf(String.valueOf(DocumentViewer.resourceString(panel, 168))).concat("..."), parentFrame, parentFrame, panel.getForegroundColor(), false, false, false, false, DocumentViewer.getMzName(panel));
                if (c != null) {
                    panel.setForegroundColor(c);
                    // Listeners are told only while a color dialog exists and the panel has not
                    // been terminated.
                    if (DocumentViewer.colorDialog(panel) != null && !DocumentViewer.isTerminated(panel)) {
                        DocumentViewer.colorDialog(panel).fireForegroundChanged(c, this);
                    }
                }
            } catch (Exception ex) {
            } finally {
                // Drops the owner reference once the dialog is done, whatever the outcome.
                parentFrame = null;
            }
        }
    }

    /**
     * Asks for a new background color and applies it, notifying the color dialog if one is
     * present.
     */
    class BackgroundColorTask implements Runnable {

        DocumentViewer parentFrame;
        private final DocumentViewer panel;

        public BackgroundColorTask(DocumentViewer owner) {
            panel = DocumentViewer.this;
            parentFrame = null;
            parentFrame = owner;
        }

        public void run() {
            try {
                Color c = AppUtil.chooseColor(String.valueOf(String.valueOf(DocumentViewer.resourceString(panel, 167))).concat("..."), parentFrame, parentFrame, panel.getBackgroundColor(), false, false, false, false, DocumentViewer.getMzName(panel));
                if (c != null) {
                    panel.setBackgroundColor(c);
                    if (DocumentViewer.colorDialog(panel) != null && !DocumentViewer.isTerminated(panel)) {
                        DocumentViewer.colorDialog(panel).fireBackgroundChanged(c, this);
                    }
                }
            } catch (Exception ex) {
            } finally {
                // Drops the owner reference once the dialog is done, whatever the outcome.
                parentFrame = null;
            }
        }
    }

    /**
     * One-shot slide show step: waits one poll interval, then advances a single page.
     */
    class AdvanceTask implements Runnable {

        private final DocumentViewer panel;

        AdvanceTask() {
            panel = DocumentViewer.this;
        }

        public void run() {
            try {
                AppUtil.sleep(DocumentViewer.pollInterval(panel), 2873, DocumentViewer.getMzName(panel));
                // Checked after the sleep, so a slide show stopped during the wait does not
                // advance.
                if (panel.isSlideShowRunning()) {
                    FeatureFlags.mark(196);
                    DocumentViewer.runAutoAdvance(panel);
                    // Moves forward exactly one page per run; the next advance needs a new task.
                    panel.setPage(panel.getPageNumber() + 1);
                }
            } catch (Exception ex) {
            }
        }
    }

    class ClearBusyTask implements Runnable {

        private final DocumentViewer panel;

        public ClearBusyTask() {
            panel = DocumentViewer.this;
        }

        public void run() {
            try {
                AppUtil.sleep(1000, 19, DocumentViewer.getMzName(panel));
            } finally {
                // Clears the panel's task reference after one second, even if the sleep is
                // interrupted by an exception.
                DocumentViewer.resetTask(panel, null);
            }
        }
    }

    class ScriptUpdateHandler implements ActionHandler {

        private final DocumentViewer panel;

        ScriptUpdateHandler() {
            panel = DocumentViewer.this;
        }

        public final String javaScriptUpdate(PageEvent event) {
            if (!DocumentViewer.isClosing(panel)) {
                // Type 21 events and any event that arrives while closing are left unhandled and
                // get null. All other events are marked handled before the panel produces the
                // reply.
                if (event.getType() != 21) {
                    event.setHandled(true);
                    return panel.handleScriptUpdate(event);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Disables the whole panel once the time since the last move reaches the largest configured
     * timeout.
     */
    class TimeoutWatcher implements Runnable {

        private final DocumentViewer panel;

        public TimeoutWatcher() {
            panel = DocumentViewer.this;
        }

        public void run() {
            try {
                do {
                    // The watcher ends once there has been no recorded move, the wake time is
                    // unset, or the panel is stopping. Only these conditions leave the loop.
                    if (DocumentViewer.getLastMoveTime(panel) <= 0 || DocumentViewer.wakeTime(panel) <= 0 || DocumentViewer.isStopping(panel)) {
                        break;
                    }
                    // Take the largest positive timeout of the three, e.g. session 600000, idle
                    // 900000 and server 0 give 900000. If all are zero or less, the stored wake
                    // time stays as it is.
                    long timeout = 0L;
                    if (AppUtil.sessionTimeout > 0) {
                        timeout = AppUtil.sessionTimeout;
                    }
                    if (AppUtil.idleTimeout > 0 && AppUtil.idleTimeout > timeout) {
                        timeout = AppUtil.idleTimeout;
                    }
                    if (AppUtil.serverTimeout > 0 && AppUtil.serverTimeout > timeout) {
                        timeout = AppUtil.serverTimeout;
                    }
                    // Move the wake time only when it differs, so each new move pushes the
                    // deadline out to the last move plus the timeout.
                    if (timeout > 0 && DocumentViewer.wakeTime(panel) != timeout + DocumentViewer.getLastMoveTime(panel)) {
                        DocumentViewer.setWakeTime(panel, timeout + DocumentViewer.getLastMoveTime(panel));
                    }
                    if (System.currentTimeMillis() >= DocumentViewer.wakeTime(panel)) {
                        // Read before the panel is switched off, and reported in the timeout
                        // message below.
                        int pageNumber = panel.getPageNumber();
                        int pageCount = panel.getPageCount();
                        // Same call the window close adapter makes when its window is closed.
                        panel.setNewWindow(false, -1);
                        DocumentViewer.updateVisibility(panel, true);
                        DocumentViewer.setEnabledFlag(panel, false);
                        panel.setControlsEnabled(false);
                        DocumentViewer.setItemActive(panel, "file", false, DocumentViewer.buttonArray(panel));
                        DocumentViewer.setItemActive(panel, "view", false, DocumentViewer.buttonArray(panel));
                        DocumentViewer.setItemActive(panel, "image", false, DocumentViewer.buttonArray(panel));
                        DocumentViewer.setItemActive(panel, "file", false, DocumentViewer.buttonArray(panel));
                        DocumentViewer.setItemActive(panel, "adjust", false, DocumentViewer.buttonArray(panel));
                        DocumentViewer.setItemActive(panel, "page", false, DocumentViewer.buttonArray(panel));
                        DocumentViewer.setItemActive(panel, "selection", false, DocumentViewer.buttonArray(panel));
                        DocumentViewer.setItemActive(panel, "clipboard", false, DocumentViewer.buttonArray(panel));
                        DocumentViewer.setItemActive(panel, "colorSep", false, DocumentViewer.buttonArray(panel));
                        DocumentViewer.setItemActive(panel, "preference", false, DocumentViewer.buttonArray(panel));
                        DocumentViewer.setItemActive(panel, "acmcache", false, DocumentViewer.buttonArray(panel));
                        DocumentViewer.setItemActive(panel, "help", false, DocumentViewer.buttonArray(panel));
                        panel.setEnabled(false);
                        if (panel.renderer != null) {
                            DocumentViewer.m(panel, false);
                        }
                        panel.showStatus(DocumentViewer.resourceString(panel, 149));
                        panel.buildPageMessage(this, 10, "timeout", pageNumber, pageCount, 0, 0);
                        panel.repaint();
                        // Skips the one-second sleep, so the break conditions are checked again at
                        // once.
                        continue;
                    }
                    AppUtil.sleep(1000, 18, DocumentViewer.getMzName(panel));
                } while (true);
            } finally {
                // Clears the panel's task reference however the loop ends, including on an
                // exception.
                DocumentViewer.clearTask(panel, null);
            }
        }
    }

    /**
     * Single attempt to start quick start, with each branch reporting or logging why it stopped.
     */
    private class QuickStartThread implements Runnable {

        boolean autoStart;
        private final DocumentViewer panel;

        public QuickStartThread(boolean autoStart) {
            panel = DocumentViewer.this;
            this.autoStart = autoStart;
        }

        public void run() {
            if (DocumentViewer.globalDebug) {
                if (FeatureFlags.isEnabled(105)) {
                    Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel))).concat(": QuickStart Document: Not starting thread. There is one already running."));
                }
                return;
            }
            // Check and set are two separate steps on a static field shared by all viewers.
            DocumentViewer.globalDebug = true;
            // step number, reported when the start fails
            int i = 0;
            try {
                i = 1;
                if (FeatureFlags.isEnabled(105)) {
                    Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel))).concat(": QuickStart Document: Starting thread. started."));
                }
                i = 2;
                DocumentViewer.prepareQuickStart(panel);
                i = 3;
                // Outcomes: no helper (step 16) only logs; helper not linked (steps 14-15) shows a
                // message only on auto start with quick start installed; linked and not blocked
                // goes on to the support check.
                if (DocumentViewer.quickStartHelper(panel) != null) {
                    i = 4;
                    if (DocumentViewer.quickStartHelper(panel).isLinked()) {
                        i = 5;
                        if (!DocumentViewer.quickStartBlocked(panel)) {
                            i = 6;
                            if (FeatureFlags.isEnabled(105)) {
                                Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel)))).append(": QuickStart Document: helper =").append(DocumentViewer.quickStartHelper(panel)))));
                            }
                            i = 7;
                            if (DocumentViewer.quickStartHelper(panel) != null) {
                                i = 8;
                                if (!DocumentViewer.quickStartHelper(panel).isSupported()) {
                                    i = 9;
                                    // An unsupported configuration is shown to the user only on
                                    // auto start outside quiet mode; otherwise it is only logged.
                                    if (autoStart && !panel.isQuietMode()) {
                                        try {
                                            String s1 = DocumentViewer.resourceString(panel, 1138);
                                            AppUtil.showMessage(DocumentViewer.resourceString(panel, 1136), s1, panel, 60, null, null, DocumentViewer.getMzName(panel));
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel))).concat(": QuickStart: not starting quick start, because this browser configuration is not supported"));
                                    }
                                } else {
                                    i = 10;
                                    if (panel.getDisplayState() != 5 && panel.getDisplayState() != 6) {
                                        panel.s();
                                    }
                                    i = 11;
                                    if (FeatureFlags.isEnabled(105)) {
                                        Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel))).concat(": QuickStart Document: starting QS."));
                                    }
                                    i = 12;
                                    // A failed start turns off flag 103 and hides and deactivates
                                    // the quick start item. It then tells the color dialog, if
                                    // any, and disables the helper, so the option is not offered
                                    // again from this panel.
                                    if (!DocumentViewer.quickStartHelper(panel).start(true, jiQuickStart.getStartOptions(DocumentViewer.getMzName(panel)))) {
                                        i = 13;
                                        try {
                                            FeatureFlags.set(103, false);
                                            DocumentViewer.setItemVisible(panel, "quickstart", false, DocumentViewer.buttonArray(panel));
                                            DocumentViewer.setItemActive(panel, "quickstart", false, DocumentViewer.buttonArray(panel));
                                            if (FeatureFlags.isEnabled(105)) {
                                                Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel))).concat(": QuickStart Document: disabled due to error"));
                                            }
                                            if (DocumentViewer.colorDialog(panel) != null) {
                                                DocumentViewer.colorDialog(panel).fireQuickStartChanged(false, this);
                                                // Released only when a color dialog exists, right
                                                // after it has been told quick start is off.
                                                DocumentViewer.releaseQuickStart(panel);
                                            }
                                            if (DocumentViewer.quickStartHelper(panel) != null) {
                                                DocumentViewer.quickStartHelper(panel).disable(DocumentViewer.getMzName(panel));
                                            }
                                        } catch (Exception e) {
                                            Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel))).concat(": Quick Start failure *1..."));
                                            e.printStackTrace();
                                        }
                                        // The long explanation is built only when it will be
                                        // shown: not silent, quick start not installed, and not
                                        // quiet.
                                        if (!AppUtil.isSilentMode() && !jiQuickStart.isInstalled() && !panel.isQuietMode()) {
                                            String s1 = String.valueOf(DocumentViewer.resourceString(panel, 1135)).concat("\n ")
                                                    .concat(String.valueOf(DocumentViewer.resourceString(panel, 1145))).concat("\n")
                                                    .concat(String.valueOf(DocumentViewer.resourceString(panel, 1146))).concat("\n")
                                                    .concat(String.valueOf(DocumentViewer.resourceString(panel, 1147))).concat("\n")
                                                    .concat(String.valueOf(DocumentViewer.resourceString(panel, 1148))).concat("\n")
                                                    .concat(String.valueOf(DocumentViewer.resourceString(panel, 1149))).concat("\n")
                                                    .concat(String.valueOf(DocumentViewer.resourceString(panel, 1150)));
                                            try {
                                                AppUtil.showMessage(DocumentViewer.resourceString(panel, 1136), s1, panel, 300, null, null, DocumentViewer.getMzName(panel));
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        i = 14;
                        if (FeatureFlags.isEnabled(105)) {
                            Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel))).concat(": QuickStart Document: Couldn't start quick start because we are not linked to the DLL"));
                        }
                        i = 15;
                        if (autoStart && jiQuickStart.isInstalled()) {
                            String s1 = String.valueOf(String.valueOf(DocumentViewer.resourceString(panel, 1135))).concat(" #1");
                            if (!panel.isQuietMode()) {
                                try {
                                    AppUtil.showMessage(DocumentViewer.resourceString(panel, 1136), s1, panel, 10, null, null, DocumentViewer.getMzName(panel));
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } else {
                    i = 16;
                    if (FeatureFlags.isEnabled(105)) {
                        Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel))).concat(": QuickStart Document: Couldn't start quick start, unable to retrieve helper object"));
                    }
                }
                i = 17;
                if (FeatureFlags.isEnabled(105)) {
                    Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel))).concat(": QuickStart Document: Starting thread. stopped."));
                }
            } catch (Exception e) {
                Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel)))).append(": Quick Start failure (step ").append(i).append(")..."))));
                e.printStackTrace();
            } finally {
                // Cleared even when a step throws, so a later attempt is not blocked.
                DocumentViewer.globalDebug = false;
            }
        }
    }

    class WindowCloseAdapter extends WindowAdapter {

        private final DocumentViewer panel;

        WindowCloseAdapter() {
            panel = DocumentViewer.this;
        }

        public void windowClosing(WindowEvent windowevent) {
            try {
                // Exceptions are swallowed so closing the window is never interrupted by the
                // panel.
                panel.setNewWindow(false, -1);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Loads annotations off the calling thread, using the source, reload flag and index given at
     * construction.
     */
    class AnnotationLoader implements Runnable {

        Object annotationSource;
        boolean reload;
        int annotationIndex;
        private final DocumentViewer panel;

        public AnnotationLoader(Object obj, boolean flag, int i) {
            panel = DocumentViewer.this;
            annotationSource = null;
            reload = false;
            annotationIndex = 0;
            annotationSource = obj;
            reload = flag;
            annotationIndex = i;
        }

        public void run() {
            try {
                // Logging happens in debug mode or when flag 89 is on.
                if (AppUtil.isDebug() || FeatureFlags.isEnabled(89)) {
                    Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel))).concat(": Loading annotations in thread..."));
                }
                DocumentViewer.loadAnnotations(panel, annotationSource, reload, annotationIndex);
                if (AppUtil.isDebug() || FeatureFlags.isEnabled(89)) {
                    Log.d(DocumentViewer.getMzName(panel), String.valueOf(String.valueOf(DocumentViewer.isAwaitingReply(panel))).concat(": Loaded annotations in thread."));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // After a failed load, both flags are still set to true.
                DocumentViewer.setAnnotsUpdated(panel, true);
                DocumentViewer.setAllEnabledFlag(panel, true);
            } finally {
                // Runs on success and failure alike: the source is released and the pending
                // annotations and loader references are cleared.
                annotationSource = null;
                DocumentViewer.setPendingAnnotations(panel, null);
                DocumentViewer.clearLoader(panel, null);
            }
        }

        public final void annotationsReady() {
        }
    }

}
