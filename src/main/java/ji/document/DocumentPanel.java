package ji.document;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Vector;

import ji.adjustment.AdjustmentChangeListener;
import ji.adjustment.AdjustmentDialog;
import ji.adjustment.AdjustmentSet;
import app.annotate.AnnotationAppearance;
import app.annotate.AnnotationDialog;
import app.annotate.AnnotationSet;
import app.applet.jiApplet;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.ext.jiQuickStart;
import ji.font.FontManager;
import ji.font.FontSettings;
import app.graphic.ActionPanel;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.CursorManager;
import app.graphic.DocumentListener;
import app.graphic.PageDecoder;
import app.graphic.TooltipController;
import app.graphic.jiImageButton;
import app.image.ImageOptions;
import app.image.IntHolder;
import ji.io.FileHandler;
import ji.io.PrefReader;
import ji.net.ConnectionHandler;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.v1base.BasePopupMenu;
import ji.v1base.CheckItem;
import ji.v1base.ComponentHelper;
import ji.v1base.DocumentBinding;
import ji.v1base.DocumentModel;
import ji.v1base.MenuButton;
import ji.v1base.ResourceComponent;
import ji.v1base.jiPanel;
import ji.v1event.AnnotationChangeListener;
import ji.v1event.CloseListener;
import ji.v1event.EventDispatcher;
import ji.v1event.LoadListener;
import ji.v1event.PageChangeListener;
import ji.v1event.PrintListener;
import ji.v1event.RotationChangeListener;
import ji.v1event.ScrollChangeListener;
import ji.v1event.SelectionChangeListener;
import ji.v1event.ViewerEvent;
import ji.v1event.ViewerListener;
import ji.v1event.ViewerStatusListener;
import ji.v1event.ZoomChangeListener;

/**
 * Main document viewer panel. It registers itself for viewer, page, zoom, scroll, annotation,
 * selection, rotation, adjustment, print, load and close events, as well as for mouse and item
 * events.
 */
