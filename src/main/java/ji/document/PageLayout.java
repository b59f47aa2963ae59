/*
 * Lays out one thumbnail per page in a scrolling grid and turns a click on a thumbnail into a page
 * selection. open stores the document's Filter and decode settings and works out the page count.
 * The grid's geometry comes from the panel size, thumbSize, viewMode and whether the scroll bar is
 * showing. paint walks the pages; for each cell in view it decodes the thumbnail through the
 * Filter when needed, caches it by page in thumbs, and draws it with the view and per-page
 * rotation and the flip bits. scrollY is shared by the scroll bar, the mouse wheel and
 * scrollToPage, and layoutPages keeps it in range. Many setters only store a value in a field or
 * in the flags table, for their getters to return.
 */
package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import app.annotate.AnnotationSet;
import app.image.DecodeParams;
import app.image.Image2;
import app.image.ImageFormat;
import app.image.IntHolder;
import ji.awt.ItemMap;
import ji.filter.Filter;
import ji.io.ByteSink;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EventFlag;
import ji.v1event.NoteEvent;
import ji.v1event.PanelListener;
import ji.v1event.ProgressListener;
import ji.v1event.RenderJob;

/**
 * The thumbnail panel of a document panel: opens the same document as the page view (through
 * its own Filter), lays out one thumbnail per page in rows and columns that fit the panel, marks
 * the current page and reports a click on a thumbnail as a page change (a RenderJob of type 3
 * with the page as its code) to its command listeners.
 *
 * Page numbers are 1-based. View rotation and per-page rotation apply to the thumbnails as to the
 * page view.
 */
public class PageLayout extends Panel implements AdjustmentListener, MouseWheelListener
{
    /** Space between and around the thumbnails, and the height of the page number label. */
    private static final int GAP = 8;
    private static final int LABEL = 16;
    /**
     * Width kept free at the right edge for the vertical scroll bar, in columns() and in the sizes
     * b() and cellSize() work out.
     */
    private static final int BAR = 16;

    private DocumentPanel context;
    private DocumentPanel2 owner;
    private String jobName;

    private ByteSink documentSink;
    private String documentUrl;
    private String documentPath;
    /**
     * The page sources given to open; contains and findItems search them, and open falls back to
     * their number for the page count.
     */
    private Object[] thumbUrls;
    /**
     * Decodes pages for thumbnail(); while it is null no new thumbnail is made and uncached pages
     * are painted as blank squares.
     */
    private Filter filter;
    /**
     * Decode settings passed to the Filter with each page; open also reads page counts from them.
     */
    private DecodeParams thumbParams;
    private ItemMap itemMap;
    private UrlLoader loader;
    private Object source;
    /**
     * Set by open and cleared by reset; while false, paint draws only the background.
     */
    private boolean loaded = false;
    private boolean disposed = false;

    /**
     * Pages in the grid; at least 1 once open has run, 0 after reset.
     */
    private int pageCount = 0;
    /**
     * The 1-based page drawn with the highlight frame; 0 after reset.
     */
    private int currentPage = 0;
    /**
     * Side in pixels of a thumbnail's square; a thumbnail keeps its aspect ratio inside it.
     */
    private int thumbSize = 120;
    /**
     * View rotation in degrees, kept to 0, 90, 180 or 270 by setRotation.
     */
    private int rotation = 0;
    /** The mirror of the pages: bit 1 left-right, bit 2 top-bottom. */
    private int flipMode = 0;
    /**
     * Extra rotation per page (Integer page to Integer degrees), added to the view rotation by
     * getRotation.
     */
    private Hashtable pageRotations = new Hashtable();
    /**
     * Cache of scaled thumbnails, Integer page to BufferedImage; cleared whenever a size, document
     * or layout change makes them stale.
     */
    private Hashtable thumbs = new Hashtable();
    /**
     * Pixels scrolled down from the top of the grid; subtracted from each cell's y, and clamped by
     * layoutPages to 0 through content height minus panel height.
     */
    private int scrollY = 0;
    /**
     * Null in a headless environment, where AWT cannot create a Scrollbar; every use checks for
     * null.
     */
    private Scrollbar vBar;
    /**
     * True only while thumbnail() is decoding a page; a8 reports it.
     */
    private boolean generating = false;
    /**
     * While false, thumbnail() returns only cached thumbnails and makes no new ones.
     */
    private boolean thumbsEnabled = true;
    /**
     * While false, paint draws nothing and repaintPanel asks for no repaint.
     */
    private boolean paintEnabled = true;
    private boolean resizing = false;
    private boolean active = true;
    /**
     * Stored and returned by ab, getLayoutMode and setLayoutView; the grid geometry does not read
     * it.
     */
    private int layoutMode = 1;
    /**
     * The view mode; 6 makes cellSize split the panel into two page squares.
     */
    private int viewMode = 0;
    private int displayState = 1;
    private int levelA = Image2.NEUTRAL;
    private int levelB = Image2.NEUTRAL;
    private int levelC = Image2.NEUTRAL;
    private Color canvasColor = Color.lightGray;
    private Color highlight = Color.blue;
    private Color[] palette;
    private String[] schemeNames;
    private Color[] schemeColors;
    /**
     * One entry per page at index page - 1; isValidMask accepts a mask only when its length equals
     * the page count.
     */
    private boolean[] selectionMask;
    private IntHolder[] pageImages;
    private ImageFormat[] images;
    private String[] notes;
    private String noteText;
    private Dimension noteSize = new Dimension(0, 0);
    private AnnotationSet annotations;
    private ItemMap annotationProps;
    private Object annotationState;
    private ItemMap annotationPage;
    /**
     * Loose settings, keyed mostly by name and by object in setObjectLayer; getBool and getInt
     * give false and 0 for a missing key or a value of another type.
     */
    private Hashtable flags = new Hashtable();

