package ji.net;

import ji.io.Log;

/**
 * Keeps the page a viewer connection is on and the last page change it reported, with the mark
 * and note counts of that page.
 */
public class ConnectionHandler
{
    private int page = 0;
    private int notifiedPage = 0;
    private int marks = 0;
    private int notes = 0;
    private boolean open = true;

    public final void setPage(int page)
    {
        this.page = page;
    }

    public final int getPage()
    {
        return page;
    }

    /**
     * Records a page change.
     * @param flush  not used
     * @param busy   not used
     */
    public final void notify(int page, boolean flush, Object owner, String tag, int markCount, int noteCount, boolean busy)
    {
        if (!open)
            return;
        this.page = page;
        notifiedPage = page;
        marks = markCount;
        notes = noteCount;
        Log.debug(tag, "Page " + page + ": " + markCount + " marks, " + noteCount + " notes");
    }

    public final int getNotifiedPage()
    {
        return notifiedPage;
    }

    /** Forgets the reported page. */
    public final void reset()
    {
        notifiedPage = 0;
        marks = 0;
        notes = 0;
    }

    /** Stops reporting. */
    public final void cancel()
    {
        open = false;
    }

    public final void close()
    {
        open = false;
        reset();
    }
}
