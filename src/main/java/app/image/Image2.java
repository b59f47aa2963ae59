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
import java.awt.image.ShortLookupTable;
import java.io.ByteArrayOutputStream;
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
import ji.awt.ItemMap;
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
    private boolean flipped = false;
    private boolean flipVertical = false;
    private boolean inverted = false;
    private int brightness = 0;
    private int contrast = 0;
    private int gamma = 0;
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
    private int thumbnailSize = 0;
    private int viewMode = 0;
    private int displayState = 1;
    private int interpolation = 0;
    private Rectangle viewBounds;

    // interaction
    private boolean interactive = true;
    private boolean editable = false;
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
        flipped = false;
        inverted = false;
        brightness = 0;
        contrast = 0;
        gamma = 0;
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

    /** False when the panel closes its document: the view then holds no pages. */
    public void setLoaded(boolean b)
    {
        loaded = b;
        if (!b)
        {
            pageCount = 0;
            currentPage = 0;
        }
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

    public String getSourceName()
    {
        return documentUrl;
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

    public boolean isRemoteSource()
    {
        return documentUrl() != null && !"file".equals(documentUrl().getProtocol());
    }

    public ItemMap getItemMap()
    {
        return itemMap;
    }

    /** The panel this view belongs to. */
    public DocumentPanel2 getSource()
    {
        return owner;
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
            BufferedImage img = decode(p);
            if (img != null)
            {
                pageImage = img;
                adjustedImage = null;
            }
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

    public void setPrintPage(int page)
    {
        showPage(page, pageIndex);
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
            img = decodeWithFilter(p);
            if (img != null)
                pageCache.put(key, img);
            return img;
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
            return null;
        }
        finally
        {
            rendering = false;
            postCommand(10, null);
        }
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
        if (flipped)
        {
            if (flipVertical)
            {
                t.translate(0, rs.height);
                t.scale(1, -1);
            }
            else
            {
                t.translate(rs.width, 0);
                t.scale(-1, 1);
            }
        }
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

    /** A view point as image pixel coordinates of the current page. */
    public Point viewPoint(int x, int y)
    {
        try
        {
            Point2D p = getPageTransform().inverseTransform(new Point2D.Double(x, y), null);
            return new Point((int) Math.floor(p.getX()), (int) Math.floor(p.getY()));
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

    public int getPageWidth()
    {
        return rotatedSize().width;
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
        // the scroll bars are not counted: a fitted page needs none in its fitted direction
        Dimension s = getSize();
        double zw = (s.width - 2 * pageBorder) * 100.0 / r.width;
        double zh = (s.height - 2 * pageBorder) * 100.0 / r.height;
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
        flipped = b;
        repaintView();
    }

    public boolean isFlipped()
    {
        return flipped;
    }

    /** Chooses the mirror axis: false mirrors left-right, true top-bottom. */
    public void setFlipAxis(boolean vertical)
    {
        flipVertical = vertical;
        repaintView();
    }

    public boolean isPageFlipped()
    {
        return flipped && flipVertical;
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

    /** Brightness, -100 to 100, 0 leaves the page as decoded. */
    public void setLevelA(int v)
    {
        brightness = Math.max(-100, Math.min(100, v));
        adjustedImage = null;
        repaintView();
    }

    /** Contrast, -100 to 100, 0 leaves the page as decoded. */
    public void setLevelB(int v)
    {
        contrast = Math.max(-100, Math.min(100, v));
        adjustedImage = null;
        repaintView();
    }

    /** Gamma in hundredths (150 = 1.5); 0 or 100 leaves the page as decoded. */
    public void setLevelC(int v)
    {
        gamma = Math.max(0, v);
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

    public AdjustmentParams getAdjustment()
    {
        return null;
    }

    /** The decoded page with invert and brightness/contrast/gamma applied, as drawn. */
    public BufferedImage getDisplayImage()
    {
        if (pageImage == null)
            return null;
        if (adjustedImage != null)
            return adjustedImage;
        if (!inverted && brightness == 0 && contrast == 0 && (gamma == 0 || gamma == 100))
        {
            adjustedImage = pageImage;
            return adjustedImage;
        }
        short[] lut = new short[256];
        double g = (gamma == 0) ? 1.0 : gamma / 100.0;
        double c = (contrast + 100) / 100.0;
        c = c * c;
        for (int i = 0; i < 256; i++)
        {
            double v = i / 255.0;
            v = (v - 0.5) * c + 0.5 + brightness / 100.0;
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
        adjustedImage = dst;
        return adjustedImage;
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
            paintAnnotations(g2, getOffsetX(), getOffsetY(), scale());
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

    /** Draws the page's annotations through the annotation engine. */
    private void paintAnnotations(Graphics g, int ox, int oy, double s)
    {
        AnnotationSet set = mainSet;
        if (!annotationsVisible || annotator == null || set == null)
            return;
        try
        {
            Rectangle clip = g.getClipBounds();
            if (clip == null)
                clip = new Rectangle(0, 0, getSize().width, getSize().height);
            ViewOffset vo = new ViewOffset(g, ox, oy, lineWidth);
            Rect area = new Rect(clip.x, clip.y, clip.width, clip.height);
            annotator.drawAnnotationSet(decodeParams, vo, g, set, s, getPageWidth(), getPageHeight(), false,
                    area, new Rect(area), 0, false, this, context, new Rect(area), null, new Rect(area),
                    true, true, true, true, ox, oy, currentPage, owner, urlLoader, false, true, pageIndex, true);
        }
        catch (Throwable e)
        {
            if (AppUtil.isDebug())
                e.printStackTrace();
        }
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

    public Graphics getOffscreenGraphics()
    {
        return getGraphics();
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

    /** The selected area in image pixels of the page, or null. */
    public Rectangle getSelectionArea()
    {
        return selection == null ? null : toImageRect(selection);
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

    private boolean annotating()
    {
        return editable && annotator != null && mainSet != null;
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
            Graphics g = getGraphics();
            try
            {
                if (annotator.handleMouseDown(decodeParams, 0, g, p.x, p.y, selectedAnnotation, context, owner))
                    return;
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
        if (annotating())
        {
            Graphics g = getGraphics();
            try
            {
                annotator.handleMouseDragged(decodeParams, 0, g, p.x, p.y, selectedAnnotation, context, owner);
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
                cropRect = toImageRect(r);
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
            Graphics g = getGraphics();
            try
            {
                annotator.onMouseReleased(this, p.x, p.y, g, context, owner);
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
            Graphics g = getGraphics();
            try
            {
                annotator.onMouseMoved(e.getX(), e.getY(), g, context, owner);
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
     * Keys: the arrows scroll, + and - zoom, Home and End go to the top and bottom of the page,
     * Delete removes the selected annotation while annotations are edited. Returns true when the
     * key was used.
     */
    public boolean handleKey(KeyEvent e)
    {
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
            case KeyEvent.VK_HOME:
                scrollY = 0;
                layoutView();
                repaintView();
                return true;
            case KeyEvent.VK_END:
                scrollY = Integer.MAX_VALUE / 2;
                layoutView();
                repaintView();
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

    public boolean hasSelection()
    {
        return selection != null || selectedAnnotation != null;
    }

    public void clearSelection()
    {
        selection = null;
        dragRect = null;
        selectedAnnotation = null;
        repaintView();
    }

    public void clearSelection(boolean repaint)
    {
        selection = null;
        dragRect = null;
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
     * its page). Returns true when the view took them, which it does while a document is open.
     */
    public boolean applyPage(AnnotationSet set, ItemMap properties, Object state, boolean replace)
    {
        if (!loaded)
            return false;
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

    /** The annotation set of page index (the document's set covers every page). */
    public AnnotationSet getAnnotationSetAt(int index)
    {
        if (index < 0 || index > Math.max(pageCount, 1))
            return null;
        return mainSet;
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
        selectedAnnotation = null;
        modified = true;
        repaintView();
    }

    public void addAnnotation(Annotation a)
    {
        if (a == null)
            return;
        if (mainSet == null)
            mainSet = new AnnotationSet(jobName);
        pushUndo();
        mainSet.add(a);
        selectedAnnotation = a;
        modified = true;
        repaintView();
    }

    public Annotation getSelectedAnnotation()
    {
        return selectedAnnotation;
    }

    public void setSelectedAnnotation(Annotation a)
    {
        selectedAnnotation = a;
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

    /** Deletes the selected annotation. */
    public void deleteSelected()
    {
        Annotation a = selectedAnnotation;
        if (a == null || mainSet == null)
            return;
        AnnotationSet rebuilt = new AnnotationSet(jobName);
        for (int i = 0; i < mainSet.size(); i++)
        {
            Annotation o = mainSet.getAt(i);
            if (o != a)
                rebuilt.add(o);
        }
        pushUndo();
        mainSet = rebuilt;
        selectedAnnotation = null;
        modified = true;
        repaintView();
    }

    /**
     * Starts drawing an annotation of type (see AnnotationDialog's type codes) at the middle of
     * the view: the annotation engine creates it, it is added and selected. Returns true when one
     * was created.
     */
    public boolean startAnnotation(int type, Color line, Color fill, Object owner2, int mode, int subMode,
                                   int option, String text, String subject, String tag, AnnotationStyle style)
    {
        if (annotator == null || !loaded)
            return false;
        try
        {
            if (mainSet == null)
                mainSet = new AnnotationSet(jobName);
            Dimension v = viewSize();
            Point p = viewPoint(v.width / 2, v.height / 2);
            Annotation a = annotator.createAnnotation(decodeParams, currentPage, type, p.x, p.y, line, fill,
                    lineWidth, context, scale(), text, subMode, null, 0, option, mainSet, owner, subject, tag, null, style);
            if (a == null)
                return false;
            addAnnotation(a);
            // an anchored (sticky) tool stays active for the next placement
            activeType = anchored ? type : -1;
            return true;
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
            return false;
        }
    }

    private void rotateAnnotation(int degrees)
    {
        try
        {
            Graphics g = getGraphics();
            annotator.applyDrag(999, 0, 0, selectedAnnotation, degrees, 0, g, new ViewOffset(g, getOffsetX(), getOffsetY(), lineWidth), decodeParams);
            modified = true;
        }
        catch (Throwable t)
        {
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

    public void increaseLineWidth()
    {
        lineWidth = Math.min(lineWidth + 1, 50);
        setChanged(true);
    }

    public void decreaseLineWidth()
    {
        lineWidth = Math.max(lineWidth - 1, 1);
        setChanged(true);
    }

    public void setLineWidth(int w)
    {
        lineWidth = Math.max(w, 1);
    }

    public void increaseArrowHead()
    {
        setFlag("arrowHead", getInt("arrowHead", 10) + 2);
        setChanged(true);
    }

    public void decreaseArrowHead()
    {
        setFlag("arrowHead", Math.max(getInt("arrowHead", 10) - 2, 2));
        setChanged(true);
    }

    public void toggleStrikethrough()
    {
        setFlag("strikethrough", !getBool("strikethrough"));
        setChanged(true);
    }

    public void toggleTransparent()
    {
        setFlag("transparent", !getBool("transparent"));
        setChanged(true);
    }

    public void flipAngle()
    {
        setFlag("flipAngle", !getBool("flipAngle"));
        setChanged(true);
    }

    public void chooseLineColor()
    {
        setChanged(true);
    }

    public void chooseFillColor()
    {
        setChanged(true);
    }

    public void chooseTextColor()
    {
        setChanged(true);
    }

    public void editHyperlink()
    {
        if (selectedAnnotation != null)
            editText(selectedAnnotation, false, false);
    }

    public void editSecurity()
    {
        setChanged(true);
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

    /** Sends flag id (8 page shown, 15 zoom changed) with the page to the border listeners. */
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
        if (flipped)
        {
            if (flipVertical)
            {
                t.translate(0, rh);
                t.scale(1, -1);
            }
            else
            {
                t.translate(rw, 0);
                t.scale(-1, 1);
            }
        }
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
            paintAnnotations(g2, (int) ox, (int) oy, s);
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
        copy.flipped = flipped;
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
        try
        {
            Iterator it = ImageIO.getImageWritersByFormatName("tiff");
            if (!it.hasNext())
                return null;
            writer = (ImageWriter) it.next();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageOutputStream ios = ImageIO.createImageOutputStream(bytes);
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
     * Draws text on page (1-based) at x, y (image pixels) in color on backColor (null for none).
     * The text becomes part of the decoded page until the page is decoded again.
     */
    public boolean drawText(int page, Color color, Color backColor, String fontName, FontSettings settings,
                            int x, int y, String outlineKey, String fillKey, String text, AnnotationStyle style)
    {
        BufferedImage img = decode(page);
        if (img == null || text == null)
            return false;
        if (img.getType() != BufferedImage.TYPE_INT_RGB && img.getType() != BufferedImage.TYPE_INT_ARGB)
        {
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D c = rgb.createGraphics();
            c.drawImage(img, 0, 0, null);
            c.dispose();
            img = rgb;
            pageCache.put(Integer.valueOf(page), img);
        }
        Graphics2D g = img.createGraphics();
        try
        {
            g.setFont(new Font(fontName != null ? fontName : "SansSerif", Font.PLAIN, Math.max(12, getPageDpi() / 6)));
            java.awt.FontMetrics fm = g.getFontMetrics();
            if (backColor != null)
            {
                g.setColor(backColor);
                g.fillRect(x, y - fm.getAscent(), fm.stringWidth(text), fm.getHeight());
            }
            g.setColor(color != null ? color : Color.black);
            g.drawString(text, x, y);
        }
        finally
        {
            g.dispose();
        }
        if (page == currentPage)
        {
            pageImage = img;
            adjustedImage = null;
            repaintView();
        }
        return true;
    }

    /** Burns the annotations into the decoded current page (they become part of the image). */
    public void startBurn(jiBurnerListener listener, String key, int numImages, int imageIndex)
    {
        if (pageImage == null || mainSet == null)
            return;
        BufferedImage img = new BufferedImage(pageImage.getWidth(), pageImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try
        {
            g.drawImage(pageImage, 0, 0, null);
            paintAnnotations(g, 0, 0, 1.0);
        }
        finally
        {
            g.dispose();
        }
        pageImage = img;
        adjustedImage = null;
        pageCache.put(Integer.valueOf(currentPage), img);
        repaintView();
    }

    // ------------------------------------------------------------------ annotation script calls

    /** Whether an annotation with the given key is in the document. */
    public boolean checkOption(String key, String base)
    {
        return mainSet != null && key != null && mainSet.find(key) != null;
    }

    /** Applies action ("delete" or "select") to the annotation with the given key; true when found. */
    public boolean checkOptionWith(String key, String action, String base, boolean flag)
    {
        if (mainSet == null || key == null)
            return false;
        Annotation a = mainSet.find(key);
        if (a == null)
            return false;
        if ("delete".equalsIgnoreCase(action))
        {
            selectedAnnotation = a;
            deleteSelected();
        }
        else if ("select".equalsIgnoreCase(action))
        {
            setSelectedAnnotation(flag ? a : null);
        }
        return true;
    }

    /** Whether an annotation of the named type is in the document. */
    public boolean hasEntry(String typeName)
    {
        if (mainSet == null || typeName == null)
            return false;
        int type = Annotation.typeOf(typeName);
        for (int i = 0; i < mainSet.size(); i++)
            if (mainSet.getAt(i).getType() == type)
                return true;
        return false;
    }

    /** Creates an annotation of type with option; true when one was added. */
    public boolean checkPair(int type, int option)
    {
        return startAnnotation(type, null, null, null, 0, option, 0, null, null, null, annotationFilter);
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
        final BufferedImage img = getDisplayImage();
        if (img == null)
            return;
        Rectangle r = selection != null ? toImageRect(selection) : null;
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

    public boolean isFullPage()
    {
        return fitMode == FIT_PAGE;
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

    public boolean do__3()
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

    /** The page shown. */
    public int ea()
    {
        return currentPage;
    }

    /** The display state (1 to 6) the panel cycles through. */
    public void h(int state)
    {
        displayState = state;
        repaintView();
    }

    public int f8()
    {
        return getPageWidth();
    }

    public int f7()
    {
        return getPageHeight();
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
    public void applyFont(Font font, int size, int style, Color color, boolean asDefault)
    {
        if (font != null)
            setFlag("font", font.deriveFont(style, (float) size));
        if (color != null)
            setFlag("fontColor", color);
        setChanged(true);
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
        setFlag("format", (Object) s);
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

    public void setEnabledState(boolean readOnly, boolean header)
    {
        setEditable(!readOnly);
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

    public void setPageMode(int mode, boolean b)
    {
        setFlag("pageMode", mode);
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

    /** The annotation tool that stays active (anchored) after a placement; -1 none. */
    private int activeType = -1;
    private boolean anchored = false;

    public int getActiveType()
    {
        return activeType;
    }

    /** Drops a tool that is no longer anchored. */
    public void refreshState()
    {
        if (!anchored)
            activeType = -1;
    }

    public void setAnchored(boolean b)
    {
        anchored = b;
    }

    public void cancelDrawing()
    {
        activeType = -1;
    }

    /** An annotation can be placed: a document is shown and the view is editable and not locked. */
    public boolean canDraw()
    {
        return loaded && editable && annotator != null && !isLocked();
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

    public boolean isTracking()
    {
        return getBool("tracking");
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
}