public class DocumentPanel extends jiPanel implements ActionListener,
        ViewerStatusListener,
        PageChangeListener,
        ZoomChangeListener,
        ScrollChangeListener,
        ViewerListener,
        MouseListener,
        AnnotationChangeListener,
        ItemListener,
        SelectionChangeListener,
        RotationChangeListener,
        AdjustmentChangeListener,
        PrintListener,
        DocumentListener,
        LoadListener,
        MenuActions,
        CloseListener
{

    /**
     * Static and public, so one setting covers every instance in the JVM.
     */
    public static boolean verbose = false;
    private boolean initialLayout = true;
    private DocumentModel host = null;
    /**
     * Starts with "&", so it is meant to be appended to a URL that already carries a query string.
     */
    public static String pageCountQuery = "&transient=getpagecount::true";
    private int loadState = 0;
    private PageBuffer pageBuffer = null;
    protected DocumentPanel2 engine = null;
    private CursorManager cursorManager = null;
    private boolean documentLoaded = false;
    private String baseUrl2 = null;
    private String fileName = null;
    private String baseUrl4 = null;
    private String documentName = null;
    private String annotationDefaults = null;
    private boolean loaded = false;
    private boolean visible = true;
    private boolean busy5 = false;
    private URL documentUrl = null;
    private String password = null;
    private boolean annotBurning = false;
    private boolean busy6 = false;
    private boolean burning2 = false;
    private boolean closing11 = false;
    private ColorSelectionListener annotationRenderer = null;
    private NamedThread pagePainter = null;
    private boolean autoScroll2 = false;
    private boolean antialias3 = true;
    private boolean alwaysSaveAnnotations = false;
    private boolean openEnabled = true;
    private boolean closeEnabled = true;
    private boolean showToolbar = true;
    private boolean zoomEnabled = true;
    private boolean zoomEnabled2 = true;
    private boolean printEnabled = true;
    private boolean rotateEnabled = true;
    private boolean searchEnabled = true;
    private boolean magnifierEnabled = true;
    private long lastClickTime = 0L;
    private long lastMoveTime = 0L;
    private NamedThread overlay = null;
    private boolean busy = false;
    private boolean loading = false;
    private boolean closing = false;
    private boolean closing2 = false;
    private boolean saving = false;
    private boolean closing3 = false;
    private boolean autoSave = true;
    private int rotation = 0;
    private boolean dirtyLayout = false;
    private boolean layoutValid = true;
    private boolean allowZoom = true;
    private boolean allowPrint = true;
    private boolean allowSave = true;
    private boolean allowSelect = true;
    private boolean fitToWidth = false;
    private boolean canRedo = true;
    private boolean setShowMargins = true;
    private boolean showBorder = true;
    private boolean showShadow = true;
    private boolean antialias = true;
    private boolean antialias2 = true;
    private boolean allowShortcuts = true;
    private boolean annotationMode = true;
    private boolean showToolbar2 = true;
    private boolean drawGrid = true;
    private boolean fitPage = false;
    private boolean cacheEnabled = false;
    private boolean autoHide = true;
    private boolean allowEdit = true;
    private boolean saveEnabled = true;
    private boolean annotateEnabled = true;
    private boolean grabbing = true;
    private boolean gridEnabled = true;
    private boolean forcedRedraw = false;
    /**
     * The menuStates, pageFlags and toolFlags arrays each hold 11 entries, all false at
     * construction. An index of 11 or above throws ArrayIndexOutOfBoundsException.
     */
    private boolean[] menuStates = new boolean[11];
    private boolean[] pageFlags = new boolean[11];
    private boolean toolFlagsSet = false;
    private boolean[] toolFlags = new boolean[11];
    private boolean allowResize = true;
    private boolean allowCopy = true;
    private boolean allowPaste = true;
    private boolean allowCut = true;
    private boolean dirty = false;
    private boolean displayName = false;
    private boolean dragEnabled = false;
    private boolean inDrag = false;
    private boolean antialias4 = true;
    private boolean isDebugFlag = true;
    private boolean debugOutput = false;
    private String pendingTarget = null;
    private int errorCode = 0;
    private Thread workerThread = null;
    private boolean busy2 = false;
    private CacheBuffer textBuffer = new CacheBuffer();
    private boolean allowZoom2 = true;
    private boolean allowPan = true;
    private boolean panning = false;
    protected FontSettings colorMode = null;
    protected int colorDepth = 0;
    private int zoomPercent = 100;
    /**
     * This copies zoomPercent once, when the field is initialized, so both fields start at 100.
     * Later changes to zoomPercent do not carry over.
     */
    private int currentZoomPercent = zoomPercent;
    private boolean awaitingReply = false;
    private Object pendingResult = null;
    private boolean inBatch = false;
    private Object syncLock = new Object();
    private boolean waitingForResult = false;
    private PrefReader preferences = null;
    private boolean busyLoading = false;
    private boolean aboutShown = true;
    private boolean statusBarVisible = true;
    private boolean bookmarkOpen = false;
    private boolean caseSensitive = false;
    private boolean wholeWord = false;
    private Vector dialogOpen = new Vector<>();
    private boolean closing4 = false;
    private ConnectionHandler connection = null;
    private PageDecoder currentMenu = null;
    private DocumentListener annotationCursor = null;
    private String currentName = null;
    private int pageIndex = 0;
    private boolean hasPages = false;
    private boolean dialogOpen2 = false;
    private String statusMessage;
    private boolean built = false;
    private Color backgroundColor = null;
    private DocumentModel altState = null;
    private int cacheSize = 500;
    private boolean cacheFull = false;
    private int delayMs = 300;
    private DocumentPanel parentDocument = null;
    private boolean dirtyFlag = false;
    private boolean active = true;
    private boolean childMode = false;
    private boolean autoFit = true;
    private boolean appletMode = false;
    private boolean exporting = false;
    private TooltipController tooltipHandler;
    private boolean documentKey = false;
    private CommandProcessor commandProcessor = null;
    private DocPopupMenu mainMenu = null;
    private DocPopupMenu editMenu = null;
    private DocPopupMenu buttonGroupC = null;
    private DocPopupMenu footerStyle = null;
    private DocPopupMenu bodyStyle = null;
    private DocPopupMenu buttonGroupE = null;
    private DocPopupMenu buttonGroupF = null;
    private DocPopupMenu searchMenu = null;
    private boolean annotMenuAdded = false;
    private boolean editMenuAdded = false;
    private boolean autoRefresh = false;
    private boolean reloadPending = false;
    private boolean dirtyFlag2 = false;
    private boolean compressed = false;
    private boolean hasPendingLoad = false;
    private boolean cacheEnabled2 = true;
    private boolean clipboardReady = true;
    private boolean dirtyFlag3 = false;
    private int selectedCount = 0;
    private boolean documentActive = true;
    private MenuBar menuBar = null;
    private MenuButton toolbar = null;
    private boolean permissionsChecked = false;
    private boolean hasPermission = false;
    private boolean drawingLine = true;
    private boolean depthPx = false;
    private boolean hasMenuBar = false;
    private int displayMode = 0;
    private CheckItem[] colorSepItems = null;
    private boolean colorSepEnabled = false;
    private boolean colorSepVisible = true;
    private boolean colorSepAllowed = true;
    private boolean closing5 = false;
    private boolean finalizing = false;
    private boolean cacheValid = false;
    private boolean initialized = false;
    private boolean hidden = false;
    private boolean exitAllowed = true;
    private boolean clipEnabled = true;
    private boolean antialias5 = false;
    private String fileNameOverride = null;
    private boolean compact = false;
    private boolean autoLoad = true;
    private boolean autoSave2 = true;
    private boolean rotated = true;
    private boolean restoring = false;
    private Frame ownerFrame = null;
    private AppletContext appletContext = null;
    private Applet applet = null;
    private jiApplet applet2 = null;
    private boolean darkTheme = false;
    private URL baseUrl = null;
    private URL[] urlList = null;
    private boolean doubleClickMode = false;
    private boolean docOpen = false;
    private boolean busy3 = false;
    private boolean stopped = false;
    private int selectedIndex = -1;
    private boolean annotationsLoaded = false;
    private boolean annotationsSaved = false;
    private boolean annotationsDirty = false;
    private boolean annotationsShown = false;
    private boolean fitWidth = false;
    private boolean centered = false;
    private String colorProfile = null;
    private ItemMap annotationLayer = null;
    private NamedThread highlightLoader = null;
    private NamedThread thumbnailThread = null;
    private NamedThread prefetchThread = null;
    private NamedThread printThread = null;
    private NamedThread saveThread = null;
    private NamedThread searchThread = null;
    private CacheBuffer pageCache = null;
    private URL helpUrl = null;
    private boolean inFrame = false;
    private boolean embedded = false;
    private boolean hasErrorFile = false;
    private boolean hasBookmark = false;
    private boolean filterApplied = false;
    private boolean filterPreview = false;
    private boolean hasSignature = false;
    /**
     * Static counters like this one are shared by every DocumentPanel, not kept per instance.
     */
    private static int instanceCount = 0;
    private static String lastFileName;
    private static String cacheKey;
    private String cachePath;
    /**
     * Static, so a value set by one panel is seen by all panels.
     */
    private static int activeIndex = -1;
    private ButtonConfig activeEntry = null;
    private ConfigData annotationWriter = null;
    private boolean annotationsVisible = false;
    private String fileLabel = null;
    private String pathLabel = null;
    private boolean autoSaveEnabled = false;
    private NamedThread bookmarkTarget = null;
    private int loadMode = 0;
    private boolean caseSensitive2 = false;
    private boolean focused = false;
    private boolean frozen = false;
    private String errorMessage = null;
    private boolean errorShown = false;
    private String docUrlText = null;
    private URL docUrl = null;
    private URL annotationUrl = null;
    private Object[] extras = null;
    private Object[] extraData = null;
    private int pageCountTotal = 0;
    private int redoCount = 0;
    private boolean closing6 = false;
    private boolean closedByUser = false;
    private int zoomLevel = 0;
    private int[] highlightPages = null;
    private int retryCount = 0;
    private int currentPage2 = 0;
    private int pageOffset = 0;
    private boolean caretPage = true;
    private int zoomStep = 1;
    private boolean compressed2 = false;
    private boolean annotationsDirty2 = false;
    private int eventModifiers = 0;
    private boolean clearOnClose = false;
    private String docTitle = null;
    private int zoomLevel2 = 1;
    private int fontSize = 12;
    private int fontStyle = 0;
    private boolean autoScroll = true;
    private int currentPage3 = 0;
    private boolean annotationSelected = false;
    private boolean visibleFlag = true;
    private boolean drawing = false;
    private boolean dragging = false;
    private boolean closed = false;
    private boolean autoSave3 = true;
    private boolean autoLoad2 = true;
    private boolean cursorHidden = false;
    private boolean clickedLink = false;
    private boolean cancelled = false;
    private boolean draggingPage = false;
    private boolean monoGuard = false;
    private boolean pageSnap = true;
    private int lastPage = 0;
    private static String sharedTitle = null;
    private boolean lookupEnabled = false;
    private static int lookupCount = 0;
    private ImageOptions thumbnailOptions = null;
    private static int openCount = 0;
    private static int closeCount = 0;
    private int depth = 0;
    private boolean helpEnabled = false;
    private boolean cacheEnabled3 = true;
    private boolean autoResolution = true;
    private boolean batchMode = false;
    private boolean actionsEnabled = false;
    private boolean destroyed = false;
    private boolean scaled = false;
    private Image pageImage = null;
    private boolean imageReady = false;
    private boolean finalizable = false;
    private boolean aborted = false;
    private boolean fillWindow = false;
    private boolean scrolling = false;
    private boolean exporting2 = false;
    private int offsetY = 0;
    private int historyIndex = 0;
    private int scrollDelta = 0;
    private boolean dragging2 = false;
    private boolean clipboardEnabled = true;
    private Thread backgroundThread = null;
    private String statusText = null;
    private boolean linkFollowed = false;
    /**
     * The string passed to each ItemMap is its name. Each map in this class gets its own name.
     */
    private ItemMap hiddenItemNames = new ItemMap("jiDocument1");
    protected ItemMap adCanvas1 = new ItemMap("jiDocumentAD1");
    protected ItemMap adCanvas2 = new ItemMap("jiDocumentAD2");
    private AppUtil pageSettings = null;
    private int hitCount = 0;
    private IntHolder[] frameList = null;
    private boolean chained = false;
    private boolean flipped = false;
    private boolean autoMagnify = true;
    private boolean clipped = false;
    private boolean closeRequested = false;
    private boolean multiPage = false;
    private ButtonClickListener mouseHandler = null;
    private boolean adjustEnabled = true;
    private boolean magnifyEnabled = true;
    private boolean zoom100Enabled = true;
    private boolean fromUrl = false;
    private boolean[] selectedPages = null;
    private boolean[] enabledFlags = null;
    private int flagCount = 0;
    private boolean[] pagesSelected = null;
    private boolean anyChanged = false;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private URL currentUrl = null;
    private NamedThread selectionThread = null;
    private ColorSepListener colorSepListener = null;
    private boolean burning = false;
    private boolean canPaste = false;
    private boolean allowItems = true;
    private boolean annotsUpdated = false;
    private boolean invertAllowed = false;
    private boolean itemsDirty = false;
    private boolean dirtyMark = false;
    private static boolean globalsInitialized = false;
    private NamedThread animationThread = null;
    private Thread animationWorker = null;
    private boolean allowLoad = true;
    private boolean animating = true;
    private boolean enabledTools = true;
    private boolean busy4 = false;
    private boolean autoSave4 = true;
    private boolean compressed3 = false;
    private int clickCount = 0;
    private boolean canSave = true;
    private boolean canPrint = true;
    private String findText = null;
    private String pageRange = null;
    private NamedThread annotThread = null;
    private boolean fitToWindow = true;
    private boolean changing = false;
    private boolean documentLoaded2 = true;
    private boolean autoSaveAll = false;
    private Object documentSourceObject = null;
    private FileHandler fileHandler = null;
    private ItemMap actionListeners;
    private ImageOptions currentState = null;
    private String currentStateText = null;
    private boolean zoomLocked = false;
    private boolean dirtyTracking = false;
    private boolean closing7 = false;
    private ScrollbarListener linkInfo = null;
    private NamedThread linkBar = null;
    private long lastLinkTime = 0L;
    private boolean linkEnabled = true;
    private ItemMap docName = new ItemMap("jiDocument2");
    private TrackerButton firstTracker = null;
    private TrackerButton rightPanel = null;
    private TrackerButton bottomPanel2 = null;
    /**
     * Field initializers run in declaration order. adjustEnabled is declared above and is already
     * true here. If this line moved above adjustEnabled, it would read the default false instead.
     */
    private boolean adjustFlag = adjustEnabled;
    private boolean isDirty = true;
    private AnnotationDialog annotateLoader = null;
    private boolean exporting3 = false;
    private boolean documentLocked = false;
    private int lastPage2 = 0;
    private boolean hasSelection = true;
    private boolean autoSaveOnClose = true;
    private boolean[] layerFlags = null;
    private boolean markupLocked = false;
    private boolean formReady = false;
    private boolean formDirty = false;
    private boolean formShown = false;
    private String actionName = null;
    private boolean borderVisible = true;
    private boolean autoCreate = true;
    private boolean formSubmit = true;
    private boolean formValidate = true;
    private jiQuickStart quickStart = null;
    private boolean lockedFlag = false;
    private boolean quickStartDone = false;
    private int adjustCount = 0;
    private ClickHandler mouseHandler2 = null;
    private int depthLevel = 2;
    private AdjustSettings[] depthOptions = null;
    private ItemMap bookmarkNames = new ItemMap("jiDocument3");
    private ItemMap annotationNames = new ItemMap("jiDocument4");
    private ItemMap cacheKey5 = new ItemMap("jiDocument5");
    private ItemMap cacheKey6 = new ItemMap("jiDocument6");
    private ItemMap cacheKey7 = new ItemMap("jiDocument7");
    protected AnnotationSet annotationLayer2 = null;
    private AnnotationSet annotDoc2 = null;
    private AnnotationSet pendingAnnotations = null;
    private ItemMap annotationProperties = null;
    private URL sourceUrl = null;
    private URL aboutUrl = null;
    private String annotKey = null;
    private String aboutText = null;
    private String baseUrl3 = null;
    private boolean aboutLoaded = false;
    private boolean shortcutsEnabled = true;
    private boolean annotationsHidden = false;
    private ItemMap annotationsHost = null;
    private ItemMap errorLabel = null;
    private Object sourceData = null;
    private Object secondaryLock = null;
    private Object annotationSource = null;
    private String[] docNames = null;
    private Object cacheObj = null;
    private String pairSeparator = null;
    private String itemSeparator = null;
    private String keySeparator = null;
    private boolean resizing = false;
    private boolean layoutDone = false;
    private boolean allowAnnots = true;
    private static int documentCounter = 1;
    private final String annotcustom = "annotcustom";
    private boolean annotEditable = true;
    private boolean annotLocked = true;
    private boolean annotSelected2 = false;
    private boolean annotShowAll = true;
    /**
     * Read once from the static default when the panel is constructed. Changing the default later
     * does not affect panels that already exist.
     */
    private boolean annotPrintable = AppUtil.defaultAnnotPrintable;
    private boolean annotResizable = true;
    private boolean annotMovable = true;
    private boolean annotSnap = true;
    private boolean annotDirty = true;
    private boolean annotEditing = false;
    private boolean annotHidden = false;
    private LayoutPanel annotationListener = null;
    private ResizablePanel annotationSettings = null;
    private DocumentBinding annotationStore;
    private ComponentHelper annotationHelper = null;
    private boolean cleaning = false;
    private String lastAction = null;
    private String lastValue = null;
    private static String sharedPath = null;
    private String customData = null;
    private boolean allowSave2 = true;
    private boolean autoWidth = true;
    private boolean showGrid = true;
    private boolean compact2 = true;
    private boolean gridAnimated = true;
    private boolean canClose = true;
    private boolean gridVertical = true;
    private boolean gridHorizontal = false;
    private boolean gridLocked = true;
    private boolean gridHidden = false;
    private boolean gridRedraw = false;
    private boolean clipEnabled2 = true;
    private boolean clipVisible = true;
    private boolean fitToPage = false;
    private boolean gridFrozen = false;
    private boolean firstLoad = false;
    private boolean gridFilled = true;
    private AnnotationPlacer annotationPlacer = null;
    /**
     * Package-private and static, so other classes in this package share this prefix.
     */
    static String displayUrlPrefix = "displayurl:";
    private Object backgroundImage = null;
    private int zoomLevel3 = 1;
    private Object[] backgroundImages = null;
    private int clickCount2 = 0;
    jiImageButton adjustButton = null;
    jiImageButton fnModeButton = null;
    jiImageButton nextButton = null;
    boolean buttonsVisible = false;
    private boolean buttonsEnabled = false;
    private URL homeUrl = null;
    private String linkTarget = "_blank";
    private String debugTag = null;
    private int currentPage5 = -1;
    private int lastPage3 = -1;
    private boolean animating2 = false;
    private ActionFlags ensureSelectionSize = new ActionFlags();
    private boolean menuOpen = false;
    private boolean hasLoadedOnce = false;
    private boolean flaggedFlag = false;
    private boolean autoOpen = true;
    private boolean annotReady = false;
    private boolean hasPendingSave = false;
    private boolean autoFit2 = true;
    private boolean notifyPending = false;
    private boolean focusOnLoad = false;
    private boolean enableAnnotations = true;
    private Vector eventLog = null;
    private boolean canAddAnnots = false;
    private boolean historyBack = false;
    private boolean attachmentsAllowed = false;
    private boolean debugLog = false;
    private String annotationFilter = null;
    private String historyPath = null;
    private boolean historyChanged = false;
    private int historyStart = 0;
    private int historyEnd = 0;
    private int currentPage6 = 0;
    private int forcedWidth = -1;
    private int forcedHeight = -1;
    private int forcedDepth = -1;
    private int pageCountCache = 0;
    private int pageCountTotal2 = 0;
    boolean found = false;
    boolean dirtyView = false;
    ViewerEvent eventQueue = null;
    ViewerEvent eventHandler = null;
    ActionPanel actionPanel = null;
    Color accentColor = null;
    Color[] gradientColors = null;
    private String pageTitle;
    private boolean aborted2 = false;
    private boolean encodingDirty = false;
    private boolean encodingChecked = false;
    boolean dirty2 = false;
    boolean refreshPending = false;
    private boolean closing8 = false;
    /**
     * Static, so this lock serializes across all panels. contrastLock, lock and lock2 are per
     * instance and only serialize within one panel.
     */
    static final Object brightnessLock = new Object();
    final Object contrastLock = new Object();
    final Object lock = new Object();
    final Object lock2 = new Object();
    private int[] columnWidths;
    private AdjustmentDialog adjustmentDialog = null;
    private boolean adjusting = false;
    private boolean adjusted = false;
    private boolean highlight = false;
    private boolean disposed = false;
    private boolean paused = false;
    private boolean exitMessage = false;
    private int pageSpacing = 50;
    private NamedThread burner = null;
    private int accumX = 0;
    private int selectionCount = 0;
    private int accumZ = 0;
    private AnnotationSet annotationContext = null;
    private String description = null;
    private Thread worker = null;
    private EventDispatcher eventDispatcher = null;
    private boolean dispatching = false;
    AdjustmentSet annotSet = null;
    AdjustmentSet adjustments = null;
    private ItemMap hiddenButtons = new ItemMap("jiDocumentHiddenAnnotButtons");
    private ItemMap hiddenButtonIds = new ItemMap("jiDocumentHiddenAnnotButtonIDs");
    private int annotZoom = 1;
    private boolean annotOnTop = false;
    static boolean debugMode = false;
    private String lastCommand = null;
    private int commandCount = 0;
    private boolean commandPending = false;
    private int commandIndex = 0;
    private Vector commandQueue = new Vector<>();
    private int previousChannel = -1;
    private int activeChannel = -1;
    private int pendingStep = 1;
    public boolean enabledOnLoad = false;
    private boolean compactView = false;

    // Button that detaches the shared click listener when it is released.
    class TrackerButton extends ResourceComponent {
        /**
         * Captures the enclosing panel when the button is created. The listener removed on release
         * is looked up from this panel.
         */
        private DocumentPanel owner = DocumentPanel.this;
        public void releaseResources() {
            // The listener is removed before super.releaseResources() runs. This stops the shared
            // listener from routing clicks to a button that is being released.
            removeMouseListener(DocumentPanel.buttonListenerOf(owner));
            super.releaseResources();
        }
    }

    /**
     * Holds one set of adjustment options: a bit depth and three on/off filters.
     */
    class AdjustSettings {
        int bitDepth;
        boolean applySmoothing;
        boolean applySharpen;
        boolean applyEdge;

        /**
         * The default values below are all overwritten by the arguments, so the arguments alone
         * decide the result. Example: new AdjustSettings(8, false, true, false) gives bitDepth 8,
         * with only applySharpen true.
         */
        public AdjustSettings(int i1, boolean b1, boolean b2, boolean b3) {
            bitDepth = 32;
            applySmoothing = true;
            applySharpen = true;
            applyEdge = true;

            bitDepth = i1;
            applySmoothing = b1;
            applySharpen = b2;
            applyEdge = b3;
        }

        /**
         * Copy constructor. The new object shares no state with the source, because all four
         * fields are primitives. A null argument throws NullPointerException.
         */
        public AdjustSettings(AdjustSettings adjustSettings) {
            bitDepth = 32;
            applySmoothing = true;
            applySharpen = true;
            applyEdge = true;

            bitDepth = adjustSettings.bitDepth;
            applySmoothing = adjustSettings.applySmoothing;
            applySharpen = adjustSettings.applySharpen;
            applyEdge = adjustSettings.applyEdge;
        }
    }

    /**
     * Annotation configuration record. The constructor stores its own copies of the font,
     * appearance and colors passed in.
     */
    class ConfigData {
        String name;
        String label;
        String description;
        Color color;
        Color background;
        FontSettings font;
        int fontSize;
        int alignment;
        String author;
        String linkUrl;
        String target;
        boolean locked;
        AnnotationAppearance appearance;
        double opacity;

        /**
         * font2 must not be null, since copy() is called on it. The other object arguments may be
         * null.
         */
        public ConfigData(String s, String s2, String s3, Color color,
                          Color color2, FontSettings font2, int fontize, int i,
                          String s4, String s5, String s6, AnnotationAppearance appearance,
                          boolean islocked, double opacity) {
            name = null;
            label = null;
            description = null;
            this.color = null;
            background = null;
            // FontManager.defaultFont() and defaultSize are still evaluated, but the values from
            // font2 and fontize replace them below.
            font = FontManager.defaultFont();
            fontSize = FontManager.defaultSize;
            alignment = 0;
            author = null;
            linkUrl = null;
            target = null;
            locked = false;
            this.appearance = null;
            this.opacity = 1.0D;
            name = s;
            label = s2;
            description = s3;
            this.font = font2.copy();
            fontSize = fontize;
            alignment = i;
            author = s4;
            linkUrl = s5;
            target = s6;
            locked = islocked;
            // A null appearance leaves the field null rather than falling back to a default
            // appearance.
            if (appearance != null)
                this.appearance = appearance.copy();
            // new Color(int) treats the value as opaque RGB and ignores the alpha byte that
            // getRGB() returns. A color with alpha 128 is therefore stored with alpha 255. A null
            // color leaves the field null.
            if (color != null)
                this.color = new Color(color.getRGB());
            if (color2 != null)
                background = new Color(color2.getRGB());
            // Stored as given, with no clamping, so values outside 0.0 to 1.0 pass through
            // unchanged.
            this.opacity = opacity;
        }
    }

    /**
     * Set of link options that all start out true. Callers clear the flags they do not want.
     */
    class ActionFlags {
        boolean linkPage;
        boolean linkViewMode;
        boolean showDate;
        boolean linkZoom;
        boolean linkScroll;
        boolean linkMagnifier;
        boolean linkInvert;
        boolean linkFlip;
        boolean linkRotate;
        boolean linkShowAnnotations;

        public ActionFlags() {
            linkPage = true;
            linkViewMode = true;
            showDate = true;
            linkZoom = true;
            linkScroll = true;
            linkMagnifier = true;
            linkInvert = true;
            linkFlip = true;
            linkRotate = true;
            linkShowAnnotations = true;
        }
    }

    // Routes clicks on the three tracker buttons.
    class ButtonClickListener implements MouseListener {

        /**
         * Bound to the enclosing panel. The tracker buttons are looked up on that panel at click
         * time, not when the listener is created.
         */
        private DocumentPanel owner = DocumentPanel.this;


        ButtonClickListener() {}

        public void mouseExited(MouseEvent mouseevent) { }

        public void mousePressed(MouseEvent mouseevent) { }

        public void mouseEntered(MouseEvent mouseevent) { }

        public void mouseReleased(MouseEvent mouseevent) { }

        /**
         * Only the first matching tracker button is handled. A click from any other source does
         * nothing.
         */
        public void mouseClicked(MouseEvent mouseevent) {
            // Any exception from a handler is swallowed, so a failing click leaves no trace and
            // does not propagate to the AWT event thread.
            try {
                if (mouseevent.getSource().equals(DocumentPanel.firstTrackerOf(owner))) {
                    DocumentPanel.firstTrackerClicked(owner, AppUtil.sharedState);
                } else if (mouseevent.getSource().equals(DocumentPanel.rightPanelOf(owner))) {
                    DocumentPanel.rightPanelClicked(owner, AppUtil.sharedState);
                } else if (mouseevent.getSource().equals(DocumentPanel.bottomPanelOf(owner))) {
                    DocumentPanel.bottomPanelClicked(owner, AppUtil.sharedState);
                }
            } catch (Exception exception) { }
        }

    }

    // Toggles the layer whose index is the item's action command.
    class ColorSepListener implements ItemListener {
        private final DocumentPanel outer;

        ColorSepListener() {
            outer = DocumentPanel.this;
        }

        public void itemStateChanged(ItemEvent itemevent) {
            // Events from sources other than a CheckItem are ignored.
            if (itemevent.getSource() instanceof CheckItem) {
                String s = ((CheckItem) itemevent.getSource()).getActionCommand().toLowerCase();
                int i = -1;
                if (s != null)
                    i = AppUtil.toInt(s, -1);
                // Negative indexes are skipped. Non-negative indexes are passed to the engine
                // without an upper-bound check.
                if (i >= 0) {
                    // If the engine reports the layer as visible, setCellSize(i) is called;
                    // otherwise setSelectionIndex(i) is called. This only works once engine has
                    // been set; while it is still null, this line throws NullPointerException.
                    if (outer.engine.isLayerVisible(i))
                        outer.engine.setCellSize(i);
                    else
                        outer.engine.setSelectionIndex(i);
                }
            }
        }
    }

    /**
     * Panel that makes the owner's layout panel lay out its children again whenever this panel's
     * bounds change.
     */
    class ResizablePanel extends jiPanel {
        private final DocumentPanel owner;

        public ResizablePanel(String s) {
            super(s);
            owner = DocumentPanel.this;
        }

        /**
         * Both setBounds overloads are overridden, so the relayout happens whichever one AWT or a
         * caller uses.
         */
        public void setBounds(Rectangle r) {
            // super.setBounds runs first, so layoutChildren sees the new size rather than the old
            // one.
            super.setBounds(r);
            DocumentPanel.layoutPanelOf(owner).layoutChildren();
        }

        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            DocumentPanel.layoutPanelOf(owner).layoutChildren();

        }
    }

    /**
     * Popup menu that adds its own mouse listener to the enclosing panel.
     */
    class DocPopupMenu extends BasePopupMenu {
        MouseListener listener;
        private final DocumentPanel owner;

        public DocPopupMenu(String s) {
            super(s);
            owner = DocumentPanel.this;

            // Each menu creates a separate listener. Two menus means two listeners on the panel,
            // and each receives every mouse event.
            listener = owner.new PopupMouseListener();
            // The listener is attached from inside the constructor, so creating a menu is enough
            // to start receiving the panel's mouse events.
            DocumentPanel.this.addMouseListener(listener);
        }

        /**
         * Removes this menu's listener from the panel. Without this call, a discarded menu stays
         * registered and keeps receiving mouse events.
         */
        public void detach() {
            owner.removeMouseListener(listener);
        }
    }

}