    /**
     * Listener lists; the add methods skip null and duplicates, and dispatch iterates over a
     * clone, so a listener may add or remove listeners while it is being called.
     */
    private Vector commandListeners = new Vector();
    private Vector borderListeners = new Vector();
    private Vector progressListeners = new Vector();
    private Vector actionListeners = new Vector();
    private Vector actionHandlers = new Vector();
    private Vector panelListeners = new Vector();

    public PageLayout(DocumentPanel context, DocumentPanel2 owner, String jobName)
    {
        this.context = context;
        this.owner = owner;
        this.jobName = jobName;
        // No layout manager: paint draws the thumbnails, and the scroll bar is the only child
        // component, placed by layoutPages.
        setLayout(null);
        // Goes through the overridden setBackground, which reaches setCanvasColor and so the AWT
        // background too.
        setBackground(canvasColor);
        // An AWT Scrollbar throws HeadlessException without a display, so the bar is made only
        // when a display exists.
        if (!GraphicsEnvironment.isHeadless())
        {
            vBar = new Scrollbar(Scrollbar.VERTICAL);
            // Hidden until layoutPages finds that the grid is taller than the panel.
            vBar.setVisible(false);
            vBar.addAdjustmentListener(this);
            add(vBar);
        }
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // A press in a gap or outside the grid gives 0 and is ignored; a hit selects the
                // page and reports it to the listeners.
                int p = pageAt(e.getX(), e.getY());
                if (p > 0)
                    selectPage(p, true);
            }
        });
        addMouseWheelListener(this);
        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                // A new size changes the column count and the scroll range, so the grid is laid
                // out again.
                layoutPages();
            }
        });
    }

    // ------------------------------------------------------------------ document

    /** Opens the document the thumbnails are made from; the same arguments as Image2.open. */
    public void open(ByteSink sink, String url, String base, String path, Object[] urls, Object[] sources,
                     boolean content, Filter filter, DecodeParams params, ItemMap items, UrlLoader loader,
                     int page, Object source, boolean options)
    {
        // Thumbnails of the previous document are dropped before the new one's settings are
        // stored.
        thumbs.clear();
        this.documentSink = sink;
        this.documentUrl = url;
        this.documentPath = path;
        this.thumbUrls = urls;
        this.filter = filter;
        this.thumbParams = params;
        this.itemMap = items;
        this.loader = loader;
        this.source = source;
        // The page count is the largest count the decode settings and the Filter report; the
        // number of page sources is used only when these give none.
        int n = 0;
        if (params != null)
            n = Math.max(params.pageCount, params.declaredPages);
        if (filter != null)
            n = Math.max(n, filter.getPageCount());
        if (n <= 0 && urls != null)
            n = urls.length;
        // A count from an earlier open is kept when nothing reports one, otherwise the count is at
        // least 1: with all counts 0, no sources and 4 pages from before, 4 stays; on a first open
        // it becomes 1.
        if (pageCount <= 0 || n > 0)
            pageCount = Math.max(n, 1);
        // The requested page is clamped to the document: page 0 becomes 1, and page 9 of 5 pages
        // becomes 5.
        currentPage = Math.max(1, Math.min(page, pageCount));
        scrollY = 0;
        loaded = true;
        layoutPages();
    }

    /**
     * Returns the same object as getPageParams: the decode settings given to open, or null after
     * releaseResources.
     */
    public DecodeParams getThumbImage()
    {
        return thumbParams;
    }

    public DecodeParams getPageParams()
    {
        return thumbParams;
    }

    public Object[] getThumbUrls()
    {
        return thumbUrls;
    }

    /** Drops the thumbnails made so far (the page view hides the panel); the document stays. */
    public void clear()
    {
        // The document and page count stay, so the next paint decodes the visible pages again.
        thumbs.clear();
        repaintPanel();
    }

    /** Forgets the document (it was closed). */
    public void reset()
    {
        // Also drops the annotation set; paint then shows only the background until open runs
        // again.
        thumbs.clear();
        loaded = false;
        pageCount = 0;
        currentPage = 0;
        annotations = null;
        repaintPanel();
    }

    public void resetState()
    {
        // Drops the thumbnails and scrolls back to the top; the document and current page stay.
        thumbs.clear();
        scrollY = 0;
        repaintPanel();
    }

    public void releaseResources()
    {
        // reset clears the state first; with the Filter and decode settings gone, thumbnail() can
        // make no new thumbnails, and isDisposed reports true from here on.
        reset();
        filter = null;
        thumbParams = null;
        disposed = true;
    }

    public boolean isDisposed()
    {
        return disposed;
    }

    public boolean isBuilt()
    {
        // True only between open and reset, and with at least one page.
        return loaded && pageCount > 0;
    }

    public int getPageCount()
    {
        return pageCount;
    }

    public void setPageCount(int n)
    {
        // A negative count becomes 0; the grid and scroll bar are then worked out again for the
        // new count.
        pageCount = Math.max(n, 0);
        layoutPages();
    }

    public boolean contains(Object o)
    {
        // Compares the object with equals against each page source; false when open was given no
        // sources.
        if (o == null || thumbUrls == null)
            return false;
        for (int i = 0; i < thumbUrls.length; i++)
            if (o.equals(thumbUrls[i]))
                return true;
        return false;
    }

    public boolean hasPreloadedPages()
    {
        // True when at least one thumbnail is cached.
        return !thumbs.isEmpty();
    }

    // ------------------------------------------------------------------ layout

    /** The side of a page's square: the thumbnail size, or in two-page view (6) half the panel. */
    private int cellSize()
    {
        // Example: a 500 x 400 panel in mode 6 gives min((500 - 16 - 24) / 2, 400 - 16 - 16) =
        // min(230, 368) = 230, and never less than thumbSize.
        if (viewMode != 6)
            return thumbSize;
        Dimension s = getSize();
        return Math.max(thumbSize, Math.min((s.width - BAR - 3 * GAP) / 2, s.height - LABEL - 2 * GAP));
    }

    private int cellWidth()
    {
        // Horizontal pitch of the grid: the square plus one gap, 128 for the default size of 120.
        return cellSize() + GAP;
    }

    private int cellHeight()
    {
        // Vertical pitch: the square, the label line and a gap, 144 for the default size.
        return cellSize() + LABEL + GAP;
    }

    private int columns()
    {
        // Width left after the scroll bar, when it shows, and the left gap; 500 pixels with the
        // bar leave 476, and 476 / 128 gives 3 columns. There is at least one column, even in a
        // panel narrower than a cell.
        int w = getSize().width - (vBar != null && vBar.isVisible() ? BAR : 0) - GAP;
        return Math.max(1, w / cellWidth());
    }

    /** The bounds of page's cell (thumbnail and label) in the panel, scroll position applied. */
    public Rectangle getCellBounds(int page)
    {
        // Pages fill each row from left to right: with 3 columns, page 5 is row 1, column 1, so x
        // = 8 + 128 = 136 and y = 8 + 144 - scrollY = 152 - scrollY, in a 120 x 136 rectangle
        // whose top square holds the thumbnail and whose bottom 16 pixels hold the label.
        int i = page - 1;
        int cols = columns();
        int x = GAP + (i % cols) * cellWidth();
        int y = GAP + (i / cols) * cellHeight() - scrollY;
        return new Rectangle(x, y, cellSize(), cellSize() + LABEL);
    }

    /** The page whose thumbnail is at x, y in the panel, or 0. */
    public int pageAt(int x, int y)
    {
        // Linear search over each page's cell; 0 for a point in a gap, outside the grid, or when
        // there are no pages.
        for (int p = 1; p <= pageCount; p++)
            if (getCellBounds(p).contains(x, y))
                return p;
        return 0;
    }

    private int contentHeight()
    {
        // Rows are rounded up: 10 pages in 3 columns take 4 rows, so the height is 8 + 4 * 144 =
        // 584 pixels.
        int rows = (pageCount + columns() - 1) / columns();
        return GAP + rows * cellHeight();
    }

    /** Places the thumbnails for the panel's size and shows the scroll bar when they do not fit. */
    public void layoutPages()
    {
        Dimension s = getSize();
        // Decided with the bar's current visibility; the height is worked out again after the bar
        // is shown or hidden, because its width can change the column count.
        boolean need = vBar != null && pageCount > 0 && contentHeight() > s.height;
        if (vBar != null)
            vBar.setVisible(need);
        int h = contentHeight();
        // When everything fits, h minus the panel height is negative and the clamp gives 0.
        scrollY = Math.max(0, Math.min(scrollY, h - s.height));
        if (need)
        {
            vBar.setBounds(s.width - BAR, 0, BAR, s.height);
            // The bar's value, visible amount, minimum and maximum are set to scrollY, the panel
            // height, 0 and the content height, so its thumb shows the share in view.
            vBar.setValues(scrollY, s.height, 0, h);
            // An arrow click moves a quarter row; a click in the track moves the panel height less
            // one row, at least 1 pixel.
            vBar.setUnitIncrement(cellHeight() / 4);
            vBar.setBlockIncrement(Math.max(s.height - cellHeight(), 1));
        }
        repaintPanel();
    }

    public void layoutSingle()
    {
        layoutPages();
    }

    public void updateLayout()
    {
        layoutPages();
    }

    public void refreshLayout()
    {
        layoutPages();
    }

    public void invalidateLayout()
    {
        // Unlike updateLayout and refreshLayout, this drops the cached thumbnails before laying
        // out.
        thumbs.clear();
        layoutPages();
    }

    public void flushLayout()
    {
        // Drops the thumbnails and repaints without working out the grid or scroll bar again.
        thumbs.clear();
        repaintPanel();
    }

    public void resetLayout()
    {
        scrollY = 0;
        layoutPages();
    }

    public void rebuild()
    {
        thumbs.clear();
        layoutPages();
    }

    public void resetView()
    {
        resetLayout();
    }

    public void setBounds(int x, int y, int w, int h)
    {
        // Moving or resizing through setBounds lays the grid out at once, as resize events do.
        super.setBounds(x, y, w, h);
        layoutPages();
    }

    /**
     * The size the panel wants when w x h is available: one column of thumbnails for the side
     * placements (view modes 1 and 3), one row for top and bottom (2 and 4), all of it otherwise.
     * A mode below 0 is the owner's view mode, the one it lays the panels out for.
     */
    public Dimension b(int w, int h, int mode)
    {
        // With the default size, mode 1 asks for min(w, 128 + 8 + 16) = 152 pixels of width and
        // the full height; mode 2 asks for the full width and min(h, 144 + 8) = 152 pixels of
        // height.
        if (mode < 0)
            mode = owner.getViewMode();
        if (mode == 1 || mode == 3)
            return new Dimension(Math.min(w, cellWidth() + GAP + BAR), h);
        if (mode == 2 || mode == 4)
            return new Dimension(w, Math.min(h, cellHeight() + GAP));
        return new Dimension(w, h);
    }

    public Dimension getPreviewSize()
    {
        // Reports the configured square, not the larger squares that cellSize gives in mode 6.
        return new Dimension(thumbSize, thumbSize);
    }

    public void setThumbSize(int s)
    {
        // A size of 0 or less, or the current size, is ignored; a new size drops the cache, since
        // the cached thumbnails are scaled for the old one.
        if (s > 0 && s != thumbSize)
        {
            thumbSize = s;
            thumbs.clear();
            layoutPages();
        }
    }

    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        // The bar already keeps its value within range, so only a repaint is needed.
        scrollY = e.getValue();
        repaintPanel();
    }

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        // Each wheel notch scrolls half a row, 72 pixels at the default size; layoutPages clamps
        // the result and moves the bar's thumb.
        scrollY += e.getWheelRotation() * cellHeight() / 2;
        layoutPages();
    }

    /** Scrolls so that page's thumbnail is in view. */
    private void scrollToPage(int page)
    {
        Rectangle r = getCellBounds(page);
        int h = getSize().height;
        // A cell above the top is scrolled to one gap below the top edge; a cell below the bottom
        // is scrolled up until it ends one gap above the bottom edge. With a 400 pixel panel and a
        // cell at y 350 and 136 high, scrollY grows by 350 + 136 - 400 + 8 = 94.
        if (r.y < 0)
            scrollY += r.y - GAP;
        else if (r.y + r.height > h)
            scrollY += r.y + r.height - h + GAP;
        layoutPages();
    }

    // ------------------------------------------------------------------ pages

    public void setCurrentPage(int page)
    {
        // Pages below 1 are ignored; the upper bound is checked only by selectPage with report.
        if (page < 1)
            return;
        currentPage = page;
        scrollToPage(page);
        repaintPanel();
    }

    public void setPage(int page)
    {
        setCurrentPage(page);
    }

    public void showPage(int page)
    {
        setCurrentPage(page);
    }

    /** Marks page as the current page (as the panel does when the page view changes page). */
    public void selectPage(int page)
    {
        setCurrentPage(page);
    }

    /**
     * Marks page as current and, when report is true, tells the command listeners that the
     * user chose it: a RenderJob of type 3 whose code is the page.
     */
    public void selectPage(int page, boolean report)
    {
        // Pages outside 1 to pageCount, including the 0 from pageAt, are ignored, so the listeners
        // hear only of existing pages.
        if (page < 1 || page > pageCount)
            return;
        setCurrentPage(page);
        if (!report)
            return;
        // The command listeners hear first, then the action listeners with the command "page " and
        // the number, such as "page 5".
        RenderJob job = new RenderJob(this, 3, page, 0);
        Vector v = (Vector) commandListeners.clone();
        for (int i = 0; i < v.size(); i++)
            ((CommandListener) v.elementAt(i)).commandPerformed(job);
        ActionEvent a = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "page " + page);
        v = (Vector) actionListeners.clone();
        for (int i = 0; i < v.size(); i++)
            ((ActionListener) v.elementAt(i)).actionPerformed(a);
    }

    public int getThumbIndex()
    {
        return currentPage;
    }

    public void setRotation(int degrees)
    {
        // Rounds to the nearest quarter turn and folds it into 0 to 270: -90 gives 270, 45 gives
        // 90, 135 gives 180 and 450 gives 90.
        int r = ((Math.round(degrees / 90.0f) * 90) % 360 + 360) % 360;
        if (r != rotation)
        {
            rotation = r;
            repaintPanel();
        }
    }

    public void setRotationDegrees(int degrees)
    {
        setRotation(degrees);
    }

    public void setPageRotation(int degrees, int page, boolean b)
    {
        // The same rounding as setRotation; the result is stored for this page and added to the
        // view rotation when drawing.
        int r = ((Math.round(degrees / 90.0f) * 90) % 360 + 360) % 360;
        pageRotations.put(Integer.valueOf(page), Integer.valueOf(r));
        repaintPanel();
    }

    /** Sets the flip bits (1 left-right, 2 top-bottom), as the page view has them. */
    public void setFlipMode(int mode)
    {
        // Only the two flip bits are kept: 5 becomes 1.
        flipMode = mode & 3;
        repaintPanel();
    }

    public int getFlipMode()
    {
        return flipMode;
    }

    public int getRotation(int page)
    {
        Integer r = (Integer) pageRotations.get(Integer.valueOf(page));
        // Both parts lie in 0 to 270, so the sum modulo 360 is again a quarter turn: a view
        // rotation of 270 and a page rotation of 180 give 90.
        return (rotation + (r != null ? r.intValue() : 0)) % 360;
    }

    /** The thumbnail of page (decoded through the Filter and scaled to the thumbnail size). */
    private BufferedImage thumbnail(int page)
    {
        Integer key = Integer.valueOf(page);
        BufferedImage t = (BufferedImage) thumbs.get(key);
        int size = cellSize();
        // A cached image is reused only when its longer side equals the current square, so
        // switching to or from mode 6 decodes the page again.
        if (t != null && Math.max(t.getWidth(), t.getHeight()) != size)
            t = null; // made for the other view (thumbnails or two pages)
        // A cached thumbnail is returned even while rendering is paused or after the Filter is
        // gone; a null result makes paint draw a blank square.
        if (t != null || filter == null || thumbParams == null || !thumbsEnabled)
            return t;
        // Reported by a8 during the decode; finally clears it on success, on a null image and on
        // failure.
        generating = true;
        try
        {
            BufferedImage img = filter.getPageImage(thumbParams, page);
            // Nothing is cached for a page the Filter gives no image for, so it is tried again on
            // the next paint.
            if (img == null)
                return null;
            // The page is scaled to fit the square and keeps its aspect ratio: a 1000 x 800 page
            // at size 120 gives s = 0.12 and a 120 x 96 thumbnail; pages smaller than the square
            // are scaled up.
            double s = Math.min(size / (double) img.getWidth(), size / (double) img.getHeight());
            int w = Math.max(1, (int) Math.round(img.getWidth() * s));
            int h = Math.max(1, (int) Math.round(img.getHeight() * s));
            t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = t.createGraphics();
            // Bilinear interpolation makes a smoother reduction than the default
            // nearest-neighbour.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            thumbs.put(key, t);
            return t;
        }
        catch (Exception e)
        {
            // The failure goes to AppUtil.handleException and nothing is cached, so the page is
            // painted blank and tried again.
            AppUtil.handleException(e);
            return null;
        }
        finally
        {
            generating = false;
        }
    }

    // ------------------------------------------------------------------ painting

    public void update(Graphics g)
    {
        // Skips AWT's default clearing of the background in update; paint fills the whole panel
        // itself.
        paint(g);
    }

    public void paint(Graphics g)
    {
        if (!paintEnabled || g == null)
            return;
        Dimension s = getSize();
        g.setColor(canvasColor);
        // The background is filled first, so the gaps and the area of scrolled-away cells are
        // cleared.
        g.fillRect(0, 0, s.width, s.height);
        if (!loaded)
            return;
        FontMetrics fm = g.getFontMetrics();
        for (int p = 1; p <= pageCount; p++)
        {
            Rectangle r = getCellBounds(p);
            // Cells entirely above or below the visible area are skipped, so only pages in view
            // are decoded.
            if (r.y + r.height < 0 || r.y > s.height)
                continue;
            BufferedImage t = thumbnail(p);
            if (t != null)
                drawThumb((Graphics2D) g, t, r, getRotation(p));
            else
            {
                g.setColor(Color.white);
                // A blank square stands in for a page without a thumbnail.
                g.fillRect(r.x, r.y, r.width, r.width);
            }
            if (p == currentPage)
            {
                g.setColor(highlight);
                // Two nested rectangles, 3 and 2 pixels outside the square, make a 2 pixel frame
                // around the current page.
                g.drawRect(r.x - 3, r.y - 3, r.width + 5, r.width + 5);
                g.drawRect(r.x - 2, r.y - 2, r.width + 3, r.width + 3);
            }
            g.setColor(Color.black);
            String label = String.valueOf(p);
            // The page number is centred under the square, its baseline the font ascent plus 2
            // pixels below the square.
            g.drawString(label, r.x + (r.width - fm.stringWidth(label)) / 2, r.y + r.width + fm.getAscent() + 2);
        }
    }

    /** Draws a thumbnail rotated by rot degrees and centred in the thumbnail square of r. */
    private void drawThumb(Graphics2D g, BufferedImage t, Rectangle r, int rot)
    {
        int w = t.getWidth();
        int h = t.getHeight();
        // At 90 and 270 degrees the box the image fills swaps its width and height.
        int rw = (rot == 90 || rot == 270) ? h : w;
        int rh = (rot == 90 || rot == 270) ? w : h;
        AffineTransform a = new AffineTransform();
        // Centres the rotated box in the square of side r.width.
        a.translate(r.x + (r.width - rw) / 2, r.y + (r.width - rh) / 2);
        // These steps come before the rotation in the transform, so the flips act on the already
        // rotated image inside the rw x rh box: bit 1 maps x to rw - x and bit 2 maps y to rh - y.
        if ((flipMode & 1) != 0)
        {
            a.translate(rw, 0);
            a.scale(-1, 1);
        }
        if ((flipMode & 2) != 0)
        {
            a.translate(0, rh);
            a.scale(1, -1);
        }
        // quadrantRotate turns about the origin and moves the image out of the positive quadrant;
        // these shifts bring it back. At 90 degrees x runs from -h to 0, and shifting by h puts it
        // at 0 to h.
        if (rot == 90)
            a.translate(h, 0);
        else if (rot == 180)
            a.translate(w, h);
        else if (rot == 270)
            a.translate(0, w);
        a.quadrantRotate(rot / 90);
        g.drawImage(t, a, null);
    }

    public void print(Graphics g)
    {
        // Printing draws the same content as the screen.
        paint(g);
    }

    private void repaintPanel()
    {
        // No repaint is requested while painting is switched off or the panel is not on screen.
        if (paintEnabled && isShowing())
            repaint();
    }

    public void refresh()
    {
        repaintPanel();
    }

    public void refreshImages()
    {
        // Drops the cache, so each visible page is decoded again on the next paint.
        thumbs.clear();
        repaintPanel();
    }

    /** Redraws the thumbnails and tells the border listeners they are up to date (flag 48). */
    public void refreshNotes()
    {
        repaintPanel();
        // The border listeners get the current page with the flag, from a cloned list.
        EventFlag done = new EventFlag(this, 48, currentPage);
        Vector v = (Vector) borderListeners.clone();
        for (int i = 0; i < v.size(); i++)
            ((BorderListener) v.elementAt(i)).handleCommand(done);
    }

    public void refreshPending()
    {
        repaintPanel();
    }

    public void setRepaintEnabled(boolean b)
    {
        paintEnabled = b;
        // Switching painting back on repaints once, to show what changed while it was off.
        if (b)
            repaintPanel();
    }

    /** Updating off (false) holds painting during a batch of settings; true paints again. */
    public void setUpdating(boolean b)
    {
        setRepaintEnabled(b);
    }

    /** The thumbnails' scale in percent of 100 pixels. */
    public void setScale(double percent)
    {
        // The percentage becomes the thumbnail side in pixels: 75.4 gives 75; zero and negative
        // values are ignored.
        if (percent > 0)
            setThumbSize((int) Math.round(percent));
    }

    /**
     * Makes the thumbnails of the pages in items (page numbers) ahead of painting; enabled false
     * drops them instead.
     */
    public void queueItems(Vector items, boolean enabled)
    {
        // Entries that are not numbers are skipped; enabling goes through thumbnail(), which
        // reuses a cached image and makes nothing while rendering is paused.
        for (int i = 0; items != null && i < items.size(); i++)
        {
            Object o = items.elementAt(i);
            if (!(o instanceof Number))
                continue;
            int page = ((Number) o).intValue();
            if (enabled)
                thumbnail(page);
            else
                thumbs.remove(Integer.valueOf(page));
        }
        repaintPanel();
    }

    public void pauseRendering()
    {
        // Cached thumbnails are still painted; pages without one are painted blank until rendering
        // resumes.
        thumbsEnabled = false;
    }

    public void resumeRendering()
    {
        thumbsEnabled = true;
        repaintPanel();
    }

    public void startThumbs()
    {
        resumeRendering();
    }

    public void stopThumbs()
    {
        pauseRendering();
    }

    public void setRunning(boolean b)
    {
        if (b)
            resumeRendering();
        else
            pauseRendering();
    }

    public boolean isThumbsVisible()
    {
        // True only while the panel is visible and a document is open.
        return isVisible() && loaded;
    }

    public boolean isPreviewing()
    {
        return loaded && thumbsEnabled;
    }

    public boolean isPanning()
    {
        return false;
    }

    // ------------------------------------------------------------------ panel calls

    /** Thumbnails are being made now. */
    public boolean a8()
    {
        return generating;
    }

    /** Thumbnails have been made. */
    public boolean a9()
    {
        return !thumbs.isEmpty();
    }

    /** The page view finished a page: the current-page mark is redrawn. */
    public void aa()
    {
        repaintPanel();
    }

    public int ab()
    {
        // The layout mode stored by setLayoutView.
        return layoutMode;
    }

    /** A divider drag starts: the scroll position is kept. */
    public void ad()
    {
        saveViewState();
    }

    public void am()
    {
        layoutPages();
    }

    public void e(int state)
    {
        // The state is only stored; a repaint follows.
        displayState = state;
        repaintPanel();
    }

    /** The annotation state the page view copies (with i and j); see Image2.a. */
    public AnnotationSet h()
    {
        return annotations;
    }

    public ItemMap j()
    {
        return annotationProps;
    }

    public Object i()
    {
        return annotationState;
    }

    /** Resizing: while true the thumbnails are not laid out. */
    public void j(boolean b)
    {
        // Leaving the resizing state (false) lays the grid out once; entering it only records the
        // flag.
        resizing = b;
        if (!b)
            layoutPages();
    }

    public boolean n()
    {
        return active;
    }

    public void n(boolean b)
    {
        active = b;
    }

    public boolean applyPage(AnnotationSet set, ItemMap props, Object state, boolean replace)
    {
        // An existing set is kept unless replace is true, while the properties and the state
        // object are replaced on each call; the result is true in all cases.
        if (replace || annotations == null)
            annotations = set;
        annotationProps = props;
        annotationState = state;
        repaintPanel();
        return true;
    }

    public void a(AnnotationSet set, ItemMap props, Object state, boolean replace)
    {
        applyPage(set, props, state, replace);
    }

    public AnnotationSet getActiveAnnotationSet()
    {
        return annotations;
    }

    /** The note strings (setNotes). */
    public String[] getNoteSet()
    {
        return notes;
    }

    public void setAnnotationPage(ItemMap m)
    {
        annotationPage = m;
    }

    /**
     * The scroll offset taken by saveViewState (also through ad); it is only returned by
     * getPageState, not applied back here.
     */
    private int savedScroll = 0;

    public void saveViewState()
    {
        savedScroll = scrollY;
    }

    public int getPageState()
    {
        return savedScroll;
    }

    public void handleLayoutEvent(DocumentCommand e)
    {
    }

    public void forward(NoteEvent e)
    {
    }

    public void prepareViewMode(int mode)
    {
        // Stores the mode without a relayout; setViewMode below also lays out, since mode 6
        // changes the cell size.
        viewMode = mode;
    }

    public void setViewMode(int mode)
    {
        viewMode = mode;
        layoutPages();
    }

    public int getMode()
    {
        return viewMode;
    }

    public int getLayoutMode()
    {
        return layoutMode;
    }

    public void setLayoutView(int mode, boolean b)
    {
        layoutMode = mode;
    }

    public boolean isFitWidth()
    {
        // False unless the flags table holds a Boolean true under "fitWidth".
        return getBool("fitWidth");
    }

    public int getLevelA()
    {
        return levelA;
    }

    public int getLevelB()
    {
        return levelB;
    }

    public int getLevelC()
    {
        return levelC;
    }

    public void setLevelA(int v)
    {
        levelA = v;
    }

    public void setBrightness(int v)
    {
        levelA = v;
    }

    public void setContrast(int v)
    {
        levelB = v;
    }

    public void setGamma(int v)
    {
        levelC = v;
    }

    public void setLevelB(int v)
    {
        levelB = v;
    }

    public void setLevelC(int v)
    {
        levelC = v;
    }

    public ImageFormat[] getImages()
    {
        return images;
    }

    public void setImages(ImageFormat[] f, int rot)
    {
        images = f;
        // A negative rot keeps the current view rotation; other values pass through setRotation's
        // rounding.
        if (rot >= 0)
            setRotation(rot);
    }

    public void setPageImages(IntHolder[] h)
    {
        pageImages = h;
    }

    public int getCountFor(int page)
    {
        // One for each page in 1 to pageCount, 0 otherwise.
        return page >= 1 && page <= pageCount ? 1 : 0;
    }

    public Vector findItems(String text)
    {
        Vector v = new Vector();
        // Substring match on each source's text; gives 1-based page numbers as Integers, and an
        // empty Vector for null text or no sources.
        for (int i = 0; text != null && thumbUrls != null && i < thumbUrls.length; i++)
            if (thumbUrls[i] != null && thumbUrls[i].toString().indexOf(text) >= 0)
                v.addElement(Integer.valueOf(i + 1));
        return v;
    }

    public boolean[] getSelectionMask()
    {
        return selectionMask;
    }

    public boolean isValidMask(boolean[] m)
    {
        return m != null && m.length == pageCount;
    }

    public void setPageSelection(boolean[] m)
    {
        // Stores the caller's array itself and repaints; the setters below store it the same way
        // without a repaint.
        selectionMask = m;
        repaintPanel();
    }

    public void setPageMask(boolean[] m)
    {
        selectionMask = m;
    }

    public void setMaskValues(boolean[] m)
    {
        selectionMask = m;
    }

    public void setAllPageFlags(boolean[] m)
    {
        selectionMask = m;
    }

    public void setPageFlags(int page, boolean[] m)
    {
        selectionMask = m;
    }

    public Color[] getSchemeColors()
    {
        return schemeColors;
    }

    public String[] getSchemeNames()
    {
        return schemeNames;
    }

    public String[] getSchemeLabels()
    {
        return schemeNames;
    }

    public Color[] getSchemeValues()
    {
        // Returns the palette from setPalette, not the scheme colours.
        return palette;
    }

    public void setColorScheme(String[] names, Color[] colors)
    {
        schemeNames = names;
        schemeColors = colors;
    }

    public void setNoteColors(String[] names, Color[] colors)
    {
        setColorScheme(names, colors);
    }

    public void setPalette(Color[] p)
    {
        palette = p;
    }

    public void setCanvasColor(Color c)
    {
        if (c != null)
        {
            canvasColor = c;
            // Calls the superclass, because this class's setBackground calls back here.
            super.setBackground(c);
            repaintPanel();
        }
    }

    public void setBackground(Color c)
    {
        // A null colour is ignored by setCanvasColor.
        setCanvasColor(c);
    }

    public void setHighlight(Color c)
    {
        if (c != null)
            highlight = c;
    }

    public String[] getNoteList()
    {
        return notes;
    }

    public void setNotes(String[] s)
    {
        notes = s;
    }

    public void setStrings(String[] s)
    {
        notes = s;
    }

    public void setStringsWithShader(String[] s, NoteShader shader)
    {
        notes = s;
    }

    public void setNoteText(String s)
    {
        noteText = s;
    }

    public void setNoteAt(String s, int i)
    {
        // Ignored without a list or for an index outside it; writes into the array given to
        // setNotes.
        if (notes != null && i >= 0 && i < notes.length)
            notes[i] = s;
    }

    public Dimension getNoteSize()
    {
        return noteSize;
    }

    public void setNoteSize(Dimension d)
    {
        if (d != null)
            noteSize = d;
    }

    public int getNoteMode()
    {
        // The level stored by setNoteLevel; 0 when it was never set.
        return getInt("noteLevel");
    }

    public void setNoteLevel(int v)
    {
        flags.put("noteLevel", Integer.valueOf(v));
    }

    public boolean isNoteActive()
    {
        return getBool("noteState");
    }

    public void setNoteState(boolean b)
    {
        setFlag("noteState", b);
    }

    // ------------------------------------------------------------------ listeners

    public void addCommandListener(CommandListener l)
    {
        // Null and listeners already in the list are skipped, so each is called once per event.
        if (l != null && !commandListeners.contains(l))
            commandListeners.addElement(l);
    }

    public void removeCommandListener(CommandListener l)
    {
        commandListeners.removeElement(l);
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

    public void addProgressListener(ProgressListener l)
    {
        if (l != null && !progressListeners.contains(l))
            progressListeners.addElement(l);
    }

    public void removeProgressListener(ProgressListener l)
    {
        progressListeners.removeElement(l);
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

    public void addPanelListener(PanelListener l)
    {
        if (l != null && !panelListeners.contains(l))
            panelListeners.addElement(l);
    }

    // ------------------------------------------------------------------ plain settings

    private void setFlag(String name, boolean b)
    {
        flags.put(name, Boolean.valueOf(b));
    }

    private boolean getBool(String name)
    {
        Object o = flags.get(name);
        // False when the name is missing or holds something other than a Boolean.
        return o instanceof Boolean && ((Boolean) o).booleanValue();
    }

    private int getInt(String name)
    {
        Object o = flags.get(name);
        // 0 when the name is missing or holds something other than an Integer.
        return o instanceof Integer ? ((Integer) o).intValue() : 0;
    }

    public void setVisible(boolean b)
    {
        super.setVisible(b);
        // The size may have changed while the panel was hidden, so showing it lays the grid out
        // again.
        if (b)
            layoutPages();
    }

    public void setVisibleState(boolean b)
    {
        setVisible(b);
    }

    public void setActive(boolean b)
    {
        active = b;
    }

    public void setScrollToSelection(boolean b)
    {
        setFlag("scrollToSelection", b);
    }

    public void setSmoothFlag(boolean b)
    {
        setFlag("smooth", b);
    }

    public void setStatus(String s)
    {
        // A null text is stored as "", since a Hashtable does not take null values.
        flags.put("status", s == null ? "" : s);
    }

    public void setStatusText(String s)
    {
        setStatus(s);
    }

    public void setTitle(String s)
    {
        flags.put("title", s == null ? "" : s);
    }

    public void setPageRegion(int page, int status, int c)
    {
        // One key per page, "region" followed by the page number, such as "region3"; only the
        // status is stored.
        flags.put("region" + page, Integer.valueOf(status));
    }

    public void setObjectLayer(Object o, int layer)
    {
        // A null object is skipped, since a Hashtable does not take null keys.
        if (o != null)
            flags.put(o, Integer.valueOf(layer));
    }

    public void setObjectsLayer(Object[] os, int layer)
    {
        for (int i = 0; os != null && i < os.length; i++)
            setObjectLayer(os[i], layer);
    }

    public void setSeparateThumbs(boolean b)
    {
        setFlag("separateThumbs", b);
    }

    public void setFirstDraw(boolean b)
    {
        setFlag("firstDraw", b);
    }

    public void setNavigable(boolean b)
    {
        setFlag("navigable", b);
    }

    public void setInteractive(boolean b)
    {
        setFlag("interactive", b);
    }

    public void setAnimated(boolean b)
    {
        setFlag("animated", b);
    }

    public void setAutoLayout(boolean b)
    {
        setFlag("autoLayout", b);
    }

    public void setDirectMode(boolean b)
    {
        setFlag("directMode", b);
    }

    public void setExpanded(boolean b)
    {
        setFlag("expanded", b);
    }

    public void setGrid(boolean b)
    {
        setFlag("grid", b);
    }

    public void setHiddenFlag(boolean b)
    {
        setFlag("hidden", b);
    }

    public void setLayoutEnd(boolean b)
    {
        setFlag("layoutEnd", b);
    }

    public void setLayoutFlag(boolean b)
    {
        setFlag("layoutFlag", b);
    }

    public void setLayoutValues(Object[] v, boolean b)
    {
        // A null array is stored as an empty one, since a Hashtable does not take null values.
        flags.put("layoutValues", v == null ? new Object[0] : v);
    }

    public void setLineWidth(int w)
    {
        flags.put("lineWidth", Integer.valueOf(w));
    }

    public void setNoteBorder(boolean b)
    {
        setFlag("noteBorder", b);
    }

    public void setOption(boolean b)
    {
        setFlag("option", b);
    }

    /** The page's selection in the thumbnails' selection mask. */
    public void setPageFlagLayout(int page, boolean b)
    {
        // Grows the mask when it is too short: a mask of 3 entries, page 5 and 4 pages give a new
        // mask of 5 entries, the first three copied and the rest false.
        if (selectionMask == null || selectionMask.length < page)
        {
            boolean[] m = new boolean[Math.max(page, pageCount)];
            if (selectionMask != null)
                System.arraycopy(selectionMask, 0, m, 0, selectionMask.length);
            selectionMask = m;
        }
        // Pages are 1-based, so page p is entry p - 1.
        selectionMask[page - 1] = b;
    }

    public void setPageStyle(boolean b)
    {
        setFlag("pageStyle", b);
    }

    public void setPaging(boolean a, boolean b)
    {
        // Only the first value is stored, under "paging".
        setFlag("paging", a);
    }

    public void setSyncScroll(boolean b)
    {
        setFlag("syncScroll", b);
    }

    public void setWrapFlag(boolean b)
    {
        setFlag("wrap", b);
    }

    /** Set while the document prints. */
    private boolean printing = false;
    private int pointerMode = 0;

    public void setPrinting(boolean b)
    {
        // Read back by isPrinting.
        printing = b;
    }

    public boolean isPrinting()
    {
        return printing;
    }

    /** The pointer mode (a print sets its own and restores 7 afterwards). */
    public void setMode(int mode)
    {
        // Only stored here.
        pointerMode = mode;
    }
}
