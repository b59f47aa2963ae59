package ji.filter;

import java.awt.image.BufferedImage;
import java.util.Vector;

import app.image.DecodeParams;
import ji.document.IndexedItem;
import ji.document.MenuActions;

/**
 * The decoder of one opened document format. FilterEffect.decode opens a document, picks the
 * filter for its format and returns the document's DecodeParams with the filter in its
 * <code>filter</code> field.
 *
 * The page view decodes pages with {@link #getPageImage(DecodeParams, int)}: it returns the page
 * as an image (TYPE_INT_RGB, or TYPE_BYTE_BINARY for 1-bit pages) and sets the page fields of the
 * params it is given (width, height, bitsPerPixel, resolution, page); {@link #setPageParams} sets
 * them without decoding where the format allows. {@link #getPageCount()} is the number of pages,
 * {@link #decodePage} searches a page for text and {@link #close} ends the use of the document.
 */
public abstract class Filter {

    protected boolean loaded = false;
    protected boolean active = false;
    protected boolean aborted = false;
    protected boolean enabled = true;
    protected boolean closed = false;
    protected int pageCount = 0;
    protected int resolution = 0;
    protected boolean autoLimitResolution = false;
    protected String jobName = null;

    /**
     * Decodes a page (1-based) of the document into an image and sets the params' page fields.
     */
    public abstract BufferedImage getPageImage(DecodeParams params, int page) throws Exception;

    /**
     * Sets the page fields of params (width, height, bitsPerPixel, resolution, page) for a page
     * (1-based); formats that cannot tell them without decoding decode the page.
     */
    public void setPageParams(DecodeParams params, int page) throws Exception {
        getPageImage(params, page);
    }

    /** Number of pages of the document. */
    public int getPageCount() {
        return pageCount;
    }

    /** True once the document's header has been read. */
    public boolean isLoaded() {
        return loaded;
    }

    /** True when pages can be decoded: loaded and not closed. */
    public boolean isReady() {
        return loaded && !closed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** True while a page is being decoded. */
    public boolean isActive() {
        return active;
    }

    /** Stops the decode running for params; the next getPageImage starts afresh. */
    public void abort(DecodeParams params) {
        if (active) {
            aborted = true;
        }
    }

    /** Releases the document. */
    public void close() {
        closed = true;
        loaded = false;
    }

    public void close(DecodeParams params, Object context) {
        close();
    }

    /**
     * Searches page idx (1-based; -1 for every page) for the text named by entry, reports
     * matches to callback (addMatches then matchesAdded) and each searched page to pageFinished.
     * Pages of image formats have no text, so only the page ends are reported.
     */
    public void decodePage(IndexedItem entry, Object panel, MenuActions callback, DecodeParams params,
            String module, int idx) throws Exception {
        int first = idx, last = idx;
        if (idx < 1) {
            first = 1;
            last = Math.max(getPageCount(), 1);
        }
        for (int p = first; p <= last && !aborted; p++) {
            Vector rects = findText(entry.getName(), p);
            if (rects != null && rects.size() > 0 && callback != null) {
                callback.addMatches(p, rects, entry.getName(), entry, rects.size(), getTextResolution());
                callback.matchesAdded(entry);
            }
            if (callback != null) {
                callback.pageFinished(entry, 100.0 * p / last, p);
            }
        }
    }

    /**
     * Rectangles (java.awt.Rectangle, in page pixels) of the places text occurs on a page, ignoring
     * case, or null when the format has no text.
     */
    protected Vector findText(String text, int page) throws Exception {
        return null;
    }

    /** Dots per inch of the rectangles findText returns. */
    protected double getTextResolution() {
        return 72.0;
    }

    /** True for formats decoded at a chosen resolution (rendered formats). */
    public boolean supportsResolutionChange() {
        return false;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public boolean getAutoLimitResolution() {
        return autoLimitResolution;
    }

    public void setAutoLimitResolution(boolean autoLimit) {
        this.autoLimitResolution = autoLimit;
    }
}
