package app.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.Raster;
import java.awt.image.ShortLookupTable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import app.annotate.Annotation;
import app.annotate.AnnotationDialog;
import ji.v1base.jiPanel;
import app.annotate.AnnotationSet;
import app.annotate.AnnotationStyle;
import ji.adjustment.AdjustmentParams;
import ji.adjustment.PageListener;
import app.graphic.ColorSelectionListener;
import ji.awt.DisplayTheme;
import ji.awt.ItemMap;
import ji.awt.PointList;
import ji.awt.Rect;
import ji.burn.jiBurnerListener;
import ji.document.DocumentPanel;
import ji.document.DocumentPanel2;
import ji.document.IndexedItem;
import ji.ext.ViewState;
import ji.filter.Filter;
import ji.font.FontSettings;
import ji.io.ByteSink;
import ji.net.UrlLoader;
import ji.render.ViewOffset;
import ji.util.AppUtil;
import ji.util.ResultEntry;
import ji.util.jiPrinti;
import ji.v1event.ActionHandler;
import ji.v1event.AppEvent;
import ji.v1event.BorderListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EventFlag;
import ji.v1event.PageEvent;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollEvent;
import ji.v1event.ScrollListener;
import ji.v1event.TipListener;

/**
 * The page view of a document panel: shows one page of the document decoded by the Filter handed
 * to open, with zoom (a percentage or fit to width, height or page), rotation in 90 degree steps
 * (for the view and per page), flip, invert and brightness/contrast/gamma, scrolling, a
 * magnifier, zoom-to-area and rubber-band selection, and the page's annotation layer, which is
 * drawn and edited through an AnnotationDialog. It also prints a page into any Graphics and saves
 * pages as TIFF.
 *
 * Page numbers are 1-based. The zoom is a percentage (100 = one image pixel per screen pixel).
 * Fit modes: 0 fit height, 1 fit width, 2 fit the whole page, 3 none (the zoom is kept).
 */
