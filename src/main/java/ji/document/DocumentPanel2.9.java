package ji.document;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.ext.PageInfo;
import app.graphic.SplitterPane;
import app.image.DecodeParams;
import app.image.Image2;
import ji.io.DocumentReader;
import ji.io.FileManager;
import ji.io.Log;
import ji.io.PrefReader;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.jiPrinti;
import ji.v1base.jiPanel;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EventFilter;
import ji.v1event.EventFlag;
import ji.v1event.EventHandler;
import ji.v1event.ProgressListener;
import ji.v1event.RenderJob;
import ji.v1event.ScrollEvent;
import ji.v1event.ScrollListener;
import ji.v1event.ValueListener;

/**
 * The panel lays out an Image2 engine and a PageLayout note panel by viewMode. Mode 0 shows the
 * engine alone. Modes 1 to 4 put the note panel left, top, right or bottom with a splitter between
 * them. Modes 5 and 6 size only the note panel. When AppUtil.am() is true, events are queued on
 * eventQueue instead of being handled inline, and they are dropped if the queue is null.
 */
public class DocumentPanel2 extends jiPanel implements ProgressListener, CommandListener, BorderListener, ScrollListener, ActionListener, ColorListener, ValueListener {
    public UndoStack cache = new UndoStack();
    private int pageCount = 0;
    public Object pageData = null;
    public UrlLoader docLoader = null;
    public UrlLoader backgroundLoader = null;
    public boolean cancelled3 = false;
    public Image2 displayPage = null;
    private boolean firstLayout = true;
    private boolean closing = false;
    private boolean closing2 = false;
    private Rectangle clipRect = new Rectangle(0, 0, 0, 0);
    private int currentIndex;
    private int currentPage;
    private ItemMap listeners;
    private int thumbWidth = 30;
    private int thumbHeight = 30;
    private Image2 engine = null;
    private PageLayout noteHandler = null;
    private ToolBar decorator = null;
    private BevelPanel drawer = null;
    private SplitterPane arrowButton = null;
    private int viewMode = -1;
    private ItemMap dragCursor;
    private ItemMap bookmarks;
    private int pageIndex = -1;
    private DocumentReader documentSource = null;
    private boolean pendingResize = false;
    private boolean active = false;
    private static FileManager ioLog = null;
    private NamedThread loaderThread = null;
    private boolean cancelRequested = false;
    private boolean directFlag = false;
    private boolean sideBarVisible = false;
    private boolean barVisible = false;
    private boolean jobDone = false;
    private DocumentPanel context = null;
    private jiPrinti printer = null;
    /**
     * Stays in 1..6. Command 5 steps it and wraps 6 back to 1.
     */
    private int currentPage2 = 1;
    private boolean aborted = false;
    private String pageTag = null;
    private boolean gridOn = false;
    private boolean autoFit2 = false;
    private boolean animating = false;
    private boolean hasTarget = false;
    private PageInfo loader = null;
    private boolean closed = false;
    private boolean annotationsOn = false;
    public String jobName = null;
    private DecodeParams cachedImage = null;
    private String pageTitle = null;
    private boolean dirty = false;
    private boolean fpDirty = false;
    private boolean cancelRequested2 = false;
    private RenderLoop annotationStore = null;
    /**
     * A value of -1 means "not yet known". layoutPanels then loads both divider values from prefs.
     * dividerX drives modes 1 and 3; currentAnnotation drives modes 2 and 4.
     */
    private int dividerX = -1;
    private int currentAnnotation = -1;
    private int margin = 10;
    private int rotation = 0;
    /**
     * rotation and savedDividerY hold the last applied divider values. applyDividerChange lays out
     * again only when they differ.
     */
    private int savedDividerY = 0;
    private RenderJob pendingEvent = null;
    private PrefReader ioStream = null;
    private EventHandler eventQueue = null;
    private boolean layoutDone = false;
    private Dimension pageSize = null;
    private boolean autoRefresh2 = true;
    private String caption = null;
    private DecodeParams secondOutputPage = null;
    private DecodeParams previewImage = null;

    class RenderLoop implements Runnable {
        private final DocumentPanel2 owner;

        RenderLoop() {
            owner = DocumentPanel2.this;
        }

        public void run() {
            try {
                // The loop runs while there is work, no cancel is seen and canContinue holds. The
                // AppUtil.b call is made before each renderOne.
                DocumentPanel2.beginLoop(owner);
                while (DocumentPanel2.hasMoreWork(owner) && !DocumentPanel2.isCancelled(owner) && DocumentPanel2.canContinue(owner)) {
                    AppUtil.b(35, 130, owner.jobName);
                    DocumentPanel2.renderOne(owner);
                }
            } catch (Exception ex) {
                // Any exception ends the loop quietly. The finally still runs for this return as
                // well as for normal exit.
                return;
            } finally {
                // The loop reference is cleared before finishLoop runs, on every exit path.
                DocumentPanel2.setRenderLoop(owner, (DocumentPanel2.RenderLoop) null);
                DocumentPanel2.finishLoop(owner);
            }
        }
    }

