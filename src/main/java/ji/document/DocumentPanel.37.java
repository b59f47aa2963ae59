package ji.document;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import ji.ext.jiQuickStart;
import ji.font.FontSettings;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import app.image.ImageOptions;
import ji.io.FileHandler;
import ji.io.ByteSink;
import ji.io.Log;
import ji.io.DocumentReader;
import ji.res.ResourceKey;
import ji.res.Resources;
import ji.res.ResourceState;
import ji.res.ResourceTable;
import ji.util.CacheManager;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.EventHandler;
import ji.v1event.CommandListener;
import ji.v1event.ProgressListener;
import ji.v1event.BorderListener;
import ji.v1event.ScrollListener;
import ji.v1event.ImageStateListener;
import ji.v1event.PageListener;
import ji.v1event.ColorListener;
import ji.v1event.LoadListener;
import ji.v1event.ClosingListener;
import ji.v1event.ModeListener;
import ji.v1event.ActionHandler;

public class DocumentPanel extends jiPanel implements
  ActionListener,
  CommandListener,
  ProgressListener,
  BorderListener,
  ScrollListener,
  ActionHandler,
  MouseListener,
  ImageStateListener,
  ItemListener,
  PageListener,
  ColorListener,
  Adjustable,
  LoadListener,
  DocumentListener,
  ClosingListener,
  MenuActions,
  ModeListener {
  public static boolean verbose = false;
  private boolean ready = true;

  private DocumentModel host = null;

  private MenuFactory toolbar2 = null;
  protected DocumentPanel2 engine = null;
  private boolean loaded = false;
  private boolean showToolbar = true;
  private boolean zoomEnabled = true;
  private boolean zoomEnabled2 = true;
  private boolean openEnabled = true;
  private boolean newEnabled = true;
  private boolean exportEnabled = true;
  private boolean closeEnabled = true;
  private long lastClickTime = 0;
  private long lastMoveTime = 0;
  private NamedThread overlay = null;
  private boolean busy = false;
  private boolean stopping = false;
  private boolean closing = false;
  private boolean allowPrint = true;
  private boolean allowSave = true;
  private boolean allowSelect = true;
  private boolean canRedo = true;
  private boolean showMargins = true;
  private boolean statusEnabled = true;
  private boolean scrollEnabled = true;
  private boolean showToolbar2 = true;
  private boolean toolsLocked = false;
  private boolean[] toolFlags = new boolean[11];
  private boolean displayName = false;
  private String pendingTarget = null;
  private int errorCode = 0;
  private Thread workerThread = null;
  protected FontSettings colorMode = null;
  protected int colorDepth = 0;
  private int zoomPercent = 100;
  /**
   * Initialized from zoomPercent, which is declared above, so it starts at 100. Declaring it
   * before zoomPercent would be an illegal forward reference.
   */
  private int cachedMode = zoomPercent;
  private boolean cropping = false;
  private Object pendingResult = null;
  private boolean awaitingReply = false;
  private boolean inBatch = false;
  private boolean layoutValid = true;
  private boolean bookmarkOpen = false;
  private boolean built = false;
  private boolean active = true;
  private boolean cacheEnabled2 = true;
  private int selectedCount = 0;
  private boolean busy3 = false;
  private boolean fullScreen = false;
  private boolean annotationsDirty = false;
  private boolean annotationsShown = false;
  private boolean fitWidth = false;
  private boolean centered = false;
  private ItemMap annotationLayer = null;
  private int zoomStep = 1;
  private boolean compressed2 = false;
  private boolean annotationsDirty2 = false;
  private int eventModifiers = 0;
  private boolean clearOnClose = false;
  private int fontStyle = 0;
  private boolean autoSave3 = true;
  private boolean cursorHidden = false;
  private boolean batchMode = false;
  private boolean actionsEnabled = false;
  private boolean[] selectedPages = null;
  private boolean[] enabledFlags = null;
  private int flagCount = 0;
  private boolean[] pageFlags = null;
  private boolean anyChanged = false;
  private int rightAngle = 0;
  private int leftAngle = 0;
  private URL currentUrl = null;
  private NamedThread dialog = null;
  private ColorSepListener colorSepListener = null;
  private boolean burning = false;
  private boolean canPaste = false;
  private boolean allowItems = true;
  private boolean annotsUpdated = false;
  private boolean invertAllowed = false;
  private boolean itemsDirty = false;
  private boolean dirtyMark = false;
  private static boolean sharedFlag = false;
  private NamedThread mouseThread = null;
  private Thread mouseWorker = null;
  private boolean allowLoad = true;
  private boolean animating = true;
  private boolean enabledTools = true;
  private boolean busy4 = false;
  private boolean autoSave4 = true;
  private boolean compressed3 = false;
  private boolean canPrint = true;
  private String findText = null;
  private String pageRange = null;
  private FileHandler fileHandler = null;
  private ImageOptions currentState = null;
  private boolean annotEditable = true;
  private boolean gridFrozen = false;
  private boolean firstLoad = false;
  // Help URL
  private URL homeUrl = null;
  // Help URL target
  private String linkTarget = "_blank";
  private String debugTag = null;
  private int currentPage5 = -1;
  private ActionFlags actionFlags = new ActionFlags();
  EventHandler eventHandler = null;
  final Object lock = new Object();

  private int[] columnWidths;
  private boolean overlayVisible = false;
  private int pageCaptionIndex = 0;
  
  private String[][] annotationEntries = null;
  private ButtonConfig[] annotationBarsA = null;
  private ButtonConfig[] adjustItems = null;
  private ButtonConfig[] annotationBarsB = null;
  private ButtonConfig[] buttonsGroupD = null;
  private ButtonConfig[] annotationStyles = null;
  private ButtonConfig[] annotItems = null;
  private ButtonConfig[] editItems = null;
  private ButtonConfig[] mainItems = null;
  private ButtonConfig[] fallbackShortcuts = null;
  private ButtonConfig[] fileItems = null;
  private ButtonConfig[] searchItems = null;
  private Dimension bookmarkSize = new Dimension(0, 0);
  private Dimension bookmarkMinSize = new Dimension(0, 0);
  private Dimension annotationSize = new Dimension(0, 0);
  private Dimension annotationMinSize = new Dimension(0, 0);
  private Dimension searchSize = new Dimension(0, 0);
  private Dimension preferredSize = new Dimension(0, 0);
  private Dimension itemSize = new Dimension(0, 0);
  private ImageCache bottomToolbar = null;
  
  private boolean closing10 = false;

  private boolean menuBusy = false;
  
  //----------------------------------------------------------------------------------------
  class ActionFlags {
    /**
     * Every flag starts true. Clearing one makes the matching public command silently do nothing.
     */
    boolean linkPage = true;
    boolean linkViewMode = true;
    boolean showDate = true;
    boolean linkZoom = true;
    boolean linkScroll = true;
    boolean linkMagnifier = true;
    boolean linkInvert = true;
    boolean linkFlip = true;
    boolean linkRotate = true;
    boolean linkShowAnnotations = true;
  }

  /**
   * Shows the given page and refreshes the view.
   * @param page	the page to be displayed
   */
  private final void setPageRefresh(int page) {
    // Engine failures are ignored here, so a bad page number leaves the view unchanged without an
    // error.
    try {
      engine.gotoPage(page, false);
      refreshPage3();
    } catch (Exception e) { 
    }
  }

  /**
   * Go to Next Page
   */
  public final void goNextPage() {
    // When linkFlip is cleared the request is dropped, not queued. Every gated command below
    // behaves the same way with its own ActionFlags field.
    if (this.actionFlags.linkFlip) {
      // while busy the request is queued as a command
      if (isBusy6()) {
        runCommand(new Command(109, fontStyle));
      } else {
        doNextPage();
      }
    }
  }

  /**
   * Go to NextPage (aux method)
   */
  private final void doNextPage() {
    try {
      engine.nextPage(selectedFlags(), false);
      refreshPage3();
    } catch (Exception e) {
    }
  }

  /**
   * Go to Previous Page
   */
  public final void goPreviousPage() {
    if (this.actionFlags.linkFlip) {
      if (isBusy6()) {
        runCommand(new Command(110, fontStyle));
      } else {
        doPreviousPage();
      }
    }
  }

  /**
   * Go to PrevPage (aux method)
   */
  private final void doPreviousPage() {
    try {
      engine.previousPage(selectedFlags(), false);
      refreshPage3();
    } catch (Exception e) {
    }
  }


  /**
   * Applies a zoom setting.
   * @param mode the zoom action
   * @param page value for the percent action
   * @param zoom zoom factor for the real-size action
   */
  public final void applySetting(int mode, int page, double zoom) {
    if (this.actionFlags.linkMagnifier) {
      if (isBusy6()) {
        runCommand(new Command(117, mode, page, zoom));
      } else {
        applySettingNow(mode, page, zoom);
      }
    }
  }

  /**
   * Apply Setting (aux method).
   */  
  private final void applySettingNow(int mode, int page, double zoom) {
    // The flag is tested again here. Mode 19 uses zoom, mode 26 uses page as a percent, the other
    // modes use neither, and codes outside 19 to 26 do nothing.
    if (this.actionFlags.linkMagnifier) {
      try {
        switch (mode) {
          case 19:
            engine.setZoom(zoom, false);
            break;
          case 20:
            engine.fitWindow(false);
            break;
          case 21:
            engine.zoomIn(false);
            break;
          case 22:
            engine.zoomOut(false);
            break;
          case 23:
            engine.actualSize(false);
            break;
          case 24:
            engine.fitWidth(false);
            break;
          case 25:
            engine.fitHeight(false);
            break;
          case 26:
            engine.zoomToPercent(page, this, false);
            break;
          default:
            break;
        }
      } catch (Exception e) {
      }
    }
  }

  /** 
   * Reset Layout
   */  
  public final void resetLayoutAction() {
    if (this.actionFlags.linkScroll) {
      if (isBusy6()) {
        runCommand(new Command(121));
      } else {
        resetLayoutNow();
      }
    }
  }


  /** 
   * Reset Layout (aux method)
   */
  private final void resetLayoutNow() {
    try {
      if (engine != null) {
        engine.resetLayout();
      }
    } catch (Exception e) {
    }
  }

  /** 
   * Clear LinkState
   */
  public final void clearLinkState() {
    // Unlike the other commands this one is not gated by any ActionFlags field; it is only
    // deferred while busy.
    if (isBusy6()) {
      runCommand(new Command(122));
    } else {
      clearLinkStateNow();
    }
  }

  /** 
   * Clear LinkState (aux method)
   */
  private final void clearLinkStateNow() {
    try {
      applyLinkState(null);
    } catch (Exception e) {
    }
  }

  public final void fitWidth() {
    if (this.actionFlags.linkScroll) {
      if (isBusy6()) {
        runCommand(new Command(119));
      } else {
        doFitWidth();
      }
    }
  }

  private final void doFitWidth() {
    try {
      if (engine != null) {
        engine.fitToPanel();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Display Mode.
   */
  public final void setDisplayModeCmd(int mode) {
    if (this.actionFlags.showDate) {
      if (isBusy6()) {
        runCommand(new Command(118, mode));
      } else {
        setDisplayModeIndex(mode);
      }
    }
  }

  /**
   * Display Mode (aux method).
   */
  private final void setDisplayModeIndex(int mode) {
    try {
      if (engine != null) {
        applyDisplayMode(mode, false);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Centers the view to the Presentation X/Y coordinates
   **/
  public final void centerViewCmd(int x, int y) {
    if (this.actionFlags.linkMagnifier) {
      if (isBusy6()) {
        runCommand(new Command(116, x, y));
      } else {
        centerViewAt(x, y);
      }
    }
  }

  /**
   * Centers the view to the Presentation X/Y coordinates (aux method)
   **/
  private final void centerViewAt(int x, int y) {
    try {
      if (engine != null) {
        engine.centerOn(new Point(x, y), false);
      }
    } catch (Exception e) {
    }
  }

  public final void setPagingMode(boolean flag) {
    if (this.actionFlags.linkInvert) {
      if (isBusy6()) {
        runCommand(new Command(111, flag));
      } else {
        setPagingNow(flag);
      }
    }
  }

  /**
   * @see #setPagingMode(boolean)	
   */
  private final void setPagingNow(boolean flag) {
    try {
      engine.setInverted(flag, false);
      // The invert tool is updated after the engine call so it reflects the new inversion state.
      updateInvertTool();
    } catch (Exception e) {
    }
  }

  public final void applyPageSelectionCmd() {
    if (this.actionFlags.linkInvert) {
      if (isBusy6()) {
        runCommand(new Command(112));
      } else {
        applyPageSelection();
      }
    }
  }

  /**
   * @see #applyPageSelectionCmd	
   */
  private final void applyPageSelection() {
    try {
      engine.invertPages((selectedFlags()), false);
      updateInvertTool();
    } catch (Exception e) {
    }
  }

  /**
   * Fits a rectangle in the viewport.
   * @param x rectangle location (x-axis)
   * @param y rectangle location (y-axis)
   * @param w rectangle width
   * @param h rectangle height
   */
  public final void setBoundsCmd(int x, int y, int w, int h) {
    if (this.actionFlags.linkZoom) {
      if (isBusy6()) {
        runCommand(new Command(113, x, y, w, h));
      } else {
        setBoundsNow(x, y, w, h);
      }
    }
  }

  /**
   * @see #setBoundsCmd(int, int, int, int)
   */
  private final void setBoundsNow(int x, int y, int w, int h) {
    try {
      engine.zoomToArea(x, y, w, h);
      // The view is refreshed only after the zoom to the area, so the new bounds are drawn in one
      // pass.
      engine.refresh(false, false, true, false);
    } catch (Exception e) {
    }
  }

  public final void setZoomLevelCmd(int level) {
    if (this.actionFlags.linkPage) {
      if (isBusy6()) {
        runCommand(new Command(114, level));
      } else {
        applyZoomNow(level);
      }
    }
  }

  private final void applyZoomNow(int level) {
    try {
      setPage(level, true, false);
    } catch (Exception e) {
    }
  }

  /**
   * Horizontal and Vertical Scroll Bars.
   */
  public final void setScrollState(boolean a, boolean b) {
    if (this.actionFlags.linkMagnifier) {
      if (isBusy6()) {
        runCommand(new Command(115, a, b));
      } else {
        applyScrollState(a, b);
      }
    }
  }

  /**
   * Horizontal and Vertical Scroll Bars (aux method).
   *
   * @see #setScrollState(boolean, boolean)	
   */
  private final void applyScrollState(boolean a, boolean b) {
    try {
      engine.setScrollBars(a, b, false);
      // Annotation state is updated after the scroll bars change, since the scroll bars alter the
      // visible area.
      annotationsDirty2Update();
    } catch (Exception e) {
    }
  }

  /**
   * @param angle e.g. 90, 270, 0
   */
  public final void setRotationAngle(int angle) {
    if (this.actionFlags.linkZoom) {
      if (isBusy6()) {
        runCommand(new Command(102, angle));
      } else {
        applyInterpolation(angle);
      }
    }
  }

  /**
   * @param angle e.g. 90, 270, 0
   */
  private final void applyInterpolation(int angle) {
    try {
      engine.rotate(angle, false);
    } catch (Exception e) {
    }
  }

  public final void rotateRight() {
    if (this.actionFlags.linkZoom) {
      if (isBusy6()) {
        runCommand(new Command(103));
      } else {
        setFitPageNow();
      }
    }
  }

  private final void setFitPageNow() {
    try {
      engine.rotateRight(false);
    } catch (Exception e) {
    }
  }

  public final void rotateLeft() {
    if (this.actionFlags.linkZoom) {
      if (isBusy6()) {
        runCommand(new Command(104));
      } else {
        setFitWidthNow();
      }
    }
  }

  private final void setFitWidthNow() {
    try {
      engine.rotateLeft(false);
    } catch (Exception e) {
    }
  }

  public final void flipPage() {
    if (this.actionFlags.linkZoom) {
      if (isBusy6()) {
        runCommand(new Command(105));
      } else {
        setFitHeightNow();
      }
    }
  }

  private final void setFitHeightNow() {
    try {
      engine.flip(false);
    } catch (Exception e) {
    }
  }

  /**
   * @param visible TRUE/FALSE to Show Annotations
   */
  public final void setAnnotationsVisible(boolean visible) {
    if (this.actionFlags.linkShowAnnotations) {
      if (isBusy6()) {
        runCommand(new Command(139, visible));
      } else {
        applyScrollLock(visible);
      }
    }
  }

  /**
   * @see #setAnnotationsVisible(boolean)
   */
  private final void applyScrollLock(boolean visible) {
    try {
      applyScrollLock2(visible);
    } catch (Exception e) {
    }
  }

  public final void setPageCmd(int page) {
    // Page changes go through dispatchCommand rather than runCommand and are not gated by
    // ActionFlags.
    if (isBusy6()) {
      dispatchCommand(new Command(13, page));
    } else {
      changePage(page);
    }
  }

  /**
   * Stores the values until the panel is ready, otherwise dispatches them.
   */
  public final void setColumnWidths(int[] widths) {
    // Until busy3 is set, the array is only stored, by reference, so later changes the caller
    // makes to it are seen. After that it is dispatched as command 86 when a reply is awaited and
    // actions are enabled, or applied at once otherwise.
    if (!busy3) {
      columnWidths = widths;
    } else if (awaitingReply && actionsEnabled) {
      dispatchCommand(new Command(86, widths));
    } else {
      dispatchSelection(widths);
    }
  }

  public final void setPageNumber(int page) {
    if (isBusy6()) {
      dispatchCommand(new Command(76, page));
    } else {
      changePageSafe(page);
    }
  }

  private final void changePage(int page) {
    // The animated path is taken only when the panel is not closing, not in a batch, a document is
    // open and animation is enabled. Otherwise the rotation is applied directly.
    if (!closing10 && !inBatch && isDocumentOpen() && AppUtil.isAnimationEnabled()) {
      setFitMode(page);
    } else {
      rotateTo2(page);
    }
  }

  private final void changePageSafe(int page) {
    if (!closing10 && !inBatch && isDocumentOpen() && AppUtil.isAnimationEnabled()) {
      setDisplayMode3(page);
    } else {
      rotateToRelative(page);
    }
  }

  private final void dispatchSelection(int[] selection) {
    if (!closing10 && !inBatch && isDocumentOpen() && AppUtil.isAnimationEnabled()) {
      setSelectionAnimated(selection);
    } else {
      setSelection(selection);
    }
  }

  /**
   * A negative angle gets one 360 added: -90 becomes 270, but -450 only becomes -90, so callers
   * should pass angles from -360 upward.
   */
  private final void rotateTo2(int angle) {
    clearPending();
    // negative angles are mapped into the positive range
    if (angle < 0) {
      engine.rotateTo(angle + 360);
    } else {
      engine.rotateTo(angle);
    }
  }

  private final void rotateToRelative(int angle) {
    clearPending();
    // Same single wrap as rotateTo2: -90 is sent as 270, and the rotation covers only the selected
    // pages, or null when none are selected.
    if (angle < 0) {
      engine.rotatePages(angle + 360, selectedFlags());
    } else {
      engine.rotatePages(angle, selectedFlags());
    }
  }

  private final void setSelection(int[] selection) {
    clearPending();
    // An empty array changes nothing. A null array throws on the length check.
    if (selection.length > 0) {
      engine.applyRotations(selection);
    }
  }

  public final int getPageWidth(int page) {
    // Returns 0 when there is no engine rather than failing.
    if (engine != null) {
      return engine.getPageWidth(page);
    }
    return 0;
  }


  public final String getModuleName() {
    return debugTag;
  }

  public final int getPageIndex() {
    if (currentState != null) {
      // Modes 5 and 6 ignore the stored page index and ask the engine. So does a missing state,
      // and both paths need engine to be set.
      if (currentState.mode != 5 && currentState.mode != 6) {
        return currentState.pageIndex;
      } else {
        return engine.getCurrentPage();
      }
    } else {
      return engine.getCurrentPage();
    }
  }
  
  //----------------------------------------------------------------------------
  public final void scrollUp() {
    // Usage counters are only bumped while cursorHidden is set and autoSave3 is cleared. The
    // engine call runs either way.
    if (cursorHidden && !autoSave3) {
      AppUtil.scrollUpCount++;
    }
    
    engine.scrollUp((selectedFlags()));
  }

  public final void scrollDown() {
    if (cursorHidden && !autoSave3) {
      AppUtil.scrollUpCount++;
    }
    engine.scrollDown();
  }

  public final void scrollLeft() {
    if (cursorHidden && !autoSave3) {
      AppUtil.scrollLeftCount++;
    }
    engine.scrollLeft((selectedFlags()));
  }

  public final void scrollRight() {
    if (cursorHidden && !autoSave3) {
      AppUtil.scrollRightCount++;
    }
    engine.scrollRight((selectedFlags()));
  }

  public final void pageLeft() {
    if (cursorHidden && !autoSave3) {
      AppUtil.scrollRightCount++;
    }
    engine.pageLeft();
  }

  public final void pageRight() {
    if (cursorHidden && !autoSave3) {
      AppUtil.scrollLeftCount++;
    }
    engine.pageRight();
  }

  //----------------------------------------------------------------------------
  public final void saveCurrent() {
    // Unlike doNextPage this passes true, clears pending state, and is never deferred while busy.
    engine.nextPage((selectedFlags()), true);
    clearPending();
    refreshPage3();
  }

  public final void saveAll() {
    engine.previousPage((selectedFlags()), true);
    clearPending();
    refreshPage3();
  }
  
  //----------------------------------------------------------------------------

  public final void printPage() {
    // gridFrozen is true only while pages are inverted and pending state is cleared. It is false
    // again before the invert tool is updated.
    gridFrozen = true;
    engine.invertPages((selectedFlags()), true);
    clearPending();
    gridFrozen = false;
    updateInvertTool();
  }

  /**
   * Page flags apply only while pages are selected.
   */
  private final boolean[] selectedFlags() {
    // Page flags are returned only while at least one page is selected. With none selected, engine
    // calls get null instead of a stale array.
    if (selectedCount > 0) {
      return selectedPages;
    }
    return null;
  }

  //----------------------------------------------------------------------------

  /**
   * Set the info of the remote-help file.
   * @param url
   * @param target
   */
  public final void setHelpTarget(URL url, String target) {

    try {
      // Only the call that switches batchMode on switches it off and relayouts at the end. A
      // caller already in batch mode keeps it, and the button and panel updates below are laid out
      // once.
      boolean initRequested = false;
      if (!batchMode && isDocumentOpen()) {
        batchMode = true;
        initRequested = true;
      }

      this.homeUrl = url;
      // A null target falls back to "_blank", so linkTarget is never left null here.
      if (target != null) {
        this.linkTarget = target;
      } else {
        linkTarget = "_blank";
      }
      markDirty();

      if (homeUrl != null) {
        setButtonState("help", true, annotationBarsA);
        setButtonState("helpURL", true, buttonsGroupD);
        // The "help" entry is looked up in annotationBarsA and its shortcut is applied against
        // buttonsGroupD under "about". A lookup failure lands in the catch below, which skips the
        // refresh steps.
        int i = indexOfItem("help", annotationBarsA);
        applyShortcut(annotationBarsA[i], buttonsGroupD, "about");
      } else {
        setButtonState("help", false, annotationBarsA);
        setButtonState("helpURL", false, buttonsGroupD);
      }
      refreshToolbar();
      refreshPanels();
      updateFlipButtons();

      if (initRequested) {
        batchMode = false;
        relayout();
      }
      // Menu states are only updated once the panel is built.
      if (built) {
        updateMenuStates();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  //----------------------------------------------------------------------------
  /**
   * Set KeepAlive dynamicaly.
   *
   * @param target KeepAlive parameter; empty stops it
   * @param seconds interval in seconds
   */
  public final void setKeepAlive(String target, int seconds) {
    if (AppUtil.isEmpty(target)) {
      stopKeepAlive();
    } else {
      pendingTarget = target;
      // Seconds are turned into milliseconds in an int: 30 gives 30000. Anything above 2147483
      // seconds wraps to a negative value, which runKeepAlive then logs as too small.
      errorCode = seconds * 1000;
      runKeepAlive();
    }
  }

  /**
   *  Runs KeepAlive
   */
  private final void runKeepAlive() {
    try {
      if (!AppUtil.isEmpty(pendingTarget)) {
        // The interval must be at least 1000 ms, so seconds must be 1 or more. Zero or a negative
        // value only logs a message and starts no thread.
        if (errorCode >= 1000) {
          // At most one worker is started. A later call while it exists only replaces
          // pendingTarget and errorCode.
          if (workerThread == null) {
            workerThread = new NamedThread(debugTag, new KeepAliveRunnable());
            workerThread.setPriority(Thread.MIN_PRIORITY);
            workerThread.start();
          }
        } else {
          Log.debug(debugTag, displayName + ": *** KeepAliveTime is " + errorCode + ", it must be more than 1000 milliseconds!");
        }
      } else {
        Log.debug(debugTag, displayName + ": *** KeepAlive paramater is empty");
      }
    } catch (Exception e) {
    }
  }

  /**
   *  Stops KeepAlive
   */
  private final void stopKeepAlive() {
    try {
      // The target is cleared before the join. join blocks the caller until the worker thread
      // ends.
      pendingTarget = null;
      if (workerThread != null) {
        workerThread.join();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Gets Help URL state.
   * @return boolean
   */
  public final boolean hasHelpUrl() {
    return (homeUrl != null);
  }

  //----------------------------------------------------------------------------
  /**
   * Caches the current module code.
   */
  private final void cacheModule(boolean showInfo) {
    // The resource state is updated and the module stored only when the resource table exists. The
    // info dialog is shown either way when requested.
    if (ResourceTable.exists()) {
      ResourceState.update();
      checkQuickStart();
      AppUtil.storeModule(ResourceTable.getPath(debugTag), debugTag, true);
    }
    if (showInfo) {
      showModuleInfo();
    }
  }

  private final void checkQuickStart() {
    try {
      // The module is marked only when registered, enabled and not yet marked, so repeated calls
      // set it at most once.
      if (jiQuickStart.isRegistered(debugTag)
          && !jiQuickStart.isMarked(debugTag)
          && jiQuickStart.isEnabled(debugTag)) {
        jiQuickStart.setMarked(debugTag, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Report module caches state
   */
  private final void reportModuleCache(boolean showInfo) {
    String code = DocumentReader.getInstance(this, debugTag).getPath();
    AppUtil.reportModule(code, debugTag);

    if (showInfo) {
      showModuleInfo();
    }
  }

  /**
   * Clears the local cache for the module after confirmation.
   */
  private final void clearModuleCache() {
    try {
      // The quick-start mark is set before any cache check, so it is set even if the user later
      // cancels.
      checkQuickStart();
      // Nothing happens, and nothing is shown, when no resource key is available. Removal further
      // needs feature flag 26 and edit access on the cache. Without either, a message built from
      // string 745 is shown.
      if (ResourceKey.isAvailable(this, debugTag)) {
        if (FeatureFlags.isEnabled(26)) {
          URL localUrl = Environment.getCacheUrl();
          if (CacheManager.canEdit(localUrl, this, debugTag)) {
            String title = getTitle(false) + " - " + fileHandler.getDescription();
            String module = getLocalString(742) + "\n" + getLocalString(743) + "\n \n" + getLocalString(744) + "\n";
            if (AppUtil.confirm(Resources.getAppTitle(), module, this, this, debugTag)) {
              Log.debug(debugTag, displayName + ": Removing local installation...");
              CacheManager.remove(localUrl, this, debugTag);
              Log.debug(debugTag, displayName + ": Removed...");
              Log.debug(debugTag, displayName + ": Exiting #3...");
              // When embedded the process is not exited; only a log line is written, and the panel
              // keeps running after the cache was removed.
              if (AppUtil.embedded) {
                Log.debug(debugTag, displayName + ": System Exit 4");
              } else {
                // Exits the whole JVM right after the removal, so nothing after this call runs.
                System.exit(0);
              }
            }
          } else {
            Log.debug(debugTag, displayName + ": User tried to clear module cache, but prevented due to non edit access on cache.");
            String title = getTitle(false) + " - " + fileHandler.getDescription();
            AppUtil.showMessage(title, getLocalString(745), null, 25, null, this, debugTag);
          }
        } else {
          Log.debug(debugTag, displayName + ": User tried to clear module cache, but prevented due to ACM_CANREMOVECACHEDVERSION set to false.");
          String title = getTitle(false) + " - " + fileHandler.getDescription();
          AppUtil.showMessage(title, getLocalString(745), null, 25, null, this, debugTag);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Display Module Info dialog
   */
  private final void showModuleInfo() {
    try {
      String title = getTitle(false) + " - " + fileHandler.getDescription();
      String copyright = "";
      if (ResourceKey.isAvailable(this, debugTag)) {
        copyright = ResourceKey.getInfo(this, debugTag);
      }
      String module = title + "\n" + copyright + "\n" + " \n";
      DocumentReader reader = DocumentReader.getInstance(this, debugTag);
      module += getLocalString(739) + "  " + describeFile(reader.getPath()) + "\n";
      if (ResourceTable.exists()) {
        module += getLocalString(737) + "  " + describeFile(ResourceTable.getPath(debugTag)) + "\n";
      } else {
        module += getLocalString(737) + "  (" + ResourceTable.getPath(debugTag) + ") :  " + getLocalString(738) + "\n";
      }

      String pathModule = CacheManager.getCachePath(Environment.getCacheUrl(), AppUtil.getHome(), debugTag);
      // Size is shown only when a resource key is available and a cache path was found. Otherwise
      // the line ends with string 741 and shows the path, possibly null.
      if (ResourceKey.isAvailable(this, debugTag) && pathModule != null) {
        module += getLocalString(740) + "  (" + CacheManager.getCachePath(Environment.getCacheUrl(), AppUtil.getHome(), debugTag) + ") :  "
            + AppUtil.formatValue(CacheManager.getCacheSize(Environment.getCacheUrl(), this, debugTag), debugTag) + "\n";
      } else {
        module += getLocalString(740) + "  (" + pathModule + ") :  " + getLocalString(741) + "\n";
      }
      // Backslashes become forward slashes so every path in the dialog uses one separator.
      AppUtil.showMessage(title, AppUtil.replace(module, "\\", "/"), null, 25, null, this, debugTag);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * It returns the text representation of the local file.
   * @param path The file
   * @return the message
   */
  private final String describeFile(String path) {
    // Any failure yields an empty string, so that entry is simply left out of the info text.
    try {
      String key = ByteSink.resolve(path, debugTag);
      String valueOf = "(" + path + ") :  "
          + AppUtil.formatValue(AppUtil.lookup(key, debugTag), debugTag) + "\n";
      return valueOf;
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Shows the help, at the help URL when one is set
   */
  public final void showHelp() {
    try {
      // The help counter is bumped before anything is opened, so failed attempts are counted too.
      AppUtil.helpCount++;
      if (homeUrl != null) {
        // setHelpTarget never leaves linkTarget null, so the target form is the one normally
        // taken.
        if (linkTarget != null) {
          Environment.openUrlInTarget(homeUrl, linkTarget, this, this, debugTag, "DocShowHelp1");
        } else {
          Environment.openUrl(homeUrl, this, this, debugTag, "DocShowHelp2");
        }
      } else {
        // Without a help URL the built-in help dialog is shown instead.
        showHelpDialog(engine, 25);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void setEnvLevel(int debugLevel) {
    Environment.setLevel(debugLevel);
  }

  public final void setEnvFlag(boolean testLoad) {
    Environment.setFlag(testLoad);
  }

  public final void setEnvZoom(double resizeZoom) {
    Environment.setZoom(resizeZoom);
  }

  public final void setEnvName(String ucidName) {
    Environment.setName(ucidName);
  }

  public final void setEnvMode(int dateAnnot) {
    Environment.setMode(dateAnnot);
  }

  public final String getEnvValue(String key) {
    return Environment.getValue(key);
  }

  public final int getEnvIndex() {
    return Environment.getIndex();
  }

  /**
   * Set text to be searched
   * @param findText String
   */
  public final void setFindText(String findText) {
    this.findText = findText;
  }

  /**
   * Set page range.
   * @param pageRange
   */
  public final void setPageRangeSpec(String pageRange) {
    this.pageRange = pageRange;
  }

  /**
   * Set Printing Permission.
   * @param canPrint
   */
  public final void setCanPrint(boolean canPrint) {
    this.canPrint = canPrint;
  }

  //----------------------------------------------------------------------------
  public final void showSetting() {
    resetCursor();
    if (isBusy6()) {
      dispatchCommand(new Command(32));
    } else {
      doShowSetting();
    }
  }

  private final void doShowSetting() {
    resetCursor();
    // The goto-page step runs only while autoSave3 is cleared. Otherwise this only resets the
    // cursor.
    if (!autoSave3) {
      startGotoPage();
    }
  }

  public final void showPreferences() {
    resetCursor();
    // When annotations are not editable, the request falls back to showSetting.
    if (annotEditable) {
      if (isBusy6()) {
        dispatchCommand(new Command(34));
      } else {
        printRange();
      }
    } else {
      showSetting();
    }
  }
  //----------------------------------------------------------------------------
}