public class Image2 extends jiPanel
    implements MouseListener, MouseMotionListener, MouseWheelListener, AdjustmentListener
{
    public static final int FIT_HEIGHT = 0;
    public static final int FIT_WIDTH = 1;
    public static final int FIT_PAGE = 2;
    public static final int FIT_NONE = 3;

    /** Thickness of the scroll bars. */
    private static final int BAR = 16;

    /** Set while any view prints a page (PagePrinter sets it around printPage). */
    private static boolean printingNow = false;

    private DocumentPanel context;
    private DocumentPanel2 owner;
    private String jobName;
    private int printCount;
    private boolean printCopy;
    private boolean offscreen;

    // the open document
    private ByteSink documentSink;
    private String documentUrl;
    private String baseUrl;
    private String documentPath;
    private Object[] pageUrls;
    private Object[] pageSources;
    private boolean contentSupplied;
    private Filter filter;
    private DecodeParams decodeParams;
    private ItemMap itemMap;
    private UrlLoader urlLoader;
    private String documentId;
    private Object documentSource;
    private boolean loadOptions;
    private long loadTime;
    private String documentName;
    private String title;
    private boolean loaded = false;
    private boolean ready = false;
    private boolean loading = false;
    private boolean cancelled = false;
    private boolean disposed = false;
    private boolean modified = false;

    // pages
    private int pageCount = 0;
    private int pageTotal = 0;
    private int currentPage = 0;
    private int pageIndex = 0;
    private int lastDrawn = 0;
    private BufferedImage pageImage;
    private BufferedImage adjustedImage;
    private Hashtable pageCache = new Hashtable();
    /** What the last page decode failed with, or null. */
    private String decodeError = null;
    private Hashtable pageFiles = new Hashtable();
    private Hashtable pageRotations = new Hashtable();
    private Hashtable pageFlags = new Hashtable();
    private Hashtable pageStatus = new Hashtable();
    private boolean retainPages = true;
    private boolean[] selectedPages;
    private boolean[] marks;
    private IntHolder[] pageImages;
    private ImageFormat[] images;
    private String[] layerNames;
    private Hashtable layers = new Hashtable();
    private Hashtable hiddenLayers = new Hashtable();

    // view
    private double zoom = 100.0;
    private double savedZoom = 100.0;
    private int fitMode = FIT_NONE;
    private int zoomMode = 0;
    private int scaleMode = 0;
    private int rotation = 0;
    /** The mirror of the page: bit 1 left-right, bit 2 top-bottom (both: half a turn). */
    private int flipMode = 0;
    private boolean flipVertical = false;
    private boolean inverted = false;
    /** Brightness, contrast and gamma: 0 to 100, NEUTRAL leaves the page as decoded. */
    public static final int NEUTRAL = 50;
    private int brightness = NEUTRAL;
    private int contrast = NEUTRAL;
    private int gamma = NEUTRAL;
    private boolean smooth = true;
    private boolean antialias = false;
    private int scrollX = 0;
    private int scrollY = 0;
    private boolean centering = true;
    private boolean showScrollbars = true;
    private Scrollbar hBar;
    private Scrollbar vBar;
    private boolean paintEnabled = true;
    private boolean repaintEnabled = true;
    private boolean layoutEnabled = true;
    private boolean renderEnabled = true;
    private boolean rendering = false;
    private boolean renderPaused = false;
    private int renderStopRequests = 0;
    private Color canvasColor = Color.gray;
    private Color highlightColor = new Color(255, 255, 0);
    private Color shadowColor = null;
    private Image shadowImage = null;
    private Color[] palette;
    private String[] schemeNames;
    private Color[] schemeColors;
    private int borderWidth = 0;
    private int pageBorder = 0;
    private int marginValue = 0;
    private int spacing = 0;
    private int pageSpacing = 0;
    private int pageStep = 1;
    private int dpi = 0;
    private int columns = 1;
    private int lineWidth = 1;
    private int lineSpacing = 0;
    private int tileSize = 0;
    private int cellSize = 0;
    private int selectionIndex = -1;
    private int thumbnailSize = 120;
    private int viewMode = 0;
    private int displayState = 1;
    private int interpolation = 0;
    private Rectangle viewBounds;

    // interaction
    private boolean interactive = true;
    private boolean editable = false;
    private boolean annotationEditing = true;
    private boolean selectable = true;
    private boolean magnifier = false;
    private int magnifierSize = 150;
    private int magnifierZoom = 200;
    private Point mousePoint;
    private boolean zoomArea = false;
    private boolean cropEnabled = false;
    private Rectangle dragRect;
    private Point dragStart;
    private Point panStart;
    private Point panScroll;
    private Rectangle selection;
    private Rectangle cropRect;
    private boolean rightMouseEmulator = false;
    private String tipText;
    private String statusText;
    private String searchTerm;
    private Hashtable statusLines = new Hashtable();
    private Object region;
    private Hashtable regions = new Hashtable();

    // annotations
    private AnnotationDialog annotator;
    private Hashtable annotationSets = new Hashtable();
    private AnnotationSet mainSet;
    private AnnotationSet secondarySet;
    private ItemMap annotationPage;
    private Object annotationState;
    private AnnotationStyle annotationFilter;
    private boolean annotationsVisible = true;
    private Annotation selectedAnnotation;
    private Annotation editAnnotation;
    private boolean modalActive = false;
    private Vector undoStack = new Vector();
    private Vector redoStack = new Vector();

    // printing
    private PrintState printState = new PrintState();
    private boolean printMode = false;
    private boolean buffered = true;
    private boolean printRestricted = false;
    private int printScale = 100;
    private int printPageCount = 0;
    private long printedBytes = 0;
    private Image2 printImage;
    private String header;
    private String footer;
    private Rectangle printRegion;

    // listeners
    private Vector progressListeners = new Vector();
    private Vector borderListeners = new Vector();
    private Vector scrollListeners = new Vector();
    private Vector commandListeners = new Vector();
    private Vector actionListeners = new Vector();
    private Vector actionHandlers = new Vector();
    private Vector pageListeners = new Vector();
    private Vector tipListeners = new Vector();
    private boolean listening = false;
    private boolean notifying = true;

    /** The state that is not the document: kept here so that a flag read back is the flag set. */
    private Hashtable flags = new Hashtable();

    /** Holds the page number a print pass is on. */
    public static class PrintState
    {
        public int pageNumber = 0;
        public int pagesPrinted = 0;
        public boolean started = false;
    }

    /** Save options: saveNative writes the original document bytes instead of re-encoding. */
    public static class SaveOptions
    {
        public boolean saveNative = false;
    }

    /** Settings the annotation tool bar reads (button masks by name). */
    public static class ViewSettings
    {
        private ItemMap buttonRestrictions;

        public ItemMap getButtonRestrictions()
        {
            return buttonRestrictions;
        }

        public void setButtonRestrictions(ItemMap m)
        {
            buttonRestrictions = m;
        }
    }

    private SaveOptions saveOptions = new SaveOptions();
    private ViewSettings settings = new ViewSettings();

    public Image2(DocumentPanel context, DocumentPanel2 owner, String jobName, int printCount,
                  boolean printCopy, boolean offscreen)
    {
        super(jobName);
        this.context = context;
        this.owner = owner;
        this.jobName = jobName;
        this.printCount = printCount;
        this.printCopy = printCopy;
        this.offscreen = offscreen;
        setLayout(null);
        setBackground(canvasColor);
        if (!offscreen && !GraphicsEnvironment.isHeadless())
        {
            // scroll bars are heavyweight: none on a headless (server side) view
            hBar = new Scrollbar(Scrollbar.HORIZONTAL);
            vBar = new Scrollbar(Scrollbar.VERTICAL);
            hBar.setVisible(false);
            vBar.setVisible(false);
            hBar.addAdjustmentListener(this);
            vBar.addAdjustmentListener(this);
            add(hBar);
            add(vBar);
        }
        if (!offscreen)
        {
            addMouseListener(this);
            addMouseMotionListener(this);
            addMouseWheelListener(this);
            addComponentListener(new ComponentAdapter()
            {
                public void componentResized(ComponentEvent e)
                {
                    layoutView();
                }
            });
        }
        try
        {
            annotator = new AnnotationDialog(jobName, 0, false, null);
            annotator.init(this, 0, false, null, owner, false);
        }
        catch (Throwable t)
        {
            annotator = null;
        }
    }

    // ------------------------------------------------------------------ document

    /**
     * Opens a document: sink is the document's bytes, filter the format decoder that
     * FilterEffect chose and params what it found (page count, size). The first page is shown by
     * showPage, which DocumentPanel2 calls next.
     */
    public void open(ByteSink sink, String url, String base, String path, Object[] urls,
                     Object[] sources, boolean content, Filter filter, DecodeParams params,
                     ItemMap items, UrlLoader loader, String docId, Object source, boolean options)
    {
        long start = System.currentTimeMillis();
        loading = true;
        try
        {
            releasePages();
            this.documentSink = sink;
            this.documentUrl = url;
            this.baseUrl = base;
            this.documentPath = path;
            this.pageUrls = urls;
            this.pageSources = sources;
            this.contentSupplied = content;
            this.filter = filter;
            this.decodeParams = params;
            this.itemMap = items;
            this.urlLoader = loader;
            this.documentId = docId;
            this.documentSource = source;
            this.loadOptions = options;
            this.cancelled = false;
            int n = 0;
            if (params != null)
            {
                n = Math.max(params.pageCount, params.declaredPages);
                if (filter != null)
                    n = Math.max(n, filter.getPageCount());
                if (params.lastDrawn > 0)
                    lastDrawn = params.lastDrawn;
            }
            if (n <= 0 && urls != null)
                n = urls.length;
            pageCount = Math.max(n, 1);
            if (pageTotal <= 0)
                pageTotal = pageCount;
            currentPage = 0;
            loaded = true;
        }
        finally
        {
            loading = false;
            loadTime = System.currentTimeMillis() - start;
        }
    }

    /** The form DocumentPanel2 uses for its preview pane; the same as open. */
    public void load(ByteSink sink, String url, String base, String path, Object[] urls,
                     Object[] sources, boolean content, Filter filter, DecodeParams params,
                     ItemMap items, UrlLoader loader, String docId, Object source, boolean options)
    {
        open(sink, url, base, path, urls, sources, content, filter, params, items, loader, docId, source, options);
    }

    public boolean getLoadOptions()
    {
        return loadOptions;
    }

    /**
     * Closes the document: pages and annotation sets are released. The Filter is the panel's (it
     * may be shared with other views) and is closed by the panel.
     */
    public void closeDocument()
    {
        cancelLoad();
        releasePages();
        filter = null;
        decodeParams = null;
        documentSink = null;
        annotationSets.clear();
        mainSet = null;
        secondarySet = null;
        selectedAnnotation = null;
        editAnnotation = null;
        loaded = false;
        ready = false;
        pageCount = 0;
        pageTotal = 0;
        currentPage = 0;
        scrollX = 0;
        scrollY = 0;
        repaintView();
    }

    public void close()
    {
        closeDocument();
    }

    public void closeFile()
    {
        closeDocument();
    }

    public void clear()
    {
        closeDocument();
    }

    public void reset()
    {
        closeDocument();
        zoom = 100.0;
        fitMode = FIT_NONE;
        rotation = 0;
        flipMode = 0;
        inverted = false;
        brightness = NEUTRAL;
        contrast = NEUTRAL;
        gamma = NEUTRAL;
    }

    /** Drops the decoded pages; the document stays open and pages are decoded again on demand. */
    private void releasePages()
    {
        pageCache.clear();
        pageImage = null;
        adjustedImage = null;
    }

    public void releaseImage()
    {
        releasePages();
    }

    public void clearPages()
    {
        releasePages();
        pageFiles.clear();
    }

    public void resetPages()
    {
        releasePages();
    }

    public void disposeImages()
    {
        releasePages();
    }

    public void flush()
    {
        adjustedImage = null;
        if (!retainPages)
            releasePages();
    }

    public void flushCache()
    {
        pageCache.clear();
    }

    public void clearCache()
    {
        pageCache.clear();
    }

    public void prepareCache()
    {
        pageCache.clear();
    }

    public void releaseResources()
    {
        closeDocument();
        disposed = true;
    }

    public void release(boolean a, boolean b)
    {
        releaseResources();
    }

    public void releaseFiles()
    {
        pageFiles.clear();
    }

    public void cancelLoad()
    {
        cancelled = true;
        try
        {
            if (filter != null && decodeParams != null)
                filter.abort(decodeParams);
        }
        catch (Exception e)
        {
        }
    }

    public void abort()
    {
        cancelLoad();
    }

    public void stop()
    {
        cancelLoad();
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public boolean isDisposed()
    {
        return disposed;
    }

    public boolean isLoading()
    {
        return loading;
    }

    /** False when the panel closes its document: the view then lets go of the document's pages, decode parameters and annotations. */
    public void setLoaded(boolean b)
    {
        loaded = b;
        if (!b)
            closeDocument();
    }

    public boolean isReady()
    {
        return ready || (loaded && pageImage != null);
    }

    public void setReady(boolean b)
    {
        ready = b;
    }

    public boolean isDocumentReady()
    {
        return loaded && filter != null;
    }

    public boolean isPreloaded()
    {
        return loaded && pageCache.size() > 0;
    }

    public void finishLoading()
    {
        loading = false;
    }

    public long getLoadTime()
    {
        return loadTime;
    }

    public Filter getFilter()
    {
        return filter;
    }

    public DecodeParams getDecodeParams()
    {
        return decodeParams;
    }

    public DecodeParams getPrimaryImage()
    {
        return decodeParams;
    }

    public DecodeParams getDocumentInfo()
    {
        return decodeParams;
    }

    public void setDocumentInfo(DecodeParams p)
    {
        decodeParams = p;
    }

    public DecodeParams getPageParams(int page)
    {
        return decodeParams;
    }

    public String getDocumentPath()
    {
        return documentPath;
    }

    public String getPath()
    {
        return documentPath;
    }

    public String getPathName()
    {
        return documentPath;
    }

    /** The document's file: the local path of a file: URL, the local copy of another URL, else the name as given. */
    public String getSourceName()
    {
        URL u = documentUrl();
        if (u != null && "file".equals(u.getProtocol()))
            return new java.io.File(u.getPath()).getPath();
        return u != null ? documentPath : documentUrl;
    }

    public String getDocumentName()
    {
        return documentName != null ? documentName : documentPath;
    }

    public void setDocumentName(String s)
    {
        documentName = s;
    }

    public String getDocumentTitle()
    {
        return title != null ? title : getDocumentName();
    }

    public void setTitle(String s)
    {
        title = s;
    }

    public String getStoreTag()
    {
        return documentId;
    }

    public boolean isOpen(String file)
    {
        return file != null && (file.equals(documentPath) || file.equals(documentUrl));
    }

    private URL documentUrl()
    {
        try
        {
            return new URL(documentUrl);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getHost()
    {
        URL u = documentUrl();
        return u != null ? u.getHost() : null;
    }

    public int getPort()
    {
        URL u = documentUrl();
        return u != null ? u.getPort() : -1;
    }

    public String getQuery()
    {
        URL u = documentUrl();
        return u != null ? u.getQuery() : null;
    }

    public String getPrefix()
    {
        String s = getDocumentName();
        if (s == null)
            return null;
        int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        int dot = s.lastIndexOf('.');
        return s.substring(slash + 1, dot > slash ? dot : s.length());
    }

    /** Whether the document's pages come from a page list (each page read from its own URL). */
    public boolean isRemoteSource()
    {
        return pageUrls != null && pageUrls.length > 0;
    }

    public ItemMap getItemMap()
    {
        return itemMap;
    }

    /**
     * The panel this view belongs to: while it prints, the annotation engine leaves this view's
     * annotations out. The panel's print image (the view that prints) has none, so the printed
     * page keeps its annotations.
     */
    public DocumentPanel2 getSource()
    {
        return owner != null && owner.currentImage == this ? null : owner;
    }

    public DocumentPanel getDocument()
    {
        return context;
    }

    public Component getComponent()
    {
        return this;
    }

    public SaveOptions getOptions()
    {
        return saveOptions;
    }

    public ViewSettings getSettings()
    {
        return settings;
    }

    // ------------------------------------------------------------------ pages

    public int getPageCount()
    {
        return pageCount;
    }

    public int getPageTotal()
    {
        return pageTotal > 0 ? pageTotal : pageCount;
    }

    public void setPageTotal(int n)
    {
        pageTotal = n;
        if (n > 0 && loaded)
            pageCount = n;
    }

    public int countPagesFor(boolean visibleOnly, int start, boolean b)
    {
        int n = getPageCount();
        if (!visibleOnly || selectedPages == null)
            return Math.max(0, n - Math.max(start, 1) + 1);
        int c = 0;
        for (int i = Math.max(start, 1); i <= n && i <= selectedPages.length; i++)
            if (selectedPages[i - 1])
                c++;
        return c;
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    public int getPageNumber()
    {
        return currentPage;
    }

    public int getCurrentIndex()
    {
        return currentPage;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setLastDrawn(int n)
    {
        lastDrawn = n;
    }

    /**
     * Shows page (1-based, clamped to the document) with the given index within a multi-part
     * page. The page is decoded through the Filter, the fit mode applied, and border listeners are
     * told with flag 8 once it is shown.
     */
    public void showPage(int page, int index)
    {
        if (!loaded)
            return;
        int p = Math.max(1, Math.min(page, Math.max(pageCount, 1)));
        pageIndex = index;
        boolean changed = p != currentPage || pageImage == null;
        currentPage = p;
        if (changed)
        {
            Filter f = filter;
            BufferedImage img = decode(p);
            // a page of a document closed or replaced while it decoded is not this document's
            if (f != filter)
                return;
            pageImage = img;
            adjustedImage = null;
            scrollX = 0;
            scrollY = 0;
        }
        applyFit();
        layoutView();
        repaintView();
        postFlag(8, p);
    }

    public void showPage(int page)
    {
        showPage(page, pageIndex);
    }

    public void setPageAt(int page, int index)
    {
        showPage(page, index);
    }

    public void setPageAndIndex(int page, int index)
    {
        showPage(page, index);
    }

    public void gotoPage(int page, int mode)
    {
        showPage(page, pageIndex);
    }

    public void setPage(int page, int mode)
    {
        showPage(page, pageIndex);
    }

    public void setCurrentPage(int page)
    {
        showPage(page, pageIndex);
    }

    /** The page a print is on (the shown page stays). */
    public void setPrintPage(int page)
    {
        printState.pageNumber = page;
    }

    /** Decodes page again, e.g. after its file was replaced. */
    public void updatePage(int page)
    {
        pageCache.remove(Integer.valueOf(page));
        if (page == currentPage)
        {
            pageImage = null;
            showPage(page, pageIndex);
        }
    }

    public void releasePage(int page, int mode)
    {
        pageCache.remove(Integer.valueOf(page));
        pageFiles.remove(Integer.valueOf(page));
    }

    public void setRetainPages(boolean b)
    {
        retainPages = b;
    }

    public String getPageFile(int page)
    {
        return (String) pageFiles.get(Integer.valueOf(page));
    }

    public boolean ownsPageFile(String file, int page)
    {
        return file != null && file.equals(getPageFile(page));
    }

    /** The url or content object of a page (1-based), from the page list the document came with. */
    public Object getPageContent(int page, boolean source)
    {
        Object[] list = source && pageSources != null ? pageSources : pageUrls;
        if (list == null || page < 1 || page > list.length)
            return null;
        return list[page - 1];
    }

    public Object getPageSource(int page, boolean source)
    {
        return getPageContent(page, source);
    }

    public String getPageName(int page)
    {
        Object o = getPageContent(page + 1, false);
        return o != null ? o.toString() : null;
    }

    public String[] getPageNames()
    {
        String[] r = new String[pageCount];
        for (int i = 0; i < pageCount; i++)
            r[i] = getPageName(i);
        return r;
    }

    public URL getPageUrl(IndexedItem ref, boolean b)
    {
        try
        {
            Object o = getPageContent(currentPage, false);
            if (o instanceof URL)
                return (URL) o;
            if (o != null)
                return new URL(o.toString());
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public BufferedImage getPageObject()
    {
        return pageImage;
    }

    public IntHolder[] getPageImages()
    {
        return pageImages;
    }

    public void setPageImages(IntHolder[] holders)
    {
        pageImages = holders;
    }

    public ImageFormat[] getImages()
    {
        return images;
    }

    public void setImages(ImageFormat[] formats, int rotation)
    {
        images = formats;
        if (rotation >= 0)
            setRotation(rotation);
    }

    /**
     * Decodes page p through the document's Filter, keeping the result in the page cache.
     * Returns null when there is no decoder or decoding fails.
     */
    private BufferedImage decode(int p)
    {
        decodeError = null;
        Integer key = Integer.valueOf(p);
        BufferedImage img = (BufferedImage) pageCache.get(key);
        if (img != null)
            return img;
        if (filter == null || decodeParams == null)
            return null;
        rendering = true;
        try
        {
            postCommand(9, null);
            Filter f = filter;
            img = decodeWithFilter(p);
            if (img != null && f == filter)
                pageCache.put(key, img);
            return img;
        }
        catch (Exception e)
        {
            decodeError = e.toString();
            AppUtil.handleException(e);
            return null;
        }
        finally
        {
            rendering = false;
            postCommand(10, null);
        }
    }

    /** The error the last page decode failed with, or null. */
    public String getDecodeError()
    {
        return decodeError;
    }

    /** The Filter decodes the page and sets the page fields of the document's params. */
    private BufferedImage decodeWithFilter(int p) throws Exception
    {
        return filter.getPageImage(decodeParams, p);
    }

    // ------------------------------------------------------------------ geometry

    /** The rotation of page p: the view rotation plus the page's own rotation, 0-270. */
    private int rotationOf(int p)
    {
        Integer r = (Integer) pageRotations.get(Integer.valueOf(p));
        return (((rotation + (r != null ? r.intValue() : 0)) % 360) + 360) % 360;
    }

    private int sourceWidth()
    {
        return pageImage != null ? pageImage.getWidth() : (decodeParams != null ? Math.max(decodeParams.width, 0) : 0);
    }

    private int sourceHeight()
    {
        return pageImage != null ? pageImage.getHeight() : (decodeParams != null ? Math.max(decodeParams.height, 0) : 0);
    }

    /** The page size after rotation, in image pixels. */
    private Dimension rotatedSize()
    {
        int w = sourceWidth();
        int h = sourceHeight();
        int r = rotationOf(currentPage);
        return (r == 90 || r == 270) ? new Dimension(h, w) : new Dimension(w, h);
    }

    private double scale()
    {
        return zoom / 100.0;
    }

    /** The size of the page as drawn, in screen pixels. */
    private Dimension displaySize()
    {
        Dimension d = rotatedSize();
        return new Dimension((int) Math.round(d.width * scale()), (int) Math.round(d.height * scale()));
    }

    /** The area the page is shown in: the component less the visible scroll bars. */
    private Dimension viewSize()
    {
        Dimension d = getSize();
        int w = d.width;
        int h = d.height;
        if (vBar != null && vBar.isVisible())
            w -= BAR;
        if (hBar != null && hBar.isVisible())
            h -= BAR;
        return new Dimension(Math.max(w, 0), Math.max(h, 0));
    }

    /** Where the page's top left corner is drawn in the view (centred when smaller). */
    private Point pageOrigin()
    {
        Dimension v = viewSize();
        Dimension d = displaySize();
        int x = -scrollX;
        int y = -scrollY;
        if (centering && d.width < v.width)
            x = (v.width - d.width) / 2;
        if (centering && d.height < v.height)
            y = (v.height - d.height) / 2;
        return new Point(x + pageBorder, y + pageBorder);
    }

    /**
     * Maps image pixel coordinates of the current page to view coordinates: rotation, then flip,
     * then zoom, then the scroll position.
     */
    private AffineTransform getPageTransform()
    {
        int w = sourceWidth();
        int h = sourceHeight();
        int r = rotationOf(currentPage);
        Dimension rs = rotatedSize();
        AffineTransform t = new AffineTransform();
        Point o = pageOrigin();
        t.translate(o.x, o.y);
        t.scale(scale(), scale());
        applyFlip(t, rs.width, rs.height);
        switch (r)
        {
            case 90:
                t.translate(h, 0);
                t.quadrantRotate(1);
                break;
            case 180:
                t.translate(w, h);
                t.quadrantRotate(2);
                break;
            case 270:
                t.translate(0, w);
                t.quadrantRotate(3);
                break;
            default:
                break;
        }
        return t;
    }

    /** A view point as image pixel coordinates of the current page (rounded, as pagePoint rounds back). */
    public Point viewPoint(int x, int y)
    {
        try
        {
            Point2D p = getPageTransform().inverseTransform(new Point2D.Double(x, y), null);
            return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
        }
        catch (NoninvertibleTransformException e)
        {
            return new Point(x, y);
        }
    }

    /** An image point of the current page as a view point. */
    private Point pagePoint(int x, int y)
    {
        Point2D p = getPageTransform().transform(new Point2D.Double(x, y), null);
        return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
    }

    /** A view point as a point of the whole page (wholePage), where the annotations lie. */
    private Point annotationPoint(int x, int y)
    {
        Point p = viewPoint(x, y);
        Rectangle whole = wholePage();
        p.translate(-whole.x, -whole.y);
        return p;
    }

    /**
     * The whole page, where the annotations lie, in image pixels of the page shown: the page
     * itself, or after a crop the page it was cut from (cropPage's image is a window on that
     * page's raster, its parent), which begins at minus the crop's corner.
     */
    private Rectangle wholePage()
    {
        if (pageImage == null)
            return new Rectangle(0, 0, sourceWidth(), sourceHeight());
        Raster whole = pageImage.getRaster();
        while (whole.getParent() != null)
            whole = whole.getParent();
        return new Rectangle(pageImage.getRaster().getSampleModelTranslateX() - whole.getSampleModelTranslateX(),
                pageImage.getRaster().getSampleModelTranslateY() - whole.getSampleModelTranslateY(), whole.getWidth(), whole.getHeight());
    }

    /** The page number under a view point, or 0 when the point is off the page. */
    public int pageAt(int x, int y)
    {
        return getImageBounds().contains(x, y) ? currentPage : 0;
    }

    /** The page's bounds in the view. */
    public Rectangle getImageBounds()
    {
        Point o = pageOrigin();
        Dimension d = displaySize();
        return new Rectangle(o.x, o.y, d.width, d.height);
    }

    public Rectangle getViewArea()
    {
        Dimension v = viewSize();
        return new Rectangle(scrollX, scrollY, v.width, v.height);
    }

    /** The page size in image pixels, rotated as shown, scaled by the zoom. */
    public Dimension getImageSize()
    {
        return displaySize();
    }

    public Dimension getSurfaceSize()
    {
        return viewSize();
    }

    /** The page width of the decode parameters, not turned, at least 10 (as DocumentPanel2.getPageHeight is). */
    public int getPageWidth()
    {
        return Math.max(decodeParams != null ? decodeParams.width : 0, 10);
    }

    public int getPageHeight()
    {
        return rotatedSize().height;
    }

    public int getPageDpi()
    {
        if (dpi > 0)
            return dpi;
        if (decodeParams != null && decodeParams.xResolution > 0)
            return decodeParams.xResolution;
        return 72;
    }

    public void setDpi(int d)
    {
        dpi = d;
    }

    public int getResourceScale()
    {
        return getPageDpi();
    }

    // ------------------------------------------------------------------ zoom and fit

    /** Applies the fit mode: the zoom follows the view size. Returns true when the zoom changed. */
    private boolean applyFit()
    {
        if (fitMode == FIT_NONE)
            return false;
        Dimension v = viewSize();
        Dimension r = rotatedSize();
        if (v.width <= 0 || v.height <= 0 || r.width <= 0 || r.height <= 0)
            return false;
        // A fitted page needs no scroll bar in its fitted direction; the bar of the other
        // direction is left out of the space when the page overflows that way.
        Dimension s = getSize();
        double zw = (s.width - 2 * pageBorder) * 100.0 / r.width;
        double zh = (s.height - 2 * pageBorder) * 100.0 / r.height;
        boolean bars = showScrollbars && hBar != null;
        if (bars && fitMode == FIT_WIDTH && r.height * zw / 100.0 + 2 * pageBorder > s.height)
            zw = (s.width - 2 * pageBorder - BAR) * 100.0 / r.width;
        if (bars && fitMode == FIT_HEIGHT && r.width * zh / 100.0 + 2 * pageBorder > s.width)
            zh = (s.height - 2 * pageBorder - BAR) * 100.0 / r.height;
        double z;
        if (fitMode == FIT_WIDTH)
            z = zw;
        else if (fitMode == FIT_HEIGHT)
            z = zh;
        else
            z = Math.min(zw, zh);
        z = Math.max(z, 1.0);
        boolean changed = Math.abs(z - zoom) > 1e-9;
        zoom = z;
        return changed;
    }

    /** Sets the zoom in percent; this ends any fit mode. */
    public void zoomTo(double percent, boolean keepFit)
    {
        if (percent <= 0)
            return;
        if (!keepFit)
            fitMode = FIT_NONE;
        Dimension v = viewSize();
        // keep the centre of the view on the same point of the page
        Point c = viewPoint(v.width / 2, v.height / 2);
        zoom = percent;
        Point p = pagePoint(c.x, c.y);
        scrollX += p.x - v.width / 2;
        scrollY += p.y - v.height / 2;
        layoutView();
        repaintView();
        postFlag(15, currentPage);
        postFlag(4, currentPage);
    }

    public void setZoom(double percent)
    {
        zoomTo(percent, false);
    }

    public void setZoomLevel(double percent, boolean temporary)
    {
        if (temporary)
            savedZoom = zoom;
        zoomTo(percent, false);
    }

    /** Multiplies the zoom by factor (2 doubles, 0.5 halves it). */
    public void setZoomFactor(double factor)
    {
        if (factor > 0)
            zoomTo(zoom * factor, false);
    }

    public void resetZoom()
    {
        zoomTo(100.0, false);
    }

    public double getScale()
    {
        return zoom;
    }

    public double getPrecisionZoom()
    {
        return zoom;
    }

    public void setZoomMode(int mode)
    {
        zoomMode = mode;
    }

    public void setScaleMode(int mode)
    {
        scaleMode = mode;
    }

    public int getFitMode()
    {
        return fitMode;
    }

    public boolean isFitMode()
    {
        return fitMode != FIT_NONE;
    }

    /** Sets the fit mode (see the class comment) and applies it at once. */
    public void setFitMode(int mode)
    {
        fitMode = (mode >= FIT_HEIGHT && mode <= FIT_PAGE) ? mode : FIT_NONE;
        applyFit();
        scrollX = 0;
        scrollY = 0;
        layoutView();
        repaintView();
        postFlag(15, currentPage);
        postFlag(4, currentPage);
    }

    private boolean setFit(int mode, boolean on)
    {
        int before = fitMode;
        double z = zoom;
        if (on)
            setFitMode(mode);
        else if (fitMode == mode)
            setFitMode(FIT_NONE);
        return before != fitMode || z != zoom;
    }

    /** Turns fit to width on or off; true when the view changed. */
    public boolean setFitWidth(boolean on)
    {
        return setFit(FIT_WIDTH, on);
    }

    public boolean setFitHeight(boolean on)
    {
        return setFit(FIT_HEIGHT, on);
    }

    public boolean setFitPage(boolean on)
    {
        return setFit(FIT_PAGE, on);
    }

    public void setAutoFit(boolean on)
    {
        setFitMode(on ? FIT_PAGE : FIT_NONE);
    }

    /** Zooms so that rect (view coordinates) fills the view. */
    public void zoomToRect(Rectangle r)
    {
        if (r == null || r.width < 2 || r.height < 2)
            return;
        Dimension v = viewSize();
        Point a = viewPoint(r.x, r.y);
        Point b = viewPoint(r.x + r.width, r.y + r.height);
        double f = Math.min(v.width / (double) r.width, v.height / (double) r.height);
        fitMode = FIT_NONE;
        zoom = zoom * f;
        Point pa = pagePoint(a.x, a.y);
        Point pb = pagePoint(b.x, b.y);
        int cx = (pa.x + pb.x) / 2;
        int cy = (pa.y + pb.y) / 2;
        scrollX += cx - v.width / 2;
        scrollY += cy - v.height / 2;
        layoutView();
        repaintView();
        postFlag(15, currentPage);
        postFlag(4, currentPage);
    }

    // ------------------------------------------------------------------ rotation, flip, colour

    /** Sets the view rotation in degrees (rounded to 90 degree steps). */
    public void setRotation(int degrees)
    {
        int r = ((Math.round(degrees / 90.0f) * 90) % 360 + 360) % 360;
        if (r == rotation)
            return;
        rotation = r;
        applyFit();
        layoutView();
        repaintView();
    }

    public void setRotationDegrees(int degrees, boolean b)
    {
        setRotation(degrees);
    }

    public void applyRotation(int degrees)
    {
        setRotation(degrees);
    }

    public int getRotation()
    {
        return rotation;
    }

    public int getViewRotation()
    {
        return rotationOf(currentPage);
    }

    public int getPageRotation()
    {
        Integer r = (Integer) pageRotations.get(Integer.valueOf(currentPage));
        return r != null ? r.intValue() : 0;
    }

    /** Rotates one page (1-based) to degrees, on top of the view rotation. */
    public void setPageRotation(int degrees, int page, boolean b)
    {
        int r = ((Math.round(degrees / 90.0f) * 90) % 360 + 360) % 360;
        pageRotations.put(Integer.valueOf(page), Integer.valueOf(r));
        if (page == currentPage)
        {
            applyFit();
            layoutView();
            repaintView();
        }
    }

    /** Turns the view 90 degrees clockwise, or the selected annotation when one is selected. */
    public void rotateRight()
    {
        if (selectedAnnotation != null && annotator != null)
        {
            rotateAnnotation(90);
            return;
        }
        setRotation(rotation + 90);
    }

    public void rotateLeft()
    {
        if (selectedAnnotation != null && annotator != null)
        {
            rotateAnnotation(270);
            return;
        }
        setRotation(rotation + 270);
    }

    public void setFlipped(boolean b)
    {
        flipMode = b ? (flipVertical ? 2 : 1) : 0;
        repaintView();
    }

    public boolean isFlipped()
    {
        return flipMode != 0;
    }

    /** Chooses the mirror axis: false mirrors left-right, true top-bottom. */
    public void setFlipAxis(boolean vertical)
    {
        flipVertical = vertical;
        if (flipMode != 0)
            flipMode = vertical ? 2 : 1;
        repaintView();
    }

    /** Whether the magnifier is shown (the panel's magnifier tick and keys ask it). */
    public boolean isPageFlipped()
    {
        return magnifier;
    }

    /** The mirror bits (see flipMode), as the tool bar's flip commands toggle them. */
    public int getPageMode()
    {
        return flipMode;
    }

    /** Mirrors a page of w x h (as shown, after rotation) in t by the flip bits. */
    private void applyFlip(AffineTransform t, double w, double h)
    {
        if ((flipMode & 1) != 0)
        {
            t.translate(w, 0);
            t.scale(-1, 1);
        }
        if ((flipMode & 2) != 0)
        {
            t.translate(0, h);
            t.scale(1, -1);
        }
    }

    /** A flipped page is drawn from the decoded page as it is, so no reload is needed. */
    public boolean isReloadRequired()
    {
        return pageImage == null && loaded;
    }

    public void setInvertFlag(boolean b)
    {
        if (inverted != b)
        {
            inverted = b;
            adjustedImage = null;
            repaintView();
        }
    }

    /**
     * Brightness, 0 to 100 as the viewer's view values and adjust popup have it; NEUTRAL (50)
     * leaves the page as decoded.
     */
    public void setLevelA(int v)
    {
        brightness = Math.max(0, Math.min(100, v));
        adjustedImage = null;
        repaintView();
    }

    /** Contrast, 0 to 100; NEUTRAL leaves the page as decoded. */
    public void setLevelB(int v)
    {
        contrast = Math.max(0, Math.min(100, v));
        adjustedImage = null;
        repaintView();
    }

    /** Gamma, 0 to 100: NEUTRAL is 1.0, every 25 above (below) doubles (halves) it. */
    public void setLevelC(int v)
    {
        gamma = Math.max(0, Math.min(100, v));
        adjustedImage = null;
        repaintView();
    }

    public int getLevelA()
    {
        return brightness;
    }

    public int getLevelB()
    {
        return contrast;
    }

    public int getLevelC()
    {
        return gamma;
    }

    /** The alignment of the page's layers that the image adjust dialog edits. */
    private AdjustmentParams adjustment = new AdjustmentParams();

    public AdjustmentParams getAdjustment()
    {
        return adjustment;
    }

    /**
     * The decoded page with invert and brightness/contrast/gamma applied and its layers lined up
     * (getAdjustment), as drawn.
     */
    public BufferedImage getDisplayImage()
    {
        if (pageImage == null)
            return null;
        if (adjustment.isGeometryChanged() || adjustment.isColorChanged())
            adjustedImage = null;
        // what the image was made from: a setter on another thread while it is made leaves a
        // key that no longer matches, so the next call makes it again
        BufferedImage picture = backgroundPicture();
        Object[] key = { pageImage, Boolean.valueOf(inverted), Integer.valueOf(brightness), Integer.valueOf(contrast),
                Integer.valueOf(gamma), picture };
        BufferedImage img = adjustedImage;
        if (img != null && java.util.Arrays.equals(key, adjustedKey))
            return img;
        img = alignLayers(levelsImage(), picture);
        adjustedImage = img;
        adjustedKey = key;
        return img;
    }

    private Object[] adjustedKey;

    /**
     * Lines the layers up as getAdjustment says, through ImageAdjuster. With a background picture
     * that is the colour (background) layer and the page the one-bit (foreground) layer, laid on
     * the picture's canvas; without one the page is the colour layer over an empty foreground.
     */
    private BufferedImage alignLayers(BufferedImage src, BufferedImage picture)
    {
        AdjustmentParams p = adjustment;
        boolean fg = p.getRotation() != 0 || p.getOffsetX() != 0 || p.getOffsetY() != 0;
        boolean bg = p.getColorRotation() != 0 || p.getColorOffsetX() != 0 || p.getColorOffsetY() != 0;
        p.setGeometryChanged(fg || picture != null);
        p.setColorChanged(bg);
        if (!fg && !bg && picture == null)
            return src;
        ImageBuffer target = new ImageBuffer();
        ImageBuffer page = ImageBuffer.fromImage(src, picture != null ? 1 : 24);
        ImageBuffer colour = picture != null ? ImageBuffer.fromImage(picture, 24) : page;
        ImageBuffer overlay = picture != null ? page : new ImageBuffer(src.getWidth(), src.getHeight(), 1);
        if (!ImageAdjuster.applyAdjustment(this, target, colour, overlay, null, null, p, 0, null, false))
            return src;
        return target.toImage();
    }

    private Object pictureSource;
    private BufferedImage pictureImage;

    /**
     * The background picture of the shown page as the panel stores it (getCurrentObject, or one
     * per page from getCurrentObjectArray): a URL, a file name or the file's bytes; null for none.
     */
    private BufferedImage backgroundPicture()
    {
        Object source = context != null ? context.getCurrentObject() : null;
        Object[] list = context != null ? context.getCurrentObjectArray() : null;
        if (source == null && list != null && currentPage >= 1 && currentPage <= list.length)
            source = list[currentPage - 1];
        if (source != pictureSource)
        {
            pictureSource = source;
            pictureImage = null;
            try
            {
                if (source instanceof URL)
                    pictureImage = ImageIO.read((URL) source);
                else if (source instanceof String)
                    pictureImage = ImageIO.read(new File((String) source));
                else if (source instanceof byte[])
                    pictureImage = ImageIO.read(new ByteArrayInputStream((byte[]) source));
            }
            catch (Exception e)
            {
            }
        }
        return pictureImage;
    }

    /** The decoded page with invert and brightness/contrast/gamma applied. */
    private BufferedImage levelsImage()
    {
        if (!inverted && brightness == NEUTRAL && contrast == NEUTRAL && gamma == NEUTRAL)
            return pageImage;
        short[] lut = new short[256];
        double g = Math.pow(2.0, (gamma - NEUTRAL) / 25.0);
        double c = contrast / (double) NEUTRAL;
        c = c * c;
        for (int i = 0; i < 256; i++)
        {
            double v = i / 255.0;
            v = (v - 0.5) * c + 0.5 + (brightness - NEUTRAL) / (double) NEUTRAL;
            v = Math.max(0.0, Math.min(1.0, v));
            v = Math.pow(v, 1.0 / g);
            int o = (int) Math.round(v * 255.0);
            if (inverted)
                o = 255 - o;
            lut[i] = (short) o;
        }
        BufferedImage src = pageImage;
        if (src.getType() != BufferedImage.TYPE_INT_RGB && src.getType() != BufferedImage.TYPE_INT_ARGB)
        {
            BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = rgb.createGraphics();
            g2.drawImage(src, 0, 0, null);
            g2.dispose();
            src = rgb;
        }
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        new LookupOp(new ShortLookupTable(0, lut), null).filter(src, dst);
        return dst;
    }

    public BufferedImage getImage(boolean adjusted)
    {
        return adjusted ? getDisplayImage() : pageImage;
    }

    public BufferedImage getScaledImage()
    {
        return getDisplayImage();
    }

    public Image getScaledSource()
    {
        return pageImage;
    }

    public void setSmoothFlag(boolean b)
    {
        smooth = b;
        repaintView();
    }

    public void setSmoothEdges(boolean b)
    {
        smooth = b;
        repaintView();
    }

    public void setAntialiasing(boolean b)
    {
        antialias = b;
        repaintView();
    }

    public void setInterpolation(int mode, boolean b)
    {
        interpolation = mode;
        smooth = mode != 0;
    }

    // ------------------------------------------------------------------ scrolling

    private void clampScroll()
    {
        Dimension v = viewSize();
        Dimension d = displaySize();
        scrollX = Math.max(0, Math.min(scrollX, d.width + 2 * pageBorder - v.width));
        scrollY = Math.max(0, Math.min(scrollY, d.height + 2 * pageBorder - v.height));
    }

    /** Lays out the scroll bars for the current page size and zoom. */
    public void layoutView()
    {
        if (!layoutEnabled)
            return;
        applyFit();
        Dimension s = getSize();
        Dimension d = displaySize();
        boolean bars = showScrollbars && hBar != null;
        boolean needH = bars && d.width + 2 * pageBorder > s.width;
        boolean needV = bars && d.height + 2 * pageBorder > s.height - (needH ? BAR : 0);
        if (needV && !needH)
            needH = bars && d.width + 2 * pageBorder > s.width - BAR;
        if (hBar != null)
        {
            hBar.setVisible(needH);
            vBar.setVisible(needV);
        }
        clampScroll();
        Dimension v = viewSize();
        if (needH)
        {
            hBar.setBounds(0, s.height - BAR, v.width, BAR);
            hBar.setValues(scrollX, v.width, 0, d.width + 2 * pageBorder);
            hBar.setBlockIncrement(Math.max(v.width - 20, 1));
            hBar.setUnitIncrement(20);
        }
        if (needV)
        {
            vBar.setBounds(s.width - BAR, 0, BAR, v.height);
            vBar.setValues(scrollY, v.height, 0, d.height + 2 * pageBorder);
            vBar.setBlockIncrement(Math.max(v.height - 20, 1));
            vBar.setUnitIncrement(20);
        }
    }

    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        if (e.getSource() == hBar)
            scrollX = e.getValue();
        else
            scrollY = e.getValue();
        repaintView();
        fireScrolled();
    }

    public int getScrollX()
    {
        return scrollX;
    }

    public int getScrollY()
    {
        return scrollY;
    }

    public int getOffsetX()
    {
        return pageOrigin().x;
    }

    public int getOffsetY()
    {
        return pageOrigin().y;
    }

    public void setOffsets(int x, int y)
    {
        scrollX = -x;
        scrollY = -y;
        clampScroll();
    }

    public boolean isScrolled()
    {
        return scrollX != 0 || scrollY != 0;
    }

    /** Scrolls by dx, dy screen pixels. */
    public void scrollBy(int dx, int dy, boolean repaint, boolean b)
    {
        scrollX += dx;
        scrollY += dy;
        layoutView();
        if (repaint)
            repaintView();
        fireScrolled();
    }

    /** Scrolls so that point (image pixels of the page) is the top left of the view. */
    public void scrollTo(Point p, boolean repaint)
    {
        if (p == null)
            return;
        Point v = pagePoint(p.x, p.y);
        scrollX += v.x;
        scrollY += v.y;
        layoutView();
        if (repaint)
            repaintView();
        fireScrolled();
    }

    /** Scrolls only as far as needed to bring point (image pixels) into view. */
    public void scrollToView(Point p, boolean repaint)
    {
        if (p == null)
            return;
        Point v = pagePoint(p.x, p.y);
        Dimension s = viewSize();
        if (v.x < 0)
            scrollX += v.x;
        else if (v.x >= s.width)
            scrollX += v.x - s.width + 1;
        if (v.y < 0)
            scrollY += v.y;
        else if (v.y >= s.height)
            scrollY += v.y - s.height + 1;
        layoutView();
        if (repaint)
            repaintView();
        fireScrolled();
    }

    /** Centres the view on point (image pixels). */
    public void centerOn(Point p, boolean repaint)
    {
        if (p == null)
            return;
        Point v = pagePoint(p.x, p.y);
        Dimension s = viewSize();
        scrollX += v.x - s.width / 2;
        scrollY += v.y - s.height / 2;
        layoutView();
        if (repaint)
            repaintView();
        fireScrolled();
    }

    public void setCentering(boolean b)
    {
        centering = b;
    }

    public void setViewBounds(int x, int y, int w, int h)
    {
        viewBounds = new Rectangle(x, y, w, h);
        if (w > 0 && h > 0)
            zoomToRect(new Rectangle(pagePoint(x, y).x, pagePoint(x, y).y,
                    (int) Math.round(w * scale()), (int) Math.round(h * scale())));
    }

    public void setShowScrollbars(boolean b)
    {
        showScrollbars = b;
        layoutView();
    }

    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
        layoutView();
    }

    // ------------------------------------------------------------------ painting

    public void update(Graphics g)
    {
        paint(g);
    }

    public void paint(Graphics g)
    {
        if (!paintEnabled || g == null)
            return;
        paintView(g);
    }

    /** Component.print: the view as it is shown. */
    public void print(Graphics g)
    {
        paintView(g);
    }

    private void repaintView()
    {
        if (repaintEnabled && paintEnabled && isShowing())
            repaint();
    }

    private void setHints(Graphics2D g2)
    {
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, smooth && zoom < 100.0
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias
                ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /** Draws the page, its annotations, the rubber band and the magnifier into g. */
    private void paintView(Graphics g)
    {
        Dimension v = viewSize();
        Graphics2D g2 = (Graphics2D) g.create(0, 0, v.width, v.height);
        try
        {
            g2.setColor(canvasColor);
            g2.fillRect(0, 0, v.width, v.height);
            BufferedImage img = getDisplayImage();
            if (img == null)
                return;
            setHints(g2);
            Rectangle r = getImageBounds();
            if (shadowColor != null)
            {
                g2.setColor(shadowColor);
                g2.fillRect(r.x + 4, r.y + 4, r.width, r.height);
            }
            g2.drawImage(img, getPageTransform(), null);
            if (borderWidth > 0)
            {
                g2.setColor(Color.black);
                for (int i = 1; i <= borderWidth; i++)
                    g2.drawRect(r.x - i, r.y - i, r.width + 2 * i - 1, r.height + 2 * i - 1);
            }
            paintAnnotations(g2, getPageTransform(), scale());
            paintHits(g2, getPageTransform());
            Rectangle band = dragRect != null ? dragRect : selection;
            if (band != null)
            {
                g2.setColor(highlightColor);
                g2.setXORMode(Color.white);
                g2.drawRect(band.x, band.y, band.width, band.height);
                g2.setPaintMode();
            }
            if (magnifier && mousePoint != null)
                paintMagnifier(g2, img);
        }
        finally
        {
            g2.dispose();
        }
    }

    /**
     * The magnifier: a square around the mouse showing the page at magnifierZoom percent of the
     * current zoom.
     */
    private void paintMagnifier(Graphics2D g2, BufferedImage img)
    {
        int s = magnifierSize;
        int x = mousePoint.x - s / 2;
        int y = mousePoint.y - s / 2;
        Graphics2D m = (Graphics2D) g2.create(x, y, s, s);
        try
        {
            m.setColor(canvasColor);
            m.fillRect(0, 0, s, s);
            AffineTransform t = new AffineTransform();
            double f = magnifierZoom / 100.0;
            t.translate(s / 2.0, s / 2.0);
            t.scale(f, f);
            t.translate(-mousePoint.x, -mousePoint.y);
            t.concatenate(getPageTransform());
            setHints(m);
            m.drawImage(img, t, null);
            m.setColor(Color.black);
            m.drawRect(0, 0, s - 1, s - 1);
        }
        finally
        {
            m.dispose();
        }
    }

    /**
     * Draws the page's annotations through the annotation engine. The engine works in pixels of
     * the whole page: g is given the page transform t (offset, zoom s, rotation) and the whole
     * page's place (wholePage), so what it draws lands on the page as shown, cropped or not.
     */
    private void paintAnnotations(Graphics g, AffineTransform t, double s)
    {
        AnnotationSet set = mainSet;
        if (!annotationsVisible || annotator == null || set == null)
            return;
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            Rectangle clip = g2.getClipBounds();
            if (clip == null)
                clip = new Rectangle(0, 0, getSize().width, getSize().height);
            g2.transform(t);
            Rectangle whole = wholePage();
            g2.translate(whole.x, whole.y);
            Rectangle pc = g2.getClipBounds();
            if (pc == null)
                pc = clip;
            ViewOffset vo = new ViewOffset(g2, 0, 0, lineWidth);
            Rect area = new Rect(pc.x, pc.y, pc.width, pc.height);
            DisplayTheme theme = new DisplayTheme();
            theme.x = whole.width;
            theme.y = whole.height;
            // The set is followed by the zoom and then by the rotation the engine adds to each
            // annotation's own; g already carries the page's rotation, so that one is 0.
            annotator.drawAnnotationSet(annotationParams(), vo, g2, set, 1.0, 0, getPageHeight(), false,
                    area, new Rect(area), 0, false, this, context, new Rect(area), theme, new Rect(area),
                    true, true, true, true, 0, 0, currentPage, owner, urlLoader, false, true, pageIndex, true);
        }
        catch (Throwable e)
        {
            if (AppUtil.isDebug())
                e.printStackTrace();
        }
        finally
        {
            g2.dispose();
        }
    }

    /**
     * The search hits on the page shown, in the highlight colour: the panel keeps them as result
     * entries of their page, each with its rectangles in page pixels at the entry's resolution
     * (scale, dots per inch). The hit is XORed on, so the page's text stays readable.
     */
    private void paintHits(Graphics g, AffineTransform t)
    {
        Vector hits = context != null && currentPage > 0 ? context.getEntriesByType(currentPage) : null;
        if (hits == null || hits.isEmpty())
            return;
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.transform(t);
            g2.setColor(highlightColor);
            g2.setXORMode(Color.white);
            for (int i = 0; i < hits.size(); i++)
            {
                ResultEntry hit = (ResultEntry) hits.elementAt(i);
                double f = hit.scale > 0 ? getPageDpi() / hit.scale : 1.0;
                for (int j = 0; hit.items != null && j < hit.items.size(); j++)
                {
                    if (!(hit.items.elementAt(j) instanceof Rectangle))
                        continue;
                    Rectangle r = (Rectangle) hit.items.elementAt(j);
                    g2.fillRect((int) Math.round(r.x * f), (int) Math.round(r.y * f),
                            (int) Math.round(r.width * f), (int) Math.round(r.height * f));
                }
            }
        }
        finally
        {
            g2.dispose();
        }
    }

    /** The document's params set to the page shown, as the annotation engine reads them. */
    private DecodeParams annotationParams()
    {
        DecodeParams p = decodeParams;
        if (p == null)
            return null;
        p.page = Math.max(currentPage, 1);
        Rectangle whole = wholePage();
        p.width = p.baseWidth = whole.width;
        p.height = p.baseHeight = whole.height;
        if (p.defaults == null)
            p.defaults = p.copy(false);
        return p;
    }

    /** Paints part of the view (view coordinates) into the component. */
    public void paintRegion(Rectangle r, boolean scaled, int rot)
    {
        Graphics g = getGraphics();
        if (g == null)
            return;
        try
        {
            if (r != null)
                g.clipRect(r.x, r.y, r.width, r.height);
            paintView(g);
        }
        finally
        {
            g.dispose();
        }
    }

    /** Where the annotation engine paints the edit tool bar, after a paint: the view, in page pixels. */
    public Graphics getOffscreenGraphics()
    {
        Graphics g = getGraphics();
        if (g != null && loaded)
        {
            ((Graphics2D) g).transform(getPageTransform());
            Rectangle whole = wholePage();
            g.translate(whole.x, whole.y);
        }
        return g;
    }

    /**
     * The engine ignores the mouse while it paints the edit tool bar (on its own thread after a
     * paint): waits for that, for half a second at most.
     */
    private void waitForAnnotator()
    {
        for (int i = 0; i < 100 && annotator.isBusy(); i++)
        {
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    public void refresh()
    {
        adjustedImage = null;
        layoutView();
        repaintView();
    }

    public void refresh(boolean all)
    {
        if (all)
            pageImage = null;
        if (all && loaded && currentPage > 0)
            showPage(currentPage, pageIndex);
        else
            refresh();
    }

    public void refresh(Rectangle r)
    {
        if (r != null)
            repaint(r.x, r.y, r.width, r.height);
        else
            refresh();
    }

    public void refreshView()
    {
        refresh();
    }

    public void refreshEngine()
    {
        refresh();
    }

    public void refreshLayout()
    {
        refresh();
    }

    public void refreshExtras()
    {
        repaintView();
    }

    public void refreshSelected()
    {
        repaintView();
    }

    public void redrawAll()
    {
        adjustedImage = null;
        repaintView();
    }

    public void updateView()
    {
        refresh();
    }

    public void updateLayout()
    {
        layoutView();
    }

    public void layoutEngine()
    {
        layoutView();
    }

    public void resetLayout()
    {
        scrollX = 0;
        scrollY = 0;
        layoutView();
    }

    public void invalidateEngine()
    {
        adjustedImage = null;
        invalidate();
    }

    public void clearViewport()
    {
        selection = null;
        dragRect = null;
        repaintView();
    }

    /** Back to the first view of a page: no scroll, no selection, zoom by the fit mode. */
    public void resetView()
    {
        scrollX = 0;
        scrollY = 0;
        selection = null;
        dragRect = null;
        layoutView();
        repaintView();
    }

    public void resetView2()
    {
        resetView();
    }

    public void setPaintEnabled(boolean b)
    {
        paintEnabled = b;
        if (b)
            repaintView();
    }

    public void setRepaintEnabled(boolean b)
    {
        repaintEnabled = b;
        if (b)
            repaintView();
    }

    public void setRepaint(boolean b)
    {
        if (b)
            repaintView();
    }

    public void setLayoutEnabled(boolean b)
    {
        layoutEnabled = b;
        if (b)
            layoutView();
    }

    public void setRenderEnabled(boolean b)
    {
        renderEnabled = b;
    }

    public void setRenderFlag(boolean b)
    {
        renderEnabled = b;
    }

    public void pauseRendering()
    {
        renderPaused = true;
        paintEnabled = false;
    }

    public void resumeRendering()
    {
        renderPaused = false;
        paintEnabled = true;
        repaintView();
    }

    public void pauseWork()
    {
        pauseRendering();
    }

    public void setPaused(boolean b)
    {
        if (b)
            pauseRendering();
        else
            resumeRendering();
    }

    public void setPausedState(boolean b)
    {
        setPaused(b);
    }

    public boolean isWorking()
    {
        return rendering || loading;
    }

    public boolean isBusy()
    {
        return rendering || loading;
    }

    public int getBusyCount()
    {
        return (rendering ? 1 : 0) + (loading ? 1 : 0);
    }

    public boolean hasPendingWork()
    {
        return loading;
    }

    public boolean isStalled()
    {
        return renderPaused;
    }

    public boolean isAnimating()
    {
        return false;
    }

    public void setCanvasColor(Color c)
    {
        if (c != null)
        {
            canvasColor = c;
            super.setBackground(c);
            repaintView();
        }
    }

    public void setBackground(Color c)
    {
        setCanvasColor(c);
    }

    public Color getBackground()
    {
        return canvasColor;
    }

    public Color getBackgroundValue()
    {
        return canvasColor;
    }

    public Color getHighlightValue()
    {
        return highlightColor;
    }

    public void setHighlightValue(Color c)
    {
        if (c != null)
            highlightColor = c;
    }

    public Color getShadowColor()
    {
        return shadowColor;
    }

    public void setShadowColor(Color c)
    {
        shadowColor = c;
        repaintView();
    }

    public Image getShadowImage()
    {
        return shadowImage;
    }

    public void setShadowImage(Image i)
    {
        shadowImage = i;
    }

    public void setShadow(boolean b)
    {
        shadowColor = b ? Color.darkGray : null;
        repaintView();
    }

    public void setPalette(Color[] p)
    {
        palette = p;
    }

    public Color[] getColors()
    {
        return palette;
    }

    public void setColorScheme(String[] names, Color[] colors)
    {
        schemeNames = names;
        schemeColors = colors;
    }

    public String[] getLabels()
    {
        return schemeNames;
    }

    public int getBorderWidth()
    {
        return borderWidth;
    }

    public void setBorderWidth(int w)
    {
        borderWidth = Math.max(0, w);
        repaintView();
    }

    public void setPageBorder(int b)
    {
        pageBorder = Math.max(0, b);
        layoutView();
        repaintView();
    }

    public void setMarginValue(int m)
    {
        marginValue = m;
    }

    public int getMarginTop()
    {
        return marginValue;
    }

    public void setSpacing(int s)
    {
        spacing = s;
    }

    public void setPageSpacing(int s)
    {
        pageSpacing = s;
    }

    public int getLineSpacing()
    {
        return lineSpacing;
    }

    public void setPageStep(int s)
    {
        pageStep = s;
    }

    public void setColumns(int c)
    {
        columns = Math.max(1, c);
    }

    public int getColumns()
    {
        return columns;
    }

    public void setTileSize(int s)
    {
        tileSize = s;
    }

    public void setCellSize(int s)
    {
        cellSize = s;
    }

    public void setSelectionIndex(int i)
    {
        selectionIndex = i;
    }

    public int getSelectedIndex()
    {
        return selectionIndex;
    }

    public int getThumbnailSize()
    {
        return thumbnailSize;
    }

    public void setThumbnailSize(int s)
    {
        thumbnailSize = s;
    }

    public void setViewMode(int m)
    {
        viewMode = m;
    }

    public int getDisplayMode()
    {
        return viewMode;
    }

    public int getDisplayState()
    {
        return displayState;
    }

    public void restoreState(Object pageState, int state)
    {
        displayState = state;
        repaintView();
    }

    public void setVisible(boolean b)
    {
        super.setVisible(b);
        if (b)
            layoutView();
    }

    // ------------------------------------------------------------------ mouse and keys

    /** Shows or hides the magnifier that follows the mouse. */
    public void setMagnifier(boolean on)
    {
        magnifier = on;
        if (!on)
            mousePoint = null;
        repaintView();
        postFlag(9, currentPage);
    }

    public boolean isMagnifierShown()
    {
        return magnifier;
    }

    /** In zoom area mode a rectangle dragged on the page is zoomed to fill the view. */
    public void setZoomAreaMode(boolean on)
    {
        zoomArea = on;
        if (on)
            cropEnabled = false;
        setCursor(Cursor.getPredefinedCursor(on ? Cursor.CROSSHAIR_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    public boolean isZoomArea()
    {
        return zoomArea;
    }

    /** Whether the crop tool may be turned on at all (setCropMode); off also ends crop mode. */
    public void setCropEnabled(boolean on)
    {
        cropAllowed = on;
        if (!on)
            cropEnabled = false;
    }

    public boolean isCropEnabled()
    {
        return cropAllowed;
    }

    private boolean cropAllowed = true;

    /** In crop mode a rectangle dragged on the page becomes the crop area (see getCropArea). */
    public void setCropMode(boolean on)
    {
        if (on && !cropAllowed)
            return;
        cropEnabled = on;
        if (on)
            zoomArea = false;
    }

    public boolean isCropMode()
    {
        return cropEnabled;
    }

    /** The crop area in image pixels of the page, or null. */
    public Rectangle getCropArea()
    {
        return cropRect;
    }

    /**
     * Crops the page shown to r (image pixels). The page before the crop goes on the undo stack
     * (as page number, image and the document's filter), so undo brings it back while that
     * document is open.
     */
    private void cropPage(Rectangle r)
    {
        if (pageImage == null || r == null || r.width < 1 || r.height < 1)
            return;
        undoStack.addElement(new Object[] { Integer.valueOf(currentPage), pageImage, filter });
        pageImage = pageImage.getSubimage(r.x, r.y, r.width, r.height);
        adjustedImage = null;
        pageCache.put(Integer.valueOf(currentPage), pageImage);
        scrollX = 0;
        scrollY = 0;
        applyFit();
        layoutView();
        postFlag(14, currentPage);
    }

    /** The selected area in image pixels of the page, or null. */
    public Rectangle getSelectionArea()
    {
        return selection == null ? null : toImageRect(selection);
    }

    /** The part of the page the view shows, in image pixels of the page. */
    public Rectangle getVisibleArea()
    {
        Dimension v = viewSize();
        return toImageRect(new Rectangle(0, 0, v.width, v.height));
    }

    private Rectangle toImageRect(Rectangle r)
    {
        Point a = viewPoint(r.x, r.y);
        Point b = viewPoint(r.x + r.width, r.y + r.height);
        Rectangle i = new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
        return i.intersection(new Rectangle(0, 0, sourceWidth(), sourceHeight()));
    }

    private static Rectangle band(Point a, Point b)
    {
        return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
    }

    /** The mouse works on annotations: there are some, or a tool is armed to draw the first. */
    private boolean annotating()
    {
        return editable && annotationEditing && annotator != null && (mainSet != null || tool != null);
    }

    public void mousePressed(MouseEvent e)
    {
        if (!interactive)
            return;
        Point p = e.getPoint();
        if (zoomArea || cropEnabled || (selectable && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0))
        {
            dragStart = p;
            dragRect = new Rectangle(p.x, p.y, 0, 0);
            return;
        }
        if (annotating())
        {
            // With a tool armed, only the left button draws; another button does nothing here.
            if (tool != null && e.getButton() != MouseEvent.BUTTON1)
                return;
            waitForAnnotator();
            Graphics g = getGraphics();
            Point q = annotationPoint(p.x, p.y);
            try
            {
                if (drawing != null)
                {
                    // a polygon: each click adds a point, a double click ends it
                    if (e.getClickCount() > 1)
                    {
                        annotator.handleGesture(annotationParams(), 0, g, q.x, q.y, drawing, e.getClickCount(), currentPage,
                                false, context, owner);
                        finishDrawing();
                    }
                    else
                        annotator.handleGesture(annotationParams(), 0, g, q.x, q.y, drawing, currentPage, false, context, owner);
                    repaintView();
                    return;
                }
                if (tool != null && getImageBounds().contains(p))
                {
                    beginDrawing(q, g);
                    repaintView();
                    return;
                }
                if (selectedAnnotation != null && annotator.hitTest(q))
                {
                    // on the selected annotation's edit tool bar: the release runs the marker
                    markerPressed = true;
                    annotator.onMousePressed(q.x, q.y, g, context, owner);
                    return;
                }
                if (pressAnnotation(q, g))
                {
                    // a double click opens a note's text, or another annotation's properties
                    Annotation a = selectedAnnotation;
                    if (e.getClickCount() == 2 && a != null)
                    {
                        editPoint = null;
                        if (a.getType() == 8)
                            editText(a, !a.isEditable(), false);
                        else
                            annotator.showDialog(a, context);
                    }
                    return;
                }
            }
            catch (Throwable t)
            {
                AppUtil.handleException(t);
            }
            finally
            {
                if (g != null)
                    g.dispose();
            }
        }
        panStart = p;
        panScroll = new Point(scrollX, scrollY);
    }

    public void mouseDragged(MouseEvent e)
    {
        Point p = e.getPoint();
        if (dragStart != null)
        {
            dragRect = band(dragStart, p);
            repaintView();
            return;
        }
        if (panStart != null)
        {
            scrollX = panScroll.x - (p.x - panStart.x);
            scrollY = panScroll.y - (p.y - panStart.y);
            layoutView();
            repaintView();
            fireScrolled();
            return;
        }
        if (annotating() && (drawing != null || editPoint != null))
        {
            waitForAnnotator();
            Graphics g = getGraphics();
            try
            {
                if (drawing != null)
                    continueDrawing(annotationPoint(p.x, p.y), g);
                else
                    dragAnnotation(annotationPoint(p.x, p.y), g);
            }
            catch (Throwable t)
            {
                AppUtil.handleException(t);
            }
            finally
            {
                if (g != null)
                    g.dispose();
            }
        }
        if (magnifier)
        {
            mousePoint = p;
            repaintView();
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        Point p = e.getPoint();
        if (dragStart != null)
        {
            Rectangle r = band(dragStart, p);
            dragStart = null;
            dragRect = null;
            if (zoomArea)
                zoomToRect(r);
            else if (cropEnabled)
                cropPage(cropRect = toImageRect(r));
            else
                selection = r.width > 0 && r.height > 0 ? r : null;
            repaintView();
            fireAction("select");
            return;
        }
        if (panStart != null)
        {
            panStart = null;
            panScroll = null;
            return;
        }
        if (annotating())
        {
            waitForAnnotator();
            Graphics g = getGraphics();
            Point q = annotationPoint(p.x, p.y);
            try
            {
                if (editPoint != null)
                {
                    dragAnnotation(q, g);
                    editPoint = null;
                    editNode = -1;
                }
                if (drawing != null && !drawnByClicks(drawing))
                {
                    // a click (no drag) leaves a text, note or stamp at the size it was placed with
                    if (!q.equals(drawStart))
                        continueDrawing(q, g);
                    finishDrawing();
                    repaintView();
                }
                // a click on a marker of the selected annotation's edit tool bar
                if (markerPressed)
                    annotator.onMouseReleased(this, q.x, q.y, g, context, owner);
                markerPressed = false;
            }
            catch (Throwable t)
            {
            }
            finally
            {
                if (g != null)
                    g.dispose();
            }
        }
    }

    public void mouseMoved(MouseEvent e)
    {
        if (magnifier)
        {
            mousePoint = e.getPoint();
            repaintView();
        }
        if (annotating())
        {
            waitForAnnotator();
            Graphics g = getGraphics();
            Point q = annotationPoint(e.getX(), e.getY());
            try
            {
                if (drawing != null)
                    continueDrawing(q, g);
                else
                    annotator.onMouseMoved(q.x, q.y, g, context, owner);
            }
            catch (Throwable t)
            {
            }
            finally
            {
                if (g != null)
                    g.dispose();
            }
        }
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
        if (magnifier)
        {
            mousePoint = null;
            repaintView();
        }
    }

    /** The wheel scrolls the page; with Ctrl it zooms in or out. */
    public void mouseWheelMoved(MouseWheelEvent e)
    {
        if (!interactive)
            return;
        int n = e.getWheelRotation();
        if (e.isControlDown())
            setZoomFactor(Math.pow(1.25, -n));
        else if (e.isShiftDown())
            scrollBy(n * 40, 0, true, false);
        else
            scrollBy(0, n * 40, true, false);
    }

    public Point getCursorPos()
    {
        return mousePoint;
    }

    /**
     * Keys: a selected text annotation takes them as typing; else the arrows scroll, + and -
     * zoom, Delete removes the selected annotation while annotations are edited. Returns true
     * when the key was used; Home and End are left to the panel's shortcuts (first and last
     * page).
     */
    public boolean handleKey(KeyEvent e)
    {
        Annotation sel = selectedAnnotation;
        if (annotating() && sel != null && sel.getType() == 7 && sel.isEditable() && e.getID() == KeyEvent.KEY_PRESSED)
        {
            // a selected text annotation is typed into in place; its box follows the text
            annotator.handleKey(this, context, sel, e, new PointList(), null);
            sel.measureText(context, jobName, owner, 1.0);
            sel.setChanged(true);
            modified = true;
            repaintView();
            return true;
        }
        if (annotating() && selectedAnnotation != null && e.getID() == KeyEvent.KEY_PRESSED
                && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE))
        {
            deleteSelected();
            return true;
        }
        if (e.getID() != KeyEvent.KEY_PRESSED)
            return false;
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_LEFT:
                scrollBy(-20, 0, true, false);
                return true;
            case KeyEvent.VK_RIGHT:
                scrollBy(20, 0, true, false);
                return true;
            case KeyEvent.VK_UP:
                scrollBy(0, -20, true, false);
                return true;
            case KeyEvent.VK_DOWN:
                scrollBy(0, 20, true, false);
                return true;
            case KeyEvent.VK_ADD:
            case KeyEvent.VK_PLUS:
                setZoomFactor(1.25);
                return true;
            case KeyEvent.VK_SUBTRACT:
            case KeyEvent.VK_MINUS:
                setZoomFactor(0.8);
                return true;
            case KeyEvent.VK_ESCAPE:
                clearSelection();
                return selectedAnnotation == null;
            default:
                return false;
        }
    }

    /** Events that reach the view as objects: keys and mouse events are handled, others ignored. */
    public boolean handleEvent(EventObject e)
    {
        if (e instanceof KeyEvent)
            return handleKey((KeyEvent) e);
        if (e instanceof MouseWheelEvent)
        {
            mouseWheelMoved((MouseWheelEvent) e);
            return true;
        }
        return false;
    }

    public void setInteractive(boolean b)
    {
        interactive = b;
    }

    public boolean isInteractive()
    {
        return interactive;
    }

    public void setSelectable(boolean b)
    {
        selectable = b;
    }

    public boolean isSelectable()
    {
        return selectable;
    }

    public boolean isSelecting()
    {
        return dragStart != null;
    }

    public boolean isPanning()
    {
        return panStart != null;
    }

    /** Ends a drag of the page in progress. */
    public void endPan()
    {
        panStart = null;
        panScroll = null;
    }

    public boolean hasSelection()
    {
        return selection != null || selectedAnnotation != null;
    }

    public void clearSelection()
    {
        clearSelection(true);
    }

    public void clearSelection(boolean repaint)
    {
        selection = null;
        dragRect = null;
        if (selectedAnnotation != null)
            selectedAnnotation.setSelected(false);
        selectedAnnotation = null;
        if (repaint)
            repaintView();
    }

    public void clearSelectionState()
    {
        clearSelection(false);
    }

    public void clearHighlight(boolean repaint)
    {
        searchTerm = null;
        if (repaint)
            repaintView();
    }

    public void setRightMouseEmulator(boolean b)
    {
        rightMouseEmulator = b;
    }

    public boolean isRightMouseEmulator()
    {
        return rightMouseEmulator;
    }

    public String getTipText()
    {
        return tipText;
    }

    public void setTipText(String s)
    {
        tipText = s;
    }

    public void setStatusText(String s)
    {
        statusText = s;
        postCommand(1, s);
    }

    public void setStatus(String s)
    {
        setStatusText(s);
    }

    /** Sets status line index to text; returns what the line held before. */
    public String a(int index, String text)
    {
        Integer k = Integer.valueOf(index);
        String before = (String) statusLines.get(k);
        if (text == null)
            statusLines.remove(k);
        else
            statusLines.put(k, text);
        return before;
    }

    public void setSearchTerm(String s)
    {
        searchTerm = s;
    }

    public String getSearchString()
    {
        return searchTerm;
    }

    /** Whether the document's metadata or page names mention text. */
    public boolean containsText(String text)
    {
        if (text == null)
            return false;
        String[] names = getPageNames();
        for (int i = 0; i < names.length; i++)
            if (names[i] != null && names[i].indexOf(text) >= 0)
                return true;
        return getDocumentTitle() != null && getDocumentTitle().indexOf(text) >= 0;
    }

    /** The 1-based numbers (Integer) of the pages whose names contain text. */
    public Vector findItems(String text)
    {
        Vector v = new Vector();
        String[] names = getPageNames();
        for (int i = 0; text != null && i < names.length; i++)
            if (names[i] != null && names[i].indexOf(text) >= 0)
                v.addElement(Integer.valueOf(i + 1));
        return v;
    }

    // ------------------------------------------------------------------ regions and layers

    public Object getRegion()
    {
        return region;
    }

    public void setRegionData(Rectangle r, Object key)
    {
        if (key == null)
            return;
        if (r == null)
            regions.remove(key);
        else
            regions.put(key, r);
        region = key;
    }

    public Rectangle getRegionBounds(Object key)
    {
        return key == null ? null : (Rectangle) regions.get(key);
    }

    public int indexOf(Object key)
    {
        Vector keys = new Vector(regions.keySet());
        return keys.indexOf(key);
    }

    public String[] getLayerNames()
    {
        return layerNames;
    }

    public void setLayerNames(String[] names)
    {
        layerNames = names;
    }

    public void setObjectLayer(Object o, int layer)
    {
        if (o != null)
            layers.put(o, Integer.valueOf(layer));
    }

    public void setObjectsLayer(Object[] os, int layer)
    {
        for (int i = 0; os != null && i < os.length; i++)
            setObjectLayer(os[i], layer);
    }

    public void setLayer(int layer)
    {
        hiddenLayers.remove(Integer.valueOf(layer));
    }

    public boolean isLayerVisible(int layer)
    {
        return !hiddenLayers.containsKey(Integer.valueOf(layer));
    }

    public void clearLayers()
    {
        layers.clear();
        hiddenLayers.clear();
    }

    public boolean isLayeredView()
    {
        return !layers.isEmpty();
    }

    // ------------------------------------------------------------------ pages selected, flagged

    public void selectPages(boolean[] pages)
    {
        selectedPages = pages;
    }

    public void setPageSelection(boolean b, boolean[] pages)
    {
        selectedPages = pages;
    }

    public void setPageMask(boolean b, boolean[] pages)
    {
        selectedPages = pages;
    }

    public void setAllPageFlags(boolean b, boolean[] pages)
    {
        for (int i = 0; pages != null && i < pages.length; i++)
            pageFlags.put(Integer.valueOf(i + 1), Boolean.valueOf(pages[i]));
    }

    public void setPageFlags(int page, boolean b, boolean[] pages)
    {
        setAllPageFlags(b, pages);
    }

    public void setPageFlag(int page, boolean flag)
    {
        pageFlags.put(Integer.valueOf(page), Boolean.valueOf(flag));
    }

    public boolean[] getPageFlags()
    {
        boolean[] r = new boolean[pageCount];
        for (int i = 0; i < r.length; i++)
        {
            Boolean b = (Boolean) pageFlags.get(Integer.valueOf(i + 1));
            r[i] = b != null && b.booleanValue();
        }
        return r;
    }

    public void setMarks(boolean[] m)
    {
        marks = m;
    }

    public int getStatus(int page)
    {
        Integer s = (Integer) pageStatus.get(Integer.valueOf(page));
        if (s != null)
            return s.intValue();
        return pageCache.containsKey(Integer.valueOf(page)) ? 1 : 0;
    }

    public void setPageRegion(int page, int status, int c)
    {
        pageStatus.put(Integer.valueOf(page), Integer.valueOf(status));
    }

    // ------------------------------------------------------------------ annotations

    /**
     * Hands the view the document's annotations (one set for all pages; each annotation knows
     * its page). Returns true: the view takes them also before its document is open (a new
     * window's panel is handed its parent's before it loads the document) and shows them with it.
     */
    public boolean applyPage(AnnotationSet set, ItemMap properties, Object state, boolean replace)
    {
        if (replace || mainSet == null)
            mainSet = set;
        else if (set != null && set != mainSet)
            mainSet.merge(set);
        if (properties != null)
            annotationPage = properties;
        annotationState = state;
        selectedAnnotation = null;
        repaintView();
        return true;
    }

    /** The same as applyPage: copies annotation state from the thumbnail panel. */
    public boolean a(AnnotationSet set, ItemMap properties, Object state, boolean replace)
    {
        return applyPage(set, properties, state, replace);
    }

    public AnnotationSet cj()
    {
        return mainSet;
    }

    public ItemMap bq()
    {
        return annotationPage;
    }

    public Object bp()
    {
        return annotationState;
    }

    public AnnotationSet getMainAnnotationSet()
    {
        return mainSet;
    }

    public AnnotationSet getAnnotations()
    {
        return mainSet;
    }

    public void setAnnotations(AnnotationSet set)
    {
        mainSet = set;
        repaintView();
    }

    /** The annotations of the document's set that show on page index. */
    public AnnotationSet getAnnotationSetAt(int index)
    {
        if (index < 0 || index > Math.max(pageCount, 1))
            return null;
        AnnotationSet page = new AnnotationSet(jobName);
        if (mainSet != null)
            for (Annotation a : mainSet.toArray())
                if (a.isOnPage(index))
                    page.add(a);
        return page;
    }

    public AnnotationSet getSecondaryAnnotationSet()
    {
        return secondarySet;
    }

    public void setAnnotationPage(ItemMap m)
    {
        annotationPage = m;
    }

    public AnnotationStyle getAnnotationFilter()
    {
        return annotationFilter;
    }

    public void setAnnotationFilter(AnnotationStyle s)
    {
        annotationFilter = s;
    }

    public void setAnnotationsVisible(boolean b)
    {
        annotationsVisible = b;
        repaintView();
    }

    public boolean isAnnotationsEnabled()
    {
        return annotationsVisible;
    }

    public boolean hasAnnotations()
    {
        return mainSet != null && mainSet.size() > 0;
    }

    public int getItemCount()
    {
        return mainSet != null ? mainSet.size() : 0;
    }

    public void clearAnnotations()
    {
        if (mainSet != null)
        {
            pushUndo();
            mainSet.clear();
        }
        if (selectedAnnotation != null)
            selectedAnnotation.setSelected(false);
        selectedAnnotation = null;
        modified = true;
        repaintView();
    }

    /** Adds an annotation and selects it; one already in the set is only marked changed. */
    public void addAnnotation(Annotation a)
    {
        if (a == null)
            return;
        if (mainSet == null)
            mainSet = new AnnotationSet(jobName);
        if (mainSet.lookup(a) == null)
        {
            pushUndo();
            mainSet.add(a);
            setSelectedAnnotation(a);
        }
        modified = true;
        repaintView();
    }

    public Annotation getSelectedAnnotation()
    {
        return selectedAnnotation;
    }

    public void setSelectedAnnotation(Annotation a)
    {
        if (selectedAnnotation != null && selectedAnnotation != a)
            selectedAnnotation.setSelected(false);
        selectedAnnotation = a;
        if (a != null)
            a.setSelected(true);
        // the edit tool bar is laid out again at the selected annotation
        if (annotator != null)
            annotator.setLayoutDirty(true);
        repaintView();
    }

    public Annotation getEditAnnotation()
    {
        return editAnnotation;
    }

    /** Puts the selected annotation on top of the others. */
    public void bringToFront(Annotation a)
    {
        if (a != null && mainSet != null)
        {
            mainSet.moveToTop(a, true);
            modified = true;
            repaintView();
        }
    }

    /** Puts the selected annotation below the others. */
    public void sendToBack()
    {
        Annotation a = selectedAnnotation;
        if (a == null || mainSet == null)
            return;
        AnnotationSet rebuilt = new AnnotationSet(jobName);
        rebuilt.add(a);
        for (int i = 0; i < mainSet.size(); i++)
        {
            Annotation o = mainSet.getAt(i);
            if (o != a)
                rebuilt.add(o);
        }
        pushUndo();
        mainSet = rebuilt;
        modified = true;
        repaintView();
    }

    /** Deletes the selected annotation, when its permissions let the user delete it. */
    public void deleteSelected()
    {
        Annotation a = selectedAnnotation;
        if (a == null || mainSet == null || !a.canDelete(getAnnotationUser(), false))
            return;
        pushUndo();
        // removed from the set itself: the document's set is the view's
        mainSet.remove(a);
        setSelectedAnnotation(null);
        modified = true;
        repaintView();
    }

    /** What startAnnotation armed: the next press on the page creates an annotation of this kind. */
    private static class AnnotationTool
    {
        int type;
        Color line;
        Color fill;
        String text;
        FontSettings font;
        int fontSize;
        int option;
        String name;
        String caption;
        String title;
        AnnotationStyle style;
    }

    private AnnotationTool tool;
    /** The annotation the mouse is drawing, from its first press (page point drawStart) until it is finished. */
    private Annotation drawing;
    private Point drawStart;
    /** The tool's variant (solid text, hyperlink): 0 is the plain tool. */
    private int toolSubtype = 0;
    /** The page point a move or resize step started from, and the handle dragged (999 the body). */
    private Point editPoint;
    private int editNode = -1;
    /** The press was on the edit tool bar of the selected annotation. */
    private boolean markerPressed;

    /**
     * Arms the annotation tool of type (AnnotationDialog's type codes; 15 is the select tool):
     * the next press on the page creates the annotation there and the mouse draws it. text is a
     * stamp's text, font and fontSize the text font, name, caption and title the annotation's
     * security names. Returns true when the tool is armed.
     */
    public boolean startAnnotation(int type, Color line, Color fill, String text, FontSettings font, int fontSize,
                                   int option, String name, String caption, String title, AnnotationStyle style)
    {
        if (annotator == null || !loaded)
            return false;
        finishDrawing();
        AnnotationTool t = null;
        if (type != 15)
        {
            t = new AnnotationTool();
            t.type = type;
            t.line = line;
            t.fill = fill;
            t.text = text;
            t.font = font;
            t.fontSize = fontSize;
            t.option = option;
            t.name = name;
            t.caption = caption;
            t.title = title;
            t.style = style;
        }
        tool = t;
        activeType = type;
        return true;
    }

    public void setToolSubtype(int subtype)
    {
        toolSubtype = subtype;
    }

    public int getToolSubtype()
    {
        return toolSubtype;
    }

    /** The annotation being drawn with the mouse, or null. */
    public Annotation getDrawingAnnotation()
    {
        return drawing;
    }

    /** Polygon types take a point per click until a double click; the others one press and drag. */
    private static boolean drawnByClicks(Annotation a)
    {
        int s = a.getShapeType();
        return (s == 3 || s == 6) && !a.isFreehand();
    }

    /** The press that creates the armed tool's annotation at page point q. */
    private void beginDrawing(Point q, Graphics g)
    {
        AnnotationTool t = tool;
        DecodeParams p = annotationParams();
        if (mainSet == null)
            mainSet = new AnnotationSet(jobName);
        try
        {
            Annotation a = annotator.createAnnotation(p, currentPage, t.type, q.x, q.y, t.line, t.fill, lineWidth,
                    context, scale(), t.text, toolSubtype, t.font, t.fontSize, t.option, mainSet, owner, t.name,
                    t.caption, t.title, t.style);
            if (a == null)
                return;
            addAnnotation(a);
            drawing = a;
            drawStart = q;
            annotator.handleGesture(p, 0, g, q.x, q.y, a, currentPage, false, context, owner);
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
            drawing = null;
        }
    }

    /**
     * Ends the drawing: the annotation stays selected; a tool that is not anchored is put away.
     */
    private void finishDrawing()
    {
        Annotation a = drawing;
        if (a == null)
            return;
        drawing = null;
        if (drawnByClicks(a))
        {
            // the double click's first press added the last point once more
            PointList pts = a.getPolygon();
            int n = pts.size();
            if (n > 2 && pts.xpoints[n - 1] == pts.xpoints[n - 2] && pts.ypoints[n - 1] == pts.ypoints[n - 2])
                a.setPolygon((Polygon) new PointList(pts.xpoints, pts.ypoints, n - 1));
        }
        annotator.clearSelection2();
        a.setCreating(false);
        if (!anchored)
        {
            tool = null;
            activeType = -1;
        }
        setSelectedAnnotation(a);
        modified = true;
    }

    /** Drawing steps: a drag while drawing, or a move between the clicks of a polygon. */
    private void continueDrawing(Point q, Graphics g)
    {
        annotator.handleMouseDown(annotationParams(), 0, g, q.x, q.y, drawing, context, owner);
        repaintView();
    }

    /**
     * A press with no tool armed: on a handle of the selected annotation it starts a resize, on
     * an annotation it selects it and starts a move. Returns true when the press was used.
     */
    private boolean pressAnnotation(Point q, Graphics g)
    {
        Annotation sel = selectedAnnotation;
        int node = sel != null ? annotator.hitTest(q.x, q.y, sel) : -1;
        if (node < 0)
        {
            Rect view = new Rect(0, 0, sourceWidth(), sourceHeight());
            annotator.clearItemMap(); // the set may have changed since the last paint
            Annotation hit = annotator.findItemAt(sel, annotationParams(), q.x, q.y, mainSet, 1.0, view, view, g, 0,
                    sourceHeight(), true, true, 0, false, false, false, false, context);
            setSelectedAnnotation(hit);
            if (hit == null)
                return false;
            node = 999;
        }
        // one the user may not modify is only selected
        if (!selectedAnnotation.isDraggable())
            return true;
        editNode = node;
        editPoint = q;
        return true;
    }

    /** A drag step of a move (node 999) or of a handle of the selected annotation. */
    private void dragAnnotation(Point q, Graphics g)
    {
        Annotation a = selectedAnnotation;
        int dx = q.x - editPoint.x;
        int dy = q.y - editPoint.y;
        if (a == null || (dx == 0 && dy == 0))
            return;
        if (editNode == 999)
        {
            if (!a.isDraggable())
                return;
            a.translate(dx, dy);
        }
        else
        {
            annotator.applyDrag(editNode, dx, dy, a, 0, 0, g, new ViewOffset(g, 0, 0, lineWidth), annotationParams());
        }
        a.setChanged(true);
        editPoint = q;
        modified = true;
        annotator.setLayoutDirty(true);
        repaintView();
    }

    private void rotateAnnotation(int degrees)
    {
        Graphics g = getGraphics();
        try
        {
            annotator.applyDrag(999, 0, 0, selectedAnnotation, degrees, 0, g, new ViewOffset(g, getOffsetX(), getOffsetY(), lineWidth), decodeParams);
            modified = true;
        }
        catch (Throwable t)
        {
        }
        finally
        {
            if (g != null)
                g.dispose();
        }
        repaintView();
    }

    /** Opens the text of an annotation for editing. */
    public boolean editText(Annotation a, boolean readOnly, boolean mode)
    {
        if (a == null || annotator == null)
            return false;
        editAnnotation = a;
        try
        {
            return annotator.editTextAnnotation(a, null, readOnly, false);
        }
        finally
        {
            editAnnotation = null;
            modified = true;
            repaintView();
        }
    }

    /** Opens a note's text dialog again after the dialog turned an entry down. */
    public boolean beginEdit(Annotation a, boolean editable, boolean readOnly)
    {
        return editText(a, readOnly, editable);
    }

    /** A modeless text dialog was closed; a changed text marks the view modified. */
    public void endEdit(Annotation a, boolean changed, boolean editable)
    {
        if (changed)
            modified = true;
        repaintView();
    }

    // The edit tool bar's markers work on the selected annotation.

    public void increaseLineWidth()
    {
        changeLineWidth(1);
    }

    public void decreaseLineWidth()
    {
        changeLineWidth(-1);
    }

    /** A text's font grows or shrinks by a point, any other annotation's line by a pixel (1 to 50). */
    private void changeLineWidth(int step)
    {
        Annotation a = selectedAnnotation;
        if (a == null)
            return;
        if (a.getType() == 7 || a.isTextStamp())
        {
            a.setFontSize(Math.max(a.getFont().getSize() + step, 1));
            a.measureText(context, jobName, owner, 1.0);
        }
        else
            a.setLineWidth(Math.min(Math.max((int) a.getLineWidth() + step, 1), 50));
        annotationChanged(a);
    }

    /** The selected annotation was changed through the edit tool bar. */
    private void annotationChanged(Annotation a)
    {
        a.setChanged(true);
        if (annotator != null)
            annotator.setLayoutDirty(true);
        setChanged(true);
    }

    /** Asks for a colour, starting from current (white when there is none); null when cancelled. */
    private Color askColor(Color current)
    {
        return new ColorSelectionListener(jobName).chooseColor("", this, owner, current != null ? current : Color.white,
                false, false, false, false);
    }

    public void setLineWidth(int w)
    {
        lineWidth = Math.max(w, 1);
    }

    public void increaseArrowHead()
    {
        Annotation a = selectedAnnotation;
        if (a == null)
            return;
        a.setArrowHeadSize(a.getHeadSize() + 2);
        annotationChanged(a);
    }

    public void decreaseArrowHead()
    {
        Annotation a = selectedAnnotation;
        if (a == null)
            return;
        a.setArrowHeadSize(Math.max(a.getHeadSize() - 2, 2));
        annotationChanged(a);
    }

    public void toggleStrikethrough()
    {
        Annotation a = selectedAnnotation;
        if (a == null)
            return;
        a.setStrikethrough(!a.isStrikethrough());
        annotationChanged(a);
    }

    public void toggleTransparent()
    {
        Annotation a = selectedAnnotation;
        if (a == null)
            return;
        a.setTransparent(!a.isTransparent());
        annotationChanged(a);
    }

    public void flipAngle()
    {
        Annotation a = selectedAnnotation;
        if (a == null)
            return;
        a.setAngleToolFlip(!a.isAngleFlipped());
        annotationChanged(a);
    }

    /** The line colour (of a text: the text colour). */
    public void chooseLineColor()
    {
        Annotation a = selectedAnnotation;
        if (a == null)
            return;
        Color c = askColor(a.getLineColor());
        if (c == null)
            return;
        a.setLineColor(c);
        annotationChanged(a);
    }

    /** The fill colour; choosing one fills the annotation. */
    public void chooseFillColor()
    {
        Annotation a = selectedAnnotation;
        if (a == null)
            return;
        Color c = askColor(a.getFillColor());
        if (c == null)
            return;
        a.setFillColor(c);
        a.setFilled(true);
        annotationChanged(a);
    }

    public void chooseTextColor()
    {
        chooseLineColor();
    }

    /** Asks for the link the selected annotation leads to. */
    public void editHyperlink()
    {
        Annotation a = selectedAnnotation;
        if (a == null)
            return;
        String link = AppUtil.promptForText("", "", a.getHyperlink(), false, true, jobName, 40,
                (char) 0, true, true, null, false, 0);
        if (link == null)
            return;
        a.setHyperlink(link);
        annotationChanged(a);
    }

    /** The selected annotation's security (permissions, passwords) in the security dialog. */
    public void editSecurity()
    {
        Annotation a = selectedAnnotation;
        if (a == null || annotator == null)
            return;
        if (annotator.showSecurityDialog(a, null, context, owner, jobName))
            annotationChanged(a);
    }

    public String[] getFontNames()
    {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

    public Font getDefaultFont()
    {
        return new Font("SansSerif", Font.PLAIN, 12);
    }

    public void setChanged(boolean b)
    {
        modified = b;
        repaintView();
    }

    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean b)
    {
        modified = b;
    }

    public boolean isEditing()
    {
        return editAnnotation != null;
    }

    public void setEditable(boolean b)
    {
        editable = b;
    }

    public boolean isEditable()
    {
        return editable;
    }

    /** Off, the annotations of an editable page are not edited and none is placed (the panel's annotation editing). */
    public void setAnnotationEditing(boolean b)
    {
        annotationEditing = b;
    }

    public void setModalActive(boolean b)
    {
        modalActive = b;
    }

    public void clearModalActive()
    {
        modalActive = false;
    }

    public boolean isLocked()
    {
        return modalActive;
    }

    private void pushUndo()
    {
        if (mainSet == null)
            return;
        AnnotationSet copy = new AnnotationSet(jobName);
        for (int i = 0; i < mainSet.size(); i++)
            copy.add(mainSet.getAt(i));
        undoStack.addElement(copy);
        redoStack.removeAllElements();
    }

    public boolean canUndo()
    {
        return !undoStack.isEmpty();
    }

    public boolean canRedo()
    {
        return !redoStack.isEmpty();
    }

    public void undo()
    {
        if (undoStack.isEmpty())
            return;
        if (undoStack.lastElement() instanceof Object[])
        {
            // a crop: the page goes back to the image it had before
            Object[] c = (Object[]) undoStack.remove(undoStack.size() - 1);
            // a crop of a document that is no longer open is dropped
            if (c[2] != filter)
                return;
            pageCache.put(c[0], c[1]);
            if (((Integer) c[0]).intValue() == currentPage)
            {
                pageImage = (BufferedImage) c[1];
                adjustedImage = null;
                applyFit();
                layoutView();
            }
            repaintView();
            return;
        }
        redoStack.addElement(mainSet);
        mainSet = (AnnotationSet) undoStack.remove(undoStack.size() - 1);
        selectedAnnotation = null;
        repaintView();
    }

    public void redo()
    {
        if (redoStack.isEmpty())
            return;
        undoStack.addElement(mainSet);
        mainSet = (AnnotationSet) redoStack.remove(redoStack.size() - 1);
        selectedAnnotation = null;
        repaintView();
    }

    /** The number of colours the annotation tools offer. */
    public int fu()
    {
        return palette != null ? palette.length : 0;
    }

    public boolean isDrawingOutline()
    {
        return getBool("drawOutline");
    }

    public void setDrawOutline(boolean b)
    {
        setFlag("drawOutline", b);
        repaintView();
    }

    // ------------------------------------------------------------------ listeners and events

    public void addProgressListener(ProgressListener l)
    {
        if (l != null && !progressListeners.contains(l))
            progressListeners.addElement(l);
    }

    public void removeProgressListener(ProgressListener l)
    {
        progressListeners.removeElement(l);
    }

    public void addBorderListener(BorderListener l)
    {
        if (l != null && !borderListeners.contains(l))
            borderListeners.addElement(l);
    }

    public void removeBorderListener(BorderListener l)
    {
        borderListeners.removeElement(l);
    }

    public void addScrollListener(ScrollListener l)
    {
        if (l != null && !scrollListeners.contains(l))
            scrollListeners.addElement(l);
    }

    public void removeScrollListener(ScrollListener l)
    {
        scrollListeners.removeElement(l);
    }

    public void addCommandListener(CommandListener l)
    {
        if (l != null && !commandListeners.contains(l))
            commandListeners.addElement(l);
    }

    public void removeCommandListener(CommandListener l)
    {
        commandListeners.removeElement(l);
    }

    public void addActionListener(ActionListener l)
    {
        if (l != null && !actionListeners.contains(l))
            actionListeners.addElement(l);
    }

    public void removeActionListener(ActionListener l)
    {
        actionListeners.removeElement(l);
    }

    public void addActionHandler(ActionHandler h)
    {
        if (h != null && !actionHandlers.contains(h))
            actionHandlers.addElement(h);
    }

    public void removeActionHandler(ActionHandler h)
    {
        actionHandlers.removeElement(h);
    }

    public void addPageListener(PageListener l)
    {
        if (l != null && !pageListeners.contains(l))
            pageListeners.addElement(l);
    }

    public void removePageListener(PageListener l)
    {
        pageListeners.removeElement(l);
    }

    public void addToolTipListener(TipListener l)
    {
        if (l != null && !tipListeners.contains(l))
            tipListeners.addElement(l);
    }

    public void removeToolTipListener(TipListener l)
    {
        tipListeners.removeElement(l);
    }

    public void detachHandlers()
    {
        progressListeners.removeAllElements();
        borderListeners.removeAllElements();
        scrollListeners.removeAllElements();
        commandListeners.removeAllElements();
        actionListeners.removeAllElements();
        actionHandlers.removeAllElements();
        pageListeners.removeAllElements();
        tipListeners.removeAllElements();
    }

    /** Events reach the listeners only once setListening(true) was called. */
    public void setListening(boolean b)
    {
        listening = b;
    }

    public boolean isNotifying()
    {
        return notifying && listening;
    }

    public boolean hasEventListeners()
    {
        return !actionHandlers.isEmpty();
    }

    public boolean hasPageListeners()
    {
        return !pageListeners.isEmpty() || !actionHandlers.isEmpty();
    }

    /** Sends a status/progress command (1 status text, 9 busy, 10 idle) to the progress listeners. */
    private void postCommand(int type, String text)
    {
        if (!listening)
            return;
        DocumentCommand cmd = new DocumentCommand(this, type, text != null ? text : "");
        Vector v = (Vector) progressListeners.clone();
        for (int i = 0; i < v.size(); i++)
        {
            try
            {
                ((ProgressListener) v.elementAt(i)).progressChanged(cmd);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Sends flag id with the page to the border listeners: 8 page shown, 14 page cropped (the
     * panel's undo follows it), 15 zoom changed (for the thumbnails), 4 zoom changed (the panel's
     * fit ticks follow the fit), 9 magnifier turned on or off (the panel's magnifier tick follows
     * it).
     */
    private void postFlag(int id, int page)
    {
        if (!listening)
            return;
        deliverFlag(new EventFlag(this, id, page));
    }

    private void deliverFlag(EventFlag ev)
    {
        if (!listening || ev == null)
            return;
        Vector v = (Vector) borderListeners.clone();
        for (int i = 0; i < v.size(); i++)
        {
            try
            {
                ((BorderListener) v.elementAt(i)).handleCommand(ev);
            }
            catch (Exception e)
            {
            }
        }
    }

    private void fireAction(String command)
    {
        if (!listening)
            return;
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        Vector v = (Vector) actionListeners.clone();
        for (int i = 0; i < v.size(); i++)
            ((ActionListener) v.elementAt(i)).actionPerformed(e);
    }

    /** Tells the scroll listeners that the view was scrolled. */
    private void fireScrolled()
    {
        if (!listening)
            return;
        ScrollEvent e = new ScrollEvent(this);
        Vector v = (Vector) scrollListeners.clone();
        for (int i = 0; i < v.size() && !e.c(); i++)
            ((ScrollListener) v.elementAt(i)).handleObjectEvent(e);
    }

    /** Hands a page event to the script handlers. */
    public void firePageEvent(PageEvent e)
    {
        Vector v = (Vector) actionHandlers.clone();
        for (int i = 0; i < v.size(); i++)
        {
            try
            {
                ((ActionHandler) v.elementAt(i)).javaScriptUpdate(e);
            }
            catch (Exception x)
            {
            }
        }
    }

    public void fireEvent(PageEvent e)
    {
        firePageEvent(e);
    }

    public void postEvent(PageEvent e)
    {
        if (isNotifying())
            firePageEvent(e);
    }

    public void fireTipEvent(AppEvent e)
    {
        Vector v = (Vector) tipListeners.clone();
        for (int i = 0; i < v.size(); i++)
            ((TipListener) v.elementAt(i)).onTip(e);
    }

    /**
     * Commands from the panel: 1 sets the status text; the rest are for the panel's other
     * listeners.
     */
    public void handleCommand(DocumentCommand e)
    {
        if (e != null && e.getType() == 1)
            statusText = e.getText();
    }

    // ------------------------------------------------------------------ printing

    /** Marks that a page is being printed (by any view). */
    public static void setPrinting(boolean b)
    {
        printingNow = b;
    }

    public void setPrintingFlag(boolean b)
    {
        printingNow = b;
    }

    private int lastPrintDpi = 72;
    private Dimension lastPrintSize;
    private boolean lastPrintFit = true;
    private int lastPrintRotation = 0;
    private boolean lastPrintBorder = false;

    /**
     * Prints the current page into g: rotated by rot degrees more than it is shown, scaled to fit
     * pageSize when fit is true and otherwise printed at its own resolution (dpi printer units per
     * inch) times the print scale, centred when center is true, with its annotations and an
     * optional border.
     */
    public void printPage(PrintJob job, jiPrinti printer, Graphics g, int dpiOut, Dimension pageSize,
                          boolean center, boolean fit, int rot, Object extra, boolean border)
    {
        lastPrintDpi = dpiOut;
        lastPrintSize = pageSize;
        lastPrintFit = fit;
        lastPrintRotation = rot;
        lastPrintBorder = border;
        if (g == null || cancelled)
            return;
        if (pageImage == null && loaded)
            showPage(Math.max(currentPage, 1), pageIndex);
        BufferedImage img = getDisplayImage();
        if (img == null)
            return;
        // With a print region (setPrintRegion, in image pixels), only that part of the page prints.
        Rectangle region = printRegion == null ? null : printRegion.intersection(new Rectangle(img.getWidth(), img.getHeight()));
        if (region != null && region.isEmpty())
            region = null;
        if (region != null)
            img = img.getSubimage(region.x, region.y, region.width, region.height);
        int r = ((rotationOf(currentPage) + rot) % 360 + 360) % 360;
        int w = img.getWidth();
        int h = img.getHeight();
        int rw = (r == 90 || r == 270) ? h : w;
        int rh = (r == 90 || r == 270) ? w : h;
        double s;
        if (fit && pageSize != null && pageSize.width > 0 && pageSize.height > 0)
            s = Math.min(pageSize.width / (double) rw, pageSize.height / (double) rh);
        else
            s = dpiOut / (double) getPageDpi() * printScale / 100.0;
        double ox = 0;
        double oy = 0;
        if (center && pageSize != null)
        {
            ox = Math.max(0, (pageSize.width - rw * s) / 2);
            oy = Math.max(0, (pageSize.height - rh * s) / 2);
        }
        AffineTransform t = new AffineTransform();
        t.translate(ox, oy);
        t.scale(s, s);
        applyFlip(t, rw, rh);
        if (r == 90)
            t.translate(h, 0);
        else if (r == 180)
            t.translate(w, h);
        else if (r == 270)
            t.translate(0, w);
        t.quadrantRotate(r / 90);
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(img, t, null);
            if (header != null && !"false".equals(header))
            {
                g2.setColor(Color.black);
                g2.drawString(header, (int) ox, Math.max((int) oy - 4, 12));
            }
            if (footer != null && !"false".equals(footer) && pageSize != null)
            {
                g2.setColor(Color.black);
                g2.drawString(footer, (int) ox, pageSize.height - 4);
            }
            if (region != null)
            {
                g2.clip(t.createTransformedShape(new Rectangle(w, h)));
                t.translate(-region.x, -region.y);
            }
            paintAnnotations(g2, t, s);
            if (border)
            {
                g2.setColor(Color.black);
                g2.drawRect((int) ox, (int) oy, (int) (rw * s) - 1, (int) (rh * s) - 1);
            }
        }
        finally
        {
            g2.dispose();
        }
        printState.pagesPrinted++;
        printState.pageNumber = currentPage;
        printPageCount++;
        printedBytes += (long) w * h;
    }

    /** Prints the current page (see printPage) at 72 units per inch. */
    public void print(PrintJob job, jiPrinti printer, Graphics g, int mode, Dimension pageSize,
                      boolean center, boolean fit, int count, Object extra, boolean separate)
    {
        printPage(job, printer, g, 72, pageSize, center, fit, 0, extra, lastPrintBorder);
    }

    /** Prints one band (clip) of the page with the settings of the last printPage. */
    public void printClip(Graphics g, Rectangle clip, Dimension pageSize)
    {
        Graphics c = g.create();
        try
        {
            if (clip != null)
                c.clipRect(clip.x, clip.y, clip.width, clip.height);
            printPage(null, null, c, lastPrintDpi, pageSize, true, lastPrintFit, lastPrintRotation, null, lastPrintBorder);
        }
        finally
        {
            c.dispose();
        }
    }

    public void preparePrint(boolean clip, Dimension pageSize)
    {
        lastPrintSize = pageSize;
        printState.started = true;
    }

    /** The scale pages are printed at, in percent of their own size. */
    public void setScale(int percent, int mode)
    {
        if (percent > 0)
            printScale = percent;
    }

    public void setBuffered(boolean b)
    {
        buffered = b;
    }

    public void resetPrintState()
    {
        printState.started = false;
    }

    public PrintState getPrintState()
    {
        return printState;
    }

    public void beginPrint()
    {
        printState = new PrintState();
        printState.started = true;
        printPageCount = 0;
        printedBytes = 0;
    }

    public void endPrint()
    {
        printState.started = false;
    }

    public void finishPrinting()
    {
        printState.started = false;
        printingNow = false;
    }

    public int getPrintedPageCount()
    {
        return printPageCount;
    }

    public long getPrintedBytes()
    {
        return printedBytes;
    }

    public boolean isPrintRestricted()
    {
        return printRestricted;
    }

    public boolean isPrintable()
    {
        return loaded && !printRestricted;
    }

    public boolean isPrintReady()
    {
        return loaded && pageCount > 0;
    }

    public void setPrintMode(boolean b)
    {
        printMode = b;
    }

    public void setPrintCopy(boolean b)
    {
        printCopy = b;
    }

    /** The copy of this view the printing code works on. */
    public void linkPrintImage(Image2 copy)
    {
        printImage = copy;
        if (copy == null)
            return;
        copy.open(documentSink, documentUrl, baseUrl, documentPath, pageUrls, pageSources, contentSupplied,
                filter, decodeParams, itemMap, urlLoader, documentId, documentSource, loadOptions);
        copy.pageCache = new Hashtable(pageCache);
        copy.rotation = rotation;
        copy.pageRotations = new Hashtable(pageRotations);
        copy.flipMode = flipMode;
        copy.flipVertical = flipVertical;
        copy.inverted = inverted;
        copy.brightness = brightness;
        copy.contrast = contrast;
        copy.gamma = gamma;
        copy.mainSet = mainSet;
        copy.annotationsVisible = annotationsVisible;
    }

    public void setPrintRegion(boolean on, int x, int y, int w, int h, boolean b1, boolean b2)
    {
        printRegion = on ? new Rectangle(x, y, w, h) : null;
    }

    public void setHeader(String s)
    {
        header = s;
    }

    public void setFooter(String s)
    {
        footer = s;
    }

    public Object getPrintSettings()
    {
        return flags.get("printSettings");
    }

    public void setPrintSettings(Object o)
    {
        setFlag("printSettings", o);
    }

    public String getPrinterName()
    {
        return (String) flags.get("printerName");
    }

    // ------------------------------------------------------------------ saving

    /** Whether every page can be written (the document has pages and a decoder). */
    public boolean canSaveAllPages()
    {
        return loaded && filter != null && pageCount > 0;
    }

    /**
     * Writes the pages marked in pages (all pages when null) as one TIFF file to out, each page as
     * decoded (a preview scales each to fit width x height). Returns the pages written, or null
     * when nothing could be written.
     */
    public boolean[] save(boolean[] pages, ByteSink out, Object content, boolean asDocument, boolean stripText,
                          boolean preview, int width, int height, boolean forRip, Properties attrs)
    {
        boolean[] done = new boolean[pageCount];
        ImageWriter writer = null;
        ImageOutputStream ios = null;
        try
        {
            // JPEG and PNG (by the file's extension) hold one page: the shown page, written
            // through the viewer's ji.filter.output writer
            ji.filter.output.ImageWriter single = pageWriterFor(AppUtil.getExtension(out.getPath()));
            if (single != null)
            {
                if (currentPage < 1 || (pages != null && (currentPage > pages.length || !pages[currentPage - 1])))
                    return null;
                if (!single.saveImage(out, null, single.getSaveExtension(), out.getPath(), this, context, false, true, 0,
                        null, 0, 0, 0, 0, false, 0, 0, null, false, null, true, true, 1, 1))
                    return null;
                done[currentPage - 1] = true;
                return done;
            }
            Iterator it = ImageIO.getImageWritersByFormatName("tiff");
            if (!it.hasNext())
                return null;
            writer = (ImageWriter) it.next();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ios = ImageIO.createImageOutputStream(bytes);
            writer.setOutput(ios);
            ImageWriteParam wp = writer.getDefaultWriteParam();
            String compression = attrs != null ? attrs.getProperty("compression") : null;
            if (compression != null)
            {
                wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                wp.setCompressionType(compression);
            }
            boolean any = false;
            writer.prepareWriteSequence(null);
            for (int p = 1; p <= pageCount; p++)
            {
                if (pages != null && (p > pages.length || !pages[p - 1]))
                    continue;
                BufferedImage img = decode(p);
                if (img == null)
                    continue;
                if (preview && width > 0 && height > 0)
                    img = scaleToFit(img, width, height);
                writer.writeToSequence(new IIOImage(img, null, null), wp);
                done[p - 1] = true;
                any = true;
            }
            writer.endWriteSequence();
            ios.close();
            if (!any)
                return null;
            byte[] b = bytes.toByteArray();
            out.write(b, 0, b.length);
            return done;
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
            return null;
        }
        finally
        {
            if (writer != null)
                writer.dispose();
            if (ios != null)
            {
                try
                {
                    ios.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private static BufferedImage scaleToFit(BufferedImage img, int w, int h)
    {
        double s = Math.min(w / (double) img.getWidth(), h / (double) img.getHeight());
        int sw = Math.max(1, (int) Math.round(img.getWidth() * s));
        int sh = Math.max(1, (int) Math.round(img.getHeight() * s));
        BufferedImage r = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = r.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, sw, sh, null);
        g.dispose();
        return r;
    }

    // ------------------------------------------------------------------ plain settings

    private void setFlag(String name, Object value)
    {
        if (value == null)
            flags.remove(name);
        else
            flags.put(name, value);
    }

    private void setFlag(String name, boolean value)
    {
        flags.put(name, Boolean.valueOf(value));
    }

    private void setFlag(String name, int value)
    {
        flags.put(name, Integer.valueOf(value));
    }

    private boolean getBool(String name)
    {
        Object o = flags.get(name);
        return o instanceof Boolean && ((Boolean) o).booleanValue();
    }

    private int getInt(String name, int def)
    {
        Object o = flags.get(name);
        return o instanceof Integer ? ((Integer) o).intValue() : def;
    }

    // ------------------------------------------------------------------ text and burning



    /**
     * Burns the annotations into the decoded current page (they become part of the image). When key
     * names a file, the burned page is saved to it (as save writes pages).
     */
    public void startBurn(jiBurnerListener listener, String key, int numImages, int imageIndex)
    {
        if (pageImage == null || mainSet == null)
            return;
        setSelectedAnnotation(null); // the selection frame and its tools are not part of the page
        BufferedImage img = new BufferedImage(pageImage.getWidth(), pageImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try
        {
            g.drawImage(pageImage, 0, 0, null);
            paintAnnotations(g, new AffineTransform(), 1.0);
        }
        finally
        {
            g.dispose();
        }
        pageImage = img;
        adjustedImage = null;
        pageCache.put(Integer.valueOf(currentPage), img);
        repaintView();
        if (key != null)
        {
            boolean[] pages = new boolean[pageCount];
            pages[currentPage - 1] = true;
            try
            {
                ByteSink out = new ByteSink(key, true, false, 0, this, jobName);
                try
                {
                    save(pages, out, null, false, false, false, 0, 0, false, null);
                }
                finally
                {
                    out.close();
                }
            }
            catch (Exception e)
            {
                AppUtil.handleException(e);
            }
        }
    }

    // ------------------------------------------------------------------ annotation script calls

    // The page script's annotation calls (jiApplet addAnnotation, modifyAnnotation, deleteAnnotation,
    // deleteAllAnnotations) come here as annotation text: [type] sections of key=value lines.

    /** Adds the annotations of the text (addAnnotation); true when one was added. */
    public boolean checkOption(String text, String base)
    {
        AnnotationSet s = parseScripted(text);
        for (int i = 0; s != null && i < s.size(); i++)
            addAnnotation(s.getAt(i));
        return s != null && s.size() > 0;
    }

    /** Puts the annotation of newText in place of the one oldText names (modifyAnnotation); at once, or when rendering is on again. */
    public boolean checkOptionWith(String oldText, String newText, String base, boolean now)
    {
        Annotation a = findScripted(oldText);
        AnnotationSet s = parseScripted(newText);
        if (a == null || s == null || s.size() == 0 || a.isLockedFor(getAnnotationUser(), false))
            return false;
        pushUndo();
        mainSet.remove(a);
        mainSet.add(s.getAt(0));
        if (selectedAnnotation == a)
            setSelectedAnnotation(null);
        modified = true;
        if (now)
            repaintView();
        return true;
    }

    /** Deletes the annotation the text names (deleteAnnotation); true when it was deleted. */
    public boolean hasEntry(String text)
    {
        Annotation a = findScripted(text);
        if (a == null)
            return false;
        selectedAnnotation = a;
        deleteSelected();
        return mainSet.lookup(a) == null;
    }

    /** Deletes the annotations of type (any for 0 or less) on page (any for 0 or less): deleteAllAnnotations. */
    public boolean checkPair(int type, int page)
    {
        boolean deleted = false;
        for (int i = mainSet == null ? -1 : mainSet.size() - 1; i >= 0; i--)
        {
            Annotation a = mainSet.getAt(i);
            if ((type <= 0 || a.getType() == type) && (page <= 0 || a.getPage(-1) == page) && a.canDelete(getAnnotationUser(), false))
            {
                if (!deleted)
                    pushUndo();
                mainSet.remove(a);
                deleted = true;
            }
        }
        if (deleted)
        {
            if (selectedAnnotation != null && mainSet.lookup(selectedAnnotation) == null)
                setSelectedAnnotation(null);
            modified = true;
            repaintView();
        }
        return deleted;
    }

    private AnnotationSet parseScripted(String text)
    {
        try
        {
            return annotator == null || text == null ? null : annotator.parseScriptAnnotations(text, context, null, jobName, false);
        }
        catch (Exception e)
        {
            AppUtil.logException(e);
            return null;
        }
    }

    /** The annotation of the document the text names: by its label, else its id, else its type, page and place. */
    private Annotation findScripted(String text)
    {
        AnnotationSet parsed = parseScripted(text);
        if (parsed == null || parsed.size() == 0)
            return null;
        Annotation s = parsed.getAt(0);
        for (int i = 0; mainSet != null && i < mainSet.size(); i++)
        {
            Annotation a = mainSet.getAt(i);
            if (!AppUtil.isEmpty(s.getLabel()) ? s.getLabel().equals(a.getLabel())
                    : s.getAnnotationId() != null ? s.getAnnotationId().equals(a.getAnnotationId())
                    : a.getType() == s.getType() && a.getPage(0) == s.getPage(0) && a.getBounds().equals(s.getBounds()))
                return a;
        }
        return null;
    }

    // ------------------------------------------------------------------ clipboard, attachments

    /** What a document's attachments are read through (documents that carry files). */
    public interface AttachmentProvider
    {
        boolean isAttachmentAvailable();

        ji.document.Attachment[] getAttachmentData() throws Exception;

        void streamAttachment(ji.document.Attachment a, java.io.OutputStream out) throws Exception;
    }

    /** The decoder, when it also gives access to attachments; null otherwise. */
    public AttachmentProvider getAttachmentProvider()
    {
        return filter instanceof AttachmentProvider ? (AttachmentProvider) filter : null;
    }

    public boolean hasAttachments()
    {
        return getAttachmentProvider() != null && getAttachmentProvider().isAttachmentAvailable();
    }

    private ViewState clipboardHandle;

    public void attachClipboard(DocumentPanel doc, ViewState handle)
    {
        clipboardHandle = handle;
    }

    /** Copies the selected area of the page (the whole page without a selection) to the clipboard. */
    public void exportClipboard(ViewState handle)
    {
        copyToClipboard(getSelectionArea());
    }

    /** Copies the part r (image pixels) of the page, the whole page when r is null, to the clipboard. */
    public void copyToClipboard(Rectangle r)
    {
        final BufferedImage img = getDisplayImage();
        if (img == null)
            return;
        final Image part = (r != null && r.width > 0 && r.height > 0) ? img.getSubimage(r.x, r.y, r.width, r.height) : img;
        java.awt.datatransfer.Transferable t = new java.awt.datatransfer.Transferable()
        {
            public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors()
            {
                return new java.awt.datatransfer.DataFlavor[] { java.awt.datatransfer.DataFlavor.imageFlavor };
            }

            public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor f)
            {
                return java.awt.datatransfer.DataFlavor.imageFlavor.equals(f);
            }

            public Object getTransferData(java.awt.datatransfer.DataFlavor f)
            {
                return part;
            }
        };
        try
        {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
        }
        catch (Exception e)
        {
        }
    }

    public boolean isCopyable()
    {
        return pageImage != null;
    }

    // ------------------------------------------------------------------ view state

    private Object[] savedView;

    /** Keeps zoom, fit mode, rotation and scroll position for getSavedViewState. */
    public void saveViewState()
    {
        savedView = new Object[] { Double.valueOf(zoom), Integer.valueOf(fitMode), Integer.valueOf(rotation),
                new Point(scrollX, scrollY) };
    }

    public Object[] getSavedViewState()
    {
        return savedView;
    }

    private RenderOptions renderOptions;

    public RenderOptions getRenderOptions()
    {
        return renderOptions;
    }

    public RenderOptions currentRenderOptions()
    {
        return renderOptions;
    }

    public void setRenderOptions(RenderOptions o)
    {
        renderOptions = o;
    }

    public String getLeftText()
    {
        return (String) statusLines.get(Integer.valueOf(0));
    }

    public String getRightText()
    {
        return (String) statusLines.get(Integer.valueOf(1));
    }

    /** Width over height of the page as shown. */
    public double getPageRatio()
    {
        Dimension d = rotatedSize();
        return d.height > 0 ? d.width / (double) d.height : 1.0;
    }

    private boolean pending = false;

    public void setPending(boolean b)
    {
        pending = b;
    }

    public void setPendingFlag(boolean b)
    {
        pending = b;
    }

    public int getPendingCount()
    {
        return pending ? 1 : 0;
    }

    public int getTileCount()
    {
        return getBool("tileMode") ? Math.max(columns, 1) : 0;
    }

    public boolean hasImages(boolean any)
    {
        return images != null && images.length > 0 || pageCount > 1;
    }

    public boolean hasOverlay()
    {
        return getBool("overlay");
    }

    public void setOverlay(boolean b)
    {
        setFlag("overlay", b);
    }

    public void setOverlayOnly(boolean b)
    {
        setFlag("overlayOnly", b);
    }

    public boolean isOverlayShown()
    {
        return getBool("overlay") && !getBool("hidden");
    }

    public boolean hasSignatureState()
    {
        return getBool("signature");
    }

    public boolean hasSurface()
    {
        return pageImage != null;
    }

    public void showDocument()
    {
        setVisible(true);
    }

    public void hideDocument()
    {
        setVisible(false);
    }

    public boolean isCached()
    {
        return pageCache.containsKey(Integer.valueOf(currentPage));
    }

    public boolean isEmptyView()
    {
        return !loaded || pageImage == null;
    }

    /** The detached whole-page image (made offscreen), not the on-screen page view. */
    public boolean isFullPage()
    {
        return offscreen;
    }

    public void resetBoundsA()
    {
        viewBounds = null;
    }

    public void resetBoundsB()
    {
        selection = null;
        cropRect = null;
    }

    public void setHighlight(ImageOptions options, boolean alt)
    {
        setFlag("highlight", options);
    }

    public void setItem(int page, Object item, boolean update)
    {
        setFlag("item" + page, item);
    }

    public void setAnnotationAt(int page, int index, long id, boolean include)
    {
        setFlag("annotation" + page + "." + index, include ? Long.valueOf(id) : null);
    }

    public void setLayout(int mode)
    {
        setFlag("layout", mode);
    }

    // ------------------------------------------------------------------ divider drag and busy state

    private boolean active = false;
    private boolean engineFlag = false;
    private boolean layoutDirty = false;

    /** Rendering in progress. */
    public boolean au()
    {
        return rendering;
    }

    /** Loading in progress. */
    public boolean dj()
    {
        return loading;
    }

    /** A layout was asked for and not yet done. */
    public boolean aw()
    {
        return layoutDirty && layoutEnabled;
    }

    /** Asks running work to finish: the pending layout is done now. */
    public void gn()
    {
        if (layoutDirty)
            b2();
    }

    /** Keeps the view position while the panel is resized. */
    public void gm()
    {
        saveViewState();
    }

    /** Drops the drawn page buffer; it is made again on the next paint. */
    public void q()
    {
        adjustedImage = null;
        layoutDirty = true;
    }

    public boolean dh()
    {
        return layoutDirty;
    }

    /** Layout on (true) or off (false) while the panel's divider is dragged. */
    public void l(boolean on)
    {
        layoutEnabled = on;
        if (on)
            b2();
    }

    /** Lays the view out again and repaints it. */
    public void b2()
    {
        b2(true);
    }

    public void b2(boolean repaint)
    {
        layoutDirty = false;
        layoutView();
        if (repaint)
            repaintView();
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean b)
    {
        active = b;
    }

    public void b9(boolean b)
    {
        engineFlag = b;
    }

    public boolean dq()
    {
        return engineFlag;
    }

    /** The display state (1 to 6) the panel cycles through. */
    public void h(int state)
    {
        displayState = state;
        repaintView();
    }

    public int getRotatedWidth()
    {
        return rotatedSize().width;
    }

    public int ge()
    {
        return fitMode;
    }

    public void setBusy(boolean b)
    {
        rendering = b;
    }

    public void setThumbnailBusy(boolean b)
    {
        setFlag("thumbnailBusy", b);
    }

    // ------------------------------------------------------------------ print copy settings

    public void setAutoRefresh(boolean b)
    {
        setFlag("autoRefresh", b);
    }

    public void setDocName(String s)
    {
        documentName = s;
    }

    public void setCollate(boolean b)
    {
        setFlag("collate", b);
    }

    public void setFooterText(String s)
    {
        footer = s;
    }

    /** A scaled rendering of the page to print from, and its resolution. */
    public void setScaledResource(Image img, int resolution)
    {
        shadowImage = img;
        if (resolution > 0)
            dpi = resolution;
    }

    public void setAntialias(boolean b)
    {
        setAntialiasing(b);
    }

    public void setDirectPrint(boolean b)
    {
        setFlag("directPrint", b);
    }

    public void setSelectedPages(boolean[] pages)
    {
        selectedPages = pages;
    }

    public void setResolution(int r)
    {
        if (r > 0)
            dpi = r;
    }

    public void setResolutionUnit(int u)
    {
        setFlag("resolutionUnit", u);
    }

    public void setOutputMode(int m)
    {
        setFlag("outputMode", m);
    }

    /** After a save: the content is no longer modified. */
    public void markSaved(String content, Object info)
    {
        modified = false;
    }

    /** Applies a font chosen in the font dialog to the annotation tools. */
    /** The font dialog's choice for the selected text (asDefault: also the view's default). */
    public void applyFont(Font font, int size, int style, Color color, boolean asDefault)
    {
        if (asDefault && font != null)
            setFlag("font", font.deriveFont(style, (float) size));
        Annotation a = selectedAnnotation;
        if (a == null)
            return;
        if (font != null)
        {
            a.setFont(font.deriveFont(style, (float) size));
            a.setFontSize(size);
            a.measureText(context, jobName, owner, 1.0);
        }
        if (color != null)
            a.setLineColor(color);
        annotationChanged(a);
    }

    /** Shows a measurement taken while an annotation is drawn in the status line. */
    public void updateMeasurement(Object measurement, int x, int y, Annotation item)
    {
        if (measurement != null)
            setStatusText(measurement.toString());
    }

    /** Annotation engine events (19 handle moved, 20/21 edit state, 23 page) go to the panels. */
    public void dispatch(EventFlag e)
    {
        deliverFlag(e);
    }

    public void fireEvent(EventFlag e)
    {
        deliverFlag(e);
    }

    /** Clipboard requests of the annotation engine are passed on as an action "clipboard". */
    public void fireEvent(ji.v1event.ClipboardEvent e)
    {
        if (!listening)
            return;
        ActionEvent a = new ActionEvent(e, ActionEvent.ACTION_PERFORMED, "clipboard");
        Vector v = (Vector) actionListeners.clone();
        for (int i = 0; i < v.size(); i++)
            ((ActionListener) v.elementAt(i)).actionPerformed(a);
    }

    // ------------------------------------------------------------------ plain flags

    public void setAlphaEnabled(boolean b)
    {
        setFlag("alphaEnabled", b);
    }

    public void setAnimated(boolean b)
    {
        setFlag("animated", b);
    }

    public void setAutoLayout(boolean b)
    {
        setFlag("autoLayout", b);
    }

    public void setAutoRotate(boolean b)
    {
        setFlag("autoRotate", b);
    }

    public void setClipped(boolean b)
    {
        setFlag("clipped", b);
    }

    public void setClosedFlag(boolean b)
    {
        setFlag("closedFlag", b);
    }

    public void setConstrained(boolean b)
    {
        setFlag("constrained", b);
    }

    public void setDetached(boolean b)
    {
        setFlag("detached", b);
    }

    public void setDirectMode(boolean b)
    {
        setFlag("directMode", b);
    }

    public void setDisplayModeFlag(boolean b)
    {
        setFlag("displayModeFlag", b);
    }

    public void setDoubleBuffer(boolean b)
    {
        setFlag("doubleBuffer", b);
    }

    public void setEndedFlag(boolean b)
    {
        setFlag("endedFlag", b);
    }

    public void setFirstDraw(boolean b)
    {
        setFlag("firstDraw", b);
    }

    public void setFormat(String s)
    {
        setFlag("format", s);
    }

    public void setGrid(boolean b)
    {
        setFlag("grid", b);
    }

    public void setGridVisible(boolean b)
    {
        setFlag("gridVisible", b);
    }

    public void setHidden(boolean b)
    {
        setFlag("hidden", b);
    }

    public boolean isHidden()
    {
        return getBool("hidden");
    }

    public void setHoverEnabled(boolean b)
    {
        setFlag("hoverEnabled", b);
    }

    public void setJavaPrint(boolean b)
    {
        setFlag("javaPrint", b);
    }

    public void setMenuEnabled(boolean b)
    {
        setFlag("menuEnabled", b);
    }

    public void setMultiPage(boolean b)
    {
        setFlag("multiPage", b);
    }

    public void setNavigable(boolean b)
    {
        setFlag("navigable", b);
    }

    public void setNoCache(boolean b)
    {
        setFlag("noCache", b);
    }

    public void setOffscreen(boolean b)
    {
        setFlag("offscreen", b);
    }

    public void setOption(boolean b)
    {
        setFlag("option", b);
    }

    public void setPageFlag2(boolean b)
    {
        setFlag("pageFlag2", b);
    }

    public void setPageStyle(boolean b)
    {
        setFlag("pageStyle", b);
    }

    public void setRefreshFlag(boolean b)
    {
        setFlag("refreshFlag", b);
    }

    public void setReusedView(boolean b)
    {
        setFlag("reusedView", b);
    }

    public void setScrollToSelection(boolean b)
    {
        setFlag("scrollToSelection", b);
    }

    public void setSeparateThumbs(boolean b)
    {
        setFlag("separateThumbs", b);
    }

    public void setSheetDone(boolean b)
    {
        setFlag("sheetDone", b);
    }

    public void setSheetMode(boolean b)
    {
        setFlag("sheetMode", b);
    }

    public void setShowBorders(boolean b)
    {
        setFlag("showBorders", b);
    }

    public void setShowCaret(boolean b)
    {
        setFlag("showCaret", b);
    }

    public void setShowGrid(boolean b)
    {
        setFlag("showGrid", b);
    }

    public void setShowLabels(boolean b)
    {
        setFlag("showLabels", b);
    }

    public void setShowNumbers(boolean b)
    {
        setFlag("showNumbers", b);
    }

    public void setShowRulers(boolean b)
    {
        setFlag("showRulers", b);
    }

    public void setShowStatus(boolean b)
    {
        setFlag("showStatus", b);
    }

    public void setShowThumbnails(boolean b)
    {
        setFlag("showThumbnails", b);
    }

    public void setShowToolbar(boolean b)
    {
        setFlag("showToolbar", b);
    }

    public void setSilentMode(boolean b)
    {
        setFlag("silentMode", b);
    }

    public void setSnap(boolean b)
    {
        setFlag("snap", b);
    }

    public void setSnapToGrid(boolean b)
    {
        setFlag("snapToGrid", b);
    }

    public void setSyncScroll(boolean b)
    {
        setFlag("syncScroll", b);
    }

    public void setTileFlag(boolean b)
    {
        setFlag("tileFlag", b);
    }

    public void setToolbarVisible(boolean b)
    {
        setFlag("toolbarVisible", b);
    }

    public void setTracking(boolean b)
    {
        setFlag("tracking", b);
    }

    public void setWrapMode(boolean b)
    {
        setFlag("wrapMode", b);
    }

    public boolean isAutoScroll()
    {
        return getBool("autoScroll");
    }

    public boolean isRecording()
    {
        return getBool("recording");
    }

    public boolean isShowingPageFlag()
    {
        return getBool("pageFlag2");
    }

    public boolean isSmoothScroll()
    {
        return getBool("smoothScroll");
    }

    public boolean isSnapEnabled()
    {
        return getBool("snap");
    }

    public boolean isTileMode()
    {
        return getBool("tileMode");
    }

    public boolean isTiled()
    {
        return getBool("tileFlag");
    }

    /** The panel turns the view's input off while it saves or prints, and on again (its edit mode stays). */
    public void setEnabledState(boolean enabled, boolean header)
    {
        setModalActive(!enabled);
    }

    public void setFlags(boolean a, boolean flip, boolean draft, boolean thumb)
    {
        setFlipped(flip);
        setFlag("draft", draft);
    }

    public void setFlagsTriple(boolean a, boolean flip, boolean draft)
    {
        setFlipped(flip);
        setFlag("draft", draft);
    }

    /** Sets the flip bits (1 left-right, 2 top-bottom) of the page shown. */
    public void setPageMode(int mode, boolean b)
    {
        flipMode = mode & 3;
        repaintView();
    }

    public void setPaging(boolean panes, boolean b)
    {
        setFlag("paging", panes);
    }

    public void setTileMode(boolean on, int mode)
    {
        setFlag("tileMode", on);
        setFlag("tileModeValue", mode);
    }

    public void setTileAt(boolean plot, int tile, boolean cancel)
    {
        setFlag("tile" + tile, plot && !cancel);
    }

    // ------------------------------------------------------------------ tool state and print copies

    /**
     * The annotation tool armed or drawing (15 the select tool); -1 none. An anchored (sticky)
     * tool stays armed after a placement.
     */
    private int activeType = -1;
    private boolean anchored = false;

    public int getActiveType()
    {
        return activeType;
    }

    /** Reads the tool state again: the annotation drawn, else the tool armed. */
    public void refreshState()
    {
        if (drawing != null)
            activeType = drawing.getType();
        else if (tool != null)
            activeType = tool.type;
        else if (activeType != 15)
            activeType = -1;
    }

    public void setAnchored(boolean b)
    {
        anchored = b;
    }

    /** Ends a drawing under way and puts the tool away. */
    public void cancelDrawing()
    {
        finishDrawing();
        tool = null;
        activeType = -1;
    }

    /** An annotation can be placed: a document is shown and the view is editable, its annotations edited and not locked. */
    public boolean canDraw()
    {
        return loaded && editable && annotationEditing && annotator != null && !isLocked();
    }

    /** The style the next placement uses when none is given. */
    public void setAnnotationStyle(AnnotationStyle s)
    {
        if (s != null)
            annotationFilter = s;
    }

    public int getScaleMode()
    {
        return scaleMode;
    }

    /** Search results are tracked unless the panel's override (setTracking) turned it off. */
    public boolean isTracking()
    {
        return !Boolean.FALSE.equals(flags.get("tracking"));
    }

    /** The pointer mode (a print sets its own and restores 7 afterwards). */
    public void setMode(int mode)
    {
        setFlag("pointerMode", mode);
    }

    public boolean isAntialias()
    {
        return getBool("antialias");
    }

    /** Whether the document was opened from the loader's cache (the last argument of load/open). */
    public boolean getCacheKey()
    {
        return getLoadOptions();
    }

    /** The annotation layer shown (-1 all). */
    public int getAnnotationLayer()
    {
        return getInt("annotationLayer", -1);
    }

    public void setAnnotationLayer(int layer, int page)
    {
        setFlag("annotationLayer", layer);
        repaintView();
    }

    public Object getAnnotationOptions()
    {
        return flags.get("annotationOptions");
    }

    public void setAnnotationOptions(Object options)
    {
        setFlag("annotationOptions", options);
    }

    /** The zoom (percent) and view origin the annotations are drawn at. */
    public double getAnnotationScale()
    {
        return scale();
    }

    public Point getAnnotationOrigin()
    {
        return new Point(getOffsetX(), getOffsetY());
    }

    /** Takes over the annotations of another view (a print copy); scale and origin are this view's own. */
    public void setAnnotations(AnnotationSet set, double scale, Point origin, boolean replace)
    {
        setAnnotations(set);
    }

    public boolean[] getSelectedPages()
    {
        return selectedPages;
    }

    public boolean showDisabledAnnotations()
    {
        return getBool("showDisabledAnnotations");
    }

    public String getAnnotationUser()
    {
        return (String) flags.get("annotationUser");
    }

    public String getAnnotationGroup()
    {
        return (String) flags.get("annotationGroup");
    }

    public void refreshAnnotations()
    {
        repaintView();
    }

    /** The per-page colour codes. */
    public IntHolder[] getPageRanges()
    {
        return getPageImages();
    }

    /** The alternate annotation format of the document (as it loads its annotation files). */
    public void setAnnotationMode(boolean alternate)
    {
        setFlag("annotationMode", alternate);
    }

    /** Takes the document's annotations; templates and store stay with the document. */
    public void applyAnnotations(AnnotationSet set, ItemMap templates, Object store, boolean replace)
    {
        if (set != null)
            setAnnotations(set);
    }

    /** The single-page writer of the file extension (png, jpg, jpeg), or null for TIFF. */
    private static ji.filter.output.ImageWriter pageWriterFor(String extension)
    {
        if ("png".equalsIgnoreCase(extension))
            return new ji.filter.output.jiPNGWriter();
        if ("jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension))
            return new ji.filter.output.jiJPEGWriter();
        return null;
    }
}
