package ji.document;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.awt.MenuBar;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationSet;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.encode.EncodingSupport;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import ji.io.ByteSink;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.MenuButton;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

/**
 * Panel that hosts one document view and receives the toolbar, menu, page, scroll, load and
 * closing events for it.
 */
public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {
    public static boolean sharedMode = false;
    private boolean active = true;
    protected ImagePane imagePane = null;
    private boolean initialized = false;
    private boolean toolbarVisible = true;
    private boolean statusVisible = true;
    private boolean menuVisible = true;
    private boolean scrollbarsVisible = true;
    private boolean thumbnailsVisible = true;
    private boolean annotationsVisible = true;
    private boolean borderVisible = true;
    private long lastActionTime = 0L;
    private long lastUpdateTime = 0L;
    private NamedThread workerThread = null;
    private boolean printing = false;
    private boolean loading = false;
    private boolean closing = false;
    private boolean repaintEnabled = true;
    private boolean saveEnabled = true;
    private boolean editEnabled = true;
    private boolean modified = false;
    private boolean displayName = false;
    private boolean confirmClose = true;
    private boolean dialogOpen = false;
    private DocumentPanel parentDocument = null;
    private boolean layoutValid = true;
    private boolean fitOnLoad = false;
    private boolean suspended = false;
    private LoadMonitor monitor = null;
    private DocumentHandler documentHandler = null;
    private boolean pageChanging = false;
    private boolean menuItemsEnabled = true;
    private boolean autoScroll = true;
    private boolean busy = false;
    private int pendingCount = 0;
    private MenuBar menuBar = null;
    private MenuButton menuButton = null;
    private boolean saveAsMode = false;
    private boolean pageReady = false;
    private boolean imageReady = false;
    private boolean textReady = false;
    private String sourcePath = null;
    private CacheBuffer cacheBuffer = null;
    private boolean doNotDeleteAnnotationFile = false;
    private String statusText = null;
    private int currentState = 0;
    private Image pageImage = null;
    private boolean closed = false;
    private static boolean sharedInitialized = false;
    private boolean documentLoaded2 = true;
    private boolean printEnabled = true;
    private boolean[] optionFlags = null;
    private URL sourceUrl = null;
    private ItemMap annotationsHost = null;
    private Object sourceData = null;
    private Object lockB = null;
    private Object cacheObj = null;
    private String pairSeparator = null;
    private String itemSeparator = null;
    private String keySeparator = null;
    private boolean allowAnnots = true;
    private static int instanceCount = 1;
    private String documentName = null;
    private String rotation = null;
    private static String sharedPath = null;
    private String nativeDecoder = null;
    private boolean useNativeDecoder = true;
    private String contextName = null;
    private int selectedPage = -1;
    private boolean autoOpen = true;
    private boolean hasPendingSave = false;
    private boolean offlineMode = false;
    EventHandler eventHandler = null;
    Color[] gradientColors = null;
    private String annotationDefaults;
    private boolean aborted2 = false;
    private boolean encodingDirty = false;
    private boolean printPending = false;
    boolean dirty2 = false;
    private boolean installed = false;
    private AnnotationSet annotationContext = null;
    private String overlayText = null;
    private ButtonConfig[] annotationBarsA = null;
    private ButtonConfig[] buttonsGroupD = null;
    private AnnotationLoader loader = null;
    private NamedThread loaderThread = null;

    public final int getDocumentType() {
        if (hasFlag(22)) {
            String type = getOption(3).toLowerCase();
            if (type.equals("image".toLowerCase())) {
                return 0;
            }
            if (type.equals("text".toLowerCase())) {
                return 1;
            }
            if (type.equals("docimage".toLowerCase())) {
                return 2;
            }
            if (type.equals("doctext".toLowerCase())) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Blocks until the background annotation loader has finished. It returns at once when no
     * loader was started. Interruption and other errors are printed, not rethrown.
     */
    public final void waitForAnnotations() {
        try {
            // The join is skipped on the loader thread itself, because a thread joining itself
            // would block forever.
            if (this.loaderThread != null && !Thread.currentThread().equals(this.loaderThread)) {
                if (AppUtil.isDebug() || FeatureFlags.isSet(89)) {
                    Log.debug(this.contextName, String.valueOf(String.valueOf(this.displayName)).concat(": Waiting for annotations to load..."));
                }
                this.loaderThread.join();
                if (AppUtil.isDebug() || FeatureFlags.isSet(89)) {
                    Log.debug(this.contextName, String.valueOf(String.valueOf(this.displayName)).concat(": Waited for annotations to load."));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signals the loader to finish but does not wait for it. The references are cleared even if
     * onDone throws.
     */
    private final void stopAnnotationLoader() {
        try {
            if (this.loader != null) {
                this.loader.onDone();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.loader = null;
        this.loaderThread = null;
    }

    // Loads on a background thread when flag 91 is set; otherwise loads at once.
    private final boolean loadAnnotations(Object obj, boolean forceReload, int pageIndex) throws Exception {
        // Any earlier loader is signalled before a new one starts, so only the newest loader
        // thread is tracked and waited on.
        if (FeatureFlags.isSet(91)) {
            stopAnnotationLoader();
            this.loader = new AnnotationLoader(obj, forceReload, pageIndex);
            this.loaderThread = new NamedThread(this.contextName, this.loader);
            this.loaderThread.start();
            // The outcome of a background load is not reported here. This false is returned before
            // loading has happened.
            return false;
        }
        return loadAnnotationsNow(obj, forceReload, pageIndex);
    }

    /**
     * Order matters: template values load first, then the secondary source, then the primary
     * annotations. Returns false when opening is aborted. Exceptions set encodingDirty and
     * aborted2 before being rethrown.
     */
    private final boolean loadAnnotationsNow(Object obj, boolean forceReload, int pageIndex) throws Exception {
        long currentTimeMillis = System.currentTimeMillis();
        try {
            // Any cacheObj that is not a URL is treated as a file path string.
            if (this.cacheObj != null) {
                if (this.cacheObj instanceof URL) {
                    loadTemplateValuesFromUrl((URL) this.cacheObj, this.pairSeparator, this.itemSeparator, this.keySeparator);
                } else {
                    loadTemplateValuesFromFile((String) this.cacheObj, this.pairSeparator, this.itemSeparator, this.keySeparator);
                }
            }
            loadSecondaryAnnotations();
            // A preset annotation context takes precedence over every other source.
            if (this.annotationContext != null) {
                this.imagePane.applyPage(this.annotationContext, this.annotationsHost, this.sourceData, false);
            } else if (this.sourceData != null || !FeatureFlags.isSet(50)) {
                // In view mode 1, sourceData is not loaded even when set.
                if (this.sourceData != null && AppUtil.getViewMode(this.offlineMode) != 1) {
                    if (!loadSource(this.sourceData, 0, pageIndex)) {
                        String stringBuffer = new StringBuffer(String.valueOf(String.valueOf(getLocalString(526)))).append("\n").append(getDescription2()).append("\n").append(this.sourceData).append("\n").toString();
                        // When installed, a failed load is thrown to the caller instead of being
                        // shown as a message.
                        if (this.installed) {
                            throw new Exception(stringBuffer);
                        }
                        AppUtil.showMessage(getLocalString(479), stringBuffer, this, 60, null, null, this.contextName);
                        if (this.hasPendingSave) {
                            Environment.clearWaitState();
                            this.hasPendingSave = false;
                        }
                        if (AppUtil.isVerbose()) {
                            Log.error(this.contextName, "------------------Opening document failed (1).");
                        }
                        // Non-strict mode marks the open as aborted but continues and returns
                        // true. Strict mode with flag 60 continues without marking it. Strict mode
                        // without flag 60 aborts and returns false.
                        if (!AppUtil.isStrictMode()) {
                            this.aborted2 = true;
                        } else if (!FeatureFlags.isSet(60)) {
                            this.aborted2 = true;
                            return false;
                        }
                    }
                } else if ((obj instanceof String) || forceReload) {
                    // With flag 11 set and a dialog open, doNotDeleteAnnotationFile and sourceUrl
                    // keep their current values.
                    if (hasFlag(11) && this.dialogOpen) {
                        Log.info(this.contextName, "Displaying error file, save annotation not being cleared");
                    } else {
                        this.doNotDeleteAnnotationFile = false;
                        this.sourceUrl = null;
                    }
                    // When printing is not allowed, existing annotations are disposed and replaced
                    // by an empty set. Failures while doing so are ignored.
                    if (!isPrintAllowed()) {
                        try {
                            AnnotationSet currentAnnotationData = getCurrentAnnotationData();
                            if (currentAnnotationData != null) {
                                currentAnnotationData.dispose();
                            }
                            this.imagePane.applyPage(new AnnotationSet(this.contextName), this.annotationsHost, this.sourceData, false);
                        } catch (Exception e) {
                        }
                        updateAnnotationActions(false);
                    } else {
                        AnnotationSet currentAnnotationData2 = getCurrentAnnotationData();
                        // Existing annotations are reset only when there is no secondary source
                        // and displayName is false.
                        if (currentAnnotationData2 != null && this.lockB == null && !this.displayName) {
                            currentAnnotationData2.reset();
                        }
                        // Without edit permission, a null annotation set is passed on to applyPage
                        // unchanged.
                        if (isEditAllowed() && currentAnnotationData2 == null) {
                            currentAnnotationData2 = new AnnotationSet(this.contextName);
                        }
                        this.imagePane.applyPage(currentAnnotationData2, this.annotationsHost, this.sourceData, false);
                        if (!this.displayName && AppUtil.getViewMode(this.offlineMode) != 1) {
                            // The annotation file sits beside the document under the name given by
                            // withAntExtension. It is loaded only if it exists and documentLoaded2
                            // is true.
                            String withAntExtension = withAntExtension(obj.toString());
                            if (ByteSink.exists(withAntExtension, this.contextName) && this.documentLoaded2 && !loadAnnotationsFromFile(withAntExtension, false, false, getPageNumber(), false)) {
                                AppUtil.showMessage(getLocalString(479), String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(getLocalString(526)))).append("\n").append(getDescription2()).append("\n").append(withAntExtension).append("\n"))), this, 60, null, null, this.contextName);
                                if (this.hasPendingSave) {
                                    Environment.clearWaitState();
                                    this.hasPendingSave = false;
                                }
                                if (AppUtil.isVerbose()) {
                                    Log.error(this.contextName, "------------------Opening document failed (2).");
                                }
                                this.aborted2 = true;
                                return false;
                            }
                        }
                    }
                } else {
                    // The current annotations are replaced by an empty set only when autoOpen is
                    // set and there is no secondary source.
                    if (this.autoOpen && this.lockB == null) {
                        try {
                            AnnotationSet currentAnnotationData3 = getCurrentAnnotationData();
                            if (currentAnnotationData3 != null) {
                                currentAnnotationData3.dispose();
                            }
                            this.imagePane.applyPage(new AnnotationSet(this.contextName), this.annotationsHost, this.sourceData, false);
                        } catch (Exception e2) {
                        }
                    }
                    updateAnnotationActions(false);
                }
            } else {
                Log.debug(this.contextName, String.valueOf(String.valueOf(this.displayName)).concat(": Document failed to open. 'SetAnnotationFile' JS method called but failed - No annotation source has been set."));
                this.aborted2 = true;
                this.encodingDirty = true;
                return false;
            }
            return true;
        } catch (Exception e3) {
            this.encodingDirty = true;
            this.aborted2 = true;
            throw e3;
        } finally {
            // This runs on every exit, including early returns, and logs the elapsed milliseconds
            // only in debug mode with editing allowed.
            if ((AppUtil.isDebug() || FeatureFlags.isSet(89)) && isEditAllowed()) {
                if (this.encodingDirty) {
                    Log.debug(this.contextName, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(this.displayName))).append(": Annotation load failed in ").append(System.currentTimeMillis() - currentTimeMillis).append(" milliseconds"))));
                } else {
                    Log.debug(this.contextName, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(this.displayName))).append(": Annotation load completed in ").append(System.currentTimeMillis() - currentTimeMillis).append(" milliseconds"))));
                }
            }
        }
    }

    /**
     * Loads the secondary source as type 2 with no page index (-1). Returns false when there is no
     * source. On failure it throws if installed, otherwise it shows a message and returns false.
     */
    private final boolean loadSecondaryAnnotations() throws Exception {
        boolean loaded = false;
        if (this.lockB != null) {
            loaded = loadSource(this.lockB, 2, -1);
            if (!loaded) {
                String stringBuffer = new StringBuffer(String.valueOf(String.valueOf(getLocalString(526)))).append("\n").append(getDescription2()).append("\n").append(this.lockB).append("\n").toString();
                if (this.installed) {
                    throw new Exception(stringBuffer);
                }
                AppUtil.showMessage(getLocalString(479), stringBuffer, this, 60, null, null, this.contextName);
                if (this.hasPendingSave) {
                    Environment.clearWaitState();
                    this.hasPendingSave = false;
                }
            }
        }
        return loaded;
    }

    public final void rerouteBrowser(Object obj) {
        try {
            if (AppUtil.isApplet()) {
                String url = obj.toString();
                String path = AppUtil.replace(url, "\\", "/");
                if (!AppUtil.isUrl(path)) {
                    path = new StringBuffer("file:///").append(path).toString();
                }
                String str = path;
                if (path.toLowerCase().startsWith("file")) {
                    URL fileUrl = null;
                    try {
                        fileUrl = new URL(path);
                        AppUtil.checkUrl(fileUrl, true, this.contextName);
                    } catch (Exception e) {
                        str = AppUtil.replace(path, "///", "//");
                    }
                }
                Applet applet = (Applet) AppUtil.getApplet(this.contextName);
                if (applet != null) {
                    // A non-null log name is used as the target frame for showDocument.
                    if (getLogName() != null) {
                        applet.getAppletContext().showDocument(new URL(str), getLogName());
                    } else {
                        applet.getAppletContext().showDocument(new URL(str));
                    }
                }
            }
        } catch (Exception e2) {
            Log.debug(this.contextName, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(this.displayName))).append(": Can't re-route: ").append(obj))));
            e2.printStackTrace();
        }
    }

    public final String getSourcePath() {
        return this.sourcePath;
    }

    /**
     * True only for a document with more than one page, a pane that is not selected, and pages
     * selected in the pane. Any exception gives false.
     */
    public final boolean hasSavableChanges() {
        boolean result = false;
        try {
            if (this.imagePane != null && !this.imagePane.isSelected() && getPageCount() > 1) {
                result = this.imagePane.hasSelectedPages();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * True only for a document with more than one page. Any exception gives false.
     */
    public final boolean canNavigatePages() {
        boolean result = false;
        try {
            if (this.imagePane != null && (!this.imagePane.isSelected() || this.imagePane.hasPages())) {
                result = getPageCount() > 1;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private final boolean isSelectionActive() {
        if (this.imagePane != null) {
            return this.imagePane.isTileMode();
        }
        return false;
    }

    /**
     * Tile mode checks encoding support or flag 2. Otherwise it needs savable changes, or both
     * flag 44 and flag 2.
     */
    public final boolean canSave() {
        if (!isSelectionActive()) {
            return hasSavableChanges() || (FeatureFlags.isSet(44) && hasFlag(2));
        }
        return EncodingSupport.isSaveSupported(this) || hasFlag(2);
    }

    /**
     * Updates the save help text and save buttons. If imagePane is null, markDirty still runs, the
     * resulting exception is swallowed, and the buttons keep their previous state.
     */
    private final void updateSaveActions() {
        try {
            boolean canSaveNow = false;
            if (this.closed) {
                setHelpText("save", "539", this.annotationBarsA, null);
            } else if (canSave()) {
                canSaveNow = this.saveEnabled && isDocumentOpen();
                if (this.saveAsMode) {
                    setHelpText("save", "105", this.annotationBarsA, null);
                } else {
                    setHelpText("save", "104", this.annotationBarsA, null);
                }
            } else {
                setHelpText("save", "105", this.annotationBarsA, null);
            }
            markDirty();
            boolean isSelected = this.imagePane.isSelected();
            boolean saveAllowed = isSelected || hasSavableChanges() || this.imagePane.hasSelectedPages() || hasFlag(2);
            // Encoding support widens saveAllowed only when no pages are selected.
            if (!this.imagePane.hasSelectedPages()) {
                saveAllowed |= EncodingSupport.isSaveSupported(this);
            }
            setButtonState("savePage", canSaveNow && !this.closed && saveAllowed, this.buttonsGroupD);
            // For a single page, saveDocument keeps its previous state and only saveSelected is
            // disabled.
            if (getPageCount() > 1) {
                setButtonState("saveSelected", canSaveNow && !this.closed && saveAllowed, this.buttonsGroupD);
                setButtonState("saveDocument", canSaveNow && !this.closed && saveAllowed, this.buttonsGroupD);
            } else {
                setButtonState("saveSelected", false, this.buttonsGroupD);
            }
            applyMenuItems(this.buttonsGroupD, this.menuItemsEnabled, true);
        } catch (Exception e) {
        }
    }

    private final void captureThumbnail() throws Exception {
        this.pageImage = this.imagePane.getPageImage();
    }

    public final void refreshView3() {
        this.imagePane.loadDocument();
    }

    /**
     * Returns only after the monitor has stopped, because stop is followed by a wait for
     * completion.
     */
    private void stopMonitor() {
        if (this.monitor != null) {
            this.monitor.stop();
            this.monitor.waitForCompletion();
        }
    }

    /**
     * While the panel is busy, the change is queued as command 93 instead of being applied in the
     * middle of an operation.
     */
    public final void setFitMode(boolean fit, int mode) {
        AppUtil.checkThread();
        if (isBusy6()) {
            dispatchCommand(new Command(93, mode, fit));
        } else {
            applyFitMode(fit, mode);
        }
    }

    /**
     * Setting the same fit value again is a no-op. A worker starts only when the value changes.
     */
    private final void applyFitMode(boolean fit, int mode) {
        if (this.fitOnLoad != fit) {
            startWorker(fit, mode);
        }
    }

    /**
     * True only when a parent exists and both document ids are non-null and equal. Any exception
     * gives false.
     */
    public final boolean isSameDocument() {
        boolean result = false;
        try {
            if (this.parentDocument != null) {
                Object currentDocId = getCurrentDocId();
                Object currentDocId2 = this.parentDocument.getCurrentDocId();
                if (currentDocId != null && currentDocId2 != null && currentDocId.equals(currentDocId2)) {
                    result = true;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
}
