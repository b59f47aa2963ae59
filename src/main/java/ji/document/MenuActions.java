package ji.document;

import java.util.Vector;

/**
 * Receives the course and the results of a text search: the page loaders and the document
 * filters report to it while they search the pages for the text an item names.
 */
public interface MenuActions
{
    /** A search for the item's text begins. */
    public void onSearchStarted(IndexedItem item);

    /**
     * Matches found on a page: the rectangles (in page pixels at the given resolution), the text
     * searched for and their number.
     */
    public void addMatches(int page, Vector rects, String text, IndexedItem item, int count, double resolution);

    /** The matches reported with addMatches are complete and may be passed on. */
    public void matchesAdded(IndexedItem item);

    /** A page has been searched; percent is how far the search got (-1 when unknown). */
    public void pageFinished(IndexedItem item, double percent, int page);

    /** The request for a page ended with the given status. */
    public void setItemStatus(IndexedItem item, int page, int status);

    /** Moves the search position shown for the item (-1 resets it). */
    public void refreshForItem(double offset, IndexedItem item);
}
