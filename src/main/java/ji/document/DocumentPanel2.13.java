package ji.document;

import java.awt.Dimension;
import java.awt.PrintJob;
import java.awt.event.ActionListener;
import java.util.Vector;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.ext.ViewState;
import ji.filter.Filter;
import app.graphic.SplitterPane;
import app.image.Image2;
import app.image.PageImage;
import app.image.PageInfo;
import app.image.jiJ2Interface;
import ji.io.ByteSink;
import ji.io.Log;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.jiPrinti;
import ji.v1base.jiPanel;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.EventFlag;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;
import ji.v1event.ValueListener;

public class DocumentPanel2 extends jiPanel implements BorderListener, ColorListener, CommandListener,
    ProgressListener, ActionListener, ScrollListener, ValueListener {
  public DisplayFlags cache = new DisplayFlags();
  private int pageCount = 0;
  public Object pageData = null;
  private PageImage[] pageImages = null;
  public ByteSink documentStream = null;
  public static ByteSink sharedStream = null;
  public ItemMap itemMap;
  public UrlLoader docLoader = null;
  public UrlLoader auxLoader = null;
  public boolean aborted2 = false;
  public Image2 currentImage = null;
  public Image2 displayPage = null;
  public boolean refreshed = false;
  public Object[] pageObjects = null;

  // alternate page structure
  public Object[] pageObjectsAlt = null;

  private boolean pendingResize = false;
  private boolean setPending = false;
  private boolean cancelRequested = false;
  private int insetX = 30;
  private int insetY = 30;
  private Image2 overlayImage = null;
  private PageController controller = null;
  private SplitterPane splitter = null;
  private ItemMap auxItemMap;
  private boolean cancelled2 = false;
  private boolean constrained = false;
  private boolean ended = false;
  private boolean pageCountKnown = false;
  private String caption = null;
  public String jobName = null;
  private PageInfo pageInfo = null;
  private boolean tiled = false;
  private String docName = null;
  private boolean disposed = false;
  private ViewState viewState = null;
  final Object lock = new Object();
  private boolean ready = false;
  private boolean active = true;
  private String statusText = null;
  private Filter filter = null;

  class PrintJobRunner implements Runnable {
    DocumentPanel2 source;
    private final DocumentPanel2 owner;

    PrintJobRunner() {
      owner = DocumentPanel2.this;
    }

    public void run() {
    }

    // Prints one page of the displayed image; falls back to the first page
    // when the requested one has no finished entry.
    private final void printPage(PrintJob job, jiPrinti printer, int mode, boolean scaled, int page,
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
    }
  }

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
        loadThreadClass(AppUtil.resolveName("ji.image.jiPrintThread12"));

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
        setWorker(panel, null);
        clearPrintThread((NamedPrintThread) null);
      }
    }
  }

  /**
   * Thread carrying the print job name.
   */
  private class NamedPrintThread extends NamedThread {
    String name = null;

    public NamedPrintThread(String name, Runnable run) {
      super(name, run);
      this.name = name;
    }

    public boolean isNameValid() {
      // Returns true only when AppUtil reports the base key of this name as stopped.
      if (AppUtil.isStopped(DocumentPanel.baseKey(name))) return true;
      return false;
    }
  }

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
        printPages(panel, enabled, page, pageSelection,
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
    }
  }

  class RenderLoop implements Runnable {
    private final DocumentPanel2 panel;

    RenderLoop() {
      panel = DocumentPanel2.this;
    }

    public void run() {
      try {
        beginRenderLoop(panel);

        // The loop stops as soon as rendering is inactive, cancelled or the panel is no longer
        // alive. It sleeps before each step.
        while (isRenderActive(panel) && !isCancelled(panel) && isAlive(panel)) {
          AppUtil.sleep(35, 130, panel.jobName);
          renderStep(panel);
        }
      }

      // simply end on error
      catch (Exception e) {
        return;
      }
      finally {
        setWorker(panel, null);
        endRenderLoop(panel);
      }
    }
  }

  class LayoutWaiter implements Runnable {
    private final DocumentPanel2 panel;

    LayoutWaiter() {
      panel = DocumentPanel2.this;
    }

    public void run() {
      try {
        postFlag(panel, new EventFlag(this, 63, panel.getDisplayedPage()));

        // wait until the panel has been laid out
        Dimension curdim = panel.getSize();
        // Polls every half second until the panel has a width, or until it is cancelled, no longer
        // alive, without page data or ready. A panel that already has a width waits a shorter
        // fixed time instead.
        if (curdim.width <= 0) {
          while (curdim.width <= 0 && !isCancelled(panel) && isAlive(panel) &&
                 panel.pageData != null &&
                 !panel.isReady2()) {
            AppUtil.sleep(500, 2004, panel.jobName);
            curdim = panel.getSize();
          }
        }
        else {
          AppUtil.sleep(200, 2004, panel.jobName);
        }

        // Layout is finished only if the panel is not ready yet; otherwise the finished state is
        // reset and flag 3 is posted.
        if (!panel.isReady2()) {
          finishLayout(panel);
        }
        else {
          setFinished(panel, false);
          postFlag(panel, new EventFlag(this, 3, panel.getDisplayedPage()));
        }
      }
      catch (Exception e) {
        return;
      }
      finally {
        setWorker(panel, null);
      }
    }
  }

  /**
   * A task which sets a page selection list.
   */
  class PageRequest
      implements Runnable {
    Vector items;
    private boolean append;
    private final DocumentPanel2 panel;

    /**
     * Constructor
     * @param items Vector items to highlight
     */
    public PageRequest(Vector items, boolean append) {
      panel = DocumentPanel2.this;
      this.items = null;
      this.items = items;
      this.append = append;
    }

    public final void run() {
      getPrintPanel(panel).setSelectionList(this.items, append);
    }

  }

  /**
   * Generates pages until no further request has arrived.
   */
  class PageGenerateTask
      implements Runnable, PrintTask {
    boolean dirty;
    private final DocumentPanel2 panel;

    public PageGenerateTask() {
      panel = DocumentPanel2.this;
      dirty = false;
    }

    public void signal() {
      this.dirty = true; // let it pick up
    }

    public void run() {
      try {
        // Starting dirty forces at least one generation pass. A signal that arrives during
        // generatePages sets dirty again and causes another pass.
        dirty = true;

        if (AppUtil.isDebug()) Log.debug(panel.jobName, "Gen page (0)...");
        // Generation waits until no requests are pending, then flushes before it starts.
        while (pendingCount() > 0) {
          AppUtil.sleep(100, 127, panel.jobName);
        }
        if (AppUtil.isDebug()) Log.debug(panel.jobName, "Gen page (1)...");
        flushGeneration();
        while (dirty) {
          dirty = false;
          panel.generatePages();
        }
        if (AppUtil.isDebug()) Log.debug(panel.jobName, "Gen page done.");
      }
      catch (Throwable e) {
        AppUtil.logError(e);
        return;
      }
      finally {
        setGenerator(panel, null);
        setWorker(panel, null);
        releaseGeneration();
      }
    }
  }

  private interface PrintTask extends Runnable {
    void signal();
  }

  /**
   * Persistent page generator that waits for signals.
   */
  class CountedPageGenerator
      implements Runnable, PrintTask {
    int pending;
    private final DocumentPanel2 panel;

    /**
     * Pending starts at 1, so the first run generates pages once without a signal.
     */
    public CountedPageGenerator() {
      panel = DocumentPanel2.this;
      pending = 0;
      synchronized (this) {
        pending++;
      }
    }

    /**
     * Each signal adds a request and wakes the waiting loop.
     */
    public void signal() {
      synchronized (this) {
        pending++; // let it pick up
        notify();
      }
    }

    private synchronized int getPending() {
      return pending;
    }

    private synchronized void clearPending() {
      pending = 0;
    }

    public void run() {
      while (!AppUtil.isStopped(panel.jobName)) {
        try {
          if (AppUtil.isDebug()) Log.debug(panel.jobName, "Gen page (0)...");
          // Pending is cleared before each pass, so a signal that arrives during generatePages
          // causes one more pass.
          while (getPending() > 0) {
            clearPending();
            panel.generatePages();
          }
          // Pending is checked while holding the monitor, so a signal cannot slip in between the
          // check and the wait. The 500 ms timeout makes the loop recheck the stop state even
          // without a signal.
          synchronized (this) {
            if (getPending() <= 0 && !AppUtil.isStopped(panel.jobName)) {
              this.wait(500L);
            }
          }
          if (AppUtil.isDebug()) Log.debug(panel.jobName, "Gen page done.");
        }
        catch (Throwable e) {
          AppUtil.logError(e);
        }
      }
    }
  }

  class PageRunLoop implements Runnable {
    boolean running;
    private final DocumentPanel2 panel;

    PageRunLoop() {
      panel = DocumentPanel2.this;
      running = false;
    }

    /**
     * A request made while a pass is running causes one more pass, because the loop clears the
     * flag before each pass.
     */
    public void requestRun() {
      running = true;
    }

    public void run() {
      try {
        running = true;

        while (running && !isPageLoopDone(panel)) {
          running = false;
          preparePage(panel);
          panel.setEnded(true);
          panel.startGeneration();
        }
      }
      catch (Exception e) {
        AppUtil.logError(e);
        return;
      }
      finally {
        setWorker(panel, null);
      }
    }
  }

  /**
   * Render page asynchronously
   */
  private class PageRunTask
      implements Runnable {
    int page = 1;
    boolean forced = true;
    private final DocumentPanel2 panel;

    public PageRunTask(int page, boolean forced) {
      panel = DocumentPanel2.this;
      this.page = page;
      this.forced = forced;
    }

    public void run() {
      try {
        // Rendering holds the panel lock only while a document stream is open and the panel is not
        // stopping; otherwise it renders without the lock.
        if (panel.documentStream != null && !isStopping(panel)) {
          if (FeatureFlags.isSet(36)) {
            Log.trace(panel.jobName, "doc: page-run synchronizing");
          }
          synchronized (panel.lock) {
            if (FeatureFlags.isSet(36)) {
              Log.trace(panel.jobName, "doc: page-run synchronized");
            }
            renderPage(panel, page, forced);
            if (FeatureFlags.isSet(36)) {
              Log.trace(panel.jobName, "doc: page-run end synchronized");
            }
          }
        }
        else {
          renderPage(panel, page, forced);
        }
      }
      catch (Throwable t) {
        if (AppUtil.isVerbose()) t.printStackTrace();
        AppUtil.logError(t);
        return;
      }
      finally {
        setWorker(panel, null);
      }
    }
  }
}
