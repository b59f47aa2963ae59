package ji.document;

import java.awt.Color;
import java.awt.Frame;
import java.awt.PrintJob;
import java.awt.event.ActionListener;
import java.util.Properties;

import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.clip.ClipboardAccess;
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
import ji.res.Resources;
import app.sec.Permissions;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.jiPrinti;
import ji.v1base.jiPanel;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.EventHandler;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;
import ji.v1event.ValueListener;

// Document panel: printing, print preview and clipboard transfer
public class DocumentPanel2 extends jiPanel implements ProgressListener, CommandListener, BorderListener, ScrollListener, ActionListener, ColorListener, ValueListener {

  public UndoStack cache = new UndoStack();
  private int pageCount = 0;
  public Object pageData = null;
  public ByteSink documentStream = null;
  public Filter overlayFilter = null;
  public ItemMap currentPage3;
  public UrlLoader docLoader = null;
  public UrlLoader backgroundLoader = null;
  public boolean cancelled3 = false;
  public Image2 currentImage = null;
  public Image2 displayPage = null;
  public boolean wasCancelled = false;
  public boolean aborted2 = false;
  public Object[] extraArgs2 = null;
  public Object[] pageObjectsAlt = null;
  private boolean generating2 = false;
  private boolean cancelled4 = false;
  private boolean dragging = false;
  private int thumbWidth = 30;
  private int thumbHeight = 30;
  private Image2 engine = null;
  private PageLayout noteHandler = null;
  private BevelPanel drawer = null;
  private SplitterPane arrowButton = null;
  private ItemMap defaultSettings;
  private ItemMap bookmarks;
  private ItemMap savedSettings;
  private int pageIndex = -1;
  private DocumentReader documentSource = null;
  private boolean cancelled = false;
  private static int instanceCount = 0;
  private boolean active = false;
  private boolean sheetDone = false;
  private String docName = null;
  private boolean collate = false;
  private static FileManager ioLog = null;
  private PrintTask printTask = null;
  private boolean cancelRequested = false;
  private boolean active2 = false;
  private boolean directFlag = false;
  private boolean enabledFlag = false;
  private boolean hidden = false;
  private boolean pageChangePending = false;
  private boolean barVisible = false;
  private DocumentPanel context = null;
  private PrintJobRunner listener = null;
  private PrintJobTask jobRunner = null;
  private jiPrinti printer = null;
  private int currentPage2 = 1;
  private boolean aborted = false;
  private static NamedPrintThread activeTheme = null;
  private static NamedPrintThread defaultTheme = null;
  private boolean gridOn = false;
  private boolean autoFit2 = false;
  private boolean javaPrintOk = false;
  private boolean pendingDialog = false;
  private boolean antialias = true;
  private boolean hasTarget = false;
  private PageInfo loader = null;
  private int greenLevel = 0;
  private boolean closed = false;
  private boolean autoRotate = true;
  private String header = null;
  private String footer = null;
  private boolean showAnnotations = true;
  private boolean showFooter = true;
  public String jobName = null;
  public String docUrl = null;
  private boolean autoRefresh = true;
  private int printCount = 0;
  private DecodeParams cachedImage = null;
  private boolean constrained = false;
  private Filter annotFilter = null;
  private boolean available = true;
  private boolean disposed = false;
  private boolean cancelRequested2 = false;
  private ItemMap annotationPage = null;
  private int defaultCount = 10;
  private int pendingCount = 0;
  private PrefReader ioStream = null;
  private EventHandler eventHandler = null;
  private boolean busy = false;
  private boolean active3 = false;
  private boolean busy2 = false;
  private boolean errorShown = false;
  private ViewState documentHandle = null;
  private String documentName = null;
  private boolean extraOption = false;
  private int lastDrawn = 0;
  private boolean secondaryOption = false;
  private boolean closed2 = false;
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
  String pendingName = null;
  boolean pendingFlag = false;
  Image2 pendingPane = null;
  boolean previewEnabled = false;

  // thread named after its print job
  private class NamedPrintThread extends NamedThread {
    String threadName = null;

    public NamedPrintThread(String threadName, Runnable runnable) {
      super(threadName, runnable);
      this.threadName = threadName;
    }

    /**
     * True once the panel registered under this thread's job name is disposed.
     */
    public boolean isOrphaned() {
      if (AppUtil.isDisposed(DocumentPanel.getByJobName(threadName))) {
        return true;
      }
      return false;
    }
  }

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
}
