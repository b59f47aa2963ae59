package ji.document;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import ji.adjustment.Adjustable;
import ji.adjustment.AdjustmentHandler;
import ji.awt.AwtHelper;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import app.graphic.InputDialog;
import app.image.DecodeParams;
import app.image.ImageOptions;
import ji.io.FileHandler;
import ji.io.Log;
import ji.io.PrefReader;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.Environment;
import ji.util.FeatureFlags;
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

public class DocumentPanel extends jiPanel
    implements ActionListener, CommandListener, ProgressListener, BorderListener, 
               ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener,
               PageListener, ColorListener, Adjustable, LoadListener, DocumentListener,
               ClosingListener, MenuActions, ModeListener {

    public static boolean globalFlag = false;

    private boolean ready = true;
    
    private DocumentModel host = null;
 
    private MenuFactory menuFactory = null;

    protected DocumentEngine engine = null;
    private boolean loaded = false;

    // prompt used to ask for the print range
    private InputDialog inputDialog = null;

    private boolean showToolbar = true;

    private boolean zoomEnabled  = true;
    private boolean scrollEnabled = true;

    private boolean keysEnabled = true;
    private boolean mouseEnabled = true;
    private boolean menuEnabled = true;
    private boolean popupEnabled = true;

    private long lastClickTime = 0L;
    private long lastMoveTime = 0L;

    private NamedThread overlay = null;
    
    private boolean busy = false;

    private boolean openedHidden = false;
    
    private boolean closing = false;       

    private boolean keyboardEnabled = true;
    private boolean inputEnabled = true;
    private boolean antialias = true;
    private boolean smoothing = true;
    private boolean allowShortcuts = true;

    private boolean annotationMode = true;
    private boolean drawGrid = true;
    private boolean openFromMenu = false;

    private boolean displayName = false;

    private String pendingTarget = null;
    
    private boolean allowPan = true;

    private Object syncLock = new Object();
    
    private boolean inBatch = false;
    private PrefReader prefReader = null;

    private boolean interactionEnabled = true;

    private Vector dialogOpen = new Vector();

    // passed to the engine once, then reset
    private boolean hideNext = false;

    private boolean scrollActivity = false;

    private int delayMs = 300;

    private boolean active = true;

    // number of selected pages
    private int selectedCount = 0;
    
    private boolean hasPermission = true;

    private boolean drawingLine = false;
    private boolean depthPx = false;

    private boolean cachingEnabled = true;

    private boolean autoLoad = true;

    private boolean moveToMode = false;
    private boolean issuingCommand = false;
    private boolean annotationsDirty = false;
    private boolean annotationsShown = false;
    
    private boolean fitWidth = false;
    private boolean centered = false;
    private String colorProfile = null;

    private ItemMap annotationLayer = null;
    private NamedThread highlightLoader = null;

    private NamedThread leftBar = null;
    private NamedThread cropAction = null;
    private NamedThread printThread  = null;
    private NamedThread bottomBar  = null;
    private NamedThread bottomPanel  = null;
    private CacheBuffer cacheBuffer = null;
    private URL documentUrl = null;
    private String documentName = null;
    
    private int zoomLevel = 1;
    private boolean noDocument = true;

    private boolean cursorHidden = false;

    // copy of the view state kept while a state string is built
    private ImageOptions savedState = null;

    // false while the zoom area mode is being switched
    private boolean zoomAreaSettled = true;

    // false while the crop mode is being switched
    private boolean cropSettled = true;

    private boolean actionsEnabled = false;

    private Image pageImage = null;

    private int historyIndex = 0;
    /**
     * Index i holds page i + 1, so page numbers run from 1 to the array length.
     */
    private boolean[] selectedPages = null;

    // pages handed to the print task
    private boolean[] pagesToPrint = null;
    /**
     * Set together with pagesToPrint from selectedCount when pages are handed over. printPreview
     * prints nothing while it is 0 or less.
     */
    private int pagesToPrintCount = 0;
    private NamedThread statusIndicator = null;
    private boolean layoutPending = false;
    private static boolean initialized = false;
    private NamedThread openTask =  null;
    private Thread openThread =  null;

    private boolean allowLoad = true;

    private boolean animating = true;
    private boolean enabledTools = true;

    private boolean backPressed = false;
    private boolean zoomControl = true;

    private int clickCount = 0;
    private boolean canSave = true;

    private boolean canPrint = true;

    private String findText = null;

    private String pageRange = null;

    private NamedThread annotThread = null;

    private boolean fitToWindow = true;

    private boolean changing = false;

    private boolean autoSaveAll = false;
    private Object documentSourceObject = null;

    private FileHandler fileHandler = null;

    private ItemMap commandMap;

    private ImageOptions layoutSettings = null;
    private String currentStateText = null;

    private boolean zoomLocked = false;

    private boolean dirtyTracking = false;

    private boolean dialogActive = false;

    private boolean flipped = true;

    private boolean autoSaveOnClose = true;

    private boolean hasDocument = true;

    private boolean annotResizable = true;

    private boolean annotMovable = true;

    // set while an invert change is pending; invertValue then holds the new state
    private boolean invertChanging = false;

    private boolean invertValue = false;

    private AnnotationPlacer annotationPlacer = null;

    private String debugTag = null;

    private boolean selectionActive = false;
    private ActionFlags actionFlags = new ActionFlags();
    private boolean toolStatesReady = false;

    EventHandler pendingEvent = null;

    final Object lock = new Object();

    private NamedThread burner = null;
    AdjustmentHandler adjustments = null;

    // true when the last state string was built with an explicit size
    private boolean explicitViewSize = false;

    private ButtonConfig[] pageItems = null;
    private ButtonConfig[] mainItems = null;

    private Dimension preferredSize = new Dimension(0, 0);
    private Dimension itemSize = new Dimension(0, 0);
    private Dimension itemMinSize = new Dimension(0, 0);

    private ImageCache toolbarGroup = null;
    private ImageCache displayCanvas = null;
    private boolean printWarning = false;

    private boolean closeRequested = false;
    private ImageCache bottomToolbar = null;

    private boolean layoutDirty = false;
    private boolean paintPending = false;

    private boolean layoutLocked = false;
    private boolean multiPage = false;

    private static int instanceCount = 0;

    private boolean menuBusy = false;
    private boolean menuVisible = false;
    private boolean cropVisible = false;

    public int currentIndex = -1;

    private String annotationFilter = "type=ANNOTATION";


    /**
     * Asks the user for a page range and prints those pages; the current
     * page selection is restored afterwards.
     */
    private final void printRange() {

        resetCursor();

        if ( noDocument ) {
            return;
        }

        if ( !isPrintingAvailable() ) {
            return;
        }

        boolean repeat = true;

        // Invalid input asks again through continue. The loop ends only after a print request, a
        // cancel (null input) or any exception.
        while ( repeat ) {

            try {
                annotationPlacer.stopDrawing();
                if ( inputDialog == null ) {
                    inputDialog = new InputDialog(debugTag);
                }

                AppUtil.setDialogOpen(true);

                // ask the user for the page range to print
                String enteredInput = inputDialog.show(getLocalString(226),
                        getLocalString(228), this.getLocalString(229),
                        this.lookupString(getLocalString(230) + getPageCountFor(true)
                                + getLocalString(1196)), null, null, this, debugTag);

                requestFocus();

                updateSepEntries();

                if ( AppUtil.needsPrinterInit() ) {
                    if ( Environment.isPluginHost(debugTag) || Environment.isActiveXHost(debugTag) ) {
                        engine.initPrinter(this);
                    }
                }

                // A null input means the dialog was cancelled. A status message is shown and
                // DocumentCommand 9 is sent to the engine.
                if ( enteredInput != null ) {

                    // a trailing "-n" gives the last page of a range
                    int ws = 0;
                    // Only the first '-' counts. A leading '-' asks again. Otherwise the text
                    // after it must be a non-negative number, which becomes ws and is cut off
                    // before the list is parsed. "2,5-8" gives ws = 8 and the list "2,5".
                    int minPage = enteredInput.indexOf("-");
                    if ( minPage == 0 ) {
                        continue;
                    } else if ( minPage >= 1 ) {
                        String post = enteredInput.substring(minPage + 1);
                        if ( !AppUtil.isNumeric(post) ) {
                            continue;
                        }
                        ws = AppUtil.parseInt(post, 0);

                        if ( ws < 0 ) {
                            continue;
                        }
                        enteredInput = enteredInput.substring(0, minPage);
                    }

                    ItemMap range = new ItemMap("PrintRangeList", 2);
                    StringTokenizer tokenizer = new StringTokenizer(enteredInput, ",");
                    String key1 = "";
                    String key2 = "";
                    int pageCount = getPageCountFor(true);
                    // minSel starts at pageCount and maxSel at 0, so the first valid page sets
                    // both. If no token gives a page, maxSel stays 0 and the prompt is shown
                    // again.
                    int minSel = pageCount;
                    int maxSel = 0;
                    int pageIndex;
                    // key1 is pageCount zeros, used to left-pad each page number to a fixed width.
                    for ( pageIndex = 0; pageIndex < pageCount; pageIndex++ ) {
                        key1 += "0";
                    }

                    if ( tokenizer.countTokens() > 0 ) {

                        while ( tokenizer.hasMoreTokens() ) {

                            String token = AppUtil.trim(tokenizer.nextToken());
                            if ( AppUtil.isEmpty(token) ) {
                                continue;
                            } else if ( !AppUtil.isNumeric(token) ) {
                                continue;
                            }

                            int pageNo = AppUtil.parseInt(token, 0);

                            if ( pageNo > 0 ) {
                                // Numbers above the page count are clamped to the last page. Zero,
                                // negative and non-numeric tokens are skipped.
                                pageNo = Math.max(Math.min(pageNo, pageCount), 1);

                                minSel = Math.min(minSel, pageNo);
                                maxSel = Math.max(maxSel, pageNo);

                                // With 12 pages, page 5 gives "0000000000005" here and the key
                                // "000000000005". A page entered twice maps to the same key, so it
                                // is held once.
                                key2 = key1 + pageNo;

                                // zero-padded key keeps the pages in order
                                range.put(key2.substring(key2.length() - pageCount, key2.length()),
                                        new Integer(pageNo));
                            }
                        }
                    }

                    int minDoc = Math.max(minSel, 0);
                    int maxDoc = Math.min(maxSel, pageCount);
                    // maxFrom is the end given after '-', capped at the page count. Without a '-',
                    // ws is 0 and no run is added.
                    int maxFrom = Math.min(ws, pageCount);

                    if ( minDoc <= 0 || maxDoc <= 0 ) {
                        continue;
                    } else if ( minDoc > pageCount || maxDoc > pageCount ) {
                        AppUtil.showMessage(getLocalString(231) + (" (1-" + pageCount + ")"), this, debugTag);
                        continue;
                    }

                    if ( minDoc > 0 && maxDoc > 0 ) {
                    } else {
                        AppUtil.showMessage(getLocalString(231), this, debugTag);
                        continue;
                    }

                    // keep the current selection and select the entered pages
                    commitPageSelection();
                    // The old selection is copied out before selectedPages is replaced by a fresh
                    // array sized to the current page count.
                    boolean[] oldRanges = new boolean[this.selectedPages.length];
                    int oldCount = selectedCount;

                    for ( pageIndex = 0; pageIndex < selectedPages.length; pageIndex++ ) {
                        oldRanges[pageIndex] = selectedPages[pageIndex];
                    }

                    selectedPages = new boolean[getPageCountFor(true)];
                    selectedCount = 0;

                    // The run goes from the highest listed page up to maxFrom. "2,5-8" on a
                    // 10-page document selects 5 to 8 here and page 2 below. When maxFrom is below
                    // maxDoc, nothing is added here.
                    for ( pageIndex = maxDoc; pageIndex <= maxFrom; pageIndex++ ) {
                        selectedPages[pageIndex - 1] = true;
                        selectedCount++;
                    }

                    AwtHelper helper = range.keys();
                    Object key;
                    while ( helper.hasNext() ) {
                        key = helper.next();
                        Integer index = (Integer) range.get(key);
                        if ( index.intValue() > 0 ) {
                            if ( !selectedPages[index.intValue() - 1] ) {
                                selectedPages[index.intValue() - 1] = true;
                                selectedCount++;
                            }
                        }
                    }

                    repeat = false;

                    updateSelectionMenus();
                    pagesToPrintCount = selectedCount;
                    // The print task gets its own copy, because selectedPages is overwritten with
                    // the old selection right after printPreview returns.
                    pagesToPrint = new boolean[this.selectedPages.length];

                    for ( pageIndex = 0; pageIndex < selectedPages.length; pageIndex++ ) {
                        pagesToPrint[pageIndex] = selectedPages[pageIndex];
                    }

                    printPreview();

                    // restore the previous selection
                    for ( pageIndex = 0; pageIndex < selectedPages.length
                            && pageIndex < oldRanges.length; pageIndex++ ) {
                        selectedPages[pageIndex] = oldRanges[pageIndex];
                    }
                    // Only the overlapping part of the arrays is restored if the page count
                    // changed. The count is put back as it was, not recounted.
                    selectedCount = oldCount;
                    updateSelectionMenus();
                } else {
                    repeat = false;
                    Environment.showStatus(getLocalString(383) + ".");
                    if ( engine != null ) {
                        engine.handleEvent(new DocumentCommand(this, 9, ""));
                    }
                }
            } catch ( Exception ex ) {
                // An exception ends the prompt loop instead of asking again. It is reported with
                // code 30.
                repeat = false;
                AppUtil.handleError(ex, "PrintRange", this, 30, this, debugTag);
            }
        }
    }

    /**
     * Every action here calls this first. Exceptions are ignored, so a null or failing engine does
     * not stop the action.
     */
    private final void resetCursor() {
        try {
            if ( engine != null ) {
                engine.setStarted(false);
            }
        } catch ( Exception e ) {
        }
    }

    public final void undoEdit() {
        resetCursor();
        // When needsDispatch() is true, the work is queued as Command 31 and not run here. The
        // other public actions split the same way.
        if ( needsDispatch() ) {
            dispatchCommand(new Command(31));
        } else {
            previewPage();
        }
    }

    private final void previewPage() {
        resetCursor();
        if ( !noDocument ) {
            if ( hasDocument ) {
                if ( this.isPrintingAvailable() ) {
                    startExportTask();
                } else {
                    startGotoPage();
                }
            } else {
                showHelp();
            }
        }
    }

    public final void fitPage() {
        resetCursor();
        if ( annotResizable ) {
            if ( needsDispatch() ) {
                dispatchCommand(new Command(35));
            } else {
                printPages();
            }
        } else {
            showHelp();
        }
    }

    public final void copySelection() {
        resetCursor();
        if ( annotResizable ) {
            if ( needsDispatch() ) {
                dispatchCommand(new Command(67));
            } else {
                cropToSelection();
            }
        } else {
            showHelp();
        }
    }

    private final void printPages() {
        resetCursor();
        if ( noDocument ) {
            return;
        }
        startClearTask();
    }

    private final void cropToSelection() {
        resetCursor();
        if ( !noDocument ) {
            startAnnotateTask();
        }
    }

    public final void printSelection() {
        resetCursor();
        if ( this.annotMovable ) {
            // Nothing happens when no page is selected.
            if ( selectedCount > 0 ) {
                commitPageSelection();
                pagesToPrintCount = selectedCount;
                // A separate copy is handed to the print task, so later changes to selectedPages
                // do not alter what is printed.
                pagesToPrint = new boolean[this.selectedPages.length];
                for ( int pageIndex = 0; pageIndex < selectedPages.length; pageIndex++ ) {
                    pagesToPrint[pageIndex] = selectedPages[pageIndex];
                }
                if ( needsDispatch() ) {
                    dispatchCommand(new Command(33));
                } else {
                    printPreview();
                }
            }
        } else {
            this.showHelp();
        }
    }

    private final void printPreview() {
        resetCursor();
        if ( noDocument ) {
            return;
        }

        if ( !isPrintingAvailable() ) {
            return;
        } else if ( pagesToPrintCount <= 0 ) {
            return;
        }

        startPrintTask();
    }

    private final void applyPrintSettings() {
        if ( engine != null ) {

            engine.setInteractionEnabled(interactionEnabled);
            engine.setHeader(findText);
            engine.setFooter(pageRange);

            engine.setAutoRotate(canPrint);
            engine.setHidden(hideNext);
        }

        // hideNext applies to one call only. It is cleared even when there is no engine.
        hideNext = false;
    }

    public final int getTotalPages() {
        // One page is reported when there is no engine or no decode parameters.
        int nPages = 1;
        if ( engine != null ) {
            DecodeParams params = engine.getDecodeParams();
            if ( params != null ) {
                nPages = params.pageCount;
            }
        }
        return nPages;
    }

    public final Object getClipboard() {
        try {
            // A null engine throws here and yields null. A null document falls back to
            // documentSourceObject.
            Object o = engine.getDocument();
            if ( o == null ) {
                o = documentSourceObject;
            }
            return o;
        } catch ( Exception e ) {
            return null;
        }
    }

    public final void setInvert(boolean invert) {
        // Set before dispatch, so isInverted reports the requested value until applyInvert has
        // run.
        invertChanging = true;
        this.invertValue = invert;
        if ( needsDispatch() ) {
            dispatchCommand(new Command(10, invert));
        } else {
            applyInvert(invert);
        }

    }

    private final void applyInvert(boolean invert) {
        if ( invert ) {
            engine.setInverted(true, true);
        } else {
            engine.setInverted(false, true);
        }
        refreshView();
        // Cleared only after refreshView, so updateInvertTool then reads the engine's own state.
        invertChanging = false;
        updateInvertTool();
    }

    private final void updateInvertTool() {
        try {
            if ( engine.isInverted() ) {
                // State 1 is used for an active tool and 2 for an inactive one, as for zoomarea
                // and crop below.
                setToolState("invert", 1);
                setItemChecked("invert", true, mainItems);
            } else {
                setToolState("invert", 2);
                setItemChecked("invert", false, mainItems);
            }
        } catch ( Exception e ) {
        }
    }

    private final void updateGrayscaleTool() {
        try {
            if ( engine.isGrayscale() ) {
                setItemChecked("imagegrayscale", true, mainItems);
            } else {
                setItemChecked("imagegrayscale", false, mainItems);
            }
        } catch ( Exception e ) {
        }
    }

    private final void updateProgressTools() {
        try {
            if ( FeatureFlags.isSet(183) ) {
                setItemChecked("displayprog1", true, mainItems);
            } else {
                setItemChecked("displayprog1", false, mainItems);
            }
        } catch ( Exception e ) {
        }
        try {
            if ( FeatureFlags.isSet(182) ) {
                setItemChecked("displayprog2", true, mainItems);
            } else {
                setItemChecked("displayprog2", false, mainItems);
            }
        } catch ( Exception e ) {
        }
    }

    private final void updatePerformanceTools() {
        if ( !hasPerformanceOptions() ) {
            return;
        }
        // Returns early unless performance options exist and flag 198 is set. Flag 199 only
        // disables the item, after its check mark has been set.
        if ( !FeatureFlags.isSet(198) ) {
            return;
        }
        try {
            if ( FeatureFlags.isSet(185) ) {
                setItemChecked("optperf", true, mainItems);
            } else {
                setItemChecked("optperf", false, mainItems);
            }
        } catch ( Exception e ) {
        }
        if ( FeatureFlags.isSet(199) ) {
            setItemEnabled("optperf", false, mainItems);
        }
    }

    public final boolean isInverted() {
        // While an invert change is pending, the requested value wins over both the engine and the
        // saved state.
        if ( invertChanging ) {
            return invertValue;
        }
    	if ( layoutSettings != null ) {
            // For document kinds 5 and 6 the engine value is used even when saved state exists.
            // The same rule holds in getViewMode.
            if ( layoutSettings.documentKind == 5 || layoutSettings.documentKind == 6 ) {
                if ( engine != null ) {
                    return engine.isInverted();
                } else {
                    return false;
                }
            } else {
                return layoutSettings.inverted;
            }
    	} else {
            if ( engine != null ) {
                return engine.isInverted();
            } else {
                return false;
            }
        }
    }

    public final void setZoomMode(boolean zoomMode) {
        if ( needsDispatch() ) {
            dispatchCommand(new Command(14, zoomMode));
        } else {
            applyZoom(zoomMode);
        }
    }

    public final void toggleZoomArea() {
        engine.setDragMode(false);
        applyZoom(!isZoomArea());
    }

    private final void applyZoom(boolean enabled) {

        // usage counters
        if ( cursorHidden && !noDocument ) {
            if ( enabled ) {
                AppUtil.zoomAreaOnCount++;
            } else {
                AppUtil.zoomAreaOffCount++;
            }
        }

        // Zoom area and crop exclude each other. Turning zoom area on turns crop off, and
        // setCropMode(true) turns zoom area off. Each calls the other only with false, so the
        // calls do not recurse.
        if ( enabled ) {
            setDocumentBusy(false);
        }
        if ( enabled ) {
            setCropMode(false);
        }
        if ( isZoomAreaActive() ) {
            applyZoomArea(enabled);
        } else {
            refreshToolStates();
        }
    }

    public final void setCropMode(boolean cropMode) {

        if ( cropMode ) {
            applyZoom(false);
        }
        if ( cropMode ) {
            setDocumentBusy(false);
        }
        if ( isCropActive() ) {
            applyCrop(cropMode);
        } else {
            refreshToolStates();
        }
    }

    public final void applyCrop(boolean change) {
        // While cropSettled is false, isCropActive returns true. refreshToolStates below then
        // shows the engine's crop mode even when crop is not enabled.
        cropSettled = false;
        if ( change ) {
            try {
                setGroupIndex("crop", 1, this.pageItems);
            } catch ( Exception e ) {
            }
            // The enabled flag is forced true so setCropMode(true) takes effect, then set back to
            // its previous value.
            boolean flag = engine.isCropEnabled();
            engine.setCropEnabled(true);
            engine.setCropMode(true);
            engine.setCropEnabled(flag);
            updateViewMode(getViewMode());
        } else {
            try {
                setGroupIndex("crop", 2, this.pageItems);
            } catch ( Exception e ) {
            }
            engine.setCropMode(false);
        }
        refreshToolStates();
        cropSettled = true;
    }

    public final void applyZoomArea(boolean change) {
        // While zoomAreaSettled is false, isZoomAreaActive returns true. The refresh below then
        // reflects the engine's zoom area mode even when zoom area is not enabled.
        zoomAreaSettled = false;
        if ( change ) {
            setItemChecked("zoomArea", true, mainItems);
            try {
                setGroupIndex("zoomarea", 1, this.pageItems);
            } catch ( Exception e ) {
            }
            // The enabled flag is forced true so setZoomAreaMode(true) takes effect, then set back
            // to its previous value.
            boolean flag1 = engine.isZoomAreaEnabled();
            engine.setZoomAreaEnabled(true);
            engine.setZoomAreaMode(true);
            engine.setZoomAreaEnabled(flag1);
            updateViewMode(getViewMode());
        } else {
            setItemChecked("zoomArea", false, mainItems);
            try {
                setGroupIndex("zoomarea", 2, this.pageItems);
            } catch ( Exception e ) {
            }
            engine.setZoomAreaMode(false);
        }
        refreshToolStates();
        zoomAreaSettled = true;
    }

    private final void refreshToolStates() {
        if ( toolStatesReady ) {
            try {
                if ( engine != null ) {
                    // A tool shows as on only when the engine mode is on and the mode is also
                    // active.
                    if ( engine.isZoomAreaMode() && isZoomAreaActive() ) {
                        setToolState("zoomarea", 1);
                        setItemChecked("zoomarea", true, mainItems);
                    } else {
                        setToolState("zoomarea", 2);
                        setItemChecked("zoomarea", false, mainItems);
                    }
                    if ( engine.isCropMode() && isCropActive() ) {
                        setToolState("crop", 1);
                        setItemChecked("crop", true, mainItems);
                    } else {
                        setToolState("crop", 2);
                        setItemChecked("crop", false, mainItems);
                    }
                    // undo is only offered in crop mode
                    if ( engine.canUndo() && isCropActive() ) {
                        setItemActive("undo", isDocumentOpen());
                        setItemEnabled("undo", isDocumentOpen(), mainItems);
                    } else {
                        setItemActive("undo", false);
                        setItemEnabled("undo", false, mainItems);
                    }
                }
            } catch ( Exception e ) {
            }
        }
        // These updates run even before toolStatesReady is set.
        refreshToolbar();
        updateInvertTool();
        updateGrayscaleTool();
        updateProgressTools();
        updatePerformanceTools();
    }

    public final boolean canCrop() {
        return engine.isCropMode();
    }

    public final void resetView() {
        engine.resetView();
    }

    public final boolean isZoomArea() {
        return engine.isZoomAreaMode();
    }

    public final void setZoomAreaEnabled(boolean enabled) {
        if ( !enabled ) {
            applyZoom(false);
        }
        engine.setZoomAreaEnabled(enabled);
    }

    public final boolean isZoomAreaActive() {
        if ( zoomAreaSettled ) {
            if ( noDocument ) {
                return false;
            } else {
                return engine.isZoomAreaEnabled();
            }
        } else {
            return true;
        }
    }

    public final boolean isCropActive() {
        if ( cropSettled ) {
            if ( noDocument ) {
                return false;
            } else {
                return engine.isCropEnabled();
            }
        } else {
            return true;
        }
    }

    /**
     * Builds a '#' separated view state string with the given scale;
     * resetScroll stores -1 for both scroll values.
     */
    public final String getViewState(double scale, boolean resetScroll) {

        // Saved settings are cleared in the panel and the engine, so the getters below read the
        // live view, and are then put back. If there were none, layoutSettings stays null and the
        // engine gets no state.
        saveCurrentState();
        layoutSettings = null;
        engine.setViewState((ImageOptions) null);
        int isInverted = 0;

        if ( isInverted() ) {
            isInverted = 1;
        }
        int scrollY = getScrollY();
        int scrollX = getScrollX();

        if ( resetScroll ) {
            scrollY = -1;
        }
        if ( resetScroll ) {
            scrollX = -1;
        }

        // Eleven '#' fields in the order parseState reads them: kind, mode, scrollX, scrollY,
        // inverted, scale, width, height, brightness, contrast, gamma. The mode is always 3 here.
        // With resetScroll the string begins "<kind>#3#-1#-1#".
        String s = String.valueOf(getDocumentKind()) + "#" + 3 + "#" + scrollX + "#" + scrollY
                + "#" + isInverted + "#" + scale + "#" + getViewWidth()
                + "#" + getViewHeight() + "#" + getBrightness()
                + "#" + getContrast() + "#" + getGamma();

        restoreState(false);
        if ( layoutSettings != null ) {
            engine.setViewState(layoutSettings);
        }

        return s;
    }

    public final String getViewStateRange(double scale, int viewWidth, int viewHeight,
            boolean resetScroll) {

        saveCurrentState();
        layoutSettings = null;
        engine.setViewState((ImageOptions) null);
        int isInverted = 0;

        if ( isInverted() ) {
            isInverted = 1;
        }
        int scrollY = getScrollY();
        int scrollX = getScrollX();

        if ( resetScroll ) {
            scrollY = -1;
        }
        if ( resetScroll ) {
            scrollX = -1;
        }

        // Same layout as getViewState, but the given viewWidth and viewHeight replace the current
        // view size.
        String s = String.valueOf(getDocumentKind()) + "#" + 3 + "#" + scrollX + "#" + scrollY
                + "#" + isInverted + "#" + scale + "#" + viewWidth + "#" + viewHeight
                + "#" + getBrightness() + "#" + getContrast()
                + "#" + getGamma();

        // Marks this string as built with an explicit size. getStateSnapshot clears the mark and
        // getViewState leaves it unchanged.
        explicitViewSize = true;
        restoreState(false);
        if ( layoutSettings != null ) {
            engine.setViewState(layoutSettings);
        }

        return s;
    }

    public final void saveCurrentState() {
        savedState = null;
        if ( layoutSettings != null ) {
            // A separate ImageOptions is kept, so layoutSettings can be cleared and rebuilt while
            // the state string is built.
            savedState = new ImageOptions(layoutSettings);
        }
    }

    public final void restoreState(boolean clearIfNone) {

        // With false, layoutSettings is left untouched when nothing was saved.
        if ( savedState != null ) {
            layoutSettings = new ImageOptions(savedState);
        } else if ( clearIfNone ) {
            layoutSettings = null;
        }
    }

    public final String getStateSnapshot() {
        saveCurrentState();
        layoutSettings = null;
        engine.setViewState((ImageOptions) null);

        int isInverted = 0;

        if ( isInverted() ) {
            isInverted = 1;
        }

        // Unlike getViewState, this uses the current view mode, scroll and scale.
        String s = String.valueOf(getDocumentKind()) + "#" + getViewMode()
                + "#" + getScrollX() + "#" + getScrollY()
                + "#" + isInverted + "#" + getScale()
                + "#" + getViewWidth() + "#" + getViewHeight()
                + "#" + getBrightness() + "#" + getContrast() + "#" + getGamma();

        explicitViewSize = false;
        restoreState(false);
        if ( layoutSettings != null ) {
            engine.setViewState(layoutSettings);
        }
        return s;
    }

    public final void loadState(String viewStateText) {
        setState(viewStateText, false);
    }

    public final void setState(String viewState, boolean isSaved) {
        if ( needsDispatch() ) {
            dispatchCommand(new Command(66, viewState, isSaved));
        } else {
            applyState(viewState, isSaved);
        }
    }

    public final void applyState(String viewState, boolean isSaved) {
        try {
            // A null string leaves the current settings as they are. A string that fails to parse
            // sets them to null, and that null is passed on to the engine.
            if ( viewState != null ) {
                layoutSettings = parseState(viewState);
                if ( engine != null ) {
                    engine.applyViewState(layoutSettings, isSaved);
                }
            }
        } catch ( Exception e ) {
        }
    }

    public final ImageOptions parseState(String viewState) {
        // The field is cleared first, so a wrong token count leaves it null and null is returned.
        // This replaces the panel's current settings, not only the return value.
        layoutSettings = null;

        try {
            if ( viewState != null ) {
                // eleven values separated by '#'
                StringTokenizer tokenizer = new StringTokenizer(viewState, "#");
                // StringTokenizer skips empty fields, so "1##3" counts as two tokens. Unparsable
                // fields fall back to defaults: viewMode 2, scale 1.0, width and height 0.0, and
                // AppUtil's defaults for brightness, contrast and gamma.
                if ( tokenizer.countTokens() == 11 ) {
                    layoutSettings = new ImageOptions();
                    layoutSettings.documentKind = AppUtil.parseInt(tokenizer.nextToken(),
                            0);
                    layoutSettings.viewMode = AppUtil.parseInt(tokenizer.nextToken(),
                            2);
                    layoutSettings.scrollX = AppUtil.parseInt(tokenizer.nextToken(),
                            0);
                    layoutSettings.scrollY = AppUtil.parseInt(tokenizer.nextToken(),
                            0);
                    layoutSettings.inverted = AppUtil.parseInt(tokenizer.nextToken(),
                            0) != 0;
                    layoutSettings.scale = AppUtil.parseDouble(tokenizer.nextToken(), 1.0);
                    layoutSettings.width = AppUtil.parseDouble(tokenizer.nextToken(), 0.0);
                    layoutSettings.height = AppUtil.parseDouble(tokenizer.nextToken(), 0.0);
                    layoutSettings.brightness = AppUtil.parseInt(tokenizer.nextToken(), AppUtil.defaultBrightness);
                    layoutSettings.contrast = AppUtil.parseInt(tokenizer.nextToken(), AppUtil.defaultContrast);
                    layoutSettings.gamma = AppUtil.parseInt(tokenizer.nextToken(), AppUtil.defaultGamma);
                } else {
                    Log.warn(debugTag, String.valueOf(this.displayName)
                    + ": Wrong format for states string ("
                    + tokenizer.countTokens()
                    + ")");
                }
            }
        } catch ( Exception e ) {
        }

        // An exception part-way through returns the partly filled object.
        return layoutSettings;
    }

    public final void setDisplayMode(int viewMode) {
        if ( needsDispatch() ) {
            dispatchCommand(new Command(2, viewMode));
        } else {
            applyDisplayMode(viewMode);
        }
    }

    private final void applyDisplayMode(int viewMode) {

        // The layout is reset behind a busy indicator only when it is not locked, no batch is
        // running, actions are enabled, a document is open and AppUtil allows deferring. Otherwise
        // the page is switched directly.
        if ( !layoutLocked && !inBatch && actionsEnabled && this.isDocumentOpen() && AppUtil.canDeferLayout() ) {
            AppUtil.showBusy(this.statusIndicator, debugTag);
            resetLayout(viewMode);
        } else {
            showPage(viewMode);
        }

    }

    private final void showPage(int viewMode) {

        // updateViewMode runs before the engine switches its mode.
        updateViewMode(viewMode);
        engine.setViewMode(viewMode, true);

    }

    public final int getViewMode() {
        if ( layoutSettings != null ) {
            if ( layoutSettings.documentKind == 5 || layoutSettings.documentKind == 6 ) {
                return engine.getViewMode();
            } else {
                return layoutSettings.viewMode;
            }
        } else {
            return engine.getViewMode();
        }
    }

    public final void setTraceLevel(int traceLevel) {
        AppUtil.setTraceLevel(traceLevel);
    }

    public final void setTraceFlags(int traceFlags) {
        AppUtil.setTraceFlags(traceFlags);
    }

    public final void setGridVisible(boolean visible) {
        if ( engine != null ) {
            engine.setGridVisible(visible);
        }
    }

    public final boolean isDocumentMode() {
        if ( engine != null ) {
            return engine.isDocumentMode();
        } else {
            return false;
        }
    }

    public final void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public final boolean isFlipped() {
        return flipped;
    }

    public final void setPage(int pageNumber) throws Exception {

        // Per-page flags are reset only when the page actually changes. They are reset before
        // dispatch, even if the number later turns out to be out of range.
        if ( pageNumber != getPageNumber() ) {
            centered = false;
            annotationsDirty = false;
            annotationsShown = false;
            fitWidth = false;
        }
        if ( needsDispatch() ) {
            dispatchCommand(new Command(9, pageNumber));
        } else {
            resetTimersAndGoTo(pageNumber);
        }

    }

    public final void setWorkingDir(String workingDir) {
        try {
            Environment.setWorkingDir(workingDir);
        } catch ( Exception e ) {
        }
    }

    public final void runCommand(String command) {
        try {
            engine.executeCommand(command);
        } catch ( Exception e ) {
        }
    }


    private final void resetTimersAndGoTo(int pageNumber) throws Exception {

        AppUtil.timing.pageRequestTime = System.currentTimeMillis();
        AppUtil.timing.pageRequestDuration = 0L;
        AppUtil.timing.renderStartTime = System.currentTimeMillis();
        AppUtil.timing.renderDuration = 0L;

        issuingCommand = true;

        // Valid pages are 1 to getPageCountFor(true). Other numbers are ignored without a message,
        // although the timers and issuingCommand have already been set.
        if ( pageNumber > 0 && pageNumber <= getPageCountFor(true) ) {
            gotoPage(pageNumber, 4);
        }
    }
}
