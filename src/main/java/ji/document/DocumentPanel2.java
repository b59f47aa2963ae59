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
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Vector;
import ji.adjustment.AdjustmentParams;
import ji.adjustment.PageListener;
import ji.v1event.EventFlag;
import ji.v1event.PageEvent;
import app.image.ImageOptions;
import app.image.ImageFormat;
import ji.v1event.PanelListener;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.EventObject;
import java.util.Properties;
import ji.net.jiServerException;
import ji.res.Resources;
import app.sec.FilePermissions;
import ji.util.HttpUpload;
import ji.v1event.DocumentCommand;
import ji.v1event.TipListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import app.image.IntHolder;
import java.io.FileNotFoundException;
import app.annotate.Annotation;
import app.annotate.AnnotationSet;
import app.annotate.AnnotationStyle;
import ji.filter.DirectFilter;
import ji.filter.FilterChain;
import ji.filter.FilterEffect;
import app.image.RenderOptions;
import java.util.Enumeration;
import app.annotate.AnnotationLoader;
import ji.awt.AwtHelper;
import ji.burn.jiBurnerListener;
import ji.font.FontSettings;
import ji.v1event.EditEvent;
import ji.v1event.EventFilter;
import ji.wang.WangAnnotationTypes;
import ji.v1event.ValueEvent;
import java.awt.Insets;
import ji.v1event.ScrollEvent;
import java.awt.Frame;
import java.awt.PrintJob;
import ji.clip.ClipboardAccess;
import app.sec.Permissions;
import java.awt.event.ActionEvent;
import java.io.OutputStream;
import app.graphic.jiImageButton;
import ji.v1event.NoteEvent;
import app.image.jiJ2Interface;

