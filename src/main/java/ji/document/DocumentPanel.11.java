package ji.document;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;

import ji.adjustment.Adjustable;
import ji.awt.NamedThread;
import ji.ext.jiQuickStart;
import ji.font.FontFactory;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.graphic.ProgressDialog;
import ji.io.ByteSink;
import ji.io.DocumentReader;
import ji.io.FileHandler;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.ComponentBase;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

/**
 * Panel that hosts the document view and its menus, and drives start, stop and teardown of the
 * surrounding applet or frame.
 */
public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {

    public static boolean verbose = false;
    private boolean active = true;
    private DocumentModel model = null;
    private MenuFactory menuFactory = null;
    protected DocumentPanel2 view = null;
    private boolean resourceLoadEnabled = true;
    private boolean loading = false;
    private boolean loaded = false;
    private boolean w = false;
    private ColorSelectionListener colorListener = null;
    private boolean modified = false;
    private boolean toolbarVisible = true;
    private boolean statusBarVisible = true;
    private boolean scrollBarsVisible = true;
    private boolean menuVisible = true;
    private boolean popupEnabled = true;
    private boolean printEnabled = true;
    private boolean saveEnabled = true;
    private long startTime = 0;
    private long lastTime = 0;
    private NamedThread loaderThread = null;
    private boolean busy = false;
    private boolean cancelled = false;
    private boolean waiting = false;
    private int retryCount = 0;
    private boolean zoomEnabled = true;
    private boolean rotateEnabled = true;
    private boolean annotateEnabled = true;
    private boolean navigateEnabled = true;
    private boolean searchEnabled = true;
    private boolean copyEnabled = true;
    private boolean helpEnabled = true;
    private boolean keysEnabled = true;
    private boolean mouseEnabled = true;
    private boolean fullScreen = false;
    private boolean borderVisible = true;
    private boolean autoFit = true;
    private boolean nested = false;
    private boolean commandsPending = false;
    private CacheBuffer commandQueue = new CacheBuffer();
    private boolean initialized = false;
    private DocumentListener progress = null;
    private boolean dirty = false;
    private boolean firstStart = true;
    private boolean watchdogEnabled = false;
    private boolean destroying = false;
    private CommandProcessor commandProcessor = null;
    private DocPopupMenu depthMenu = null;
    private DocPopupMenu resolutionMenu = null;
    private DocPopupMenu enhanceMenu = null;
    private DocPopupMenu linkMenu = null;
    private DocPopupMenu printMenu = null;
    private DocPopupMenu mainMenu = null;
    private DocPopupMenu bottomPanel = null;
    /**
     * These flags track whether each menu is currently a child of this panel, so add and remove
     * each happen once.
     */
    private boolean mainMenuAdded = false;
    private boolean printMenuAdded = false;
    private boolean depthMenuAdded = false;
    private boolean resolutionMenuAdded = false;
    private boolean enhanceMenuAdded = false;
    private boolean linkMenuAdded = false;
    private boolean bottomPanelAdded = false;
    private boolean menuEnabled = true;
    private MenuBar menuBar = null;
    private boolean useMenuBar = false;
    private boolean menusBuilt = false;
    private boolean showMenus = true;
    private Frame frame = null;
    private Applet applet = null;
    private boolean printing = false;
    private boolean saving = false;
    private CacheBuffer watchdogSignal = null;
    private boolean closeBusy = false;
    private NamedThread watchdogThread = null;
    private boolean menuBarInstalled = false;
    private boolean resourcesPending = false;
    private int fontSize = 12;
    private int fontStyle = 0;
    private boolean keepAliveActive = false;
    /**
     * Static fields are shared by every DocumentPanel in the JVM.
     */
    private static String actionResult = null;
    private static int pendingAction = 0;
    private static int instanceCount = 0;
    private boolean started = false;
    private boolean watchdogStarted = false;
    private boolean stayDestroying = false;
    private boolean destroyed = false;
    private String title = null;
    private boolean ownsFrame = false;
    private boolean standalone = false;
    private static boolean shuttingDown = false;
    private NamedThread saveThread = null;
    private FileHandler fileHandler = null;
    private NamedThread pendingThread = null;
    private String documentPath = null;
    private jiQuickStart quickStart = null;
    private boolean quickStartUsed = false;
    private String codeBase = null;
    private String docBase = null;
    private static String statusLabel = null;
    private String language = null;
    private boolean showProgress = true;
    private boolean showErrors = true;
    private boolean quickStartPending = false;
    private boolean smoothScaling = true;
    private boolean readOnly = false;
    private boolean viewRefreshed = false;
    private boolean antiAlias = true;
    private boolean showTips = true;
    private boolean debugOverlay = false;
    private boolean highContrast = false;
    private String instanceName = null;
    private boolean appletStopped = false;
    private boolean burnOnStart = true;
    boolean closing = false;
    private Dimension lastSize = new Dimension(0, 0);

    /**
     * On release, detaches the panel's click listener before the base class releases its own
     * resources.
     */
    class MouseListenerReleaser extends ComponentBase {

        private DocumentPanel panel;

        public void releaseResources() {
            removeMouseListener(DocumentPanel.getClickListener(this.panel));
            super.releaseResources();
        }
    }

    // Runs the pending action on a worker thread.
    class ReadyTask implements Runnable {

        private final DocumentPanel panel;

        /**
         * Captures the enclosing panel when the task is created.
         */
        public ReadyTask() {
            panel = DocumentPanel.this;
        }

        public void run() {
            panel.dispatchAction(DocumentPanel.getDefaultDelay(), this);
        }
    }

    public final boolean isStarted() {
        return this.started;
    }

    /**
     * With worker threads enabled the action runs asynchronously and the caller returns at once.
     * Without them it runs on the calling thread. Any failure while starting the thread is
     * swallowed and leaves actionResult unchanged.
     */
    private final void runOnWorker(int action) {
        try {
            if (AppUtil.useWorkerThreads()) {
                // pendingAction is static, so it is shared by every panel instance.
                pendingAction = action;
                NamedThread thread = new NamedThread(this.instanceName, new ReadyTask());
                AppUtil.registerThread(thread);
                thread.start();
                AppUtil.trackThread(thread, this.instanceName);
            } else {
                this.dispatchAction(action, this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the outcome in the static actionResult, which is shared by all panels. An exception
     * replaces the result with its text. Unknown action codes leave the previous result in place.
     */
    private final void dispatchAction(int i, Object obj) {
        try {
            switch (i) {
                case 1:
                    // Case 1 passes the caller's object through. Cases 2 and 3 use documentPath,
                    // which must be set beforehand.
                    actionResult = this.fileHandler.openDocument(obj, this, false, null, true);
                    break;
                case 2:
                    actionResult = this.fileHandler.openPath(this.documentPath, this);
                    break;
                case 3:
                    actionResult = this.fileHandler.processPath(this.documentPath, this);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            actionResult = String.valueOf(ex);
        }
    }

    /**
     * Each menu is added in its own try, so a failure on one does not stop the rest. The matching
     * added flag keeps a menu from being added twice.
     */
    private void addComponents() {
        try {
            if (this.useMenuBar) {
                if (this.menuBar != null) {
                    // The frame is looked up at call time. If no enclosing frame is found, the
                    // menu bar is not installed and menuBarInstalled stays false.
                    this.frame = AppUtil.getFrame((Component) this);
                    if (this.frame != null) {
                        this.frame.setMenuBar(this.menuBar);
                        this.menuBarInstalled = true;
                    }
                }
            } else if (!this.mainMenuAdded && this.mainMenu != null) {
                this.add(this.mainMenu);
                this.mainMenuAdded = true;
            }
        } catch (Exception ex) {
        }
        try {
            if (!this.printMenuAdded && this.printMenu != null) {
                this.add(this.printMenu);
                this.printMenuAdded = true;
            }
        } catch (Exception ex) {
        }
        try {
            if (!this.depthMenuAdded && this.depthMenu != null) {
                this.add(this.depthMenu);
                this.depthMenuAdded = true;
            }
        } catch (Exception ex) {
        }
        try {
            if (!this.resolutionMenuAdded && this.resolutionMenu != null) {
                this.add(this.resolutionMenu);
                this.resolutionMenuAdded = true;
            }
        } catch (Exception ex) {
        }
        try {
            if (!this.enhanceMenuAdded && this.enhanceMenu != null) {
                this.add(this.enhanceMenu);
                this.enhanceMenuAdded = true;
            }
        } catch (Exception ex) {
        }
        try {
            if (!this.bottomPanelAdded && this.bottomPanel != null) {
                this.add(this.bottomPanel);
                this.bottomPanelAdded = true;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Undoes addComponents. The main menu or menu bar is handled here, and the other menus by the
     * helpers below.
     */
    private void removeComponents() {
        try {
            if (this.useMenuBar) {
                if (this.menuBar != null) {
                    this.frame = AppUtil.getFrame((Component) this);
                    if (this.frame != null) {
                        this.frame.setMenuBar((MenuBar) null);
                        this.menuBarInstalled = false;
                    }
                }
            } else if (this.mainMenuAdded) {
                if (this.mainMenu != null) {
                    this.remove(this.mainMenu);
                }
                // The flag is cleared even when the menu is null, so a later addComponents can add
                // it again.
                this.mainMenuAdded = false;
            }
        } catch (Exception ex) {
        }
        this.rebuildPrintMenu();
        this.rebuildDepthMenu();
        this.rebuildResolutionMenu();
        this.rebuildEnhanceMenu();
        this.rebuildLinkMenu();
        this.removeBottomPanel();
    }

    /**
     * Only removes the menu and clears its flag. It is not added back here.
     */
    private final void rebuildPrintMenu() {
        try {
            if (this.printMenuAdded) {
                if (this.printMenu != null) {
                    this.remove(this.printMenu);
                }
                this.printMenuAdded = false;
            }
        } catch (Exception ex) {
        }
    }

    private final void rebuildDepthMenu() {
        try {
            if (this.depthMenuAdded) {
                if (this.depthMenu != null) {
                    this.remove(this.depthMenu);
                }
                this.depthMenuAdded = false;
            }
        } catch (Exception ex) {
        }
    }

    private final void rebuildResolutionMenu() {
        try {
            if (this.resolutionMenuAdded) {
                if (this.resolutionMenu != null) {
                    this.remove(this.resolutionMenu);
                }
                this.resolutionMenuAdded = false;
            }
        } catch (Exception ex) {
        }
    }

    private final void rebuildEnhanceMenu() {
        try {
            if (this.enhanceMenuAdded) {
                if (this.enhanceMenu != null) {
                    this.remove(this.enhanceMenu);
                }
                this.enhanceMenuAdded = false;
            }
        } catch (Exception ex) {
        }
    }

    private final void rebuildLinkMenu() {
        try {
            if (this.linkMenuAdded) {
                if (this.linkMenu != null) {
                    this.remove(this.linkMenu);
                }
                this.linkMenuAdded = false;
            }
        } catch (Exception ex) {
        }
    }

    private final void removeBottomPanel() {
        try {
            if (this.bottomPanelAdded) {
                if (this.bottomPanel != null) {
                    this.remove(this.bottomPanel);
                }
                this.bottomPanelAdded = false;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing unless the watchdog is enabled and worker threads are in use. The signal buffer
     * is created once and reused across starts.
     */
    public void startWatchdog() {
        if (this.watchdogEnabled) {
            try {
                if (AppUtil.useWorkerThreads()) {
                    this.watchdogThread = new NamedThread(this.instanceName, new CloseTask());
                    if (this.watchdogSignal == null) {
                        this.watchdogSignal = new CacheBuffer();
                    }
                    // The signal is posted before the thread starts, so it is already waiting when
                    // the thread first reads the buffer.
                    this.watchdogSignal.post(1);
                    this.watchdogThread.start();
                }
            } catch (Exception e) {
                AppUtil.logError(e);
                // The error is always logged. The stack trace is printed only in debug mode.
                if (AppUtil.isDebugging()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopApplet() {
        try {
            try {
                AppUtil.stopInProgress = true;
                if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                    Log.debug(this.instanceName, String.valueOf(this.nested) + ": Stop1");
                }
                // Keep-alive is stopped and queued commands are discarded first, so none of them
                // run while the panel is being torn down.
                this.stopKeepAlive();
                this.keepAliveActive = false;
                try {
                    this.commandQueue.clear();
                    this.commandsPending = false;
                } catch (Exception ex) {
                }
                AppUtil.checkpoint();
                if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                    Log.debug(this.instanceName, String.valueOf(this.nested) + ": Stop1a");
                }
                if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                    Log.debug(this.instanceName, String.valueOf(this.nested) + ": Stop2");
                }
                AppUtil.checkpoint();
                if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                    Log.debug(this.instanceName, String.valueOf(this.nested) + ": Stop2a");
                }
                AppUtil.setStopping(true);
                if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                    Log.debug(this.instanceName, String.valueOf(this.nested) + ": Stop3");
                }
                if (!AppUtil.isEmbedded(this.instanceName)) {
                }
                this.started = false;
                try {
                    this.view.setWrap(true);
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            } finally {
                try {
                    if (!this.nested) {
                        if (AppUtil.isAutoSave() || AppUtil.isAutoRefresh()) {
                            if (!this.viewRefreshed) {
                                this.refreshView2();
                            }
                        }
                        this.setAnnotsUpdated(false);
                    }
                } catch (Exception ex) {
                    AppUtil.handleException(ex);
                }
            }
            AppUtil.checkpoint();
            if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                Log.debug(this.instanceName, String.valueOf(this.nested) + ": Stop3a");
            }
            // destroyApplet runs after the view refresh, while the view is still present.
            this.destroyApplet();
            if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                Log.debug(this.instanceName, String.valueOf(this.nested) + ": Stop4");
            }
            if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                Log.debug(this.instanceName, String.valueOf(this.nested) + ": Stop5");
            }
            // started is cleared again because destroyApplet runs in between, after the first
            // clear.
            this.started = false;
            AppUtil.checkpoint();
            AppUtil.releaseCaches();
            AppUtil.checkpoint();
            if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                Log.debug(this.instanceName, String.valueOf(this.nested) + ": Stop5a");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.stopMonitor();
            AppUtil.setStopping(false);
            AppUtil.setIdle(true);
            AppUtil.stopInProgress = false;
            if (this.progress != null) {
                if (this.progress instanceof ProgressDialog) {
                    if (FeatureFlags.isSet(124)) {
                        Log.debug(this.instanceName, "closing progress dialog");
                    }
                    ((ProgressDialog) this.progress).hide();
                    ((ProgressDialog) this.progress).release();
                    this.progress = null;
                } else {
                    this.progress = null;
                }
            }
        }
        AppUtil.checkpoint();
        if (AppUtil.traceEnabled || AppUtil.isTracing()) {
            Log.debug(this.instanceName, String.valueOf(this.nested) + ": Stop6");
        }
        // Waits in steps of 10 until closeBusy is cleared. stopApplet does not return while a
        // close is still in progress.
        if (this.closeBusy) {
            while (this.closeBusy) {
                AppUtil.waitFor(10, 0, this.instanceName);
            }
        }
    }

    /**
     * Does work only when loading is enabled and a resume has marked resources pending.
     * applyResources runs only if a startup URL or startup files were actually loaded. If loading
     * throws, resourcesPending stays set and the load is tried again next time.
     */
    private final void loadPendingResources() {
        try {
            if (this.resourceLoadEnabled && this.resourcesPending) {
                boolean loaded = false;
                if (Environment.hasStartupUrl()) {
                    AppUtil.loadResources(Environment.getStartupUrl().toString(), this.applet, this, this, this.instanceName);
                    loaded = true;
                }
                if (Environment.hasStartupFiles()) {
                    Environment.loadStartupFiles(this, this, this.instanceName);
                    loaded = true;
                }
                if (loaded) {
                    AppUtil.applyResources();
                }
                this.resourcesPending = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onAppletStart() {
        try {
            this.appletStopped = true;
            if (this.view != null) {
                this.view.setLocked(this.appletStopped);
            }
            // Annotations are burned before pending resources load, and only while a document is
            // open.
            if (this.isDocumentOpen()) {
                if (this.burnOnStart || AppUtil.isForceBurn()) {
                    this.burnAnnotations(!AppUtil.isActive(this.instanceName), false);
                }
                this.loadPendingResources();
            }
        } catch (Exception e) {
        }
    }

    public final void onAppletResume() {
        try {
            this.appletStopped = false;
            if (this.view != null) {
                this.view.setLocked(this.appletStopped);
            }
            this.viewRefreshed = false;
            // Cleared until markInitialized is called again.
            this.initialized = false;
            // Pending resources are requested only for an open document. They are consumed by
            // loadPendingResources on the next onAppletStart.
            if (this.isDocumentOpen()) {
                this.resourcesPending = true;
            }
        } catch (Exception e) {
        }
    }

    public final void markInitialized() {
        this.initialized = true;
    }

    public final boolean isAppletStopped() {
        return this.appletStopped;
    }

    public final void onAppletStop() {
        try {
            this.appletStopped = true;
            if (this.view != null) {
                this.view.setLocked(this.appletStopped);
            }
            if (AppUtil.traceEnabled) {
                Log.debug(this.instanceName, String.valueOf(this.nested) + ": AppletStopped1");
            }
            if (Environment.isAppletMode() || Environment.isAppletInstance(this.instanceName)) {
                // Resource loading is switched off while scrolling is re-enabled, then switched
                // back on.
                this.resourceLoadEnabled = false;
                if (AppUtil.traceEnabled) {
                    Log.debug(this.instanceName, String.valueOf(this.nested) + ": AppletStopped1e");
                }
                // Scrolling is re-enabled only when at most one panel instance is counted.
                if (instanceCount <= 1) {
                    this.setScrollEnabled(true);
                }
                this.resourceLoadEnabled = true;
            }
        } catch (Exception e) {
        }
        if (AppUtil.traceEnabled) {
            Log.debug(this.instanceName, String.valueOf(this.nested) + ": AppletStopped2");
        }
    }

    private void destroyApplet() {
        // Runs once per panel. The destroyed flag is set at the start of the try, so a second
        // call, including the one from stopApplet, does nothing even if the first attempt threw
        // partway.
        if (!this.destroyed) {
            try {
                if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                    Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy1");
                }
                AppUtil.checkpoint();
                this.destroyed = true;
                shuttingDown = true;
                AppUtil.setDestroying(true);
                this.destroying = true;
                this.setParentPanel((DocumentPanel) null);
                try {
                    this.sendVisibility(true);
                } catch (Exception ex) {
                }
                this.quickStartPending = false;
                jiQuickStart.unregister(this.instanceName);
                if (this.quickStart != null) {
                    this.quickStart.shutdown(true);
                }
                if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                    Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy2");
                }
                AppUtil.checkpoint();
                AppUtil.checkpoint();
                try {
                    try {
                        if ((AppUtil.traceEnabled && this.pendingThread != null) || AppUtil.isTracing()) {
                            Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy2a");
                        }
                        // Blocks until another thread clears pendingThread, polling in steps of
                        // 10. finishLoad only runs after this wait.
                        while (this.pendingThread != null) {
                            AppUtil.waitFor(10, 6, this.instanceName);
                        }
                    } catch (Exception ex) {
                    }
                    AppUtil.checkpoint();
                    if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                        Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy2b");
                    }
                    this.finishLoad();
                } catch (Exception ex) {
                }
                AppUtil.checkpoint();
                // Counts every completed pass through teardown, across all panels.
                ++AppUtil.destroyCount;
                if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                    Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy3");
                }
                try {
                    this.setFitMode(false, -1);
                } catch (Exception ex) {
                }
                if (this.colorListener != null) {
                    this.colorListener.detach();
                    this.colorListener = null;
                }
                AppUtil.checkpoint();
                // Applet mode saves through ByteSink unless feature flag 69 is set.
                if ((Environment.isAppletMode() || Environment.isAppletInstance(this.instanceName)) && !FeatureFlags.isSet(69)) {
                    ByteSink.save(this, this.instanceName, false, this.getClipboard());
                }
                AppUtil.checkpoint();
                if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                    Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy4");
                }
                if (this.watchdogEnabled) {
                    if (this.watchdogThread != null) {
                        if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                            Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy5A");
                        }
                        // The watchdog is told to stop, its queue is emptied, and it is joined
                        // before releaseAppletResources runs. This keeps the watchdog thread from
                        // touching resources while they are being released.
                        if (this.watchdogStarted) {
                            this.watchdogSignal.setRunning(false);
                            this.watchdogSignal.clear();
                            if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                                Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy5B");
                            }
                            try {
                                AppUtil.joinThread(this.watchdogThread, this.instanceName);
                            } catch (InterruptedException ex) {
                            }
                            if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                                Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy5C");
                            }
                        }
                    } else {
                        if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                            Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy6");
                        }
                        this.releaseResources();
                    }
                    if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                        Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy7");
                    }
                    AppUtil.checkpoint();
                    this.releaseAppletResources();
                    AppUtil.checkpoint();
                } else {
                    if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                        Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy8");
                    }
                    // Without the watchdog, an owned frame is detached from this panel, hidden and
                    // disposed. The frame is looked up if it was not cached.
                    if (this.ownsFrame) {
                        if (this.frame == null) {
                            this.frame = AppUtil.getFrame((Component) this);
                        }
                        if (this.frame != null) {
                            this.frame.remove(this);
                            this.refreshView4();
                            this.sendVisibility(true);
                            this.sendText(this.instanceName);
                            this.frame.setVisible(false);
                            try {
                                this.frame.removeNotify();
                                this.frame.dispose();
                            } catch (Exception ex) {
                            }
                        }
                    }
                    // Teardown for an owned frame or standalone run ends the process. The flags
                    // are reset before System.exit because exit does not return normally, so the
                    // finally block below never gets to reset them.
                    if (this.ownsFrame || this.standalone) {
                        AppUtil.setDestroying(false);
                        this.destroying = false;
                        shuttingDown = false;
                        if (AppUtil.noSystemExit) {
                            Log.debug(this.instanceName, String.valueOf(this.nested) + ": System Exit 3");
                        } else {
                            System.exit(0);
                        }
                    }
                }
                // Runs after either branch, unless the process has already exited.
                if (this.commandProcessor != null) {
                    CommandProcessor.drainQueueStatic(this.commandProcessor);
                }
                if (AppUtil.traceEnabled || AppUtil.isTracing()) {
                    Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy9");
                }
                // The reader is closed only for an applet instance that is still active.
                if ((Environment.isAppletMode() || Environment.isAppletInstance(this.instanceName)) && AppUtil.isActive(this.instanceName)) {
                    DocumentReader.getInstance(this, this.instanceName).close();
                }
                if (!this.stayDestroying) {
                    shuttingDown = false;
                }
            } catch (Exception e) {
            } finally {
                // Always resets the static shuttingDown and the destroying flags, whatever
                // stayDestroying says and whether or not the body threw.
                shuttingDown = false;
                AppUtil.setDestroying(false);
                this.destroying = false;
                if (AppUtil.isActive(this.instanceName)) {
                    AppUtil.checkpoint();
                }
            }
        }
        if (AppUtil.traceEnabled || AppUtil.isTracing()) {
            Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy10");
        }
        AppUtil.checkpoint();
        if (AppUtil.traceEnabled || AppUtil.isTracing()) {
            Log.debug(this.instanceName, String.valueOf(this.nested) + ": Destroy11");
        }
    }

    public final void setFrameRate(int n) {
        AppUtil.setFrameRate(n);
    }

    public final void setSpeed(int n) {
        AppUtil.setSpeed(n);
    }

    /**
     * The title is kept even without a view. A view only receives the name if it exists at call
     * time.
     */
    public final void setTitle(String title) {
        try {
            this.title = title;
            if (this.view != null) {
                this.view.setDocumentName(title);
            }
        } catch (Exception ex) {
        }
    }

    public final void setBufferSize(int n) {
        AppUtil.setBufferSize(n);
    }

    public static final void setDelay(long delay) {
        AppUtil.setDelay(delay);
    }

    public static final void setMuted(boolean b) {
        AppUtil.setMuted(b);
    }

    /**
     * Writes a static field, so the label changes for every panel, not only this one.
     */
    public final void setStatusLabel(String label) {
        DocumentPanel.statusLabel = label;
    }

    public final String getStatusLabel() {
        return DocumentPanel.statusLabel;
    }

    /**
     * Sets a global font width used by all panels.
     */
    public static final void setPreferredWidth(int width) {
        FontFactory.preferredWidth = width;
    }

    public static final void setCacheLimit(int size) {
        AppUtil.setCacheLimit(size);
    }

    public static final void setCaching(boolean b) {
        Environment.setCaching(b);
    }

    public final void setRememberPosition(boolean b) {
        Environment.setRememberPosition(b);
    }
}
