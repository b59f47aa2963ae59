package ji.document;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationSet;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import ji.ext.jiQuickStart;
import app.graphic.DocumentListener;
import app.graphic.ColorSelectionListener;
import app.graphic.TooltipController;
import app.graphic.ImageCache;
import app.graphic.ExcludedSource;
import app.graphic.PageDecoder;
import app.graphic.ButtonConfig;
import ji.io.Log;
import ji.io.PrefReader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.ComponentBase;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.DocumentCommand;
import ji.v1event.EventFilter;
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
 * Hosts one document view: the DocumentPanel2 renderer, an optional page decoder and event source,
 * and the annotation undo copies. The parts are built once by initComponents, and most public
 * methods expect that build to have run.
 */
public class DocumentPanel extends jiPanel implements
        ActionListener, CommandListener, ProgressListener, BorderListener,
        ScrollListener, ActionHandler, MouseListener, ImageStateListener,
        ItemListener, PageListener, ColorListener, Adjustable,
        LoadListener, DocumentListener, ClosingListener, PanelUpdater,
        ModeListener
{
	
    public static boolean verbose = false;
    
    private boolean ready = true;
    
    private DocumentModel host = null;

    private DocumentSupport support = null;

    /**
     * The page renderer
     */
    protected DocumentPanel2 renderer = null;
    
    private ExcludedSource eventListener = null;
     						    
    private String fileName = null;
    
    private String baseUrl4 = null;
 
    private String documentName = null;
    
    private boolean visible = true;

    private boolean busy6 = false;

    private ColorSelectionListener annotationRenderer = null;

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

    private boolean fitToWidth = false;

    private boolean showToolbar2 = true;

    private boolean [] pageFlags = new boolean [11];

    private boolean flagBo = false;

    private boolean allowCopyFlag = true;

    private boolean displayName = false;

    /**
     * Set while initComponents is running
     */
    private boolean flagBw = false;

    private String pendingTarget = null;
    
    private boolean cropping = false;
    
    private boolean inBatch = false;
    
    private PrefReader viewState = null;

    private PageDecoder currentMenu = null;

    private DocumentListener annotationCursor = null;

    private String currentName = null;

    private boolean hasPages = false;

    /**
     * Guards initComponents against running twice
     */
    private boolean built = false;

    private Color backgroundColor = null;

    private boolean flagC3 = false;

    private boolean childMode = false;
    private boolean inApplet = false;
    private boolean startupFlag = false;

    private TooltipController tooltipHandler;

    private ViewControls viewControls = null;

    private boolean hasMenuBar = false;

    private boolean flagD9 = true;

    private boolean appletMode = true;

    private boolean exporting = false;

    /**
     * Reference to our hosting applet, if we're running within one
     */
    private Applet hostApplet = null;

    private boolean darkTheme = false;

    private boolean flagE1 = false;

    private ItemMap annotationLayer = null;

    private boolean embedded = false;

    private static int instanceCount = 0;

    private static String cacheKey;

    private static int activeIndex = -1;
    
    private boolean autoSaveEnabled = false;

    private NamedThread bookmarkTarget = null;
    
    private boolean frozen = false;

    private String auxiliaryName = null;
    
    private boolean visibleFlag = true;
    
    private boolean destroyed = false;
    
    private boolean aborted = false;
    
    private boolean exporting2 = false;
    
    private int hitCount = 0;
    
    private boolean autoMagnify = true;
    
    private boolean annotsUpdated = false;
    
    private boolean invertAllowed = false;
    
    private boolean dirtyMark = false;
        
    private static boolean sharedFlag = false;
    
    private NamedThread openTask = null;
    private Thread openThread = null;
    
    private boolean changing = false;   
    
    private boolean autoSaveOnClose = true;
    
    private boolean [] optionFlags = null;
    
    private boolean borderVisible = true;

    private boolean autoCreate = true;        
    
    private ClickHandler mouseHandler2 = null;
    
    /**
     * Copy of the annotations kept for undo
     */
    protected AnnotationSet annotationLayer2 = null;
    
    private boolean flagK3 = false;
    
    private ItemMap annotationsHost = null;
    private ItemMap errorLabel = null;
    private Object sourceData = null;
    
    private boolean resizing = false;
    private boolean layoutDone = false;
    
    private boolean allowAnnots = true;
   
    private static int nextSequence = 1;
    
    private final String annotCustomKey = "annotcustom";
    
    private boolean hasDocument = true;
    private boolean annotEditable = true;
    private boolean annotLocked = false;
    private boolean annotSelected = true;
    private boolean annotShowAll = AppUtil.defaultShowAll;
    private boolean annotPrintable = true;
    private boolean annotResizable = true;
    private boolean annotMovable = true;
    private boolean annotSnap = true;
    private boolean annotDirty = false;
    private boolean annotEditing = false;
    
    private ResizablePanel annotationSettings = null;

    private String quickStartFileName = null;
    
    private boolean autoWidth = true;
    
    private boolean compact2 = true;
    
    private boolean gridFilled = true;
    
    private AnnotationPlacer annotationPlacer = null;
    
    private String debugTag = null;
    private boolean editingBlocked = false;
    private boolean focusOnLoad = false;
    private boolean hasPosition = true;
    
    private Vector eventLog = null;
    
    private String annotationDefaults;
    private boolean pendingFlag = false;
    private boolean paused = false;

    private ItemMap hiddenButtons = new ItemMap("jiDocumentHiddenAnnotButtons");
    private ButtonConfig [] mainItems = null;
    private ImageCache bottomToolbar = null;
     
    /**
     * Back reference to a parent DocumentPanel
     */
    private DocumentPanel parentView = null;
     
    private SlotHolder clipboard = new SlotHolder();
    
    /**
     * Child component that detaches the owner's mouse listener on release
     */
    class ListenerComponent extends ComponentBase
    {
     	/**
     	 * The owner's mouse listener is removed before the base class releases its own resources,
     	 * so the listener is detached while the component is still intact.
     	 */
     	private DocumentPanel owner;

     	public void releaseResources() {
     		removeMouseListener(DocumentPanel.mouseListenerOf(owner));
     		super.releaseResources();
     	}
    }
     	    
    /**
     * Background polling thread
     */
    class PollingTask implements Runnable
    {
        /**
         * Polls while work is pending, polling has not been stopped and polling is allowed. The
         * three checks run again before every pass, so any one of them ends the loop.
         */
        private final DocumentPanel owner;
    	
     	PollingTask()
     	{
     	    owner = DocumentPanel.this;
     	}
     	
    	public void run()
        {
            try {
                DocumentPanel.beginPolling(owner);
                while (DocumentPanel.pendingWork(owner) > 0 &&
                       !DocumentPanel.isPollingStopped(owner) &&
                       DocumentPanel.isPollingAllowed(owner)) {
                	
                    // Pauses between passes so the loop does not spin while work stays pending.
                    AppUtil.pause(10, 30, DocumentPanel.tagOf(owner));
                    DocumentPanel.pollOnce(owner);
                }
            } catch (Exception e) {
                // Any exception ends polling quietly, but the finally block still runs.
                return;
            } finally {
                // The final poll runs only when polling ended on its own and not because it was
                // stopped.
                if (!DocumentPanel.isPollingStopped(owner) && DocumentPanel.needsFinalPoll(owner)) {
                    DocumentPanel.finishPolling(owner);
                }
                // The thread reference and the active flag are always cleared, even after an
                // exception.
                DocumentPanel.setPollingThread(owner, null);
                DocumentPanel.setPollingActive(owner, false);
            }
        }
    }

    /**
     * Routes commands from the renderer, either through the event queue
     * or directly
     */
    class MouseEventRouter implements ProgressListener
    {
        /**
         * Forwards renderer commands to the owning panel. When the event queue is in use they are
         * posted there; otherwise they are routed at once on the calling thread.
         */
        private final DocumentPanel owner;

        MouseEventRouter()
        {
            owner = DocumentPanel.this;
        }

    	public final void commandReceived(DocumentCommand event)
    	{
            // Marking the event stops this router from handling the same event twice if it comes
            // back.
            if (!event.isHandledBy(this)) {
                event.markHandledBy(this);
                if (AppUtil.useEventQueue()) {
                    // With queueing enabled but no queue present, the event is dropped.
                    if (owner.eventQueue != null) {
                        owner.eventQueue.post(new EventFilter(this,
                        		event, event.getType() == 4));
                    }
                } else {
                    DocumentPanel.routeEvent(owner, event);
                }
            }
     	}
    }

    /**
     * Centers the page decoder within the current view area
     */
    private final void centerPanel() {   	
        // Does nothing until a name is set or after the panel is destroyed. currentMenu is used
        // without a null check, so in basic mode, where it is never created, the exception is
        // caught and printed.
        if (currentName != null &&
            !destroyed) {    	    
            try {
                Dimension size = getSize();
                Dimension size1 = currentMenu.getSize();
                int screen_width = currentMenu.getPreferredWidth();
                int screen_height = currentMenu.getPreferredHeight();
                // Each side is the larger of the actual and preferred size, and a zero or negative
                // actual side is ignored. For example, preferred 200x100 and actual 250x0 give
                // 250x100.
                if (size1 != null) {
                    if (size1.width > 0) {
                        screen_width = Math.max(size1.width, screen_width);
                    }
                    if (size1.height > 0) {
                        screen_height = Math.max(size1.height, screen_height);
                    }
                }          
                Rectangle screen = null;
                // Rotations 1 to 4 center within the renderer's view bounds. Any other value
                // centers within the whole panel.
                switch (getRotation()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        screen = renderer.getViewBounds();
                        break;
                    default:
                        screen = new Rectangle(0, 0, size.width, size.height);
                }
                // For example, a screen x of 0 and width 800 with a decoder 250 wide gives xPos
                // 275. When the decoder is larger than the area, the offset becomes negative.
                int xPos = screen.x+(screen.width-screen_width)/2;
                int yPos = screen.y+(screen.height-screen_height)/2;
                placeComponent(currentMenu, xPos, yPos, screen_width, screen_height);  
                finishLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final void finishLayout() {    	
        try {
            if (currentMenu != null) {
                // focusOnLoad is set before the refresh and stays set even if the refresh throws.
                // setPrinting does nothing until it is set.
                focusOnLoad = true;
                try {
            	    currentMenu.refreshLayout();
                } catch (Exception e) {
            	    e.printStackTrace();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Appends an ellipsis unless the text already ends with a period
     */
    private final String appendEllipsis(String base) {
        // A null base is returned unchanged. "Open" becomes "Open...", while "Done." stays as it
        // is.
        if (base != null &&
            !base.endsWith(".")) {
            return base +"...";
        } else {
            return base;
        }
    }
    
    private final boolean isEditAllowed() {
        if (AppUtil.isManaged()) {
            // && binds tighter than ||, so flagK3 alone grants edit in managed mode, even when
            // editingBlocked is set.
            return !editingBlocked && Environment.isEditAllowed() || flagK3;
        } else {
            return Environment.isEditAllowed();
        }
    }
    
    private final boolean isPrintAllowed() {
        if (AppUtil.isManaged()) {
            return !editingBlocked && Environment.isPrintAllowed() || flagK3;
        } else {
            return Environment.isPrintAllowed();
        }
    }
    
    public final boolean isReady() {
        if (AppUtil.isManaged()) {
            // The renderer is consulted unless flagK3 short-circuits the check, so it must already
            // exist.
            return !editingBlocked && renderer.isReady() || flagK3;
        } else {
            return renderer.isReady();
        }
    }
    
    protected final void setHiddenFlag2(boolean flag) {
        exporting2 = flag;
    }
    
    protected final boolean isHiddenFlag() {
        return exporting2;
    }
    
    protected final void setParentPanel(DocumentPanel ql) {
        parentView = ql;
    }
    
    private final void releaseAnnotations() {
        try {
            // The copy is dropped before the flag is cleared. Clearing the flag can take a fresh
            // undo copy when autoCreate is set and the flag was on.
            if (annotationLayer2 != null) {
                annotationLayer2.dispose();
                annotationLayer2 = null;
                setAnnotsUpdated(false);
            }
        } catch (Exception e) {}
    }
    
    protected final boolean refreshAnnotations() {
        // Overwrites annotsUpdated with whatever is currently pending, so this is a setter as well
        // as a query.
        annotsUpdated = hasPendingAnnotations();       
        return annotsUpdated;
    }
    
    private final void setAnnotationLayer(AnnotationSet ku) {
        annotationLayer2 = ku;
    }
    
    protected final void setAnnotsUpdated(boolean flag) {
        boolean old = annotsUpdated;
        // Setting the flag also sets dirtyMark, which is never cleared in this class.
        if ((annotsUpdated = flag)) {
            dirtyMark = true;
            boolean is_dirty = false;
            if (FeatureFlags.isSet(242)) {
                // With feature 242, the event fires only once per reset, and only when annotations
                // are actually pending. refreshAnnotations also rewrites annotsUpdated here.
                is_dirty = !invertAllowed && refreshAnnotations();
            } else {
                // Without feature 242, the event fires only on a change from false to true.
                is_dirty = !old;
            }
            if (is_dirty) {
                // first change since the last reset: notify listeners
                invertAllowed = true;
                fireEvent(this,
                  32,
                  "annotations updated",
                  getPageNumber(),
                  getPageCount(),
                  0, 0);
            }
        } else {
            // Clearing re-arms the notification, empties the change log and marks the renderer
            // clean.
            invertAllowed = false;
            try {
                clearEventLog();
                renderer.setDirty(false);
                if (autoCreate &&
                        old) {
                    // A flag that was on and is now cleared snapshots the current annotations for
                    // undo.
                    saveUndoState();
                }
            } catch (Exception e) {}
        }
    }
    
    private final void clearEventLog() {
        try {
            if (eventLog != null) {
                while (eventLog.size() > 0) {
                    eventLog.removeElementAt(0);
                }
            }
        } catch (Exception e) {}
        // The log is dropped even if emptying it failed, so getEventLog returns null afterwards.
        eventLog = null;
    }
    
    public final void resetState() {
        try {
            clearEventLog();
            setAnnotsUpdated(false);
            hideAnnotations();
        } catch(Exception e) {}
    }
    
    private final void logEvent(int event) {
        try {
            if (AppUtil.isChangeLogging(this)) {
                if (eventLog == null) {
                    // The log is created lazily with room for 50 entries and holds the event
                    // numbers as strings.
                    eventLog = new Vector(50);
                }
                // Entries are recorded only while change logging is on for this panel.
                eventLog.addElement(""+event);
            }
        } catch (Exception e) {}
    }
    
    private final boolean hasEventLog() {
        try {
            if (eventLog != null) {
                return eventLog.size() > 0;
            }
        } catch (Exception e) {}
        return false;
    }
    
    public final Vector getEventLog() {
        // Returns the live vector, not a copy. It may be null.
        return eventLog;
    }
    
    /**
     * Keeps copies of the current annotations for a later undo
     */
    protected final void saveUndoState() {
        try {
            // When the renderer or host is missing, the earlier copy of that part is kept.
            if (renderer != null) {
                annotationLayer2 = renderer.copyAnnotations();
            }
            if (annotationsHost != null) {
                errorLabel = annotationsHost.copy();
            }
        } catch (Exception e) {
            AppUtil.logException(e);
        }
    }
    
    /**
     * Puts the saved annotation copies back into the renderer
     */
    private final void restoreAnnotations() {
        try {
            // All four checks must pass. refreshAnnotations also updates annotsUpdated, and it
            // only returns true when changes are pending.
            if (isEditAllowed() &&
                isReady() &&
                annotationLayer2 != null &&
                refreshAnnotations()) {
                
                prepareUndo();
            
                try {
                    if (annotationsHost != null) {
                        // The current host is cleared before it is replaced by the saved copy.
                        annotationsHost.clear();
                    }
                } catch (Exception e) {}
            
                // After this, annotationsHost and errorLabel are the same object until the next
                // saveUndoState.
                annotationsHost = errorLabel;
                renderer.setAnnotations(annotationLayer2, annotationsHost, sourceData, false);
                // annotsUpdated was true here, so with autoCreate this takes a new undo copy of
                // the restored state.
                setAnnotsUpdated(false);
                hideAnnotations();
                fireEvent(this,
                  33,
                  "annotations restored",
                  getPageNumber(),
                  getPageCount(),
                  0, 0);
            }
        } catch (Exception e) {}
    }
    
    /**
     * Returns a new Dimension on each call, built from the shared defaults.
     */
    public final static Dimension getDefaultSize() {
        return new Dimension(AppUtil.getDefaultWidth(),
                             AppUtil.getDefaultHeight());
    }
    
    public final static void setDefaultSize(Dimension dim) {
        AppUtil.setDefaultSize(dim);
    }
    
    public final static void setZoomLevels(double expand, double reduce) {
        AppUtil.setZoomLevels(expand, reduce);
    }
    
    public final static void setColorA(Color color) {
        AppUtil.setColorA(color);
    }
    
    public final static void setColorB(Color color) {
        AppUtil.setColorB(color);
    }
    
    public final static void setColorC(Color color) {
        AppUtil.setColorC(color);
    }
    
    public final static void setColorD(Color color) {
        AppUtil.setColorD(color);
    }
    
    public final static void setColorE(Color color) {
        AppUtil.setColorE(color);
    }
    
    public final static void setColorF(Color color) {
        AppUtil.setColorF(color);
    }
    
    public final void setNameOverride(String name) {
        annotationDefaults = name;
    }
    
    public final static void setDebugMode2(boolean desired) {
        AppUtil.setDebugMode(desired);
    }
    
    /**
     * Passes a key event to the renderer, logging it when debugging
     */
    private boolean handleKey(KeyEvent event)
    {
        // Returns true only when annotations are allowed and the renderer takes the key. Any
        // exception, including a missing renderer, yields false.
        try {
            if (allowAnnots) {
                boolean wanted = renderer.processKey(event);
                if (wanted &&
                    (AppUtil.isDebug() || FeatureFlags.isSet(34))) {
                    if (event.getModifiers() != 0) {
                        Log.debug(debugTag, displayName+
                         ": KeyPressed: "+event.getKeyCode()+
                         "("+KeyEvent.getKeyModifiersText(event.getModifiers())+
                         "/"+event.getKeyChar()+
                         "-"+KeyEvent.getKeyText(event.getKeyCode())+")");
                    } else {
                        Log.debug(debugTag, displayName+
                         ": KeyPressed: "+event.getKeyCode()+
                         "("+event.getKeyChar()+
                         "-"+KeyEvent.getKeyText(event.getKeyCode())+")");
                    }
                }
                return wanted;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    private boolean canUndo() {
        try {
            return renderer.canUndo();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * To turn view mode editor functions on or off
     */
    private final void applyViewMode(boolean wanted) {
        try {
            // Does nothing unless the panel is ready and the renderer is in view mode.
            // annotationPlacer is created last in initComponents, so an earlier call fails
            // silently.
            if (isViewable()) {
                if (wanted) {
                    if (isViewableAndReady() &&
                        canUndo()) {
                        updateToolIcons();
                    } else if (isViewableAndReady()) {
                        annotationPlacer.selectTool(15,
                                           null,
                                           new Point (0, 0),
                                           true,
                                           0,
                                           null, null,
                                           null, null);
                    }
                } else {
                    stopViewing();
                    updateToolIcons();
                }
            }
        } catch (Exception e) {}
    }
    
    private final boolean canRedo() {
        try {
            return renderer.canRedo();
        } catch (Exception e) {
            return false;
        }
    }
    
    private final void stopViewing() {
        try {
            renderer.stopViewing();
        } catch (Exception e) {}
    }
    
    private final void setViewing(boolean wanted) {
        setViewModeFlags(wanted, false);
    }
    
    private final boolean checkPrintable() {
        // Defaults to true. The toolbar state, then the stored preference, is consulted only when
        // view mode is shared.
        boolean wanted = true;
        try {
            if (AppUtil.isViewModeShared()) {
                if (bottomToolbar != null) {
                    wanted = bottomToolbar.isActive();
                } else if (viewState != null) {
                    wanted = viewState.readViewMode(false, this);
                }
            }
        } catch (Exception e) {}
        return wanted;
    }
    
    /**
     * To toggle quickstart mode either back on or off
     */
    private final void setQuickStartOn(boolean wanted) {
        // The setting is written and saved only when quick start is available and preferences
        // exist.
        if (jiQuickStart.isAvailable(debugTag)) {
            try {
                if (viewState != null) {
                    viewState.writeQuickStart(wanted, this);
                    saveSettings();                    
                    if (FeatureFlags.isSet(105)) {
                        Log.debug(debugTag, displayName+
                         ": QuickStart Document: Setting On="+wanted);
                    }
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * Switches view mode and rebuilds the dependent menus and panels
     */
    private final void setViewModeFlags(boolean flag, boolean force) {
        try {
            boolean loaded = false;
            // The call is skipped when the mode already matches, unless force is set. In shared
            // mode the renderer's mode is compared; otherwise darkTheme is.
            if (AppUtil.isViewModeShared()) {
                loaded = renderer.isViewMode() == flag &&
                         !force;
            } else {
                loaded = darkTheme == flag &&
                         !force;
            }
            if (!loaded) {
                clearAll();
                fitToWidth = flag;
                darkTheme = flag;
                renderer.setViewMode(darkTheme);
                boolean toolbarSwapped = false;
                // With no toolbar yet, menus and panels are rebuilt first so the toolbar exists
                // before its active state is set below.
                if (bottomToolbar == null) {
                    toolbarSwapped = true;
                    buildSearchMenu();
                    refreshPanels();
                    relayout();
                    updateAnnotationActions(true);
                    if (toolbarSwapped &&
                        bottomToolbar != null) {
                        bottomToolbar.refresh();
                    }
                }
                if (AppUtil.isViewModeShared() &&
                    bottomToolbar != null) {
                    // In shared mode the toolbar is active exactly when view mode is off. That
                    // state is persisted and forces fitToWidth on.
                    bottomToolbar.setActive(!darkTheme);
                    if (viewState != null) {
                        viewState.writeViewMode(bottomToolbar.isActive(), this);
                    }
                    fitToWidth = true;
                }
                // When the toolbar already existed, the rebuild runs after its state is updated.
                if (!toolbarSwapped) {
                    buildSearchMenu();
                    refreshPanels();
                    relayout();
                    updateAnnotationActions(true);
                }
            }
        } catch (Exception e) {}
    }
    
    private final boolean isViewable() {
        try {
            // False until ready, and false on any exception.
            return isReady() ? renderer.isViewMode() : false;
        } catch (Exception e) {
            return false;
        }
    }
    
    private final boolean isViewableAndReady() {
        try {
            return isReady() ? renderer.isViewModeReady() : false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Stops or restarts the background polling thread
     */
    public final void setPrinting(boolean doPrint) {
        // Not available in basic mode. The polling thread is also left alone while suspended,
        // before finishLayout has set focusOnLoad, or without a position.
        if (AppUtil.isBasicMode()) return;
        
        if (!Environment.isSuspended() &&
            focusOnLoad &&
            hasPosition) {
            try {
                if (doPrint) {
                    hideWindow();
                    // Turning printing on drops the thread reference without waiting for the
                    // thread to end.
                    openThread = null;
                    cropping = false;
                    if (openThread != null) {
                        recomputeCellSize();
                    }
                } else {
                    cropping = false;
                    // wait for a running poll to end before starting another
                    try {
                        // Blocks the caller until a running poll ends, so a second poller is not
                        // started alongside it.
                        if (openThread != null) {
                            openThread.join();
                        }
                    } catch (Exception e) {
                    }
                    // A new PollingTask starts only when no thread reference remains. Otherwise
                    // the cell size is recomputed instead.
                    if (openThread == null) {
                        openThread = new NamedThread(debugTag,
                                                     new PollingTask());
                        openThread.start();
                    } else {
                        recomputeCellSize();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Builds the renderer, helpers and menus, once per instance
     */
    private void initComponents() throws Exception
    {
        // This trace line is written on every call, including repeat calls that return at once.
        if (AppUtil.isDebug() ||
            AppUtil.isTrace() ||
            AppUtil.traceInit) {
            Log.debug(debugTag,
             displayName+": jbInit0");
        }
        
        if (built) return;
        
        if (AppUtil.traceInit) {
            Log.debug(debugTag,
             displayName+": jbInit1");
        }
        
        if (AppUtil.getLogContext() == null) {
            AppUtil.createLogContext(debugTag);
        }
        
        AppUtil.setStartupFlag(false);
        
        // built is set before any work is done, so a build that throws is not retried by a later
        // call. The exception is passed to the caller.
        built = true;        
        try {
            AppUtil.setInitializing(true);
            
            flagBw = true;
            
            waitForPaint();
            
            embedded = AppUtil.isEmbedded(debugTag);
            
            if (inApplet &&
                !changing &&
                !AppUtil.isQuiet()) {
                AppUtil.showStatus(hostApplet,
                  resourceString(7)+"...");
            }
            
            // sharedFlag is static, so building any panel resets it for every instance.
            sharedFlag = false;
            aborted = false;
            startupFlag = false;
            
            setAcceptFocus(true);
            
            // Existing preferences are reused, which keeps any values read earlier.
            if (viewState == null) {
                viewState = new PrefReader(debugTag);
            }
            
            if (!displayName &&
                autoMagnify) {
                Environment.registerPanel(this);
            }
            
            setButtonsVisible(true,
              true,
              true,
              true,
              true,
              true,
              true,
              true,
              true,
              true,
              true);
            setButtonsEnabled(true,
              true,
              true,
              true,
              true,
              true,
              true,
              true,
              true,
              true,
              true);
            
            // With a null layout, children keep only the bounds given explicitly, for example by
            // centerPanel.
            setLayout(null);
            
            // A menu bar is used only outside an applet.
            hasMenuBar = !inApplet;
            
            if (AppUtil.traceInit) {
                Log.debug(debugTag,
                 displayName+": jbInit2");
            }
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb2");
            }
            
            if (!AppUtil.isBasicMode() &&
                tooltipHandler == null) {
                tooltipHandler = new TooltipController(debugTag,
                                                       this,
                                                       isSwing(),
                                                       inApplet,
                                                       debugTag);
            }
            
            if (AppUtil.isDebug()) {
                Log.debug(debugTag,
                 displayName+": jiDoc - init step 2");
            }
            
            // The renderer must exist before the listeners below are registered and before the
            // preferences are applied.
            renderer = new DocumentPanel2(inApplet,
                                          this,
                                          debugTag,
                                          AppUtil.getRenderOptions(debugTag));
            
            renderer.setDestroyed(destroyed);
            renderer.setDisplayName(displayName);
            renderer.setActive(true);
            
            if (AppUtil.isDebug()) {
                Log.debug(debugTag,
                 displayName+": jiDoc - init step 3");
            }
            
            if (!AppUtil.isBasicMode()) {
                eventListener = new ExcludedSource(this,
                				                   debugTag,
                				                   this,
                				                   false);
                eventListener.setMode(2);
            }
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb3");
            }
            
            if (AppUtil.traceInit) {
                Log.debug(debugTag,
                 displayName+": jbInit31");
            }
            try {
                renderer.setBuffered(false);
            } catch (Exception e) {}
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb31");
            }
            
            // The decoder is created once and never in basic mode. Code that uses currentMenu must
            // allow for it being null.
            if (currentMenu == null &&
                !AppUtil.isBasicMode()) {
                if (backgroundColor == null) {
                    backgroundColor = Environment.getDefaultBackground();
                }
                currentMenu = new PageDecoder(inApplet, backgroundColor, debugTag);
                currentMenu.setEnabled(false);
                currentMenu.setAcceptFocus(false);
                annotationCursor = this;
                if (!isSwing() && !embedded) {
                    prepareChild();
                }
            }
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb32");
            }
            
            // Progress events reach this panel through MouseEventRouter, which may defer them to
            // the event queue.
            renderer.addProgressListener(new MouseEventRouter());
            renderer.addCommandListener((CommandListener)this);
            renderer.addBorderListener((BorderListener)this);
            renderer.addScrollListener((ScrollListener)this);
            renderer.addMouseListener(this);
            renderer.addActionHandler((ActionHandler)this);
            // tooltipHandler is null in basic mode and is passed as is.
            renderer.addToolTipListener(tooltipHandler);
            // Panels with displayName set are not registered globally for actions.
            if (!displayName) {
                Environment.addActionHandler(debugTag, (ActionHandler)this);
            }
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb33");
            }
            
            mouseHandler2 = new ClickHandler();
            // The handler is registered globally, so it receives mouse events beyond this panel.
            AppUtil.addGlobalMouseListener((MouseListener)mouseHandler2);
            
            if (!inApplet) {
                // Outside an applet the border is always forced off before it is applied.
                borderVisible = false;
            }
            
            setBorderVisible3(borderVisible);
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb34");
            }
            
            add(renderer);
            
            if (eventListener != null) {
                eventListener.setVisible(false);
                add(eventListener);
            }
            
            setInsets(new Insets(0, 0, 0, 0));
            
            if (AppUtil.traceInit) {
                Log.debug(debugTag,
                 displayName+": jbInit4");
            }
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb4");
            }
            
            initMenus();
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb41");
            }
            
            initDepthOptions();
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb42");
            }
            
            refreshPanels();
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb5");
            }
            
            AppUtil.registerKeyListener((KeyListener)this, (Component)this);
            
            buildMenus(mainItems);
            
            if (AppUtil.traceInit) {
                Log.debug(debugTag,
                 displayName+": jbInit5");
            }
            
            setupAnnotationButtons();
            
            buildMenuBar();
            
            updateEnabledStates(true);
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb6");
            }
            
            setFrameRate(false);
            setRotation(getRotation());
            applyToolbarEnabled(flagD9);
            
            if (AppUtil.traceInit) {
                Log.debug(debugTag,
                 displayName+": jbInit6");
            }
            
            visibleFlag = true;
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb7");
            }
            
            // apply the stored preferences
            setViewSize(viewState.readSize(
                    new Dimension(120, 120), this));
            // When nothing is stored, the defaults are 120x120, white background, black foreground
            // and no original-size printing.
            setBackgroundColor2(viewState.readBackground(
                    Color.white, this));
            setForegroundColor(viewState.readForeground(
                    Color.black, this));
            setPrintOriginalSize(viewState.readPrintOriginalSize(false, this));
            
            // The stored color setting is read only for monochrome displays.
            if (isMonochrome()) {
                applyColorEnabled(viewState.readColorEnabled(false, this));
            }
            
            AppUtil.setToolbarShown(viewState.readToolbarShown(false, this));
            
            if (AppUtil.isTrace()) {
                Log.trace(debugTag,
                    "jiDoc - jb8");
            }            
            
            if (AppUtil.traceInit) {
                Log.debug(debugTag,
                 displayName+": jbInit6A");
            }
            
            setVisibleFlag2(viewState.readVisibleFlag(false, this));
            
            if (AppUtil.traceInit) {
                Log.debug(debugTag,
                 displayName+": jbInit6B");
            }  
            
            createSidePanel(debugTag);
            
            annotationPlacer = new AnnotationPlacer(this, debugTag);
            
            if (inApplet) {
                setBorderVisible4(true);
            }
            
            if (AppUtil.isDebug()) {
                Log.debug(debugTag,
                 displayName+": jiDoc - init done");
            }
        } finally {
            // These flags are reset even when the build throws.
            flagBw = false;
            AppUtil.setInitializing(false);        
        }
        
        if (AppUtil.traceInit) {
            Log.debug(debugTag,
             displayName+": jbInit7");
        }
        
        if (AppUtil.isTrace()) {
            Log.trace(debugTag,
                "jiDoc - jb9");
        }
    }

}