public class DocumentPanel2 extends jiPanel
    implements ProgressListener, CommandListener, BorderListener,
               ScrollListener, ActionListener, ColorListener, ValueListener, EventHandler.Listener
{
    public DisplayFlags displayFlags = new DisplayFlags();
    private int pageState = 0;
    public Object pageData = null;
    private IntHolder[] pageImages = null;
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
    /** What the last load failed with (an error document shows in its place, or nothing), or null. */
    private String loadError = null;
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
    private PrintJobRunner listener = null;
    private PrintJobTask jobRunner = null;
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
    private PrefReader ioStream = null;
    private EventHandler eventQueue = null;
    private boolean busy = false;
    private boolean active3 = false;
    private boolean cancelled2 = false;
    private boolean busy2 = false;
    private boolean layoutDone = false;
    // The annotation view mode as setViewMode was last given it (isEditing), editing or not.
    private boolean annotationViewMode = false;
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
        }}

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

    /**
     * True once the panel registered under this thread's job name is disposed.
     */
    public boolean isOrphaned() {
      if (AppUtil.isDisposed(DocumentPanel.getByJobName(name))) {
        return true;
      }
      return false;
    }}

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

		public void run() {
			try {
				running = true;
				while (running && !isRunStopped(DocumentPanel2.this)) {
					// Cleared before each pass, so a requestRun arriving during beginRun or
					// startGeneration causes one more pass instead of being lost.
					running = false;
					beginRun(DocumentPanel2.this);
					setEnded(true);
					startGeneration();
				}
			} catch (Exception e) {
				AppUtil.logException(e);
				return;
			} finally {
				// Clearing the field lets the next startLoadTask start a fresh thread once this
				// loop has ended, normally or by exception.
				reloadTask = null;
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
        public abstract void signal();}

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
        // loadDocument alone.
        if(!dm.isLocalMode() && !FeatureFlags.isSet(110))
            startLoad();
        // The panel counts the document open before the first page renders, so it takes that
        // page's rendered event.
        dm.notifyOpened();
        loadDocument(obj, i, aobj, obj1, aobj1, dm, bData, j, bData1);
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

    public final URL getPageUrlRef(IndexedItem obj, boolean bData)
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
        requirePageData();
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
    /**
     * Also used as the monitor for the page-change busy flag that waitForIdle waits on.
     */
    public UndoStack cache = new UndoStack();
    private int pageCount = 0;
    public UrlLoader backgroundLoader = null;
    public boolean cancelled3 = false;
    private boolean generating2 = false;
    private boolean cancelled4 = false;
    private boolean dragging = false;
    private boolean firstLayout = true;
    private Rectangle clipRect = new Rectangle(0, 0, 0, 0);
    private int thumbWidth = 30;
    private int thumbHeight = 30;
    private ItemMap defaultSettings;
    private ItemMap dragCursor;
    private ItemMap bookmarks;
    private boolean renderingBusy = false;
    private DocumentReader documentSource = null;
    private boolean generating = false;
    private boolean pendingResize = false;
    private boolean annotationsOn = false;

    // Runs a page change on a background thread and clears the thread reference when done.
    private class PageRunTask implements Runnable
    {
        int page;
        boolean forced;

        /**
         * The final two assignments override the defaults, so the task always runs with the given
         * page and flag.
         */
        public PageRunTask(int page, boolean forced)
        {
            this.page = 1;
            this.forced = true;
            this.page = page;
            this.forced = forced;
        }

        public void run()
        {
            try
            {
                // Page changes serialize on lock only while a document stream is open and the
                // panel is not dirty. Otherwise they run without holding it.
                if (documentStream == null || dirty)
                {
                    runSetPage(page, forced);
                } else
                {
                    if (FeatureFlags.isEnabled(36))
                    {
                        Log.debug(jobName, "doc: page-run synchronizing");
                    }

                    synchronized (lock)
                    {
                        if (FeatureFlags.isEnabled(36))
                        {
                            Log.debug(jobName, "doc: page-run synchronized");
                        }

                        runSetPage(page, forced);

                        if (FeatureFlags.isEnabled(36))
                        {
                            Log.debug(jobName, "doc: page-run end synchronized");
                        }
                    }
                }
            } catch (Throwable ex)
            {
                if (AppUtil.isDebugMode())
                {
                    ex.printStackTrace();
                }

                AppUtil.reportError(ex);
            } finally
            {
                // Cleared in finally so that waitForPageRun, which polls this field, stops waiting
                // even when the page change threw.
                currentThread = null;
            }

        }
    }

    /**
     * Returns (0, 0) when there is no engine or the conversion throws.
     */
    public final Point viewToPage(int x, int y)
    {
        try
        {
            if (engine != null)
            {
                return engine.viewPoint(x, y);
            }
        } catch (Exception ex)
        {
            return new Point(0, 0);
        }

        return new Point(0, 0);
    }

    public void setStatus(String status)
    {
        try
        {
            if (engine != null)
            {
                engine.setStatus(status);
            }

            if (noteHandler != null)
            {
                noteHandler.setStatus(status);
            }
        } catch (Exception ex)
        {
        }

    }

    public final String getDocTitle()
    {
        try
        {
            if (engine != null)
            {
                return engine.getLeftText();
            }
        } catch (Exception ex)
        {
        }

        return null;
    }

    public final String getDocAuthor()
    {
        try
        {
            if (engine != null)
            {
                return engine.getRightText();
            }
        } catch (Exception ex)
        {
        }

        return null;
    }

    public final void reportDocument(DocumentPanel ref, String cmd, boolean auto)
    {
        try
        {
            DecodeParams p = engine.getDecodeParams();

            // Location fields are filled best-effort. If reading them fails, the parameters are
            // still sent without them.
            try
            {
                p.host = engine.getHost();
                p.port = engine.getPort();
                p.path = engine.getPath();
                p.query = engine.getQuery();
                p.stamp = AppUtil.getTimeStamp();
            } catch (Exception e3)
            {
                e3.printStackTrace();
            }

            // Any failure, including a missing engine, is swallowed and nothing is sent.
            AppUtil.sendDocument(ref, p, this, cmd, jobName, auto, getDisplayedPage(), getPageCount());
        } catch (Exception ex)
        {
        }

    }

    /**
     * Views 5 and 6 take their parameters from the note handler, other views from the engine.
     * Returns null when the needed component is missing or throws.
     */
    public final DecodeParams getDocInfo()
    {
        try
        {
            if ((getViewType() == 5) || (getViewType() == 6))
            {
                if (noteHandler != null)
                {
                    return noteHandler.getPageParams();
                }
            } else if (engine != null)
            {
                return engine.getDecodeParams();
            }
        } catch (Exception ex)
        {
        }

        return null;
    }

    public DecodeParams getPageInfo2(int page)
    {
        if (engine != null)
        {
            return engine.getPageParams(page);
        }

        return null;
    }

    public final boolean isPrintable3()
    {
        if (engine != null)
        {
            return engine.hasPendingWork();
        }

        return false;
    }

    public final boolean isEditable2()
    {
        if (engine != null)
        {
            return engine.isStalled();
        }

        return false;
    }

    /**
     * Returns at least 10. A missing engine or missing parameters also yield 10.
     */
    public final int getPageWidth2()
    {
        int width = 0;

        try
        {
            width = engine.getDecodeParams().width;
        } catch (Exception ex)
        {
        }

        return Math.max(width, 10);
    }

    /**
     * Returns at least 10. A missing engine or missing parameters also yield 10.
     */
    public final int getPageHeight()
    {
        int height = 0;

        try
        {
            height = engine.getDecodeParams().height;
        } catch (Exception ex)
        {
        }

        return Math.max(height, 10);
    }

    public final String getPageLabel()
    {
        String label = null;

        try
        {
            label = engine.getDecodeParams().label;
        } catch (Exception ex)
        {
        }

        return label;
    }

    /**
     * Returns an empty string, not null, when the tag cannot be read.
     */
    public final String getDocumentName()
    {
        try
        {
            return engine.getStoreTag();
        } catch (Exception ex)
        {
        }

        return "";
    }

    public final Object getDocument()
    {
        return pageData;
    }

    public final int getPageCount()
    {
        return countPages(false);
    }

    public final int countPages(boolean flag)
    {
        return computePageCount(flag, 0, true);
    }

    /**
     * When hasPages() is true, the last drawn count is returned without asking the engine. The
     * third argument is not read, and the engine is always passed true.
     */
    public final int computePageCount(boolean flag, int start, boolean unused)
    {
        if (!hasPages())
        {
            return engine.countPagesFor(flag, start, true);
        }

        return lastDrawn;
    }

    /**
     * Views 5 and 6 report the note handler's thumbnail index, other views the engine's current
     * index. If the needed component is missing or throws, the field currentPage is used.
     */
    public final int getDisplayedPage()
    {
        try
        {
            if ((getViewType() == 5) || (getViewType() == 6))
            {
                if (noteHandler != null)
                {
                    return noteHandler.getThumbIndex();
                }
            } else if (engine != null)
            {
                return engine.getCurrentIndex();
            }

            return currentPage;
        } catch (Exception ex)
        {
            return currentPage;
        }
    }

    /**
     * Ignored once the panel is closed. Otherwise the value goes to both components that exist.
     */
    public final void setRotation(int value)
    {
        if (closed)
        {
            return;
        }

        try
        {
            if (engine != null)
            {
                engine.setRotation(value);
            }

            if (noteHandler != null)
            {
                noteHandler.setRotation(value);
            }
        } catch (Exception ex)
        {
        }

    }

    /**
     * Returns -1 when there is no engine or the query throws.
     */
    public final int getPageMode()
    {
        try
        {
            if (engine != null)
            {
                return engine.getSelectedIndex();
            }
        } catch (Exception ex)
        {
        }

        return -1;
    }

    public final void setPageFlag(int page, boolean flag)
    {
        if (closed)
        {
            return;
        }

        try
        {
            if (engine != null)
            {
                engine.setPageFlag(page, flag);
            }

            if (noteHandler != null)
            {
                noteHandler.setPageFlagLayout(page, flag);
            }
        } catch (Exception ex)
        {
        }

    }

    public final void setPageMarks(boolean[] marks)
    {
        if (closed)
        {
            return;
        }

        try
        {
            if (engine != null)
            {
                engine.setMarks(marks);
            }

            if (noteHandler != null)
            {
                noteHandler.setMaskValues(marks);
            }
        } catch (Exception ex)
        {
        }

    }

    public final void refreshView()
    {
        if (closed)
        {
            return;
        }

        try
        {
            if (engine != null)
            {
                engine.redrawAll();
            }

            if (noteHandler != null)
            {
                noteHandler.refreshPending();
            }
        } catch (Exception ex)
        {
        }

    }

    public final void setAntialias(boolean flag)
    {
        try
        {
            if (engine != null)
            {
                engine.setSilentMode(flag);
            }

            if (noteHandler != null)
            {
                noteHandler.setHiddenFlag(flag);
            }
        } catch (Exception ex)
        {
        }

    }

    public final boolean isBusy()
    {
        try
        {
            if (engine != null)
            {
                return engine.isRecording();
            }
        } catch (Exception ex)
        {
        }

        return false;
    }

    public final void gotoPage(int page, boolean async, boolean notify) throws Exception
    {
        if (async)
        {
            gotoPageAsync(page, notify);

            return;
        } else
        {
            // The synchronous path runs on the caller's thread under the same locking rule as
            // PageRunTask.
            if (documentStream == null || dirty)
            {
                runSetPage(page, notify);
            } else
            {
                if (FeatureFlags.isEnabled(36))
                {
                    Log.debug(jobName, "doc: page-run synchronizing");
                }

                synchronized (lock)
                {
                    if (FeatureFlags.isEnabled(36))
                    {
                        Log.debug(jobName, "doc: page-run synchronized");
                    }

                    runSetPage(page, notify);

                    if (FeatureFlags.isEnabled(36))
                    {
                        Log.debug(jobName, "doc: page-run end synchronized");
                    }
                }

                return;
            }

        }
    }

    // Stops any running page thread, then starts a new one for the requested page.
    private final void gotoPageAsync(int page, boolean notify) throws Exception
    {
        try
        {
            if (copies > 0)
            {
                if (AppUtil.traceNet)
                {
                    Log.debug(jobName, System.currentTimeMillis() + "> Net: Slow up!, waiting for previots stop...");
                }

                // A caller arriving during a stop raises the count and then polls every 50 ms. It
                // continues only after the count has returned to zero.
                ++copies;

                while (copies > 0)
                {
                    AppUtil.waitFor(50, 135, jobName);
                }

                if (AppUtil.traceNet)
                {
                    Log.debug(jobName, System.currentTimeMillis() + "> Net: waited for previots stop...");
                }
            }

            if (currentThread != null)
            {
                // This is set before the stop sequence. runSetPage checks it between steps and
                // skips the remaining view and render work once it is set.
                cancelled4 = true;

                if (AppUtil.traceNet)
                {
                    Log.debug(jobName, System.currentTimeMillis() + "> Net: DC Stopping previous pthread...");
                }

                try
                {
                    pendingResize = false;

                    if (AppUtil.traceNet)
                    {
                        Log.debug(jobName, System.currentTimeMillis() + "> Net: Stopping1: " + page);
                    }

                    // Rendering is paused before the engine and note handler are stopped. Both are
                    // left alone while the panel is dirty.
                    pauseRendering();

                    if (!dirty)
                    {
                        engine.pauseWork();
                    }

                    if (AppUtil.isNetTrace())
                    {
                        Log.debug(jobName, System.currentTimeMillis() + "> Net: Stopping2: " + page);
                    }

                    if (!dirty)
                    {
                        noteHandler.setRunning(false);
                    }

                    if (AppUtil.traceNet)
                    {
                        Log.debug(jobName, System.currentTimeMillis() + "> Net: Stopping3: " + page);
                    }
                } catch (Exception ex1)
                {
                    ex1.printStackTrace();
                } finally
                {
                    // The finally block always resumes rendering, even if pausing the engine or
                    // the note handler threw. Waiting for the old thread is skipped while the
                    // panel is dirty.
                    if (!dirty)
                    {
                        waitForPageRun();
                    }

                    resumeRendering();
                }

                if (AppUtil.traceNet)
                {
                    Log.debug(jobName, System.currentTimeMillis() + "> Net: Stopping4: " + page);
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            --copies;
        }

        // The first call arrives with copies at 0, skips the wait, and the finally block takes it
        // to -1. This line clamps that back to 0, so a thread is started. A call that arrived
        // while another was stopping a thread leaves only after the count has drained.
        copies = Math.max(copies, 0);
        cancelled4 = false;

        // A new page thread is started only when no other caller is still inside the stop
        // sequence. A call that finds the count above zero after clamping returns without starting
        // a thread.
        if (copies == 0)
        {
            currentThread = new NamedThread(jobName, new PageRunTask(page, notify));
            currentThread.start();
        }

    }

    public void waitForPageRun()
    {
        try
        {
            // Polls every 100 ms. Returns once the page thread has cleared currentThread, or if
            // waitFor throws.
            while (currentThread != null)
            {
                AppUtil.waitFor(100, 136, jobName);
            }
        } catch (Exception ex)
        {
        }

    }

    // Switches to the given page (0 closes the document) and starts rendering for the current view mode.
    private final void runSetPage(int page, boolean notify) throws Exception
    {
        try
        {
            // The cache monitor doubles as a busy flag. While dirty is true, waitForIdle blocks.
            synchronized (cache)
            {
                cache.dirty = true;
            }

            // Clears any stop request left from an earlier run, so only a request made during this
            // run cancels its steps.
            cancelled4 = false;

            int ordinal = 0;

            try
            {
                if (AppUtil.isSetPageTrace())
                {
                    Log.info(jobName, "Setting page (0)...");
                }

                if (AppUtil.isNetTrace())
                {
                    Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageA: " + page);
                }

                ordinal = currentPage;

                // A page of 0 closes the document instead of showing a page.
                if (page == 0)
                {
                    closeDocument(context);
                } else
                {
                    resetCache();

                    int targetPage = page;

                    // This stores the requested page before clamping, not the page actually shown.
                    this.generationCount = page;

                    // Clamps into 1..page count. For example, 12 of 10 pages becomes 10, and -3
                    // becomes 1. The upper bound is checked first, so with a count of 0 any
                    // positive page becomes 0.
                    if (targetPage > getPageCount())
                    {
                        targetPage = getPageCount();
                    } else if (targetPage < 1)
                    {
                        targetPage = 1;
                    }

                    boolean[] mask = null;

                    if (AppUtil.isNetTrace())
                    {
                        Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageE: " + page);
                    }

                    if (!cancelled4)
                    {
                        if (!annotationsOn)
                        {
                            if (AppUtil.isNetTrace())
                            {
                                Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageF: " + page);
                            }

                            if ((getViewType() == 5) || (getViewType() == 6))
                            {
                                // The selection mask is read before the page changes, so
                                // isValidMask below judges the selection as it was before the
                                // switch.
                                mask = noteHandler.getSelectionMask();
                            }
                        }
                    }

                    if (!cancelled4)
                    {
                        if (!annotationsOn)
                        {
                            // In view types 5 and 6 the view is rebuilt even when the page number
                            // is unchanged. In other views, only a real page change rebuilds it.
                            if (currentPage != targetPage || (getViewType() == 5) || (getViewType() == 6))
                            {
                                if (AppUtil.isNetTrace())
                                {
                                    Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageG: " + page);
                                }

                                if (AppUtil.isNetTrace())
                                {
                                    Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageH: " + page);
                                }

                                currentPage = targetPage;
                                ordinal = 1;

                                if (!dirty)
                                {
                                    engine.resetView();
                                }

                                // setPageAt needs a non-negative index, so the initial -1 is
                                // raised to 0.
                                if (pageIndex < 0)
                                {
                                    pageIndex = 0;
                                }

                                if ((getViewType() == 5) || (getViewType() == 6))
                                {
                                    if (AppUtil.isNetTrace())
                                    {
                                        Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageI: " + page);
                                    }

                                    if (!cancelled4)
                                    {
                                        if (!annotationsOn)
                                        {
                                            noteHandler.setCurrentPage(currentPage);
                                        }
                                    }
                                } else
                                {
                                    if (AppUtil.isNetTrace())
                                    {
                                        Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageJ1: " + page);
                                    }

                                    if (!cancelled4)
                                    {
                                        if (!annotationsOn)
                                        {
                                            if (!dirty)
                                            {
                                                engine.setPageAt(currentPage, pageIndex);

                                                if (pageFlags != null)
                                                {
                                                    // pageFlags is indexed from zero while page numbers
                                                    // start at 1, so page 1 is stored at index 0.
                                                    pageFlags[currentPage - 1] = engine.getFilter().isEnabled();
                                                }
                                            }
                                        }
                                    }

                                    if (!cancelled4)
                                    {
                                        if (!annotationsOn)
                                        {
                                            noteHandler.setCurrentPage(currentPage);
                                        }
                                    }

                                    if (AppUtil.isNetTrace())
                                    {
                                        Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageJ2: " + page);
                                    }
                                }

                                if (AppUtil.isNetTrace())
                                {
                                    Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageK: " + page);
                                }

                                if (!dirty)
                                {
                                    fillProperties(engine.getDecodeParams());
                                }

                                if (!dirty)
                                {
                                    setPageNumber(0);
                                }
                            }
                        }
                    }

                    // The context is asked to update even after a stop request or while
                    // annotations are on.
                    context.requestUpdate();

                    if (!cancelled4)
                    {
                        if (!annotationsOn)
                        {
                            if (!dirty)
                            {
                                repaint();
                            }

                            if (AppUtil.isNetTrace())
                            {
                                Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageL: " + page);
                            }
                        }
                    }

                    if (!cancelled4)
                    {
                        if (!annotationsOn)
                        {
                            if (!dirty)
                            {
                                boolean flag = true;

                                // Thumbnail and fingerprint work is skipped when the context has
                                // flag 4 and reports ready, or when running remotely. In that case
                                // only event 3 is dispatched.
                                if (context != null && context.hasFlag(4) && context.isReady4())
                                {
                                    flag = false;
                                }

                                if (AppUtil.isRemote())
                                {
                                    flag = false;
                                }

                                if (flag)
                                {
                                    // Outside view modes 5 and 6, fingerprints are started unless
                                    // the note handler is previewing, in which case thumbnails are
                                    // refreshed instead.
                                    if (viewMode != 5 && viewMode != 6)
                                    {
                                        if (viewMode != 0)
                                        {
                                            if (noteHandler != null && noteHandler.isPreviewing())
                                            {
                                                pendingResize = true;
                                                refreshThumbnails();
                                            } else
                                            {
                                                startFingerprints();
                                            }
                                        } else
                                        {
                                            startFingerprints();
                                        }
                                    } else if (noteHandler != null && noteHandler.isPreviewing())
                                    {
                                        // In view modes 5 and 6, thumbnails are refreshed only for
                                        // a valid mask. Otherwise events 3 and 50 are dispatched
                                        // for the displayed page.
                                        if (noteHandler.isValidMask(mask))
                                        {
                                            pendingResize = true;
                                            refreshThumbnails();
                                        } else
                                        {
                                            dispatch(new EventFlag(this, 3, getDisplayedPage()));
                                            dispatch(new EventFlag(this, 50, getDisplayedPage()));
                                        }
                                    } else
                                    {
                                        dispatch(new EventFlag(this, 3, getDisplayedPage()));
                                        dispatch(new EventFlag(this, 50, getDisplayedPage()));
                                    }
                                } else
                                {
                                    dispatch(new EventFlag(this, 3, getDisplayedPage()));
                                }

                                if (notify)
                                {
                                    if (engine.isNotifying())
                                    {
                                        // The event carries the requested page, not the clamped
                                        // page that is actually shown.
                                        PageEvent pe = new PageEvent(this, 49, 16, page);

                                        engine.postEvent(pe);
                                    }
                                }
                            }
                        }
                    }

                    if (AppUtil.isNetTrace())
                    {
                        Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageO: " + page);
                    }
                }
            } catch (Exception ex)
            {
                // Logged and rethrown so that a synchronous gotoPage caller sees the failure. On
                // the async path PageRunTask reports it instead.
                AppUtil.logError(ex);
                throw ex;
            } finally
            {
                if (AppUtil.isNetTrace())
                {
                    Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageP: " + page);
                }

                if (AppUtil.isSetPageTrace())
                {
                    Log.info(jobName, "Set page.");
                }
            }

            if (AppUtil.isNetTrace())
            {
                Log.debug(jobName, System.currentTimeMillis() + "> Net: SetPageQ: " + page);
            }
        } finally
        {
            // Cleared and signalled in the outer finally, so waiters are released whether the page
            // change succeeded, was cancelled or threw.
            synchronized (cache)
            {
                cache.dirty = false;
                cache.notifyAll();
            }
        }

    }

    // Blocks until a running page change has finished or the job is aborted.
    public final void waitForIdle()
    {
        synchronized (cache)
        {
            // The 100 ms timed wait lets the loop re-check the abort state even if no notifyAll
            // arrives.
            while (cache.dirty && !AppUtil.isAborted(jobName))
            {
                try
                {
                    cache.wait(100L);
                } catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }

        }
    }

    public final void setWrap(boolean wrap)
    {
        // The field is stored first, so the setting is kept even when neither component exists
        // yet.
        dragging = wrap;

        try
        {
            if (engine != null)
            {
                engine.setWrapMode(dragging);
            }

            if (noteHandler != null)
            {
                noteHandler.setWrapFlag(dragging);
            }
        } catch (Exception ex)
        {
        }

    }

    public final void rotatePage(int mode, boolean notify)
    {
        try
        {
            // Only modes 0 to 3 are applied. Any other value changes nothing, but the notification
            // below is still posted.
            if (mode >= 0 && mode <= 3)
            {
                noteHandler.setFlipMode(mode);
                engine.setPageMode(mode, false);
                scheduleRefresh();
            }
        } catch (Exception ex)
        {
        }

        // Posted even when the mode was rejected or applying it threw.
        if (notify && engine.isNotifying())
        {
            PageEvent pe = new PageEvent(this, 49, 9, mode);

            engine.postEvent(pe);
        }

    }

    public final int getVisibleCount()
    {
        // The flip bits of the page shown (1 left-right, 2 top-bottom), as rotatePage sets them.
        // Chooses the source by the viewMode field, not by getViewType(). Views 5 and 6 read
        // the note handler.
        if (viewMode != 5 && viewMode != 6)
        {
            return engine.getPageMode();
        } else
        {
            return noteHandler.getFlipMode();
        }
    }

    public final Filter getPageRenderInfo()
    {
        return engine.getFilter();
    }

    /** A load is under way, which can be cancelled. */
    public final boolean isCancelable()
    {
        try
        {
            return engine.isLoading();
        } catch (Exception ex)
        {
            return false;
        }
    }

    public boolean handleKey(KeyEvent event)
    {
        try
        {
            return engine.handleKey(event);
        } catch (Exception ex)
        {
            return false;
        }
    }

    public final void setFocusText(String text)
    {
        docId = text;
    }

    public final void clearFocusText()
    {
        docId = null;
    }

    public final void setHighlight(boolean flag)
    {
        try
        {
            engine.setPageFlag2(flag);
        } catch (Exception ex)
        {
        }

    }

    /**
     * The engine's surface size is used only for its current page. Other pages fall back to the
     * note handler's size, and the result can be null.
     */
    public final Dimension getPageSize(int page)
    {
        Dimension dimension = null;

        try
        {
            if (engine != null && page == engine.getCurrentIndex())
            {
                dimension = engine.getSurfaceSize();
            }

            if (dimension == null && noteHandler != null)
            {
                dimension = noteHandler.getSize();
            }
        } catch (Exception ex)
        {
        }

        return dimension;
    }

    public final int getPageAt(int x, int y)
    {
        return engine.pageAt(x, y);
    }

    public final String getSearchText()
    {
        return engine.getSearchString();
    }

    public final boolean hasText(String search)
    {
        return engine.containsText(search);
    }

    public final void setSearchText(String text)
    {
        try
        {
            engine.setSearchTerm(text);
        } catch (Exception ex)
        {
        }

    }

    public final void setSmooth(boolean flag)
    {
        try
        {
            engine.setSmoothFlag(flag);
        } catch (Exception ex)
        {
        }

    }

    public final void setInvert(boolean flag)
    {
        try
        {
            engine.setInvertFlag(flag);
        } catch (Exception ex)
        {
        }

    }

    public final void setTileMode(boolean flag)
    {
        try
        {
            engine.setTileFlag(flag);
        } catch (Exception ex)
        {
        }

    }

    public final boolean canSelect()
    {
        try
        {
            return engine.isSelectable();
        } catch (Exception ex)
        {
        }

        return false;
    }

    public final boolean canCopy()
    {
        try
        {
            return engine.isCopyable();
        } catch (Exception ex)
        {
        }

        return false;
    }

    public final void clearSelection()
    {
        try
        {
            engine.clearSelectionState();
        } catch (Exception ex)
        {
        }

    }

    /** The page view shows its annotations (the annotation tools work on them). */
    public final boolean isSelectionActive()
    {
        try
        {
            return engine.isAnnotationsEnabled();
        } catch (Exception ex)
        {
        }

        return false;
    }

    public final boolean isAnnotated()
    {
        try
        {
            return engine.hasAnnotations();
        } catch (Exception ex)
        {
        }

        return false;
    }

    /**
     * Outside Swing, painting goes straight to paintComponent instead of through super.update.
     */
    public final void update(Graphics g)
    {
        if (isSwing())
        {
            super.update(g);
        } else
        {
            paintComponent(g);
        }

    }

    public final void setPageAndRedraw(int page, boolean flag)
    {
        showPage(page, flag);
    }

    public final void setSelectionList(Vector pages, boolean flag)
    {
        refreshPages(pages, flag);
    }

    public final void setDisplayMode(boolean flag)
    {
        // Thumbnails and generation are restarted after both components take the flag. If any step
        // throws, the later steps are skipped.
        try
        {
            engine.setDisplayModeFlag(flag);
            noteHandler.setSmoothFlag(flag);
            startThumbnails();
            startGeneration();
        } catch (Exception ex)
        {
        }

    }

    public final boolean hasSignature()
    {
        try
        {
            return engine.hasSignatureState();
        } catch (Exception ex)
        {
        }

        return false;
    }

    public final Color getBackgroundColor()
    {
        return engine.getBackgroundValue();
    }

    public final void setBackgroundColor(Color color)
    {
        // Note handler state is reset before the new colour is applied. Generation starts only
        // after both components have the colour.
        try
        {
            noteHandler.resetState();
            noteHandler.setBackground(color);
            engine.setBackground(color);
            startGeneration();
        } catch (Exception ex)
        {
        }

    }

    public final Color getHighlightColor()
    {
        return engine.getHighlightValue();
    }

    public final void setHighlightColor(Color color)
    {
        // Same order as setBackgroundColor: reset, apply to both components, then regenerate.
        try
        {
            noteHandler.resetState();
            engine.setHighlightValue(color);
            noteHandler.setHighlight(color);
            startGeneration();
        } catch (Exception ex)
        {
        }

    }

    /**
     * Defaults to true when there is no engine or the query throws.
     */
    public final boolean isShowingPage()
    {
        try
        {
            if (engine != null)
            {
                return engine.isShowingPageFlag();
            }
        } catch (Exception ex)
        {
            return true;
        }

        return true;
    }

    public final void setDoubleBuffer(boolean flag)
    {
        try
        {
            engine.setDoubleBuffer(flag);
        } catch (Exception ex)
        {
        }

    }

    public final void setBorderWidth(int width)
    {
        try
        {
            engine.setBorderWidth(width);
        } catch (Exception ex)
        {
        }

    }

    public final void setMargin(int margin)
    {
        try
        {
            engine.setMarginValue(margin);
        } catch (Exception ex)
        {
        }

    }

    public final void resetView2()
    {
        try
        {
            engine.resetView2();
        } catch (Exception ex)
        {
        }

    }

    public final void setSpacing(int spacing)
    {
        try
        {
            engine.setSpacing(spacing);
        } catch (Exception ex)
        {
        }

    }

    public final void setLayoutMode(int mode)
    {
        try
        {
            engine.setLayout(mode);
        } catch (Exception ex)
        {
        }

    }

    public final void setPageBorder(int border)
    {
        try
        {
            engine.setPageBorder(border);
        } catch (Exception ex)
        {
        }

    }

    public final AdjustmentParams getPageStyle()
    {
        AdjustmentParams params = null;

        try
        {
            params = engine.getAdjustment();
        } catch (Exception ex)
        {
        }

        return params;
    }

    public final void setColumns(int columns)
    {
        try
        {
            engine.setColumns(columns);
        } catch (Exception ex)
        {
        }

    }

    public final void addPageListener(PageListener listener)
    {
        try
        {
            engine.addPageListener(listener);
        } catch (Exception ex)
        {
        }

    }

    public final void removePageListener(PageListener listener)
    {
        try
        {
            engine.removePageListener(listener);
        } catch (Exception ex)
        {
        }

    }

    public final void setZoomMode(int mode)
    {
        try
        {
            engine.setZoomMode(mode);
        } catch (Exception ex)
        {
        }

    }

    public final void setFitMode(int mode)
    {
        try
        {
            engine.setFitMode(mode);
        } catch (Exception ex)
        {
        }

    }

    public final void setScaleMode(int mode)
    {
        try
        {
            engine.setScaleMode(mode);
        } catch (Exception ex)
        {
        }

    }

    public final void scrollTo(Point point, boolean flag)
    {
        try
        {
            engine.scrollTo(point, flag);
        } catch (Exception ex)
        {
        }

    }

    public void scrollToView(Point point, boolean flag)
    {
        try
        {
            engine.scrollToView(point, flag);
        } catch (Exception ex)
        {
        }

    }

    public void setZoomFactor(double factor)
    {
        try
        {
            engine.setZoomFactor(factor);
        } catch (Exception ex)
        {
        }

    }

  private int loadState = 0;
  public java.lang.Object source = null;
  public boolean initialized = false;
  public Image2 primaryImage = null;
  public Image2 secondaryImage = null;
  private boolean visible2 = true;
  private int offset;
  private int marginX = 30;
  private int marginY = 30;
  private ToolBar arrowstyleButton = null;
  private BevelPanel sidePanel = null;
  private ItemMap hoverCursor;
  private ItemMap busyCursor;

  private DocumentReader reader = null;

  private boolean pageDone = false;

  private boolean jobStarted = false;

  private static FileManager ioLog = null;

  private NamedThread workerThread = null;



  private boolean active2 = false;
  private boolean painted = false;
  private boolean resized = false;
  private boolean scrolled = false;


  private boolean printPending = false;
  private boolean printDone = false;
  private boolean sending = false;
  private Object printJob = null;
  private Object[] printArgs = null;
  private String printerName = null;
  private Object printResult = null;


  private boolean loadDone = false;
  private boolean fitPending = false;
  private boolean fitDone = false;
  private boolean showProgress = true;
  private boolean inverted = false;
  private boolean restoring = false;

  private int scrollX = 0;
  private int scrollY = 0;

  private boolean transparent = false;
  private boolean drawBorder = true;
  private DecodeParams decodeParams = null;
  private boolean generateOnLoad = true;

  java.lang.Object[] pendingObjects = null;

  public void setZoom(double dblZoom2)
  {
      try
      {
        engine.setZoom(dblZoom2);
      }
      catch (Exception e)
      {

      }

  }

  public void setPageStep(int intPageStep)
  {
      try
      {
        engine.setPageStep(intPageStep);
      }
      catch (Exception e)
      {

      }

  }

  public void setDpi(int intDpi)
  {
      try
      {
        engine.setDpi(intDpi);
      }
      catch (Exception e)
      {

      }

  }

  public final void setLineWidth(int intLineWidth)
  {
   try
   {
     // If the engine throws, noteHandler is not updated either, because both calls share one try.
     engine.setLineWidth(intLineWidth);
     noteHandler.setLineWidth(intLineWidth);
   }
   catch (Exception e)
   {
   }

  }

  public final int getColumns()
  {
    if (engine != null)
    {
      return engine.getColumns();
    }
    else
    {
      return 1;
    }
  }

  public void applyRotation(int intRotation)
  {
    try
    {
      // printCount receives the rotation before any engine call, and is set even if the call
      // fails.
      printCount = intRotation;

      if (engine != null)
      {
        engine.applyRotation(intRotation);
      }

      if (noteHandler != null)
      {
        engine.applyRotation(intRotation);
      }
    }
    catch (Exception e)
    {
    }

  }

  public final void setHidden2(boolean sel)
  {
    try
    {
      engine.setHidden(sel);
    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final boolean isReady()
  {
    try
    {
      return engine.isReady();
    }
    catch (java.lang.Exception e)
    {
     return false;
    }

  }

  public final void setTitle(String strTitle)
  {
    try
    {
      if (engine != null)
      {
        engine.setTitle(strTitle);
      }

      if (noteHandler != null)
      {
        noteHandler.setTitle(strTitle);
      }
    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final void setGrid(boolean sel)
  {
    try
    {
      if (engine != null)
      {
        engine.setGrid(sel);
      }
      if (noteHandler != null)
      {
        noteHandler.setGrid(sel);
      }
    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final void setSnap(boolean sel)
  {
    if (engine != null)
    {
      engine.setSnap(sel);
    }

  }

  public final void setAutoFit(boolean sel)
  {
    if (engine != null)
    {
      engine.setAutoFit(sel);
    }

  }

  public final boolean isSelecting()
  {
    if (engine != null)
    {
     return engine.isSelecting();
    }
    else
    {
     return false;
    }

  }

  public final boolean canUndo()
  {
    if (engine != null)
    {
     return engine.canUndo();
    }
    else
    {
     return false;
    }

  }

  public final boolean isAnimating()
  {
    try
    {
      return engine.isAnimating();
    }
    catch (java.lang.Exception e)
    {
     return false;
    }

  }

  public final void setShowRulers(boolean sel)
  {
    if (engine != null)
    {
      engine.setShowRulers(sel);
    }

  }

  public final String getPathName()
  {

    if (engine != null)
    {
      return engine.getPathName();
    }
    else
    {
      return null;
    }

  }

  public final boolean isModified()
  {
    if (engine != null)
    {
      return engine.isModified();
    }
    else
    {
      return false;
    }

  }

  public final void resetView()
  {
    if (engine != null)
    {
      engine.resetView();
    }

  }

  public final void setInteractive2(boolean sel)
  {
    if (engine != null)
    {
      engine.setInteractive(sel);
    }

  }

  public final boolean isLocked()
  {
    if (engine != null)
    {
      return engine.isLocked();
    }
    else
    {
      return false;
    }

  }

  public final boolean isOverlayShown()
  {
    if (engine != null)
    {
      return engine.isOverlayShown();
    }
    else
    {
      return false;
    }

  }

  public final void setFlipped(boolean flipped)
  {
    // The engine must be non-null here. Nothing happens when the flag already matches. In view
    // modes 5 and 6 the change is applied without regenerating. Elsewhere, generation restarts
    // only if the engine reports a reload is required.
    if (engine.isFlipped() != flipped)
    {

      engine.setFlipped(flipped);
      if ((viewMode != 5) && (viewMode != 6))
      {
        if ((engine.isReloadRequired()))
        {
          startGeneration();
        }
      }
    }
  }

  public final void setLayer(int sel)
  {
    if (engine != null)
    {
      engine.setLayer(sel);
    }
  }

  public final void setConstrained(boolean sel)
  {
    // The flag is recorded even when no engine exists yet.
    constrained = sel;
    if (engine != null)
    {
      engine.setConstrained(sel);
    }
  }

  public final void setEditable(boolean blnEditable)
  {
    // layoutDone is stored before the engine call, so it keeps the requested value even if the
    // engine is missing or throws.
    layoutDone = blnEditable;
    try
    {
      engine.setEditable(blnEditable);
    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final void scrollBy(int intX, int intY)
  {
    try
    {
      // Deltas are negated before reaching the engine, so scrollBy(10, 0) calls the engine with
      // -10, 0.
      engine.scrollBy(-intX, -intY, true, false);
    }
    catch (java.lang.Exception e)
    {

    }
  }

  public final void zoomTo(double dblZoomLevel)
  {

    try
    {
      engine.zoomTo(dblZoomLevel, false);
    }
    catch (java.lang.Exception e)
    {

    }
  }

  public final void centerOn(Point ptCenter, boolean sel)
  {

    try
    {
      if (engine != null)
      {
        // Centering is switched on before centerOn runs, and it is left on afterwards.
        engine.setCentering(true);
        engine.centerOn(ptCenter, sel);
      }
    }
    catch (java.lang.Exception e)
    {

    }
  }

  /**
    Set the associated documents shortname or qualified path.

    @param pathName 	Receives a string containing the documents path.
  */
  public final void setDocumentName(String pathName)
  {
    try
    {
      // caption is stored before the engine check, so the name survives a missing engine.
      caption = pathName;

      if (engine != null)
      {
        engine.setDocumentName(pathName);
      }
    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final void rotateTo(int rotation)
  {
    setRotationDegrees(rotation,true);
  }

  public final void setViewBounds(int intX, int intY, int intWidth, int intHeight)
  {
    try
    {
      if (engine != null)
      {
      engine.setViewBounds(intX,intY,intWidth,intHeight);
      }
    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final void setFlags(boolean sel, boolean flipped, boolean draft , boolean thumb)
  {
    try
    {
      if (engine != null)
      {
        engine.setFlags(sel, flipped,draft,thumb);
      }
    }
    catch (java.lang.Exception e)
    {

    }
  }

  /**
   * No null check here. Calling this before the engine exists throws.
   */
  public final boolean isWorking()
  {
    return engine.isWorking();

  }

  public final void setRotationDegrees(int rotationDegrees, boolean blnDraft)
  {
    try
    {
      // Only a normalised result from 0 to 270 is applied. Any other value leaves both noteHandler
      // and the engine unchanged and schedules no refresh.
      int intQuadrant = AppUtil.normalizeRotation(rotationDegrees);
      if ((intQuadrant >= 0) && (intQuadrant <= 270))
      {

        // noteHandler is updated before the engine. If noteHandler is null, the exception skips
        // the engine update and the refresh as well.
        noteHandler.setRotationDegrees(intQuadrant);

        engine.setRotationDegrees(intQuadrant,false);

        scheduleRefresh();

      }
    }
    catch (java.lang.Exception e)
    {
    }

    // This block sits outside the try, so the page event fires whenever blnDraft is set. That
    // includes when the angle was rejected by the range check or the update threw. The engine must
    // be non-null here, because nothing catches a failure at this point.
    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        // The event carries the caller's rotationDegrees as given, not the normalised quadrant.
        PageEvent pe = new PageEvent(this,49,5,rotationDegrees);
        engine.firePageEvent(pe);
      }
    }

  }

  public void setScrollToSelection(boolean sel)
  {
    try
    {
      noteHandler.setScrollToSelection(sel);
      engine.setScrollToSelection(sel);
    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final int getStatus(int intPageIndex)
  {
    if (engine != null)
    {
      return engine.getStatus(intPageIndex);
    }
    else
    {
      return 0;
    }

  }

  public final void setPageOrder(int[] pageOrder)
  {

    try
    {
      // Entry i applies to page i+1, so page numbers passed on are one-based. For example, {90, 0}
      // rotates page 1 to 90 and page 2 to 0. Out-of-range entries are skipped one by one. A
      // single refresh follows the whole loop.
      for (int i=0;i<pageOrder.length;i++)
      {
        int intQuadrant = AppUtil.normalizeRotation(pageOrder[i]);
        if ((intQuadrant >= 0) && (intQuadrant <= 270))
        {
          noteHandler.setPageRotation(intQuadrant,i+1,false);
          engine.setPageRotation(intQuadrant,i+1,false);
        }
      }
      scheduleRefresh();

    }
    catch (java.lang.Exception e)
    {
      // Unlike the sibling setters, a failure here prints its stack trace instead of being
      // silently dropped.
      e.printStackTrace();
    }

  }

  public final void setPageFlags(int intRotation, boolean[] blPages)
  {
    setPageFlags(intRotation,blPages,true);
  }

  public final void setPageFlags(int intRotation, boolean[] blPages, boolean blnDraft)
  {
    try
    {
      // The same 0 to 270 rule applies as in setRotationDegrees, and the event below fires
      // regardless of whether the angle was accepted.
      int intQuadrant = AppUtil.normalizeRotation(intRotation);
      if ((intQuadrant >= 0) && (intQuadrant <= 270))
      {

        noteHandler.setPageFlags(intQuadrant,blPages);
        engine.setPageFlags(intQuadrant,false,blPages);

        scheduleRefresh();
      }
    }
    catch (java.lang.Exception e)
    {
    }

    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        // The event carries the raw intRotation, not the normalised quadrant.
        PageEvent pe = new PageEvent(this,49,6,intRotation);
        engine.firePageEvent(pe);
      }
    }
  }

  public final void setAllPageFlags(boolean[] blPages, boolean blnDraft)
  {
    try
    {
      noteHandler.setAllPageFlags(blPages);
      engine.setAllPageFlags(false,blPages);

      scheduleRefresh();
    }
    catch (java.lang.Exception e)
    {
    }

    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        // This event carries no value, unlike the rotation events.
        PageEvent pe = new PageEvent(this,49,10);
        engine.firePageEvent(pe);
      }
    }
  }

  public final void setPageMask(boolean[] blPages, boolean blnDraft)
  {
    try
    {

      noteHandler.setPageMask(blPages);
      engine.setPageMask(false,blPages);

      scheduleRefresh();
    }
    catch (java.lang.Exception e)
    {
    }

    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        PageEvent pe = new PageEvent(this,49,11);
        engine.firePageEvent(pe);
      }
    }
  }

  public final void clearHighlight()
  {
    try
    {
      if (engine != null)
      {
       engine.clearHighlight(false);
      }
    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final void resetLayout()
  {
    try
    {
       if (engine != null)
       {
         engine.resetLayout();
       }

    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final void setPageSelection(boolean[] blPages, boolean blnDraft)
  {
    try
    {
      noteHandler.setPageSelection(blPages);
      engine.setPageSelection(false,blPages);

      scheduleRefresh();
    }
    catch (java.lang.Exception e)
    {
    }

    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        PageEvent pe = new PageEvent(this,49,8);
        engine.firePageEvent(pe);
      }
    }
  }

  /**
    Get the current rotation angle in degrees.
  */
  public final int getRotation()
  {
    // In view modes 5 and 6, the angle is that of the currently displayed page, read from
    // noteHandler. In all other modes it is the engine's single rotation.
    if ((viewMode == 5) || (viewMode == 6))
    {
      return noteHandler.getRotation(getDisplayedPage());
    }
    else
    {
      return engine.getRotation();
    }

  }

  // Refreshes the displayed pages according to the current view mode.
  private final void scheduleRefresh()
  {
    // A refresh starts only when active and active2 are both set, docUrl is not empty, and the
    // owning context exists and is neither closing nor disposed. In any other state, callers still
    // push the new values into noteHandler and the engine, but nothing is regenerated until a
    // later refresh. Exceptions from the refresh itself are swallowed.
    if ((active2) && (!AppUtil.isEmpty(docUrl)) && (active))
    {
      if ((context != null) && (!context.isClosing()) && (!context.isDisposed()))
      {
        try
        {
          // View mode 0 always takes the fingerprint path. Other modes generate pages only once
          // noteHandler reports it is built. Otherwise pendingResize is set and a rebuild is
          // requested, so the refresh is deferred rather than lost.
          if (viewMode == 0)
          {
            startFingerprints();
          }
          else if (noteHandler.isBuilt())
          {
            startGeneration();
          }
          else
          {
            pendingResize = true;
            noteHandler.rebuild();

          }
        }
        catch (java.lang.Exception e)
        {

        }

      }
    }

  }

  /**
   * The new angle is computed from getRotation, not from each page's own angle, and the same
   * result goes to every flagged page. For example, at 90 the flagged pages become 180. Any
   * reading other than exactly 0, 90, 180 or 270 matches no case and changes nothing.
   */
  public final void rotatePagesRight(boolean[] blPages)
  {
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        // The two-argument overload passes blnDraft as true, so a page event is raised if the
        // engine has listeners.
        setPageFlags(90,blPages);
        break;
      case 90 :
        setPageFlags(180,blPages);
        break;
      case 180 :
        setPageFlags(270,blPages);
        break;
      case 270 :
        setPageFlags(0,blPages);
        break;

    }
  }

  /**
    Rotate 90 degrees in the clockwise direction.
  */
  public final void rotateRight()
  {
    // Steps a quarter turn forward: 0 to 90, and 270 wraps to 0. An angle outside the four cases
    // is left as is.
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        rotateTo(90);
        break;
      case 90 :
        rotateTo(180);
        break;
      case 180 :
        rotateTo(270);
        break;
      case 270 :
        rotateTo(0);
        break;

    }
  }

  public final void rotatePagesHalf(boolean[] blPages)
  {
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        setPageFlags(180,blPages);
        break;
      case 90 :
        setPageFlags(270,blPages);
        break;
      case 180 :
        setPageFlags(0,blPages);
        break;
      case 270 :
        setPageFlags(90,blPages);
        break;

    }
  }

  public final void rotatePagesLeft(boolean[] blPages)
  {
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        setPageFlags(270,blPages);
        break;
      case 90 :
        setPageFlags(0,blPages);
        break;
      case 180 :
        setPageFlags(90,blPages);
        break;
      case 270 :
        setPageFlags(180,blPages);
        break;

    }
  }

  /**
    Rotate 90 degrees in the counter clockwise direction.
  */
  public final void rotateLeft()
  {
    // Steps a quarter turn back: 90 to 0, and 0 wraps to 270.
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        rotateTo(270);
        break;
      case 90 :
        rotateTo(0);
        break;
      case 180 :
        rotateTo(90);
        break;
      case 270 :
        rotateTo(180);
        break;

    }

  }

  /**
    Rotate 180 degrees.
  */
  public final void rotateHalf()
  {
    // Adds half a turn modulo 360: 90 becomes 270, and 270 becomes 90.
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        rotateTo(180);
        break;
      case 90 :
        rotateTo(270);
        break;
      case 180 :
        rotateTo(0);
        break;
      case 270 :
        rotateTo(90);
        break;

    }
  }

  public void setTracking(boolean sel)
  {
    if (engine != null)
    {
      engine.setTracking(sel);
    }
  }

  public final void setInteractionEnabled(boolean sel)
  {

    // This only records autoRefresh and makes no engine call.
    autoRefresh = sel;

  }

  public void setPaintEnabled(boolean sel)
  {

    if (engine != null)
    {
      engine.setPaintEnabled(sel);
    }

  }

  /** A page is shown in the page view (the panel's render-ready state). */
  public final boolean isChanged()
  {
    return !engine.isEmptyView();
  }

  public boolean isEmptyView()
  {
    return engine.isEmptyView();
  }

  public void setClipped(boolean clipped)
  {

    if (engine != null)
    {
      engine.setClipped(clipped);
    }
  }

  public void setAnimated(boolean clipped)
  {

    if (engine != null)
    {
      engine.setAnimated(clipped);
    }
    if (noteHandler != null)
    {
      noteHandler.setAnimated(clipped);
    }

  }

  public void setShowGrid(boolean sel)
  {

    if (engine != null)
    {
      engine.setShowGrid(sel);
    }

  }

  public final void setZoomLevel(double dblScale, boolean tempZoom)
  {
    if (engine != null)
    {
      engine.setZoomLevel(dblScale,tempZoom);
    }

  }

  public final double getScale()
  {
    if (engine != null)
    {
      return engine.getScale();
    }
    else
    {
      // Without an engine, a fixed 25 is reported.
      return 25;
    }

  }

  public final void setInterpolation(int interpolationMode, boolean alt)
  {
    try
    {
      // Modes 0 to 3 reach the engine, and any other value is ignored. Modes 0, 1 and 2 are also
      // stored in pageIndex, while mode 3 is not.
      if ((interpolationMode >= 0) && (interpolationMode <= 3))
      {
        if ((interpolationMode == 1) || (interpolationMode == 0) || (interpolationMode == 2))
        {
          pageIndex = interpolationMode;
        }
        engine.setInterpolation(interpolationMode,alt);
      }
    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final void setHighlight(ImageOptions mo)
  {
    setHighlight(mo,false);
  }

  public final void setHighlight(ImageOptions mo, boolean alt)
  {
    // hasHighlight follows whether options were given, and is updated even when there is no
    // engine.
    if (mo == null)
    {
      hasHighlight = false;
    }
    else
    {
      hasHighlight = true;
    }
    if (engine != null)
    {
      engine.setHighlight(mo,alt);
    }

  }

  public final void resetZoom()
  {

    if (engine != null)
    {
      engine.resetZoom();
    }

  }

  public final void setFormat(String strFormat)
  {
    if (engine != null)
    {
      engine.setFormat(strFormat);
    }

  }

  public final String getPrefix()
  {
    if (engine != null)
    {
      return engine.getPrefix();

    }
    else
    {
      return "";
    }

  }

  public final String getDocumentPath()
  {
    if (engine != null)
    {
      return engine.getDocumentPath();

    }
    else
    {
      return "";
    }

  }

  public final boolean isEditable()
  {
    if (engine != null)
    {
      return engine.isEditable();
    }
    else
    {
      return false;
    }

  }

  public final void paintRegion2(Rectangle rcClip, boolean blnScale, int intRotation)
  {
    engine.paintRegion(rcClip,blnScale,intRotation);

  }

  public final void setFitWidth(boolean sel)
  {
    // Unless the current fit mode is 3, it is stored in pageIndex before switching. Fingerprints
    // restart only when the engine reports that the fit actually changed.
    if (getFitMode() != 3)
    {
      pageIndex = getFitMode();
    }
    if (engine.setFitWidth(sel))
    {
      startFingerprints();
    }

  }

  public final void setFitPage(boolean sel)
  {
    if (getFitMode() != 3)
    {
      pageIndex = getFitMode();
    }
    // Whatever was stored just above, pageIndex always ends as -1 here.
    pageIndex = -1;
    if (engine.setFitPage(sel))
    {
      // Batch mode applies the fit without starting fingerprints.
      if (!AppUtil.isBatchMode())
      {
        startFingerprints();
      }
    }

  }

  public final void setFitHeight(boolean sel)
  {
    if (getFitMode() != 3)
    {
      pageIndex = getFitMode();
    }
    if (engine.setFitHeight(sel))
    {
      startFingerprints();
    }

  }

  public final int getFitMode()
  {
    try
    {
      return engine.getFitMode();
    }
    catch (java.lang.Exception e)
    {
      AppUtil.logException(e);
      // With no engine, or if the engine throws, the failure is logged and fit mode 2 is reported.
      // That means a missing engine never reads as mode 3 in the fit setters.
      return 2;
    }

  }

  public final void setShowScrollbars(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowScrollbars(sel);
      }

  }

  public final void setShowToolbar(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowToolbar(sel);
      }

  }

  public final void setShowStatus(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowStatus(sel);
      }

  }

  public final void setShowThumbnails(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowThumbnails(sel);
      }

  }

  public final void setShowLabels(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowLabels(sel);
      }

  }

  public final void setShowNumbers(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowNumbers(sel);
      }

  }

  public final void setFlagsTriple(boolean sel, boolean b, boolean draft)
  {
      if (engine != null)
      {
       engine.setFlagsTriple(sel,b,draft);
      }

  }

  public final boolean isPageFlipped()
  {
    if (engine != null)
    {
     return engine.isPageFlipped();
    }
    else
    {
     return false;
    }

  }

  public final void setItem(int pageIndex, java.lang.Object clientObject, boolean updateData)
  {
      if (engine != null)
      {
        engine.setItem(pageIndex,clientObject,updateData);
      }

  }

  public final int indexOf2(java.lang.Object clientObject2)
  {

      if (engine != null)
      {
       return engine.indexOf(clientObject2);
      }
      else
      {
       // 0 is also returned when there is no engine, so 0 alone does not show that a match was
       // found.
       return 0;
      }

  }

  public final boolean [] getPageFlags()
  {
    if (engine != null)
    {
      return engine.getPageFlags();
    }
    else
    {
     // Null is returned without an engine, so callers must check before indexing.
     return null;
    }
  }

  public final void setPageBorder2(int intPageBorder2)
  {
    try
    {
      if (engine != null)
      {
        engine.setPageBorder(intPageBorder2);
      }
    }
    catch (java.lang.Exception e)
    {
    }
  }

  /**
   * This getter and the similar ones below fall back to the AppUtil default when the engine is
   * missing or throws.
   */
  public final int getLineSpacing()
  {
    try
    {
      if (engine != null)
      {
        return engine.getLineSpacing();
      }
    }
    catch (java.lang.Exception e)
    {
    }
    return AppUtil.defaultLineSpacing;
  }

  public final void setTileSize(int intScaleLevel)
  {
    try
    {
      if (engine != null)
      {
        engine.setTileSize(intScaleLevel);
      }
    }
    catch (java.lang.Exception e)
    {
    }
  }

  public final int getBorderWidth()
  {
    try
    {
      if (engine != null)
      {
        return engine.getBorderWidth();
      }
    }
    catch (java.lang.Exception e)
    {
    }
    return AppUtil.defaultBorderWidth;
  }

  public final void setShowCaret(boolean autoScroll)
  {
    try
    {
      if (engine != null)
      {
        engine.setShowCaret(autoScroll);
      }
    }
    catch (java.lang.Exception e)
    {
    }
  }

  public final boolean isSmoothScroll()
  {
    try
    {
      if (engine != null)
      {
        return engine.isSmoothScroll();
      }
    }
    catch (java.lang.Exception e)
    {
    }
    return AppUtil.defaultSmoothScroll;
  }

  public final void setPageSpacing(int intSpacing)
  {
    try
    {
      if (engine != null)
      {
        engine.setPageSpacing(intSpacing);
      }
    }
    catch (java.lang.Exception e)
    {
    }
  }

  public final int getMarginTop()
  {
    try
    {
      if (engine != null)
      {
        return engine.getMarginTop();
      }
    }
    catch (java.lang.Exception e)
    {
    }
    return AppUtil.defaultMarginTop;
  }

  public final boolean isLayerVisible(int intLayer)
  {
    if (engine != null)
    {
     return engine.isLayerVisible(intLayer);
    }
    else
    {
     return false;
    }

  }

  public final void setCanvasColor(Color c)
  {
    if (engine != null)
    {
     engine.setCanvasColor(c);
    }
    if (noteHandler != null)
    {
     noteHandler.setCanvasColor(c);
    }

  }

  public final void setPalette(Color[] palette)
  {
    if (engine != null)
    {
     engine.setPalette(palette);
    }
    if (noteHandler != null)
    {
     noteHandler.setPalette(palette);
    }
  }

  public final void setObjectLayer(java.lang.Object clientObject, int intLayer)
  {
    if (engine != null)
    {
     engine.setObjectLayer(clientObject,intLayer);
    }
    if (noteHandler != null)
    {
     noteHandler.setObjectLayer(clientObject,intLayer);
    }

  }

  public final void setObjectsLayer(java.lang.Object[] values, int intLayer)
  {
    if (engine != null)
    {
     engine.setObjectsLayer(values,intLayer);
    }
    if (noteHandler != null)
    {
     noteHandler.setObjectsLayer(values,intLayer);
    }

  }

  public final void setShowBorders(boolean value)
  {

    if (engine != null)
    {
      engine.setShowBorders(value);
    }
  }

  public final void setSelectionIndex(int value)
  {
    if (engine != null)
    {
     engine.setSelectionIndex(value);
    }

  }

  public final void selectAllPages()
  {
    if (engine != null)
    {
     // The array length is getPageCount(), with every entry true. A document with no pages passes
     // an empty array.
     boolean[] blPages = new boolean[getPageCount()];
     for (int i=0;i<blPages.length;i++)
     {
      blPages[i] = true;
     }
     engine.selectPages(blPages);
    }
  }

  public final void setCellSize(int value)
  {
    if (engine != null)
    {
     engine.setCellSize(value);
    }

  }

  public final void clearLayers()
  {
    if (engine != null)
    {
     engine.clearLayers();
    }

  }

  public final String getPageName(int intPageIndex)
  {
    if (engine != null)
    {
     return engine.getPageName(intPageIndex);
    }
    else
    {
     return null;
    }

  }

  public final void setRegionData(Rectangle value, Object clientObject)
  {
    if (engine != null)
    {
     engine.setRegionData(value,clientObject);
    }

  }

  public final Rectangle getRegionBounds(Object clientObject)
  {
    if (engine != null)
    {
     return engine.getRegionBounds(clientObject);
    }
    else
    {
     // An empty rectangle, not null, is returned without an engine, so callers need no null check.
     return new Rectangle(0,0,0,0);
    }

  }

  public final void setGridVisible(boolean sel)
  {
      // Ignored in view modes 5 and 6, and otherwise applied only when the engine reports it is
      // printable. The engine must be non-null, since isPrintable dereferences it.
      if ((viewMode != 5) && (viewMode != 6))
      {
       if (isPrintable())
       {
         engine.setGridVisible(sel);
       }
      }

  }

  public final boolean isAutoScroll()
  {
    return engine.isAutoScroll();
  }

  public final void setHoverEnabled(boolean sel)
  {
      // Same gating as setGridVisible: skipped in modes 5 and 6 and when the engine is not
      // printable.
      if ((viewMode != 5) && (viewMode != 6))
      {
       if (isPrintable())
       {
        engine.setHoverEnabled(sel);
       }
      }

  }

  public final boolean isLayeredView()
  {
    return engine.isLayeredView();
  }

  public final void setSnapToGrid(boolean sel)
  {
      try
      {
        if (engine != null)
        {
         engine.setSnapToGrid(sel);
        }
      }
      catch (java.lang.Exception e)
      {

      }

  }

  public final void setAntialiasing(boolean sel)
  {
      try
      {
        if (engine != null)
        {
         engine.setAntialiasing(sel);
        }
      }
      catch (java.lang.Exception e)
      {

      }

  }

  public final void setAlphaEnabled(boolean sel)
  {
      try
      {
        if (engine != null)
        {
         engine.setAlphaEnabled(sel);
        }
      }
      catch (java.lang.Exception e)
      {

      }

  }

  public final void setCropEnabled(boolean sel)
  {
      try
      {
        if (engine != null)
        {
         engine.setCropEnabled(sel);
        }
      }
      catch (java.lang.Exception e)
      {

      }

  }

  public final boolean isSnapEnabled()
  {
      boolean blResult = false;

      try
      {
        if (engine != null)
        {
          blResult = engine.isSnapEnabled();
        }
      }
      catch (java.lang.Exception e)
      {

      }
      return blResult;

  }

  public final void setSelectable(boolean sel)
  {
      try
      {
        if (engine != null)
        {
         engine.setSelectable(sel);
        }
      }
      catch (java.lang.Exception e)
      {

      }

  }

  public final boolean isInteractive()
  {
      boolean blResult = false;

      try
      {
        if (engine != null)
        {
          blResult = engine.isInteractive();
        }
      }
      catch (java.lang.Exception e)
      {

      }
      return blResult;

  }

  public final void setSyncScroll(boolean enable)
  {
    try
    {
      if (engine != null)
      {
        engine.setSyncScroll(enable);
      }

      if (noteHandler != null)
      {
        noteHandler.setSyncScroll(enable);
      }
    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final void setScaleAndFit(double dblZoom)
  {
    try
    {

      // Batch mode zooms without starting fingerprints.
      engine.zoomTo(dblZoom,false);
      if (!AppUtil.isBatchMode())
      {
        startFingerprints();

      }

    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final double getPrecisionZoom()
  {
      if (engine != null)
      {
       return engine.getPrecisionZoom();
      }
      else
      {
       return 0;
      }

  }

  public final int getPageWidth()
  {
      return engine.getPageWidth();

  }

  public final double getPageHeight2()
  {
      return engine.getPageHeight();

  }

  public final int getPageDpi()
  {
      return engine.getPageDpi();

  }

  public final double getPageRatio()
  {
      return engine.getPageRatio();

  }

  public final void setSmoothEdges(boolean blnState)
  {
    try
    {
      engine.setSmoothEdges(blnState);

    }
    catch (java.lang.Exception e)
    {

    }
  }

  public final boolean isPrintable()
  {
      return engine.isPrintable();

  }

  public final void setDrawOutline(boolean blnState)
  {
    try
    {
      engine.setDrawOutline(blnState);
    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final boolean isDrawingOutline()
  {
      return engine.isDrawingOutline();

  }

  public final void setShadow(boolean blnState)
  {
    try
    {
      engine.setShadow(blnState);

    }
    catch (java.lang.Exception e)
    {

    }
  }

  public final boolean isCached()
  {
      return engine.isCached();

  }

  public final void setPaging(boolean blnPagePanes, boolean blnDraft)
  {
    try
    {
      // Both receive false as the second argument, and the caller's blnDraft decides only the
      // event below.
      noteHandler.setPaging(blnPagePanes,false);
      engine.setPaging(blnPagePanes,false);

      scheduleRefresh();
    }
    catch (java.lang.Exception e)
    {
    }

    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        // The event carries the requested paging value.
        PageEvent pe = new PageEvent(this,49,7,blnPagePanes);
        engine.firePageEvent(pe);
      }
    }
  }

  public final boolean isPanning()
  {
    // Modes 5 and 6 answer from noteHandler and all other modes from the engine. Whichever one is
    // consulted must be non-null.
    if ((viewMode != 5) && (viewMode != 6))
    {
     return engine.isPanning();
    }
    else
    {
     return noteHandler.isPanning();
    }

  }

  public boolean isSelected()
  {
    // Reports the cancelled2 flag, which hasContent also treats as content.
    return cancelled2;
  }

  public boolean hasContent()
  {
    // When cancelled2 is set, the panel always counts as having content. Otherwise content means
    // extraArgs2 has a non-null first element. A null or empty array returns false.
    if (cancelled2)
    {
      return true;
    }
    else
    {
      if ((extraArgs2 != null) && (extraArgs2.length > 0) && (extraArgs2[0] != null))
      {
       return true;
      }
      else
      {

       return false;
      }
    }

  }

  public boolean isTiled()
  {
    if (engine != null)
    {
      return engine.isTiled();
    }
    else
    {
      return false;
    }

  }

  public final boolean isTileMode()
  {
    if (engine != null)
    {
      return engine.isTileMode();
    }
    else
    {
      return false;
    }

  }

  public final void setTileAt(boolean blnPlot, int intTile, boolean blnCancel)
  {
    if (engine != null)
    {
      engine.setTileAt(blnPlot,intTile,blnCancel);
    }

  }

  public final void setTileMode(boolean sel, int mode)
  {
    if (engine != null)
    {
      engine.setTileMode(sel,mode);
    }

  }

  public final int getTileCount()
  {
    try
    {
      return engine.getTileCount();

    }
    catch (java.lang.Exception e)
    {
      return 0;
    }

  }

  public final void setFlipAxis(boolean sel)
  {
    try
    {
       if (engine != null)
       {
        engine.setFlipAxis(sel);
       }
    }
    catch (java.lang.Exception e)
    {

    }

  }
	private boolean autoFit = false;
	private boolean collate = false;
	private boolean annotationLayer = false;
	private NamedThread namedThread = null;
	private static int instanceSerial = 0;
	private String extraLabel = null;
	private boolean previewOnly = false;
	private ViewState documentHandle = null;

	public final boolean isEngineReady() {
		if (engine != null) {
			return engine.isReady();
		}
		return false;
	}

	public final void setStatusAll(String flag) {
		if (engine != null) {
			engine.setStatusText(flag);
		}
		if (noteHandler != null) {
			noteHandler.setStatusText(flag);
		}
	}

	public final void setColorSchemes(String[] flags, Color[] fields, String[] scales, Color[] initialized) {
		if (engine != null) {
			engine.setColorScheme(flags, fields);
		}
		if (noteHandler != null) {
			noteHandler.setColorScheme(scales, initialized);
		}
	}

	public final void setColors(String[] fields, Color[] labels) {
		if (noteHandler != null) {
			noteHandler.setNoteColors(fields, labels);
		}
	}

	public final String[] getLabelList() {
		return engine.getLabels();
	}

	public final void setStrings(String[] ds) {
		if (noteHandler != null) {
			noteHandler.setStrings(ds);
		}
	}

	public final void setStringsWith(String[] ds, NoteShader shader) {
		if (noteHandler != null) {
			noteHandler.setStringsWithShader(ds, shader);
		}
	}

	// A mode of -1 switches the zoom bar back to automatic fitting.
	public final void applyZoom(double mode) {
		if (drawer != null) {
			int prevFactor = drawer.getZoomFactor();
			drawer.setZoom(mode);
			if (mode == -1) {
				drawer.setCustomZoom(false);
				if (noteHandler != null) {
					if (noteHandler.isFitWidth()) {
						drawer.setFitWidth(true);
					} else {
						drawer.setFitWidth(false);
					}
				}
				resetLayout2();
			} else if (prevFactor != drawer.getZoomFactor()) {
				resetLayout2();
			}
		}
	}

	public final void resetDrawer() {
		if (drawer != null) {
			drawer.reset();
		}
	}

	public final void setDrawerLabel(String label, boolean compoundMode) {
		if (drawer != null) {
			drawer.setLabel(label, compoundMode);
		}
	}

	public final void refreshNotes() {
		if (noteHandler != null) {
			noteHandler.refresh();
		}
	}

	/**
	 * The dragging flag selects the note view; otherwise the engine is searched. Returns null when
	 * the chosen component is absent.
	 */
	public final Vector lookupItems(String text, boolean dragging) {
		if (!dragging) {
			if (engine != null) {
				return engine.findItems(text);
			}
		} else {
			if (noteHandler != null) {
				return noteHandler.findItems(text);
			}
		}
		return null;
	}

	public final void resetNotes() {
		if (noteHandler != null) {
			noteHandler.reset();
		}
	}

	public void setNoteAt(String i, int j) {
		try {
			noteHandler.setNoteAt(i, j);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setNoteText(String i) {
		try {
			noteHandler.setNoteText(i);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void setNotes(String[] ds) {
		if (noteHandler != null) {
			noteHandler.setNotes(ds);
		}
	}

	public final String[] getNoteList() {
		try {
			return noteHandler.getNoteList();
		} catch (Exception ex) {
		}
		return null;
	}

	public final String[] getNoteSet() {
		try {
			return noteHandler.getNoteSet();
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Returns 1 on any failure, including a missing note view.
	 */
	public final int getNoteMode() {
		try {
			return noteHandler.getNoteMode();
		} catch (Exception ex) {
		}
		return 1;
	}

	public final void setNoteLevel(int note) {
		try {
			noteHandler.setNoteLevel(note);
		} catch (Exception ex) {
		}
	}

	public final Color[] getColors() {
		return engine.getColors();
	}

	public final String[] getSchemeNames() {
		return noteHandler.getSchemeNames();
	}

	public final Color[] getSchemeColors() {
		return noteHandler.getSchemeColors();
	}

	public final String[] getSchemeLabels() {
		return noteHandler.getSchemeLabels();
	}

	public final Color[] getSchemeValues() {
		return noteHandler.getSchemeValues();
	}

	public final void setPageStyleFlag(boolean mode) {
		if (engine != null) {
			engine.setPageStyle(mode);
		}
		if (noteHandler != null) {
			noteHandler.setPageStyle(mode);
		}
	}

	public final void setMenuFlag(boolean enable) {
		if (engine != null) {
			engine.setMenuEnabled(enable);
		}
	}

	public final boolean isAnnotationsEnabled() {
		if (engine != null) {
			return engine.isAnnotationsEnabled();
		}
		return false;
	}

	public final void setVisible(boolean on) {
		super.setVisible(on);
	}

	/**
	 * Modes 5 and 6 read the level from the note view, and all other modes read it from the
	 * engine. The AppUtil default is returned when that component is absent.
	 */
	public final int getLevelA() {
		if (viewMode != 6 && viewMode != 5) {
			if (engine != null) {
				return engine.getLevelA();
			}
		} else {
			if (noteHandler != null) {
				return noteHandler.getLevelA();
			}
		}
		return AppUtil.defaultLevelA;
	}

	public final int getLevelB() {
		if (viewMode != 6 && viewMode != 5) {
			if (engine != null) {
				return engine.getLevelB();
			}
		} else {
			if (noteHandler != null) {
				return noteHandler.getLevelB();
			}
		}
		return AppUtil.defaultLevelB;
	}

	public final int getLevelC() {
		if (viewMode != 6 && viewMode != 5) {
			if (engine != null) {
				return engine.getLevelC();
			}
		} else {
			if (noteHandler != null) {
				return noteHandler.getLevelC();
			}
		}
		return AppUtil.defaultLevelC;
	}

	/**
	 * The setters update both views regardless of mode, so the two stay in step across mode
	 * changes.
	 */
	public final void setLevelA(int levelA) {
		if (noteHandler != null) {
			noteHandler.setLevelA(levelA);
		}
		if (engine != null) {
			engine.setLevelA(levelA);
		}
	}

	public final void setLevelB(int levelB) {
		if (noteHandler != null) {
			noteHandler.setLevelB(levelB);
		}
		if (engine != null) {
			engine.setLevelB(levelB);
		}
	}

	public final void setLevelC(int levelC) {
		if (noteHandler != null) {
			noteHandler.setLevelC(levelC);
		}
		if (engine != null) {
			engine.setLevelC(levelC);
		}
	}

	public final void setPageRegion(int a, int b, int c) {
		if (noteHandler != null) {
			noteHandler.setPageRegion(a, b, c);
		}
		if (engine != null) {
			engine.setPageRegion(a, b, c);
		}
	}

	public final void setAutoLayout(boolean mode) {
		try {
			if (noteHandler != null) {
				noteHandler.setAutoLayout(mode);
			}
			if (engine != null) {
				engine.setAutoLayout(mode);
			}
		} catch (Exception ex) {
		}
	}

	public final void setImageList(ImageFormat[] images, int rotation) {
		if (noteHandler != null) {
			noteHandler.setImages(images, rotation);
		}
		if (engine != null) {
			engine.setImages(images, rotation);
		}
	}

	public final void refreshBoth() {
		if (noteHandler != null) {
			noteHandler.refreshImages();
		}
		if (engine != null) {
			engine.refresh();
		}
	}

	/**
	 * The note view is used only when there is no engine.
	 */
	public final ImageFormat[] getImages() {
		if (engine != null) {
			return engine.getImages();
		}
		return noteHandler.getImages();
	}

	public final void closeEngine() {
		if (engine != null) {
			engine.close();
		}
	}

	public void setSheetFlag(boolean compatMode) {
		if (engine != null) {
			engine.setSheetMode(compatMode);
		}
	}

	public final boolean hasSurface() {
		if (engine != null) {
			return engine.hasSurface();
		}
		return false;
	}

	public final int getViewMode() {
		return viewMode;
	}

	/**
	 * This returns the live rectangle, so changes made by the caller affect this panel.
	 */
	public final Rectangle getClipRect() {
		return clipRect;
	}

	private final boolean canUseFeature() {
		// Requires both feature flag 7 and environment support.
		return FeatureFlags.isEnabled(7) && Environment.isSupported();
	}

	// Moves engine, note view and toolbar to the given page; optionally notifies listeners.
	public final void changePage(int pageIndex, boolean activatePage, boolean addListeners) {
		try {
			boolean changePage = canUseFeature() || AppUtil.isActive();
			if (changePage) {
				if (((context.hasFlag(22) && noteHandler != null))) {
					// When this branch runs, the normalized index is also the one sent to
					// listeners below.
					pageIndex = AppUtil.normalizePage(pageIndex, context);
					// Repaint is turned off on both views so the page change draws once; the
					// finally block turns it back on even if setCurrentPage or showPage throws.
					engine.setRepaintEnabled(false);
					noteHandler.setRepaintEnabled(false);
					try {
						engine.setCurrentPage(pageIndex);
						noteHandler.showPage(pageIndex);
						if (decorator != null) {
							decorator.showPage(pageIndex);
						}
					} finally {
						engine.setRepaintEnabled(true);
						noteHandler.setRepaintEnabled(true);
					}
					// Generation restarts here only for an active panel and only when the caller
					// did not ask for listeners.
					if (!addListeners && active) {
						startGeneration();
					}
				}
				if (activatePage) {
					if (engine.hasEventListeners()) {
						PageEvent e = new PageEvent(this, 49, 27, pageIndex);
						engine.fireEvent(e);
					}
				}
			}
		} catch (Exception ex) {
			// Errors are logged and not rethrown, so the caller cannot tell that the page change
			// failed.
			AppUtil.logError(ex);
		}
	}

	/**
	 * Falls back to the context's count when there is no note view or when the note view throws.
	 */
	public final int getPageCountValue() {
		try {
			if (noteHandler != null) {
				return noteHandler.getPageCount();
			}
		} catch (Exception ex) {
		}
		return context.getPageCount();
	}

	public final void setDirectFlag(boolean value) {
		try {
			// The flag is stored before the views are updated, so it is kept even if one of them
			// throws.
			this.autoRefresh2 = value;
			if (engine != null) {
				engine.setDirectMode(value);
			}
			if (noteHandler != null) {
				noteHandler.setDirectMode(value);
			}
		} catch (Exception ex) {
		}
	}

	public final void applyView(int copyMode) {
		applyViewMode(copyMode, false, true);
	}

	// Switches the display mode (0 = engine only, 1-4 = engine with notes, 5-6 = notes only)
	// and shows or hides the engine, note view and bars to match.
	public final void applyViewMode(int copyMode, boolean compatMode, boolean applyPos) {
		// A closing panel renders the preview of a non-zero mode at once, unless closing2 is set.
		if (!closing2) {
			if (closing) {
				if (copyMode != 0) {
					renderDeferred(copyMode);
				}
			}
		}
		// A change in the note view's disposed state since the last call forces a full rebuild
		// even when the mode is unchanged.
		if (noteHandler != null) {
			if (disposed != noteHandler.isDisposed()) {
				compatMode = true;
			}
			disposed = noteHandler.isDisposed();
		}
		// Nothing is rebuilt when the mode is the same, no load is pending and no rebuild is
		// forced; the mode event at the end can still fire.
		if (this.viewMode != copyMode || loadPending || compatMode) {
			try {
				boolean initView = false;
				// Leaving a notes-only mode (5 or 6) means the engine must take its page state and
				// images from the note view further down.
				if (this.viewMode == 5 || this.viewMode == 6) {
					initView = true;
				}
				autoFit = true;
				// The outgoing mode saves its view state before the switch: the note view unless
				// the old mode was 0 or the panel is dirty, and the engine unless the old mode was
				// 5 or 6.
				if (this.viewMode != 0) {
					if (!dirty) {
						noteHandler.saveViewState();
					}
				}
				if (this.viewMode != 5 && this.viewMode != 6) {
					engine.saveViewState();
				}
				// A queued render job is used once: its page becomes current and the engine is
				// restored from the note view.
				if (pendingEvent != null) {
					currentPage = pendingEvent.getPage();
					pendingResize = false;
					initView = true;
					pendingEvent = null;
				}
				this.viewMode = copyMode;
				engine.setBusy(false);
				if (AppUtil.hasOption(jobName)) {
					noteHandler.setVisible(false);
				}
				noteHandler.resetView();
				engine.resetView();
				if (this.viewMode != 0) {
					noteHandler.prepareViewMode(copyMode);
				}
				noteHandler.updateLayout();
				engine.updateLayout();
				if (context.hasZoomBar()) {
					switch (this.viewMode) {
						case 0:
							drawer.setVisible(false);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							drawer.setVisible(true);
							drawer.setZoomEnabled(true);
							break;
						case 6:
							drawer.setVisible(false);
							drawer.setZoomEnabled(false);
							break;
						default:
							break;
					}
				} else {
					drawer.setVisible(false);
				}
				layoutDefault();
				flushPending();
				switch (this.viewMode) {
					case 0:
						dirty = false;
						engine.setEditable(true);
						engine.showDocument();
						noteHandler.setVisible(false);
						noteHandler.clear();
						engine.setPrintMode(false);
						noteHandler.setViewMode(this.viewMode);
						engine.setViewMode(this.viewMode);
						if (initView) {
							engine.restoreState(noteHandler.getPageState(), engine.getDisplayState());
							engine.setImages(noteHandler.getImages(), -1);
						}
						if (!engine.isVisible()) {
							engine.setVisible(true);
						}
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						engine.setBusy(false);
						engine.setEditable(false);
						engine.showDocument();
						noteHandler.setViewMode(this.viewMode);
						engine.setViewMode(this.viewMode);
						if (initView) {
							engine.restoreState(noteHandler.getPageState(), engine.getDisplayState());
							engine.setImages(noteHandler.getImages(), -1);
						}
						if (!engine.isVisible()) {
							engine.setVisible(true);
						}
						// The note view and its bars are shown only when the note view is wider
						// than 16 pixels, so a collapsed pane stays hidden.
						if (noteHandler.getSize().width > 16) {
							noteHandler.setVisible(true);
						}
						if (barVisible) {
							if (noteHandler.getSize().width > 16) {
								decorator.setVisible(true);
							}
						}
						if (jobDone) {
							if (noteHandler.getSize().width > 16) {
								drawer.setVisible(true);
							}
						}
						if (sideBarVisible) {
							if (noteHandler.getSize().width > 16) {
								setSideBarVisible(true);
							}
						}
						break;
					case 5:
					case 6:
						AppUtil.setPreviewActive(false);
						engine.hideDocument();
						engine.setEditable(false);
						collate = true;
						if (engine.isVisible()) {
							engine.setVisible(false);
						}
						noteHandler.setViewMode(this.viewMode);
						engine.setViewMode(this.viewMode);
						setSideBarVisible(false);
						noteHandler.setVisible(true);
						if (barVisible) {
							if (noteHandler.getSize().width > 16) {
								decorator.setVisible(true);
							}
						}
						if (jobDone) {
							if (noteHandler.getSize().width > 16) {
								drawer.setVisible(true);
							}
						}
						break;
				}
				// The page change put off at load (view modes other than 0) is made once the page
				// view shows.
				if (pageChangePending && this.viewMode != 5 && this.viewMode != 6) {
					pageChangePending = false;
					engine.showPage(currentPage, Math.max(pageIndex, 0));
				}
				if (context.hasZoomBar()) {
					setBusyCount(getDisplayedPage());
				}
				flushPending();
				// Generation is not started while a load is running or the application is
				// suspended.
				if (!(loadRunning || AppUtil.isSuspended())) {
					startGeneration();
				}
				// Any exception thrown above is swallowed before this line runs, so loadPending
				// stays set and the next call rebuilds again.
				loadPending = false;
			} catch (Exception ex) {
			} finally {
				// autoFit is true only while the switch runs, and it is cleared even when the
				// switch fails.
				autoFit = false;
			}
		}
		// Listeners are told about the requested mode whether or not a switch took place.
		if (applyPos) {
			if (engine.hasEventListeners()) {
				PageEvent e = new PageEvent(this, 49, 3, copyMode, compatMode);
				engine.fireEvent(e);
			}
		}
	}

	public void setRenderFlag(boolean renderFlag) {
		try {
			// If enabling rendering throws, startFingerprints is not reached.
			engine.setRenderEnabled(renderFlag);
			startFingerprints();
		} catch (Exception ex) {
		}
	}

	public boolean isPrintReady() {
		return engine.isPrintReady();
	}

	public final void resetBoundsA() {
		engine.resetBoundsA();
	}

	public final void resetBoundsB() {
		engine.resetBoundsB();
	}

	public final void prepareCache() {
		engine.prepareCache();
	}

	public final void flushCache() {
		engine.flushCache();
	}

	/**
	 * Delegates with the header flag off.
	 */
	public final void setEnabled(boolean bForce) {
		setEnabledFlags(bForce, false);
	}

	public final void clearAnnotations() {
		try {
			engine.clearAnnotations();
		} catch (Exception ex) {
		}
	}

	public final void setAnnotationAt(int i, int j, long k, boolean include) {
		try {
			engine.setAnnotationAt(i, j, k, include);
		} catch (Exception ex) {
		}
	}

	public final void attachListener() {
		try {
			PanelListener listener = new PanelListener(this, 0);
			noteHandler.addPanelListener(listener);
		} catch (Exception ex) {
		}
	}

	public final void setBusyCount(int mode) {
		try {
			engine.showPage(mode);
		} catch (Exception ex) {
			AppUtil.logError(ex);
		}
	}

	public final void setEnabledFlags(boolean readOnly, boolean header) {
		try {
			// The note view is updated first; if it throws, the engine keeps its previous state.
			noteHandler.setEnabled(readOnly);
			engine.setEnabledState(readOnly, header);
		} catch (Exception ex) {
		}
	}

	// Remote sources are resolved through the loader; otherwise the engine's source name
	// is used, falling back to the document name when it is empty.
	public String resolveDocumentSource() throws Exception {
		if (engine.isRemoteSource() && lastDrawn == 0) {
			// extraArgs2 is indexed from zero while displayed pages count from one, so page 3
			// reads extraArgs2[2]. Any element that is not a String is cast to URL.
			if (extraArgs2[getDisplayedPage() - 1] instanceof String) {
				return docLoader.resolve((String) extraArgs2[getDisplayedPage() - 1], getDocTitle(), context, this);
			} else {
				return docLoader.resolve((URL) extraArgs2[getDisplayedPage() - 1], true, true, getDocTitle(), getTemplateExt(),
						getTemplateName(), true, context, this, engine);
			}
		}
		if (AppUtil.isEmpty(engine.getSourceName())) {
			return docName;
		} else {
			return engine.getSourceName();
		}
	}

	public final boolean isCancelRequested() {
		return cancelRequested;
	}
    private ItemMap listeners;
    private int selectedTile = 0;

    /*
     * Saves the document to the given path, either as a local file or by uploading it to a URL.
     * @return the flags of the saved pages, or null if nothing was saved
     */
    public final boolean[] saveDocument(String filepath, int destCode, boolean[] tileFlags, DocumentPanel notify, boolean asDocument, boolean stripText, boolean resetAttrs, boolean singleOnly, boolean preview, boolean forRip, boolean forSeparation, Properties attrs) throws Exception {
        boolean[] savedFlags = null;
        int pageToSave = -1;

        if (AppUtil.debugThumbs) {
            Log.debug(jobName, "Debugging thumbs saving....");
            preview = true;
        }
        if (!AppUtil.isQuiet()) {
            if (DocumentPanel.useFrame) {
                AppUtil.showNoticeDialog(getMessage(276), getMessage(277), context, null, this, jobName, false);
            } else {
                AppUtil.showNotice(getMessage(276), getMessage(277), this, jobName);
            }
        }
        // When flagged is set nothing is saved and null is returned, but the notice above has
        // already been shown and prepareSave is not run.
        if (flagged) {
            return savedFlags;
        } else {
            prepareSave();
        }
        setupListeners(notify);
        boolean aborted = false;
        String fileExt = null;
        // Saving as a file keeps the target's extension on the temporary file. Saving as a
        // document uses a bare temporary name.
        if (!asDocument) {
            fileExt = AppUtil.getExtension(filepath);
        }
        String previewFile;
        if (fileExt != null) {
            previewFile = documentSource.createTempFile(fileExt);
        } else {
            previewFile = documentSource.createTempName();
        }
        ByteSink out = null; //Output to the local engine
        String sourceFile = resolveDocumentSource();
        // Without a source path nothing is written and null is returned.
        if (sourceFile != null) {
            try {
                String savingStr = getMessage(269) + " " + getMessage(270);
                String imageStr = getMessage(266);
                setPageNumber(0);
                setMessage(savingStr + "...");
                boolean savedLocal = true; //Indicates if save was successful
                boolean needsSave = false;
                boolean singleTile = false;
                int tilesShown = 0;
                // With destCode above 0, tileFlags must be non-null, since it is counted here.
                if (destCode > 0) {
                    singleTile = true;
                    //Count the tiles to be saved
                    for (int k = 0; k < tileFlags.length; k++) {
                        if (tileFlags[k]) {
                            tilesShown++;
                        }
                    }
                }
                boolean printSingle = false;
                if (isTileMode()) {
                    if (singleOnly && tilesShown == 1) {
                        //Remember the one page to save
                        for (int k = 0; k < tileFlags.length; k++) {
                            if (tileFlags[k]) {
                                pageToSave = k + 1;
                            }
                        }
                    }
                    if (FeatureFlags.isEnabled(44) && !isTileMode2()) {
                        // printSingle holds when at most one tile is selected. A single tile is
                        // then re-saved only if the document was modified.
                        printSingle = singleTile && tilesShown <= 1;
                        needsSave = !printSingle || isModified(getDocumentName(), !asDocument, null);
                    }
                } else if (getPageCount() > 1) {
                    if (engine.canSaveAllPages()) {
                        needsSave = singleTile || isModified(getDocumentName(), !asDocument, null);
                    }
                } else {
                    needsSave = isModified(getDocumentName(), !asDocument, null);
                }

                // Each of the following conditions forces an engine save whatever the modification
                // state.
                if (engine.getOptions().saveNative && !isTileMode2()) {
                    needsSave = true;
                }

                if (forSeparation) {
                    //Override saving option
                    needsSave = true;
                }

                String fname = AppUtil.getExtension(filepath);
                if (!AppUtil.isEmpty(fname) && (notify.hasFlag(2) || FeatureFlags.isEnabled(158)) && AppUtil.isNativeFormat(fname)) {
                    needsSave = true;
                }

                if (preview) {
                    needsSave = true;
                }
                if (resetAttrs || notify.hasFlag(1)) {
                    needsSave = true;
                }
                if (needsSave) {
                    savedLocal = false;
                    boolean[] tmpFlags = null;
                    // The engine gets its own copy of the selection, so the caller's tileFlags
                    // array is not passed to it.
                    if (destCode > 0 && tileFlags != null) {
                        tmpFlags = new boolean[tileFlags.length];
                        for (int k = 0; k < tileFlags.length; k++) {
                            tmpFlags[k] = tileFlags[k];
                        }
                    }
                    Dimension previewSize = noteHandler.getPreviewSize();
                    if (preview && noteHandler != null) {
                        savedLocal = false;
                        boolean[] printFlags = new boolean[getPageCount()];
                        int exportPage = 1;
                        String defaultExt = "tif";
                        String exportPrefix = AppUtil.stripExtension(filepath);
                        int baseExtIndex = previewFile.lastIndexOf(".");
                        //Each selected page is written to its own file
                        for (int k = 0; k < printFlags.length; k++) {
                            String baseFile;
                            if (destCode != 1) {
                                // The number counts every page, selected or not, so names follow
                                // page order. With pages 1 and 3 selected and exportPrefix "scan",
                                // the files are scan_1.tif and scan_3.tif.
                                baseFile = exportPrefix + "_" + (exportPage) + "." + defaultExt;
                                exportPage++;
                            } else {
                                // With destCode 1 every selected page is written to the same
                                // filepath, and each one deletes the file written before it.
                                baseFile = filepath;
                            }
                            if (tileFlags != null) {
                                if (k < tileFlags.length) {
                                    printFlags[k] = tileFlags[k];
                                } else {
                                    printFlags[k] = false;
                                }
                            } else {
                                printFlags[k] = true;
                            }
                            if (printFlags[k]) {
                                ByteSink.delete(baseFile, jobName);
                                out = new ByteSink(baseFile, true, false, 0, notify, jobName);
                                savedFlags = engine.save(printFlags, out, getContent(), asDocument, stripText, preview, previewSize.width, previewSize.height, forRip, attrs);
                                out.close(notify);
                                out = null;
                            }
                            printFlags[k] = false;
                        }
                    } else {
                        out = new ByteSink(previewFile, true, false, 0, notify, jobName);
                        savedFlags = engine.save(tmpFlags, out, getContent(), asDocument, stripText, preview, previewSize.width, previewSize.height, forRip, attrs);
                    }

                    // A null result means the save was abandoned, and the temporary output is
                    // deleted below. An empty result asks the user whether to go on with a raw
                    // copy, unless singleOnly is set.
                    if (!preview) {
                        if (savedFlags != null) {
                            if (savedFlags.length > 0) {
                                setMessage(getMessage(272) + ".");
                            } else if (!singleOnly) {
                                String msg2 = getMessage(989) + "\n" + getMessage(998) + "\n" + getMessage(275) + "\n \n";
                                //Pop up dialog alerting condition
                                savedLocal = AppUtil.confirm(Resources.getTitle(), msg2, context, this, jobName);
                            } else {
                                savedLocal = false;
                            }
                        } else {
                            savedLocal = false;
                            aborted = true;
                        }
                    }
                }

                //Copy the source file into the temporary file
                if (savedLocal && !preview) {
                    ByteSink xin = new ByteSink(sourceFile, false, false, 0, notify, jobName);
                    try {
                        long mysize = xin.length();
                        if (xin.isCompressed()) {
                            mysize = xin.getUncompressedLength();
                        }
                        int minNotify = 2048;
                        int maxSendSize = 10240;
                        // Example: a 1,000,000 byte source gives max(2048, 40000) = 40000.
                        int updateEvery = (int) Math.max(minNotify, mysize / 25);
                        long totalSent = 0;
                        long startMillis = 0;
                        // min(updateEvery, 2048) is at most 2048, so sendSize is always 10240.
                        int sendSize = Math.max(Math.min(updateEvery, minNotify), maxSendSize);
                        previewFile = documentSource.createTempName();
                        //Send output to a file
                        out = new ByteSink(previewFile, true, false, 0, false, notify, jobName);
                        byte[] buffer = new byte[sendSize];
                        int len2 = 0;
                        String fsize = AppUtil.formatSize(mysize, jobName);
                        long totalRead = 0;
                        setMessage(savingStr + "...");
                        long stopTime = System.currentTimeMillis();
                        int len = xin.read(buffer, 0, sendSize);
                        long elapsed = System.currentTimeMillis() - stopTime;
                        totalRead += len;
                        while (len > 0 && !aborted) {
                            // Percent read so far. Example: 250,000 of 1,000,000 bytes shows 25.
                            setPageNumber((int) ((100 * totalRead) / mysize));
                            setMessage(savingStr + " " + AppUtil.formatSize(totalRead, jobName) + " " + imageStr + " " + fsize + "...");
                            out.write(buffer, 0, len);
                            stopTime = System.currentTimeMillis();
                            len = xin.read(buffer, 0, sendSize);
                            elapsed = System.currentTimeMillis() - stopTime;
                            totalRead += len;
                            updateProgress();
                        }
                        if (!aborted) {
                            setMessage(getMessage(272) + ".");
                        }
                        Object content = getContent();
                        if (engine != null && content != null) {
                            engine.markSaved(content.toString(), currentPageInfo());
                        }
                        AppUtil.saveCount++;

                        if (printSingle) {
                            // With one tile or none selected, the caller's own tileFlags array is
                            // returned. Otherwise every page is reported as saved.
                            savedFlags = tileFlags;
                        } else {
                            savedFlags = new boolean[getPageCount()];
                            for (int k = 0; k < savedFlags.length; k++) {
                                savedFlags[k] = true;
                            }
                        }
                    } finally {
                        try {
                            xin.close(notify);
                            xin = null;
                        } catch (Exception e2) {
                        }
                    }
                }
                updateProgress();
                setPageNumber(0);
            } catch (Exception e) {
                lookupText(31, "SaveDocument Failed(1)", false);
                AppUtil.handleError(e, "SaveDocument", this, 5, this, jobName);
                throw e; //Pass to caller
            } finally {
                try {
                    if (out != null) {
                        out.close(notify);
                        out = null;
                    }
                    if (aborted) {
                        //Delete previewFile as it was potentially truncated
                        ByteSink.delete(previewFile, jobName);
                    } else {
                        String fileName = filepath;
                        if (!preview) {
                            if (asDocument) {
                                Environment.showStatus(getMessage(1100) + "...");
                                // pageToSave is 1-based and set only when singleOnly is given and
                                // exactly one tile is selected. Example: "save.jsp?id=3" with page
                                // 2 becomes "save.jsp?id=3&page=2".
                                if (pageToSave != -1) {
                                    if (fileName.indexOf("?") == -1) {
                                        fileName += "?" + "page=" + pageToSave;
                                    } else {
                                        fileName += "&" + "page=" + pageToSave;
                                    }
                                }
                                boolean ok = saveToUrl(fileName, notify.getOutputFormat(), this, previewFile);
                                if (!ok) {
                                    setMessage(getMessage(1101));
                                    // Throwing from this finally block replaces any exception
                                    // already on its way out of the try block.
                                    throw new jiServerException(getMessage(1101));
                                }
                            } else {
                                FilePermissions.apply(previewFile, jobName);
                                String forceExt = notify.getForcedExtension();
                                if (forceExt != null) {
                                    //Strip off extension from saveto name and attach new one
                                    int ext = fileName.indexOf(".");
                                    if (ext > 0) {
                                        fileName = fileName.substring(0, ext + 1) + forceExt;
                                    } else {
                                        fileName = fileName + "." + forceExt;
                                    }
                                }
                                //Close the target first if the engine still has it open
                                boolean removeOriginal = false;
                                try {
                                    removeOriginal = engine.isOpen(fileName);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (removeOriginal) {
                                    engine.closeFile();
                                }
                                //Delete the target in case we are stepping on it
                                try {
                                    ByteSink.delete(fileName, jobName);
                                } catch (Exception e) {
                                }
                                ByteSink.copy(previewFile, fileName, jobName, true);
                                FilePermissions.apply(fileName, jobName);
                                engine.releaseFiles();
                            }
                        } else {
                            FilePermissions.apply(previewFile, jobName);
                        }
                        if (savedFlags == null) {
                            lookupText(31, "SaveDocument Failed(2)", false);
                        } else {
                            lookupText(42, "SaveDocument Complete", false);
                        }
                    }
                } catch (Exception e2) {
                    lookupText(31, "SaveDocument Failed(2)", false);
                    throw e2;
                } finally {
                    try {
                        // The temporary file is always removed, whether it was copied, uploaded or
                        // abandoned.
                        ByteSink.delete(previewFile, jobName);
                    } catch (Exception e3) {
                    }
                    try {
                        engine.releaseFiles();
                    } catch (Exception e5) {
                    }
                }
                // Reached only when the upload or copy steps above finish without throwing.
                finishSave();
            }
        }
        return savedFlags;
    }

    /**
     * Failures while applying the colour are ignored, so a background change never throws.
     */
    public final void setBackground(Color c) {
        try {
            super.setBackground(c);
            Environment.applyBackground(this, c);
            repaint();
        } catch (Exception e) {
        }
    }

	//Sends a local file to a URL; sendTo 0 uses GET, 2 posts to a servlet, any other value uses POST
	private boolean saveToUrl(String urlStr, int sendTo, ProgressListener prog, String inFile) throws Exception {
		boolean status = true;
		HttpUpload myConn = null;
		boolean isServlet = false;
		String xml = null;
		int port = 0;
		ByteSink inFile2 = null;
		int len;

		try {
			try {
				inFile2 = new ByteSink(inFile, false, false, 0, context, jobName);
				// The length is also passed to the upload connection as the content length.
				len = (int) inFile2.length();
			} catch (Exception e) {
				Log.debug(jobName, "Failed to open " + inFile + " for reading");
				status = false;
				return status;
			}

			// A relative urlStr is resolved against the document base. Anything that does not
			// resolve to a URL makes the upload fail.
			Object myObj = AppUtil.resolveUrl(Environment.getDocumentBase(), urlStr, jobName);
			URL fullUrl = null;
			if (myObj instanceof URL) {
				fullUrl = (URL) myObj;
			}

			if (fullUrl == null) {
				Log.debug(jobName, "Failed to validate URL: " + urlStr);
				status = false;
				return status;
			}
			// A GET upload is handed off whole. No response is read here.
			if (sendTo == 0) {
				status = HttpUpload.sendByGet(fullUrl.toString(), inFile, jobName, prog, context, context);
				return status;
			}

			isServlet = (sendTo == 2);
			try {
				myConn = new HttpUpload(fullUrl, jobName, isServlet, len, context, false);
			} catch (Exception e2) {
				Log.debug(jobName, "Failed to make connection to " + fullUrl);
				status = false;
				return status;
			}

			if (AppUtil.isDebug()) {
				if (isServlet) {
					Log.debug(jobName, "Sending image data to servlet " + fullUrl);
				} else {
					Log.debug(jobName, "Sending image using POST " + fullUrl);
				}
			}

			int sent = 0;
			if (AppUtil.isDebug()) {
				Log.debug(jobName, "Sending total of " + len + " bytes...");
			}
			// A failed send marks the upload as failed, but the server reply is still read and
			// logged.
			try {
				if (isServlet) {
					myConn.sendData(prog, inFile2);
				} else {
					myConn.sendPost(prog, inFile2, false);
				}
			} catch (Exception e3) {
				Log.debug(jobName, "Send failed " + e3.getMessage());
				if (prog != null) {
					prog.commandPerformed(new DocumentCommand(this, 1, AppUtil.getString("imageSaveFailed", jobName) + "."));
				}
				status = false;
			}
			if (AppUtil.isDebug()) {
				Log.debug(jobName, "Waiting for reply...");
			}
			xml = myConn.readResponse();

			String errorMsg = HttpUpload.extractError(xml);
			// Warnings reported by the server do not count as errors.
			boolean isError = !errorMsg.equals("") && !(errorMsg != null && HttpUpload.isWarning(errorMsg));
			if (!isError) {
				try {
					// At most 1024 characters of body are read. On failure, header field 0 is put
					// into the thrown message.
					xml = myConn.readBody(1024);
				} catch (IOException e4) {
					String headerField = myConn.getConnection().getHeaderField(0);
					if (headerField != null) {
						throw new IOException("Error saving annotations, server returned: " + headerField);
					}
					throw new IOException("Error saving annotations");
				}
				if (xml != null) {
					//An HTML page is taken as a successful reply
					if (xml.toLowerCase().indexOf("doctype html") >= 0) {
						xml = "<ok>";
					}

					errorMsg = HttpUpload.extractError(xml);
					isError = (!errorMsg.equals("") && !HttpUpload.isWarning(errorMsg));
				}
			}
			// status is only ever set false here, never back to true, so an earlier send failure
			// still stands.
			if (isError) {
				status = false;
				String errStr = "";
				Log.debug(jobName, "Annotation Save: Server response: " + errorMsg);
				errStr += getMessage(1197);
				Log.debug(jobName, errStr);
				if (AppUtil.isEmpty(xml)) {
					Log.debug(jobName, "Reply received: <EMPTY>");
				} else {
					Log.debug(jobName, "Reply received (" + xml.length() + " bytes): " + xml);
				}
			} else {
				if (AppUtil.isDebug()) {
					if (isServlet) {
						if (AppUtil.isEmpty(xml)) {
							Log.debug(jobName, "Reply received: <EMPTY>");
						} else {
							Log.debug(jobName, "Reply received (" + xml.length() + " bytes): " + xml);
						}
					}
				}
			}
		} finally {
			// The input file and the connection are closed on every path, including the early
			// returns.
			try {
				if (inFile2 != null) {
					try {
						inFile2.close(context);
					} catch (Exception e4) {
					}
					inFile2 = null;
				}
			} catch (Exception e5) {
				e5.printStackTrace();
			}

			try {
				if (myConn != null) {
					myConn.close();
					myConn = null;
				}
			} catch (Exception e6) {
				e6.printStackTrace();
			}

		}
		return status;
	}

    public final Color getBackground() {
        return super.getBackground();
    }

    /**
     * Forward events to the engine for processing
     */
    public final boolean forwardEvent(EventObject evt) {
        // Returns false when there is no engine, so the event counts as unhandled.
        if (engine != null) {
            return engine.handleEvent(evt);
        }
        return false;
    }

    public final void removeListener(ProgressListener listener) {
        // Removing a listener that was never added does nothing.
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void setRightMouseEmulator(boolean flag) {
        // Without an engine this setting is dropped, not kept for later.
        if (engine != null) {
            engine.setRightMouseEmulator(flag);
        }
    }

    public boolean isRightMouseEmulator() {
        if (engine != null) {
            return engine.isRightMouseEmulator();
        }
        return false;
    }

    public void addToolTipListener(TipListener listener) {
        if (engine != null) {
            engine.addToolTipListener(listener);
        }
    }

    public void removeToolTipListener(TipListener listener) {
        if (engine != null) {
            engine.removeToolTipListener(listener);
        }
    }

    public void addMouseListener(MouseListener listener) {
        // The listener is attached to the engine and to noteHandler, not to this panel itself.
        if (engine != null) {
            engine.addMouseListener(listener);
        }
        if (noteHandler != null) {
            noteHandler.addMouseListener(listener);
        }
    }
	private int status = 0;
	private boolean autoCreatePage = false;
	private boolean pending = false;
	private PageInfo loader = null;
	private boolean arrowAttached = false;

	private boolean refreshEnabled = true;

	public void removeMouseListener(MouseListener listener) {
		if (engine != null) {
			engine.removeMouseListener(listener);
		}
		if (noteHandler != null) {
			noteHandler.removeMouseListener(listener);
		}
	}

	public void addMouseMotionListener(MouseMotionListener listener) {
		if (engine != null) {
			engine.addMouseMotionListener(listener);
		}
		if (noteHandler != null) {
			noteHandler.addMouseMotionListener(listener);
		}
	}

	public void removeMouseMotionListener(MouseMotionListener listener) {
		if (engine != null) {
			engine.removeMouseMotionListener(listener);
		}
		if (noteHandler != null) {
			noteHandler.removeMouseMotionListener(listener);
		}
	}

	/**
	 * False whenever there is no noteHandler.
	 */
	public boolean hasObject(Object obj) {
		if (noteHandler != null) {
			return noteHandler.contains(obj);
		}
		return false;
	}

	/**
	 * The map is created lazily with capacity 2; adding a listener already present does nothing.
	 */
	public final void addListener(ProgressListener listener) {
		if (listeners == null) {
			listeners = new ItemMap("jiDocHandler1", 2);
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void removeListener(ScrollListener list) {
		if (bookmarks != null && bookmarks.contains(list)) {
			bookmarks.remove(list);
		}
	}

	public final void addListener(ScrollListener list) {
		if (bookmarks == null) {
			bookmarks = new ItemMap("jiDocHandler2c", 2);
		}
		if (!bookmarks.contains(list)) {
			bookmarks.add(list);
		}
	}

	public final void removeListener(BorderListener listener) {
		if (dragCursor != null && dragCursor.contains(listener)) {
			dragCursor.remove(listener);
		}
	}

	public final void removeListener(ActionHandler command) {
		if (engine != null) {
			engine.removeActionHandler(command);
		}
	}

	/**
	 * Handlers go straight to the engine; with no engine the call does nothing and the handler is
	 * not kept for later.
	 */
	public final void addListener(ActionHandler command) {
		if (engine != null) {
			engine.addActionHandler(command);
		}
	}

	public final void addListener(BorderListener listener) {
		if (dragCursor == null) {
			dragCursor = new ItemMap("jiDocHandler2", 2);
		}
		if (!dragCursor.contains(listener)) {
			dragCursor.add(listener);
		}
	}

	public final void removeListener(CommandListener list) {
		if (defaultSettings != null && defaultSettings.contains(list)) {
			defaultSettings.remove(list);
		}
	}

	public final void addListener(CommandListener list) {
		if (defaultSettings == null) {
			defaultSettings = new ItemMap("jiDocHandler3", 2);
		}
		if (!defaultSettings.contains(list)) {
			defaultSettings.add(list);
		}
	}

	public void releaseResources() {
		// Teardown runs once: generating2 stays true afterwards, even if a step throws, so later
		// calls only clear context and cancel docLoader.
		if (generating2 == false) {
			try {
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel1");
				}
				// Set before any teardown step, so a call that re-enters from a listener skips the
				// whole block.
				generating2 = true;
				try {
					clearPrintState();
				} catch (Exception e) {
					AppUtil.logException(e);
				}
				unloadDocument();
				if (loader != null) {
					loader.dispose();
					loader = null;
				}
				printer = null;
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel2");
				}
				if (engine != null) {
					if (AppUtil.debug) {
						Log.d(jobName, "Doc-Rel2a");
					}
					engine.releaseResources();
					if (AppUtil.debug) {
						Log.d(jobName, "Doc-Rel2b");
					}
					flushPending();
					remove(engine);
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel3");
				}
				if (noteHandler != null) {
					noteHandler.releaseResources();
					remove(noteHandler);
				}
				if (eventQueue != null) {
					eventQueue.removeClient(this);
					eventQueue.stop();
					eventQueue = null;
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel4");
				}
				try {
					// sharedSource is static, so closing it ends it for every panel; if close
					// throws, the exception is ignored and the field stays set.
					if (sharedSource != null) {
						sharedSource.close();
						sharedSource = null;
					}
				} catch (Exception e) {
				}
				annotationPage = null;
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel51");
				}
				if (listeners != null) {
					listeners.clear();
				}
				if (dragCursor != null) {
					dragCursor.clear();
				}
				if (bookmarks != null) {
					bookmarks.clear();
				}
				if (defaultSettings != null) {
					defaultSettings.clear();
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel6");
				}
				if (engine != null) {
					engine.removeProgressListener((ProgressListener) this);
					engine.detachHandlers();
					engine.removeBorderListener((BorderListener) this);
					engine.removeScrollListener((ScrollListener) this);
					engine.removeActionListener((ActionListener) this);
					remove(engine);
					engine.releaseResources();
					engine = null;
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel7");
				}
				if (noteHandler != null) {
					noteHandler.removeProgressListener((ProgressListener) this);
					noteHandler.removeBorderListener((BorderListener) this);
					noteHandler.removeCommandListener((CommandListener) this);
					noteHandler.removeActionListener((ActionListener) this);
					noteHandler.removeActionHandler((ActionHandler) context);
					noteHandler.removeActionListener((ActionListener) context);
					remove(noteHandler);
					noteHandler.releaseResources();
					noteHandler = null;
				}
				// useGraphics records whether the decorator is a child of this panel, so it is
				// removed only if addDecorator added it.
				if (decorator != null) {
					if (useGraphics) {
						remove(decorator);
						useGraphics = false;
					}
					decorator.removeActionListener((ActionListener) context);
					decorator.releaseResources();
					decorator = null;
				}
				if (drawer != null) {
					if (fitToPage) {
						remove(drawer);
						fitToPage = false;
					}
					drawer.removeListener(context);
					drawer.removeChildHandler((ValueListener) this);
					drawer.releaseResources();
					drawer = null;
				}
				if (ioStream != null) {
					ioStream.close();
					ioStream = null;
				}
				if (arrowButton != null) {
					if (arrowAttached) {
						setArrowVisible(false);
						remove(arrowButton);
						arrowAttached = false;
					}
					arrowButton.removeSplitBar(this);
					arrowButton.releaseResources();
					arrowButton = null;
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel8");
				}
				if (documentStream != null) {
					documentStream.detach(context);
					documentStream = null;
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel9a");
				}
				// Any exception above skips the remaining steps silently.
				super.releaseResources();
			} catch (Exception e) {
			}
		}
		// Runs on every call, including after the one-time teardown.
		context = null;
		try {
			if (docLoader != null) {
				docLoader.cancel();
			}
		} catch (Exception e) {
		}
		if (AppUtil.debug) {
			Log.d(jobName, "Doc-Rel10");
		}
	}

	/**
	 * Adds the decorator at most once; useGraphics is the added marker that releaseResources
	 * checks.
	 */
	private final void addDecorator() {
		if (useGraphics == false && decorator != null) {
			add(decorator);
			useGraphics = true;
		}
	}

	/**
	 * Adds the drawer at most once; fitToPage is its added marker.
	 */
	private final void addDrawer() {
		if (fitToPage == false && drawer != null) {
			add(drawer);
			fitToPage = true;
		}
	}

	private final void addArrow() {
		try {
			if (arrowAttached == false && arrowButton != null) {
				add(arrowButton);
				arrowAttached = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * annotationsChanged holds the last visibility set, so setVisible is called only on a change;
	 * a null arrowButton throws and is ignored.
	 */
	private final void setArrowVisible(boolean vis) {
		try {
			if (annotationsChanged != vis) {
				annotationsChanged = vis;
				arrowButton.setVisible(vis);
			}
		} catch (Exception e) {
		}
	}

	public final void setNoteState(boolean state) {
		try {
			if (noteHandler != null) {
				noteHandler.setNoteState(state);
			}
		} catch (Exception e) {
		}
	}

	public final boolean isNoteActive() {
		try {
			if (noteHandler != null) {
				return noteHandler.isNoteActive();
			}
		} catch (Exception e) {
		}
		return false;
	}

	public final void setAnnotationPage(ItemMap root) {
		try {
			annotationPage = root;
			if (engine != null) {
				engine.setAnnotationPage(root);
			}
			if (noteHandler != null) {
				noteHandler.setAnnotationPage(root);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The preferred size is the same, 30 by 30 unless thumbWidth or thumbHeight change.
	 */
	public final Dimension getMinimumSize() {
		return new Dimension(thumbWidth, thumbHeight);
	}

	public final Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public final void setNoteBorder(boolean state) {
		try {
			if (noteHandler != null) {
				noteHandler.setNoteBorder(state);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * With no noteHandler the call has no effect.
	 */
	public void setNoteSize(Dimension size) {
		try {
			noteHandler.setNoteSize(size);
		} catch (Exception e) {
		}
	}

	/**
	 * Throws if noteHandler is null.
	 */
	public Dimension getNoteSize() {
		return noteHandler.getNoteSize();
	}

	/**
	 * Only a non-negative origin with positive width and height starts work; without
	 * autoCreatePage the pass runs off the calling thread, with it layoutDefault runs here.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		try {
			setEnded(false);
			getBounds();
			super.setBounds(x, y, w, h);
			if (!autoCreatePage) {
				if (x >= 0 && y >= 0 && w > 0 && h > 0) {
					startLoadTask();
				}
			} else if (x >= 0 && y >= 0 && w > 0 && h > 0) {
				setEnded(true);
				layoutDefault();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * With flag 291, one named thread serves all requests and bursts of resizes coalesce into
	 * extra passes; otherwise every call queues its own task.
	 */
	private final void startLoadTask() {
		if (FeatureFlags.isSet(291)) {
			if (reloadTask == null) {
				reloadTask = new PageRunLoop();
				new NamedThread(jobName, reloadTask).start();
			} else {
				reloadTask.requestRun();
			}
		} else {
			Environment.runTask(new Runnable() {
				public void run() {
					beginRun(DocumentPanel2.this);
					setEnded(true);
					startGeneration();
				}
			}, true, jobName);
		}
	}

	public final void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	/**
	 * The reader is created once per panel; prepare runs only while instanceCount is at most 1 and
	 * reader init is enabled, and flag 110 makes flag 69 irrelevant.
	 */
	private final void initDocumentReader(Object data) throws Exception {
		if (documentSource == null) {
			documentSource = DocumentReader.create(data, jobName);
			if (FeatureFlags.isSet(110)) {
				if (instanceCount <= 1 && AppUtil.isReaderInitEnabled()) {
					documentSource.prepare();
				}
			} else if (!FeatureFlags.isSet(69) && instanceCount <= 1 && AppUtil.isReaderInitEnabled()) {
				documentSource.prepare();
			}
		}
	}

	/**
	 * Only when flag 110 is not set; prepare errors, including a null documentSource, are printed
	 * and not thrown.
	 */
	public final void ensureDocumentSource() {
		if (!FeatureFlags.isSet(110)) {
			flushDocumentSource();
		}
	}

	private final void flushDocumentSource() {
		try {
			if (AppUtil.isReaderInitEnabled()) {
				documentSource.prepare();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fails with message 1084 when no page data has been set.
	 */
	private final void requirePageData() throws Exception {
		if (pageData == null) {
			throw new Exception(getMessage(1084));
		}
	}

	public final void setPageImages(IntHolder[] imgs) {
		pageImages = imgs;
	}

	/**
	 * Images set by setPageImages win over the engine's; null when neither exists.
	 */
	public final IntHolder[] fetchPageImages() {
		if (pageImages != null) {
			return pageImages;
		}
		if (engine != null) {
			return engine.getPageImages();
		}
		return null;
	}

	/**
	 * While selected the label carries the generation count, e.g. the message for 1095 followed by
	 * " 3..." when generationCount is 3.
	 */
	private final String buildForwardLabel() {
		if (isSelected()) {
			return getMessage(1095) + " " + generationCount + "...";
		}
		return getMessage(1093);
	}

	private final String buildBackwardLabel() {
		if (isSelected()) {
			return getMessage(1094) + " " + generationCount + "...";
		}
		return getMessage(1092);
	}

	// Placeholder documents (not found / open error) keep their URL unchanged
	private final URL adjustUrl(URL url, int mode) throws Exception {
		try {
			boolean ok = true;
			String urlText = "" + url;
			if (urlText.toLowerCase().indexOf("notfound.tif") >= 0) {
				ok = false;
			} else if (urlText.toLowerCase().indexOf("notfound.txt") >= 0) {
				ok = false;
			} else if (urlText.toLowerCase().indexOf("openerror.tif") >= 0) {
				ok = false;
			} else if (urlText.toLowerCase().indexOf("openerror.txt") >= 0) {
				ok = false;
			}
			if (ok) {
				switch (mode) {
				case 1:
					return new URL("" + url + DocumentPanel.pageUrlSuffix);
				default:
					break;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	private void applyFlagToChildren(boolean flag) {
		if (engine != null) {
			engine.setOption(flag);
		}
		if (noteHandler != null) {
			noteHandler.setOption(flag);
		}
	}

	// Creates the page loader and, when thumbnails are enabled, its thumbnail loader
	private final void createLoaders() {
		if (docLoader == null) {
			docLoader = new UrlLoader(context, jobName);
			docLoader.addListener(this);
		}
		if (context.hasFlag(43) && backgroundLoader == null && docLoader != null) {
			backgroundLoader = docLoader.createChild(context, jobName, "thumbs");
		}
		if (FeatureFlags.isSet(86)) {
			if (docLoader != null) {
				docLoader.setOption(true);
			}
			if (backgroundLoader != null) {
				backgroundLoader.setOption(true);
			}
		}
	}

	/**
	 * With flag 43 this returns backgroundLoader, which stays null until createLoaders has run.
	 */
	private final UrlLoader activeLoader() {
		if (context.hasFlag(43)) {
			return backgroundLoader;
		}
		return docLoader;
	}
    public ByteSink printerSource = null;
    public ByteSink printName = null;
    public Filter printHandler = null;
    public Filter previousRenderer = null;
    public ItemMap itemMap;
    private String previewFile = null;
    private DecodeParams displayInfo = null;

    private ItemMap annotationPage2 = null;
    private int batchSize = 10;
    private boolean searchable = false;
    private boolean closed2 = false;
    private Filter cachedRenderer = null;
    private String customParams = null;

    /**
     * Opens a document into the main view and, depending on viewMode, the preview. gen is the
     * requested page; it is replaced by the page of the docId annotation when one exists, then
     * clamped to 1..getPageCount(). Any exception closes the document and is rethrown, and
     * loadRunning is cleared in every case.
     */
    private final void loadDocument(Object source, int gen, Object[] pw, Object extpw,
                                    Object[] useContent, DocumentPanel context, boolean pwCache, int refUrl, boolean reload) throws Exception {

        previousRenderer = null;
        if (closed) {
            return;
        }

        Annotation localAnnotation = null;
        String containerName = null;
        String docType = "None";
        String fileTime = "";
        String docMime = "Undefined";
        String serverVer = null;
        boolean downloadFailed = false;
        long cryptKey = 0L, cryptMethod = 0L, docLen = 0L;
        clearPageState();
        if (ioLog == null) {
            fileManager = ioLog = new FileManager(jobName);
        }
        try {
            // Wait for a load that is still running
            while (loadRunning) {
                AppUtil.pause(100, 137, jobName);
            }
            // A pending cancellation must finish before a new load may claim loadRunning.
            while (cancelled) {
                AppUtil.pause(100, 138, jobName);
            }
            // Set only after both waits, and cleared only in the finally block at the end of this
            // method.
            loadRunning = true;

            // Throw out previous source
            if (printerSource != null) {
                // The previous source is closed before the load state is reset, so that closing
                // still sees the old document's fields.
                closeDocumentWith(context, false);
            }

            resetLoadState();
            pageChangePending = false;
            this.generationCount = gen;
            lastDrawn = 0;
            customParams = null;
            closed2 = false;
            // Kept in a field because both engine.open and noteHandler.open receive it, including
            // a preview rendered later.
            cancelRequested = pwCache;
            cancelled2 = false;

            // A page list with more than one entry sets the same flag as a server page count.
            // pageFlags gets one slot per entry, and slot 0 later records whether the filter
            // loaded.
            if (pw != null) {
                if (pw.length > 1) {
                    cancelled2 = true;
                }
                pageFlags = new boolean[pw.length];
            }
            boolean preloaded = false;
            // An Image needs no download and gets no ByteSink; docName is a fixed label rather
            // than a file.
            if (source instanceof Image) {
                docName = "Import";
            } else {
                try {
                    // source.toString() throws on a null source; the empty catch keeps debug
                    // logging from aborting the load.
                    if (AppUtil.isDebug() && !AppUtil.isEmpty(source.toString())) {
                        Log.write(jobName, "");
                        Log.write(jobName, "Opening ..." + source);
                        Log.write(jobName, "");
                    }
                } catch (Exception ex) {
                }

                // Metrics are per document and are zeroed so values from the previous load are not
                // reported for this one.
                AppUtil.metrics.elapsed = 0L;
                AppUtil.metrics.cryptKey = 0L;
                AppUtil.metrics.cryptMethod = 0L;
                AppUtil.metrics.cacheRef = 0L;

                // On reload the error-document state of the previous load is kept.
                if (!reload) {
                    setDrawing(false);
                }

                try {
                    // Download document
                    if (source instanceof String) {
                        String testString = (String) source;
                        // The fragment is not part of the download target, e.g. "a.pdf#page=3" is
                        // fetched as "a.pdf".
                        int n = testString.indexOf("#");
                        if (n >= 0) {
                            testString = testString.substring(0, n);
                        }
                        docName = this.docLoader.download(testString, getDocTitle(), context,
                                this);
                    } else {
                        docName = this.docLoader.downloadUrl(adjustUrl((URL) source, refUrl), true, true, getDocTitle(), getLoginName(), getLoginKey(), true, context, this, engine);
                        containerName = this.docLoader.getContainerName();
                    }

                } catch (Exception ex) {
                    // When an error document is already shown, further download failures are
                    // ignored.
                    if (!drawing) {

                        downloadFailed = true;

                        String msg;
                        if (ex instanceof FileNotFoundException) {
                            msg = Environment.notFoundPage();
                        } else {
                            msg = Environment.errorPage();
                        }

                        // Batch mode and forced overwrite surface the original exception without
                        // any error page.
                        if (AppUtil.isBatchMode() || context.isForceOverwrite()) {
                            throw (ex);
                        }

                        // A non-empty configured error page turns every failure into
                        // FileNotFoundException with the original message. The error document is
                        // used only when no page is configured and throwLoadErrors is off.
                        if (!AppUtil.isEmpty(msg)) {
                            throw new FileNotFoundException(ex.getMessage());
                        }
                        if (AppUtil.throwLoadErrors()) {
                            throw (ex);
                        }
                        // Show an error document instead of the requested one, decoded as the
                        // text it is
                        docName = Environment.errorDocument(ex, source, context, jobName);
                        docType = docMime = AppUtil.getFileType(docName);
                        loadError = Environment.describeError(ex, null, context, jobName);
                        // With drawing set, the metadata and HTML steps below are skipped.
                        setDrawing(true);
                    }
                }

                // Read even after a failed download, so these reflect whatever the loader holds.
                cryptKey = this.docLoader.getCryptKey();
                cryptMethod = this.docLoader.getCryptMethod();
                docLen = this.docLoader.getLength();

                if (!drawing) {

                    // Either a preloaded engine or preloaded note pages counts; decode is then
                    // told to treat the load like a reload.
                    if (engine != null && engine.isPreloaded()) {
                        preloaded = true;
                    }

                    if (noteHandler != null && noteHandler.hasPreloadedPages()) {
                        preloaded = true;
                    }

                    fileTime = this.docLoader.getTimestamp();
                    // Outside Pro the custom parameters are only logged, so customMap stays null
                    // and burn, pagecount, separatethumbs and searchable have no effect.
                    if (Environment.isPro()) {
                        customParams = this.docLoader.getCustomParams();
                        serverVer = this.docLoader.getServerVersion();
                    } else {
                        String param2 = this.docLoader.getCustomParams();
                        if (!AppUtil.isEmpty(param2)) {
                            Log.write(jobName, "** HTTP custom paramaters are only available for Pro (" +
                                    param2 + ") **");
                        }
                    }
                    if (!preloaded) {
                        docType = this.docLoader.getMimeType();
                        docMime = this.docLoader.getContentType();
                    } else {
                        // Nothing was downloaded, so take the type from the file name
                        docType = AppUtil.getFileType(docName);
                        docMime = docType;
                    }

                    if (AppUtil.isDebug()) {
                        Log.write(jobName, "File meta : Time = " + fileTime);
                        Log.write(jobName, "File meta : Mime(1) = " + docType);
                        Log.write(jobName, "File meta : Mime(2) = " + docMime);
                        Log.write(jobName, "File meta : Custom = " + customParams);
                        if (!AppUtil.isEmpty(serverVer)) {
                            Log.write(jobName, "File meta : Server Version = " + serverVer);
                        }
                    }
                }
            }

            long encodingDate = 0L;
            // The encoding date has to be read here, before keepOpen is turned off; it is copied
            // into the decode params later under the same flag.
            if (FeatureFlags.isEnabled(86)) {
                encodingDate = this.docLoader.getEncodingDate();
                this.docLoader.setKeepOpen(false);
            }

            // HTML documents are handed on instead of being loaded
            if (docType != null && !downloadFailed && !drawing
                    && (AppUtil.getExtension(docType.toLowerCase()).equals("html")
                            || AppUtil.getExtension(docType.toLowerCase()).equals("htm"))
                    && AppUtil.allowsHtml() && source instanceof URL && FeatureFlags.isEnabled(17)) {
                Environment.showHtml((URL) source, Resources.getPath() + "HTML",
                        context,
                        this,
                        jobName,
                        "DocHShowHTMLError");
                throw new Exception(getMessage(659));
            }

            // A null docName, or a close begun meanwhile, means nothing is decoded; the document is
            // closed instead. An error document is decoded in place of the document.
            if (docName != null && (!drawing || downloadFailed)) {

                if (!(source instanceof Image)) {
                    printerSource = new ByteSink(docName, false, false, 0, context, jobName);
                }

                pageData = source;
                this.extraArgs2 = pw;
                this.extraArg = extpw;
                this.extraArgs = useContent;

                addBookmark(source.toString());

                if (source != null && !context.isDisposed()) {
                    ItemMap customMap = null;
                    DecodeParams localDecodeParams;

                    // Without an engine the load stops here; the finally block still clears
                    // loadRunning.
                    if (engine == null) {
                        return;
                    }

                    // The total and thumb mode are reset before decoding and set again only when
                    // the server declares a page count.
                    engine.setPageTotal(0);
                    engine.setSeparateThumbs(false);

                    if (source instanceof Image) {
                        // The Image branch builds its own FilterChain and leaves outputPage and
                        // outputFilter unchanged.
                        overlayFilter = printHandler = new FilterChain();
                        localDecodeParams = ((FilterChain) printHandler).loadImage((Image) source, source.toString(),
                                this, context);

                        if (localDecodeParams != null) {
                            localDecodeParams.constrained = constrained;
                        }
                    } else {
                        // Must come before decode, which reads pageSize.width and pageSize.height.
                        ensureSizer();

                        if (customParams != null) {
                            customMap = UrlLoader.parseParams(customParams);
                        }

                        localDecodeParams = FilterEffect.decode(source, printerSource, source.toString(), docName, this, false, context, docType, docMime, jobName, false,
                                pageSize.width, pageSize.height,
                                gen, false, viewMode, getSize(), false, FeatureFlags.isEnabled(159), false, getRenderOptions(), customMap, null, false, false,
                                false, reload || preloaded);

                        outputPage = localDecodeParams;
                        if (localDecodeParams != null) {
                            // outputFilter keeps a reference to the filter, which is cleared from
                            // the decode params below.
                            outputFilter = localDecodeParams.filter;
                        }
                        if (localDecodeParams != null) {
                            localDecodeParams.constrained = constrained;
                        }
                        // The filter is moved into printHandler and removed from the params, so
                        // engine.open receives it only through its own argument.
                        overlayFilter = printHandler = localDecodeParams.filter;
                        if (pageFlags != null) {
                            pageFlags[0] = printHandler.isLoaded();
                        }
                        localDecodeParams.filter = null;
                    }

                    localDecodeParams.containerName = containerName;
                    localDecodeParams.fileTime = fileTime;
                    // In batch mode a null docType leaves the decoder's own types in place;
                    // interactively both fields are always overwritten.
                    if (AppUtil.isBatchMode()) {
                        if (docType != null) {
                            localDecodeParams.mimeType = docType;
                            localDecodeParams.contentType = docMime;
                        }
                    } else {
                        localDecodeParams.mimeType = docType;
                        localDecodeParams.contentType = docMime;
                    }
                    localDecodeParams.cryptKey = cryptKey;
                    localDecodeParams.cryptMethod = cryptMethod;
                    localDecodeParams.length = docLen;
                    AppUtil.metrics.cryptKey = localDecodeParams.cryptKey;
                    AppUtil.metrics.cryptMethod = localDecodeParams.cryptMethod;
                    AppUtil.metrics.cacheRef = 0L;

                    // A DirectFilter keeps the source URL and local file the decoder set.
                    if (!(printHandler instanceof DirectFilter)) {
                        localDecodeParams.sourceUrl = source.toString();
                        localDecodeParams.localFile = docName;
                    }
                    if (FeatureFlags.isEnabled(86)) {
                        localDecodeParams.encodingDate = encodingDate;
                    }

                    engine.setPageTotal(0);

                    // Page count precedence: length of the explicit page list, then a positive
                    // server "pagecount", then the decoder's count.
                    if (this.extraArgs2 != null) {
                        currentIndex = this.extraArgs2.length;
                    } else {
                        currentIndex = localDecodeParams.pageCount;

                        if (customMap != null) {

                            // Appends the burn flag with the separator that fits the URL, e.g.
                            // "doc?id=7" becomes "doc?id=7&burn=true" and "doc" becomes
                            // "doc?burn=true".
                            if (UrlLoader.hasParam(jobName, customMap, "burn")) {
                                String fn = localDecodeParams.sourceUrl;
                                if (!AppUtil.isEmpty(fn)) {
                                    if (fn.indexOf('?') > -1) {
                                        fn += "&burn=true";
                                    } else {
                                        fn += "?burn=true";
                                    }
                                    context.setDocumentUrl(fn, false);
                                }
                            }

                            localDecodeParams.metadata = UrlLoader.toMetadata(jobName, customMap);

                            String srcLen = (String) customMap.get("sourcelength");
                            if (!AppUtil.isEmpty(srcLen)) {
                                // An unparsable length becomes 0.
                                localDecodeParams.sourceLength = AppUtil.parseLong(srcLen, 0L);
                            }

                            if (!AppUtil.isEmpty(serverVer)) {
                                localDecodeParams.serverVersion = serverVer;
                            }

                            // The server may report the page count in the custom parameters
                            String loadedString = (String) customMap.get("pagecount");
                            if (!AppUtil.isEmpty(loadedString)) {
                                lastDrawn = AppUtil.parseInt(loadedString, 0);
                                if (lastDrawn > 0) {
                                    currentIndex = lastDrawn;
                                    localDecodeParams.pageCount = currentIndex;
                                    localDecodeParams.declaredPages = lastDrawn;
                                    cancelled2 = true;
                                    engine.setPageTotal(lastDrawn);
                                    // Any non-empty value turns separate thumbs on, including
                                    // "false".
                                    if (!AppUtil.isEmpty((String) customMap.get("separatethumbs"))) {
                                        closed2 = true;
                                    }
                                    engine.setSeparateThumbs(closed2);
                                }
                            }

                            String searchableValue = (String) customMap.get("searchable");
                            if (!AppUtil.isEmpty(searchableValue)) {
                                // An unparsable value becomes false.
                                searchable = AppUtil.parseBoolean(searchableValue, false);
                            }
                        }
                    }

                    engine.setPageImages(pageImages);

                    if (!hasHighlight && pageIndex >= 0) {
                        setInterpolation(pageIndex, true);
                    }

                    engine.open(printerSource, localDecodeParams.sourceUrl, localDecodeParams.sourceUrl, docName,
                            this.extraArgs2, this.extraArgs2,
                            (extpw != null), printHandler, localDecodeParams,
                            itemMap, docLoader, docId, source, cancelRequested);

                    // Failing to read the annotation only loses its page and image options; the
                    // load goes on.
                    try {
                        if (docId != null) {
                            AnnotationSet annotations = currentPageInfo();
                            if (annotations != null) {
                                localAnnotation = annotations.find(docId);
                                if (localAnnotation != null) {
                                    gen = localAnnotation.getPage(-1);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // View mode 0 defers the preview: the arguments are stored for renderDeferred,
                    // and closing marks a preview as owed. This happens only on a fresh load.
                    if (viewMode != 0) {
                        renderPreview(viewMode, docType, gen, source, pw, extpw, useContent,
                                context, pwCache, docMime, localDecodeParams, reload || preloaded);
                    } else {
                        // Keep the arguments so that the preview can be rendered later
                        pendingMime = docType;
                        pendingSource = source;
                        pendingBundle = pw;
                        pendingContent = extpw;
                        history = useContent;
                        pendingFlag = pwCache;
                        pendingName = docMime;

                        if (!reload && !preloaded) {
                            closing = true;
                        }
                    }

                    // Clamped into 1..page count, e.g. gen 15 with 12 pages gives 12, and gen 0 or
                    // a count of 0 gives 1.
                    if (gen > getPageCount()) {
                        currentPage = getPageCount();
                    } else {
                        currentPage = gen;
                    }
                    currentPage = Math.max(currentPage, 1);

                    try {
                        // Painting stays off while the page changes and is turned back on even if
                        // showing the page throws.
                        engine.setPaintEnabled(false);

                        if (viewMode == 0) {
                            engine.showPage(currentPage, pageIndex);
                        } else {
                            // Outside view mode 0 the page is not shown now; the pending flag
                            // records that a page change is still due.
                            pageChangePending = true;
                        }

                        if (noteHandler != null) {
                            noteHandler.setCurrentPage(currentPage);
                        }
                    } finally {
                        engine.setPaintEnabled(true);
                    }

                    try {
                        // Layout stays off while the region and view mode are applied, and is
                        // restored in the finally block.
                        engine.setLayoutEnabled(false);

                        getRegionBounds(engine.getRegion());
                        applyViewMode(viewMode);

                        engine.setReady(true);
                        if (noteHandler != null) {
                            noteHandler.setVisibleState(true);
                        }

                        engine.setActive(true);

                        active = true;
                    } finally {
                        engine.setLayoutEnabled(true);
                    }

                    if (localAnnotation != null) {
                        localAnnotation.getPage(-1);
                        // Stored image options apply only when a preview exists and the annotation
                        // applies to this context. Updating is off during the batch of setters and
                        // restored afterwards.
                        if (viewMode != 0 && localAnnotation.appliesTo(context)) {
                            ImageOptions opts = context.getImageOptions(localAnnotation.getStyleKey());
                            if (opts != null && noteHandler != null) {
                                try {
                                    noteHandler.setUpdating(false);
                                    noteHandler.setVisibleState(opts.visible);
                                    noteHandler.setScale(opts.scale);
                                    noteHandler.setRotation(opts.rotation);
                                    noteHandler.setBrightness(opts.brightness);
                                    noteHandler.setContrast(opts.contrast);
                                    noteHandler.setGamma(opts.gamma);
                                } finally {
                                    noteHandler.setUpdating(true);
                                }
                            }
                        }
                    }

                    if (noteHandler != null && noteHandler.getMode() == 1) {
                        noteHandler.layoutSingle();
                    }
                } else {
                    closeDocumentWith(context, false);
                }

            } else {
                closeDocumentWith(context, false);
            }
        } catch (Exception ex) {
            loadError = Environment.describeError(ex, null, context, jobName);
            closeDocumentWith(context, false);
            throw ex;
        } finally {
            loadRunning = false;
        }
    }

    /**
     * Returns null when there is no engine or it fails; decode then gets no render options.
     */
    private final RenderOptions getRenderOptions() {
        try {
            return engine.currentRenderOptions();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs only when a preview was deferred and renderPreview has not set closing2 since. It uses
     * the page displayed now, not the page stored at load time.
     */
    private final void renderDeferred(int viewMode) {
        if (!closing2 && closing) {
            renderPreview(viewMode, pendingMime, getDisplayedPage(), pendingSource, pendingBundle, pendingContent,
                    extraArgs, context, pendingFlag, pendingName, getDocInfo(), false);
        }
    }

    /**
     * Builds the preview in noteHandler. If extpw is null and thumbs are not separate, it
     * re-decodes the main source. Otherwise it downloads a separate source, falling back to the
     * main one when decoding yields nothing. Failures are printed, never thrown.
     */
    private final void renderPreview(int viewMode, String mime, int currentPage, Object source,
                                     Object[] pw, Object extpw, Object[] useContent, DocumentPanel context, boolean pwCache,
                                     String mime2, DecodeParams decodeParams, boolean reload) {

        try {

            if (noteHandler == null) {
                return;
            }
            // Set before any work, so renderDeferred does not retry even when this attempt fails.
            this.closing2 = true;

            Object sourceRef = source;
            DecodeParams noteDocInfo = null;

            // The preview starts from the server page count, with 0 when none was declared.
            noteHandler.setPageCount(lastDrawn);
            noteHandler.setSeparateThumbs(false);

            if (extpw == null && !closed2) {
                // The main view has already read this source, so it is rewound for a second
                // decode.
                printerSource.seek(0L);
                Object target = sourceRef;
                try {
                    ItemMap customMap = null;
                    if (customParams != null) {
                        customMap = UrlLoader.parseParams(customParams);
                    }
                    boolean reopen = false;
                    // A closed source is downloaded again; a failed download substitutes an error
                    // document.
                    if (printerSource == null) {
                        reopen = true;
                    } else if (!printerSource.isOpen()) {
                        reopen = true;
                    }
                    try {
                        if (reopen) {
                            try {
                                if (target instanceof String) {
                                    previewFile = getPreviewLoader().download((String) target, getDocTitle(), context, this);
                                } else {
                                    previewFile = getPreviewLoader().downloadUrl((URL) target, true, true, getDocTitle(), getLoginName(), getLoginKey(), true, context, this, engine);
                                }
                            } catch (Exception ex) {
                                previewFile = Environment.errorDocument(ex, source, context, jobName);
                            }
                            printerSource = new ByteSink(previewFile, false, false, 0, context, jobName);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        noteDocInfo = FilterEffect.decode(target, printerSource, sourceRef.toString(), docName, this, false, context, mime, mime2,
                                jobName, true, pageSize.width, pageSize.height,
                                currentPage, false, this.viewMode, getSize(), false, FeatureFlags.isEnabled(159), false, getRenderOptions(), customMap, null, false, false, false,
                                reload);
                        secondOutputPage = noteDocInfo;
                        if (secondOutputPage != null) {
                            cachedRenderer = secondOutputPage.filter;
                        }
                        if (noteDocInfo != null && decodeParams != null) {
                            noteDocInfo.sourceUrl = decodeParams.sourceUrl;
                            noteDocInfo.localFile = decodeParams.localFile;
                        }
                        if (noteDocInfo != null) {
                            noteDocInfo.constrained = constrained;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A declared server page count overrides whatever the preview decode found.
                    if (lastDrawn > 0) {
                        noteDocInfo.pageCount = lastDrawn;
                        noteHandler.setPageCount(lastDrawn);
                        noteHandler.setSeparateThumbs(closed2);
                        cancelled2 = true;
                    }
                    pageFilter = noteDocInfo.filter;
                    noteHandler.setPageImages(pageImages);
                    noteHandler.open(printerSource, decodeParams.sourceUrl, decodeParams.sourceUrl, docName, this.extraArgs2, this.extraArgs2,
                            extpw != null, pageFilter, noteDocInfo, itemMap, getPreviewLoader(), currentPage, source, cancelRequested);
                } catch (Exception ex) {
                    // Show the error as a text document in the preview
                    try {
                        // Any failure is shown as a plain-text preview built from the error
                        // message.
                        String message = Environment.describeError(ex, sourceRef, this, jobName);
                        if (target != null) {
                            ByteSink errorSink = new ByteSink(context, jobName);
                            errorSink.write(message.getBytes("UTF-8"));
                            DecodeParams errorInfo = FilterEffect.decode(message, errorSink, message, message, this, false, context, "txt", "txt",
                                    jobName, true, pageSize.width, pageSize.height,
                                    currentPage, false, this.viewMode, getSize(), false, FeatureFlags.isEnabled(159), false, getRenderOptions(), null, null, false,
                                    false, false, reload);
                            secondOutputPage = errorInfo;
                            if (secondOutputPage != null) {
                                cachedRenderer = secondOutputPage.filter;
                            }
                            if (errorInfo != null && decodeParams != null) {
                                errorInfo.sourceUrl = decodeParams.sourceUrl;
                                errorInfo.localFile = decodeParams.localFile;
                            }
                            if (errorInfo != null && decodeParams != null) {
                                errorInfo.sourceUrl = decodeParams.sourceUrl;
                                errorInfo.localFile = decodeParams.localFile;
                            }
                            if (errorInfo != null) {
                                errorInfo.constrained = constrained;
                            }
                            pageFilter = errorInfo.filter;
                            noteHandler.setPageImages(pageImages);
                            noteHandler.open(errorSink, decodeParams.sourceUrl, decodeParams.sourceUrl, docName, this.extraArgs2, this.extraArgs2,
                                    extpw != null, pageFilter, errorInfo, itemMap, getPreviewLoader(), currentPage, source, cancelRequested);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                boolean worked = true;

                // With separate thumbs the preview source comes from the engine for the current
                // page. Only view mode 6 passes false.
                if (closed2) {
                    if (viewMode == 6) {
                        extpw = engine.getPageSource(currentPage, false);
                    } else {
                        extpw = engine.getPageSource(currentPage, true);
                    }
                }

                try {
                    String localFile = "" + extpw;

                    if (extpw instanceof String) {
                        previewFile = getPreviewLoader().download((String) extpw, getDocTitle(), context,
                                this);
                    } else {
                        previewFile = getPreviewLoader().downloadUrl((URL) extpw, true, true, getDocTitle(), getLoginName(), getLoginKey(), true, context, this, engine);
                    }
                } catch (Exception ex) {
                    worked = false;
                    previewFile = Environment.errorDocument(ex, source, context, jobName);
                }

                String docType;
                String docMime;
                // On a failed download the type is taken from the error document's file name, and
                // the content type comes from the caller.
                if (worked) {
                    docType = getPreviewLoader().getMimeType();
                    docMime = getPreviewLoader().getContentType();
                } else {
                    docType = AppUtil.getFileType(previewFile);
                    docMime = mime;
                }

                printName = new ByteSink(previewFile, false, false, 0, context, jobName);

                ensureSizer();

                DecodeParams localObject2 = FilterEffect.decode(sourceRef, printName, extpw.toString(), previewFile,
                        this, false, context, docType, docMime, jobName, true, pageSize.width, pageSize.height,
                        currentPage, false, this.viewMode, getSize(), false, FeatureFlags.isEnabled(159), false, getRenderOptions(), null, null, false,
                        false, false, reload);

                secondOutputPage = localObject2;
                if (secondOutputPage != null) {
                    cachedRenderer = secondOutputPage.filter;
                }

                if (localObject2 != null) {
                    localObject2.constrained = constrained;
                }

                if (localObject2 != null && decodeParams != null) {
                    localObject2.sourceUrl = decodeParams.sourceUrl;
                    localObject2.localFile = decodeParams.localFile;
                }

                if (localObject2 != null) {
                    if (lastDrawn > 0) {
                        currentIndex = lastDrawn;
                        localObject2.pageCount = lastDrawn;
                        localObject2.declaredPages = lastDrawn;
                        cancelled2 = true;
                        noteHandler.setPageCount(lastDrawn);
                        noteHandler.setSeparateThumbs(closed2);
                    } else if (useContent != null) {
                        currentIndex = Math.min(currentIndex, useContent.length);
                    } else {
                        currentIndex = Math.min(currentIndex, localObject2.pageCount);
                    }
                    // The filter is moved out of the params and passed to open as its own
                    // argument.
                    Filter pageHolder = localObject2.filter;
                    localObject2.filter = null;

                    // The preview reports the main document's types, not the types of the file it
                    // decoded.
                    localObject2.mimeType = mime;
                    localObject2.contentType = mime2;

                    noteHandler.setPageImages(pageImages);
                    noteHandler.open(printName, decodeParams.sourceUrl, decodeParams.sourceUrl, previewFile, useContent, this.extraArgs2,
                            true, pageHolder, localObject2, itemMap,
                            getPreviewLoader(), currentPage, source, cancelRequested);
                } else {
                    noteHandler.setPageImages(pageImages);
                    noteHandler.open(printerSource, decodeParams.sourceUrl, decodeParams.sourceUrl, docName, this.extraArgs2, this.extraArgs2,
                            false, printHandler, decodeParams, itemMap,
                            getPreviewLoader(), currentPage, source, cancelRequested);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns -1 in view modes 5 and 6, without an engine, or when the engine throws.
     */
    public final long getLoadTime() {
        try {
            if (viewMode != 6 && viewMode != 5 && engine != null) {
                return engine.getLoadTime();
            }
            return -1L;
        } catch (Exception ex) {
            return -1L;
        }
    }

    public final int getPageIndex() {
        if (engine != null) {
            return engine.getPageIndex();
        }
        return -1;
    }

    public final void setCurrentPage(int page) {
        if (engine != null) {
            engine.setCurrentPage(page);
        }
    }

    public final int getRotation2() {
        if (engine != null) {
            return engine.getRotation();
        }
        return 0;
    }

    public final boolean isDocumentReady() {
        if (engine != null) {
            return engine.isDocumentReady();
        }
        return false;
    }

    public final void setAnnotationFilter(AnnotationStyle filter) {
        if (engine != null) {
            engine.setAnnotationFilter(filter);
        }
    }

    public final AnnotationStyle getAnnotationFilter() {
        if (engine != null) {
            return engine.getAnnotationFilter();
        }
        return null;
    }

    public final void setThumbnailSize(int value) {
        if (engine != null) {
            engine.setThumbnailSize(value);
        }
    }

    public final int getThumbnailSize() {
        if (engine != null) {
            return engine.getThumbnailSize();
        }
        return 0;
    }

    public final void refreshView3() {
        if (engine != null) {
            engine.refresh();
        }
    }

    public final void clearSelection2() {
        if (engine != null) {
            engine.clearSelection();
        }
    }

   public Object document = null;
   public Filter overlayFilter = null;
   public Filter currentRenderer = null;
   public static ByteSink sharedSink = null;
   public ItemMap docProperties;
   public UrlLoader urlLoader = null;
   private boolean invalid = false;
   private boolean thumbsDone = false;
   private boolean selectPending = false;
   private boolean bookmarkAdded = false;
   private NamedThread generatorThread = null;
   private boolean pageChanged = false;
   private boolean locked = false;
   private String title = null;
   private String pageLabel = null;
   private ItemMap pageProps = null;
   private boolean opened = false;
   private boolean layoutPending = false;
   private boolean disposing = false;
   private boolean repaintEnabled = true;
   private String pageCaption = null;

   public final boolean checkOption(String name, String symbol) {
      if (this.engine != null) {
         return this.engine.checkOption(name, symbol);
      }

      return false;
   }

   public final boolean checkOptionWith(String name, String symbol, String kind, boolean enabled) {
      if (this.engine != null) {
         return this.engine.checkOptionWith(name, symbol, kind, enabled);
      }

      return false;
   }

   public final void setRenderEnabled(boolean enabled) {
      if (this.engine != null) {
         this.engine.setRenderFlag(enabled);
      }
   }

   public final boolean hasEntry(String name) {
      if (this.engine != null) {
         return this.engine.hasEntry(name);
      }

      return false;
   }

   public final boolean checkPair(int cmd1, int cmd2) {
      if (this.engine != null) {
         return this.engine.checkPair(cmd1, cmd2);
      }

      return false;
   }

   /** The stamp menu's form of startAnnotation: type 9 with the stamp's text, font and names. */
   public final boolean drawText(int type, Color color, Color backColor, String stampText, FontSettings fontSettings, int fontSize, int option, String name, String caption, String title, AnnotationStyle style) {
      return startAnnotation(type, color, backColor, stampText, fontSettings, fontSize, option, name, caption, title, style);
   }

   public final void startBurn(jiBurnerListener listener, String landscapeKey, int numImages, int imageIndex) {
      if (this.engine != null) {
         this.engine.startBurn(listener, landscapeKey, numImages, imageIndex);
      }
   }

   public final void clearSelection3() {
      if (this.engine != null) {
         this.engine.clearSelection(false);
      }
   }

   public final void refreshView4() {
      if (this.engine != null) {
         this.engine.refreshView();
      }
   }

   public final void stopThumbnails() {
      try {
         if (this.noteHandler != null) {
            this.noteHandler.stopThumbs();
         }
      } catch (Exception ex) {
      }

   }

   public final void startThumbnails() {
      try {
         if (this.noteHandler != null) {
            this.noteHandler.startThumbs();
         }
      } catch (Exception ex) {
      }

   }

   /**
    * The noteHandler applies the page only when the engine did not report that it handled it. When
    * thumbnails are shown (viewMode not 0), they are laid out again and refreshed afterwards.
    */
   public final void applyPage(AnnotationSet annotations, ItemMap properties, Object state, boolean replace) {
      try {
         boolean done = false;
         if (this.engine != null) {
            done = this.engine.applyPage(annotations, properties, state, replace);
         }

         if (this.noteHandler != null) {
            if (!done) {
               this.noteHandler.applyPage(annotations, properties, state, replace);
            }

            if (this.viewMode != 0) {
               this.engine.setThumbnailBusy(true);
               this.noteHandler.layoutPages();
               this.fpDirty = true;
               this.thumbsDone = true;
               this.engine.refreshEngine();
               this.refreshThumbnails();
            }
         }
      } catch (Exception ex) {
      }

   }

   public final void updateViewState() {
      try {
         if (this.engine != null) {
            this.engine.updateView();
         }
      } catch (Exception ex) {
      }

   }

   public final void updateLayout() {
      try {
         if (this.engine != null) {
            this.engine.layoutEngine();
         }
      } catch (Exception ex) {
      }

   }

   public final void resetThumbnails() {
      try {
         if (this.noteHandler != null) {
            this.noteHandler.resetLayout();
         }
      } catch (Exception ex) {
      }

   }

   public final AnnotationSet currentPageInfo() {
      try {
         return this.engine != null ? this.engine.getMainAnnotationSet() : null;
      } catch (Exception ex) {
         return null;
      }
   }

   public final AnnotationSet thumbnailPage() {
      try {
         return this.noteHandler != null ? this.noteHandler.getActiveAnnotationSet() : null;
      } catch (Exception ex) {
         return null;
      }
   }

   public final AnnotationSet getPageInfo(int index) {
      try {
         return this.engine != null ? this.engine.getAnnotationSetAt(index) : null;
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Two separate try blocks, so a failure while clearing the engine viewport still lets the
    * thumbnail layout refresh.
    */
   public final void refreshAll() {
      try {
         if (this.engine != null) {
            this.engine.clearViewport();
         }
      } catch (Exception ex) {
      }

      try {
         if (this.noteHandler != null) {
            this.noteHandler.refreshLayout();
         }
      } catch (Exception ex) {
      }

   }

   public final Object getDocumentState() {
      try {
         return this.engine != null ? this.engine.getPageObject() : null;
      } catch (Exception ex) {
         return null;
      }
   }

   public final ItemMap getPageProps() {
      try {
         return this.engine != null ? this.engine.getItemMap() : null;
      } catch (Exception ex) {
         return null;
      }
   }

   public final AnnotationSet getCurrentInfo() {
      try {
         return this.engine != null ? this.engine.getSecondaryAnnotationSet() : null;
      } catch (Exception ex) {
         return null;
      }
   }

   public final void invalidateAll() {
      try {
         if (this.engine != null) {
            this.engine.invalidateEngine();
         }

         if (this.noteHandler != null) {
            this.noteHandler.invalidateLayout();
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Registers markedText with the file manager at most once until removeBookmark() runs. A name
    * already known only gains another reference; an unknown name is created first. Null text and a
    * closed panel are ignored.
    */
   private final void addBookmark(String markedText) {
      if (!this.closed) {
         try {
            if (markedText == null || this.bookmarkAdded) {
               return;
            }

            if (this.hasBookmark(markedText)) {
               fileManager.addFile(markedText);
            } else {
               fileManager.createFile(markedText, markedText);
               fileManager.addFile(markedText);
            }

            this.bookmarkAdded = true;
         } catch (Exception ex) {
         }

      }
   }

   public final boolean hasBookmark(String markedText) {
      boolean found = false;

      try {
         if (fileManager.countFile(markedText) > 0) {
            found = true;
         }
      } catch (Exception ex) {
      }

      return found;
   }

   /**
    * Removes one reference and deletes the file only when no references remain. The page is
    * reported again even when the removal failed or nothing was added, and the context's secondary
    * key, if present, is reported too.
    */
   private final void removeBookmark(String markedText) {
      if (!this.closed) {
         try {
            if (markedText != null && this.bookmarkAdded) {
               fileManager.removeFile(markedText);
               if (!this.hasBookmark(markedText)) {
                  fileManager.deleteFile(markedText);
               }

               this.bookmarkAdded = false;
            }
         } catch (Exception ex) {
         }

         this.reportPage(markedText);
         if (this.context.getSecondaryKey() != null) {
            this.reportPage("" + this.context.getSecondaryKey());
         }

      }
   }

   private final void reportPage(String name) {
      try {
         // Blank names, and contexts not allowed by AppUtil, are skipped. Failures are printed and
         // never passed on to the caller.
         if (!AppUtil.isBlank(name) && AppUtil.isAllowedFor(this.context)) {
            AnnotationLoader.load(this.jobName, this.context, name);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Both helpers share one try block, so if the engine call throws, the noteHandler's flag is
    * left unchanged.
    */
   public final void setPaused(boolean state) {
      if (!this.closed) {
         try {
            this.engine.setPausedState(state);
            this.noteHandler.setLayoutFlag(state);
         } catch (Exception ex) {
         }

      }
   }

   public final void setPrinting(boolean state) {
      try {
         this.engine.setPrintingFlag(state);
      } catch (Exception ex) {
      }

   }

   public void setEnded(boolean msg) {
      if (!this.closed) {
         // sheetDone gates generation, fingerprints, page display and thumbnail refresh.
         this.sheetDone = msg;
         this.engine.setEndedFlag(msg);
         if (this.noteHandler != null) {
            this.noteHandler.setLayoutEnd(msg);
         }

      }
   }

   public final boolean isReady2() {
      try {
         if (this.context != null) {
            return this.context.isReady();
         }
      } catch (Exception ex) {
      }

      return false;
   }

   /**
    * Generation needs both sheetDone and autoScroll, and does nothing once the context is ready.
    * In synchronous mode it runs on the calling thread. Otherwise only one generator thread exists
    * at a time: a live task is signalled instead of a second one being started.
    */
   public final void startGeneration() {
      if (this.sheetDone && this.autoScroll) {
         this.getSize();
         if (!this.isReady2()) {
            if (AppUtil.isSynchronous()) {
               this.generatePages();
            } else if (this.printTask == null) {
               if (FeatureFlags.isEnabled(142)) {
                  this.printTask = new CountedPageGenerator();
               } else {
                  this.printTask = new PageGenerateTask();
               }

               this.generatorThread = new NamedThread(this.jobName, this.printTask);
               this.generatorThread.start();
            } else {
               this.printTask.signal();
            }

         }
      }
   }

   public Object getSavedState() {
      return this.engine.getSavedViewState();
   }

   public String[] getPageNames() {
      return this.engine.getPageNames();
   }

   public String getDocumentTitle() {
      return this.engine.getDocumentTitle();
   }

   /**
    * The generating flag turns nested calls into no-ops and is always cleared in finally. viewMode
    * 0 has no thumbnails, so fingerprints are started instead. thumbsDone is false until the
    * engine refresh has run.
    */
   public final void generatePages() {
      if (this.pageData != null && this.sheetDone && !this.generating) {
         try {
            this.generating = true;
            this.thumbsDone = false;
            if (this.viewMode != 0) {
               this.engine.setThumbnailBusy(true);
               this.noteHandler.layoutPages();
               this.fpDirty = true;
               this.engine.refreshEngine();
               this.thumbsDone = true;
               if (AppUtil.isTraceOn()) {
                  Log.debug(this.jobName, "Gen thumbs (0)...");
               }

               this.refreshThumbnails();
            } else {
               if (AppUtil.isTraceOn()) {
                  Log.debug(this.jobName, "Gen fp (0)...");
               }

               this.startFingerprints();
            }
         } catch (Exception ex) {
         } finally {
            this.generating = false;
            if (AppUtil.isTraceOn()) {
               Log.debug(this.jobName, "Gen thumbs/fp done.");
            }

         }
      }
   }

   /**
    * The displayed page is 1-based, so its image state sits at index page - 1. States 0 to 3 map
    * to messages 399 to 402, and any other value leaves the text empty. A non-zero pending count
    * is appended to the text.
    */
   private final void updateStatusText() {
      try {
         int numPages = this.getPageCount();
         if (this.getDisplayedPage() > 0 && numPages > 0) {
            String pgx = "";
            if (AppUtil.getLogLevel() == 1 && this.pageImages != null) {
               switch (this.pageImages[this.getDisplayedPage() - 1].value) {
                  case 0:
                     pgx = this.getMessage(399);
                     break;
                  case 1:
                     pgx = this.getMessage(400);
                     break;
                  case 2:
                     pgx = this.getMessage(401);
                     break;
                  case 3:
                     pgx = this.getMessage(402);
               }
            } else {
               pgx = AppUtil.formatPageLabel(this.getDisplayedPage(), this.getPageCount(), this.jobName);
            }

            if (this.engine.getPendingCount() != 0) {
               pgx = new StringBuffer(String.valueOf(pgx)) + ", " + this.getMessage(304) + " " + this.engine.getPendingCount() + "'";
            }

            this.setMessage(pgx + "...");
         } else {
            this.setMessage("");
         }
      } catch (Exception ex) {
      }

   }

   public void setSecondaryFilter(Filter renderer) {
      this.currentRenderer = renderer;
   }

   /**
    * Compares by identity against the two output pages only. Null never matches.
    */
   public final boolean isOutputPage(DecodeParams page) {
      if (page != null) {
         if (page == this.outputPage) {
            return true;
         }

         if (page == this.secondOutputPage) {
            return true;
         }
      }

      return false;
   }

   /**
    * Each close runs in its own try block, so one failing filter does not keep the others open. A
    * field is cleared only after its close returns.
    */
   private final void closeOutputs() {
      try {
         if (this.outputFilter != null) {
            this.outputFilter.close(this.outputPage, this.context);
            this.outputFilter = null;
         }
      } catch (Exception ex) {
      }

      try {
         if (this.pageFilter != null) {
            this.pageFilter.close(this.secondOutputPage, this.context);
            this.pageFilter = null;
         }
      } catch (Exception ex) {
      }

      try {
         if (this.headerFilter != null) {
            this.headerFilter.close(this.previewImage, this.context);
            this.headerFilter = null;
         }
      } catch (Exception ex) {
      }

   }

   private final void closeFilters() {
      this.closeOutputs();

      // The overlay filter takes precedence over the current renderer. Each image is aborted
      // before it is closed. The current renderer is cleared in both cases. One try block covers
      // everything, so an exception leaves the remaining filters open.
      try {
         if (this.overlayFilter != null) {
            DecodeParams image = this.engine.getPrimaryImage();
            this.overlayFilter.abort(image);
            this.overlayFilter.close(image, this.context);
            DecodeParams thumbImage = this.noteHandler.getThumbImage();
            this.overlayFilter.abort(thumbImage);
            this.overlayFilter.close(thumbImage, this.context);
            this.overlayFilter = null;
         } else if (this.currentRenderer != null) {
            this.currentRenderer.abort(this.engine.getPrimaryImage());
            this.currentRenderer.close(this.engine.getPrimaryImage(), this.context);
            this.currentRenderer.abort(this.noteHandler.getThumbImage());
            this.currentRenderer.close(this.noteHandler.getThumbImage(), this.context);
         }

         this.currentRenderer = null;
         if (this.cachedRenderer != null) {
            this.cachedRenderer.close(this.noteHandler.getThumbImage(), this.context);
            this.cachedRenderer = null;
         }

         if (this.annotFilter != null) {
            this.annotFilter.close(this.cachedImage, this.context);
            this.annotFilter = null;
         }
      } catch (Exception ex) {
      }

   }

   /**
    * An index that is negative or past the end, or a null pageFlags, yields false instead of
    * throwing.
    */
   private final boolean isPageFlagged(int index) {
      return this.pageFlags != null && index >= 0 && index < this.pageFlags.length ? this.pageFlags[index] : false;
   }

   /**
    * Returns one flag per entry of selected. A null selected gives a single-element array holding
    * the default flag. With perPage, entries that are not selected stay false. Example:
    * {true,false,true} gives {flag0,false,flag2}. Without perPage, every entry gets the default
    * flag.
    */
   public boolean[] computeFlags(boolean[] selected, boolean perPage) {
      boolean[] flags;
      if (selected == null) {
         flags = new boolean[1];
         flags[0] = this.getDefaultFlag();
      } else {
         flags = new boolean[selected.length];
         if (perPage) {
            for(int i = 0; i < selected.length; ++i) {
               if (selected[i]) {
                  flags[i] = this.getFlag(i, perPage);
               }
            }
         } else {
            boolean def = this.getDefaultFlag();

            for(int i = 0; i < selected.length; ++i) {
               flags[i] = def;
            }
         }
      }

      return flags;
   }

   public boolean getFlag(int index, boolean perPage) {
      boolean flag = false;
      // With perPage, the result is false whenever engine is null, even if pageFlags holds a value
      // for that index.
      if (perPage) {
         if (this.engine != null) {
            flag = this.isPageFlagged(index);
         }
      } else {
         flag = this.getDefaultFlag();
      }

      return flag;
   }

   /**
    * The default flag is true only while an overlay filter exists and reports itself active.
    */
   public boolean getDefaultFlag() {
      boolean flag = false;
      if (this.overlayFilter != null) {
         flag = this.overlayFilter.isActive();
      }

      return flag;
   }

   public final void setLocked(boolean locked) {
      this.locked = locked;
   }

   /**
    * Returns true as soon as one child of parent matches. ids limits the match to children whose
    * getIndex(-1) is listed, and a null ids accepts every child. In page range mode 0, any type-1
    * child matches. In other modes, a type-1 child must have state 1. A type-0 child must have a
    * non-zero state, a visible kind, and a set flag for its page. Ids are 1-based, so id 3 checks
    * flag index 2.
    */
   public boolean hasMatchingPage(AnnotationSet parent, boolean option, int[] ids) {
      boolean flag = false;
      boolean selected = this.isSelected();
      if (parent != null) {
         AwtHelper iterator = parent.indexIterator();
         if (AppUtil.getPageRangeMode(option) == 0) {
            for(int i = 0; i < parent.size() && !flag; ++i) {
               Annotation child = parent.getAnnotation(iterator.next());
               if (child.getType() == 1) {
                  if (ids == null) {
                     flag = true;
                  } else {
                     int id = child.getIndex(-1);

                     for(int j = 0; j < ids.length; ++j) {
                        if (ids[j] == id) {
                           flag = true;
                        }
                     }
                  }
               }
            }
         } else {
            int mode = AppUtil.getPageRangeMode(option) == 1 ? 1 : 0;

            // The `!flag` condition ends the scan at the first match. Inside the ids loop, a later
            // matching id can still overwrite the result of an earlier one for the same child.
            for(int i = 0; i < parent.size() && !flag; ++i) {
               Annotation child = parent.getAnnotation(iterator.next());
               if (child.getType() == 1) {
                  if (ids == null) {
                     flag = child.getState() == 1;
                  } else {
                     int id = child.getIndex(-1);

                     for(int j = 0; j < ids.length; ++j) {
                        if (ids[j] == id) {
                           flag = child.getState() == 1;
                        }
                     }
                  }
               } else if (child.getType() == 0) {
                  int id = child.getIndex(-1);
                  if (ids == null) {
                     flag = child.getState() != 0 && this.getFlag(id - 1, selected) && WangAnnotationTypes.isVisible(child.getKind());
                  } else {
                     for(int j = 0; j < ids.length; ++j) {
                        if (ids[j] == id && this.getFlag(id - 1, selected)) {
                           flag = child.getState() != 0 && WangAnnotationTypes.isVisible(child.getKind());
                        }
                     }
                  }
               }
            }

            // Fallback when the forward scan found nothing: scan in reverse and accept any child
            // of visible kind. With ids given, the child's page flag must also be set.
            if (!flag) {
               AwtHelper reverse = parent.reverseIterator();

               while(reverse.hasNext() && !flag) {
                  Annotation child = parent.getAnnotationRev(reverse.next());
                  if (WangAnnotationTypes.isVisible(child.getKind())) {
                     if (ids == null) {
                        flag = true;
                        continue;
                     }

                     int id = child.getIndex(-1);

                     for(int j = 0; j < ids.length; ++j) {
                        if (ids[j] == id && this.getFlag(id - 1, selected)) {
                           flag = true;
                        }
                     }
                  }
               }
            }
         }
      }

      return flag;
   }

   /**
    * The map is rebuilt on every call. Image properties are copied last and can replace the
    * standard keys. If imageToFill is null, the map holds only Page, Document and NumPages.
    */
   private final void fillProperties(DecodeParams imageToFill) {
      try {
         this.docProperties = null;
         this.docProperties = new ItemMap("docproperties2");
         this.docProperties.put("Page", "" + this.currentPage);
         this.docProperties.put("Document", this.document);
         this.docProperties.put("NumPages", new Integer(this.getPageCount()));
         this.docProperties.put("Width", new Integer(imageToFill.width));
         this.docProperties.put("Height", new Integer(imageToFill.height));
         this.docProperties.put("ImageType", imageToFill.imageType);
         this.docProperties.put("FileLength", new Long(imageToFill.fileLength));
         if (imageToFill.properties != null && imageToFill.properties.size() > 0) {
            Enumeration keys = imageToFill.properties.keys();

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               this.docProperties.put(key.toString(), imageToFill.properties.get(key));
            }
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Fingerprints start only while rendering is busy. The deferred step checks the remaining
    * conditions.
    */
   private final void startFingerprints() {
      if (!this.locked) {
         if (this.renderingBusy) {
            this.startFingerprintsDeferred();
         }

      }
   }

   private final void startFingerprintsDeferred() {
      if (!this.locked) {
         if (this.renderingBusy && this.sheetDone && this.autoScroll) {
            try {
               // pageChanged stays set until the engine has been moved to currentPage and
               // pageIndex. View modes 5 and 6 do not raise the refresh and pending flags.
               if (this.engine.getCurrentPage() != this.currentPage) {
                  this.pageChanged = true;
               }

               if (this.pageChanged) {
                  this.engine.setPageAndIndex(this.currentPage, this.pageIndex);
                  this.pageChanged = false;
               }

               if (this.viewMode != 5 && this.viewMode != 6) {
                  this.engine.setRefreshFlag(true);
                  this.engine.setPendingFlag(true);
               }
            } catch (Exception ex) {
            }
         }

      }
   }

   private final void showPage(int page, boolean flag) {
      if (this.sheetDone && this.autoScroll && this.renderingBusy) {
         try {
            if (Environment.supportsThumbnails()) {
               this.noteHandler.applyPage(this.currentPageInfo(), this.getPageProps(), this.getDocumentState(), false);
            }

            // When the layout mode equals the requested page value, the layout switches its view
            // directly. Otherwise the page is queued as a one-element request.
            if (this.noteHandler.getLayoutMode() == page) {
               this.noteHandler.setLayoutView(page, flag);
            } else {
               this.showSinglePage(page, flag);
            }
         } catch (Exception ex) {
         }

      }
   }

   private final void refreshPages(Vector pages, boolean flag) {
      if (this.sheetDone && this.autoScroll && this.renderingBusy) {
         try {
            if (Environment.supportsThumbnails()) {
               this.noteHandler.applyPage(this.currentPageInfo(), this.getPageProps(), this.getDocumentState(), false);
            }

            this.queuePages(pages, flag);
         } catch (Exception ex) {
         }

      }
   }

   private final void showSinglePage(int page, boolean flag) {
      if (!this.locked) {
         Vector pages = new Vector();
         pages.addElement(new Integer(page));
         this.queuePages(pages, flag);
      }
   }

   /**
    * Every call starts its own thread. Requests are not merged, and nothing is queued while
    * rendering is idle or the panel is locked.
    */
   private final void queuePages(Vector pages, boolean flag) {
      if (!this.locked) {
         if (this.renderingBusy) {
            try {
               (new NamedThread(this.jobName, new PageRequest(pages, flag))).start();
            } catch (Exception ex) {
            }

         }
      }
   }

   private final void refreshThumbnails() {
      if (!this.locked) {
         if (this.sheetDone && this.autoScroll) {
            try {
               if (this.viewMode != 0) {
                  // A pending selection is applied once and then cleared, before the notes are
                  // refreshed.
                  if (this.selectPending) {
                     this.selectPending = false;
                     this.noteHandler.selectPage(this.currentPage);
                  }

                  this.dirty = true;
                  this.noteHandler.refreshNotes();
               }
            } catch (Exception ex) {
               AppUtil.logError(ex);
            }

         }
      }
   }

   public final void selectThumb(int page) {
      if (this.sheetDone && this.autoScroll) {
         try {
            if (this.viewMode != 0) {
               this.noteHandler.selectPage(page);
            }
         } catch (Exception ex) {
         }

      }
   }

   /**
    * Each command is handled at most once per panel. Marking it first stops a loop when helpers
    * pass the same command back here.
    */
   public final void handleEvent(DocumentCommand e) {
      if (!this.locked) {
         if (!e.isHandledBy(this)) {
            e.markHandledBy(this);
            // Type 14 goes only to the context. Type 4 goes only to the context when feature 7 is
            // on in single-window mode. Otherwise it goes to the thumbnails, then the engine, then
            // the context. All other types reach only the two helpers.
            if (e.getType() == 14) {
               if (this.context != null) {
                  this.context.handleDocEvent(e);
               }
            } else if (e.getType() == 4) {
               if (FeatureFlags.isEnabled(7) && Environment.isSingleWindow()) {
                  if (this.context != null) {
                     this.context.handlePageEvent(e);
                  }

               } else {
                  this.forwardToThumbs(e);
                  this.forwardToEngine(e);
                  if (this.context != null) {
                     this.context.handlePageEvent(e);
                  }

               }
            } else {
               this.forwardToThumbs(e);
               this.forwardToEngine(e);
            }
         }
      }
   }

   private final void forwardToEngine(DocumentCommand e) {
      if (!this.locked) {
         // Commands with target 1 are kept from the engine.
         if (this.engine != null && e.getTarget() != 1) {
            this.engine.handleCommand(e);
         }

      }
   }

   private final void forwardToThumbs(DocumentCommand e) {
      if (!this.locked) {
         // Commands with target 2 are kept from the thumbnails.
         if (this.noteHandler != null && e.getTarget() != 2) {
            this.noteHandler.handleLayoutEvent(e);
         }

      }
   }

   public final void resetThumbState() {
      if (this.noteHandler != null) {
         this.noteHandler.flushLayout();
      }
   }

   public final void onEvent(EventFilter e) {
      Object obj = e.getPayload();
      if (obj instanceof DocumentCommand) {
         this.handleEvent2((DocumentCommand)e.getPayload());
      } else if (obj instanceof EventFlag) {
         // Flag 62 is turned into a page event for the page title instead of being passed to the
         // listeners.
         if (((EventFlag)obj).getId() == 62) {
            this.showPageIndex(this.getCurrentIndex(), true, true);
         } else {
            this.dispatchToListeners((EventFlag)e.getPayload());
         }
      } else if (obj instanceof ScrollEvent) {
         this.dispatchToObservers((ScrollEvent)e.getPayload());
      } else if (obj instanceof RenderJob) {
         this.notifyListeners((RenderJob)e.getPayload());
      }
   }

   /**
    * Forwarded flags are always delivered directly. When the event queue is required, the flag is
    * posted instead, with id 47 marked specially. If no queue exists, the flag is dropped.
    */
   private final void dispatch(EventFlag e) {
      if (e.isForwarded()) {
         this.dispatchToListeners(e);
      } else if (AppUtil.isEventQueueRequired()) {
         boolean flag = false;
         if (e.getId() == 47) {
            flag = true;
         }

         if (this.eventQueue != null) {
            this.eventQueue.post(new EventFilter(this, e, flag));
         }
      } else {
         this.dispatchToListeners(e);
      }

   }

   /**
    * Only one loader thread runs at a time. LayoutWaiter clears the field when it ends. A page
    * shown while it runs is reported at once with event 63, as a waiter of its own would first
    * report it: the running waiter may end without a report, and an open waits for one.
    */
   private final void startLoader() {
      try {
         if (this.loaderThread == null) {
            this.loaderThread = new NamedThread(this.jobName, new LayoutWaiter());
            this.loaderThread.start();
         } else {
            this.dispatch(new EventFlag(this, 63, this.getDisplayedPage()));
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Generator used when feature 142 is off. It runs once per thread. Calling signal() during a
    * pass makes run() repeat generatePages, so a request that arrives mid-pass is not lost.
    */
   class PageGenerateTask implements Runnable, PrintTask {
      boolean dirty = false;

      public void signal() {
         this.dirty = true;
      }

      public void run() {
         try {
            this.dirty = true;
            if (AppUtil.isTraceOn()) {
               Log.debug(DocumentPanel2.this.jobName, "Gen page (0)...");
            }

            // wait until no other page requests are outstanding
            while(DocumentPanel2.pendingRequestCount() > 0) {
               AppUtil.pauseFor(100, 127, DocumentPanel2.this.jobName);
            }

            if (AppUtil.isTraceOn()) {
               Log.debug(DocumentPanel2.this.jobName, "Gen page (1)...");
            }

            DocumentPanel2.drainRequests();

            // The flag is cleared before each pass. A signal() that arrives during generatePages
            // sets it again and forces one more pass.
            while(this.dirty) {
               this.dirty = false;
               DocumentPanel2.this.generatePages();
            }

            if (AppUtil.isTraceOn()) {
               Log.debug(DocumentPanel2.this.jobName, "Gen page done.");
            }
         } catch (Throwable ex) {
            AppUtil.logError(ex);
         } finally {
            // These run even when generation throws, so the next startGeneration() creates a new
            // task and thread instead of signalling a task that has finished.
            DocumentPanel2.this.generatorThread = null;
            DocumentPanel2.this.printTask = null;
            DocumentPanel2.releaseRequests();
         }

      }
    private final DocumentPanel2 panel;

    public PageGenerateTask() {
      panel = DocumentPanel2.this;
      dirty = false;
    }}

   class PageRequest implements Runnable {
      Vector items = null;
      private boolean enabled;

      public PageRequest(Vector items, boolean enabled) {
         this.items = items;
         this.enabled = enabled;
      }

      public final void run() {
         DocumentPanel2.this.noteHandler.queueItems(this.items, this.enabled);
      }
    }

   /**
    * Generator used when feature 142 is on. It lives until the job is cancelled and counts
    * requests instead of using a single flag. The constructor counts the first request, so the
    * first loop runs at once without waiting for a signal.
    */
   class CountedPageGenerator implements Runnable, PrintTask {
      int pending = 0;

      public CountedPageGenerator() {
         synchronized(this) {
            ++this.pending;
         }
      }

      public void signal() {
         synchronized(this) {
            ++this.pending;
            this.notify();
         }
      }

      private synchronized int getPending() {
         return this.pending;
      }

      private synchronized void clearPending() {
         this.pending = 0;
      }

      public void run() {
         while(!AppUtil.isCancelled(DocumentPanel2.this.jobName)) {
            try {
               if (AppUtil.isTraceOn()) {
                  Log.debug(DocumentPanel2.this.jobName, "Gen page (0)...");
               }

               // The count is reset before each pass, so signals that arrive during generatePages
               // start another pass. Example: two signals during one pass give one extra pass, not
               // two.
               while(this.getPending() > 0) {
                  this.clearPending();
                  DocumentPanel2.this.generatePages();
               }

               synchronized(this) {
                  if (this.getPending() <= 0 && !AppUtil.isCancelled(DocumentPanel2.this.jobName)) {
                     // The wait is bounded at 500 ms, so cancellation is noticed within about half
                     // a second even when no signal() arrives.
                     this.wait(500L);
                  }
               }

               if (AppUtil.isTraceOn()) {
                  Log.debug(DocumentPanel2.this.jobName, "Gen page done.");
               }
            } catch (Throwable ex) {
               AppUtil.logError(ex);
            }
         }
      }
    }

   /**
    * Waits for the panel to be given a size, then either finishes the layout or reports the page
    * as ready.
    */
   class LayoutWaiter implements Runnable {
      public void run() {
         try {
            // Event 63 is dispatched before any waiting, carrying the currently displayed page.
            DocumentPanel2.this.dispatch(new EventFlag(this, 63, DocumentPanel2.this.getDisplayedPage()));
            Dimension s = DocumentPanel2.this.getSize();
            if (s.width <= 0) {
               // wait until the panel has been given a size
               while(s.width <= 0 && !DocumentPanel2.this.isLoadAborted() && DocumentPanel2.this.isLoadRequested() && DocumentPanel2.this.pageData != null && !DocumentPanel2.this.isReady2()) {
                  AppUtil.pauseFor(500, 2004, DocumentPanel2.this.jobName);
                  s = DocumentPanel2.this.getSize();
               }
            } else {
               AppUtil.pauseFor(200, 2004, DocumentPanel2.this.jobName);
            }

            // Layout is finished here only if the context is not ready yet. Otherwise the load is
            // marked as no longer pending and event 3 reports the displayed page.
            if (!DocumentPanel2.this.isReady2()) {
               DocumentPanel2.this.finishLayout();
            } else {
               DocumentPanel2.this.setLoadPending(false);
               DocumentPanel2.this.dispatch(new EventFlag(this, 3, DocumentPanel2.this.getDisplayedPage()));
            }
         } catch (Exception ex) {
         } finally {
            // Cleared even on failure, so startLoader() can start a new waiter later.
            DocumentPanel2.this.loaderThread = null;
         }

      }
    private final DocumentPanel2 panel;

    LayoutWaiter() {
      panel = DocumentPanel2.this;
    }}

    private final void refreshLayout() {
        if (AppUtil.useEventQueues()) {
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
        if (AppUtil.useEventQueues()) {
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
                    // routing. If engine is null this throws and the catch swallows it.
                    if (code != this.engine.getCurrentPage()) {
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
                // A job that fails on its way is dropped, and the page shown stays as it was.
            } catch (Exception x) {}
        } else if (event.b() == 10) {
            if (this.context != null) {
                this.context.b(event.a());
            }
        } else if (event.b() == 8) {
            try {
                int code = event.c();
                if (AppUtil.di() == 1) {
                    if (code != this.engine.getCurrentPage()) {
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
        if (AppUtil.useEventQueues()) {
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
                // The panel hears the rendered page too (its canPrint waits for it).
                this.dispatch(ev);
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
                this.dispatch(ev);
            } else if (ev.d() == 15) {
                this.noteHandler.b(this.engine.getRotatedWidth(), this.engine.getPageHeight(), this.engine.ge());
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
        if (AppUtil.useEventQueues()) {
            if (this.eventQueue != null) {
                this.eventQueue.a(new EventFilter(this, cmd, false));
            }
        } else {
            this.handleEvent2(cmd);
        }
    }

    public final void setPageNumber(int value) {
        DocumentCommand cmd = new DocumentCommand(this, 1, "" + value);
        if (AppUtil.useEventQueues()) {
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
                return this.engine.isActive();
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

    // Each resize lays out on a thread of its own (startLoadTask): one pass at a time, so the last
    // pass reads the last size and no earlier pass puts back the bounds of an older one.
    private synchronized void layoutPanels(int mode) {
        try {
            int width = getSize().width;
            int height = getSize().height;
            Dimension panelSize = this.noteHandler.b(width, height, mode);
            // f(true) is paired with f(false) in the outer finally, so it is undone even when
            // layout fails.
            if (this.arrowButton != null) {
                this.arrowButton.setHorizontal(true);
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
            if (AppUtil.isEmbedded(this.jobName) && AppUtil.dp()) {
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

                            Environment.a(this.arrowButton, this.clipRect.x - splitterSize, this.clipRect.y, splitterSize, this.clipRect.height);
                            break;
                        }
                        case 2: {

                            Environment.a(this.arrowButton, this.clipRect.x, this.clipRect.y - splitterSize, this.clipRect.width, splitterSize);
                            break;
                        }
                        case 3: {

                            Environment.a(this.arrowButton, this.clipRect.x + this.clipRect.width, this.clipRect.y, splitterSize, this.clipRect.height);
                            break;
                        }
                        case 4: {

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
                this.arrowButton.setHorizontal(false);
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
            if (this.renderLoop == null) {
                this.renderLoop = new RenderLoop();
                Thread thread = new NamedThread(this.jobName, this.renderLoop);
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
  public boolean aborted2 = false;
  private ItemMap savedSettings;
  private static NamedPrintThread activeTheme = null;
  private static NamedPrintThread defaultTheme = null;
  private int defaultCount = 10;
  private int pendingCount = 0;
  private EventHandler eventHandler = null;
  private boolean extraOption = false;
  private boolean secondaryOption = false;
  private Filter extraFilter = null;
  private boolean statusEnabled = true;
  private boolean messagesEnabled = true;
  private boolean[] pageSelection = null;
  private String pendingText = null;
  private String lastText = null;
  Object primaryObject = null;
  Object secondaryObject = null;
  Object[] primaryObjects = null;
  Object[] secondaryObjects = null;
  boolean previewEnabled = false;

  /**
   * Opens at most once per busy2 cycle. If the handle is not available for this job, available
   * stays false and no later call retries. errorShown holds the result of open.
   */
  public final void loadDocument2() {
    try {
      if (available && !busy2) {
        busy2 = true;
        if (documentHandle == null) {
          documentHandle = new ViewState();
        }
        if (documentHandle.isAvailable(jobName)) {
          errorShown = documentHandle.open(context, jobName, this);
        } else {
          available = false;
        }
      }
    } catch(Exception ex) {}
  }

  /**
   * Acts only after a successful open. The reset lets the next loadDocument2 open a fresh handle.
   */
  public final void unloadDocument() {
    try {
      if (busy2 && errorShown) {
        if (documentHandle != null) {
          documentHandle.close(jobName);
        }
        busy2 = false;
        documentHandle = null;
        errorShown = false;
      }
    } catch(Exception ex) {}
  }

  /**
   * Native printing needs the native library available, the job allowed and the "Print
   * Accelerator" feature on. The library is loaded once and reused. autoFit2 and hasTarget follow
   * whether it loaded, and any exception turns all three off.
   */
  private final void configurePrinter(DocumentPanel argDocument) {
    try {
      gridOn = AppUtil.isNativePrintAvailable() && Environment.isNativePrintAllowed(jobName);
      javaPrintOk = AppUtil.isJavaPrintSupported();

      if (argDocument.hasSelection()) {
        // Diagnostic logging happens only when the document has a selection.
        Log.write(jobName, "pa: " + gridOn);
      }

      if (!AppUtil.isFeatureEnabled("Print Accelerator", jobName)) {
        gridOn = false;
      }

      if (gridOn) {
        if (printer == null) {
          if (loader == null) {
            loader = new PageInfo(jobName);
          }
          printer = (jiPrinti)loader.loadLibrary("ji.util.jiPrintLib", "jiP86l.class", "jiP86.class", 759, "jip86.dll", "jip86.dll", argDocument, this, jobName, false, null);
          if (printer.isLoaded()) {
            if (argDocument.hasSelection()) {
              Log.write(jobName, String.valueOf(System.currentTimeMillis()) + "p86: Load4...");
            }
            printer.setDebug(argDocument.hasSelection());
            printer.setMessages(argDocument.isBorderVisible2());
          }
        }
        if (argDocument.hasSelection()) {
          Log.write(jobName, "p86: " + printer);
        }
        autoFit2 = printer.isLoaded();
        hasTarget = autoFit2;
        if (argDocument.hasSelection()) {
          Log.write(jobName, "Use p86: " + autoFit2);
        }
        if (!autoFit2) {
          gridOn = false;
        }
      } else {
        autoFit2 = false;
        hasTarget = false;
      }
    } catch(Exception ex) {
      ex.printStackTrace();
      gridOn = false;
      autoFit2 = false;
      hasTarget = false;
    }
  }

  public final boolean isPrinting() {
    return closed;
  }

  public final void printPages(boolean allDoc, int numSelected, boolean[] selected, boolean noConfirm) {
    // The selection is copied so that changes the caller makes after the thread starts do not
    // affect the job.
    boolean[] localSelected = null;
    int count = 0;
    if (selected != null) {
      localSelected = new boolean[selected.length];
      for (int i = 0; i < selected.length; i++) {
        localSelected[i] = selected[i];
        // count is only a flag: 1 if any page is selected, or if selected is null, meaning no page
        // list.
        if (localSelected[i]) {
          count = 1;
        }
      }
    } else {
      count = 1;
    }

    // An all-false or empty selection starts no thread and is only logged.
    if (count != 0) {
      (new NamedThread(jobName, new PrintStateTask(allDoc, numSelected, localSelected, false, false, context, noConfirm))).start();
    } else {
      Log.write(jobName, "jiDoc-Print used with numSelected = " + numSelected + " but nothing actually selected???!!!");
    }
  }

  public final void printObject(Object argObject, boolean noConfirm) {
    (new NamedThread(jobName, new PrintStateTask(false, 0, null, true, false, argObject, noConfirm))).start();
  }

  public final void previewObject(Object argObject, boolean noConfirm) {
    (new NamedThread(jobName, new PrintStateTask(false, 0, null, false, true, argObject, noConfirm))).start();
  }

  public final void setHeader(String argHeader) {
    this.header = argHeader;
  }

  public final void setFooter(String argFooter) {
    this.footer = argFooter;
  }

  public final void setAutoRotate(boolean argRotate) { this.autoRotate = argRotate; }

  public final void setHidden(boolean argHidden) {
    this.pendingDialog = argHidden;
  }

  public final void initPrinter(DocumentPanel argPanel) {
    configurePrinter(argPanel);
    if (printer != null) {
      printer.initTopWindow();
    }
  }

  /**
   * Exceptions are ignored, including the case where no engine exists.
   */
  public final void endPrintJob() {
    try {
      engine.finishPrinting();
    } catch(Exception ex) {}
  }

  /**
   * The clipboard is attached only when a document handle opened successfully.
   */
  public final void releaseDocument(DocumentPanel argDocument) {
    loadDocument2();
    if (available && errorShown) {
      engine.attachClipboard(argDocument, documentHandle);
    }
  }

  public final void setShowProgress(boolean argShow) {
    this.showFooter = argShow;
  }

  public final void setShowHeader(boolean argShow) {
    this.showAnnotations = argShow;
  }

  public final void saveDocument() {
    try {
      // Exports only when both flags are on and a handle exists; errors are ignored.
      if (showAnnotations && showFooter && documentHandle != null) {
        engine.exportClipboard(documentHandle);
      }
    } catch(Exception ex) {}
  }

  /**
   * When no handle could be opened, the text still goes to the Java 2 clipboard with CRLF line
   * ends.
   */
  public final void copyToClipboard(DocumentPanel argDocument, String argRing) {
    try {
      loadDocument2();

      if (available) {
        if (errorShown) {
          copyTextTo(argDocument, documentHandle, argRing);
        } else {
          if (Environment.isJava2()) {
            ((ClipboardAccess)AppUtil.createInstance("ji.clip.jiJ2Clipboard")).setClipboardText(toClipboardText(argRing));
          }
        }
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Text from the open document handle comes first. Otherwise the Java 2 clipboard is used, and ""
   * is returned when it is empty or cannot be read.
   */
  public final String pasteFromClipboard(DocumentPanel argDocument) {
    String result = "";

    loadDocument2();
    try {
      if (errorShown) {
        return readDocumentText(argDocument, documentHandle);
      }
      if (Environment.isJava2()) {
        String pasteText = ((ClipboardAccess)AppUtil.createInstance("ji.clip.jiJ2Clipboard")).getClipboardText();
        if (!AppUtil.isEmpty(pasteText)) {
          result = fromClipboardText(pasteText);
        }
      }
    } catch(Exception ex) {}
    return result;
  }

  /**
   * Does nothing while a read holds busy. busy is cleared in finally even when nothing was
   * written.
   */
  public final void copyTextTo(DocumentPanel argDocument, ViewState handle, String argRing) {
    if (!busy) {
      loadDocument2();
      if (available) {
        try {
          if (errorShown) {
            busy = true;
            handle.writeText(toClipboardText(argRing));
          }
        } catch(Exception ex) {
          ex.printStackTrace();
        } finally {
          busy = false;
        }
      }
    }
  }

  // document text uses \n line ends, the clipboard \r\n
  private final String toClipboardText(String argCopyFrom) {
    // Worked example: "a\r\nb\nc" becomes "a\r\nb\r\nc". Stray \r is dropped first so existing
    // CRLFs are not doubled. A literal "<CRLF>" in the text also becomes a line break.
    argCopyFrom = AppUtil.replace(argCopyFrom, "\r", "");
    argCopyFrom = AppUtil.replace(argCopyFrom, "\n", "<CRLF>");
    return AppUtil.replace(argCopyFrom, "<CRLF>", "\r\n");
  }

  /**
   * Only \r\n pairs become \n; a lone \r stays as it is.
   */
  private final String fromClipboardText(String argClipboard) {
    argClipboard = AppUtil.replace(argClipboard, "\r\n", "<CRLF>");
    return AppUtil.replace(argClipboard, "<CRLF>", "\n");
  }

  /**
   * Returns null for good after the first failure. Otherwise waits for any other copy to finish,
   * polling every 100 ms.
   */
  public final String readDocumentText(DocumentPanel argDocument, ViewState handle) {
    String copyFrom = "";
    if (active3) {
      return null;
    }
    while (busy) {
      AppUtil.sleep(100, 1003, jobName);
    }
    try {
      loadDocument2();
      busy = true;
      AppUtil.beginCopy();
      // The handle exports into a temporary clipboard file. The file is read whole, decoded with
      // the platform default charset and then deleted.
      String ringSpec = documentSource.getClipboardFile();
      if (handle.exportTo(ringSpec)) {
        ByteSink tempSink = new ByteSink(ringSpec, false, false, 0, false, argDocument, jobName);
        byte temp[] = new byte[(int)tempSink.length()];
        tempSink.read(temp);
        tempSink.close(argDocument);
        copyFrom = new String(temp);
        ByteSink.delete(ringSpec, jobName);
      }
      copyFrom = fromClipboardText(copyFrom);
    } catch(Exception excp) {
      // no further reads after the first failure
      active3 = true;
      excp.printStackTrace();
      return copyFrom;
    } finally {
      busy = false;
      AppUtil.endCopy(copyFrom);
    }
    return copyFrom;
  }

  /**
   * Reports false when there is no engine or the query fails.
   */
  public boolean isCanUndoPlaceholder() {
    try {
      return engine.canUndo();
    } catch(Exception ex) {
      return false;
    }
  }

  public boolean isCanRedoPlaceholder() {
    try {
      return engine.canRedo();
    } catch(Exception ex) {
      return false;
    }
  }

  /**
   * Falls back to 1 page when no document info exists.
   */
  private final int getPageCountSafe() {
    int count = 1;
    DecodeParams params = getDocInfo();
    if (params != null) {
      count = params.pageCount;
    }
    return count;
  }

  public final void setFitToPage(boolean argOn) {
    antialias = argOn;
  }

  public final void setPrinterName(String argPrinterName) {
    documentName = argPrinterName;
  }

  public final String getTitle() {
    if (AppUtil.isEmpty(documentName)) {
      return String.valueOf(Resources.getProductName()) + " " + getMessage(270);
    }
    return documentName;
  }

  public final String getTitleWithCount(int argNumSelections) {
    String title;
    if (AppUtil.isEmpty(documentName)) {
      title = String.valueOf(Resources.getProductName()) + " " + getMessage(270);
    } else {
      title = documentName;
    }
    // The selection count is appended in parentheses only when it is positive.
    if (argNumSelections > 0) {
      title = String.valueOf(title) + " (" + argNumSelections + " " + getMessage(377) + ")";
    }
    return title;
  }

  /**
   * Does nothing unless previews are enabled and none is open already. lastDrawn is passed on only
   * when positive.
   */
  public final void openPreview() {
    try {
      if (!previewEnabled || (pendingPane != null)) {
        return;
      }

      DecodeParams params = engine.getDecodeParams();
      if (lastDrawn > 0) {
        params.lastDrawn = lastDrawn;
      }

      pendingPane = new Image2(context, this, jobName, printCount, true, true);
      pendingPane.load(documentStream, params.sourceName, params.sourceName, params.sourceType, extraArgs2, extraArgs2, false, overlayFilter, params, currentPage3, docLoader, null, pageData, engine.getLoadOptions());
      pendingPane.setEditable(false);
      if (lastDrawn > 0) {
        pendingPane.setLastDrawn(lastDrawn);
        pendingPane.setClosedFlag(closed2);
      }
      pendingPane.setMultiPage(true);
      engine.setMultiPage(true);
    } catch(Exception excp) {
      excp.printStackTrace();
    }
  }

  public final void closePage(int argPage) {
    try {
      // Only pages the engine holds no file for are released. A page file the engine owns is never
      // deleted here.
      if (previewEnabled && pendingPane != null && engine.getPageFile(argPage) == null) {
        pendingPane.releasePage(argPage, 2);
        pendingPane.setRetainPages(false);

        if ((pendingPane.getPageFile(argPage) != null) && !engine.ownsPageFile(pendingPane.getPageFile(argPage), argPage)) {
          ByteSink.delete(pendingPane.getPageFile(argPage), jobName);
        }
        pendingPane.updatePage(argPage);
      }
    } catch(Exception excp) {
      excp.printStackTrace();
    }
  }

  public final void refreshPreview() {
    try {
      if (pendingPane != null) {
        pendingPane.refresh();
      }
    } catch(Exception excp) {
      excp.printStackTrace();
    }
  }

  /**
   * pendingPane is cleared so that openPreview can create a new preview.
   */
  public final void closePreview() {
    try {
      if (pendingPane != null) {
        pendingPane.closeDocument();
        pendingPane.releaseResources();
        pendingPane = null;
      }
    } catch(Exception excp) {
      excp.printStackTrace();
    }
  }

  /**
   * Runs on the print thread started by printPages, printObject or previewObject. The printer is
   * configured again on every call, so settings changed between prints take effect.
   */
  private final void runPrintJob(boolean numPages, int numSelections, boolean[] allPages, boolean noPrinterDialog, boolean preferDjp, DocumentPanel argDocument) {
    int jobCnt = 1;
    // The part of the page printVisible asked for applies to this print only and is cleared.
    Rectangle printArea = clipBounds;
    clipBounds = new Rectangle(0, 0, 0, 0);
    preparePrint();
    configurePrinter(argDocument);
    boolean useJava = autoFit2;
    int errorCode = 0;
    this.wasCancelled = noPrinterDialog;
    PrintJob pJob = null;
    aborted2 = false;

    if (!autoFit2) {
      useJava = true;
      if (useJava && !useJava) {
        try {
          SecurityManager manager = System.getSecurityManager();
          if (manager != null) {
            manager.checkPrintJobAccess();
            useJava = true;
          } else {
            useJava = true;
          }
        } catch(Exception ex) {}
      }
    }

    if (useJava) {
      try {
        Frame frame = AppUtil.getFrame(this);
        // A missing frame is fatal only without a native printer. The current page is restored
        // before the state is cleared.
        if (frame == null && !autoFit2) {
          if (!hasTarget) {
            AppUtil.showMessage(getMessage(371), getMessage(384), this, 5, null, this, jobName);
          }
          int pageNumber = 1;
          try {
            if (currentImage != null) {
              pageNumber = currentImage.getCurrentPage();
            }
          } catch(Exception ex) {}
          endPrint(pageNumber, false);
          clearPrintState();
        } else {
          this.currentImage = null;
          displayPage = null;
          Properties p = new Properties();
          String title;
          // The title names a selection, the whole document or "page X of Y". Single-page
          // documents always get the plain print title.
          if (countPages(true) > 1) {
            if (numSelections > 0) {
              title = getMessage(379);
            } else if (numPages) {
              title = getMessage(370);
            } else {
              title = getMessage(367) + " " + getDisplayedPage() + getMessage(380) + " " + countPages(true);
            }
          } else {
            title = getMessage(371);
          }
          // Returns before closed is set, so a busy, loading or not-ready engine leaves no print
          // state to clear.
          if (engine != null && (engine.isBusy() || engine.isLoading() || !engine.isReady())) {
            return;
          }
          // From here isPrinting() reports true until the print state is cleared.
          closed = true;
          enabledFlag = false;
          requestFocus();

          if (gridOn && AppUtil.isPrintAllowed(jobName) && AppUtil.isNativePrintAvailable()) {
            try {
              // The multi-page or image warning is shown at most once, until the stored warning
              // flag is reset. Turning fit-to-page off resets that flag.
              if (pendingDialog && AppUtil.isPrintDialogEnabled()) {
                ensureSizer();
                if (antialias && Environment.isTextWarningEnabled()) {
                  if (!ioStream.isWarningShown(false, argDocument) && (getPageCountSafe() > 1 || engine.hasImages(true))) {
                    argDocument.applyColorEnabled(!AppUtil.confirm(getMessage(636), getMessage(637) + "\n" + getMessage(638) + "\n" +
                        getMessage(639) + "\n \n" +
                        getMessage(640) + "\n" + getMessage(641) + "\n" + getMessage(642) + "\n \n" +
                        getMessage(643) + "\n" + getMessage(644) + "\n \n" +
                        getMessage(645) + "\n \n",
                        context, this, jobName));
                    ioStream.setWarningShown(true, argDocument);
                  }
                } else if (ioStream.isWarningShown(false, argDocument)) {
                  ioStream.setWarningShown(false, argDocument);
                }
              }
            } catch(Exception ex) {}

            // Cleared on every native print, so setHidden(true) arms the warning check for just
            // one print.
            pendingDialog = false;

            String printFile = "";
            if (AppUtil.isWorkingDirPrint()) {
              printFile = documentSource.getWorkingDirectory();
            }

            if (argDocument.hasSelection()) {
              Log.write(jobName, "Getting print job");
            }
            try {
              // The document stays locked while the print dialog is open, and the finally block
              // unlocks it even if the dialog throws.
              argDocument.lockDocument();
              // set when the dialog may change the page range of a whole-document print
              boolean checkRange = false;
              int fromPage = getDisplayedPage();
              int toPage = fromPage;
              if (countPages(true) > 1) {
                if (numSelections <= 0) {
                  if (numPages) {
                    fromPage = 1;
                    toPage = countPages(true);
                    // Only a whole-document print with the print dialog enabled checks for a
                    // changed range afterwards; selections and single pages keep their range.
                    checkRange = AppUtil.isPrintDialogEnabled();
                  } else if (allPages != null) {
                    // When no count is given, only the first selected page becomes the range. For
                    // {false, true, true}, fromPage and toPage are both 2.
                    for (int i = 0; i < allPages.length; i++) {
                      if (allPages[i]) {
                        fromPage = i + 1;
                        toPage = i + 1;
                        break;
                      }
                    }
                  }
                }
              } else if (allPages != null) {
                for (int i = 0; i < allPages.length; i++) {
                  if (allPages[i]) {
                    fromPage = i + 1;
                    toPage = i + 1;
                    break;
                  }
                }
              }
              boolean sequential = true;
              // Sequential page order is turned off only when the job locks page order and feature
              // 276 is off.
              if (Environment.isPageOrderLocked(jobName) && !FeatureFlags.isEnabled(276)) {
                sequential = false;
              }

              autoFit2 = printer.getPrintJob(title, 0, 0, sequential, Environment.getPrintFilePrefix(jobName), AppUtil.isPrintDialogEnabled(),
                  printFile, AppUtil.isPrintToFileEnabled() & AppUtil.isFileAccessAllowed(jobName) && !AppUtil.isBlocked(), AppUtil.getDefaultPrinter(),
                  fromPage, toPage, FeatureFlags.isEnabled(77));
              // A whole-document print whose range the dialog changed is turned into an explicit
              // page selection, with numPages cleared, so the runners print only the chosen pages.
              if (checkRange && (printer.getFromPage() != fromPage || printer.getToPage() != toPage)) {
                allPages = new boolean[countPages(true)];
                numPages = false;
                // Worked example: with 10 pages and the dialog returning pages 3 to 5, first is 3
                // and last is 5, so allPages[2..4] become true and numSelections ends as 3. Both
                // ends are capped at the array length.
                int first = Math.min(Math.max(printer.getFromPage(), 0), allPages.length);
                int last = Math.min(Math.min(printer.getToPage(), countPages(true)), allPages.length);
                numSelections = 0;
                for (int i = (first - 1); i < last; i++) {
                  allPages[i] = true;
                  numSelections = numSelections + 1;
                }
              }
            } finally {
              argDocument.unlockDocument();
            }

            // A negative copy count from the native printer is read as a number of jobs; -3 gives
            // jobCnt 3. Zero or a positive count leaves jobCnt at 1.
            if (printer.getCopies() < 0) {
              jobCnt = -printer.getCopies();
            }
            if (argDocument.hasSelection()) {
              Log.write(jobName, "Job: " + autoFit2 + "/" + printer.isLoaded() + "/" + jobCnt);
            }

            requestFocus();

            if (!printer.isLoaded()) {
              clearPrintState();
            }
          }

          // Without a native target, Java 2 without directFlag takes the threaded PrintJobTask
          // route instead of an AWT PrintJob.
          if (!hasTarget) {
            if (Environment.isJava2() && !directFlag) {
              enabledFlag = true;
              cancelled3 = true;
            } else {
              try {
                argDocument.lockDocument();
                pJob = Permissions.getPrintJob(frame, title, p, jobName);
              } finally {
                argDocument.unlockDocument();
              }
            }
          }

          // Reached when no AWT job was created, the threaded route was not chosen and the native
          // job was not obtained: the user is told, and the print state is reset.
          if (pJob == null && !enabledFlag && !autoFit2) {
            if (!hasTarget) {
              AppUtil.showMessage(getMessage(371), getMessage(383), this, 1, null, this, jobName);
            }
            int pageNumber = 1;
            try {
              if (currentImage != null) {
                pageNumber = currentImage.getCurrentPage();
              }
            } catch(Exception ex) {}
            endPrint(pageNumber, false);
            clearPrintState();
          } else {
            boolean deferredRange = false;
            try {
              engine.setPrinting(true);
            } catch(Exception ex) {}
            // With noPrinterDialog the on-screen engine view prints itself; otherwise a detached
            // offscreen copy takes the engine's page, offsets, annotations and settings.
            if (wasCancelled) {
              Environment.setReusePrintView(true);
              currentImage = engine;
              currentImage.setPrintCopy(false);
              currentImage.setJavaPrint(true);
              currentImage.setDetached(false);
            } else {
              Environment.setReusePrintView(false);
              currentImage = new Image2(argDocument, this, jobName, printCount, true, false);
              currentImage.setPrintMode(true);
              currentImage.setOffscreen(true);
              currentImage.updatePage(engine.getPageNumber());
              currentImage.addProgressListener((ProgressListener)this);
              currentImage.setDetached(true);
              currentImage.setOffsets(engine.getOffsetX(), engine.getOffsetY());
              currentImage.setAutoRefresh(isAutoRefresh());
              currentImage.setJavaPrint(!autoFit2);
              currentImage.setDocName(getDocName());
              currentImage.setCollate(isCollate());
              currentImage.setSheetDone(isSheetDone());
              currentImage.setOverlay(hasOverlay());
              currentImage.setAnnotations(engine.getAnnotations());
              if (Environment.isFooterSupported()) {
                currentImage.setFooterText(getFooterText());
              }
              currentImage.setPrintCopy(true);
              engine.linkPrintImage(currentImage);
            }
            currentImage.setReusedView(noPrinterDialog);
            currentImage.setAnnotationPage(annotationPage);
            currentImage.setNoCache(true);
            try {
              currentImage.setDocumentInfo(engine.getDocumentInfo());
            } catch(Exception ex) {}

            if (header != null) {
              currentImage.setHeader(header);
            }
            if (footer != null) {
              currentImage.setFooter(footer);
            }

            currentImage.setAutoRotate(autoRotate);
            currentImage.setPrintRegion(!printArea.isEmpty(), printArea.x, printArea.y, printArea.width, printArea.height, false, false);

            if (pageObjectsAlt != null) {
              displayPage = new Image2(argDocument, this, jobName, printCount, true, false);
              displayPage.setOffscreen(autoFit2 && !wasCancelled);
              displayPage.setPrintCopy(false);
              displayPage.setJavaPrint(!autoFit2);
              displayPage.setDetached(true);
              displayPage.addProgressListener((ProgressListener)this);
              displayPage.setHeader("false");
              displayPage.setOverlay(hasOverlay());
              displayPage.setFooter("false");
              displayPage.setOverlayOnly(true);
            }

            if (engine.getShadowColor() != null) {
              currentImage.setShadowColor(engine.getShadowColor());
            } else if (engine.getShadowImage() != null) {
              currentImage.setShadowImage(engine.getShadowImage());
            } else {
              currentImage.setShadowColor((Color)null);
            }

            int pageResolution = engine.getResourceScale();
            if (engine.getScaledImage() != null) {
              currentImage.setScaledResource(engine.getScaledImage(), pageResolution);
            } else if (engine.getScaledSource() != null) {
              currentImage.setScaledResource(engine.getScaledSource(), pageResolution);
            }

            // The threaded route always starts at page 1 and returns here, so the code below runs
            // only for native or AWT jobs.
            if (enabledFlag) {
              currentPage2 = 1;
              engine.setPrintPage(currentPage2);
              noteHandler.setPage(currentPage2);
              currentImage.setPrintSettings(engine.getPrintSettings());
              jobRunner = new PrintJobTask(this, currentImage, pJob, printer, numPages, deferredRange, numSelections, allPages, wasCancelled, preferDjp, jobCnt);
              defaultTheme = new NamedPrintThread(jobName, jobRunner);
              defaultTheme.start();
              return;
            }

            // Resolution comes from the native printer or from the AWT job. Last-page-first
            // ordering is only asked of AWT jobs.
            int jobResolution;
            boolean firstMax;
            if (autoFit2) {
              firstMax = false;
              jobResolution = printer.getXResolution();
            } else {
              jobResolution = pJob.getPageResolution();
              firstMax = pJob.lastPageFirst();
            }

            boolean isDesktop = true;
            // When threading is limited and feature 20 is off, the job runs on the calling thread.
            // The document is disabled meanwhile and re-enabled in finally.
            if (!FeatureFlags.isEnabled(20) && Environment.isThreadingLimited()) {
              isDesktop = false;
            }

            listener = new PrintJobRunner(this, pJob, printer, jobResolution, numPages, firstMax, numSelections, allPages, wasCancelled, preferDjp, jobCnt);
            if (isDesktop) {
              activeTheme = new NamedPrintThread(jobName, listener);
              activeTheme.start();
            } else {
              try {
                argDocument.setEnabled(false);
                listener.run();
              } catch(Exception ex) {
                ex.printStackTrace();
              } finally {
                argDocument.setEnabled(true);
              }
            }
          }
        }
      } catch(Exception ex) {
        // Any failure ends an AWT job that was already obtained, so it is not left open.
        if (pJob != null) {
          pJob.end();
          pJob = null;
        }
        clearPrintState();
        AppUtil.showError(ex, getMessage(371), this, 5, this, jobName);
      }
    } else {
      int pageNumber = 1;
      try {
        if (currentImage != null) {
          pageNumber = currentImage.getCurrentPage();
        }
      } catch(Exception ex) {}
      endPrint(pageNumber, false);
      String reason;
      if ((errorCode == 0) && !AppUtil.hasPrintPermission() && !AppUtil.isStandalone()) {
        reason = getMessage(387) + "\n" + getMessage(388) + "\n" + getMessage(19);
      } else if (AppUtil.hasSecurityError(jobName)) {
        reason = getMessage(245) + "\n" + AppUtil.getSecurityError(jobName);
      } else {
        reason = getMessage(244);
      }
      try {
        AppUtil.showMessage(getMessage(371), reason, this, 30, null, this, jobName);
      } catch(Exception ex) {}
    }
  }

  /**
   * False when there is no engine or the query fails.
   */
  public final boolean hasOverlay() {
    try {
      if (engine != null) {
        return engine.hasOverlay();
      }
      return false;
    } catch(Exception ex) {
      return false;
    }
  }

	public ItemMap properties;

	public Object[] pageObjects = null;

	private boolean layoutValid = false;

	private boolean layoutStopped = false;

	private boolean paintEnabled = true;

	private boolean resizePending = false;

	private boolean scrollPending = false;

	private Rectangle clipBounds = new Rectangle(0, 0, 0, 0);

	private int scrollOffset;

	private SplitterPane splitter = null;

	private ItemMap extraListeners;

	private boolean stopRequested = false;

	private boolean printPrepared = false;

	private boolean showStatus = false;

	private ScheduledTask scheduledTask = null;



	private boolean printDialogShown = false;

	private int copyCount = 1;

	private boolean printStarted = false;

	private static int activeCount = 0;

	private LayoutRunner layoutRunner = null;

	private int loadCounter = 0;

	private boolean imageReady = false;

	private String sourceName = null;

	private boolean loadBusy = false;

	private boolean generationEnabled = false;

	private GenerationRunner generationRunner = null;

	private boolean fitToWidth = false;

	private boolean fitToHeight = false;

	private NamedThread renderThread = null;

	private int printOrientation = 0;

	private boolean printRotated = false;

	Image2 printImage = null;

	boolean printImageReady = false;

	class GenerationRunner implements Runnable {
		private final DocumentPanel2 document;

		GenerationRunner() {
			document = DocumentPanel2.this;
		}

		public void run() {
			try {
				document.startGeneration();
				while (document.generationEnabled && !document.stopRequested && document.generating) {
					// Pauses between render steps; the loop ends as soon as generation is
					// disabled, a stop is requested or generation ends.
					AppUtil.pause(35, 130, document.jobName);
					document.renderStep();
				}
			} catch (Exception e1) {
				return;
			} finally {
				// Runs on every exit, including a swallowed exception, so a new runner can be
				// started and the layout is always finished.
				document.generationRunner = null;
				document.finishLayout();
			}
		}}

	private interface ScheduledTask extends Runnable {
		void cancel();}

	class LayoutRunner implements Runnable {
		boolean pending;

		private final DocumentPanel2 document;

		LayoutRunner() {
			document = DocumentPanel2.this;
			pending = false;
		}

		public void request() {
			pending = true;
		}

		public void run() {
			try {
				// Set before the loop so the first pass always runs; a request() made during a
				// pass sets it again and forces one more pass.
				pending = true;
				// repeat while another layout was requested during the last pass
				while (pending && !document.layoutStopped) {
					pending = false;
					document.layoutDefault();
					document.updateView(true);
					document.repaintView();
				}
			} catch (Exception e1) {
				AppUtil.logException(e1);
				return;
			} finally {
				// Cleared even after an exception, so a later layout request can start a fresh
				// runner.
				document.layoutRunner = null;
			}
		}}

	/**
	 * Resets every per-load field first, so a failed or partial load never leaves values from the
	 * previous document. Does nothing if there is no display page to open into.
	 */
	private final void startLoad(DocumentPanel2 referencePanel) {
		try {
			this.askForPrint = false;
			if (this.displayPage == null) {
				return;
			}
			this.cacheLoader = null;
			this.cacheKey = null;
			this.cachedImage = null;
			this.annotFilter = null;
			this.annotList = new ItemMap("docsepproperties1");
			this.pageTitle = null;
			this.mimeName = null;
			this.sourceName = null;
			this.titleText = null;
			this.displayPage.setReady(false);
			boolean flag = false;
			try {
				// The first entry is either a path string or a URL. Anything else fails the cast,
				// and the catch below turns that into an error document like any other load
				// failure.
				if (this.pageObjectsAlt[0] instanceof String) {
					this.cacheKey = this.docLoader.loadPath((String) this.pageObjectsAlt[0], this.getDocTitle(), this.context, this);
				} else {
					this.cacheKey = this.docLoader.loadUrl((URL) this.pageObjectsAlt[0], true, true, this.getDocTitle(), this.getUserName(), this.getPassword(), true, this.context,
							this, this.engine);
					this.pageTitle = this.docLoader.getPageTitle();
				}
			} catch (Exception exception) {
				// On failure an error document is loaded in place of the requested one, and the
				// flag makes the names below come from its key rather than from the loader.
				this.cacheKey = Environment.createErrorDocument(exception, referencePanel, this.context, this.jobName);
				flag = true;
			}
			this.mimeName = this.docLoader.getMimeName();
			if (!flag) {
				this.sourceName = this.docLoader.getSourceName();
				this.titleText = this.docLoader.getTitleText();
			} else {
				// The base name of the error document's key is used as both the source name and
				// the title.
				this.sourceName = AppUtil.baseName(this.cacheKey);
				this.titleText = this.sourceName;
			}
			// A null key means nothing could be loaded, not even an error document, so no image is
			// built and nothing is opened.
			if (this.cacheKey != null) {
				this.cacheLoader = new ByteSink(this.cacheKey, false, false, 0, this.context, this.jobName);

				// Must run before the page size width and height are read in the next statement.
				this.ensureSizer();
				this.cachedImage = FilterEffect.createImage(this.pageObjectsAlt[0], this.cacheLoader, this.pageObjectsAlt[0].toString(), this.cacheKey, referencePanel,
						false, this.context, this.sourceName, this.titleText, this.jobName, false, this.pageSize.width, this.pageSize.height, 1, false,
						this.viewMode, this.getSize(), false, FeatureFlags.isEnabled(159), false, null, null, null, false, false, false, flag);
				// The preview and the cached image are the same object, so the header filter has
				// to be read before the filter field is cleared below.
				this.previewImage = this.cachedImage;

				if (this.previewImage != null) {
					headerFilter = this.previewImage.filter;
				}

				this.mimeName = this.docLoader.getMimeName();
				// Moves the filter out of the image: the display page receives it as a separate
				// argument to open, and the image keeps null.
				this.annotFilter = this.cachedImage.filter;
				this.cachedImage.filter = null;
				this.cachedImage.title = this.pageTitle;
				this.cachedImage.sourceName = this.sourceName;
				this.cachedImage.displayName = this.sourceName;
				this.cachedImage.titleText = this.titleText;
				this.cachedImage.location = this.pageObjectsAlt[0].toString();
				this.cachedImage.prepared = true;
				this.cachedImage.layerNames = this.engine.getLayerNames();
				this.cachedImage.renderOptions = this.engine.getRenderOptions();
				this.cachedImage.docName = this.docName;
				this.displayPage.setLayerNames(this.engine.getLayerNames());
				this.displayPage.setRenderOptions(this.engine.getRenderOptions());
				final AnnotationSet docAnnots = this.context.getAnnotations();
				if (docAnnots != null) {
					// Created on first use and reused by later loads until releaseAnnotTemplates
					// drops it.
					if (this.annotTemplates == null) {
						this.annotTemplates = new ItemMap("jiDocumentAnnotTemplatePages");
					}
					this.displayPage.setAnnotationMode(this.context.getAnnotationMode());
					this.displayPage.applyAnnotations(docAnnots, this.annotTemplates, DocumentPanel.getAnnotationStore(this.context), false);
				}
				this.displayPage.open(this.cacheLoader, this.cachedImage.location, this.cachedImage.location, this.cachedImage.docName, this.pageObjectsAlt, this.pageObjectsAlt, false,
						this.annotFilter, this.cachedImage, this.annotList, this.docLoader, null, referencePanel, this.cancelRequested);

				this.displayPage.setAutoFit(this.autoFit2);
				this.displayPage.setJavaPrint(this.javaPrintOk);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	public void setEnabledFlag(boolean flag) {
		this.enabledTop = flag;
	}

	public boolean getEnabledFlag() {
		return this.enabledTop;
	}

	public void setEnabledFlag2(boolean flag) {
		this.enabledAll = flag;
	}

	public boolean getEnabledFlag2() {
		return this.enabledAll;
	}

	/**
	 * The current image is released only when the print was not cancelled. Shared and static print
	 * state is cleared before the printer is released.
	 */
	public void endPrint(int printResult, boolean completed) {
		this.hidden2 = true;

		if (this.currentImage != null && !this.wasCancelled) {
			AppUtil.releaseImage(this.currentImage, this.jobName);
		}

		this.currentImage = null;
		this.listener = null;
		// Both fields are static, so clearing them here also clears them for every other panel.
		this.sharedLock = null;
		this.defaultTheme = null;
		this.clearPrintState();

		try {
			// Failures are ignored so the display page and templates are still released.
			this.engine.setPrinting(false);
		} catch (Exception exception) {
		}

		this.releasePrinter2();
		if (completed) {
			this.lookupText(27, "printended", false);
			if (AppUtil.isPrintNotificationEnabled()) {
				try {
					AppUtil.showMessage(this.getMessage(371), this.getMessage(381), this, 30, null, this, this.jobName);
				} catch (Exception exception1) {
				}
			}

			if (this.autoRefresh) {
				Environment.setStatus(String.valueOf(String.valueOf(this.getMessage(381))).concat("."));
				this.queueEvent(new DocumentCommand(this, 9, ""));
			}

		} else {
			if (this.autoRefresh) {
				Environment.setStatus(String.valueOf(String.valueOf(this.getMessage(383))).concat("."));
				this.queueEvent(new DocumentCommand(this, 9, ""));
			}

			this.lookupText(26, "printcancelled", false);
		}
		// Command 9 is queued only when autoRefresh is set. Command 10 is always queued, and
		// command 4 is handled directly instead of being queued.
		this.queueEvent(new DocumentCommand(this, 10, ""));
		Environment.setStatus(null);
		this.handleEvent2(new DocumentCommand(this, 4, 0));
	}

	/**
	 * Stops the display page before resetting and closing it. If any step throws, the page
	 * reference is kept, but the templates are still released.
	 */
	private final void releasePrinter2() {
		try {
			if (this.displayPage != null) {
				this.displayPage.stop();

				this.displayPage.reset();
				this.displayPage.closeDocument();
				this.displayPage.clearCache();
				this.displayPage.releaseResources();
				this.displayPage = null;
				if (this.annotList != null) {
					this.annotList.clear();
				}

			}
		} catch (Exception exception) {
		}

		this.releaseAnnotTemplates();
	}

	public final void releaseAnnotTemplates() {
		try {
			if (this.annotTemplates != null) {
				this.annotTemplates.clear();
				this.annotTemplates = null;
			}
		} catch (Exception exception) {
		}

	}

	/**
	 * The page number is one-based: page 1 reads entry 0, and page 0 would index out of bounds.
	 * Alpha is always 255. Mode 1 gives (0, 255, 255), mode 2 gives (255, 0, 255), mode 3 gives
	 * (255, 255, 0), and mode 0 or a null array gives all zeros. Any other mode leaves the
	 * previous values unchanged.
	 */
	private void applyColorMode(IntHolder[] pageFilters, int i) {
		if (pageFilters != null) {
			switch (pageFilters[(i - 1)].value) {
				case 0:
					this.pageIndex2 = 0;
					this.greenLevel = 0;
					this.alphaLevel = 0;
					this.alpha = 255;

					break;

				case 1:
					this.pageIndex2 = 0;
					this.greenLevel = 255;
					this.alphaLevel = 255;
					this.alpha = 255;

					break;

				case 2:
					this.pageIndex2 = 255;
					this.greenLevel = 0;
					this.alphaLevel = 255;
					this.alpha = 255;

					break;

				case 3:
					this.pageIndex2 = 255;
					this.greenLevel = 255;
					this.alphaLevel = 0;
					this.alpha = 255;

					break;
			}
		} else {
			this.pageIndex2 = 0;
			this.greenLevel = 0;
			this.alphaLevel = 0;
			this.alpha = 255;
		}

	}

	/**
	 * Each static print thread is checked in its own try, so a failure on the first does not skip
	 * the second. A thread is interrupted and its field cleared only when its context is stale.
	 */
	private void stopPrintThreads() {
		try {
			if (AppUtil.isDebugEnabled()) {
				Log.debug(this.jobName, "Checking print thread #1");
			}

			NamedPrintThread printThread1 = defaultTheme;
			if (printThread1 != null) {
				if (AppUtil.isDebugEnabled()) {
					Log.debug(this.jobName, "Existing print thread #1 is set");
				}

				if (printThread1.isNameValid()) {
					if (AppUtil.isDebugEnabled()) {
						Log.debug(this.jobName, "Existing print thread #1 needs terminating");
					}

					printThread1.interrupt();
					this.defaultTheme = null;
				}
			}
		} catch (Exception exception) {
			AppUtil.logException(exception);
		}

		try {
			if (AppUtil.isDebugEnabled()) {
				Log.debug(this.jobName, "Checking print thread #2");
			}

			NamedPrintThread printThread2 = activeTheme;
			if (printThread2 != null) {
				if (AppUtil.isDebugEnabled()) {
					Log.debug(this.jobName, "Existing print thread #2 is set");
				}

				if (printThread2.isNameValid()) {
					if (AppUtil.isDebugEnabled()) {
						Log.debug(this.jobName, "Existing print thread #2 needs terminating");
					}

					printThread2.interrupt();
					this.activeTheme = null;
				}
			}
		} catch (Exception exception) {
			AppUtil.logException(exception);
		}

	}

	private void waitForPrintThreads() {
		try {
			this.stopPrintThreads();

			// poll until both print threads have ended (a print thread ending its own print does
			// not wait for itself)
			while (isRunning(defaultTheme) || isRunning(activeTheme)) {
				// The message is shown for 500 ms and then blanked for 500 ms, so each wait cycle
				// takes about one second.
				this.setMessage(String.valueOf(String.valueOf(this.getMessage(391))).concat("..."));
				AppUtil.pause(500, 131, this.jobName);
				this.setMessage("");
				AppUtil.pause(500, 132, this.jobName);
			}

			AppUtil.awaitThread(defaultTheme, jobName);
			this.setMessage("");
		} catch (Exception exception) {
		}

	}

	private static boolean isRunning(Thread t) {
		return t != null && t != Thread.currentThread() && t.isAlive();
	}

	public final void cancelPrint() {
		try {
			if (this.currentImage != null) {
				this.setPageNumber(0);
				// The abort flag is set before the image is aborted, so it is already visible to
				// code reacting to the abort.
				this.aborted2 = true;
				this.currentImage.abort();
			}

		} catch (Exception exception) {
		}

	}

	public void print(Graphics graphics) {
		if (this.closed) {
			return;
		}

		if (!this.hidden) {
			try {
				// Waits for stale print threads both before and after rendering. View modes 5 and
				// 6 print through the note handler instead of the engine.
				this.waitForPrintThreads();
				if (this.viewMode == 5 || this.viewMode == 6) {
					this.noteHandler.print(graphics);
				} else {
					this.engine.print(graphics);
				}

				this.waitForPrintThreads();
			} finally {
				this.hidden = false;
			}
		}

	}

	public final boolean isPrintable2() {
		try {
			// View modes 5 and 6 always count as printable. Any failure, such as a missing engine,
			// also reports printable.
			if (this.viewMode == 5 || this.viewMode == 6) {
				return true;
			} else {
				return this.engine.isPrintable();
			}
		} catch (Exception exception) {
			return true;
		}
	}

	public void actionPerformed(ActionEvent actionEvent) {
		try {
			// Any image button that reports to this listener cancels the running print.
			if (actionEvent.getSource() instanceof jiImageButton) {
				this.cancelPrint();
			}

		} catch (Exception exception) {
		}

	}

	private final void queueEvent(RenderJob event) {
		// In queue mode the event is dropped when no queue exists. Otherwise it is delivered
		// synchronously on the calling thread.
		if (AppUtil.useEventQueue()) {
			if (this.eventQueue != null) {
				this.eventQueue.post(new EventFilter(this, event, false));
			}

		} else {
			this.notifyListeners(event);
		}
	}

	private final void notifyListeners(RenderJob event) {
		if (this.closed) {
			return;
		}

		this.pendingEvent = null;
		if (this.defaultSettings != null) {
			ItemMap listeners = this.defaultSettings;
			int counter = listeners.size();
			for (int nr = 0; nr < counter; ++nr) {
				// Once a listener consumes the event, the remaining listeners are skipped.
				if (event.isConsumed() == false) {
					CommandListener listener = (CommandListener) listeners.get(nr);
					listener.commandPerformed(event);
				}

			}

		}
	}

	public void finalize() throws Throwable {
		// Kept from going below zero.
		if (instanceCount > 0) {
			--instanceCount;
		}

		super.finalize();
		if (AppUtil.isVerbose()) {
			Log.debug(this.jobName, "finalize doc handler ".concat(String.valueOf(String.valueOf(this))));
		}

	}

	public final String getPrinterName() {
		return this.engine != null ? this.engine.getPrinterName() : null;
	}

	public long getPrintedBytes() {
		return this.engine.getPrintedBytes();
	}

	public final boolean hasBorder() {
		return this.context.hasBorder();
	}

	public final void refreshView5() {
		if (this.engine != null) {
			this.engine.refresh();
		}

	}

	public final void setAnnotationsVisible(boolean doc) {
		if (this.engine != null) {
			this.engine.setAnnotationsVisible(doc);
		}

	}

	public final boolean hasAttachments() {
		return this.engine != null ? this.engine.hasAttachments() : false;
	}

	interface Marker {}

	class PrintJobRunner implements Runnable {
		private final DocumentPanel2 document;

		DocumentPanel2 owner = null;

		boolean collate = false;

		int copies = 0;

		boolean scaled = false;

		PrintJob printJob = null;

		jiPrinti printerInterface = null;

		int pages = 0;

		boolean[] pageFlags = null;

		boolean rotated = false;

		boolean duplex = false;

		boolean reverse = true;

		int sheetCount = 1;

		public PrintJobRunner(DocumentPanel2 panel, PrintJob printJob2, jiPrinti printerInterface2, int copies2,
				boolean collate2, boolean scaled2, int pages2, boolean[] pageFlags2, boolean rotated2, boolean duplex2, int sheetCount2) {
			super();
			this.document = DocumentPanel2.this;
			this.owner = panel;
			this.printJob = printJob2;
			this.printerInterface = printerInterface2;
			this.copies = copies2;
			this.collate = collate2;
			this.pages = pages2;
			this.pageFlags = pageFlags2;
			this.rotated = rotated2;
			this.duplex = duplex2;
			this.sheetCount = sheetCount2;
		}

		public void run() {
			// Runs the print on the enclosing panel, passing the panel given at construction as
			// the owner.
			printPages(owner, printJob, printerInterface, copies, collate, scaled, pages, pageFlags, rotated, duplex, sheetCount);
		}
  
  /**
   * Prints max copies of the document using one of three page strategies, then note pages for
   * direct prints. Cleanup and the printFinished report always follow. When direct print notes are
   * on, printerInterface must be non-null.
   */
  public void printPages(DocumentPanel2 owner, PrintJob job, jiPrinti printerInterface, int tiling, boolean extUseful, boolean forceSeparate, int totalCount, boolean[] selections, boolean sample, boolean useSepForAnnot, int maxPage){
   
   boolean succeeded = true;
   boolean[] pageArray = null;
   boolean stageA = false;
   boolean started = true;
 
   boolean debug = false;
   // Debug tracing stays off when owner or its settings are null.
   if (owner != null && DocumentPanel2.getSettings(owner) != null) debug = DocumentPanel2.getSettings(owner).isDebug();
   
   // Unless the caller's copy count is used, the maxPage argument is replaced by the application
   // copy count, at least 1.
   if (!AppUtil.useCallerCopies()){
    if (AppUtil.getCopies() > 1){
     maxPage = AppUtil.getCopies();
    }
    else maxPage = 1;
   }

   // The finally block always runs, so the viewer is restored, the job ended and the image
   // released even when printing throws.
   try{
    if (sample){
     // Event 12 is fired for a sample and 13 for a normal print. Event 11 is fired when the job
     // ends.
     DocumentPanel2.fireEvent(document, new EventFlag(this, 12, document.getDisplayedPage()));
    }
    else DocumentPanel2.fireEvent(document, new EventFlag(this, 13, document.getDisplayedPage()));
    // Cleared at the start so an abort from an earlier job does not stop this one's page loops.
    document.aborted2 = false;
    
    DecodeParams dp = DocumentPanel2.getViewer(document).getDecodeParams();
     
    try{
     DocumentPanel2.setState(document, 1);
     document.currentImage.beginPrint();
     DocumentPanel2.getViewer(document).setMode(DocumentPanel2.getPointerMode(document));
     DocumentPanel2.getViewer(document).setScaleMode(DocumentPanel2.getScaleMode(document));
     DocumentPanel2.getController(document).setMode(DocumentPanel2.getPointerMode(document));
     DocumentPanel2.getViewer(document).setPrinting(true);
     DocumentPanel2.getController(document).setPrinting(true);
     
     // A sample skips reloading, so it prints with the image's current content and settings.
     if (!sample){
      document.currentImage.setAntialias(DocumentPanel2.getViewer(document).isAntialias());
      document.currentImage.setRenderOptions(DocumentPanel2.getRenderOptions(document));
      if (DocumentPanel2.getResolution(document) > 0){
       document.currentImage.setResolution(DocumentPanel2.getResolution(document));
       document.currentImage.setResolutionUnit(DocumentPanel2.getResolutionUnit(document));
       // The resolution is written into dp before the copy below is taken, so dp2 carries it too.
       dp.resolution = DocumentPanel2.getResolution(document);
      }
       
      DecodeParams dp2 = dp.copy(true);
       
      document.currentImage.load(document.documentStream, dp.source, dp.source, dp.options, document.extraArgs2, document.extraArgs2, false, document.overlayFilter, dp2, document.currentPage3, document.docLoader, null, document.pageData, DocumentPanel2.getViewer(document).getCacheKey());
       
      // Annotations are layered into the print when the application prints them or separate
      // annotation output is requested.
      if (AppUtil.printAnnotations() || useSepForAnnot){
       document.currentImage.setAnnotationLayer(DocumentPanel2.getViewer(document).getAnnotationLayer(), -1);
      }
     }
     
     Object image = null;
     Object image2 = null;
     Object image3 = null;
     Object image4 = null;
     new ItemMap("docsepproperties1");
     Object graphics3 = null;
     Object largeImage = null;
     Object largeImage2 = null;
     
     if (document.displayPage != null){
      DocumentPanel2.prepareDisplayPage(document, owner);
     }             
     
     // Annotation state is only copied for real prints and only when annotations are enabled.
     if (Environment.annotationsEnabled() && !sample){                             
      document.currentImage.setAnnotationOptions(DocumentPanel2.getViewer(document).getAnnotationOptions());
      document.currentImage.setAnnotations(DocumentPanel2.getViewer(document).getAnnotations(), DocumentPanel2.getViewer(document).getAnnotationScale(), DocumentPanel2.getViewer(document).getAnnotationOrigin(), false);
      document.currentImage.setAnnotationFilter(DocumentPanel2.getViewer(document).getAnnotationFilter());
     }
               
     document.currentImage.setDirectPrint(DocumentPanel2.isDirectPrint(document));
     document.currentImage.setOutputMode(DocumentPanel2.getOutputMode(document)); 
     
     // In range mode 1, stageA becomes true only if at least one page is selected. An all-false
     // selection falls through to the other branches as if no range were set.
     if (AppUtil.getPrintRangeMode() == 1){
      pageArray = DocumentPanel2.getViewer(document).getSelectedPages();  
      stageA = false;
      for (int i = 0; i < pageArray.length; i++){
       if (pageArray[i]){
        stageA = true;
       }
      }
     }        
     
     // Whether startDoc may use a separate thread. It is off for single-threaded or synchronous
     // jobs, and feature flag 148 forces it off.
     boolean flag = !Environment.isSingleThreaded(document.jobName) && !Environment.isSynchronous(document.jobName);
     
     if (FeatureFlags.isSet(148)){
      if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Threading disabled by override");
      flag = false;
     }
     
     // Only direct printing opens a printer document. The title count is 0 for a page selection,
     // the page count for a multi-page extUseful job, and totalCount when it is above 1. Otherwise
     // it is 0.
     if (DocumentPanel2.isDirectPrint(document)){
      if (debug) AppUtil.trace(document.jobName, System.currentTimeMillis() + "p86: StartDoc1...");
      if (FeatureFlags.isSet(38)) DocumentPanel2.getPrinter(document).reverseMonoColors();
      if (FeatureFlags.isSet(39)) DocumentPanel2.getPrinter(document).forgetPrintSettings();
      if (stageA){
       if (debug) AppUtil.trace(document.jobName, System.currentTimeMillis() + "p86: StartDoc2...");
       // started keeps the startDoc result. When it is false, every printing branch in the copy
       // loop is skipped.
       started = DocumentPanel2.getPrinter(document).startDoc(document.getTitleWithCount(0), flag);
       DocumentPanel2.setDocStarted(document, true);
      }
      else if (extUseful && document.hasMultiplePages()){
       if (debug) AppUtil.trace(document.jobName, System.currentTimeMillis() + "p86: StartDoc3...");
       started = DocumentPanel2.getPrinter(document).startDoc(document.getTitleWithCount(document.countPages(true)), flag);
       DocumentPanel2.setDocStarted(document, true);
      }
      else if (totalCount > 1){
       if (debug) AppUtil.trace(document.jobName, System.currentTimeMillis() + "p86: StartDoc4...");
       started = DocumentPanel2.getPrinter(document).startDoc(document.getTitleWithCount(totalCount), flag);
       DocumentPanel2.setDocStarted(document, true);
      }
      else{
       if (debug) AppUtil.trace(document.jobName, System.currentTimeMillis() + "p86: StartDoc5...");
       started = DocumentPanel2.getPrinter(document).startDoc(document.getTitleWithCount(0), flag);
       DocumentPanel2.setDocStarted(document, true);
      }
     }      
     
     if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: StartDoc6...");
                
     int actualCount = 0;
     
     // Clamped to at least 1, so one pass always runs even when maxPage is 0 or negative.
     int max = java.lang.Math.max(maxPage, 1);
     
     // Labelled so that a cancel seen inside a page loop can leave all remaining copies, not just
     // the current page loop.
     copyLoop:
     for (int i = 0; i < max && DocumentPanel2.isPrinting(document); i++){    
      // This branch needs a started document, totalCount above 0, no range selection and no
      // sample. selections must then hold at least countPages(true) entries, indexed from 0.
      if (started && totalCount > 0 && !stageA && !sample){
       if (forceSeparate){
        int pageCount = document.countPages(true);
        
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageA...");
        
        // forceSeparate prints in reverse. First comes a separator with index pageCount, then for
        // each page a separator with index p - 1 before the page itself.
        printSeparatorPage(job, printerInterface, tiling, extUseful, pageCount, document.getPageUrl(pageCount), pageCount);
        
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageB...");
        
        for (int p = pageCount; p > 0 && !document.aborted2 && DocumentPanel2.isPrinting(document); p--){    
         // p is 1-based while selections is 0-based. With 3 pages, p runs 3, 2, 1 and reads
         // selections[2], [1], [0].
         if (selections[p - 1]){
          printSeparatorPage(job, printerInterface, tiling, extUseful, p - 1, document.getPageUrl(p - 1), pageCount);
          
          document.currentImage.flush();
          // flush comes before gotoPage so the next page is not drawn from the previous page's
          // buffers.
          document.currentImage.gotoPage(p, 2); 
          
          if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageA...");
          
          if (printerInterface != null && DocumentPanel2.isDirectPrint(document)){
           document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
          }
          else document.currentImage.print(job, null, job.getGraphics(), tiling, job.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
           
          if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageB...");
          
          if (document.currentImage != null) document.currentImage.setPending(false);
         } 
         // A cancel only ends this page loop. The check below then leaves the copy loop.
         if (document.currentImage != null && document.currentImage.isCancelled()) break;
        }
       }
       else{
        int pageCount = document.countPages(true);
        for (int p = 1; p < pageCount + 1 && !document.aborted2 && DocumentPanel2.isPrinting(document); p++){    
         if (selections[p - 1]){
          
          if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageC...");
  
          printSeparatorPage(job, printerInterface, tiling, extUseful, p - 1, document.getPageUrl(p - 1), pageCount);
                                                                        
          if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageD...");
  
          document.currentImage.flush();
          document.currentImage.gotoPage(p, 2); 
          
          if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageC...");
          
          if (printerInterface != null && DocumentPanel2.isDirectPrint(document)){
           document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
          }
          else document.currentImage.print(job, null, job.getGraphics(), tiling, job.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
       
          if (DocumentPanel2.getSettings(owner).isDebug()){
           Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageD...");
          }
          
          if (document.currentImage != null) document.currentImage.setPending(false);
         }
         if (document.currentImage != null && document.currentImage.isCancelled()) break;
        }
        
        // This leaves every copy and also skips the trailing separator.
        if (document.currentImage != null && document.currentImage.isCancelled()) break copyLoop;
        
        // The trailing separator uses index pageCount, one past the last 0-based page.
        printSeparatorPage(job, printerInterface, tiling, extUseful, pageCount, document.getPageUrl(pageCount), pageCount);
       }
       
       if (document.currentImage != null && document.currentImage.isCancelled()) break;
       
       // Note pages follow the document pages. The current printer page is ended first, and only
       // once through the shared page-ended flag, so notes start on a fresh sheet.
       if (DocumentPanel2.isDirectPrint(document) && DocumentPanel2.isPrintNotes(document)){
        if (!Environment.isPageEnded()){ 
         DocumentPanel2.getPrinter(document).endPage();
         Environment.setPageEnded(true);
        }
        
        int trigger = 0;
        AnnotationSet annotations = DocumentPanel2.getViewer(document).getAnnotations();
  
        if (annotations != null){
         boolean disabledAnnotations2 = DocumentPanel2.getViewer(document).showDisabledAnnotations();
         int pageCount = document.countPages(true);
         for (int i2 = 0; i2 < pageCount && DocumentPanel2.isPrinting(document); i2++){ 
          if (selections[i2]){
           // Annotations are fetched per 1-based page number and filtered by the viewer's user,
           // group, disabled setting and note filter.
           Annotation[] anArray = annotations.getAnnotations(i2 + 1, 8, true, DocumentPanel2.getViewer(document).getAnnotationUser(), DocumentPanel2.getViewer(document).getAnnotationGroup(), disabledAnnotations2, document.isNoteFilterOn());
           int length2 = anArray.length;
            
           String[] keyArray = new String[length2]; 
           String[] valueArray = new String[length2];
          
           for (int i4 = 0; i4 < length2; i4++){
            keyArray[i4] = anArray[i4].getTitle();
            valueArray[i4] = anArray[i4].getText();
           }
             
           if (length2 > 0){
            // trigger makes sure startNoteAnnotationPages runs once, and only when some page has
            // annotations. endNoteAnnotationPages is called only if it ran.
            if (trigger == 0){
             printerInterface.startNoteAnnotationPages(DocumentPanel2.getSettings(document), document.jobName);
             trigger = 1;
            }
            printerInterface.printNoteAnnotationPageText(DocumentPanel2.getSettings(document), i2 + 1, keyArray, valueArray, document.jobName, pageCount);
           }
          }
         }
        
         if (trigger != 0){
          printerInterface.endNoteAnnotationPages();
         }
        }
       }                   
      }
      else if (started && extUseful && !stageA && !sample){
       // In the extUseful branch, every page is printed and selections are not consulted.
       if (forceSeparate && DocumentPanel2.isPrinting(document)){
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageE...");
         
        int pageCount = document.countPages(true);
        printSeparatorPage(job, printerInterface, tiling, extUseful, pageCount, document.getPageUrl(pageCount), pageCount);
         
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageF...");
  
        for (int p = pageCount; p > 0 && !document.aborted2 && DocumentPanel2.isPrinting(document); p--){    
         printSeparatorPage(job, printerInterface, tiling, extUseful, p - 1, document.getPageUrl(p - 1), pageCount);
                                                                        
         document.currentImage.flush();
         document.currentImage.gotoPage(p, 2); 
          
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageE...");
          
         if (printerInterface != null && DocumentPanel2.isDirectPrint(document)){
          document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
         }
         else document.currentImage.print(job, null, job.getGraphics(), tiling, job.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
           
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageF...");
          
         if (document.currentImage != null) document.currentImage.setPending(false);
        }
       }
       else if (DocumentPanel2.isPrinting(document)){  
        int pageCount = document.countPages(true);
         
        for (int p = 1; p < pageCount + 1 && !document.aborted2 && DocumentPanel2.isPrinting(document); p++){    
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageG...");
          
         printSeparatorPage(job, printerInterface, tiling, extUseful, p - 1, document.getPageUrl(p - 1), pageCount);
       
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageH...");
                                                                        
         document.currentImage.flush();
         document.currentImage.gotoPage(p, 2); 
          
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageG...");
          
         if (printerInterface != null && DocumentPanel2.isDirectPrint(document)){
          document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
         }
         else document.currentImage.print(job, null, job.getGraphics(), tiling, job.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
           
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageH...");
          
         if (document.currentImage != null) document.currentImage.setPending(false);
          
         if (document.currentImage != null && document.currentImage.isCancelled()) break;
        }

        if (document.currentImage != null && document.currentImage.isCancelled()) break copyLoop;
         
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageI...");
         
        printSeparatorPage(job, printerInterface, tiling, extUseful, pageCount, document.getPageUrl(pageCount), pageCount);
       
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageJ...");
       }
       
       if (DocumentPanel2.isDirectPrint(document) && DocumentPanel2.isPrintNotes(document) && DocumentPanel2.isPrinting(document)){
        if (!Environment.isPageEnded()){ 
         DocumentPanel2.getPrinter(document).endPage();
         Environment.setPageEnded(true);
        }
        
        int trigger = 0;
        AnnotationSet annotations = DocumentPanel2.getViewer(document).getAnnotations();
  
        if (annotations != null){
         boolean disabledAnnotations2 = DocumentPanel2.getViewer(document).showDisabledAnnotations();
         // Annotations are refreshed before they are collected for the note pages in this branch.
         DocumentPanel2.getViewer(document).refreshAnnotations();
         int pageCount = document.countPages(true);
         for (int i2 = 0; i2 < pageCount && DocumentPanel2.isPrinting(document); i2++){ 
          Annotation[] anArray = annotations.getAnnotations(i2 + 1, 8, true, DocumentPanel2.getViewer(document).getAnnotationUser(), DocumentPanel2.getViewer(document).getAnnotationGroup(), disabledAnnotations2, document.isNoteFilterOn());
          int length2 = anArray.length;
           
          String[] keyArray = new String[length2]; 
          String[] valueArray = new String[length2];
         
          for (int i4 = 0; i4 < length2; i4++){
           keyArray[i4] = anArray[i4].getTitle();
           valueArray[i4] = anArray[i4].getText();
          }
            
          if (length2 > 0){
           if (trigger == 0){
            printerInterface.startNoteAnnotationPages(DocumentPanel2.getSettings(document), document.jobName);
            trigger = 1;
           }
           printerInterface.printNoteAnnotationPageText(DocumentPanel2.getSettings(document), i2 + 1, keyArray, valueArray, document.jobName, pageCount);
          }
         }
        
         if (trigger != 0){
          printerInterface.endNoteAnnotationPages();
         }
        }
       }                   
      }
      else if (started && DocumentPanel2.isPrinting(document)){
       boolean allow2 = true;
       
       // Range printing first prints the displayed page with the region's last flag true. It then
       // prints each selected page with that flag false.
       if (AppUtil.getPrintRangeMode() == 1 && !sample && stageA && DocumentPanel2.isPrinting(document)){
        if (printerInterface != null && DocumentPanel2.isDirectPrint(document) && DocumentPanel2.isPrinting(document)){
         IntHolder[] ar2 = DocumentPanel2.getViewer(document).getPageRanges();
         
         // applyPageRange sets the region values that the getRegion calls below read for that
         // page.
         DocumentPanel2.applyPageRange(document, ar2, document.getDisplayedPage());
         
         document.currentImage.setPrintRegion(true, DocumentPanel2.getRegionX(document), DocumentPanel2.getRegionY(document), DocumentPanel2.getRegionWidth(document), DocumentPanel2.getRegionHeight(document), true, true);
         int p = document.getDisplayedPage();
         
         document.currentImage.flush();
         document.currentImage.gotoPage(p, 2); 
         
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageK...");
         
         document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
         
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageL...");

         // pageArray is non-null here because stageA is only set where it was assigned.
         for (int p2 = 0; p2 < pageArray.length && DocumentPanel2.isPrinting(document); p2++){
          if (pageArray[p2]){
           DocumentPanel2.applyPageRange(document, ar2, p2 + 1);
           
           document.currentImage.setPrintRegion(true, DocumentPanel2.getRegionX(document), DocumentPanel2.getRegionY(document), DocumentPanel2.getRegionWidth(document), DocumentPanel2.getRegionHeight(document), true, false);
           document.currentImage.flush();
           document.currentImage.gotoPage(p2 + 1, 2); 
           
           if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageM...");
           
           document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);        
           
           if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageN...");
           
           if (document.currentImage != null) document.currentImage.setPending(false);
          }
          if (document.currentImage != null && document.currentImage.isCancelled()) break;
         }
          
         if (DocumentPanel2.isDirectPrint(document) && DocumentPanel2.isPrintNotes(document) && DocumentPanel2.isPrinting(document)){
          if (!Environment.isPageEnded()){ 
           DocumentPanel2.getPrinter(document).endPage();
           Environment.setPageEnded(true);
          }
          
          int trigger = 0;
          AnnotationSet annotations = DocumentPanel2.getViewer(document).getAnnotations();
          
          if (annotations != null){
           boolean disabledAnnotations2 = DocumentPanel2.getViewer(document).showDisabledAnnotations();
           
           for (int i2 = 0; i2 < pageArray.length && DocumentPanel2.isPrinting(document); i2++){ 
            Annotation[] anArray = annotations.getAnnotations(i2 + 1, 8, true, DocumentPanel2.getViewer(document).getAnnotationUser(), DocumentPanel2.getViewer(document).getAnnotationGroup(), disabledAnnotations2, document.isNoteFilterOn());
            int length2 = anArray.length;
              
            String[] keyArray = new String[length2]; 
            String[] valueArray = new String[length2];
           
            for (int i4 = 0; i4 < length2; i4++){
             keyArray[i4] = anArray[i4].getTitle();
             valueArray[i4] = anArray[i4].getText();               
            }
              
            if (length2 > 0){
             if (trigger == 0){
              printerInterface.startNoteAnnotationPages(DocumentPanel2.getSettings(document), document.jobName);
              trigger = 1;
             }
             // Note pages loop over pageArray, but the page total passed is the document page
             // count.
             int pageCount21 = document.countPages(true);
             printerInterface.printNoteAnnotationPageText(DocumentPanel2.getSettings(document), i2 + 1, keyArray, valueArray, document.jobName, pageCount21);
            }
           }
           
           if (trigger != 0){
            printerInterface.endNoteAnnotationPages();
           }
          }
         }
         
         // The print region is reset and allow2 cleared, so the single displayed-page print below
         // does not repeat the range output.
         document.currentImage.setPrintRegion(false, 0, 0, 0, 0, false, false);
         allow2 = false; 
        }
        else document.currentImage.setSelectedPages(DocumentPanel2.getViewer(document).getSelectedPages());
       }
       
       if (document.currentImage != null && document.currentImage.isCancelled()) break;
       
       if (allow2 && DocumentPanel2.isPrinting(document)){
        int pageCount = document.countPages(true);
        
        // The separator takes the 0-based index of the displayed page.
        printSeparatorPage(job, printerInterface, tiling, extUseful, document.getDisplayedPage() - 1, document.getPageUrl(document.getDisplayedPage() - 1), pageCount);
        // A sample prints the image as it stands, without flushing or moving to a page.
        if (!sample){
         int p = document.getDisplayedPage();
           
         document.currentImage.flush();
         document.currentImage.gotoPage(p, 2);
        }
          
        if (DocumentPanel2.isPrinting(document)){
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageO...");
                      
         if (printerInterface != null && DocumentPanel2.isDirectPrint(document)){
          document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
         }                   
         else document.currentImage.print(job, null, job.getGraphics(), tiling, job.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
          
         if (document.currentImage != null) document.currentImage.setPending(false);
          
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageP...");
        }
       }
      }
       
      // This runs after every copy, so the next copy starts with no pending page.
      if (document.currentImage != null) document.currentImage.setPending(false);
     }   
    }
    catch (Exception ex){
     // Any exception marks the result as failed for printFinished, and printing stops for every
     // remaining copy.
     succeeded = false;
     AppUtil.reportError(ex, "Print Problem", owner, 5, null, document.jobName);
    }
    
    try{
     // Pointer mode 7 is set only when the job was neither aborted nor cancelled.
     if (!document.aborted2 && !document.cancelled3){
      if (DocumentPanel2.getViewer(document) != null) DocumentPanel2.getViewer(document).setMode(7);
      if (DocumentPanel2.getController(document) != null) DocumentPanel2.getController(document).setMode(7);
     }                
    }
    catch (Exception ex){
    }
    DocumentPanel2.refreshState(document);
    document.setMessage("");
   }
   finally{
    // restore the viewer and report the result, also when printing failed
    DocumentPanel2.fireEvent(document, new EventFlag(this, 11, document.getDisplayedPage()));
    DocumentPanel2.refreshState(document);
    
    // job.end has its own try so a failure there still lets the image be released.
    try{
     if (job != null){
      job.end();
      job = null;
     }
    }
    catch (Exception ex){
     if (AppUtil.isDebug()) ex.printStackTrace();
    }
    DocumentPanel2.refreshState(document);
    
    try{
     if (document.currentImage != null){
      document.currentImage.endPrint();
      // For a sample only endPrint runs, and the other release calls are skipped. The reference is
      // dropped either way.
      if (!sample){
       document.currentImage.clear();
       document.currentImage.disposeImages();
       document.currentImage.stop();
       document.currentImage.releaseResources();
      }
      document.currentImage = null;
     }
    }
    catch (Exception ex){
    }
    DocumentPanel2.closeCachedCalc(document);

    if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print CloseA...");
    
    DocumentPanel2.closePrinter(document);
    
    if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print CloseB...");
    
    try{
     if (DocumentPanel2.getViewer(document) != null) DocumentPanel2.getViewer(document).setPrinting(false);
     if (DocumentPanel2.getController(document) != null) DocumentPanel2.getController(document).setPrinting(false);
    }
    catch (Exception ex){
    }
    
    // Defaults to 1 when no image is left to ask or the query throws.
    int pagesPrinted = 1;
    
    try{
     if (document.currentImage != null) pagesPrinted = document.currentImage.getPrintedPageCount();
    }
    catch (Exception ex){
    }
    
    // Success requires both no exception and no abort.
    owner.printFinished(pagesPrinted, succeeded && !document.aborted2);
    owner = null;
    
    // Message 382 is shown after an abort and 381 otherwise.
    if (document.aborted2) document.setMessage(DocumentPanel2.getString(document, 382) + ".");   
    else document.setMessage(DocumentPanel2.getString(document, 381) + ".");
    
    // The print thread is cleared so a new print can be scheduled.
    DocumentPanel2.setPrintThread((NamedPrintThread) null); 
    
    // Reset after reporting, so the abort still counts for this job's result but does not carry
    // over to the next one.
    document.aborted2 = false;
    
    if (DocumentPanel2.getViewer(document) != null) DocumentPanel2.getViewer(document).setEnabled(true);
    if (DocumentPanel2.getController(document) != null) DocumentPanel2.getController(document).setEnabled(true);
    
    // Event 11 is fired again once the viewer and controller are enabled, so listeners see the
    // restored state.
    DocumentPanel2.fireEvent(document, new EventFlag(this, 11, document.getDisplayedPage()));
   }
  }
    DocumentPanel2 source;

    // Prints one page of the displayed image; falls back to the first page
    // when the requested one has no finished entry.
    private final void printSeparatorPage(PrintJob job, jiPrinti printer, int mode, boolean scaled, int page,
                                 String title, int pageTotal) {
      try {
        int found = 0;
        // Keeps the requested page so the printed page number stays correct after the fallback to
        // page 0. For example, a request for index 2 whose entry ends in "-" prints index 0 but is
        // numbered 3.
        int requestedPage = page;
        if (owner.displayPage != null) {
          if (page < owner.pageObjectsAlt.length && owner.pageObjectsAlt[page] != null
              && !owner.pageObjectsAlt[page].toString().endsWith("-")) {
            found = 1;
          }
          if (found == 0 && !isPagesPrinted(owner)) {
            setAlive(owner, true);
            // The fallback applies only to a later page inside the page total, and only when the
            // first entry is itself finished.
            if (page > 0 && owner.pageObjectsAlt != null && page < pageTotal && owner.pageObjectsAlt[0] != null
                && !owner.pageObjectsAlt[0].toString().endsWith("-")) {
              found = 1;
              page = 0;
            }
          }
          if (page < owner.pageObjectsAlt.length && found != 0 && isAlive(owner)) {
            setAlive(owner, true);
            owner.displayPage.resetPages();
            // Page indexes here are zero-based, while setPage takes a one-based number.
            owner.displayPage.setPage(page + 1, 2);
            owner.displayPage.setTitle(title);
            owner.displayPage.getPrintState().pageNumber = requestedPage + 1;
            if (printer != null && canPrintPage(owner)) {
              owner.displayPage.print(job, printer, null, mode, printer.getPageDimension(), true, scaled, 0, null, false);
              // The page is ended once per shared page-ended flag, so a second print on the same
              // page does not close it again.
              if (!Environment.isPageEnded()) {
                getPrintGraphics(owner).endPage();
                Environment.setPageEnded(true);
              }
            }
            else {
              // Without a usable printer, the page is drawn straight onto the job's graphics at
              // the job's page size.
              owner.displayPage.print(job, printer, job.getGraphics(), mode, job.getPageDimension(), true, scaled, 0, null,
                                      false);
            }
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }}

	private class UndoStack {
		public boolean dirty = false;

		public boolean busy = false;}

	public final void setSuspended(boolean paused) {
		try {
			if (this.engine != null) {
				this.engine.setPaused(paused);
			}
		} catch (Exception exception) {
		}
	}

	public void setStarted(boolean started) {
		this.hidden2 = started;
	}

	public final boolean isAttachmentAvailable2() {
		if (this.engine != null) {
			if (this.engine.getAttachmentProvider() == null) {
				return false;
			} else {
				return this.engine.getAttachmentProvider().isAttachmentAvailable();
			}
		} else {
			return false;
		}
	}

	public final Attachment[] getAttachments() {
		// Never returns null. With no engine or provider, or when fetching fails, the result is an
		// empty array.
		Attachment[] data = new Attachment[0];
		if (this.engine != null && this.engine.getAttachmentProvider() != null) {
			try {
				data = this.engine.getAttachmentProvider().getAttachmentData();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		return data;
	}

	/**
	 * Does nothing when there is no engine or attachment provider. Exceptions thrown by the
	 * provider propagate to the caller.
	 */
	public final void streamAttachment(Attachment v, OutputStream sink) throws Exception {
		if (this.engine != null && this.engine.getAttachmentProvider() != null) {
			this.engine.getAttachmentProvider().streamAttachment(v, sink);
		}

	}

	public void forwardNote(NoteEvent event) {
		if (this.noteHandler != null) {
			this.noteHandler.forward(event);
		}

	}

	public void flushPrinter() {
		if (this.engine != null) {
			this.engine.flush();
		}

	} 
 private int state = 0;

 private ItemMap altSettings = null;
 private int selectedIndex = -1;
 private String targetName = null;
 private Filter printFilter = null;
  public static ByteSink sharedStream = null;
  public boolean refreshed = false;
  private boolean setPending = false;
  private int insetX = 30;
  private int insetY = 30;
  private Image2 overlayImage = null;

  private ItemMap auxItemMap;
  private boolean ended = false;
  private boolean pageCountKnown = false;
  private boolean tiled = false;
  private String statusText = null;
  private Filter filter = null;

  class PrintJobTask implements Runnable {
    DocumentPanel2 owner = null;
    boolean forceRedraw = false;
    boolean printAll = false;
    PrintJob job = null;
    jiPrinti printer = null;
    int pageNumber = 0;
    boolean[] pageFlags = null;
    boolean allowPartial = true;
    boolean requeued = false;
    boolean[] skipFlags = null;
    boolean isPreview = false;
    boolean isCopy = false;
    boolean isReady = true;
    Image2 image = null;
    private final DocumentPanel2 panel;

    public PrintJobTask(DocumentPanel2 source, Image2 image, PrintJob job, jiPrinti print, boolean forceRedraw, boolean printAll,
                        int pageNumber, boolean[] pageFlags, boolean isPreview, boolean isCopy, int numCopies) {
      panel = DocumentPanel2.this;
      this.image = image;
      this.job = job;
      this.printer = print;
      owner = source;
      this.forceRedraw = forceRedraw;
      this.pageNumber = pageNumber;
      this.pageFlags = pageFlags;
      this.isPreview = isPreview;
      this.isCopy = isCopy;
      this.numCopies = numCopies;
    }

    int numCopies = 1;

    public void run() {
      try {
        loadThreadClass(AppUtil.resolveName("app.image.jiPrintThread12"));

        // title with the known page total, a set page count, or none
        String title;
        if (forceRedraw && panel.isPageCountKnown()) {
          title = panel.getTitleWithCount(panel.countPages(true));
        }
        else if (pageNumber > 1) {
          title = panel.getTitleWithCount(pageNumber);
        }
        else {
          title = panel.getTitleWithCount(0);
        }

        ((jiJ2Interface) getPrintInterface()).initialize(image, panel.displayPage, panel.pageObjectsAlt,
            getPrintButton(panel), getPrintPanel(panel), owner, forceRedraw, printAll, pageNumber,
            pageFlags, isPreview, isCopy,
            parent(panel), owner,
            panel.jobName, getPrintCopies(panel), title);

        // The print thread is started only when the interface accepts the job.
        if (((jiJ2Interface) getPrintInterface()).isAccepted()) {
          setPrintThread(panel.new NamedPrintThread(panel.jobName, (Runnable) getPrintInterface()));
          if (panel.displayPage != null) {
            attachOwner(panel, owner);
          }
          getPrintThread().start();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        return;
      }
      finally {
        job = null;
        printer = null;
        owner = null;
        image = null;
        panel.jobRunner = null;
        clearPrintThread((NamedPrintThread) null);
      }
    }}

  class PrintStateTask implements Runnable {
    boolean enabled = false;
    int page = 0;
    boolean[] pageSelection = null;
    boolean printing = false;
    boolean closeOnFinish = false;
    boolean fast = false;
    private final DocumentPanel2 panel;

    public PrintStateTask(
        boolean enabled, int page, boolean[] pageSelection, boolean printing,
        boolean fast, Object printer,
        boolean autoClose) {
      panel = DocumentPanel2.this;
      this.enabled = enabled;
      this.page = page;
      this.pageSelection = pageSelection;
      this.printing = printing;
      this.closeOnFinish = autoClose;
      this.fast = fast;

      // The controls are switched in the constructor, so they change when the task is created,
      // before it runs. Printing posts flag 12 and disables them; otherwise flag 13 is posted and
      // they are enabled.
      if (printing) {
        postFlag(DocumentPanel2.this, new EventFlag(this, 12, DocumentPanel2.this.getDisplayedPage()));
        if (getPrintButton(DocumentPanel2.this) != null) {
          getPrintButton(DocumentPanel2.this).setEnabled(false);
        }
        if (getPrintPanel(DocumentPanel2.this) != null) {
          getPrintPanel(DocumentPanel2.this).setEnabled(false);
        }
      }
      else {
        postFlag(DocumentPanel2.this, new EventFlag(this, 13, DocumentPanel2.this.getDisplayedPage()));
        if (getPrintButton(DocumentPanel2.this) != null) {
          getPrintButton(DocumentPanel2.this).setEnabled(true);
        }
        if (getPrintPanel(DocumentPanel2.this) != null) {
          getPrintPanel(DocumentPanel2.this).setEnabled(true);
        }
      }
    }

    public void run() {
      try {
        panel.runPrintJob(enabled, page, pageSelection,
                   printing,
                   fast,
                   parent(panel));
        pageSelection = null;
      }
      catch (Exception e) {
        // Any failure ends the print first. A NullPointerException is only logged, and other
        // errors are shown to the user.
        panel.endPrint(1, false);
        if (!(e instanceof NullPointerException)) {
          AppUtil.showError(e, "Printing", null, 30, null, panel.jobName);
          return;
        }
        AppUtil.logError(e);
        return;
      }
      finally {
        setPrinting(panel, false);
        // A failure while releasing is ignored so the controls below are still restored.
        try {
          if (closeOnFinish) {
            Environment.release();
          }
        }
        catch (Exception eff) {}

        // re-enable controls once no print job runner is left
        if (getPrintJobRunner(panel) == null) {
          if (getPrintButton(panel) != null) {
            getPrintButton(panel).setEnabled(true);
          }
          if (getPrintPanel(panel) != null) {
            getPrintPanel(panel).setEnabled(true);
          }
          postFlag(panel, new EventFlag(this, 11, panel.getDisplayedPage()));
        }
      }
    }}

    // ---------------------------------------------------------------------------------------
    // Listener registration, page and layout steps, load, save and print state and the render
    // loop's steps. Most hand the call to a body above, to the page view (Image2) or to the
    // thumbnail panel (PageLayout).
    // ---------------------------------------------------------------------------------------

    /** The page view passes page changes (RenderJob type 3, the page as code) and the like here. */
    public void commandPerformed(RenderJob e)
    {
        handleDocumentEvent(e);
    }

    /** A result chosen in the drawer's search list selects the thumbnail of that position. */
    public void onValue(ValueEvent e)
    {
        if (e != null)
            selectThumb(e.getIndex() + 1);
    }

    // ---- listeners (DocumentPanel registers itself through these)

    public final void addProgressListener(ProgressListener l)
    {
        addListener(l);
    }

    public final void addCommandListener(CommandListener l)
    {
        addListener(l);
    }

    public final void removeCommandListener(CommandListener l)
    {
        removeListener(l);
    }

    public final void addBorderListener(BorderListener l)
    {
        addListener(l);
    }

    public final void removeBorderListener(BorderListener l)
    {
        removeListener(l);
    }

    public final void addScrollListener(ScrollListener l)
    {
        addListener(l);
    }

    public final void removeScrollListener(ScrollListener l)
    {
        removeListener(l);
    }

    public final void addActionHandler(ActionHandler h)
    {
        addListener(h);
    }

    public final void removeActionHandler(ActionHandler h)
    {
        removeListener(h);
    }

    /** Jobs for the command listeners go out through the event queue or directly (queueEvent). */
    private final void routeJob(RenderJob e)
    {
        queueEvent(e);
    }

    private final void queueEvent(DocumentCommand cmd)
    {
        postEvent(cmd);
    }

    private final int getCurrentIndex()
    {
        return getDisplayedPage();
    }

    /** Shows page (1-based) the way gotoPage does; a failure is logged. */
    private final void showPageIndex(int page, boolean async, boolean notify)
    {
        try
        {
            gotoPage(page, async, notify);
        }
        catch (Exception e)
        {
            AppUtil.logError(e);
        }
    }

    // ---- building and laying out the panel

    /** The document reader for temporary files, and the page loaders. */
    private final void setupListeners(Object data) throws Exception
    {
        initDocumentReader(data);
        createLoaders();
    }

    /** Passes the tooltip text on to the page view. */
    public final void setupListeners(String text)
    {
        if (engine != null)
            engine.setTipText(text);
    }

    private final void createPanels()
    {
        addDecorator();
        addDrawer();
        addArrow();
    }

    private final void arrangePanels()
    {
        layoutPanels();
    }

    private final void resetLayout2()
    {
        layoutPanels();
    }

    private final void layoutDefault()
    {
        relayoutWhenIdle();
    }

    private final void setSplitterVisible(boolean visible)
    {
        setArrowVisible(visible);
    }

    private final void setSideBarVisible(boolean visible)
    {
        setSplitterVisible(visible);
    }

    private final void showSplitter()
    {
        setArrowVisible(true);
    }

    private final void showToolBar()
    {
        if (decorator != null && !decorator.isVisible())
            decorator.setVisible(true);
    }

    private final void showDrawer()
    {
        if (drawer != null && !drawer.isVisible())
            drawer.setVisible(true);
    }

    /** The page tool bar is laid out only while the panel has one and it is enabled. */
    private final boolean isToolBarEnabled()
    {
        return decorator != null && enabledTop;
    }

    /** After a divider drag: both views are drawn again. */
    private final void restoreDisplay()
    {
        refreshBoth();
    }

    public final void applyViewMode(int mode)
    {
        applyView(mode);
    }

    private final int getViewType()
    {
        return getViewMode();
    }

    private final void resetCache()
    {
        flushView();
    }

    private final void ensureSizer()
    {
        ensurePrefReader();
    }

    private final void updateProgress()
    {
        flushPending();
    }

    private final void setDrawing(boolean errorDocument)
    {
        drawing = errorDocument;
    }

    /** Before a load: nothing of the previous document counts as loaded or drawn. */
    private final void resetLoadState()
    {
        loaded = false;
        loadFailed = false;
        loadError = null;
        pagesReady = false;
    }

    /** What the last load, or the decode of the page shown, failed with, or null. */
    public final String getLoadError()
    {
        return loadError != null || engine == null ? loadError : engine.getDecodeError();
    }

    private final boolean isLoadAborted()
    {
        return cancelled || AppUtil.isAborted(jobName);
    }

    private final boolean isLoadRequested()
    {
        return loadPending;
    }

    private final void setLoadPending(boolean pending)
    {
        loadPending = pending;
    }

    /** Lays the panel out once it has a size and marks the load as no longer waiting for it. */
    private final void finishLayout()
    {
        setLoadPending(false);
        layoutDefault();
    }

    private final void renderStep()
    {
        generatePages();
    }

    private final void updateView(boolean all)
    {
        updateViewState();
    }

    private final void repaintView()
    {
        repaint();
    }

    /** The loader for the preview (the thumbnail loader when the context has flag 43). */
    private final UrlLoader getPreviewLoader()
    {
        return activeLoader();
    }

    /** No parameter or page sets a login for the document loads, so they go without one. */
    private final String getLoginName()
    {
        return null;
    }

    private final String getLoginKey()
    {
        return null;
    }

    private final String getUserName()
    {
        return getLoginName();
    }

    private final String getPassword()
    {
        return getLoginKey();
    }

    /** The extension and name resolveDocumentSource hands the loader with a page URL. */
    private final String getTemplateExt()
    {
        return AppUtil.getExtension(docName);
    }

    private final String getTemplateName()
    {
        return docName;
    }

    private final boolean isTileMode2()
    {
        return isTiled();
    }

    public final boolean isModified(String name, boolean asFile, Object data)
    {
        return isModified();
    }

    public final void prepareSave()
    {
        ensureDocumentSource();
    }

    private final void finishSave()
    {
        saved = true;
    }

    public final void setSaved(boolean saved)
    {
        this.saved = saved;
        if (saved && engine != null)
            engine.markSaved(null, null);
    }

    public final void beginSave()
    {
        prepareSave();
    }

    public final void save()
    {
        saveDocument();
    }

    private final boolean isAutoRefresh()
    {
        return autoRefresh;
    }

    private final String getDocName()
    {
        return docName;
    }

    private final boolean isCollate()
    {
        return collate;
    }

    private final boolean isSheetDone()
    {
        return sheetDone;
    }

    private final String getFooterText()
    {
        return footerText;
    }

    /** Before a print: stale print threads are stopped and waited for. */
    private final void preparePrint()
    {
        waitForPrintThreads();
    }

    /** After a print or when one could not start: isPrinting() is false again. */
    private final void clearPrintState()
    {
        closed = false;
        enabledFlag = false;
        cancelled3 = false;
        printing = false;
    }

    public final void printFinished(int pagesPrinted, boolean completed)
    {
        endPrint(pagesPrinted, completed);
    }

    public final boolean isPageCountKnown()
    {
        return getPageCount() > 0;
    }

    public final boolean hasMultiplePages()
    {
        return getPageCount() > 1;
    }

    // ---- state the worker and print classes read through static accessors

    private static boolean isRunStopped(DocumentPanel2 d)
    {
        return d.layoutStopped;
    }

    private static void beginRun(DocumentPanel2 d)
    {
        d.relayoutWhenIdle();
    }

    /** The divider drag loop: keeps the position, relays out on change, restores at the end. */
    private static void beginRender(DocumentPanel2 d)
    {
        d.saveDividerPosition();
    }

    private static boolean isRenderRequested(DocumentPanel2 d)
    {
        return d.cancelRequested2;
    }

    private static boolean isRenderCancelled(DocumentPanel2 d)
    {
        return d.stopRequested;
    }

    private static boolean isRenderAllowed(DocumentPanel2 d)
    {
        return d.engine != null && d.noteHandler != null;
    }

    private static void renderNext(DocumentPanel2 d)
    {
        d.applyDividerChange();
    }

    private static void setWorker(DocumentPanel2 d, RenderLoop loop)
    {
        d.renderLoop = loop;
    }

    private static void endRender(DocumentPanel2 d)
    {
        d.finishResize();
    }

    /** Page generation runs for one panel at a time; the count is of generators running. */
    private static synchronized int pendingRequestCount()
    {
        return activeCount;
    }

    private static synchronized void drainRequests()
    {
        activeCount++;
    }

    private static synchronized void releaseRequests()
    {
        if (activeCount > 0)
            activeCount--;
    }

    private static Image2 getViewer(DocumentPanel2 d)
    {
        return d.engine;
    }

    private static PageLayout getController(DocumentPanel2 d)
    {
        return d.noteHandler;
    }

    /** The page view and thumbnails are what a print disables and enables again. */
    private static Image2 getPrintButton(DocumentPanel2 d)
    {
        return d.engine;
    }

    private static PageLayout getPrintPanel(DocumentPanel2 d)
    {
        return d.noteHandler;
    }

    private static DocumentPanel parent(DocumentPanel2 d)
    {
        return d.context;
    }

    /** The print diagnostics switch of the document (see configurePrinter). */
    private static DocumentPanel getSettings(DocumentPanel2 d)
    {
        return d.context;
    }

    private static jiPrinti getPrinter(DocumentPanel2 d)
    {
        return d.printer;
    }

    private static jiPrinti getPrintGraphics(DocumentPanel2 d)
    {
        return d.printer;
    }

    /** A native print job was obtained: pages go to the native printer. */
    private static boolean isDirectPrint(DocumentPanel2 d)
    {
        return d.autoFit2;
    }

    private static boolean canPrintPage(DocumentPanel2 d)
    {
        return d.autoFit2;
    }

    private static boolean isPrinting(DocumentPanel2 d)
    {
        return d.isPrinting();
    }

    private static void setPrinting(DocumentPanel2 d, boolean printing)
    {
        d.printing = printing;
    }

    private static void setState(DocumentPanel2 d, int state)
    {
        d.state = state;
    }

    private static int getPointerMode(DocumentPanel2 d)
    {
        return d.state;
    }

    private static int getScaleMode(DocumentPanel2 d)
    {
        return d.getScaleMode();
    }

    /** The print resolution kept in the preferences; 0 leaves the printer's own. */
    private static int getResolution(DocumentPanel2 d)
    {
        d.ensurePrefReader();
        return d.ioStream != null ? d.ioStream.getResolution(d.context) : 0;
    }

    /** Resolutions are dots per inch (TIFF resolution unit 2). */
    private static int getResolutionUnit(DocumentPanel2 d)
    {
        return 2;
    }

    /** The page view keeps its own output mode; prints use the default (0). */
    private static int getOutputMode(DocumentPanel2 d)
    {
        return 0;
    }

    private static RenderOptions getRenderOptions(DocumentPanel2 d)
    {
        return d.getRenderOptions();
    }

    private static boolean isPrintNotes(DocumentPanel2 d)
    {
        return d.isPrintStickyNotes();
    }

    /** Only notes that have text are printed on the note pages. */
    public final boolean isNoteFilterOn()
    {
        return printStickyNotesText;
    }

    private static void setDocStarted(DocumentPanel2 d, boolean started)
    {
        d.animating = started;
    }

    private static void fireEvent(DocumentPanel2 d, EventFlag e)
    {
        d.dispatch(e);
    }

    private static void postFlag(DocumentPanel2 d, EventFlag e)
    {
        d.dispatch(e);
    }

    private static void refreshState(DocumentPanel2 d)
    {
        d.refreshView5();
    }

    private static void closePrinter(DocumentPanel2 d)
    {
        d.closePrinter();
    }

    /** Closes the filter of the image the print loaded for its separator pages. */
    private static void closeCachedCalc(DocumentPanel2 d)
    {
        try
        {
            if (d.annotFilter != null)
            {
                d.annotFilter.close(d.cachedImage, d.context);
                d.annotFilter = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    private static void prepareDisplayPage(DocumentPanel2 d, DocumentPanel2 owner)
    {
        d.startLoad(owner);
    }

    private static void attachOwner(DocumentPanel2 d, DocumentPanel2 owner)
    {
        d.startLoad(owner);
    }

    private static String getString(DocumentPanel2 d, int id)
    {
        return d.getMessage(id);
    }

    /** The print region is the clip rectangle kept for range prints. */
    private static int getRegionX(DocumentPanel2 d)
    {
        return d.clipBounds.x;
    }

    private static int getRegionY(DocumentPanel2 d)
    {
        return d.clipBounds.y;
    }

    private static int getRegionWidth(DocumentPanel2 d)
    {
        return d.clipBounds.width;
    }

    private static int getRegionHeight(DocumentPanel2 d)
    {
        return d.clipBounds.height;
    }

    private static void applyPageRange(DocumentPanel2 d, IntHolder[] colours, int page)
    {
        d.applyColorMode(colours, page);
    }

    private static boolean isPagesPrinted(DocumentPanel2 d)
    {
        return d.printImageReady;
    }

    private static void setAlive(DocumentPanel2 d, boolean alive)
    {
        d.printImageReady = alive;
    }

    private static boolean isAlive(DocumentPanel2 d)
    {
        return d.displayPage != null;
    }

    private static int getPrintCopies(DocumentPanel2 d)
    {
        return d.copyCount;
    }

    /** The runner of a print still going, or null. */
    private static Runnable getPrintJobRunner(DocumentPanel2 d)
    {
        return d.listener != null ? (Runnable) d.listener : d.jobRunner;
    }

    /** The thread that prints (AWT route) or runs the print interface (threaded route). */
    private static void setPrintThread(NamedPrintThread t)
    {
        activeTheme = t;
    }

    private static NamedPrintThread getPrintThread()
    {
        return activeTheme;
    }

    /** The thread that starts the threaded route. */
    private static void clearPrintThread(NamedPrintThread t)
    {
        defaultTheme = t;
    }

    private Object printInterface = null;

    /** Loads the print interface of the threaded route by class name. */
    private final void loadThreadClass(String className) throws Exception
    {
        printInterface = AppUtil.createInstance(className);
        if (printInterface == null)
            throw new ClassNotFoundException(className);
    }

    private final Object getPrintInterface()
    {
        return printInterface;
    }

    // ---- document and page (called from DocumentPanel)

    public final DecodeParams getDecodeParams()
    {
        return getDocInfo();
    }

    public final Filter getFilter()
    {
        return engine != null ? engine.getFilter() : null;
    }

    public final DecodeParams getCachedParams(int page)
    {
        return getPageInfo2(page);
    }

    public final DecodeParams getViewInfo()
    {
        return getDocInfo();
    }

    public final int getCurrentPage()
    {
        return getDisplayedPage();
    }

    public final int getPageNumber()
    {
        return getDisplayedPage();
    }

    public final int getLastPage()
    {
        return getPageCount();
    }

    public final int getPageCount(boolean visibleOnly)
    {
        return countPages(visibleOnly);
    }

    public final int getMaxPage(boolean visibleOnly, int page, boolean b)
    {
        return Math.max(countPages(visibleOnly), 1);
    }

    public final int getLastSelectedPage()
    {
        return getDisplayedPage();
    }

    public final int getThumbnailPage()
    {
        return noteHandler != null ? noteHandler.getThumbIndex() : getDisplayedPage();
    }

    public final void reloadThumbnails(int page, boolean layout, boolean refresh)
    {
        // layout: the thumbnails take the size kept on the page view (setThumbnailSize), and the
        // panels are laid out for it as after a resize
        if (layout) {
            noteHandler.setThumbSize(getThumbnailSize());
            startLoadTask();
        }
        resetThumbnails();
        if (refresh)
            refreshThumbnails();
        selectThumb(page);
    }

    public final int getPageWidth(int page)
    {
        Dimension d = getPageSize(page);
        return d != null ? d.width : getPageWidth2();
    }

    public final int getImageWidth()
    {
        return getPageWidth2();
    }

    public final int getImageHeight()
    {
        return getPageHeight();
    }

    public final URL getPageUrl(IndexedItem item, boolean flag)
    {
        return getPageUrlRef(item, flag);
    }

    /** The pages of the document as it was opened (its page list). */
    public final Object[] getPageInfo()
    {
        return getPageUrls();
    }

    public final Object getPageData(int page, boolean source)
    {
        return getPageContent(page, source);
    }

    public final boolean hasPageData()
    {
        return pageData != null;
    }

    /** The source (path or URL, as text) of page (1-based), or null. */
    public final String getPageSource(int page)
    {
        Object o = getPageContent(page, true);
        return o != null ? o.toString() : null;
    }

    public final Object[] getPageOffsets()
    {
        return getPageUrls();
    }

    public final Object[] getSourceSet()
    {
        return getPageUrls();
    }

    public final boolean isUrlList()
    {
        return extraArgs2 != null;
    }

    public final boolean hasSeparatePages()
    {
        return closed2;
    }

    public final Object getSource()
    {
        return getDocument();
    }

    public final Object getImageSource()
    {
        return pageData;
    }

    public final Object getDocumentUrl()
    {
        return pageData;
    }

    public final Object getDocumentContent()
    {
        return getContent();
    }

    /** The compression code of the document's pages (1 none, 2-4 CCITT, 5 LZW, 32773 PackBits). */
    public final int getDocType()
    {
        DecodeParams p = getDocInfo();
        return p != null ? p.compression : 0;
    }

    public final String getFileType()
    {
        DecodeParams p = getDocInfo();
        String type = p != null ? p.mimeType : null;
        return AppUtil.isEmpty(type) ? AppUtil.getExtension(docName) : type;
    }

    public final String getContentSubtype()
    {
        DecodeParams p = getDocInfo();
        return p != null ? p.contentType : null;
    }

    public final String getDescription()
    {
        return getDocTitle();
    }

    public final String getDisplayName()
    {
        return getDocumentTitle();
    }

    public final long getFileSize()
    {
        DecodeParams p = getDocInfo();
        return p != null ? p.length : 0L;
    }

    public final boolean getLoadOptions()
    {
        return engine != null && engine.getLoadOptions();
    }

    /** 1 when the document was opened with its cache flag (openDocument's 7th argument), else 0. */
    public final int getCacheMode()
    {
        return cancelRequested ? 1 : 0;
    }

    public final boolean isCancelled()
    {
        return engine != null && engine.isCancelled();
    }

    public final boolean isDocumentMode()
    {
        return documentOpen;
    }

    public final void finishLoad()
    {
        setEnded(true);
        startGeneration();
    }

    public final void start()
    {
        startLoad();
    }

    public final void activate()
    {
        startLoad();
    }

    public final void setReady(boolean ready)
    {
        if (engine != null)
            engine.setReady(ready);
    }

    public final void setActive(boolean active)
    {
        active2 = active;
        if (engine != null)
            engine.setActive(active);
    }

    public final void setDestroyed(boolean destroyed)
    {
        disposing = destroyed;
    }

    public final void setDisplayName(boolean shown)
    {
        showStatus = shown;
    }

    public final void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public final void setOwner(DocumentPanel owner, boolean attach)
    {
        context = owner;
    }

    public final void attachDocument(DocumentPanel document)
    {
        refreshView4();
    }

    /** Ends a drawing under way and puts the armed tool away. */
    public final void stopViewing()
    {
        cancelDrawing();
    }

    /** The panel closes its document: the view and the preview let go of it. */
    public final void freeResources()
    {
        closeDocument(context);
        flushView();
    }

    public final boolean hasPendingWork()
    {
        return engine != null && engine.hasPendingWork();
    }

    public final void setViewEnabled(boolean enabled)
    {
        setPaintEnabled(enabled);
    }

    public final void setAutoRepaint(boolean on)
    {
        if (engine != null)
            engine.setRepaintEnabled(on);
    }

    public final void setRepaintEnabled(boolean on)
    {
        if (engine != null)
            engine.setRepaintEnabled(on);
        if (noteHandler != null)
            noteHandler.setRepaintEnabled(on);
    }

    public final void scheduleRepaint()
    {
        repaint();
    }

    public final void repaintPage()
    {
        refreshView5();
    }

    public final void repaintHighlights(boolean all)
    {
        if (engine != null)
            engine.refresh(all);
    }

    public final void regenerate()
    {
        startGeneration();
    }

    public final void refresh(boolean all, boolean layout, boolean repaint, boolean thumbs)
    {
        if (layout)
            layoutView();
        if (repaint && engine != null)
            engine.refresh(all);
        if (thumbs)
            refreshThumbnails();
    }

    public final void flushEngine()
    {
        flushView();
    }

    public final void flushImages()
    {
        if (engine != null)
            engine.clearPages();
    }

    public final void mergeBuffers()
    {
        refreshBoth();
    }

    public final void rewind()
    {
        if (engine != null)
            engine.resetPages();
    }

    public final void cancelRendering()
    {
        pauseRendering();
    }

    public final void prepareEngine()
    {
        resumeRendering();
    }

    public final void setBuffered(boolean buffered)
    {
        if (engine != null)
            engine.setBuffered(buffered);
    }

    public final void setPrintMode(boolean on)
    {
        if (engine != null)
            engine.setPrintMode(on);
    }

    public final boolean canPrint()
    {
        return isPrintable2();
    }

    public final boolean decode(DecodeParams params)
    {
        return isOutputPage(params);
    }

    public final Object getBufferInfo()
    {
        return getPageData(getDisplayedPage(), false);
    }

    public final String[] getBufferNames()
    {
        return getPageNames();
    }

    public final IntHolder[] getChannels()
    {
        return fetchPageImages();
    }

    public final void setPageColors(IntHolder[] colours)
    {
        setPageImages(colours);
        if (engine != null)
            engine.setPageImages(colours);
        if (noteHandler != null)
            noteHandler.setPageImages(colours);
    }

    public final void setImages(ImageFormat[] images, int rotation)
    {
        setImageList(images, rotation);
    }

    public final void setObjects(Object[] objects)
    {
        setLayoutValues(objects, true);
    }

    public final void setObjectsEnabled(Object[] objects, boolean enabled)
    {
        setLayoutValues(objects, enabled);
    }

    // ---- view: zoom, fit, rotation, flip, colour

    public final void zoomIn(boolean temporary)
    {
        setZoomFactor(2.0);
    }

    public final void zoomOut(boolean temporary)
    {
        setZoomFactor(0.5);
    }

    public final void zoomToPercent(int percent, DocumentPanel document, boolean temporary)
    {
        setZoomLevel(percent, temporary);
    }

    public final void setZoom(double percent, boolean temporary)
    {
        setZoomLevel(percent, temporary);
    }

    public final void zoomToArea(int x, int y, int w, int h)
    {
        if (engine != null)
            engine.zoomToRect(new Rectangle(x, y, w, h));
    }

    public final void setZoomOut(boolean out)
    {
        if (out)
            zoomOut(false);
        else
            zoomIn(false);
    }

    public final void actualSize(boolean temporary)
    {
        resetZoom();
    }

    public final void fitWindow(boolean temporary)
    {
        setFitPage(true);
    }

    public final void fitWidth(boolean temporary)
    {
        setFitWidth(true);
    }

    public final void fitHeight(boolean temporary)
    {
        setFitHeight(true);
    }

    public final void fitToPanel()
    {
        setFitWidth(true);
    }

    public final boolean isZoomAreaEnabled()
    {
        return zoomAreaEnabled;
    }

    public final void setZoomAreaEnabled(boolean enabled)
    {
        zoomAreaEnabled = enabled;
    }

    public final boolean isZoomAreaMode()
    {
        return engine != null && engine.isZoomArea();
    }

    /** Takes effect only while the zoom area tool is enabled. */
    public final void setZoomAreaMode(boolean on)
    {
        if (engine != null && (zoomAreaEnabled || !on))
            engine.setZoomAreaMode(on);
    }

    /** Off ends a drag of the page in progress: zoom area and crop take the mouse. */
    public final void setDragMode(boolean on)
    {
        if (engine != null && !on)
            engine.endPan();
    }

    public final boolean isCropEnabled()
    {
        return engine != null && engine.isCropEnabled();
    }

    public final boolean isCropMode()
    {
        return engine != null && engine.isCropMode();
    }

    /** Takes effect only while cropping is enabled (setCropEnabled). */
    public final void setCropMode(boolean on)
    {
        if (engine != null)
            engine.setCropMode(on);
    }

    public final int getScaleMode()
    {
        return engine != null ? engine.getScaleMode() : 0;
    }

    public final void rotate(int degrees, boolean draft)
    {
        setRotationDegrees(degrees, draft);
    }

    public final void rotateRight(boolean draft)
    {
        rotateRight();
    }

    public final void rotateLeft(boolean draft)
    {
        rotateLeft();
    }

    public final void rotatePages(int degrees, boolean[] pages)
    {
        setPageFlags(degrees, pages);
    }

    public final void rotatePageAnimated(int page, boolean clockwise, boolean draft)
    {
        boolean[] pages = new boolean[Math.max(getPageCount(), page)];
        if (page >= 1)
            pages[page - 1] = true;
        if (clockwise)
            rotatePagesRight(pages);
        else
            rotatePagesLeft(pages);
    }

    public final void applyRotations(int[] rotations)
    {
        setPageOrder(rotations);
    }

    public final boolean getOrientation()
    {
        return engine != null && engine.isFlipped();
    }

    public final void setOrientation(boolean flipped)
    {
        setFlipped(flipped);
    }

    /** Turns the page upside down (rotate180); draft as for rotateRight(boolean). */
    public final void flip(boolean draft)
    {
        rotateHalf();
    }

    public final boolean isInverted()
    {
        return inverted;
    }

    public final void setInverted(boolean inverted, boolean draft)
    {
        this.inverted = inverted;
        setInvert(inverted);
    }

    public final void invertPages(boolean[] pages, boolean draft)
    {
        setInverted(!inverted, draft);
    }

    public final boolean isGrayscale()
    {
        return grayscale;
    }

    /** The grayscale view setting of the tool bar's grayscale item. */
    public final void setGrayscale(boolean on)
    {
        grayscale = on;
        refreshView5();
    }

    public final boolean isEnhanceOn()
    {
        return getLevelA() != Image2.NEUTRAL || getLevelB() != Image2.NEUTRAL || getLevelC() != Image2.NEUTRAL;
    }

    public final AdjustmentParams getAdjustmentTarget()
    {
        return getPageStyle();
    }

    public final void setBrightness(int value)
    {
        setLevelA(value);
    }

    public final void setContrast(int value)
    {
        setLevelB(value);
    }

    public final void setGamma(int value)
    {
        setLevelC(value);
    }

    public final void setAdjustments(int brightness, int contrast, int gamma)
    {
        setLevelA(brightness);
        setLevelB(contrast);
        setLevelC(gamma);
    }

    public final void setSmoothRendering(boolean on)
    {
        setSmooth(on);
    }

    public final void setTransparent(boolean on)
    {
        setAlphaEnabled(on);
    }

    public final void setSnapEnabled(boolean on)
    {
        setSnap(on);
    }

    public final void setFirstPageOption(boolean on)
    {
        setPageStyleFlag(on);
    }

    public final void setSecondPageOption(boolean on)
    {
        setMenuFlag(on);
    }

    public final int getRenderMode()
    {
        return getLayoutMode();
    }

    public final void setRenderMode(boolean on)
    {
        setRenderFlag(on);
    }

    public final void updatePreviewMode()
    {
        refreshPreview();
    }

    // ---- view modes, position and size

    public final int getLayoutMode()
    {
        return viewMode;
    }

    public final int getEngineMode()
    {
        return viewMode;
    }

    /** The panel's display mode is what the thumbnails show (see setThumbnailMode). */
    public final int getDisplayMode()
    {
        return thumbnailMode;
    }

    public final void setViewMode(int mode, boolean reset)
    {
        applyViewMode(mode, reset, true);
    }

    public final void setDisplayMode(int mode, boolean reset, boolean applyPos)
    {
        setThumbnailMode(mode);
    }

    /**
     * The panel's annotation view mode: in it the page view's annotations are edited while editing
     * (setHidden2) is on; out of it none is and no tool stays armed. The page view stays editable
     * as its view mode made it. isEditing answers the mode asked, isViewMode whether it edits.
     */
    public final void setViewMode(boolean editing)
    {
        annotationViewMode = editing;
        layoutDone = editing && isHidden2();
        if (engine != null)
            engine.setAnnotationEditing(layoutDone);
        if (!layoutDone)
            cancelDrawing();
    }

    public final boolean isViewMode()
    {
        return layoutDone;
    }

    public final boolean isViewModeReady()
    {
        return isReady() && !loadPending;
    }

    public final void setViewState(ImageOptions options)
    {
        setHighlight(options);
    }

    public final void applyViewState(ImageOptions options, boolean saved)
    {
        setHighlight(options, saved);
    }

    /** The page, view mode, zoom and rotation now shown. */
    public final ji.awt.ViewState getViewState()
    {
        ji.awt.ViewState state = new ji.awt.ViewState(jobName);
        state.put("page", Integer.valueOf(getDisplayedPage()));
        state.put("viewMode", Integer.valueOf(viewMode));
        if (engine != null)
        {
            state.put("zoom", Double.valueOf(engine.getScale()));
            state.put("rotation", Integer.valueOf(engine.getRotation()));
        }
        return state;
    }

    public final int getViewX()
    {
        return getLevelA();
    }

    public final int getViewY()
    {
        return getLevelB();
    }

    public final int getViewZ()
    {
        return getLevelC();
    }

    public final void setViewX(int value)
    {
        setLevelA(value);
    }

    public final void setViewY(int value)
    {
        setLevelB(value);
    }

    public final void setViewZ(int value)
    {
        setLevelC(value);
    }

    public final void setViewPosition(int x, int y, int z)
    {
        setAdjustments(x, y, z);
    }

    public final int getScrollX()
    {
        return engine != null ? engine.getScrollX() : 0;
    }

    public final int getScrollY()
    {
        return engine != null ? engine.getScrollY() : 0;
    }

    public final int getViewWidth()
    {
        return getViewSize().width;
    }

    public final int getViewHeight()
    {
        return getViewSize().height;
    }

    public final Dimension getViewSize()
    {
        return engine != null ? engine.getSize() : getSize();
    }

    public final void setViewSize(Dimension size)
    {
        if (size != null)
            setNoteSize(size);
    }

    public final Rectangle getViewBounds()
    {
        return engine != null ? engine.getBounds() : getClipRect();
    }

    public final Point toImagePoint(int x, int y)
    {
        return viewToPage(x, y);
    }

    public final boolean isOnPage(java.awt.event.MouseEvent e)
    {
        return e != null && engine != null && e.getSource() == engine && getPageAt(e.getX(), e.getY()) > 0;
    }

    public final boolean isOwnComponent(Object o)
    {
        return o != null && (o == this || o == engine || o == noteHandler || o == decorator || o == drawer);
    }

    public final boolean isScrolling()
    {
        return engine != null && engine.isPanning();
    }

    public final boolean isTracking()
    {
        return engine != null && engine.isTracking();
    }

    public final boolean isRecording()
    {
        return isBusy();
    }

    public final void setScrollBars(boolean horizontal, boolean vertical, boolean b)
    {
        setShowScrollbars(horizontal || vertical);
    }

    public final void scrollUp(boolean[] pages)
    {
        scrollBy(0, verticalStep);
    }

    public final void scrollDown()
    {
        scrollBy(0, -verticalStep);
    }

    public final void scrollLeft(boolean[] pages)
    {
        scrollBy(horizontalStep, 0);
    }

    public final void scrollRight(boolean[] pages)
    {
        scrollBy(-horizontalStep, 0);
    }

    public final void pageLeft()
    {
        Dimension d = getViewSize();
        scrollBy(Math.max(d.width - horizontalStep, horizontalStep), 0);
    }

    public final void pageRight()
    {
        Dimension d = getViewSize();
        scrollBy(-Math.max(d.width - horizontalStep, horizontalStep), 0);
    }

    // ---- pages and selection

    public final void gotoPage(int page, boolean async)
    {
        showPageIndex(page, async, true);
    }

    public final void nextPage(boolean[] pages, boolean notify)
    {
        int p = nextPageFrom(getDisplayedPage(), pages, 1);
        if (p > 0)
            showPageIndex(p, false, notify);
    }

    public final void previousPage(boolean[] pages, boolean notify)
    {
        int p = nextPageFrom(getDisplayedPage(), pages, -1);
        if (p > 0)
            showPageIndex(p, false, notify);
    }

    /** The next page (1-based) from page in direction step that pages selects (every page when null); 0 if none. */
    private final int nextPageFrom(int page, boolean[] pages, int step)
    {
        int count = getPageCount();
        for (int p = page + step; p >= 1 && p <= count; p += step)
            if (pages == null || p > pages.length || pages[p - 1])
                return p;
        return 0;
    }

    public final void stepForward()
    {
        nextPage(null, true);
    }

    public final void stepBack()
    {
        previousPage(null, true);
    }

    public final void stepForwardAlt()
    {
        showPageIndex(getPageCount(), false, true);
    }

    public final void stepBackAlt()
    {
        showPageIndex(1, false, true);
    }

    public final void focusPage(int page)
    {
        selectThumb(page);
    }

    public final void setPageSelected(int page, boolean selected)
    {
        setPageFlag(page, selected);
    }

    public final void setSelection(boolean[] pages)
    {
        setPageMarks(pages);
    }

    public final void setSelected(boolean selected)
    {
        selected2 = selected;
    }

    public final int getStatus()
    {
        return getStatus(getDisplayedPage());
    }

    public final int getSelectedIndex()
    {
        return getPageMode();
    }

    public final void showItem(int index, boolean select)
    {
        setSelectionIndex(index);
    }

    public final void setAnimationIndex(int index)
    {
        setSelectionIndex(index);
    }

    public final boolean processKey(KeyEvent e)
    {
        return handleKey(e);
    }

    public final void setInteractive(boolean enabled, boolean header)
    {
        setEnabledFlags(enabled, header);
    }

    public final void setInteractionState(boolean enabled, boolean header)
    {
        setEnabledFlags(enabled, header);
    }

    public final void setEditState(boolean editable, boolean header)
    {
        setEnabledFlags(editable, header);
    }

    // ---- the thumbnail notes (the script's note list)

    public final void applyLines(String[] lines)
    {
        setStrings(lines);
    }

    public final void applyLineColors(String[] lines, Color[] colors)
    {
        setColors(lines, colors);
    }

    public final void applyLinesFor(String[] lines, IndexedItem item)
    {
        setNotes(lines);
    }

    public final void applyCommandLines(String[] lines)
    {
        setLayoutValues(lines, true);
    }

    public final void applyTextValue(String text, int index)
    {
        setNoteAt(text, index);
    }

    public final void applyPath(String text)
    {
        setNoteText(text);
    }

    public final void applyValue(double zoom)
    {
        applyZoom(zoom);
    }

    /** A search reached page mode (a page number, not a flip mode): the thumbnails show it again. */
    public final void applyPageMode(int mode)
    {
        refreshThumbnails();
    }

    public final void setColorScheme(String[] names, Color[] colors, String[] altNames, Color[] altColors)
    {
        setColorSchemes(names, colors, altNames, altColors);
    }

    public final String[] getNameList()
    {
        return getSchemeNames();
    }

    public final Color[] getColorList()
    {
        return getSchemeColors();
    }

    public final String[] getGroupNameList()
    {
        return getSchemeLabels();
    }

    public final Color[] getGroupColorList()
    {
        return getSchemeValues();
    }

    public final String[] getAltNameList()
    {
        return getNoteList();
    }

    public final Color[] getAltColorList()
    {
        return getColors();
    }

    public final String[] getValueList()
    {
        return getNoteList();
    }

    public final int getCountValue()
    {
        String[] notes = getNoteList();
        return notes != null ? notes.length : 0;
    }

    // ---- search

    public final void search(String text, boolean select)
    {
        setSearchText(text);
        Vector pages = findTextMatches(text, select);
        if (select && pages != null && !pages.isEmpty())
            showPageIndex(((Integer) pages.elementAt(0)).intValue(), false, true);
    }

    /** The 1-based numbers (Integer) of the pages that mention text. */
    public final Vector findTextMatches(String text, boolean thumbnails)
    {
        return lookupItems(text, thumbnails);
    }

    public final void clearSearch()
    {
        setSearchText(null);
        clearHighlight();
    }

    public final boolean isSearchEnabled()
    {
        return searchable || (engine != null && engine.isReady());
    }

    public final void clearAnnotationLayer()
    {
        clearLayers();
    }

    public final void executeCommand(String command)
    {
        if (context != null && command != null)
            context.handleCommand(command, 0, null, null);
    }

    // ---- annotations

    public final int getActiveType()
    {
        return engine != null ? engine.getActiveType() : -1;
    }

    public final void refreshState()
    {
        if (engine != null)
            engine.refreshState();
    }

    public final void setAnchored(boolean anchored)
    {
        if (engine != null)
            engine.setAnchored(anchored);
    }

    public final void cancelDrawing()
    {
        if (engine != null)
            engine.cancelDrawing();
    }

    public final boolean canDraw()
    {
        return engine != null && engine.canDraw();
    }

    public final void setAnnotationStyle(AnnotationStyle style)
    {
        if (engine != null)
            engine.setAnnotationStyle(style);
    }

    public final boolean startAnnotation(int type, Color line, Color fill, String text, FontSettings font, int fontSize,
                                         int option, String name, String caption, String title, AnnotationStyle style)
    {
        // A chosen tool takes the page's drag: zoom area and crop go off, as their buttons then show.
        if (context != null && context.isZoomArea())
            context.setZoomMode(false);
        if (context != null && context.canCrop())
            context.setCropMode(false);
        return engine != null && engine.startAnnotation(type, line, fill, text, font, fontSize, option, name, caption, title, style);
    }

    /** The variant of the annotation tools (solid text, hyperlink), kept by the view. */
    public final void setToolSubtype(int subtype)
    {
        if (engine != null)
            engine.setToolSubtype(subtype);
    }

    public final int getToolSubtype()
    {
        return engine != null ? engine.getToolSubtype() : 0;
    }

    public final boolean isEditing()
    {
        return annotationViewMode;
    }

    public final boolean isDrawing()
    {
        return getActiveType() > 0;
    }

    public final void finishEditing()
    {
        cancelDrawing();
    }

    public final boolean canRedo()
    {
        return engine != null && engine.canRedo();
    }

    public final AnnotationSet copyAnnotations()
    {
        AnnotationSet set = currentPageInfo();
        return set != null ? set.copy(context) : null;
    }

    public final void setAnnotations(AnnotationSet set, ItemMap properties, Object state, boolean replace)
    {
        applyPage(set, properties, state, replace);
    }

    public final int countAnnotations(int type, int page)
    {
        AnnotationSet set = currentPageInfo();
        if (set == null)
            return 0;
        int n = 0;
        for (int i = 0; i < set.size(); i++)
        {
            Annotation a = set.getAt(i);
            if ((type <= 0 || a.getType() == type) && (page <= 0 || a.getPage(-1) == page))
                n++;
        }
        return n;
    }

    public final void focusAnnotation(int page, int index, int id, boolean select)
    {
        if (page > 0 && page != getDisplayedPage())
            showPageIndex(page, false, true);
        setSelectionIndex(index);
    }

    public final boolean canBurn()
    {
        return isAnnotated();
    }

    public final boolean isBurnEnabled()
    {
        return isAnnotated() && !isLocked();
    }

    public final boolean isPageBurned(int page, boolean b)
    {
        return isPageFlagged(page);
    }

    public final boolean hasStickyNotes()
    {
        AnnotationSet set = currentPageInfo();
        if (set != null)
            for (int i = 0; i < set.size(); i++)
                if (set.getAt(i).getType() == 8)
                    return true;
        return false;
    }

    public final boolean isPrintStickyNotes()
    {
        return printStickyNotes;
    }

    public final void setPrintStickyNotes(boolean on)
    {
        printStickyNotes = on;
    }

    public final boolean isPrintStickyNotesText()
    {
        return printStickyNotesText;
    }

    public final void setPrintStickyNotesText(boolean on)
    {
        printStickyNotesText = on;
    }

    public final void saveAttachment(Attachment attachment, ji.io.SinkWriter out) throws Exception
    {
        streamAttachment(attachment, out);
    }

    public final boolean[] saveImages(String path, int pageCount, boolean[] pages, DocumentPanel notify,
                                      boolean asDocument, boolean stripText, boolean resetAttrs, boolean singleOnly,
                                      boolean preview, boolean forRip, boolean forSeparation, Properties attrs) throws Exception
    {
        return saveDocument(path, pages != null ? 1 : 0, pages, notify, asDocument, stripText, resetAttrs, singleOnly,
                            preview, forRip, forSeparation, attrs);
    }

    // ---- colour separations (the per-page colour codes)

    public final boolean isSeparationVisible(int channel)
    {
        return separations[channel & 3];
    }

    public final void showSeparation(int channel)
    {
        separations[channel & 3] = true;
        refreshView5();
    }

    public final void hideSeparation(int channel)
    {
        separations[channel & 3] = false;
        refreshView5();
    }

    /** Antialiasing on for a non-zero mode. */
    public final void setAntialias(int mode)
    {
        setAntialias(mode != 0);
    }

    public final void setSearchText(String text, boolean highlight)
    {
        setSearchText(text);
    }

    public final void setStatusText(String text)
    {
        setStatusAll(text);
    }

    /** Pages are selected in the thumbnails. */
    public final boolean hasSelectedPages()
    {
        boolean[] mask = noteHandler != null ? noteHandler.getSelectionMask() : null;
        if (mask != null)
            for (int i = 0; i < mask.length; i++)
                if (mask[i])
                    return true;
        return false;
    }

    public final void applyLayout(int mode, boolean reset, boolean applyPos)
    {
        applyViewMode(mode, reset, applyPos);
    }

    public final void paintRegion(Rectangle clip, boolean scaled, int rotation)
    {
        paintRegion2(clip, scaled, rotation);
    }

    /** Prints the whole document (print command 18). */
    public final void printInvisible(Object task, boolean noConfirm)
    {
        printPages(true, 0, null, noConfirm);
    }

    /** Prints the part of the page the view shows (print command 24). */
    public final void printVisible(Object task, boolean noConfirm)
    {
        if (engine != null)
            clipBounds = engine.getVisibleArea();
        printPages(false, 0, null, noConfirm);
    }

    public final void abortPrinting()
    {
        cancelPrint();
    }

    public final void undo()
    {
        if (engine != null)
            engine.undo();
    }

    /**
     * Copies the page image to the clipboard; with area, only the selected area of it, or without
     * a selection the part the view shows (as a zoom to an area leaves it).
     */
    public final void copyPageToClipboard(boolean area)
    {
        if (engine == null)
            return;
        Rectangle part = area ? engine.getSelectionArea() : null;
        if (area && part == null)
            part = engine.getVisibleArea();
        engine.copyToClipboard(part);
    }

    /** What the thumbnails show: page images 0, page text 1, document images 2, document text 3, search hits 4. */
    public final void setThumbnailMode(int mode)
    {
        thumbnailMode = mode;
        refreshThumbnails();
    }

    public final int getThumbnailMode()
    {
        return thumbnailMode;
    }

    public final void setSeparateThumbs(boolean separate)
    {
        if (engine != null)
            engine.setSeparateThumbs(separate);
        if (noteHandler != null)
            noteHandler.setSeparateThumbs(separate);
    }

    /** The part shown of a page that has several (see getPageIndex). */
    public final void setPageIndex(int index)
    {
        pageIndex = index;
        if (engine != null && engine.getCurrentPage() > 0)
            engine.setPageAt(engine.getCurrentPage(), index);
    }

    public final boolean isMagnifierShown()
    {
        return engine != null && engine.isMagnifierShown();
    }

    public final void setMagnifier(boolean show, boolean alternate)
    {
        if (engine != null)
            engine.setMagnifier(show);
    }

    public final boolean isHidden2()
    {
        return engine != null && engine.isHidden();
    }

    private boolean grayscale = false;
    private int thumbnailMode = 0;
    private boolean zoomAreaEnabled = true;

    private boolean selected2 = false;
    private boolean printStickyNotes = false;
    private boolean printStickyNotesText = false;
    private final boolean[] separations = { true, true, true, true };
}