    private final void refreshLayout() {
        if (AppUtil.am()) {
            if (this.eventQueue != null) {
                this.eventQueue.a(new EventFilter(this, new EventFlag(this, 62, true), true));
            }
        } else {
            this.showPageIndex(this.getCurrentIndex(), true, true);
        }
    }

    private final void dispatchToListeners(EventFlag ev) {
        // aborted is true only for the length of the dispatch. The finally resets it even if a
        // listener throws.
        this.aborted = true;

        try {
            if (this.dragCursor != null) {
                ItemMap m = this.dragCursor;
                // The listener count is read once. Delivery stops for all later listeners once the
                // event reports l() true.
                int z = m.b();

                for (int i = 0; i < z; i++) {
                    if (!ev.l()) {
                        ((BorderListener) m.b(i)).handleCommand(ev);
                    }
                }
            }
        } finally {
            this.aborted = false;
        }
    }

    private final void handleEvent2(DocumentCommand cmd) {
        try {
            // Code 19 copies note panel state into the engine, and code 20 copies engine state
            // back. Codes 6 and 7 are dropped. All other codes go to handleEvent and then to every
            // ProgressListener.
            if (cmd.d() == 19) {
                this.engine.a(this.noteHandler.h(), this.noteHandler.j(), this.noteHandler.i(), false);
            } else if (cmd.d() == 20) {
                this.noteHandler.a(this.engine.cj(), this.engine.bq(), this.engine.bp(), false);
            } else if (cmd.d() == 5) {
                // cycles through the six display states
                this.currentPage2++;
                if (this.currentPage2 > 6) {
                    this.currentPage2 = 1;
                }
                if (this.engine != null) {
                    this.engine.h(this.currentPage2);
                }
                if (this.noteHandler != null) {
                    this.noteHandler.e(this.currentPage2);
                }
            } else if (cmd.d() != 7 && cmd.d() != 6) {
                this.handleEvent(cmd);
                if (this.listeners != null) {
                    ItemMap m = this.listeners;
                    int z = m.b();

                    for (int i = 0; i < z; ++i) {
                        ((ProgressListener) m.b(i)).postEvent(cmd);
                    }
                }
            }
        } catch (Exception x) {}
    }

    public final String lookupText(int index, String query, boolean local) {
        // When local is true this always returns null, whether or not an engine exists.
        if (this.engine != null && !local) {
            return this.engine.a(index, query);
        }
        return null;
    }

    public final void postEvent(DocumentCommand cmd) {
        if (AppUtil.am()) {
            if (this.eventQueue != null) {
                // The EventFilter flag is true only for command code 4.
                this.eventQueue.a(new EventFilter(this, cmd, cmd.d() == 4));
            }
        } else {
            this.handleEvent2(cmd);
        }
    }

    public final void handleDocumentEvent(RenderJob event) {
        if (closed) {
            return;
        }
        // Only the latest type 7 event is kept, and nothing is routed now. handleCommand replays
        // it as type 3 when a code 8 command arrives.
        if (event.b() == 7) {
            this.pendingEvent = event;
        } else if (event.b() == 3) {
            try {
                int code = event.c();
                if (AppUtil.di() == 1) {
                    // A code equal to the engine's current one clears the layers instead of
                    // routing. If engine is null this throws, the catch swallows it, and
                    // currentPage is left unchanged.
                    if (code != this.engine.ea()) {
                        // Each mask yields 0 or the bit itself, so this test means "neither flag
                        // bit 1 nor bit 2 is set". Only then does the job go to routeJob.
                        // Otherwise the code picks setCellSize or setSelectionIndex.
                        if ((event.e() & 2) <= 0 && (event.e() & 1) <= 0) {
                            this.routeJob(event);
                        } else if (this.isLayerVisible(code)) {
                            this.setCellSize(code);
                        } else {
                            this.setSelectionIndex(code);
                        }
                    } else {
                        this.clearLayers();
                    }
                } else {
                    this.routeJob(event);
                }
                // Only type 3 records the page and calls setRotation. Type 8 below runs the same
                // routing without touching either.
                this.currentPage = code;
                this.setRotation(this.currentPage);
            } catch (Exception x) {}
        } else if (event.b() == 10) {
            if (this.context != null) {
                this.context.b(event.a());
            }
        } else if (event.b() == 8) {
            try {
                int code = event.c();
                if (AppUtil.di() == 1) {
                    if (code != this.engine.ea()) {
                        if ((event.e() & 2) <= 0 && (event.e() & 1) <= 0) {
                            this.routeJob(event);
                        } else if (this.isLayerVisible(code)) {
                            this.setCellSize(code);
                        } else {
                            this.setSelectionIndex(code);
                        }
                    } else {
                        this.clearLayers();
                    }
                } else {
                    this.routeJob(event);
                }
            } catch (Exception x) {}
        } else if (event.b() == 2) {
            // Type 2 events are dropped while dirty. Types 9 and 11, and code 8 or 48 in
            // handleCommand, clear the flag again.
            if (!this.dirty) {
                this.routeJob(event);
            }
        } else if (event.b() == 9) {
            this.dirty = false;
            this.routeJob(event);
        } else if (event.b() == 11) {
            this.dirty = false;
            this.routeJob(event);
        } else {
            this.routeJob(event);
        }
    }

