package ji.document;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.net.URL;

import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.ext.PageInfo;
import ji.ext.ViewState;
import ji.filter.Filter;
import app.graphic.SplitterPane;
import app.image.DecodeParams;
import app.image.Image2;
import app.image.PageImage;
import ji.io.ByteSink;
import ji.io.DocumentReader;
import ji.io.FileManager;
import ji.io.Log;
import ji.io.PrefReader;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.jiPrinti;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.EventHandler;
import ji.v1event.ProgressListener;
import ji.v1event.RenderJob;
import ji.v1event.ScrollListener;
import ji.v1event.ValueListener;

public class DocumentPanel2 extends jiPanel
    implements ProgressListener, CommandListener, BorderListener,
               ScrollListener, ActionListener, ColorListener, ValueListener
{
    public DisplayFlags displayFlags = new DisplayFlags();
    private int pageState = 0;
    public Object pageData = null;
    private PageImage[] pageImages = null;
    public ByteSink documentStream = null;
    public ByteSink secondaryLoader = null;
    public Filter primaryFilter = null;
    public Filter secondaryFilter = null;
    public Filter tertiaryFilter = null;
    public static ByteSink sharedSource = null;
    public ItemMap currentPage3;
    public UrlLoader docLoader = null;
    public UrlLoader auxLoader = null;
    public boolean loaded = false;
    public Image2 currentImage = null;
    public Image2 displayPage = null;
    public boolean wasCancelled = false;
    public boolean rendered = false;
    public Object[] extraArgs2 = null;
    public Object[] pageObjectsAlt = null;
    private boolean loading = false;
    private boolean printing = false;
    private boolean refreshing = false;
    private boolean panelEnabled = true;
    private boolean closing = false;
    private boolean closing2 = false;
    private Rectangle viewBounds = new Rectangle(0, 0, 0, 0);
    private int currentIndex;
    private int currentPage;
    private ItemMap pageMap;
    private int horizontalStep = 30;
    private int verticalStep = 30;
    private Image2 engine = null;
    private PageLayout noteHandler = null;
    private ToolBar decorator = null;
    private BevelPanel drawer = null;
    private SplitterPane arrowButton = null;
    private int viewMode = -1;
    private ItemMap pageItems;
    private ItemMap noteItems;
    private ItemMap markItems;
    private boolean loadPending = false;
    private boolean loadFailed = false;
    private int pageIndex = -1;
    private PrefReader prefReader = null;
    private boolean started = false;
    private boolean suspended = false;
    private boolean cancelled = false;
    private static int instanceCount = 0;
    private boolean autoScroll = false;
    private boolean loadRunning = false;
    private boolean active = false;
    private boolean ready = false;
    private boolean printed = false;
    private boolean exported = false;
    private boolean sheetDone = false;
    private String docName = null;
    private boolean saved = false;
    private static FileManager fileManager = null;
    private boolean bookmarkSet = false;
    private boolean flagged = false;
    private NamedThread printThread = null;
    private PrintTask printTask = null;
    private boolean cancelRequested = false;
    private boolean interactive = false;
    private boolean directFlag = false;
    private boolean enabledFlag = false;
    private boolean hidden = false;
    private boolean pageChangePending = false;
    private boolean sideBarVisible = false;
    private boolean barVisible = false;
    private boolean jobDone = false;
    private DocumentPanel context = null;
    private ContentNotifier listener = null;
    private ContentMonitor jobRunner = null;
    private static Object sharedLock = null;
    private jiPrinti printer = null;
    private boolean drawing = false;
    private boolean hidden2 = false;
    private int currentPage2 = 1;
    private boolean aborted = false;
    private Object extraArg = null;
    private Object[] extraArgs = null;
    private String errorText = null;
    private Object lastSelection = null;
    private String pageTag = null;
    private static NamedPrintThread primaryPrintThread = null;
    private static NamedPrintThread secondaryPrintThread = null;
    private boolean gridOn = false;
    private boolean autoFit2 = false;
    private boolean javaPrintOk = false;
    private boolean pendingDialog = false;
    private boolean antialias = true;
    private boolean animating = false;
    private boolean hasHighlight = false;
    private boolean hasTarget = false;
    private PageInfo pageInfo = null;
    private int pageIndex2 = 0;
    private int greenLevel = 0;
    private int alphaLevel = 0;
    private int alpha = 255;
    private boolean closed = false;
    private boolean autoRotate = true;
    private String header = null;
    private String footer = null;
    private boolean showAnnotations = true;
    private boolean showFooter = true;
    private boolean cancelOnClose = false;
    private String docId = null;
    private NamedThread pendingTask = null;
    private Thread currentThread = null;
    private boolean paused = false;
    private int copies = 0;
    public String jobName = null;
    public String docUrl = null;
    private static int documentCounter = 0;
    private PageRunLoop reloadTask = null;
    private boolean autoRefresh = true;
    private int printCount = 0;
    private ByteSink cacheLoader = null;
    private String cacheKey = null;
    private DecodeParams cachedImage = null;
    private boolean constrained = false;
    private Filter annotFilter = null;
    private ItemMap annotList = null;
    private String pageTitle = null;
    private String mimeName = null;
    private String subtitle = null;
    private String titleText = null;
    private boolean askForPrint = false;
    private boolean useGraphics = false;
    private boolean fitToPage = false;
    private boolean printOnly = false;
    private boolean annotationsChanged = false;
    private boolean available = true;
    private boolean disposed = false;
    private boolean dirty = false;
    private boolean fpDirty = false;
    private boolean cancelRequested2 = false;
    private RenderLoop renderLoop = null;
    private ItemMap annotationPage = null;
    private int dividerX = -1;
    private int currentAnnotation = -1;
    private int margin = 10;
    private int rotation = 0;
    private int savedDividerY = 0;
    private RenderJob pendingEvent = null;
    private DocumentReader ioStream = null;
    private EventHandler eventQueue = null;
    private boolean busy = false;
    private boolean active3 = false;
    private boolean cancelled2 = false;
    private boolean busy2 = false;
    private boolean layoutDone = false;
    private boolean errorShown = false;
    private ViewState viewState = null;
    private Dimension pageSize = null;
    private String documentName = null;
    private NamedThread loaderThread = null;
    final Object lock = new Object();
    private int generationCount = 0;
    private boolean firstDraw = false;
    private int lastDrawn = 0;
    private boolean pagesReady = false;
    private boolean stopped = false;
    private boolean autoRefresh2 = true;
    private ItemMap annotTemplates = null;
    private String caption = null;
    private Filter outputFilter = null;
    private Filter pageFilter = null;
    private Filter headerFilter = null;
    private DecodeParams outputPage = null;
    private DecodeParams secondOutputPage = null;
    private DecodeParams previewImage = null;
    private boolean enabledAll = true;
    private boolean enabledTop = true;
    private boolean[] pageFlags = null;
    private String customHeader = null;
    private String footerText = null;
    String pendingMime = null;
    Object pendingSource = null;
    Object pendingContent = null;
    Object[] history = null;
    Object[] pendingBundle = null;
    String pendingName = null;
    boolean pendingFlag = false;
    Image2 pendingPane = null;
    boolean documentOpen = false;

    /**
     * Both flags start false for every panel.
     */
    private class DisplayFlags
    {
        public boolean dirty;
        public boolean busy;

        public DisplayFlags()
        {
            dirty = false;
            busy = false;
        }
    }

    private class NamedPrintThread extends NamedThread
    {
        String name;

        public boolean isNameValid()
        {
            // Returns true when the job keyed by the base of this thread's name is closing.
            if(AppUtil.isClosing(DocumentPanel.baseKey(name)))
                return true;
            else
                return false;
        }

        public NamedPrintThread(String s, Runnable t)
        {
            super(s, t);
            name = null;
            name = s;
        }
    }

    class PageRunLoop implements Runnable
    {
        boolean running;
        private final DocumentPanel2 owner;

        PageRunLoop()
        {
            super();
            owner = DocumentPanel2.this;
            running = false;
        }

        public void requestRun()
        {
            running = true;
        }

        public void run()
        {
            try
            {
                running = true;
                // The loop also ends as soon as the owner reports its page run stopped, even if a
                // run was requested.
                while(running && !DocumentPanel2.isPageRunStopped(owner))
                {
                    // Clearing the flag before the pass means a requestRun() that arrives during
                    // preparePageRun or startGeneration forces one more pass, not a lost request.
                    running = false;
                    DocumentPanel2.preparePageRun(owner);
                    owner.setEnded(true);
                    owner.startGeneration();
                }
            }
            catch(Exception e)
            {
                AppUtil.handleException(e);
            }
            finally
            {
                // The worker reference is cleared on every exit, including after an exception, so
                // a new loop can be started later.
                DocumentPanel2.setWorker(owner, null);
            }
        }
    }

    class RenderLoop implements Runnable
    {
        private final DocumentPanel2 owner;

        RenderLoop()
        {
            super();
            owner = DocumentPanel2.this;
        }

        public void run()
        {
            try
            {
                DocumentPanel2.beginRender(owner);
                while(DocumentPanel2.isRenderRequested(owner) && !DocumentPanel2.isRenderCancelled(owner) && DocumentPanel2.isRenderAllowed(owner))
                {
                    // Each render step is preceded by a 35 ms sleep. The loop rechecks request,
                    // cancel and permission flags between steps, so a cancel takes effect within
                    // about one step.
                    AppUtil.sleep(35, 130, owner.jobName);
                    DocumentPanel2.renderNext(owner);
                }
            }
            catch(Exception e) { }
            finally
            {
                // Exceptions in the loop are dropped silently. The finally block still clears the
                // worker and always calls endRender, so the panel never stays in a rendering
                // state.
                DocumentPanel2.setWorker(owner, null);
                DocumentPanel2.endRender(owner);
            }
        }
    }

    private interface PrintTask extends Runnable
    {
        public abstract void signal();
    }

    public void setLayoutValues(Object oaData[], boolean bData)
    {
        if(noteHandler != null)
            noteHandler.setLayoutValues(oaData, bData);
    }

    public Object[] getThumbUrls()
    {
        if(noteHandler != null)
            return noteHandler.getThumbUrls();
        else
            return null;
    }

    public final void setDisplayed(boolean bData)
    {
        firstDraw = bData;
        if(engine != null)
            engine.setFirstDraw(bData);
        if(noteHandler != null)
            noteHandler.setFirstDraw(bData);
        if(decorator != null)
            decorator.setFirstDraw(bData);
    }

    public final void setInteractive(boolean bData)
    {
        try
        {
            interactive = bData;
            if(noteHandler != null)
                noteHandler.setInteractive(bData);
            if(engine != null)
                engine.setInteractive(bData);
        }
        catch(Exception e) { }
    }

    public DocumentPanel2(boolean bData, DocumentPanel dm, String s, String s1)
    {
        super(s);
        if(AppUtil.isDebug())
            Log.debug(s, "jiDocH1");
        context = dm;
        jobName = s;
        docUrl = s1;
        setAllowClearInside(false);
        engine = new Image2(dm, this, s, printCount, false, false);
        engine.setFirstDraw(firstDraw);
        if(AppUtil.isDebug())
            Log.debug(s, "jiDocH11");
        // The toolbar and bevel panel exist only outside light mode. Both stay null in light mode,
        // so code that uses them must check for null.
        if(!AppUtil.isLightMode())
        {
            decorator = new ToolBar(s, dm);
            decorator.setFirstDraw(firstDraw);
            decorator.setDocument(dm);
            drawer = new BevelPanel(s, dm);
            drawer.setSwing(firstDraw);
            drawer.setDocument(dm);
            drawer.addChildHandler((ValueListener)this);
        }
        arrowButton = new SplitterPane(s, dm);
        arrowButton.addSplitBar(this);
        noteHandler = new PageLayout(dm, this, s);
        noteHandler.setFirstDraw(firstDraw);
        if(AppUtil.isDebug())
            Log.debug(s, "jiDocH2");
        try
        {
            // autoScroll is assigned before jbInit because jbInit passes it to
            // AppUtil.setAutoScroll.
            autoScroll = bData;
            jbInit(dm);
        }
        catch(Exception e)
        {
            AppUtil.handleException(e);
        }
        if(AppUtil.isDebug())
            Log.debug(s, "jiDocH3");
    }

    public final void showFullPane()
    {
        engine.setVisible(true);
    }

    public final void refreshView2()
        throws Exception
    {
        // Exceptions from the refresh are swallowed, so this never throws despite its throws
        // clause.
        try
        {
            if(engine != null)
                engine.refresh(true);
        }
        catch(Exception e) { }
    }

    public final void setNavigable(boolean bData)
    {
        if(engine != null)
            engine.setNavigable(bData);
        if(noteHandler != null)
            noteHandler.setNavigable(bData);
    }

    private final void jbInit(Object obj)
        throws Exception
    {
        if(AppUtil.isDebug())
            Log.debug(jobName, "jiDocH - jb1");
        // The static source is created by the first panel constructed and shared by all later
        // ones. instanceCount counts constructed panels.
        if(sharedSource == null)
            sharedSource = new ByteSink(obj, jobName);
        instanceCount++;
        if(AppUtil.isDebug())
            Log.debug(jobName, "jiDocH - jb2");
        setAcceptFocus(false);
        AppUtil.setAutoScroll(autoScroll);
        Environment.register(this);
        Environment.register(engine);
        setBorderStyle(6);
        if(AppUtil.isDebug())
            Log.debug(jobName, "jiDocH - jb3");
        try
        {
            setupListeners(obj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        engine.addProgressListener((ProgressListener)this);
        engine.addBorderListener((BorderListener)this);
        engine.addScrollListener((ScrollListener)this);
        engine.addCommandListener((CommandListener)this);
        engine.addActionListener((ActionListener)this);
        // Listening is switched on only after all listeners are registered on the engine.
        engine.setListening(true);
        if(noteHandler != null)
        {
            noteHandler.addBorderListener((BorderListener)this);
            noteHandler.addProgressListener((ProgressListener)this);
            noteHandler.addCommandListener((CommandListener)this);
            noteHandler.addActionListener((ActionListener)this);
            noteHandler.addActionHandler((ActionHandler)context);
            noteHandler.addActionListener((ActionListener)context);
        }
        if(AppUtil.isDebug())
            Log.debug(jobName, "jiDocH - jb4");
        // The null layout means child bounds come from arrangePanels, not a layout manager.
        setLayout(null);
        if(AppUtil.isDebug())
            Log.debug(jobName, "jiDocH - jb41");
        // Both views start hidden. showFullPane or a later view-mode change makes them visible.
        engine.setVisible(false);
        if(AppUtil.isDebug())
            Log.debug(jobName, "jiDocH - jb42");
        if(noteHandler != null)
            noteHandler.setVisible(false);
        if(AppUtil.isDebug())
            Log.debug(jobName, "jiDocH - jb5");
        add(engine);
        if(noteHandler != null)
            add(noteHandler);
        createPanels();
        setSplitterVisible(false);
        arrangePanels();
        if(AppUtil.isDebug())
            Log.debug(jobName, "jiDocH - jb6");
        applyViewMode(0);
        // Cursor type 0 is the default arrow cursor.
        setCursor(new Cursor(0));
        pageIndex = engine.getPageIndex();
        if(AppUtil.isDebug())
            Log.debug(jobName, "jiDocH - jb7");
        eventQueue = new EventHandler("jiDocHandlerEvents", jobName);
        eventQueue.addListener(this);
        if(AppUtil.isDebug())
            Log.debug(jobName, "jiDocH - jb8");
    }

    public final void startLoad()
    {
        try
        {
            // Skips loading when autoRefresh2 is off, when flag 110 is set, or when loading is
            // enabled neither globally nor for this job. The last case is (!enabled &&
            // !enabledFor), per Java precedence.
            if(!autoRefresh2 || FeatureFlags.isSet(110) || !Environment.isEnabled() && !Environment.isEnabledFor(jobName))
                return;
            try
            {
                ByteSink.synchronize(context, jobName, FeatureFlags.isSet(69), pageData);
                // With flag 69 set, only the ByteSink synchronization runs and the URL loader is
                // left untouched.
                if(!FeatureFlags.isSet(69))
                {
                    // The loader is created lazily and reused, so its listener is registered only
                    // once per panel.
                    if(docLoader == null)
                    {
                        docLoader = new UrlLoader(context, jobName);
                        docLoader.addListener(this);
                    }
                    docLoader.update(context.isLocalMode(), this, jobName);
                }
            }
            catch(Exception e) { }
        }
        catch(Exception e) { }
    }

    /**
     * Unlike startLoad, this ignores autoRefresh2, the environment enable checks and flag 69. Only
     * flag 110 stops it.
     */
    public final void loadDocument()
    {
        try
        {
            if(!FeatureFlags.isSet(110))
            {
                ByteSink.synchronize(context, jobName, FeatureFlags.isSet(69), pageData);
                if(docLoader == null)
                {
                    docLoader = new UrlLoader(context, jobName);
                    docLoader.addListener(this);
                }
                docLoader.update(context.isLocalMode(), this, jobName);
            }
        }
        catch(Exception e) { }
    }

    public final void openDocument(Object obj, int i, Object aobj[], Object obj1, Object aobj1[], DocumentPanel dm, boolean bData, int j, boolean bData1)
        throws Exception
    {
        // A closed panel ignores open requests without reporting anything.
        if(closed)
            return;
        Object obj2 = null;
        int k = 1;
        drawing = false;
        sheetDone = true;
        engine.setSheetDone(true);
        setupListeners(dm);
        // Remote loading starts only outside local mode. In local mode the content is handled by
        // loadContent alone.
        if(!dm.isLocalMode() && !FeatureFlags.isSet(110))
            startLoad();
        loadContent(obj, i, aobj, obj1, aobj1, dm, bData, j, bData1);
        dm.notifyOpened();
        loadPending = true;
        documentOpen = true;
        applyViewMode(viewMode);
        updateStatusText();
    }

    public void requestFocus()
    {
        try
        {
            if(AppUtil.isClosing(jobName))
                return;
            // View modes 5 and 6 are the thumbnail views, so focus goes to the thumbnail layout.
            // Every other mode focuses the full-page engine.
            if(viewMode != 5 && viewMode != 6)
            {
                if(FeatureFlags.isSet(102))
                    Log.info(jobName, "Fullpage: request focus");
                Environment.focus(engine);
            } else
            {
                if(FeatureFlags.isSet(102))
                    Log.info(jobName, "Thumbs: request focus");
                Environment.focus(noteHandler);
            }
        }
        catch(Exception e)
        {
            AppUtil.handleException(e);
        }
    }

    public final Object getContent()
    {
        return pageData;
    }

    /**
     * Readiness is reported only when the document feature is enabled. When the render info is not
     * ready but pages have been drawn, the pagesReady flag decides.
     */
    public final boolean isPageReady()
    {
        if(context.isFeatureEnabled())
            try
            {
                boolean flag = false;
                Filter jd = getPageRenderInfo();
                if(jd != null)
                    flag = jd.isReady();
                if(!flag && hasPages())
                    flag = pagesReady;
                return flag;
            }
            catch(Exception e)
            {
                AppUtil.handleException(e);
            }
        return false;
    }

    public final boolean isReady3()
    {
        return hasPages() && pagesReady;
    }

    public final Object[] getPageUrls()
    {
        return extraArgs2;
    }

    /**
     * Pages count as present once at least one has been drawn, which is lastDrawn > 0.
     */
    public final boolean hasPages()
    {
        return lastDrawn > 0;
    }

    public final URL getPageUrlRef(PageReference obj, boolean bData)
    {
        try
        {
            if(engine != null)
                return engine.getPageUrl(obj, bData);
        }
        catch(Exception e)
        {
            AppUtil.handleException(e);
        }
        return null;
    }

    public final Object getPageContent(int i, boolean bData)
    {
        try
        {
            return engine.getPageContent(i, bData);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The argument is zero-based, while getPageContent takes a one-based page. For example, i = 0
     * asks for page 1.
     */
    public String getPageUrl(int i)
    {
        try
        {
            if(hasPages())
            {
                Object obj = getPageContent(i + 1, false);
                // A missing page content is reported as "Unknown" instead of null.
                if(obj == null)
                    obj = "Unknown";
                return (new StringBuffer(String.valueOf(String.valueOf(obj)))).toString();
            }
            if(extraArgs2 != null)
            {
                // An out-of-range index is only logged when flag 137 is set. The array access then
                // throws, and the catch below returns "Unknown".
                if(FeatureFlags.isSet(137) && (i < 0 || i + 1 > extraArgs2.length))
                    Log.info(jobName, (new StringBuffer(String.valueOf(String.valueOf((new StringBuffer("Error: PageURL for Page: ")).append(i + 1).append(", max: ").append(extraArgs2.length)))))
                        .toString());
                return (new StringBuffer(String.valueOf(String.valueOf(extraArgs2[i])))).toString();
            } else
            {
                // With no page list, every index maps to the single content object. A null
                // pageData yields the text "null" through String.valueOf.
                return (new StringBuffer(String.valueOf(String.valueOf(pageData)))).toString();
            }
        }
        catch(Exception e)
        {
            if(FeatureFlags.isSet(137))
                Log.info(jobName, (new StringBuffer(String.valueOf(String.valueOf((new StringBuffer("Exception: PageURL("))
                    .append(i).append("): ").append(e.getMessage()))))).toString());
            AppUtil.handleException(e);
            return "Unknown";
        }
    }

    public final Object getCurrentContent()
    {
        return extraArg;
    }

    public final Object[] getPageImages()
    {
        return extraArgs;
    }

    public void pauseRendering()
    {
        try
        {
            paused = true;
            try
            {
                // Nothing is paused while dirty is set. The paused flag is still raised so
                // resumeRendering resumes the loader later.
                if(docLoader != null && !dirty)
                    docLoader.pause();
            }
            catch(Exception e) { }
            if(!dirty)
                engine.pauseRendering();
            if(!dirty)
                noteHandler.pauseRendering();
        }
        catch(Exception e) { }
    }

    public void resumeRendering()
    {
        try
        {
            // The loader is resumed only if a pause was recorded, and then the flag is cleared.
            // The engine and thumbnails are resumed unconditionally.
            if(paused && docLoader != null)
                docLoader.resume();
            paused = false;
            engine.resumeRendering();
            noteHandler.resumeRendering();
        }
        catch(Exception e) { }
    }

    public final void flushView()
    {
        try
        {
            engine.flush();
        }
        catch(Exception e) { }
    }

    public final void refreshLayout2()
    {
        try
        {
            engine.refreshLayout();
            if(FeatureFlags.isSet(227))
                engine.refreshExtras();
        }
        catch(Exception e) { }
    }

    public final void closeDocument(DocumentPanel dm)
    {
        closeDocumentWith(dm, true);
    }

    public final boolean isThumbsVisible()
    {
        try
        {
            if(noteHandler != null)
                return noteHandler.isThumbsVisible();
        }
        catch(Exception e) { }
        return false;
    }

    public final void layoutView()
    {
        try
        {
            if(engine != null)
                engine.layoutView();
        }
        catch(Exception e) { }
    }

    public final void closeDocumentWith(DocumentPanel dm, boolean bdata)
    {
        if(AppUtil.isDebug())
            Log.debug(jobName, "DocClose 1a...");
        if(FeatureFlags.isSet(241))
        {
            // With flag 241 set, closing an already-closed panel still cancels any engine load
            // before returning. Otherwise it returns at once.
            if(closed)
            {
                if(engine != null)
                    engine.cancelLoad();
                if(closed)
                    return;
            }
        } else
        if(closed)
            return;
        if(AppUtil.isDebug())
            Log.debug(jobName, "DocClose 1b...");
        // A panel that is neither active nor loading has nothing to tear down, so close returns
        // before any state changes.
        if(!active && !loadRunning)
            return;
        if(AppUtil.isDebug())
            Log.debug(jobName, "DocClose 1...");
        try
        {
            cancelRequested2 = false;
            if(loadRunning || active)
                drawing = true;
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 2...");
            // wait for a running load to finish before tearing down
            if(bdata && loadRunning)
                while(loadRunning)
                    AppUtil.sleep(100, 133, jobName);
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 3...");
            // The cancelled flag marks a close in progress. A second close waits here until the
            // first one's finally block resets cancelled to false, then claims the flag itself.
            while(cancelled)
                AppUtil.sleep(100, 134, jobName);
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 4...");
            // From here until the finally block, any other close on this panel spins in the wait
            // above, so the teardown below runs once at a time.
            cancelled = true;
            // If cancelOnClose is set, flag 101 chooses between cancelling print jobs and waiting
            // for the print threads. Otherwise a locked document cancels and an unlocked one
            // waits.
            if(cancelOnClose)
            {
                if(FeatureFlags.isSet(101))
                    cancelPrint();
                else
                    waitForPrintThreads();
            } else
            if(dm.isLocked2())
                cancelPrint();
            else
                waitForPrintThreads();
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 4a..");
            // Clearing dirty before pauseRendering() is what lets the pause happen, because
            // pauseRendering() skips the loader, engine and thumbnails whenever dirty is set.
            dirty = false;
            documentOpen = false;
            closePreview();
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 5...");
            try
            {
                pauseRendering();
                saveDocument();
                cancelled2 = false;
                try
                {
                    if(AppUtil.isDebug())
                        Log.debug(jobName, "DocClose 6...");
                    engine.cancelLoad();
                    noteHandler.setActive(false);
                }
                catch(Exception e) { }
            }
            finally
            {
                resumeRendering();
            }
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 7...");
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 8...");
            engine.clearPages();
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 9...");
            engine.releaseImage();
            closeFilters();
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 10...");
            engine.setLoaded(false);
            // Thumbnails are collapsed only when autoRefresh2 is set. With flag 115, thumbnails
            // that are currently visible stay expanded.
            if(autoRefresh2 && (!FeatureFlags.isSet(115) || !noteHandler.isThumbsVisible()))
                noteHandler.setExpanded(false);
            if(autoRefresh2)
                noteHandler.reset();
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 11...");
            engine.resetView();
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 12...");
            engine.setModified(false);
            clearPrintState();
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 13...");
            annotationPage = null;
            fpDirty = false;
            if(arrowButton != null && arrowButton.isVisible() && autoRefresh2)
                setSplitterVisible(false);
            if(decorator != null && decorator.isVisible() && autoRefresh2)
                decorator.setVisible(false);
            try
            {
                // Each stream is nulled right after release, so a later close does not release it
                // again. A failed release is ignored and the next step still runs.
                if(documentStream != null)
                {
                    documentStream.release(dm);
                    documentStream = null;
                }
            }
            catch(Exception e) { }
            try
            {
                if(secondaryLoader != null)
                {
                    secondaryLoader.release(dm);
                    secondaryLoader = null;
                }
            }
            catch(Exception e) { }
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 14...");
            flushPending();
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 15...");
            try
            {
                if(pageData != null)
                {
                    removeBookmark(pageData.toString());
                    // Pending URLs are loaded only once no bookmark remains for the closed
                    // content. While other references exist, the queued list is kept.
                    if(!hasBookmark(pageData.toString()))
                    {
                        if(AppUtil.isDebug())
                            Log.debug(jobName, "DocClose 16...");
                        if(AppUtil.isDebug())
                            Log.debug(jobName, "DocClose 17...");
                        loadPendingUrls();
                    }
                }
            }
            catch(Exception e) { }
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 18...");
            if(autoRefresh2)
            {
                // Flag 110 forces synchronization in the mode flag 69 would otherwise select, and
                // only when the environment is enabled globally. The per-job enable is not enough
                // in that case.
                if(FeatureFlags.isSet(110))
                {
                    if(Environment.isEnabled())
                        ByteSink.synchronize(dm, jobName, true, pageData);
                } else
                if(Environment.isEnabled() || Environment.isEnabledFor(jobName))
                    ByteSink.synchronize(dm, jobName, FeatureFlags.isSet(69), pageData);
                if(AppUtil.isDebug())
                    Log.debug(jobName, "DocClose 19...");
                try
                {
                    // Flag 110 suppresses the loader refresh after close, matching startLoad and
                    // loadDocument, which also do nothing under that flag.
                    if(!FeatureFlags.isSet(110))
                    {
                        if(FeatureFlags.isSet(83))
                            Log.info(jobName, (new StringBuffer(String.valueOf(String.valueOf((new StringBuffer("DocClose 19a..."))
                                .append(Environment.isEnabled()).append(", ").append(Environment.isEnabledFor(jobName)).append(", ").append(docLoader == null ? "false" : "true")))))
                                .toString());
                        if(docLoader != null && (Environment.isEnabled() || Environment.isEnabledFor(jobName)))
                            docLoader.update(dm.isLocalMode(), this, jobName);
                    } else
                    if(FeatureFlags.isSet(83))
                        Log.info(jobName, "DocClose 19b...");
                }
                catch(Exception e) { }
            }
            customHeader = null;
            clearPageState();
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 20...");
            setPageNumber(0);
            flushPending();
        }
        catch(Exception e) { }
        finally
        {
            if(AppUtil.isDebug())
                Log.debug(jobName, "DocClose 21...");
            sheetDone = true;
            try
            {
                if(engine != null)
                    engine.setSheetDone(true);
            }
            catch(Exception e) { }
            pageData = null;
            extraArgs2 = null;
            extraArg = null;
            extraArgs = null;
            errorText = null;
            docName = null;
            currentPage3 = null;
            currentPage = 0;
            resetPageIndex();
            active = false;
            // Resetting cancelled here releases any other closeDocumentWith call waiting in its
            // sleep loop.
            cancelled = false;
            pendingEvent = null;
            pageFlags = null;
            AppUtil.setIdle(true, jobName);
        }
        if(AppUtil.isDebug())
            Log.debug(jobName, "DocClose 22...");
        resetLayout2();
        resetLayout2();
        if(AppUtil.isDebug())
            Log.debug(jobName, "DocClose 23...");
        repaint();
        if(AppUtil.isDebug())
            Log.debug(jobName, "DocClose 24...");
    }

    private final void clearPageState()
    {
        pendingMime = null;
        pendingSource = null;
        history = null;
        pendingContent = null;
        extraArgs = null;
        pendingName = null;
        closing2 = false;
        closing = false;
    }

    private void resetPageIndex()
    {
        currentIndex = 0;
    }

    private final void flushPending()
    {
        // Pending events are flushed only when firstDraw is false.
        if(!firstDraw)
            AppUtil.flushEvents();
    }

    public final void setPendingUrls(Object aobj[])
    {
        try
        {
            // A null argument does not clear the queue. It loads the URLs already queued instead.
            if(aobj != null)
                pageObjectsAlt = aobj;
            else
                loadPendingUrls();
        }
        catch(Exception e) { }
    }

    public final Object[] getPendingUrls()
    {
        return pageObjectsAlt;
    }

    private final void loadPendingUrls()
    {
        try
        {
            if(pageObjectsAlt != null)
            {
                for(int i = 0; i < pageObjectsAlt.length; i++)
                {
                    if(pageObjectsAlt[i] instanceof String)
                    {
                        // String entries that parse as URLs are loaded as URLs and other strings
                        // as paths. Non-string entries must be URLs, or the cast fails.
                        if(AppUtil.isUrl((String)pageObjectsAlt[i]))
                            docLoader.load(new URL((String)pageObjectsAlt[i]), context, jobName);
                        else
                            docLoader.loadPath((String)pageObjectsAlt[i]);
                    } else
                    {
                        docLoader.load((URL)pageObjectsAlt[i], context, jobName);
                    }
                }
            }
        }
        catch(Exception e) { }
        finally
        {
            // The queue is dropped after one attempt. If docLoader is null or any entry fails, the
            // remaining entries are skipped and are not retried.
            pageObjectsAlt = null;
        }
    }

    public final void setToolbarVisible(boolean flag)
    {
        try
        {
            if(engine != null)
                engine.setToolbarVisible(flag);
        }
        catch(Exception e) { }
    }

    public final Image getPageImage()
        throws Exception
    {
        areAllPanelsEnabled();
        // No page image is returned in view modes 5 and 6. The caller gets an exception carrying
        // message 310 instead.
        if(viewMode == 5 || viewMode == 6)
            throw new Exception(getMessage(310));
        else
            return engine.getImage(false);
    }

    private String getMessage(int i)
    {
        return AppUtil.getText(i, jobName);
    }
}
