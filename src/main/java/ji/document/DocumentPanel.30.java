package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Vector;

import ji.adjustment.Adjustable;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.font.FontSettings;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import app.graphic.PageDecoder;
import ji.io.PrefReader;
import ji.net.ConnectionHandler;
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
import ji.v1event.CommandQueue;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

/**
 * A reusable document viewer panel.
 */
public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {

    public static boolean verbose = false;

    private boolean ready = true;

    private DocumentModel host = null;

    /**
     * The engine that renders the document image.
     */
    protected DocumentPanel2 engine = null;

    private String caption = null;

    /**
     * Indicates that a document has been loaded.
     */
    private boolean loaded = false;

    private boolean burning2 = false;

    private ColorSelectionListener annotationRenderer = null;

    private boolean alwaysSaveAnnotations = false;

    private boolean openEnabled = true;

    private boolean closeEnabled = true;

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

    /**
     * Turns on overriding of rotate.
     */
    private boolean flagAs = false;

    private boolean closing3 = false;

    private boolean autoSave = true;

    /**
     * Rotation angle.
     */
    private int rotation = 0;

    private boolean fitToWidth = false;

    private boolean printEnabled = true;

    private boolean viewEnabled = true;

    private boolean pageNavEnabled = true;

    private boolean pageSelectEnabled = true;

    private boolean showToolbar2 = true;

    private boolean dirty = false;

    private boolean antialias4 = true;

    private boolean isDebugFlag = true;

    private int errorCode = 0;

    private Thread workerThread = null;

    private boolean busy2 = false;

    protected FontSettings colorMode = null;
    protected int colorDepth = 0;
    private int zoomPercent = 100;

    /**
     * Copies zoomPercent, so it starts at 100. Field initializers run in declaration order, so
     * zoomPercent must stay declared above this line.
     */
    private int cachedMode = zoomPercent;
    private boolean cropping = false;
    private Object pendingResult = null;
    private boolean awaitingReply = false;
    private Object syncLock = new Object();

    private boolean inBatch = false;

    private PrefReader prefReader = null;
    private boolean busyB = false;

    private boolean aboutShown = true;

    private boolean flagCl = true;

    private boolean bookmarkOpen = false;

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

    private String labelText;

    /**
     * Indicates that the components are initially built.
     */
    private boolean built = false;

    private boolean active = true;

    private boolean exporting = false;

    private DocPopupMenu footerStyle = null;

    private boolean dirtyFlag3 = false;

    /**
     * Number of selected pages
     */
    private int selectedCount = 0;

    private boolean flagD9 = true;

    private boolean compact = false;

    private boolean displayMode2 = true;

    private boolean autoLoad = true;

    private boolean darkTheme = false;

    private boolean flagEz = false;

    private int lastSelectedIndex = -1;
    private boolean suppressEvents = false;
    private boolean pendingRepaint = false;
    private boolean pendingRelayout = false;
    private boolean textSelectionActive = false;
    private boolean dragInProgress = false;
    private boolean keyboardActive = false;
    private String pendingCommand = null;
    private ItemMap menuItems = null;
    private NamedThread loaderThread = null;
    private NamedThread printThread = null;
    private NamedThread saveThread = null;
    private NamedThread searchThread = null;
    private NamedThread renderThread = null;
    private NamedThread timerThread = null;
    private CacheBuffer pageCache = null;
    private URL documentUrl = null;
    private boolean urlLoaded = false;
    private boolean urlPending = false;
    private boolean fromUrl = false;
    private String documentName = null;
    private URL baseUrl = null;
    private URL codeBaseUrl = null;
    private Object[] pendingArgs = null;
    private Object[] pendingResults = null;
    private int scrollX = 0;
    private int scrollY = 0;
    private boolean scrolling = false;
    private boolean resizing = false;
    private int[] pageOrder = null;
    private String statusMessage = null;
    private int fontSize = 12;
    private int fontStyle = 0;
    private boolean smoothing = false;
    private boolean showStatus = true;
    private boolean autoSave3 = true;
    private boolean cursorHidden = false;
    private boolean batchMode = false;
    private boolean actionsEnabled = false;
    private boolean chained = false;
    private boolean flipped = false;
    private boolean adjustEnabled = true;
    private boolean magnifyEnabled = true;
    private boolean zoom100Enabled = true;
    private static boolean initialized = false;
    private boolean animating = true;
    private int clickCount = 0;
    private boolean highlighting = true;
    private boolean pageFlag = false;
    private boolean[] pageSelection = null;
    private int adjustMode = 0;
    private ItemMap cacheKey6 = new ItemMap("jiDocument6");
    private ItemMap cacheKey7 = new ItemMap("jiDocument7");
    private boolean printDocumentAllowed = true;
    private boolean printRangeAllowed = true;
    private boolean printVisibleAllowed = true;
    private boolean printSelectedAllowed = true;
    private boolean allowSave2 = true;
    private boolean autoWidth = true;
    private boolean flagL7 = true;
    private boolean compact2 = true;
    private boolean gridAnimated = true;
    private boolean canClose = true;
    private boolean gridVertical = true;
    private String instanceName = null;
    private boolean annotReady = false;
    CommandQueue commandQueue = null;
    boolean dirty2 = false;
    boolean htmlMode = false;
    private boolean menuStateDirty = false;
    private NamedThread closeThread = null;
    private DocMouseHandler mouseHandler3 = null;
    private ButtonConfig[] annotationBarsA = null;
    private ButtonConfig[] adjustItems = null;
    private ButtonConfig[] annotationBarsB = null;
    private ButtonConfig[] buttonsGroupD = null;
    private Dimension bookmarkSize = new Dimension(0, 0);
    private Dimension bookmarkMinSize = new Dimension(0, 0);
    private Dimension annotationSize = new Dimension(0, 0);
    private Dimension annotationMinSize = new Dimension(0, 0);
    private Dimension searchSize = new Dimension(0, 0);
    private Dimension preferredSize = new Dimension(0, 0);
    private ImageCache groupAController = null;
    private ImageCache displayCanvas = null;
    private boolean printWarning = false;
    private boolean closeRequested2 = false;
    private ImageCache bottomToolbar = null;
    private boolean paintPending = false;
    private boolean menuBusy = false;
    private boolean menuVisible = false;
    private boolean cropVisible = false;
    private String imageType = "type=IMAGE";

    class ListeningComponent extends ComponentBase {
        private DocumentPanel owner;

        /**
         * Detaches the owner's mouse handler before the base class releases its resources.
         */
        public void releaseResources() {
            removeMouseListener(DocumentPanel.getMouseHandler(owner));
            super.releaseResources();
        }
    }

    /**
     * Every print item also needs an open document. The whole-document and range items need more
     * than one page, and "printSelected" further needs more than one selected page.
     */
    public void setPrintEnabled(boolean flag) {
        printEnabled = flag;
        setMenuItemState("printPage", (printEnabled && isDocumentOpen()), buttonsGroupD);
        setMenuItemState("printDocument", (printEnabled && hasMultiplePages() && isDocumentOpen() && printDocumentAllowed), buttonsGroupD);
        setMenuItemState("printVisible", (printEnabled && isDocumentOpen() && printVisibleAllowed), buttonsGroupD);
        // The transformed print item additionally needs printVisibleAllowed and AppUtil's
        // transformed-print support.
        setMenuItemState("printTransformed", (printEnabled && isDocumentOpen() && printVisibleAllowed && AppUtil.canPrintTransformed()), buttonsGroupD);
        setMenuItemState("printRange", (printEnabled && hasMultiplePages() && isDocumentOpen() && printRangeAllowed), buttonsGroupD);
        setMenuItemState("printSelected", (printEnabled && selectedCount > 1 && isDocumentOpen() && hasMultiplePages() && printSelectedAllowed), buttonsGroupD);
    }

    public boolean canSelectText() {
        if (engine != null) {
            return engine.isSelected();
        }
        return false;
    }

    public boolean canCopyText() {
        if (engine != null) {
            return engine.hasContent();
        }
        return false;
    }

    /**
     * With feature flag 241, the engine's tiled state decides, and a null engine gives false.
     * Without it, more than one page is needed.
     */
    private final boolean hasMultiplePages() {
        if (FeatureFlags.isEnabled(241)) {
            if (engine != null) {
                return engine.isTiled();
            }
        } else {
            if (getPageCount() > 1) {
                return true;
            }
        }
        return false;
    }

    public boolean isPrintPageEnabled() {
        return printEnabled;
    }

    public void setViewEnabled(boolean flag) {
        viewEnabled = flag;
        setMenuItemState("view", flag, buttonsGroupD);
    }

    public boolean isViewEnabled() {
        return viewEnabled;
    }

    public void setPageNavEnabled(boolean flag) {
        this.pageNavEnabled = flag;
        setMenuItemState("pageNext", flag, buttonsGroupD);
        setMenuItemState("pagePrev", flag, buttonsGroupD);
        setMenuItemState("pageFirst", flag, buttonsGroupD);
        setMenuItemState("pageLast", flag, buttonsGroupD);
        setMenuItemState("pageGoto", flag, buttonsGroupD);
    }

    public boolean isPageNavEnabled() {
        return pageNavEnabled;
    }

    public void setPageSelectEnabled(boolean flag) {
        pageSelectEnabled = flag;
        setMenuItemState("pageSelect", flag, buttonsGroupD);
        setMenuItemState("clearSelect", flag, buttonsGroupD);
    }

    public boolean isPageSelectEnabled() {
        return pageSelectEnabled;
    }

    /**
     * While isBusy6() is true, the change is wrapped in a Command with id 22 and handed to
     * dispatchCommand instead of being applied now. The other public setters below follow the same
     * pattern with their own ids.
     */
    public final void setZoomAreaEnabled(boolean flag) {
        if (isBusy6()) {
            dispatchCommand(new Command(22, flag));
        } else {
            applyZoomAreaEnabled(flag);
        }
    }

    private final void applyZoomAreaEnabled(boolean flag) {
        // batch the button updates and relayout once at the end
        boolean b = false;
        if (!this.batchMode && isDocumentOpen()) {
            this.batchMode = true;
            b = true;
        }
        this.flagAh = flag;
        setButtonState("zoomarea", this.flagAh, this.annotationBarsA);
        setButtonState("zoomin", this.flagAh, this.annotationBarsA);
        setButtonState("zoomout", this.flagAh, this.annotationBarsA);
        setButtonState("ftow", this.flagAh, this.annotationBarsA);
        setButtonState("ftoh", this.flagAh, this.annotationBarsA);
        setButtonState("best", this.flagAh, this.annotationBarsA);
        setButtonState("rotr", this.flagAh, this.annotationBarsA);
        setButtonState("rotl", this.flagAh, this.annotationBarsA);
        setButtonState("rotv", this.flagAh, this.annotationBarsA);
        refreshPanels();
        if (engine != null) {
            engine.setClipped(flag);
        }
        applyInvert(isInverted());
        setToolbarEnabled(getCurrentPage2());
        burnAnnotations2(this.isCompact(), this.isColorEnabled());
        if (b) {
            this.batchMode = false;
            relayout();
        }
    }

    public final boolean isZoomAreaEnabled() {
        return flagAh;
    }

    /**
     * flagAs is always set to true, even for false, so it records that the override was applied at
     * all. The chosen value goes into closing2.
     */
    public final void setRotateOverride(boolean flag) {
        flagAs = true;
        this.closing2 = flag;
        if (engine != null) {
            engine.setTracking(flag);
        }
    }

    public final void setInvertEnabled(boolean flag) {
        if (isBusy6()) {
            dispatchCommand(new Command(23, flag));
        } else {
            applyInvertEnabled(flag);
        }
    }

    private final void applyInvertEnabled(boolean flag) {
        boolean b = false;
        if (!this.batchMode && isDocumentOpen()) {
            this.batchMode = true;
            b = true;
        }
        this.flagAi = flag;
        setButtonState("invert", this.flagAi, this.annotationBarsA);
        refreshPanels();
        applyInvert(isInverted());
        setToolbarEnabled(getCurrentPage2());
        burnAnnotations2(this.isCompact(), this.isColorEnabled());
        if (b) {
            this.batchMode = false;
            relayout();
        }
        // Menu states are refreshed only once the components are built.
        if (this.built) {
            updateMenuStates();
        }
    }

    public final boolean isInvertEnabled() {
        return flagAi;
    }

    public final void setToolbarEnabled(boolean flag) {
        if (this.isBusy6()) {
            dispatchCommand(new Command(15, flag));
        } else {
            applyToolbarEnabled(flag);
        }
    }

    public final void applyToolbarEnabled(boolean flag) {
        this.setSmooth(flag);
    }

    private final void applyPaletteEnabled(boolean flag) {
        this.flagD9 = flag;
        if (this.engine != null) {
            this.engine.setAnimated(flagD9);
        }
    }

    public final boolean isPaletteEnabled() {
        return flagD9;
    }

    // Builds the tool panels on first use and fills them with their button sets.
    protected final void refreshPanels() {
        if (AppUtil.isSuspended()) {
            return;
        }
        try {
            if (loaded && !exporting && !annotReady && actionsEnabled && !AppUtil.isSuspended()) {
                if (hasVisibleItems(annotationBarsA)) {
                    boolean flag = true;
                    // A zero or negative width or height means "no panel 1". A null size does not
                    // block creation.
                    if (bookmarkSize != null && (bookmarkSize.width <= 0 || bookmarkSize.height <= 0)) {
                        flag = false;
                    }
                    if (groupAController == null && flag) {
                        groupAController = new ImageCache(this, instanceName, bookmarkSize, bookmarkMinSize, "toolPanel1", AppUtil.getToolbarStyle(), false, 0);
                        groupAController.setOwner(this);
                        // When dirty2 is set, panel 1 always starts collapsed. Otherwise the
                        // stored preference decides, and with no prefReader the panel keeps its
                        // default.
                        if (dirty2) {
                            groupAController.setCollapsed(true);
                        } else if (prefReader != null) {
                            groupAController.setCollapsed(prefReader.isToolPanel1Collapsed(false, this));
                        }
                        if (!printWarning) {
                            // Inserted at index 1. A component added there later, such as
                            // toolPanel2, pushes this one to index 2.
                            add(groupAController, 1);
                            printWarning = true;
                        }
                    }
                }
                if (groupAController != null && !menuBusy) {
                    groupAController.populate(annotationBarsA, true, 0, this, getOverlay(), mouseHandler3, cacheKey6, cacheKey7, instanceName);
                    menuBusy = true;
                    createLinkButton();
                }
                if (hasVisibleItems(adjustItems) || isAdjustEnabled2()) {
                    setButtonState("adjust", isAdjustEnabled2(), adjustItems);
                    showAdjustPanel(this);
                }
                if (displayCanvas != null && !menuVisible) {
                    displayCanvas.populate(adjustItems, true, 0, this, getOverlay(), mouseHandler3, cacheKey6, cacheKey7, instanceName);
                    createAdjustButton();
                    ensureFnModeButton();
                    if (!displayCanvas.isVisible()) {
                        displayCanvas.setVisible(true);
                    }
                    menuVisible = true;
                }
                if (hasVisibleItems(annotationBarsB) && fitToWidth) {
                    showFilterPanel(this);
                }
                if (bottomToolbar != null && !cropVisible) {
                    bottomToolbar.populate(annotationBarsB, false, clickCount, this, getOverlay(), mouseHandler3, cacheKey6, cacheKey7, instanceName);
                    cropVisible = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void showAdjustPanel(DocumentPanel panel) {
        try {
            // A zero or negative width or height skips the adjust panel, and exceptions are
            // ignored.
            if (annotationSize != null && (annotationSize.width <= 0 || annotationSize.height <= 0)) {
                return;
            }
            if (displayCanvas == null) {
                displayCanvas = new ImageCache(panel, instanceName, annotationSize, annotationMinSize, "toolPanel2", AppUtil.getToolbarStyle(), true, 2);
                displayCanvas.setOwner(this);
                // When htmlMode is set, panel 2 always starts collapsed.
                if (htmlMode) {
                    displayCanvas.setCollapsed(true);
                } else if (prefReader != null) {
                    displayCanvas.setCollapsed(prefReader.isToolPanel2Collapsed(false, this));
                }
                if (!closeRequested2) {
                    add(displayCanvas, 1);
                    closeRequested2 = true;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private final void showFilterPanel(DocumentPanel panel) {
        try {
            if (searchSize != null && (searchSize.width <= 0 || searchSize.height <= 0)) {
                return;
            }
            if (bottomToolbar == null) {
                bottomToolbar = new ImageCache(panel, instanceName, searchSize, preferredSize, "toolPanel3", AppUtil.getToolbarStyle(), false, 3);
                bottomToolbar.setOwner(this);
                bottomToolbar.setBordered(false);
                // In restricted mode, feature flag 11 forces panel 3 open regardless of the stored
                // preference.
                if (AppUtil.isRestricted()) {
                    if (FeatureFlags.isEnabled(11)) {
                        bottomToolbar.setCollapsed(false);
                    } else if (prefReader != null) {
                        bottomToolbar.setCollapsed(prefReader.isToolPanel3Collapsed(false, this));
                    }
                } else if (prefReader != null) {
                    bottomToolbar.setCollapsed(prefReader.isToolPanel3Collapsed(false, this));
                }
                // paintPending is set even when hidden annotations keep the panel from being
                // added, so a later call never adds it.
                if (!paintPending) {
                    if (!isAnnotationsHidden2()) {
                        add(bottomToolbar);
                    }
                    paintPending = true;
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void setPrintToolEnabled(boolean flag) {
        if (isBusy6()) {
            dispatchCommand(new Command(21, flag));
        } else {
            applyPrintToolEnabled(flag);
        }
    }

    /**
     * Unlike the zoom-area and invert variants, this one always updates menu states, whether or
     * not it owned the batch.
     */
    private final void applyPrintToolEnabled(boolean flag) {
        boolean b = false;
        if (!this.batchMode && isDocumentOpen()) {
            this.batchMode = true;
            b = true;
        }
        this.zoomEnabled2 = flag;
        setButtonState("print", this.zoomEnabled2, this.annotationBarsA);
        refreshPanels();
        if (b) {
            this.batchMode = false;
            relayout();
        }
        updateMenuStates();
    }

    public final boolean isPrintToolEnabled() {
        return zoomEnabled2;
    }

    public final void setPageLayoutFlags(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
        this.allowSave2 = flag1;
        this.autoWidth = flag2;
        this.flagL7 = flag3;
        this.compact2 = flag4;
        this.gridAnimated = flag5;
        this.canClose = flag6;
        this.gridVertical = flag7;
        // Page layout counts as enabled when at least one of the seven flags is true. Each button
        // below then also needs its own flag, so with flag1 true and the rest false only "page" is
        // enabled.
        if (this.allowSave2 || this.autoWidth || this.flagL7 || this.compact2 || this.gridAnimated || this.canClose || this.gridVertical) {
            flagAj = true;
        } else {
            flagAj = false;
        }
        setPageLayoutEnabled(flagAj);
    }

    public final void setPageLayoutEnabled(boolean flag) {
        if (isBusy6()) {
            dispatchCommand(new Command(25, flag));
        } else {
            applyPageLayoutEnabled(flag);
        }
    }

    private final void applyPageLayoutEnabled(boolean flag) {
        // flagAj is stored even when nothing is loaded. The buttons are refreshed only once a
        // document is loaded, and any exception is swallowed.
        flagAj = flag;
        if (loaded) {
            try {
                boolean b = false;
                if (!this.batchMode && isDocumentOpen()) {
                    this.batchMode = true;
                    b = true;
                    // The view is hidden only by the call that starts the batch, and it is
                    // re-shown at the end of that same call.
                    setViewFlag(false);
                }
                setButtonState("page", (flag && this.allowSave2), this.adjustItems);
                setButtonState("thumbs", (flag && this.autoWidth), this.adjustItems);
                setButtonState("twopage", (flag && this.flagL7), this.adjustItems);
                setButtonState("thumbsleft", (flag && this.compact2), this.adjustItems);
                setButtonState("thumbsbottom", (flag && this.gridAnimated), this.adjustItems);
                setButtonState("thumbsright", (flag && this.canClose), this.adjustItems);
                setButtonState("thumbstop", (flag && this.gridVertical), this.adjustItems);
                applyInvert(isInverted());
                setToolbarEnabled(getCurrentPage2());
                burnAnnotations2(this.isCompact(), this.isColorEnabled());
                refreshPanels();
                if (b) {
                    this.batchMode = false;
                    setViewFlag(true);
                    // Menu states, relayout, usage logging and zoom reset happen only when actions
                    // are enabled.
                    if (actionsEnabled) {
                        updateMenuStates();
                        relayout();
                        AppUtil.logUsage(10, 14, instanceName);
                        this.resetZoom();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public final boolean isPageLayoutEnabled() {
        return this.flagAj;
    }

    public final void setThumbnailsEnabled(boolean flag) {
        if (isBusy6()) {
            dispatchCommand(new Command(30, flag));
        } else {
            applyThumbnailsEnabled(flag);
        }
    }

    /**
     * Requires an engine. A null engine throws NullPointerException.
     */
    private final void applyThumbnailsEnabled(boolean flag) {
        flagAk = flag;
        engine.setShowGrid(flagAk);
    }

    public final boolean isThumbnailsEnabled() {
        return flagAk;
    }

    /**
     * Applied at once, without the isBusy6() queueing the other setters use.
     */
    public final void setDisplayButtonsEnabled(boolean flag) {
        applyDisplayButtonsEnabled(flag);
    }

    public final void setSmoothScroll(boolean flag) {
        try {
            if (engine != null) {
                engine.setCropEnabled(flag);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports false when there is no engine or the engine throws.
     */
    public final boolean isSmoothScroll() {
        boolean flag = false;
        try {
            if (engine != null) {
                flag = engine.isSnapEnabled();
            }
        } catch (Exception e) {
        }
        return flag;
    }

    public final void setCacheEnabled2(boolean flag) {
        try {
            AppUtil.setCacheEnabled(flag);
        } catch (Exception e) {
        }
    }

    public final void setDebugEnabled(boolean flag) {
        try {
            AppUtil.setDebugEnabled(flag);
        } catch (Exception e) {
        }
    }

    public final void setEmbeddedMode(boolean flag) {
        this.autoLoad = flag;
    }

    public final boolean isEmbeddedMode() {
        return autoLoad;
    }

    public final void setAntialiasEnabled(boolean flag) {
        try {
            if (engine != null) {
                engine.setSelectable(flag);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports false when there is no engine or the engine throws.
     */
    public final boolean isAntialiasEnabled() {
        boolean flag = false;
        try {
            if (engine != null) {
                flag = engine.isInteractive();
            }
        } catch (Exception e) {
        }
        return flag;
    }

    /**
     * The flag is stored even with no engine. Engine errors are ignored.
     */
    public final void setBuiltinEnabled(boolean flag) {
        this.dirty = flag;
        try {
            if (engine != null) {
                engine.setSyncScroll(this.dirty);
            }
        } catch (Exception e) {
        }
    }

    public final void setHiddenFlag(boolean flag)
    {
        this.chained = flag;
    }

    public final void setLoggingEnabled(boolean flag) {
        Environment.setLogging(flag);
    }

    public static final void setLogFile(String name) {
        Environment.setLogFile(name);
    }

    public static final void setLogName(String name) {
        Environment.setLogName(name);
    }

    public static final String getLogName() {
        return Environment.getLogName();
    }

    public final void setBorderEnabled(boolean flag) {
        this.isDebugFlag = flag;
    }

    /**
     * antialias4 records the request at once, even when the apply is queued.
     */
    public final void setByEnabled(boolean flag) {
        antialias4 = flag;
        if (isBusy6()) {
            dispatchCommand(new Command(29, flag));
        } else {
            applyByFlag(flag);
        }
    }

    private final void applyByFlag(boolean flag) {
        applyFlagsPair(flag, flag);
    }

    /**
     * Shared core of the bulk enable and disable path. flag1 drives the file, view, zoom-area and
     * print groups and flag2 drives only page layout. Only the call that switches batchMode on
     * restores it, re-shows the view and relayouts, so the nested apply calls below skip their own
     * relayout.
     */
    private final void applyFlagsPair(boolean flag1, boolean flag2) {
        try {
            boolean begin = false;
            if (!this.batchMode && isDocumentOpen()) {
                this.batchMode = true;
                begin = true;
                setViewFlag(false);
            }
            // The global enable and disable counters move only when cursorHidden is set and
            // autoSave3 is clear.
            if (this.cursorHidden && !autoSave3) {
                if (!flag1 && !flag2) {
                    AppUtil.disableAllCount++;
                } else {
                    AppUtil.enableAllCount++;
                }
            }
            // animating stays false while the flags change and is set back to true only after the
            // whole sequence succeeds.
            animating = false;
            // A pending count above zero with an open document resets rotation to 0 before any
            // button state changes.
            if (getPendingCount() != 0 && isDocumentOpen()) {
                setRotation(0);
            }
            this.dirtyFlag3 = flag1;
            showToolbar2 = flag1;
            flagAh = flag1;
            this.openEnabled = flag1;
            this.closeEnabled = flag1;
            this.showToolbar = flag1;
            this.zoomEnabled = flag1;
            this.zoomEnabled2 = flag1;
            this.flagAj = flag2;
            // Disabling also clears alwaysSaveAnnotations and crop. Enabling leaves both as they
            // were.
            if (!flag1) {
                this.alwaysSaveAnnotations = flag1;
                this.setCropEnabled(flag1);
            }
            applyFileState(flag1);
            applyVisibleFlag(flag1);
            applyZoomAreaEnabled(flag1);
            applyPrintToolEnabled(flag1);
            applyPageLayoutEnabled(flag2);
            // On enable, the flip and adjust buttons are restored from their stored flipped and
            // adjustEnabled states rather than forced on. On disable, they are forced off without
            // changing those stored states, so a later enable brings back the earlier choice.
            if (flag1) {
                this.setFlipState(this.flipped);
                this.setAdjustState(adjustEnabled);
            } else {
                setButtonState("fliph", flag1, this.annotationBarsA);
                setButtonState("flipv", flag1, this.annotationBarsA);
            }
            if (flag1) {
                this.setMagnifyState(magnifyEnabled);
            } else {
                setButtonState("magnify", flag1, this.annotationBarsA);
            }
            if (flag1) {
                this.setZoom100State(zoom100Enabled);
            } else {
                setButtonState("zoom100", flag1, this.annotationBarsA);
            }
            if (flag1) {
                applyInvertEnabled(flagAi);
            } else {
                setButtonState("invert", flag1, this.annotationBarsA);
            }
            // On enable, the adjust-image controls follow feature flag 59, not flag1.
            if (flag1) {
                setAdjustImageEnabled(FeatureFlags.isEnabled(59));
            } else {
                setButtonState("adjustImage", flag1, this.annotationBarsA);
            }
            refreshPanels();
            if (begin) {
                this.batchMode = false;
                setViewFlag(true);
                updateMenuStates();
                if (actionsEnabled) {
                    relayout();
                    AppUtil.logUsage(10, 15, instanceName);
                    this.resetZoom();
                }
            }
            animating = true;
        } catch (Exception e) {
            if (AppUtil.isVerbose()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The item is active only with feature flag 63 and adjust support in the Environment.
     */
    public final void setAdjustImageFlag(boolean flag) {
        setItemActive("adjustImage", flag && FeatureFlags.isEnabled(63) && Environment.isAdjustAvailable());
    }

    /**
     * The toolbar button also needs adjust support in the Environment. The numbered menu items
     * follow the flag alone.
     */
    public final void setAdjustImageEnabled(boolean flag) {
        setButtonState("adjustImage", flag && Environment.isAdjustAvailable(), this.annotationBarsA);
        setButtonState("1011", flag, this.buttonsGroupD);
        setButtonState("1012", flag, this.buttonsGroupD);
        setButtonState("1013", flag, this.buttonsGroupD);
        setButtonState("1014", flag, this.buttonsGroupD);
        setButtonState("1015", flag, this.buttonsGroupD);
        setButtonState("1016", flag, this.buttonsGroupD);
        setButtonState("1017", flag, this.buttonsGroupD);
        setButtonState("1018", flag, this.buttonsGroupD);
        setButtonState("1019", flag, this.buttonsGroupD);
    }

    /**
     * True only when every group, including page layout, is on. The invert flag is not checked.
     */
    public final boolean isFullyEnabled() {
        return this.openEnabled && this.closeEnabled && this.showToolbar && this.dirtyFlag3 && this.zoomEnabled && this.zoomEnabled2 && flagAh && flagAj;
    }

    public final void setMenuEnabled(boolean flag) {
        if (isBusy6()) {
            dispatchCommand(new Command(24, flag));
        } else {
            applyMenuEnabled(flag);
        }
    }

    /**
     * Forces the zoom-area and print-tool flags before re-applying their groups, so their button
     * sets match the new value. Menu states are refreshed only when this call owned the batch and
     * actions are enabled.
     */
    private final void applyMenuEnabled(boolean flag) {
        try {
            boolean begin = false;
            if (!this.batchMode && isDocumentOpen()) {
                this.batchMode = true;
                begin = true;
                setViewFlag(false);
            }
            // A pending count above zero with an open document resets rotation to 0 first.
            if (getPendingCount() != 0 && isDocumentOpen()) {
                setRotation(0);
            }
            flagAh = flag;
            this.zoomEnabled2 = flag;
            applyFileState(flag);
            applyPrintToolEnabled(flag);
            applyZoomAreaEnabled(flag);
            applyInvertEnabled(flag);
            refreshPanels();
            if (begin) {
                this.batchMode = false;
                setViewFlag(true);
                if (actionsEnabled) {
                    updateMenuStates();
                    relayout();
                    AppUtil.logUsage(10, 16, instanceName);
                    this.resetZoom();
                }
            }
        } catch (Exception e) {
            if (AppUtil.isVerbose()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Includes the invert flag but not page layout. isStatusEnabled is the reverse.
     */
    public final boolean isMenuEnabled() {
        return this.zoomEnabled2 && flagAh && this.openEnabled && this.closeEnabled && this.dirtyFlag3 && this.showToolbar && flagAi;
    }

    public final void setStatusEnabled(boolean flag) {
        if (isBusy6()) {
            dispatchCommand(new Command(28, flag));
        } else {
            applyStatusEnabled(flag);
        }
    }

    /**
     * Unlike the other apply methods, this one calls the public setters setMenuEnabled and
     * setPageLayoutEnabled. If isBusy6() is true at that moment, both are queued as Commands
     * instead of being applied inside this batch.
     */
    private final void applyStatusEnabled(boolean flag) {
        try {
            boolean begin = false;
            if (!this.batchMode && isDocumentOpen()) {
                this.batchMode = true;
                begin = true;
                setViewFlag(false);
            }
            if (getPendingCount() != 0 && isDocumentOpen()) {
                setRotation(0);
            }
            setMenuEnabled(flag);
            setPageLayoutEnabled(flag);
            refreshPanels();
            if (begin) {
                this.batchMode = false;
                setViewFlag(true);
                if (actionsEnabled) {
                    updateMenuStates();
                    relayout();
                    AppUtil.logUsage(10, 17, instanceName);
                    this.resetZoom();
                }
            }
        } catch (Exception e) {
            if (AppUtil.isVerbose()) {
                e.printStackTrace();
            }
        }
    }

    public final boolean isStatusEnabled() {
        return this.zoomEnabled2 && flagAh && flagAj && this.openEnabled && this.closeEnabled && this.dirtyFlag3 && this.showToolbar;
    }

    public void setAllPanelsEnabled(boolean flag) {
        setSaveEnabled(flag);
        setPrintEnabled(flag);
        setSaveAsEnabled(flag);
        setViewEnabled(flag);
        setPageNavEnabled(flag);
        setPageSelectEnabled(flag);
        setPrintPreviewEnabled(flag);
    }

    public boolean areAllPanelsEnabled() {
        return isUrlListEnabled() && isPrintPageEnabled() && isLinkEnabled() && isViewEnabled() && isPageNavEnabled() && isPageSelectEnabled();
    }

    /**
     * updateSelection runs once after all tool groups have been switched.
     */
    public void setAllToolsEnabled(boolean flag) {
        aboutShown = flag;
        setMenuGroupsEnabled(flag);
        setMarginsEnabled(flag);
        setImageMenuEnabled(flag);
        setSignatureEnabled(flag);
        setRulersEnabled(flag);
        setRedoEnabled(flag);
        setStampsEnabled(flag);
        setGridEnabled(flag);
        updateSelection();
    }

    public boolean areAllToolsEnabled() {
        return this.areMenuGroupsEnabled() && isPasteAllowed() && isEditable() && isDirty() && isResizeAllowed() & isCopyAllowed();
    }

    /**
     * Requires an engine. A null engine throws NullPointerException here and in the other list
     * getters below.
     */
    public final String[] getLabels() {
        return engine.getLabelList();
    }

    public final String[] getValues() {
        return engine.getValueList();
    }

    /**
     * With no engine, this reports one.
     */
    public final int getCount() {
        if (this.engine != null) {
            return engine.getCountValue();
        }
        return 1;
    }

    /**
     * Requires an engine.
     */
    public final void setIndex(int index) {
        engine.setAnimationIndex(index);
    }

    public final String[] getNames() {
        return engine.getNameList();
    }

    public final Color[] getColors() {
        return engine.getColorList();
    }

    public final String[] getGroupNames() {
        return engine.getGroupNameList();
    }

    public final Color[] getGroupColors() {
        return engine.getGroupColorList();
    }

    public final String[] getAltNames() {
        return engine.getAltNameList();
    }

    public final Color[] getAltColors() {
        return engine.getAltColorList();
    }

    /**
     * Ignored, even while busy, when there is no engine. The Command takes names, altNames,
     * colors, altColors, which is not the parameter order used here.
     */
    public final void setColorScheme(String[] names, Color[] colors, String[] altNames, Color[] altColors) {
        if (engine != null) {
            if (isBusy6()) {
                dispatchCommand(new Command(43, names, altNames, colors, altColors));
            } else {
                applyColorScheme(names, colors, altNames, altColors);
            }
        }
    }

    /**
     * Ignored when there is no engine.
     */
    public final void setColorSchemeSimple(String[] names, Color[] colors) {
        if (engine != null) {
            if (isBusy6()) {
                dispatchCommand(new Command(92, names, colors));
            } else {
                applyColors(names, colors);
            }
        }
    }

    private final void applyColorScheme(String[] names, Color[] colors, String[] altNames, Color[] altColors) {
        if (engine != null) {
            engine.setColorScheme(names, colors, altNames, altColors);
        }
    }

}
