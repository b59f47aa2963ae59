package ji.document;

import java.applet.Applet;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import ji.adjustment.ScaleAdjuster;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.ext.jiQuickStart;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.graphic.GraphicItem;
import ji.io.PrefReader;
import ji.util.CacheBuffer;
import ji.v1base.AnnotationStorage;
import ji.v1base.DocumentBinding;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

/**
 * This panel is its own listener for many event types, and each one is registered as this same
 * object. Helper classes in the package reach its private state only through the static bridges
 * further down.
 */
public class DocumentPanel extends jiPanel 
        implements ActionListener,
                   CommandListener,
                   ProgressListener,
                   BorderListener,
                   ScrollListener,
                   ActionHandler,
                   MouseListener,
                   ImageStateListener,
                   ItemListener,
                   PageListener,
                   ColorListener,
                   Adjustable,
                   LoadListener,
                   DocumentListener,
                   ClosingListener,
                   MenuActions,
                   ModeListener
{
    /**
     * Static and public, so setting it switches verbose output for every panel at once.
     */
    public static boolean verbose = false;

    private boolean ready = true;

    private DocumentModel host = null;

    private MenuFactory toolbar2 = null;

    /**
     * Protected rather than private, so subclasses can reach it without the static bridges below.
     */
    protected DocumentPanel2 engine = null;

    private String fileName = null;

    private String baseUrl4 = null;

    private String documentName = null;

    private String caption = null;

    private boolean loaded = false;

    private boolean visible = true;

    private URL documentUrl = null;

    private String password = null;

    private boolean annotBurning = false;

    private boolean busy6 = false;

    private boolean burning2 = false;

    private boolean closing11 = false;

    private ColorSelectionListener annotationRenderer = null;

    private NamedThread scroller = null;

    private boolean alwaysSaveAnnotations = false;

    private boolean showToolbar = true;

    private boolean zoomEnabled = true;

    private boolean zoomEnabled2 = true;

    private boolean flagAh = true;

    private boolean flagAi = true;

    private boolean flagAj = true;

    private boolean flagAk = true;

    private long lastClickTime = 0L;

    private long lastMoveTime = 0L;

    private NamedThread overlay = null;

    private boolean busy = false;

    private boolean flagAp = false;

    private boolean closing = false;

    private boolean closing2 = false;

    private boolean flagAs = false;

    private boolean closing3 = false;

    private boolean autoSave = true;

    private int rotation = 0;

    private boolean dirtyLayout = false;

    private boolean flagAx = true;

    private boolean allowPrint = true;

    private boolean allowSave = true;

    private boolean allowSelect = true;

    private boolean canRedo = true;

    private boolean setShowMargins = true;

    private boolean flagA5 = true;

    private boolean flagA6 = true;

    private boolean antialias = true;

    private boolean antialias2 = true;

    private boolean allowShortcuts = true;

    private boolean annotationMode = true;

    private boolean showToolbar2 = true;

    private boolean drawGrid = true;

    private boolean cacheEnabled = false;

    private boolean autoHide = true;

    private boolean allowEdit = true;

    private boolean saveEnabled = true;

    private boolean flagBi = true;

    private boolean gridEnabled = true;

    private boolean forcedRedraw = false;

    /**
     * Fixed length of 11, so only indices 0 to 10 are valid. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean[] menuStates = new boolean[11];

    /**
     * Also fixed at 11 entries. The valid indices are 0 to 10, whatever the page count is.
     */
    private boolean[] pageFlags = new boolean[11];

    private boolean flagBo = false;

    /**
     * Fixed at 11 entries like menuStates and pageFlags, so the three arrays share one index
     * range.
     */
    private boolean[] toolFlags = new boolean[11];

    private boolean allowResize = true;

    private boolean allowCopy = true;

    private boolean allowPaste = true;

    private boolean allowCut = true;

    private boolean dirty = false;

    private boolean displayName = false;

    private boolean flagBw = false;

    private boolean inDrag = false;

    private boolean antialias4 = true;

    private boolean isDebugFlag = true;

    private boolean compactView = false;

    private String pendingTarget = null;

    private int errorCode = 0;

    private Thread workerThread = null;

    private boolean busy2 = false;

    /**
     * Created when the panel is built, so it is never null here. dataBuffer, in contrast, starts
     * as null.
     */
    private CacheBuffer textBuffer = new CacheBuffer();

    private boolean allowZoom2 = true;

    private boolean printReady = false;

    /**
     * Copied from initialMode once, when the instance is built. Because cachedMode is an int,
     * later changes to initialMode do not reach it, and decrementCachedMode changes only this
     * copy.
     */
    private int cachedMode = initialMode;

    private boolean cropping = false;

    private Object pendingResult = null;

    private boolean awaitingReply = false;

    private boolean inBatch = false;

    private PrefReader viewState = null;

    private boolean flagCl = true;

    private DocumentListener annotationCursor = null;

    private int pageIndex = 0;

    private boolean appletMode = false;

    private boolean exporting = false;

    private boolean drawingLine = false;

    private Applet applet = null;

    private NamedThread highlightLoader = null;

    private NamedThread leftBar = null;

    private NamedThread cropAction = null;

    private NamedThread printThread = null;

    private NamedThread bottomBar = null;

    private NamedThread bottomPanel = null;

    /**
     * Null until assigned. getDataBuffer can return null, so callers must check.
     */
    private CacheBuffer dataBuffer = null;

    /**
     * Static, so there is one value for every panel in the JVM, not one per document. It starts at
     * -1 until something assigns it.
     */
    private static int activeIndex = -1;

    private ConfigData annotationWriter = null;

    private String fileLabel = null;

    private boolean autoSaveEnabled = false;

    private NamedThread bookmarkTarget = null;

    private int loadMode = 0;

    private String loadName = null;

    private boolean errorShown = false;

    private String docUrlText = null;

    private URL docUrl = null;

    private URL annotationUrl = null;

    private Object[] extras = null;

    private Object[] extraData = null;

    private int pageCountTotal = 0;

    private int redoCount = 0;

    private int zoomLevel = 0;

    private int[] highlightPages = null;

    private int retryCount = 0;

    private int currentPage2 = 0;

    private boolean pageFit = true;

    private int zoomStep = 1;

    private String docTitle = null;

    private int fontStyle = 0;

    private boolean autoScroll = true;

    private int currentPage3 = 0;

    private boolean drawing = false;

    private boolean closed = false;

    private boolean imageReady = false;

    private boolean aborted = false;

    private boolean scrolling = false;

    private Thread backgroundThread = null;

    private ButtonClickListener mouseHandler = null;

    /**
     * Stays null until assigned. getEnabledFlags can return null, so callers must check before
     * indexing.
     */
    private boolean[] enabledFlags = null;

    private int flagCount = 0;

    private NamedThread dialog = null;

    private boolean annotsUpdated = false;

    private boolean invertAllowed = false;

    private NamedThread openTask = null;

    private Thread openThread = null;

    private boolean compressed3 = false;

    private boolean canSave = true;

    private NamedThread annotThread = null;

    private NamedThread linkBar = null;

    private long lastLinkTime = 0L;

    private Tracker firstTracker = null;

    private boolean hasSelection = true;

    private jiQuickStart quickStartHelper = null;

    private Object cacheObj = null;

    private boolean hasDocument = true;

    private LayoutPanel annotationListener = null;

    private DocumentBinding annotationStore;

    private AnnotationStorage annotationHelper = null;

    private boolean gridRedraw = false;

    private AnnotationPlacer placer = null;

    private boolean annotReady = false;

    private boolean autoFit2 = true;

    private boolean focusOnLoad = false;

    private boolean hasPosition = true;

    private String historyPath = null;

    /**
     * -1 until setForcedWidth stores a value. Readers through getForcedWidth can use -1 to tell
     * that no width has been set.
     */
    private int forcedWidth = -1;

    /**
     * -1 until setForcedHeight stores a value, matching the convention of forcedWidth.
     */
    private int forcedHeight = -1;

    /**
     * -1 until setForcedDepth stores a value, matching forcedWidth and forcedHeight.
     */
    private int forcedDepth = -1;

    /**
     * Package-private, so classes in ji.document read and write it directly instead of through an
     * accessor.
     */
    EventHandler eventHandler = null;

    private boolean aborted2 = false;
    private boolean encodingDirty = false;
    private boolean suspended = false;
    private boolean highlight = false;
    private boolean paused = false;

    private int pageSpacing = 50;

    private NamedThread burner = null;

    private Thread worker = null;

    private DocumentCommand eventDispatcher = null;

    private boolean locked = false;

    /**
     * Each panel builds its own ItemMap under this name when it is constructed. Two panels
     * therefore hold separate map objects.
     */
    private ItemMap hiddenButtons = new ItemMap("jiDocumentHiddenAnnotButtons");

    private String lastMessage = null;

    /**
     * Starts at -1 and changes only through setPendingIndex in this part of the class.
     */
    private int pendingIndex = -1;

    private ButtonConfig[] buttonsGroupD = null;

    private boolean closeRequested2 = false;

    private boolean closing10 = false;

    /**
     * One SlotHolder per panel, created at construction. getClipboard always returns this same
     * object, never a new one.
     */
    private SlotHolder clipboard = new SlotHolder();

    private AnnotationLoader loader = null;

    private NamedThread loaderThread = null;

    // Static accessors giving the package's helper classes access to private state.

    static boolean callCheckName(DocumentPanel panel, String name, int index) {
        // Every bridge below dereferences panel. Passing null throws NullPointerException before
        // the target method runs.
        return panel.checkName(name, index);
    }

    static void callUpdateFlags(DocumentPanel panel, boolean first, boolean second) {
        panel.updateFlags(first, second);
    }

    static AnnotationPlacer getPlacer(DocumentPanel panel) {
        return panel.placer;
    }

    /**
     * Like the other static setters, this returns the value it just stored. A caller can then use
     * it inside an expression, the same way a plain assignment can be used.
     */
    static NamedThread setPrintThread(DocumentPanel panel, NamedThread thread) {
        // Overwrites the previous printThread reference. The old thread is not stopped or joined
        // here.
        panel.printThread = thread;
        return thread;
    }

    static void callStartTask(DocumentPanel panel, DocumentTask task) {
        panel.startTask(task);
    }

    static void callFinishTask(DocumentPanel panel, DocumentTask task) {
        panel.finishTask(task);
    }

    static boolean setAutoFit2(DocumentPanel panel, boolean value) {
        panel.autoFit2 = value;
        return value;
    }

    static boolean isAnnotReady(DocumentPanel panel) {
        return panel.annotReady;
    }

    static boolean isAutoFit2(DocumentPanel panel) {
        return panel.autoFit2;
    }

    static boolean isPrintReady(DocumentPanel panel) {
        return panel.printReady;
    }

    static boolean setGridRedraw(DocumentPanel panel, boolean value) {
        panel.gridRedraw = value;
        return value;
    }

    static NamedThread setBottomBar(DocumentPanel panel, NamedThread thread) {
        panel.bottomBar = thread;
        return thread;
    }

    static boolean setAnnotsUpdated(DocumentPanel panel, boolean value) {
        panel.annotsUpdated = value;
        return value;
    }

    static boolean setInvertAllowed(DocumentPanel panel, boolean value) {
        panel.invertAllowed = value;
        return value;
    }

    static void callRefreshLayout(DocumentPanel panel) {
        panel.refreshLayout();
    }

    static boolean isLocked(DocumentPanel panel) {
        return panel.locked;
    }

    static Thread setBackgroundThread(DocumentPanel panel, Thread thread) {
        // Stores the reference only. Starting or stopping the thread is left to the caller.
        panel.backgroundThread = thread;
        return thread;
    }

    /**
     * Declared to throw Exception, so any failure from loadFromName reaches the caller unchanged.
     * The bridge does not catch or wrap it.
     */
    static void callLoadFromName(DocumentPanel panel, String name, int mode) throws Exception {
        panel.loadFromName(name, mode);
    }

    static String getLoadName(DocumentPanel panel) {
        return panel.loadName;
    }

    static int getPageCountTotal(DocumentPanel panel) {
        return panel.pageCountTotal;
    }

    /**
     * Passes both names and the mode through in the same order. It adds nothing before or after
     * the load.
     */
    static void callLoadFromNames(DocumentPanel panel, String name, String secondName, int mode) throws Exception {
        panel.loadFromNames(name, secondName, mode);
    }

    static String getDocUrlText(DocumentPanel panel) {
        return panel.docUrlText;
    }

    static NamedThread setBottomPanel(DocumentPanel panel, NamedThread thread) {
        panel.bottomPanel = thread;
        return thread;
    }

    /**
     * Exceptions from loadFromUrl propagate directly to the caller of this bridge.
     */
    static void callLoadFromUrl(DocumentPanel panel, URL url, int mode) throws Exception {
        panel.loadFromUrl(url, mode);
    }

    static URL getDocUrl(DocumentPanel panel) {
        return panel.docUrl;
    }

    static void callLoadFromUrls(DocumentPanel panel, URL url, URL secondUrl, int mode) throws Exception {
        panel.loadFromUrls(url, secondUrl, mode);
    }

    static URL getAnnotationUrl(DocumentPanel panel) {
        return panel.annotationUrl;
    }

    /**
     * The data array is handed over by reference. Later changes the caller makes to its elements
     * are visible to the panel.
     */
    static void callLoadFromData(DocumentPanel panel, Object[] data, int mode) throws Exception {
        panel.loadFromData(data, mode);
    }

    /**
     * Returns the stored array itself, so element changes made by the caller are seen by the
     * panel. The result is null until setExtras stores an array.
     */
    static Object[] getExtras(DocumentPanel panel) {
        return panel.extras;
    }

    static void callLoadFromDataPair(DocumentPanel panel, Object[] data, Object[] secondData, int mode) throws Exception {
        panel.loadFromDataPair(data, secondData, mode);
    }

    /**
     * Same rule as getExtras: this is the live array, and it is null until setExtraData stores
     * one.
     */
    static Object[] getExtraData(DocumentPanel panel) {
        return panel.extraData;
    }

    static int getLoadMode(DocumentPanel panel) {
        return panel.loadMode;
    }

    static String setLoadName(DocumentPanel panel, String value) {
        panel.loadName = value;
        return value;
    }

    static void callApplyGraphic(DocumentPanel panel, GraphicItem item) {
        panel.applyGraphic(item);
    }

    static String setDocUrlText(DocumentPanel panel, String value) {
        panel.docUrlText = value;
        return value;
    }

    static URL setDocUrl(DocumentPanel panel, URL value) {
        panel.docUrl = value;
        return value;
    }

    static URL setAnnotationUrl(DocumentPanel panel, URL value) {
        panel.annotationUrl = value;
        return value;
    }

    static Object[] setExtras(DocumentPanel panel, Object[] value) {
        panel.extras = value;
        return value;
    }

    static Object[] setExtraData(DocumentPanel panel, Object[] value) {
        panel.extraData = value;
        return value;
    }

    static void callUpdateView(DocumentPanel panel, boolean flag) {
        panel.updateView(flag);
    }

    static NamedThread setDialog(DocumentPanel panel, NamedThread thread) {
        panel.dialog = thread;
        return thread;
    }

    static void callUpdateState(DocumentPanel panel, boolean first, boolean second) {
        panel.updateState(first, second);
    }

    static NamedThread setBurner(DocumentPanel panel, NamedThread thread) {
        panel.burner = thread;
        return thread;
    }

    static boolean setHasPosition(DocumentPanel panel, boolean value) {
        panel.hasPosition = value;
        return value;
    }

    static NamedThread setHighlightLoader(DocumentPanel panel, NamedThread thread) {
        panel.highlightLoader = thread;
        return thread;
    }

    /**
     * The string is stored as given, and getPassword returns that same reference.
     */
    static String setPassword(DocumentPanel panel, String value) {
        panel.password = value;
        return value;
    }

    static DocumentListener setAnnotationCursor(DocumentPanel panel, DocumentListener value) {
        panel.annotationCursor = value;
        return value;
    }

    static DocumentListener getAnnotationCursor(DocumentPanel panel) {
        return panel.annotationCursor;
    }

    static String getDocTitle(DocumentPanel panel) {
        return panel.docTitle;
    }

    static String getPassword(DocumentPanel panel) {
        return panel.password;
    }

    /**
     * The boolean result and any exception both come straight from openObject.
     */
    static boolean callOpenObject(DocumentPanel panel, Object source, boolean flag, int mode) throws Exception {
        return panel.openObject(source, flag, mode);
    }

    static boolean setAborted2(DocumentPanel panel, boolean value) {
        panel.aborted2 = value;
        return value;
    }

    static boolean setEncodingDirty(DocumentPanel panel, boolean value) {
        panel.encodingDirty = value;
        return value;
    }

    static AnnotationLoader setLoader(DocumentPanel panel, AnnotationLoader value) {
        panel.loader = value;
        return value;
    }

    static NamedThread setLoaderThread(DocumentPanel panel, NamedThread thread) {
        panel.loaderThread = thread;
        return thread;
    }

    static NamedThread setLeftBar(DocumentPanel panel, NamedThread thread) {
        panel.leftBar = thread;
        return thread;
    }

    static void callResetView(DocumentPanel panel) {
        panel.resetView();
    }

    static jiQuickStart getQuickStartHelper(DocumentPanel panel) {
        return panel.quickStartHelper;
    }

    static boolean callCheckReady(DocumentPanel panel) {
        return panel.checkReady();
    }

    static void callApplyButtons(DocumentPanel panel, String name, boolean flag, ButtonConfig[] buttons) {
        panel.applyButtons(name, flag, buttons);
    }

    /**
     * Hands out the panel's own ButtonConfig array, so edits to its elements are shared with the
     * panel.
     */
    static ButtonConfig[] getButtonsGroupD(DocumentPanel panel) {
        return panel.buttonsGroupD;
    }

    static void callConfigureButtons(DocumentPanel panel, String name, boolean flag, ButtonConfig[] buttons) {
        panel.configureButtons(name, flag, buttons);
    }

    static PrefReader getViewState(DocumentPanel panel) {
        return panel.viewState;
    }

    static void callUpdateToolbar(DocumentPanel panel) {
        panel.updateToolbar();
    }

    static long getLastClickTime(DocumentPanel panel) {
        return panel.lastClickTime;
    }

    static long getLastMoveTime(DocumentPanel panel) {
        return panel.lastMoveTime;
    }

    static void callRefreshCache(DocumentPanel panel) {
        panel.refreshCache();
    }

    static NamedThread setCropAction(DocumentPanel panel, NamedThread thread) {
        panel.cropAction = thread;
        return thread;
    }

    static boolean isBusy(DocumentPanel panel) {
        return panel.busy;
    }

    /**
     * Returns the stored time, so a caller can record the time and compare it in one expression.
     */
    static long setLastMoveTime(DocumentPanel panel, long value) {
        panel.lastMoveTime = value;
        return value;
    }

    static boolean setBusy(DocumentPanel panel, boolean value) {
        panel.busy = value;
        return value;
    }

    static void callUpdateOverlay(DocumentPanel panel, boolean flag) {
        panel.updateOverlay(flag);
    }

    static NamedThread setOverlay(DocumentPanel panel, NamedThread thread) {
        panel.overlay = thread;
        return thread;
    }

    static boolean isClosing10(DocumentPanel panel) {
        return panel.closing10;
    }

    static NamedThread setOpenTask(DocumentPanel panel, NamedThread thread) {
        panel.openTask = thread;
        return thread;
    }

    static int getPageSpacing(DocumentPanel panel) {
        return panel.pageSpacing;
    }

    static void callRefreshStatus(DocumentPanel panel) {
        panel.refreshStatus();
    }

    static boolean isFlagBw(DocumentPanel panel) {
        return panel.flagBw;
    }

    static SlotHolder getClipboard(DocumentPanel panel) {
        return panel.clipboard;
    }

    static int getErrorCode(DocumentPanel panel) {
        return panel.errorCode;
    }

    static String getPendingTarget(DocumentPanel panel) {
        return panel.pendingTarget;
    }

    static Thread setWorkerThread(DocumentPanel panel, Thread thread) {
        panel.workerThread = thread;
        return thread;
    }

    static boolean setDrawingLine(DocumentPanel panel, boolean value) {
        panel.drawingLine = value;
        return value;
    }

    /**
     * The three booleans are passed in their given order. Swapping them at a call site changes
     * behaviour without a compile error.
     */
    static void callShowPage(DocumentPanel panel, int page, boolean first, boolean second, boolean third) throws Exception {
        panel.showPage(page, first, second, third);
    }

    static int getRedoCount(DocumentPanel panel) {
        return panel.redoCount;
    }

    static boolean callCanProceed(DocumentPanel panel) {
        return panel.canProceed();
    }

    static void callSelectMode(DocumentPanel panel, int value) {
        panel.selectMode(value);
    }

    static int getZoomLevel(DocumentPanel panel) {
        return panel.zoomLevel;
    }

    static void callApplyZoom(DocumentPanel panel, int value) {
        panel.applyZoom(value);
    }

    static String callPageLabel(DocumentPanel panel, int page) {
        return panel.pageLabel(page);
    }

    static int getRetryCount(DocumentPanel panel) {
        return panel.retryCount;
    }

    static void callGotoPage(DocumentPanel panel, int page) {
        panel.gotoPage(page);
    }

    static int getCurrentPage2(DocumentPanel panel) {
        return panel.currentPage2;
    }

    static void callUpdatePageFit(DocumentPanel panel, boolean flag) {
        panel.updatePageFit(flag);
    }

    static boolean isAutoScroll(DocumentPanel panel) {
        return panel.autoScroll;
    }

    static void callRequestClose(DocumentPanel panel) {
        panel.requestClose();
    }

    static int getCurrentPage3(DocumentPanel panel) {
        return panel.currentPage3;
    }

    static boolean callHasLoader(DocumentPanel panel) {
        return panel.hasLoader();
    }

    static void callSaveState(DocumentPanel panel, boolean flag) throws Exception {
        panel.saveState(flag);
    }

    static boolean isCanSave(DocumentPanel panel) {
        return panel.canSave;
    }

    static int setPendingIndex(DocumentPanel panel, int value) {
        panel.pendingIndex = value;
        return value;
    }

    static boolean isFlagAp(DocumentPanel panel) {
        return panel.flagAp;
    }

    static void callFinishLoad(DocumentPanel panel) throws Exception {
        panel.finishLoad();
    }

    static void callApplyFontStyle(DocumentPanel panel, int value) {
        panel.applyFontStyle(value);
    }

    static int getFontStyle(DocumentPanel panel) {
        return panel.fontStyle;
    }

    static int getFlagCount(DocumentPanel panel) {
        return panel.flagCount;
    }

    /**
     * Returns the panel's own array, not a copy. Writing into the result changes this panel's
     * flags directly.
     */
    static boolean[] getEnabledFlags(DocumentPanel panel) {
        return panel.enabledFlags;
    }

    static boolean isCompressed3(DocumentPanel panel) {
        return panel.compressed3;
    }

    static void callApplyText(DocumentPanel panel, String text) {
        panel.applyText(text);
    }

    static String getHistoryPath(DocumentPanel panel) {
        return panel.historyPath;
    }

    static void callSetPageValue(DocumentPanel panel, int value) {
        panel.setPageValue(value);
    }

    static DocumentBinding getAnnotationStore(DocumentPanel panel) {
        return panel.annotationStore;
    }

    static void callMarkPages(DocumentPanel panel, int[] pages) {
        panel.markPages(pages);
    }

    /**
     * Returns the field's array by reference. It is null until something assigns highlightPages.
     */
    static int[] getHighlightPages(DocumentPanel panel) {
        return panel.highlightPages;
    }

    static boolean isPageFit(DocumentPanel panel) {
        return panel.pageFit;
    }

    static int getZoomStep(DocumentPanel panel) {
        return panel.zoomStep;
    }

    static Thread setWorker(DocumentPanel panel, Thread thread) {
        panel.worker = thread;
        return thread;
    }

    static boolean isAppletMode(DocumentPanel panel) {
        return panel.appletMode;
    }

    static Applet getApplet(DocumentPanel panel) {
        // Null until an applet is assigned. Callers running outside an applet must be ready for
        // null.
        return panel.applet;
    }

    static boolean isAborted(DocumentPanel panel) {
        return panel.aborted;
    }

    static NamedThread setAnnotThread(DocumentPanel panel, NamedThread thread) {
        panel.annotThread = thread;
        return thread;
    }

    static boolean setImageReady(DocumentPanel panel, boolean value) {
        panel.imageReady = value;
        return value;
    }

    static AnnotationStorage getAnnotationHelper(DocumentPanel panel) {
        return panel.annotationHelper;
    }

    static CacheBuffer getDataBuffer(DocumentPanel panel) {
        return panel.dataBuffer;
    }

    static void callFlushData(DocumentPanel panel) {
        panel.flushData();
    }

    static int getCachedMode(DocumentPanel panel) {
        return panel.cachedMode;
    }

    static boolean isCropping(DocumentPanel panel) {
        return panel.cropping;
    }

    static boolean isFocusOnLoad(DocumentPanel panel) {
        return panel.focusOnLoad;
    }

    /**
     * Pre-decrement, so the value returned is the one after the change: a cachedMode of 3 returns
     * 2. There is no lower bound here, so repeated calls go below zero and keep counting down.
     */
    static int decrementCachedMode(DocumentPanel panel) {
        return --panel.cachedMode;
    }

    static boolean isHasSelection(DocumentPanel panel) {
        return panel.hasSelection;
    }

    static void callUpdateHiddenButtons(DocumentPanel panel) {
        panel.updateHiddenButtons();
    }

    static Thread setOpenThread(DocumentPanel panel, Thread thread) {
        panel.openThread = thread;
        return thread;
    }

    static boolean setCropping(DocumentPanel panel, boolean value) {
        panel.cropping = value;
        return value;
    }

    static boolean isDrawing(DocumentPanel panel) {
        return panel.drawing;
    }

    /**
     * Stores whatever width is given, including -1. No range check is made here.
     */
    static int setForcedWidth(DocumentPanel panel, int value) {
        panel.forcedWidth = value;
        return value;
    }

    /**
     * Stores the height without validation, the same as setForcedWidth.
     */
    static int setForcedHeight(DocumentPanel panel, int value) {
        panel.forcedHeight = value;
        return value;
    }

    /**
     * Stores the depth without validation, the same as the width and height setters.
     */
    static int setForcedDepth(DocumentPanel panel, int value) {
        panel.forcedDepth = value;
        return value;
    }

    static NamedThread getLinkBar(DocumentPanel panel) {
        // May return null, because linkBar starts as null until setLinkBar stores a thread.
        return panel.linkBar;
    }

    static boolean isClosed(DocumentPanel panel) {
        return panel.closed;
    }

    static boolean isExporting(DocumentPanel panel) {
        return panel.exporting;
    }

    static long getLastLinkTime(DocumentPanel panel) {
        return panel.lastLinkTime;
    }

    static boolean callIsLinkReady(DocumentPanel panel) {
        return panel.isLinkReady();
    }

    static NamedThread setLinkBar(DocumentPanel panel, NamedThread thread) {
        // Replaces any earlier linkBar reference. This setter does not stop or otherwise touch the
        // old thread.
        panel.linkBar = thread;
        return thread;
    }

    static long setLastLinkTime(DocumentPanel panel, long value) {
        panel.lastLinkTime = value;
        return value;
    }

    static LayoutPanel getAnnotationListener(DocumentPanel panel) {
        return panel.annotationListener;
    }

    static boolean isScrolling(DocumentPanel panel) {
        return panel.scrolling;
    }

    static int getForcedWidth(DocumentPanel panel) {
        return panel.forcedWidth;
    }

    static int getForcedHeight(DocumentPanel panel) {
        return panel.forcedHeight;
    }

    static int getForcedDepth(DocumentPanel panel) {
        return panel.forcedDepth;
    }

    static void callApplyForcedSize(DocumentPanel panel) {
        panel.applyForcedSize();
    }

    static ButtonClickListener getMouseHandler(DocumentPanel panel) {
        return panel.mouseHandler;
    }

    static Tracker getFirstTracker(DocumentPanel panel) {
        return panel.firstTracker;
    }

    static Tracker getSecondTracker(DocumentPanel panel) {
        return panel.secondTracker;
    }

    static Tracker getThirdTracker(DocumentPanel panel) {
        return panel.thirdTracker;
    }

    /**
     * Returns the stored flag so the call can be used inline, like the other setters.
     */
    static boolean setSuppressEvents(DocumentPanel panel, boolean value) {
        panel.suppressEvents = value;
        return value;
    }

    static ScaleAdjuster getAdjuster(DocumentPanel panel) {
        return panel.adjuster;
    }

    /**
     * Returns the count after the increment, so 0 becomes 1 and 1 is returned. Each increment
     * needs a matching decrementLockCount call, or the count never returns to its starting value.
     */
    static int incrementLockCount(DocumentPanel panel) {
        // The ++ is a separate read and write of the field. Callers on different threads must
        // coordinate among themselves for the count to stay exact.
        return ++panel.lockCount;
    }

    static int getLockCount(DocumentPanel panel) {
        return panel.lockCount;
    }

    /**
     * Returns the count after the decrement, so 1 becomes 0 and 0 is returned. Nothing here stops
     * the count from going below zero when the calls are not balanced.
     */
    static int decrementLockCount(DocumentPanel panel) {
        return --panel.lockCount;
    }

    static void callLoadHistory(DocumentPanel panel) {
        panel.loadHistory();
    }

    static void callDispatchCommand(DocumentPanel panel, DocumentCommand command) {
        panel.dispatchCommand(command);
    }

    static boolean isDisplayName(DocumentPanel panel) {
        return panel.displayName;
    }

    static boolean setInBatch(DocumentPanel panel, boolean value) {
        panel.inBatch = value;
        return value;
    }

    static void callUpdateMode(DocumentPanel panel, boolean first, boolean second) {
        panel.updateMode(first, second);
    }

    static void callSetPageState(DocumentPanel panel, int page, boolean flag) {
        panel.setPageState(page, flag);
    }

    static void callSetValue(DocumentPanel panel, int key, Object value) {
        panel.setValue(key, value);
    }

    static void callApplyRotation(DocumentPanel panel, int value) {
        panel.applyRotation(value);
    }

    static void callOpenUrl(DocumentPanel panel, URL url, int mode) {
        panel.openUrl(url, mode);
    }

    static void callOpenWithName(DocumentPanel panel, Object source, String name, int mode) {
        panel.openWithName(source, name, mode);
    }

    static void callProcessPage(DocumentPanel panel, int page) throws Exception {
        panel.processPage(page);
    }

    static void callRenderPage(DocumentPanel panel, int page) throws Exception {
        panel.renderPage(page);
    }

    static void callUpdateNavigation(DocumentPanel panel) {
        panel.updateNavigation();
    }

    static void callRefreshNavigation(DocumentPanel panel) {
        panel.refreshNavigation();
    }

    static void callShowTitle(DocumentPanel panel, boolean flag) {
        panel.showTitle(flag);
    }

    static void callApplyStep(DocumentPanel panel, int value) {
        panel.applyStep(value);
    }

    static void callSetStep(DocumentPanel panel, int value) {
        panel.setStep(value);
    }

    /**
     * This accessor takes no panel, so it reads one value for the whole class. Every DocumentPanel
     * instance sees the same number.
     */
    static int getSharedCount() {
        return sharedCount;
    }

    static void callAdjustStep(DocumentPanel panel, int value) {
        panel.adjustStep(value);
    }

    static void callScrollTo(DocumentPanel panel, int x, int y) {
        panel.scrollTo(x, y);
    }

    /**
     * The scale is passed through as a double. It is not rounded or checked here.
     */
    static void callSetScale(DocumentPanel panel, double scale) {
        panel.setScale(scale);
    }

    static void callSetItemState(DocumentPanel panel, int item, boolean flag) {
        panel.setItemState(item, flag);
    }

    static void callApplyCount(DocumentPanel panel, int value) {
        // The count is forwarded as given, without any bounds check in this bridge.
        panel.applyCount(value);
    }

    static void callZoomIn(DocumentPanel panel) {
        panel.zoomIn();
    }

    static void callZoomOut(DocumentPanel panel) {
        panel.zoomOut();
    }

    static void callZoomReset(DocumentPanel panel) {
        panel.zoomReset();
    }

    static void callSetRotationStep(DocumentPanel panel, int value) {
        panel.setRotationStep(value);
    }

    static void callSetScaleStep(DocumentPanel panel, int value) {
        panel.setScaleStep(value);
    }

    static void callSetScrollStep(DocumentPanel panel, int value) {
        panel.setScrollStep(value);
    }

    static void callRotateLeft(DocumentPanel panel) {
        panel.rotateLeft();
    }

    static void callRotateRight(DocumentPanel panel) {
        panel.rotateRight();
    }

    static void callSetGridVisible(DocumentPanel panel, boolean flag) {
        panel.setGridVisible(flag);
    }

    static void callFitWidth(DocumentPanel panel) {
        panel.fitWidth();
    }

    static void callSetViewArea(DocumentPanel panel, int x, int y, int width, int height) {
        // The four values are forwarded in the order x, y, width, height. Swapped arguments are
        // not detected here.
        panel.setViewArea(x, y, width, height);
    }

    static void callSetMargin(DocumentPanel panel, int value) {
        panel.setMargin(value);
    }

    static void callUpdateSelection(DocumentPanel panel, boolean first, boolean second) {
        panel.updateSelection(first, second);
    }

    static void callMoveBy(DocumentPanel panel, int dx, int dy) {
        // Moves by the given deltas. Negative values are passed through unchanged.
        panel.moveBy(dx, dy);
    }

    static void callZoomAt(DocumentPanel panel, int x, int y, double factor) {
        // The factor is passed as a double together with the point to zoom around. Nothing here
        // checks that it is positive.
        panel.zoomAt(x, y, factor);
    }
}
