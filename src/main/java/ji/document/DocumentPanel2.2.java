package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import ji.adjustment.AdjustmentParams;
import ji.adjustment.PageListener;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.filter.Filter;
import app.graphic.SplitterPane;
import app.image.DecodeParams;
import ji.document.ImageSurface;
import ji.io.ByteSink;
import ji.io.DocumentReader;
import ji.io.Log;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.jiPanel;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.EventFlag;
import ji.v1event.PageEvent;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;
import ji.v1event.ValueListener;

/**
 * Document view panel that drives an ImageSurface engine and a PageLayout note handler. Page
 * changes run either synchronously or on a named background thread, and most setters forward to
 * the engine and swallow any failure.
 */
public class DocumentPanel2 extends jiPanel implements ProgressListener, CommandListener, BorderListener, ScrollListener, ActionListener, ColorListener, ValueListener
{
    /**
     * Also used as the monitor for the page-change busy flag that waitForIdle waits on.
     */
    public UndoStack cache = new UndoStack();
    private int pageCount = 0;
    public Object pageData = null;
    public ByteSink documentStream = null;
    /**
     * Static, so one value is shared by every panel instance.
     */
    public static ByteSink sharedSource = null;
    public ItemMap currentPage3;
    public UrlLoader docLoader = null;
    public UrlLoader backgroundLoader = null;
    public boolean cancelled3 = false;
    private boolean generating2 = false;
    private boolean cancelled4 = false;
    private boolean dragging = false;
    private boolean firstLayout = true;
    private boolean closing = false;
    private boolean closing2 = false;
    private Rectangle clipRect = new Rectangle(0, 0, 0, 0);
    private int currentIndex;
    private int currentPage;
    private int thumbWidth = 30;
    private int thumbHeight = 30;
    private ImageSurface engine = null;
    private PageLayout noteHandler = null;
    private ToolBar decorator = null;
    private BevelPanel drawer = null;
    private SplitterPane arrowButton = null;
    private int viewMode = -1;
    private ItemMap defaultSettings;
    private ItemMap dragCursor;
    private ItemMap bookmarks;
    private boolean loadPending = false;
    private boolean renderingBusy = false;
    private int pageIndex = -1;
    private DocumentReader documentSource = null;
    private boolean generating = false;
    private boolean pendingResize = false;
    private boolean cancelled = false;
    private static int instanceCount = 0;
    private boolean autoScroll = false;
    private boolean active = false;
    private boolean sheetDone = false;
    private boolean cancelRequested = false;
    private DocumentPanel context = null;
    private boolean closed = false;
    private String docId = null;
    /**
     * Set by gotoPageAsync and cleared only by PageRunTask when its run ends.
     */
    private Thread currentThread = null;
    private boolean annotationsOn = false;
    /**
     * Count of callers still inside the stop sequence of gotoPageAsync. It is clamped so it never
     * stays below zero.
     */
    private int copies = 0;
    public String jobName = null;
    private DecodeParams cachedImage = null;
    private String pageTitle = null;
    private boolean dirty = false;
    private boolean layoutDone = false;
    private String documentName = null;
    /**
     * Page changes hold this while a document stream is open and the panel is not dirty.
     */
    final Object lock = new Object();
    private int generationCount = 0;
    private int lastDrawn = 0;
    private boolean autoRefresh2 = true;
    private String caption = null;
    /**
     * Indexed by page number minus one. Stays null unless set elsewhere, and is only written when
     * non-null.
     */
    private boolean[] pageFlags = null;
    private String customHeader = null;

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

                setRotation(page);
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
                noteHandler.setThumbSize(mode);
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
        // Chooses the source by the viewMode field, not by getViewType(). Views 5 and 6 count
        // through the note handler for the displayed page.
        if (viewMode != 5 && viewMode != 6)
        {
            return engine.getPageTotal();
        } else
        {
            return noteHandler.getCountFor(getDisplayedPage());
        }
    }

    public final Filter getPageRenderInfo()
    {
        return engine.getFilter();
    }

    public final boolean isCancelable()
    {
        try
        {
            return engine.isReady();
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

    public final boolean isSelectionActive()
    {
        try
        {
            return engine.hasSelection();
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

}
