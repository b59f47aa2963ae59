package ji.document;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Vector;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationDialog;
import app.annotate.AnnotationSet;
import app.annotate.AnnotationStyle;
import ji.awt.NamedThread;
import app.graphic.AdjustPanel;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.image.ImageOptions;
import ji.io.FileHandler;
import ji.io.PrefReader;
import ji.res.LicenseInfo;
import ji.res.ResourceKey;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.FeatureFlags;
import ji.v1base.CheckItem;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EventFilter;
import ji.v1event.EventFlag;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.RenderJob;
import ji.v1event.ScrollListener;
import ji.v1event.StateEvent;

public class DocumentPanel extends jiPanel implements
    ActionListener,
    CommandListener,
    ProgressListener,
    BorderListener,
    ScrollListener,
    ActionHandler,
    MouseListener,
    ImageStateListener, ItemListener,
    PageListener, ColorListener, Adjustable,
    LoadListener,
    DocumentListener,
    ClosingListener,
    MenuActions, ModeListener {

    public static boolean verbose = false;

    private boolean ready = true;

    private DocumentModel host = null;

    protected DocumentPanel2 engine = null;

    private PanelMenu panelMenu_ = null;

    private boolean documentLoaded = false;

    private String fileName = null;

    private String caption = null;

    private boolean loaded = false;

    private boolean printing = false;

    private boolean showToolbar = true;

    private boolean zoomEnabled = true;
    private boolean zoomEnabled2 = true;

    private boolean annotateEnabled = true;

    private boolean mainMenuEnabled = true;

    private boolean toolsEnabled = true;

    private boolean adjustEnabled = true;

    private long lastClickTime = 0;

    private long lastMoveTime = 0;

    private NamedThread overlay = null;

    private boolean busy = false;

    private boolean statusPending = false;

    private boolean closing = false;

    private boolean dirtyLayout = false;

    private boolean annotationsToggle = true;

    private boolean openable = true;

    private boolean allowShortcuts = true;

    private boolean annotationMode = true;

    private boolean showToolbar2 = true;

    private boolean cacheEnabled = false;

    private boolean optionsEnabled = true;

    private boolean[] pageFlags = new boolean[11];

    private boolean pendingRefresh = false;

    private boolean allowPaste = true;

    private boolean dirty = false;

    private boolean displayName = false;

    private boolean settingsBlocked = false;

    private String pendingTarget = null;

    private CacheBuffer textBuffer = new CacheBuffer();

    private boolean cropping = false;

    private boolean awaitingReply = false;

    private PrefReader prefReader = null;

    private boolean layoutEnabled = true;

    private boolean bookmarkOpen = false;

    private boolean cacheCleared = false;

    private DocumentPanel parentDocument = null;

    private boolean active = true;

    private boolean appletMode = false;

    private boolean annotMenuAdded = false;

    private boolean editMenuAdded = false;

    private boolean refreshPending = false;

    private boolean compressed = false;

    private boolean hasPendingLoad = false;

    private boolean cacheEnabled2 = true;

    private boolean clipboardReady = true;

    private boolean bookmarksChanged = false;

    private boolean hasMenuBar = false;

    private boolean permissionsChecked = false;

    private boolean hasPermission = true;

    private boolean drawingLine = false;

    private boolean depthPx = false;

    private CheckItem colorSepItems[] = null;

    private boolean compact = false;

    private Applet applet = null;

    private boolean busy3 = false;

    private boolean openDone = false;

    private boolean colorsChanged = false;

    private boolean annotationsDirty = false;

    private boolean annotationsShown = false;

    private boolean fitWidth = false;

    private boolean centered = false;

    private static int instanceCount = 0;

    private boolean annotationsVisible = false;

    private boolean autoSaveEnabled = false;

    private int caretPage = 0;

    private boolean clearOnClose = false;

    private int fontSize = 12;

    private boolean closed = false;

    private boolean autoSave3 = true;

    private boolean cursorHidden = false;

    private boolean clickedLink = false;

    private boolean cancelled = false;

    private boolean draggingPage = false;

    private boolean monoGuard = false;

    private boolean pageSnap = true;

    private int lastPage = 0;

    private static String actionResult = null;

    private boolean scrolling = false;

    private boolean linkFollowed = false;

    private String pageRange = null;

    private boolean changing = false;

    private FileHandler fileHandler = null;

    private ImageOptions currentState = null;

    private String currentStateText = null;

    private boolean zoomLocked = false;

    private NamedThread linkBar = null;

    private boolean linkEnabled = true;

    private AnnotationDialog annotateLoader = null;

    private boolean documentLocked = false;

    private boolean autoSaveOnClose = true;

    private boolean[] pageMarks = null;

    private boolean autoCreate = true;

    private int adjustCount = 0;

    protected AnnotationSet annotationLayer2 = null;

    private boolean annotSelected = true;

    private boolean annotShowAll = AppUtil.showAllDefault;

    private ResizablePanel annotationSettings = null;

    private static String cachedTitle = null;

    private AnnotationPlacer annotationPlacer = null;

    private URL homeUrl = null;

    private String debugTag = null;

    private boolean debugLog = false;

    private String annotationFilter = null;

    private int currentPage6 = 0;

    /**
     * -1 means the value is not forced. applyAdjustments resets each one to -1 once the adjust
     * panel reports the same value the view has.
     */
    private int forcedWidth = -1;

    private int forcedHeight = -1;

    private int forcedDepth = -1;

    /**
     * Filled by command 66 together with pageCountTotal2, and exposed through getDragX and
     * getDragY.
     */
    private int pageCountCache = 0;

    private int pageCountTotal2 = 0;

    EventHandler eventQueue = null;

    EventHandler eventHandler = null;

    AdjustPanel actionPanel = null;

    private boolean protectedMode = false;

    private boolean localPrefs = false;

    private boolean textFilling = false;

    private boolean highlight = false;

    private boolean disposed = false;

    private boolean paused = false;

    private boolean exitMessage = false;

    private boolean annotOnTop = false;

    static boolean globalDebug = false;

    private String panelTag = null;

    private int editPage = 0;

    private boolean undoPending = false;

    private int pageCaptionIndex = 0;

    private Vector pendingActions = new Vector<>();

    private int pendingIndex = -1;

    private int activeChannel = -1;

    private ButtonConfig[] pageItems = null;

    private ButtonConfig[] twoPageItems = null;

    private ButtonConfig[] mainItems = null;

    private boolean closing10 = false;

    private boolean multiPage2 = false;

    private static int instanceCount2 = 0;

    /**
     * Waits, then moves on to the next page while still busy.
     */
    class AdvanceTask implements Runnable{
    	private final DocumentPanel owner;
    	AdvanceTask(){
    		this.owner = DocumentPanel.this;
    	}
        /**
         * Sleeps first, then checks isBusy again, because the busy state may have been cleared
         * during the delay. Only then is flag 196 raised and the page advanced by one. Any
         * exception ends the thread quietly.
         */
        public void run(){
        try {

            AppUtil.sleep(getAdvanceDelay(owner), 2873, getDebugTag(owner));

            if (owner.isBusy()) {
            	FeatureFlags.raiseFlag(196);
            	prepareAdvance(owner);
                owner.setPage(owner.getPageNumber() + 1);
            }
        } catch (Exception e) { }
        }
    }

    /**
     * Adjustment switches for a page set. Smoothing drives the brightness items, sharpen the
     * contrast items and edge the luminance items.
     */
    class AdjustSettings {

        int bitDepth = 32;
        boolean applySmoothing = true;
        boolean applySharpen = true;
        boolean applyEdge = true;

        public AdjustSettings(int bitDepth, boolean applySmoothing, boolean applySharpen, boolean applyEdge) {
            this.bitDepth = bitDepth;
            this.applySmoothing = applySmoothing;
            this.applySharpen = applySharpen;
            this.applyEdge = applyEdge;
        }

        /**
         * Copies field by field, so later changes to the copy leave the source unchanged.
         */
        public AdjustSettings(AdjustSettings adjust) {
            bitDepth = adjust.bitDepth;
            applySmoothing = adjust.applySmoothing;
            applySharpen = adjust.applySharpen;
            applyEdge = adjust.applyEdge;
        }
    }

    /**
     * Dispatches a panel command by its numeric code. Any exception thrown inside a branch is
     * swallowed, so a failing command can leave state partly updated with no report. Only command
     * 40 prints its trace.
     */
    private final void handleCommand(EventFlag event) {

        try {

            int cmd = event.getCommand();
            // In color mode 1 the color separation state is refreshed before every command,
            // whatever its code.
            if (AppUtil.getColorMode()==1) updateColorSepState();

            if (cmd == 65) {

                queryAnnotation(event.getQuery());
            }
            else if (cmd == 52) {

                setSelectionActive(event.getFlag());
            }
            else if (cmd == 69) {

                setHighlightMode(event.getFlag());
            }
            else if (cmd == 53) {

                setGlobalMode(event.getFlag());
            }
            else if (cmd == 51) {

                currentStateText = event.getText();
            }
            else if (cmd == 47) {
                // Several commands follow this pattern. On the first pass the event is marked
                // queued and reposted to eventHandler. On the second pass the flag is seen and the
                // work is done. Without the flag the event would be reposted endlessly; with no
                // handler the work runs at once.
                if (event.isQueued() || eventHandler == null) {
                    applyAdjustments();
                } else {
                    event.setQueued(true);
                    eventHandler.post(new EventFilter(this, event, true));
                }
            }
            else if (cmd == 26) {
                setDocumentName(event.getText());
            }
            else if (cmd == 27) {
                openHyperLink(event.getText());
            }
            else if (cmd == 72) {
                if (event.isQueued() || eventHandler == null) {

                    int page = 0;
                    Object bob = event.getData();
                    if ( bob instanceof EventFlag.PrintInfo) {
                        EventFlag.PrintInfo pe = (EventFlag.PrintInfo)bob;
                        boolean spooled = pe.isSpooled();
                        engine.printObject(pe.getTarget(), spooled);
                    }
                }
                else {
                    event.setQueued(true);
                    eventHandler.post(new EventFilter(this, event, true));
                }

            }
            else if (cmd == 28) {
                if (event.isQueued() || eventHandler == null) {
                    engine.showItem(event.getIndex(), true);
                } else {
                    event.setQueued(true);
                    eventHandler.post(new EventFilter(this, event, true));
                }
            }
            else if (cmd == 25) {
                // Burning is skipped while displayName is set.
                if (!displayName)
                    processBurn(true, false, false);
            }
            else if (cmd == 23) {
                int screenType = 0;
                // An undo state is saved only when autoCreate is on and no annotation layer exists
                // yet.
                if (autoCreate && annotationLayer2 == null) {
                    saveUndoState();
                }
                selectAnnotation(event.getIndex());
                setSelectionActive(true);
                hideAnnotations();

            }
            else if (cmd == 24) {
                hideAnnotations();

                updateToolIcons();

            }
            else if (cmd == 19) {

                updateToolIcons();
            }
            else if (cmd == 21) {

                if (!refreshAnnotations()){
                    setSelectionActive(true);
                    hideAnnotations();
                }
                saveDocumentState();

                updateToolIcons();
            }
            else if (cmd == 20) {
                setAnnotationSettings((AnnotationStyle) null);
                hideAnnotations();

                // With flag 174 set, the view mode resets only when there is neither undo nor
                // redo. Without it, having no undo is enough.
                if (clearOnClose) {
                    if (FeatureFlags.isFlagSet(174)) {
                        if (!canUndo()&&!canRedo()){
                            applyViewMode(true);
                        }
                    }
                    else
                        if (!canUndo()) applyViewMode(true);
                }


                updateToolIcons();

                engine.refreshView();
            }
            else if (cmd == 17) {
                if (isModalShown()) fileHandler.update(debugTag);
            }
            else if (cmd == 70) {
                try{
                	sendVisibility(false);
                	// While busy there are three outcomes. If more pages remain, a delayed advance
                	// starts on its own thread. On the last page with disposed set, a multi-page
                	// document wraps to page 1. Otherwise flag 196 is reset to exitMessage and the
                	// run ends.
                	if (isBusy()){
	                    if (getPageNumber() < getPageCount()) {
	                        new NamedThread(debugTag,new AdvanceTask()).start();
	                    } else if (  disposed ) {

	                        // A single page cannot wrap, so it ends the same way as a non-disposed
	                        // last page, but without the merge.
	                        if (getPageCount() > 1) {
	                        	engine.rewind();
	                        	setPage(1);
	                        } else {
		                        FeatureFlags.setFlag(196, exitMessage);
			                    if (!paused) highlight = false;
	                        }
	                    }
	                    else {

	                    	FeatureFlags.setFlag(196, exitMessage);
		                    if (!paused) highlight = false;
	                        // Buffers merge only when both page flags are set.
	                        if (hasFlag(6) &&
	                            hasFlag(PanelMenu.MERGE_OPTION)
	                            	) {

	                            engine.mergeBuffers();
	                        }


	                    }
                	}
                }
                catch (Exception e) {

                }
            }
            else if (cmd == 50) {
                if (event.isQueued() || eventHandler == null) {
                    onRenderComplete(event);
                } else {
                    event.setQueued(true);
                    eventHandler.post(new EventFilter(this, event, true));
                }

                // These lines sit outside the queued check. When the event is reposted they run
                // once at post time and again when the handler delivers it. documentLocked
                // survives only in scan or annotator mode.
                if (!AppUtil.isScanEnabled() && !AppUtil.isAnnotatorMode()) {
                	documentLocked = false;
                }
                if (documentLocked) {

                    runInBackground();
                }

            }
            else if (cmd == 16) {
                if (event.isQueued() || eventHandler == null) {
                    updateMenuStates();
                    // linkEnabled alternates the direction of the size sync. The first completion
                    // after it is set pushes the size to the popup and clears the flag; later
                    // completions pull the size back. handleAction sets it to true again for every
                    // ordinary render job.
                    if (linkEnabled) {
                        linkEnabled = false;
                        pushSizeToPopup();

                        if (clearOnClose) {
                                if (FeatureFlags.isFlagSet(174)) {
        	                    if (!canRedo()){
        	                    	applyViewMode(true);
        	                    }
                                }
                                else
        	                    	applyViewMode(true);
                        }
                    } else {
                        pullSizeFromPopup();

                        if (clearOnClose) {
                                if (FeatureFlags.isFlagSet(174)) {
        	                    if (!canRedo()){
        	                    	applyViewMode(true);
        	                    }
                                }
                                else
        	                    	applyViewMode(true);
                        }
                    }
                    sendStatus(0);
                    // cacheCleared limits this clear to at most once per panel.
                    if (displayName && (!cacheCleared)) {
                        clearCache();
                        cacheCleared = true;
                    }

                    setPrinting(false);
                    updateSelectionMenus();
                    updateFrameTitle();
                    requestUpdate();

                } else {
                    event.setQueued(true);
                    eventHandler.post(new EventFilter(this, event, true));
                }
                // This also runs on both passes, so currentPage6 is taken at post time and again
                // after the deferred work.
                currentPage6 = getPageNumber();

            }
            else if (cmd == 14) {
                refreshToolStates();
                setHelpText("undo",engine.getDocumentPath(),pageItems,null);
            }
            else if (cmd == 15) {
                refreshToolStates();
                setHelpText("undo",engine.getDocumentPath(),pageItems,null);
            }
            else if (cmd == 18) {

                if (autoCreate && annotationLayer2 == null)
                    saveUndoState();
                hideAnnotations();
                updateToolIcons();
            }
            else if (cmd == 22) {

                hideAnnotations();
                updateToolIcons();
            }

            else if (cmd == 63) {
                centered = true;
                busy3 = true;
                openDone = true;
                fitWidth = true;
                sendStatus(0);
                currentPage6 = getPageNumber();
            }
            else if (cmd == 3) {
                // Unlike the queued part below, these four assignments happen on the posting pass,
                // before the deferred status and toolbar updates.
                clearCache();
                centered = true;
                busy3 = true;
                openDone = true;

                if (event.isQueued() || eventHandler == null) {
                    sendStatus(0);
                    refreshToolStates();
                    if (appletMode) {
                        AppUtil.showAppletStatus(applet, "");
                        changing = true;
                    }
                    setPrinting(false);
                    if (!hasSize()) {
                        buildPageMessage(this,
                            5, "opened: " + engine.getDocInfo().fileName,
                            getPageNumber(), getPageCount(), 0, 0);
                    }
                } else {
                    event.setQueued(true);
                    eventHandler.post(new EventFilter(this, event, true));
                }
                currentPage6 = getPageNumber();
            }
            else if (cmd == 49) {
                // Commands 63 and 3 set busy3. After either of them, this command only marks
                // openDone and skips the cache clear and tool refresh.
                if (!busy3) {
                    clearCache();
                    centered = true;
                    refreshToolStates();
                    if (appletMode) {
                        AppUtil.showAppletStatus(applet, "");
                        changing = true;
                    }
                }
                  openDone = true;
            }

            else if (cmd == 11) {
                setEnabled(true);
            }
            else if (cmd == 12) {
                setEnabled(false);
            }
            else if (cmd == 13) {
            }
            else if (cmd == 6) {
                setBackgroundImage(engine, 25);
            }
            else if (cmd == 7) {
                postMessage("");
            }
            else if (cmd == 68) {
            	buildPageMessage(this, 46, "closed",
                        getPageNumber(), getPageCount(), 0, 0);

            }
            	else if (cmd == 67) {
                buildPageMessage(this, 46, "opened",
                        getPageNumber(), getPageCount(), 0, 0);
            }
            else if (cmd == 9) {
                updateMagnifyState();
            }
            else if (cmd == 5) {
            }
            else if (cmd == 40) {
                try {
                    // Preferences are not reapplied while settings are blocked or displayName is
                    // set.
                    if (!settingsBlocked && !displayName) {
                        prefReader.apply(getSettingsSource(), this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (cmd == 41) {
               handleCommandKey();
            }
            else if (cmd == 42) {
                // The placer follows redo availability and is active only while canRedo is true.
                if (canRedo())
                    annotationPlacer.activate();
                else
                    annotationPlacer.deactivate();
            }
            else if (isDocumentOpen()) {

                try{

                    // Any code not matched above reaches this point only while a document is open,
                    // and first reapplies the fit mode for the current page.
                    applyFitMode(getCurrentPage2());

                    if ((cmd == 4) || (cmd == 39)) {
                        refreshToolStates();

                        // In fit mode 3, a 4 or 39 unchecks the three fit items in both the page
                        // toolbar and mainItems.
                        if (engine.getFitMode() == 3){
    	                	handlePageCommand("ftow",2);
    	                	handlePageCommand("ftoh",2);
    	                	handlePageCommand("best",2);
    		            	setItemChecked("ftow",false,mainItems);
    		            	setItemChecked("ftoh",false,mainItems);
    		            	setItemChecked("best",false,mainItems);
    		            }
                    }

                    if (cmd == 8) {
                        updateMenuStates();
                        onRenderComplete(event);
                    }
                    else if (cmd == 66) {
                        // The event's start and end pages are cached here and read back through
                        // getDragX and getDragY.
                        pageCountCache = event.getStartPage();
                        pageCountTotal2 = event.getEndPage();
                        updateMenuStates();
                        onRenderComplete(event);
                        notifyRemote(event.getEndPage(),true);

                    }

	            }
	            catch (Exception e) {

	            }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * With auto-save off, toggling always forces the link off.
     */
    private final void toggleLink() {
        if (autoSaveEnabled) {
            setLinked(!linkFollowed);
        } else {
            setLinked(false);
        }
    }

    /**
     * linkFollowed can be true only while autoSaveEnabled is set; otherwise false is stored
     * whatever the argument.
     */
    public final void setLinked(boolean flag) {
        if (autoSaveEnabled) {
            linkFollowed = flag;
        } else {
            linkFollowed = false;
        }
        updateLink();

    }

    public final boolean isLinked() {
        return linkFollowed;
    }
    /**
     * Relayout happens when either button set reports a change. The page toolbar and main menu
     * checks are then brought in line with linkFollowed, which is cleared again here if auto-save
     * is off.
     */
    private final void updateLink() {

        boolean flag = setButtonState("link", autoSaveEnabled, pageItems);

     	boolean flag1 = setButtonState("link", autoSaveEnabled, mainItems);

        if (flag||flag1)
            relayout();
        if (linkFollowed && autoSaveEnabled) {

            handlePageCommand("link", 1);
            setItemChecked("link", true, mainItems);
        } else {
            linkFollowed = false;
            handlePageCommand("link", 2);
            setItemChecked("link", false, mainItems);

        }
    }

    /**
     * Polls every 100 ms while isBusy4 is true and the document is open. The loop never runs when
     * autoSave3 is true, and it stops as soon as closed or closing10 is set.
     */
    private  void waitWhileBusy() {

        while (isBusy4()
                && isDocumentOpen() &&
                !closed &&
                !closing10 &&
                !autoSave3
        	) {
            AppUtil.sleep(100, 2874, debugTag);
        }
    }

    /**
     * Reports documentLoaded, the same field that setBusy writes.
     */
    public final boolean isBusy4() {
        return documentLoaded;
    }

    public final void setBusy(boolean flag) {
        documentLoaded = flag;
    }

    public final int getDragX() {
        return pageCountCache;
    }

    public final int getDragY() {
        return pageCountTotal2;
    }

    /**
     * True when the panel has been laid out larger than 1x1.
     */
    private final boolean hasSize() {
        boolean flag = false;
        try {
            Dimension dimension = getSize();
            // A width or height of 1 or less counts as not laid out, and any exception from
            // getSize also yields false.
            if (dimension != null && dimension.width > 1 && dimension.height > 1) {
                flag = true;
            }
        } catch (Exception e) {
        }
        return flag;
    }

    /**
     * With the event queue in use, the update is posted as command 47 and goes through the
     * deferral in handleCommand; if eventQueue is null nothing happens. Without the queue the
     * controls update at once.
     */
    public final void requestUpdate() {
        if (AppUtil.useEventQueue()) {
            if (eventQueue!=null)
    		    eventQueue.post(new EventFilter(this,
                    new EventFlag(this, 47, getPageNumber()),true));
    	}
    	else {
    		applyAdjustments();
    	}
    }

    /**
     * Updates the brightness, contrast and luminance controls.
     */
    private final void applyAdjustments(){

        try{

        // The switches are chosen by the total page count.
        AdjustSettings settings = adjustSettingsFor(getTotalPages());

			if (actionPanel != null) {
                actionPanel.setAdjustable(settings.applySmoothing, settings.applySharpen,
                    settings.applyEdge,this);

	            setItemEnabled("increaseBrightness",
                    settings.applySmoothing, mainItems);
                setItemEnabled("decreaseBrightness",
                    settings.applySmoothing, mainItems);
                setItemEnabled("resetBrightness",
                    settings.applySmoothing, mainItems);
                setItemEnabled("increaseContrast",
                    settings.applySharpen, mainItems);
                setItemEnabled("decreaseContrast",
                    settings.applySharpen, mainItems);
                setItemEnabled("resetContrast",
                    settings.applySharpen, mainItems);
                setItemEnabled("increaseLuminance",
                    settings.applyEdge, mainItems);
                setItemEnabled("decreaseLuminance",
                    settings.applyEdge, mainItems);
                setItemEnabled("resetLuminance",
                    settings.applyEdge, mainItems);

            if (linkBar == null) {
                try {
                    // scrolling stays false while the panel values change and is restored in
                    // finally, even if a call throws.
                    scrolling = false;
                    int dims = getViewX();
                    int vi = getViewY();
                    int zoom = getViewZ();
                    // Defaults and view values are pushed to the panel only when none of the three
                    // is forced, so a forced value is not overwritten by the view.
                    if (forcedWidth < 0 &&
                        forcedHeight < 0 &&
                            forcedDepth < 0)
                    	actionPanel.setValues(dims,AppUtil.viewXDefault,
                            vi,AppUtil.viewYDefault,
                            zoom,AppUtil.viewZDefault);
                    if (actionPanel.getBrightness() == dims) {
                        forcedWidth = -1;
                    }
                    if (actionPanel.getContrast() == vi) {
                        forcedHeight = -1;
                    }
                    if (actionPanel.getLuminance() == zoom) {
                        forcedDepth = -1;
                    }
                    if (actionPanel != null && !actionPanel.isActive())
                        actionPanel.setActive(true);
                }
                catch (Exception e) {

                } finally {
                    scrolling = true;
                }
            }
        }
        // The adjust button state is refreshed even when there is no action panel.
        setButtonState("adjust", isAdjustEnabled2(), twoPageItems);
	    }
        catch (Exception e) {

        }
	}

    private final void updateMagnifyState() {
        try {
            if (engine.isPageFlipped()) {
                handlePageCommand("magnify", 1);
                setItemChecked("magnify", true, mainItems);
              } else {
                handlePageCommand("magnify", 2);
                setItemChecked("magnify", false, mainItems);
              }
        }
        catch (Exception e) {
        }
    }

    public final void onNotify(StateEvent update) {
    	// State 11 allows navigation and any other state blocks it. The notice is passed up the
    	// parent chain, so every ancestor panel receives it too.
    	dispatchToggle(update.getState() == 11);

        if (parentDocument != null) parentDocument.onNotify(update);

    }

    public final void dispatchToggle(boolean allow) {
        // While awaitingReply is set, the change goes out as command 144 instead of reaching the
        // engine directly.
        if (awaitingReply)
            dispatchCommand(new Command(144,allow));
        else setGraphicFlag(allow);
    }

    public final void setGraphicFlag(boolean allow){
	    if (engine!=null){
            engine.setNavigable(allow);
        }
	}

    public final void handleAction(RenderJob rj) {

        try {

            // Types 5 and 6 show or hide page detail only for a printable engine. Type 4 shows it
            // in every case.
            if (rj.getType() == 5) {
                if (engine.isPrintable2())
                    showPageDetail(rj.getPage());
            }
            else if (rj.getType() == 6) {
                if (engine.isPrintable2())
                    setPageDetailVisible(rj.getPage(), false);

            }
            else if (rj.getType() == 4) {

                showPageDetail(rj.getPage());

            }
            else {
                linkEnabled = true;
                // Moving to another page drops the centered, annotation and fit-width state, which
                // must then be set again for the new page.
                if (rj.getPage() != getPageNumber()) {
                    centered = false;
                    annotationsDirty = false;
                    annotationsShown = false;
                    fitWidth = false;
                }

                if (rj.getType() == 2 ||
                    rj.getType() == 9) {
                    if (currentState != null) {
                        setPageType(rj.getPage(), currentState.type);
                    } else {
                        setPageType(rj.getPage(), 0);
                    }
                }

                // Type 11 does nothing in a child document. Otherwise a magnified view moves the
                // parent panel, and an unmagnified one switches fit mode at the job's page.
                if (rj.getType() == 11) {

                    if (!isChildDocument()) {
                        if (isMagnified())
                            getParentPanel().setPage(rj.getPage());
                        else
                            setFitMode(true, rj.getPage());

                    }
                }
                else {
                    setPageAsync(rj.getPage(),0);
                }
                // This runs after every ordinary render job so that the adjustment controls match
                // the new page.
                applyAdjustments();

            }
        }
        catch (Exception e) {

        }

    }

    public final void setFileName(String s) {
        // The name is kept in annotationFilter even when there is no engine to receive it.
        annotationFilter = s;
        try {
            if (engine != null)
                engine.setTitle(s);
        }
        catch (Exception e) {

        }
    }

    public final void setNoticeFlag(boolean flag) {
        try {
            debugLog= flag;
            if (engine != null)  engine.setGrid(flag);
        } catch (Exception exception) {

        }
    }

    public final boolean isNoticeFlag() {
        return debugLog;
    }

    public static final void setGlobalFlag2(boolean flag) {
    	AppUtil.setGlobalFlag(flag);

    }

    public final void postMessage(String s){
    	dispatchEvent(new DocumentCommand(
            this, 1, s));
    }

    public final void postMessageFlag(String s, boolean isShiftPressed){
    	dispatchEvent(new DocumentCommand(
            this, 1, s,
                    isShiftPressed
        		));
    }

    public final String getTitle(boolean product) {
        return ResourceKey.getProductTitle(this,debugTag,product);
    }

    public final String getVersionText(boolean description) {
        String s;
        // For example, with description true the result is string 965, two spaces, a dash, three
        // spaces, then the full product title.
        if (description) {
            s = getLocalString(965) + "  -   " +
                getTitle(true);
        } else {
            s = getLocalString(965);
        }
        return s;
    }

    public final String getLicenseText() {
        // "?license" is returned whenever no file handler is set.
        if (fileHandler != null)
            return fileHandler.getLicenseSummary();
        else
            return "?license";
    }

    public final String getAccountName() {
        // Returns an empty string rather than null when no engine exists.
        String var =
                engine != null ?
                engine.getDocumentName() : "";
        return var;
    }

    /**
     * Returns null both when no owner is known and when fileHandler throws, including when
     * fileHandler is null.
     */
    private final String getLicenseOwner(){
        String var = null;
        try{
        	var = fileHandler.getOwner();
        }
        catch (Exception e){

        }
        return var;
    }

    private final String buildLicenseInfo(){
    	String s="";

        // The unlicensed text is framed by asterisk banner lines. It carries the owner line only
        // when an owner is known, and the license type follows string 89.
        if (fileHandler.isUnlicensed()) {
            s = "**********\n\n" +
                getLocalString(78);
            String custId = getLicenseOwner();
            if (custId!=null)
            	s += "\n\n" + getLocalString(45) + custId;
            s += "\n" +
                "**********\n" +
                getLocalString(82) + "\n" +
                getLocalString(83) + "\n" +
                getLocalString(84) + "\n" +
                getLocalString(85) + "\n" +
                getLocalString(86) + "\n" +
                getLocalString(87) + "\n" +
                getLocalString(88) + "\n" +
                getLocalString(89) + LicenseInfo.getType(debugTag,false) + "\n" +
                getLocalString(90);
        } else {
            String custId = getLicenseOwner();
            if (custId!=null)
            	s += getLocalString(45)+custId+"\n";
            // the owner line above is replaced, not kept
            s = getLocalString(61) + fileHandler.getLicenseName() + ", " + fileHandler.getLicenseDetail() + "\n ";
        }
        return s;
    }

    private final String buildSupportInfo(){
    	String s ="";
        if (LicenseInfo.hasSupportContact()) {
            // The two support lines appear only under a support name. The trailing " \n" separator
            // is added only when some text was built.
            if (!AppUtil.isEmpty(LicenseInfo.getSupportName())) {
                s = getLocalString(680) + " - " +
                    LicenseInfo.getSupportName() + "\n";
                if (!AppUtil.isEmpty(LicenseInfo.getSupportLine1()))
                    s += LicenseInfo.getSupportLine1() + "\n";

                if (!AppUtil.isEmpty(LicenseInfo.getSupportLine2()))
                    s += LicenseInfo.getSupportLine2() + "\n";

            }
            if (!AppUtil.isEmpty(s))
                s = s + " \n";
        } else {
            if (!AppUtil.isEmpty(s))
                s = s + " \n";
                    }
        return s;
    }

    public final void showAboutDialog(Component component, int type) throws Exception {
        String title = getTitle(false) +
            " - " +
            fileHandler.getVersion();
        String customerData = "";
        if (ResourceKey.hasCustomerData(this, debugTag))
            customerData = ResourceKey.getCustomerData(this,debugTag);
        String codeLabel = null;
        if (isModalShown())
            codeLabel = "code";
        // For an unlicensed copy the version in the title is replaced by string 81.
        if (fileHandler.isUnlicensed()) {
            title = getTitle(true) +
                " - " +
                getLocalString(81);

        }
        String extra = LicenseInfo.getType(debugTag, false) + "\n";
        if (AppUtil.isSupportLicense()) {
            extra += "(Support License)\n";

        }

        // The message parts appear in this order: title, customer data, license text, license
        // block, support block, key, type, version and build info.
        AppUtil.showMessage(title,
        title + "\n" +
            customerData + "\n" +
            getLicenseText() + "\n" +
            buildLicenseInfo() + "\n" +
            buildSupportInfo() +

            getLocalString(957) +
            LicenseInfo.getKey(debugTag, false) + "\n" +
            extra +
            getVersionText(false) + "\n " +
            "\n" +
            AppUtil.getBuildInfo(debugTag),
            			 component, type, null,this,debugTag);
        }

    public final String getLicenseKey(boolean firstLine) {
        return LicenseInfo.getKey(debugTag, firstLine);
    }
}