    public final void handleObjectEvent(ScrollEvent objEvent) {
        forwardEvent(objEvent);
    }

    private final void forwardEvent(ScrollEvent objEvent) {
        if (AppUtil.am()) {
            if (this.eventQueue != null) {
                this.eventQueue.a(new EventFilter(this, objEvent, false));
            }
        } else {
            this.dispatchToObservers(objEvent);
        }
    }

    private final void dispatchToObservers(ScrollEvent objEvent) {
        try {
            if (this.bookmarks != null) {
                ItemMap c = this.bookmarks;
                int z = c.b();
                for (int i = 0; i < z; i++) {
                    // As with the border listeners, delivery stops once the event reports c()
                    // true.
                    if (!objEvent.c()) {
                        ((ScrollListener) c.b(i)).handleObjectEvent(objEvent);
                    }
                }
            }
        } catch (Exception x) {}
    }

    public final void handleCommand(EventFlag ev) {
        try {
            // While annotationsOn is set, every command is ignored.
            if (this.annotationsOn) {
                return;
            }
            // Codes 43 to 46 are ignored in modes 0, 5 and 6, where there is no splitter.
            if (ev.d() == 43 && this.viewMode != 5 && this.viewMode != 6 && this.viewMode != 0) { // divider drag started
                // resumeRendering sits in the finally, so rendering resumes even if one of the
                // note panel or engine calls throws.
                this.pauseRendering();
                try {
                    this.noteHandler.ad();
                    this.noteHandler.j(true);
                    this.startThumbnails();
                    this.noteHandler.n(false);
                    this.engine.gm();
                    this.engine.q();
                    this.engine.l(false);
                    this.noteHandler.am();
                    this.engine.b2();
                } finally {
                    this.resumeRendering();
                }
                // This marks the drag as started, so a later code 44 only acts after a 43.
                // startWorker adds no second loop while one is running.
                this.cancelRequested2 = true;
                this.startWorker();
            } else if (ev.d() == 44 && this.viewMode != 5 && this.viewMode != 6 && this.viewMode != 0) { // divider drag ended
                if (this.cancelRequested2) {
                    this.noteHandler.j(false);
                    // The drag ends: the flag is cleared and the divider position is stored under
                    // the context key through drawObject.
                    this.cancelRequested2 = false;
                    this.drawObject((Object) this.context);
                }
            } else if (ev.d() == 45 && this.viewMode != 5 && this.viewMode != 6 && this.viewMode != 0) { // horizontal divider drag
                try {
                    Point p = this.getLocationOnScreen();
                    int x = ev.h().x - p.x;
                    int drag = this.dividerX;
                    switch (this.viewMode) {
                        case 1:
                            // Note panel on the left: the divider follows the pointer, kept at
                            // least margin, minus half the splitter width. With x = 200, margin 10
                            // and a splitter 9 wide, this gives 200 - 4 = 196.
                            drag = Math.max(x, this.margin) - this.arrowButton.getSize().width / 2;
                            break;
                        case 3: {
                            int lb = Math.max(x, this.margin);
                            // Note panel on the right: the divider is measured from the right
                            // edge. With width 800, x = 600 and a splitter 9 wide, this gives 800
                            // - 600 - 4 = 196.
                            drag = this.getSize().width - lb - this.arrowButton.getSize().width / 2;
                            break;
                        }
                        default:
                            break;
                    }
                    if (drag != this.dividerX) {
                        this.dividerX = drag;
                        // Both divider fields take the same value. Nothing here lays out again;
                        // applyDividerChange compares them against the saved copies.
                        this.currentAnnotation = this.dividerX;
                    }
                } catch (Exception x1) {}
            } else if (ev.d() == 46 && this.viewMode != 5 && this.viewMode != 6 && this.viewMode != 0) { // vertical divider drag
                Point p = this.getLocationOnScreen();
                int y = ev.h().y - p.y;
                int drag = this.currentAnnotation;
                switch (this.viewMode) {
                    case 2:
                        drag = Math.max(y, this.margin) - this.arrowButton.getSize().height / 2;
                        break;
                    case 4: {
                        int lb = Math.max(y, this.margin);
                        // Note panel at the bottom. With height 600, y = 400 and a splitter 9
                        // high, this gives 600 - (400 - 4) = 204.
                        drag = this.getSize().height - (lb - this.arrowButton.getSize().height / 2);
                        break;
                    }
                    default:
                        break;
                }
                if (drag != this.currentAnnotation) {
                    this.currentAnnotation = drag;
                    this.dividerX = this.currentAnnotation;
                }
            } else if (ev.d() == 8 && this.viewMode != 5 && this.viewMode != 6) {
                if (!this.noteHandler.isVisible()) {
                    this.startLoader();
                } else {
                    this.dirty = false;
                    if (this.fpDirty) {
                        if (this.engine.dh()) {
                            this.engine.q();
                        }
                        this.engine.b2(false);
                    }
                    if (this.pendingEvent != null) {
                        this.pendingResize = true;
                        // The pending type 7 event is replayed as a type 3 with the same source,
                        // code and flags, so it goes through the full page-change branch.
                        // pendingResize is set before the replay so that the check just below
                        // always starts fingerprints once afterwards.
                        this.handleDocumentEvent(new RenderJob(this.pendingEvent.getSource(), 3, this.pendingEvent.c(), this.pendingEvent.e()));
                        this.pendingEvent = null;
                    }
                    if (this.pendingResize) {
                        this.pendingResize = false;
                        this.startFingerprints();
                    }
                    this.noteHandler.aa();
                    this.dispatch(new EventFlag(this, 47, this.getDisplayedPage()));
                }
            } else if (ev.d() == 8) {
                this.dirty = false;
                if (this.pendingEvent != null) {
                    // In the note-only modes pendingResize is cleared rather than set, so
                    // replaying the stored event never starts fingerprints here.
                    this.pendingResize = false;
                    this.handleDocumentEvent(new RenderJob(this.pendingEvent.getSource(), 3, this.pendingEvent.c(), this.pendingEvent.e()));
                    this.pendingEvent = null;
                }
                this.noteHandler.aa();
                this.dispatch(new EventFlag(this, 47, this.getDisplayedPage()));
                if (this.viewMode == 5 || this.viewMode == 6) {
                    this.dispatch(new EventFlag(this, 3, this.getDisplayedPage()));
                    this.dispatch(new EventFlag(this, 50, this.getDisplayedPage()));
                }
            } else if (ev.d() == 15) {
                this.noteHandler.b(this.engine.f8(), this.engine.f7(), this.engine.ge());
                this.refreshThumbnails();
                this.dispatch(ev);
            } else if (ev.d() == 48) {
                if (this.viewMode != 6 && this.viewMode != 0) {
                    this.dirty = false;
                    // Fingerprints start here only when a resize is still pending and the note
                    // panel reports a9() false. Otherwise the flag waits for a later 48 or 8.
                    if (this.pendingResize && !this.noteHandler.a9()) {
                        this.pendingResize = false;
                        this.startFingerprints();
                    }
                }
            } else {
                // This is a separate try, so a failure while refreshing thumbnails still lets
                // flushPending and the dispatch run.
                try {
                    if (ev.d() == 16 && this.viewMode != 6 && this.viewMode != 0 && this.noteHandler != null
                            && !this.noteHandler.a8() && this.noteHandler.a9()) {
                        this.refreshThumbnails();
                    }
                } catch (Exception x) {}
                this.flushPending();
                this.dispatch(ev);
            }
        } catch (Exception x) {}
    }

    public final void setMessage(String text) {
        DocumentCommand cmd = new DocumentCommand(this, 1, text);
        if (AppUtil.am()) {
            if (this.eventQueue != null) {
                this.eventQueue.a(new EventFilter(this, cmd, false));
            }
        } else {
            this.handleEvent2(cmd);
        }
    }

    public final void setPageNumber(int value) {
        DocumentCommand cmd = new DocumentCommand(this, 1, "" + value);
        if (AppUtil.am()) {
            if (this.eventQueue != null) {
                // This is the same command code 1 as setMessage, carrying the number as text.
                // Unlike setMessage, it is queued with the flag set to true.
                this.eventQueue.a(new EventFilter(this, cmd, true));
            }
        } else {
            this.handleEvent2(cmd);
        }
    }

    // asks the engine, or the note panel in the split modes
    public final boolean getActiveViewFlag() {
        if (this.viewMode != 6 && this.viewMode != 5) {
            if (this.engine != null) {
                return this.engine.do__3();
            }
            return false;
        }
        if (this.noteHandler != null) {
            return this.noteHandler.n();
        }
        return false;
    }

    private void layoutPanels() {
        layoutPanels(-1);
    }

    private void layoutPanels(int mode) {
        try {
            int width = getSize().width;
            int height = getSize().height;
            Dimension panelSize = this.noteHandler.b(width, height, mode);
            // f(true) is paired with f(false) in the outer finally, so it is undone even when
            // layout fails.
            if (this.arrowButton != null) {
                this.arrowButton.f(true);
            }
            Insets insets = getInsets();
            int innerWidth = width - (insets.left + insets.right);
            int innerHeight = height - (insets.top + insets.bottom);
            this.barVisible = false;
            this.jobDone = false;
            // The toolbar needs an active panel or autoRefresh2 off, the toolbar enabled or av(),
            // context.bi(22), and the decorator accepting the context. It is never shown in mode
            // 6. Both flags are recomputed on every call.
            if ((this.active || !this.autoRefresh2) && (isToolBarEnabled() || AppUtil.av()) && this.context.bi(22)
                    && this.decorator.a(this.context) && this.viewMode != 6) {
                this.barVisible = true;
                if (this.context.ck()) {
                    int layoutMode = this.noteHandler.ab();
                    if (mode != -1) {
                        layoutMode = mode;
                    }
                    if (layoutMode == 4 || this.context.bm(this.viewMode) || this.drawer != null && this.drawer.c()) {
                        this.jobDone = true;
                    }
                }
            }
            this.sideBarVisible = false;
            if ((this.active || !this.autoRefresh2) && AppUtil.au() && this.viewMode != 5 && this.viewMode != 6 && this.viewMode != 0) {
                // Either divider still negative means both are reloaded from prefs. The default is
                // margin by margin.
                if (this.dividerX < 0 || this.currentAnnotation < 0) {
                    Dimension savedSize = loadDividerSize((Object) this.context);
                    this.dividerX = savedSize.width;
                    this.currentAnnotation = savedSize.height;
                }
                this.sideBarVisible = true;
            }
            int splitterSize = 0;
            if (this.sideBarVisible) {
                // The splitter is 9 pixels thick. This value is also the gap between the engine
                // and the note panel.
                splitterSize = 9;
                switch (this.viewMode) {
                    case 1:
                        // A zero divider adopts the note panel's preferred width. The divider is
                        // then clamped between the panel's minimum and innerWidth - margin. With
                        // innerWidth 800 and margin 10, a divider of 900 becomes 790. The upper
                        // bound is applied last, so it wins over the minimum.
                        if (this.dividerX == 0 && panelSize.width > this.margin) {
                            this.dividerX = panelSize.width;
                        }
                        this.dividerX = Math.max(this.dividerX, this.noteHandler.b(innerWidth, innerHeight, mode).width);
                        this.dividerX = Math.min(this.dividerX, innerWidth - this.margin);
                        // The note panel takes the divider value only when it exceeds margin;
                        // otherwise it keeps its preferred size.
                        if (this.dividerX > this.margin) {
                            panelSize.width = this.dividerX;
                        }
                        break;
                    case 2: {
                        if (this.currentAnnotation == 0 && panelSize.height > this.margin) {
                            this.currentAnnotation = panelSize.height;
                        }
                        int minHeight = this.noteHandler.b(innerWidth, innerHeight, mode).height;
                        // In the top and bottom modes the minimum height also covers the drawer
                        // when it is shown.
                        if (this.jobDone) {
                            minHeight += this.drawer.b();
                        }
                        this.currentAnnotation = Math.max(this.currentAnnotation, minHeight);
                        this.currentAnnotation = Math.min(this.currentAnnotation, innerHeight - this.margin);
                        if (this.currentAnnotation > this.margin) {
                            panelSize.height = this.currentAnnotation;
                        }
                        break;
                    }
                    case 3:
                        if (this.dividerX == 0 && panelSize.width > this.margin) {
                            this.dividerX = panelSize.width;
                        }
                        this.dividerX = Math.max(this.dividerX, this.noteHandler.b(innerWidth, innerHeight, mode).width);
                        this.dividerX = Math.min(this.dividerX, innerWidth - this.margin);
                        if (this.dividerX > this.margin) {
                            panelSize.width = this.dividerX;
                        }
                        break;
                    case 4: {
                        if (this.currentAnnotation == 0 && panelSize.height > this.margin) {
                            this.currentAnnotation = panelSize.height;
                        }
                        int minHeight = this.noteHandler.b(innerWidth, innerHeight, mode).height;
                        if (this.jobDone) {
                            minHeight += this.drawer.b();
                        }
                        this.currentAnnotation = Math.max(this.currentAnnotation, minHeight);
                        this.currentAnnotation = Math.min(this.currentAnnotation, innerHeight - this.margin);
                        if (this.currentAnnotation > this.margin) {
                            panelSize.height = this.currentAnnotation;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            int sideWidth = 0;
            int topHeight = 0;
            int toolX = 1;
            int toolY = 1;
            int toolWidth = 0;
            int toolHeight = 0;
            int drawerX = 1;
            int drawerY = 1;
            int drawerWidth = 0;
            int drawerHeight = 0;
            int gap = splitterSize;
            // An inactive panel with autoRefresh2 on collapses the note panel and gap to zero. The
            // engine then fills the area, and the setBounds calls guarded by width and height
            // above zero skip the note panel.
            if (!this.active && this.autoRefresh2) {
                panelSize.width = 0;
                panelSize.height = 0;
                gap = 0;
            } else {
                panelSize.width = Math.min(innerWidth, panelSize.width);
                panelSize.height = Math.min(innerHeight, panelSize.height);
            }
            if (this.barVisible) {
                switch (this.viewMode) {
                    case 0:
                        this.decorator.setVisible(false);
                        break;
                    case 1:
                        // Toolbar height is 15 unless a decorator supplies its own. In modes 1, 3
                        // and 5 the drawer goes below the toolbar.
                        topHeight = 15;
                        if (this.decorator != null) {
                            topHeight = this.decorator.a();
                        }
                        toolWidth = panelSize.width;
                        toolHeight = topHeight;
                        drawerX = toolX;
                        drawerY = toolY + toolHeight;
                        drawerWidth = toolWidth;
                        break;
                    case 2:
                        // In the top and bottom modes the toolbar is an 18 pixel strip at the
                        // left, and the drawer goes to its right.
                        sideWidth = 18;
                        toolWidth = sideWidth;
                        toolHeight = panelSize.height;
                        drawerX = toolX + toolWidth;
                        drawerY = toolY;
                        break;
                    case 3:
                        topHeight = 15;
                        if (this.decorator != null) {
                            topHeight = this.decorator.a();
                        }
                        toolWidth = panelSize.width;
                        toolHeight = topHeight;
                        toolX = innerWidth - toolWidth;
                        drawerX = toolX;
                        drawerY = toolY + toolHeight;
                        drawerWidth = toolWidth;
                        break;
                    case 4:
                        sideWidth = 18;
                        toolWidth = sideWidth;
                        toolHeight = panelSize.height;
                        toolY = insets.top + innerHeight - panelSize.height;
                        drawerX = toolX + toolWidth;
                        drawerY = toolY;
                        break;
                    case 5:
                        topHeight = 15;
                        if (this.decorator != null) {
                            topHeight = this.decorator.a();
                        }
                        toolWidth = innerWidth;
                        toolHeight = topHeight;
                        drawerX = toolX;
                        drawerY = toolY + toolHeight;
                        break;
                    case 6:
                        topHeight = 15;
                        if (this.decorator != null) {
                            topHeight = this.decorator.a();
                        }
                        toolWidth = innerWidth;
                        toolHeight = topHeight;
                        break;
                    default:
                        break;
                }
                Environment.a(this.decorator, toolX, toolY, toolWidth, toolHeight);
                showToolBar();
            }
            if (this.jobDone) {
                switch (this.viewMode) {
                    case 0:
                        this.decorator.setVisible(false);
                        break;
                    case 1:
                        drawerHeight = this.drawer.b();
                        // topHeight grows by the drawer height, so the note panel starts below
                        // both the toolbar and the drawer.
                        topHeight += drawerHeight;
                        break;
                    case 2:
                        drawerHeight = this.drawer.b();
                        drawerWidth = innerWidth - sideWidth;
                        topHeight += drawerHeight;
                        break;
                    case 3:
                        drawerHeight = this.drawer.b();
                        topHeight += drawerHeight;
                        break;
                    case 4:
                        drawerHeight = this.drawer.b();
                        drawerWidth = innerWidth - sideWidth;
                        topHeight += drawerHeight;
                        break;
                    case 5:
                        drawerWidth = innerWidth;
                        drawerHeight = this.drawer.b();
                        topHeight += drawerHeight;
                        break;
                    case 6:
                        this.decorator.setVisible(false);
                        break;
                    default:
                        break;
                }
                Environment.a(this.drawer, drawerX, drawerY, drawerWidth, drawerHeight);
                showDrawer();
            }
            int padLeft = 0;
            int padTop = 0;
            int padRight = 0;
            int padBottom = 0;
            // A 1 pixel inset on every side, only when both conditions hold.
            if (AppUtil.ax(this.jobName) && AppUtil.dp()) {
                padLeft = 1;
                padTop = 1;
                padRight = 1;
                padBottom = 1;
            }
            switch (this.viewMode) {
                case 0:
                    this.engine.setBounds(insets.left + padLeft, insets.top + padTop, innerWidth - padRight, innerHeight - padBottom);
                    break;
                case 1:
                    // The engine sits right of the panel and gap. With no insets, panel width 200
                    // and gap 9, this gives x = 209 and width 800 - 209 = 591 of 800.
                    this.engine.setBounds(insets.left + panelSize.width + gap + padLeft, insets.top + padTop,
                            innerWidth - panelSize.width - gap - padRight, innerHeight - padBottom);
                    if (panelSize.width > 0 && panelSize.height > 0) {
                        this.noteHandler.setBounds(insets.left + sideWidth, insets.top + topHeight, panelSize.width, innerHeight - topHeight);
                    }
                    break;
                case 2:
                    this.engine.setBounds(insets.left + padLeft, insets.top + panelSize.height + gap + padTop, innerWidth - padRight,
                            innerHeight - panelSize.height - gap - padBottom);
                    if (panelSize.width > 0 && panelSize.height > 0) {
                        this.noteHandler.setBounds(insets.left + sideWidth, insets.top + topHeight, innerWidth - sideWidth, panelSize.height - topHeight);
                    }
                    break;
                case 3:
                    // With panel width 200 and gap 9 in 800, the engine width is 800 - 200 - 1 - 9
                    // = 590.
                    this.engine.setBounds(insets.left + padLeft, insets.top + padTop, innerWidth - panelSize.width - 1 - gap - padRight, innerHeight - padBottom);
                    if (panelSize.width > 0 && panelSize.height > 0) {
                        this.noteHandler.setBounds(innerWidth - panelSize.width + sideWidth, insets.top + topHeight, panelSize.width, innerHeight - topHeight);
                    }
                    break;
                case 4:
                    this.engine.setBounds(insets.left + padLeft, insets.top + padTop, innerWidth - padRight, innerHeight - panelSize.height - gap - padBottom);
                    if (panelSize.width > 0 && panelSize.height > 0) {
                        this.noteHandler.setBounds(insets.left + sideWidth, insets.top + innerHeight + topHeight - panelSize.height, innerWidth - sideWidth,
                                panelSize.height - topHeight);
                    }
                    break;
                // In the note-only modes the engine bounds are not set here.
                case 5:
                    if (panelSize.width > 0 && panelSize.height > 0) {
                        this.noteHandler.setBounds(insets.left + sideWidth + padLeft, insets.top + topHeight + padTop, innerWidth - padRight, innerHeight - topHeight - padBottom);
                    }
                    break;
                case 6:
                    if (panelSize.width > 0 && panelSize.height > 0) {
                        this.noteHandler.setBounds(insets.left + sideWidth + padLeft, insets.top + topHeight + padTop, innerWidth - padRight, innerHeight - topHeight - padBottom);
                    }
                    break;
                default:
                    break;
            }
            try {
                // clipRect keeps a copy of the engine bounds. The splitter is placed against that
                // edge.
                Rectangle bounds = this.engine.getBounds();
                this.clipRect.x = bounds.x;
                this.clipRect.y = bounds.y;
                this.clipRect.width = bounds.width;
                this.clipRect.height = bounds.height;
                if (this.sideBarVisible) {
                    showSplitter();
                    // place the splitter on the side of the engine that faces the note panel
                    switch (this.viewMode) {
                        case 1: {
                            this.arrowButton.a(3);
                            Environment.a(this.arrowButton, this.clipRect.x - splitterSize, this.clipRect.y, splitterSize, this.clipRect.height);
                            break;
                        }
                        case 2: {
                            this.arrowButton.a(0);
                            Environment.a(this.arrowButton, this.clipRect.x, this.clipRect.y - splitterSize, this.clipRect.width, splitterSize);
                            break;
                        }
                        case 3: {
                            this.arrowButton.a(1);
                            Environment.a(this.arrowButton, this.clipRect.x + this.clipRect.width, this.clipRect.y, splitterSize, this.clipRect.height);
                            break;
                        }
                        case 4: {
                            this.arrowButton.a(2);
                            Environment.a(this.arrowButton, this.clipRect.x, this.clipRect.y + this.clipRect.height, this.clipRect.width, splitterSize);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    setSplitterVisible(false);
                }
            } catch (Exception x) {}
        } catch (Exception x) {
            return;
        } finally {
            if (this.arrowButton != null) {
                this.arrowButton.f(false);
            }
        }
    }

    private final boolean isEngineBusy() {
        return this.engine.au() || this.engine.dj() || this.engine.aw();
    }

    private void relayoutWhenIdle() {
        relayoutWhenIdle(-1);
    }

    private void relayoutWhenIdle(int mode) {
        // The caller blocks here. gn() is called once, then the busy check is polled with
        // AppUtil.b until all three flags clear. Modes 5 and 6 skip the wait.
        if (this.viewMode != 5 && this.viewMode != 6 && isEngineBusy()) {
            this.engine.gn();
            while (isEngineBusy()) {
                AppUtil.b(100, 129, this.jobName);
            }
        }
        layoutPanels(mode);
        try {
            // firstLayout clears only after a layout with a width above zero.
            if (getSize().width > 0 && this.firstLayout) {
                this.firstLayout = false;
            }
        } catch (Exception x) {}
    }

    private final void startWorker() {
        try {
            // At most one RenderLoop is started at a time. Priority 1 is Thread.MIN_PRIORITY.
            if (this.annotationStore == null) {
                this.annotationStore = new RenderLoop();
                Thread thread = new NamedThread(this.jobName, this.annotationStore);
                thread.setPriority(1);
                thread.start();
            }
        } catch (Exception x) {}
    }

    private final void saveDividerPosition() {
        try {
            this.rotation = this.dividerX;
            this.savedDividerY = this.currentAnnotation;
        } catch (Exception x) {}
    }

    private final void finishResize() {
        try {
            // This reverses the flags set when a divider drag starts in handleCommand code 43.
            this.noteHandler.j(false);
            this.engine.l(true);
            this.noteHandler.n(true);
            restoreDisplay();
        } catch (Exception x) {}
    }

    private final void applyDividerChange() {
        try {
            if (this.rotation != this.dividerX || this.savedDividerY != this.currentAnnotation) {
                relayoutWhenIdle();
                this.rotation = this.dividerX;
                this.savedDividerY = this.currentAnnotation;
            }
        } catch (Exception x) {}
    }

    public final void setEngineFlag(boolean z) {
        if (this.engine != null) {
            this.engine.b9(z);
        }
    }

    public final boolean hasEngineFlag() {
        if (this.engine != null) {
            return this.engine.dq();
        }
        return false;
    }

    private final void releasePrinter() {
        try {
            if (this.context.ba()) {
                Log.d(this.jobName, "releaseP86");
            }
            this.autoFit2 = false;
            this.hasTarget = false;
            if (this.printer != null) {
                if (!Environment.r()) {
                    this.printer.endPage();
                    Environment.i(true);
                }
                // animating is cleared before endDoc, so a throwing endDoc is not called a second
                // time.
                if (this.animating) {
                    this.animating = false;
                    this.printer.endDoc();
                }
                this.printer.releaseResources();
                this.printer = null;
            }
            if (this.loader != null) {
                this.loader.a();
                this.loader = null;
            }
        } catch (Exception x) {
            // On any failure the printer reference is dropped anyway and gridOn is cleared.
            this.gridOn = false;
            this.printer = null;
        }
    }

    private final void closePrinter() {
        if (this.context != null && this.context.ba()) {
            Log.d(this.jobName, "closeP86");
        }
        try {
            if (this.printer != null) {
                if (!Environment.r()) {
                    this.printer.endPage();
                    Environment.i(true);
                }
                if (this.animating) {
                    this.animating = false;
                    this.printer.endDoc();
                }
            }
            // With cb() the printer is fully released and nulled. Otherwise only its printing
            // resources are released and the object is kept.
            if (AppUtil.cb()) {
                releasePrinter();
            } else if (this.printer != null) {
                this.printer.releasePrintingResources();
            }
        } catch (Exception x) {
            AppUtil.a(x);
        }
    }

    private final void ensurePrefReader() {
        try {
            // One PrefReader is made per panel, keyed by jobName. pageSize is read again on every
            // call, with a default of 120 by 120.
            if (this.ioStream == null) {
                this.ioStream = new PrefReader(this.jobName);
            }
            this.pageSize = this.ioStream.b(new Dimension(120, 120), this);
        } catch (Exception x) {}
    }

    public final Dimension loadDividerSize(Object o) {
        ensurePrefReader();
        return this.ioStream.d(new Dimension(this.margin, this.margin), o);
    }

    public final void drawObject(Object o) {
        ensurePrefReader();
        // The current divider pair is stored under key o. loadDividerSize reads it back as width
        // to dividerX and height to currentAnnotation.
        this.ioStream.c(new Dimension(this.dividerX, this.currentAnnotation), o);
    }
}
