package ji.document;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import app.graphic.SplitterPane;
import app.image.DecodeParams;
import app.image.Image2;
import app.image.ImageOptions;
import ji.io.DocumentReader;
import ji.io.FileManager;
import ji.util.AppUtil;
import ji.util.jiPrinti;
import ji.v1base.jiPanel;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.PageEvent;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;
import ji.v1event.ValueListener;

/**
 * This panel forwards view settings to an Image2 engine and a PageLayout noteHandler, and mirrors
 * some values in its own fields. Most setters either check for a null engine or swallow
 * exceptions, so a call made before the engine exists is silently dropped. The plain getters
 * further down that do neither will throw instead.
 */
public class DocumentPanel2 extends jiPanel implements ProgressListener,CommandListener,BorderListener,ScrollListener,ActionListener,ColorListener,ValueListener
{
  public PanelData panelData = new PanelData();
  private int loadState = 0;
  public java.lang.Object source = null;
  public boolean initialized = false;
  public Image2 primaryImage = null;
  public Image2 secondaryImage = null;
  public boolean ready = false;
  public java.lang.Object[] extraArgs2 = null;
  public java.lang.Object[] pageObjectsAlt = null;
  private boolean started = false;
  private boolean stopped = false;
  private boolean paused = false;
  private boolean visible2 = true;
  private boolean busy = false;
  private boolean dirty = false;
  private Rectangle viewBounds = new Rectangle(0, 0, 0, 0);
  private int offset;
  private int marginX = 30;
  private int marginY = 30;

  // thumbs
  private Image2 engine = null;
  private PageLayout noteHandler = null;
  private ToolBar arrowstyleButton = null;
  private BevelPanel sidePanel = null;
  private SplitterPane arrowButton = null;
  /**
   * Starts at -1. Values 5 and 6 route rotation and panning queries to noteHandler and suppress
   * regeneration on flip, and value 0 makes scheduleRefresh start fingerprints.
   */
  private int viewMode = -1;

  private ItemMap dragCursor;
  private ItemMap hoverCursor;
  private ItemMap busyCursor;

  private boolean enabledFlag = false;

  private boolean pageChangePending = false;

  private int pageIndex = -1;

  private DocumentReader reader = null;

  private boolean pageDone = false;

  private boolean pendingResize = false;

  private boolean cancelled = false;

  private static int instanceCount = 0;

  private boolean jobStarted = false;

  private boolean active = false;

  private boolean animating = false;

  private boolean flagged = false;

  private boolean cancelRequested = false;

  private String docName = null;

  private boolean directFlag = false;

  private static FileManager ioLog = null;

  private boolean jobDone = false;

  private boolean hidden2 = false;

  private NamedThread workerThread = null;

  private PageWatcher pageWatcher = null;

  private boolean aborted = false;

  private boolean active2 = false;

  private boolean closing = false;
  private boolean printing = false;
  private boolean refreshing = false;
  private boolean painted = false;
  private boolean resized = false;
  private boolean scrolled = false;

  private DocumentPanel context = null;

  private LoadTask loadTask = null;
  private RefreshTask refreshTask = null;

  private static Object sharedLock = null;

  private jiPrinti printer = null;
  private boolean printPending = false;
  private boolean printDone = false;
  private int copies = 1;
  private boolean sending = false;
  private Object printJob = null;
  private Object[] printArgs = null;
  private String printerName = null;
  private Object printResult = null;
  private String jobName = null;

  private static SharedCache primaryCache = null;
  private static SharedCache secondaryCache = null;

  private boolean loadPending = false;
  private boolean loadDone = false;
  private boolean fitPending = false;
  private boolean fitDone = false;
  private boolean showProgress = true;
  private boolean inverted = false;
  private boolean hasHighlight = false;
  private boolean restoring = false;

  private int scrollX = 0;
  private int scrollY = 0;
  private int alphaLevel = 0;
  private int alpha = 255;

  private boolean transparent = false;
  private boolean drawBorder = true;

  private String pageTag = null;

  public String docUrl = null;

  private boolean autoRefresh = true;
  private int printCount = 0;
  private DecodeParams decodeParams = null;
  private boolean constrained = false;
  private boolean cancelled2 = false;
  private boolean layoutDone = false;
  private boolean generateOnLoad = true;

  java.lang.Object[] pendingObjects = null;

  public void setZoom(double dblZoom2)
  {
      try
      {
        engine.setZoom(dblZoom2);
      }
      catch (Exception e)
      {

      }

  }

  public void setPageStep(int intPageStep)
  {
      try
      {
        engine.setPageStep(intPageStep);
      }
      catch (Exception e)
      {

      }

  }

  public void setDpi(int intDpi)
  {
      try
      {
        engine.setDpi(intDpi);
      }
      catch (Exception e)
      {

      }

  }

  public final void setLineWidth(int intLineWidth)
  {
   try
   {
     // If the engine throws, noteHandler is not updated either, because both calls share one try.
     engine.setLineWidth(intLineWidth);
     noteHandler.setLineWidth(intLineWidth);
   }
   catch (Exception e)
   {
   }

  }

  public final int getColumns()
  {
    if (engine != null)
    {
      return engine.getColumns();
    }
    else
    {
      return 1;
    }
  }

  public void applyRotation(int intRotation)
  {
    try
    {
      // printCount receives the rotation before any engine call, and is set even if the call
      // fails.
      printCount = intRotation;

      if (engine != null)
      {
        engine.applyRotation(intRotation);
      }

      if (noteHandler != null)
      {
        engine.applyRotation(intRotation);
      }
    }
    catch (Exception e)
    {
    }

  }

  public final void setHidden2(boolean sel)
  {
    try
    {
      engine.setHidden(sel);
    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final boolean isReady()
  {
    try
    {
      return engine.isReady();
    }
    catch (java.lang.Exception e)
    {
     return false;
    }

  }

  public final void setTitle(String strTitle)
  {
    try
    {
      if (engine != null)
      {
        engine.setTitle(strTitle);
      }

      if (noteHandler != null)
      {
        noteHandler.setTitle(strTitle);
      }
    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final void setGrid(boolean sel)
  {
    try
    {
      if (engine != null)
      {
        engine.setGrid(sel);
      }
      if (noteHandler != null)
      {
        noteHandler.setGrid(sel);
      }
    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final void setSnap(boolean sel)
  {
    if (engine != null)
    {
      engine.setSnap(sel);
    }

  }

  public final void setAutoFit(boolean sel)
  {
    if (engine != null)
    {
      engine.setAutoFit(sel);
    }

  }

  public final boolean isSelecting()
  {
    if (engine != null)
    {
     return engine.isSelecting();
    }
    else
    {
     return false;
    }

  }

  public final boolean canUndo()
  {
    if (engine != null)
    {
     return engine.canUndo();
    }
    else
    {
     return false;
    }

  }

  public final boolean isAnimating()
  {
    try
    {
      return engine.isAnimating();
    }
    catch (java.lang.Exception e)
    {
     return false;
    }

  }

  public final void setShowRulers(boolean sel)
  {
    if (engine != null)
    {
      engine.setShowRulers(sel);
    }

  }

  public final String getPathName()
  {

    if (engine != null)
    {
      return engine.getPathName();
    }
    else
    {
      return null;
    }

  }

  public final boolean isModified()
  {
    if (engine != null)
    {
      return engine.isModified();
    }
    else
    {
      return false;
    }

  }

  public final void resetView()
  {
    if (engine != null)
    {
      engine.resetView();
    }

  }

  public final void setInteractive2(boolean sel)
  {
    if (engine != null)
    {
      engine.setInteractive(sel);
    }

  }

  public final boolean isLocked()
  {
    if (engine != null)
    {
      return engine.isLocked();
    }
    else
    {
      return false;
    }

  }

  public final boolean isOverlayShown()
  {
    if (engine != null)
    {
      return engine.isOverlayShown();
    }
    else
    {
      return false;
    }

  }

  public final void setFlipped(boolean flipped)
  {
    // The engine must be non-null here. Nothing happens when the flag already matches. In view
    // modes 5 and 6 the change is applied without regenerating. Elsewhere, generation restarts
    // only if the engine reports a reload is required.
    if (engine.isFlipped() != flipped)
    {

      engine.setFlipped(flipped);
      if ((viewMode != 5) && (viewMode != 6))
      {
        if ((engine.isReloadRequired()))
        {
          startGeneration();
        }
      }
    }
  }

  public final void setLayer(int sel)
  {
    if (engine != null)
    {
      engine.setLayer(sel);
    }
  }

  public final void setConstrained(boolean sel)
  {
    // The flag is recorded even when no engine exists yet.
    constrained = sel;
    if (engine != null)
    {
      engine.setConstrained(sel);
    }
  }

  public final void setEditable(boolean blnEditable)
  {
    // layoutDone is stored before the engine call, so it keeps the requested value even if the
    // engine is missing or throws.
    layoutDone = blnEditable;
    try
    {
      engine.setEditable(blnEditable);
    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final void scrollBy(int intX, int intY)
  {
    try
    {
      // Deltas are negated before reaching the engine, so scrollBy(10, 0) calls the engine with
      // -10, 0.
      engine.scrollBy(-intX, -intY, true, false);
    }
    catch (java.lang.Exception e)
    {

    }
  }

  public final void zoomTo(double dblZoomLevel)
  {

    try
    {
      engine.zoomTo(dblZoomLevel, false);
    }
    catch (java.lang.Exception e)
    {

    }
  }

  public final void centerOn(Point ptCenter, boolean sel)
  {

    try
    {
      if (engine != null)
      {
        // Centering is switched on before centerOn runs, and it is left on afterwards.
        engine.setCentering(true);
        engine.centerOn(ptCenter, sel);
      }
    }
    catch (java.lang.Exception e)
    {

    }
  }

  /**
    Set the associated documents shortname or qualified path.

    @param pathName 	Receives a string containing the documents path.
  */
  public final void setDocumentName(String pathName)
  {
    try
    {
      // caption is stored before the engine check, so the name survives a missing engine.
      caption = pathName;

      if (engine != null)
      {
        engine.setDocumentName(pathName);
      }
    }
    catch (java.lang.Exception e)
    {

    }

  }

  private String caption = null;

  public final void rotateTo(int rotation)
  {
    setRotationDegrees(rotation,true);
  }

  public final void setViewBounds(int intX, int intY, int intWidth, int intHeight)
  {
    try
    {
      if (engine != null)
      {
      engine.setViewBounds(intX,intY,intWidth,intHeight);
      }
    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final void setFlags(boolean sel, boolean flipped, boolean draft , boolean thumb)
  {
    try
    {
      if (engine != null)
      {
        engine.setFlags(sel, flipped,draft,thumb);
      }
    }
    catch (java.lang.Exception e)
    {

    }
  }

  /**
   * No null check here. Calling this before the engine exists throws.
   */
  public final boolean isWorking()
  {
    return engine.isWorking();

  }

  public final void setRotationDegrees(int rotationDegrees, boolean blnDraft)
  {
    try
    {
      // Only a normalised result from 0 to 270 is applied. Any other value leaves both noteHandler
      // and the engine unchanged and schedules no refresh.
      int intQuadrant = AppUtil.normalizeRotation(rotationDegrees);
      if ((intQuadrant >= 0) && (intQuadrant <= 270))
      {

        // noteHandler is updated before the engine. If noteHandler is null, the exception skips
        // the engine update and the refresh as well.
        noteHandler.setRotationDegrees(intQuadrant);

        engine.setRotationDegrees(intQuadrant,false);

        scheduleRefresh();

      }
    }
    catch (java.lang.Exception e)
    {
    }

    // This block sits outside the try, so the page event fires whenever blnDraft is set. That
    // includes when the angle was rejected by the range check or the update threw. The engine must
    // be non-null here, because nothing catches a failure at this point.
    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        // The event carries the caller's rotationDegrees as given, not the normalised quadrant.
        PageEvent pe = new PageEvent(this,49,5,rotationDegrees);
        engine.firePageEvent(pe);
      }
    }

  }

  public void setScrollToSelection(boolean sel)
  {
    try
    {
      noteHandler.setScrollToSelection(sel);
      engine.setScrollToSelection(sel);
    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final int getStatus(int intPageIndex)
  {
    if (engine != null)
    {
      return engine.getStatus(intPageIndex);
    }
    else
    {
      return 0;
    }

  }

  public final void setPageOrder(int[] pageOrder)
  {

    try
    {
      // Entry i applies to page i+1, so page numbers passed on are one-based. For example, {90, 0}
      // rotates page 1 to 90 and page 2 to 0. Out-of-range entries are skipped one by one. A
      // single refresh follows the whole loop.
      for (int i=0;i<pageOrder.length;i++)
      {
        int intQuadrant = AppUtil.normalizeRotation(pageOrder[i]);
        if ((intQuadrant >= 0) && (intQuadrant <= 270))
        {
          noteHandler.setPageRotation(intQuadrant,i+1,false);
          engine.setPageRotation(intQuadrant,i+1,false);
        }
      }
      scheduleRefresh();

    }
    catch (java.lang.Exception e)
    {
      // Unlike the sibling setters, a failure here prints its stack trace instead of being
      // silently dropped.
      e.printStackTrace();
    }

  }

  public final void setPageFlags(int intRotation, boolean[] blPages)
  {
    setPageFlags(intRotation,blPages,true);
  }

  public final void setPageFlags(int intRotation, boolean[] blPages, boolean blnDraft)
  {
    try
    {
      // The same 0 to 270 rule applies as in setRotationDegrees, and the event below fires
      // regardless of whether the angle was accepted.
      int intQuadrant = AppUtil.normalizeRotation(intRotation);
      if ((intQuadrant >= 0) && (intQuadrant <= 270))
      {

        noteHandler.setPageFlags(intQuadrant,blPages);
        engine.setPageFlags(intQuadrant,false,blPages);

        scheduleRefresh();
      }
    }
    catch (java.lang.Exception e)
    {
    }

    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        // The event carries the raw intRotation, not the normalised quadrant.
        PageEvent pe = new PageEvent(this,49,6,intRotation);
        engine.firePageEvent(pe);
      }
    }
  }

  public final void setAllPageFlags(boolean[] blPages, boolean blnDraft)
  {
    try
    {
      noteHandler.setAllPageFlags(blPages);
      engine.setAllPageFlags(false,blPages);

      scheduleRefresh();
    }
    catch (java.lang.Exception e)
    {
    }

    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        // This event carries no value, unlike the rotation events.
        PageEvent pe = new PageEvent(this,49,10);
        engine.firePageEvent(pe);
      }
    }
  }

  public final void setPageMask(boolean[] blPages, boolean blnDraft)
  {
    try
    {

      noteHandler.setPageMask(blPages);
      engine.setPageMask(false,blPages);

      scheduleRefresh();
    }
    catch (java.lang.Exception e)
    {
    }

    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        PageEvent pe = new PageEvent(this,49,11);
        engine.firePageEvent(pe);
      }
    }
  }

  public final void clearHighlight()
  {
    try
    {
      if (engine != null)
      {
       engine.clearHighlight(false);
      }
    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final void resetLayout()
  {
    try
    {
       if (engine != null)
       {
         engine.resetLayout();
       }

    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final void setPageSelection(boolean[] blPages, boolean blnDraft)
  {
    try
    {
      noteHandler.setPageSelection(blPages);
      engine.setPageSelection(false,blPages);

      scheduleRefresh();
    }
    catch (java.lang.Exception e)
    {
    }

    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        PageEvent pe = new PageEvent(this,49,8);
        engine.firePageEvent(pe);
      }
    }
  }

  /**
    Get the current rotation angle in degrees.
  */
  public final int getRotation()
  {
    // In view modes 5 and 6, the angle is that of the currently displayed page, read from
    // noteHandler. In all other modes it is the engine's single rotation.
    if ((viewMode == 5) || (viewMode == 6))
    {
      return noteHandler.getRotation(getDisplayedPage());
    }
    else
    {
      return engine.getRotation();
    }

  }

  // Refreshes the displayed pages according to the current view mode.
  private final void scheduleRefresh()
  {
    // A refresh starts only when active and active2 are both set, docUrl is not empty, and the
    // owning context exists and is neither closing nor disposed. In any other state, callers still
    // push the new values into noteHandler and the engine, but nothing is regenerated until a
    // later refresh. Exceptions from the refresh itself are swallowed.
    if ((active2) && (!AppUtil.isEmpty(docUrl)) && (active))
    {
      if ((context != null) && (!context.isClosing()) && (!context.isDisposed()))
      {
        try
        {
          // View mode 0 always takes the fingerprint path. Other modes generate pages only once
          // noteHandler reports it is built. Otherwise pendingResize is set and a rebuild is
          // requested, so the refresh is deferred rather than lost.
          if (viewMode == 0)
          {
            startFingerprints();
          }
          else if (noteHandler.isBuilt())
          {
            startGeneration();
          }
          else
          {
            pendingResize = true;
            noteHandler.rebuild();

          }
        }
        catch (java.lang.Exception e)
        {

        }

      }
    }

  }

  /**
   * The new angle is computed from getRotation, not from each page's own angle, and the same
   * result goes to every flagged page. For example, at 90 the flagged pages become 180. Any
   * reading other than exactly 0, 90, 180 or 270 matches no case and changes nothing.
   */
  public final void rotatePagesRight(boolean[] blPages)
  {
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        // The two-argument overload passes blnDraft as true, so a page event is raised if the
        // engine has listeners.
        setPageFlags(90,blPages);
        break;
      case 90 :
        setPageFlags(180,blPages);
        break;
      case 180 :
        setPageFlags(270,blPages);
        break;
      case 270 :
        setPageFlags(0,blPages);
        break;

    }
  }

  /**
    Rotate 90 degrees in the clockwise direction.
  */
  public final void rotateRight()
  {
    // Steps a quarter turn forward: 0 to 90, and 270 wraps to 0. An angle outside the four cases
    // is left as is.
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        rotateTo(90);
        break;
      case 90 :
        rotateTo(180);
        break;
      case 180 :
        rotateTo(270);
        break;
      case 270 :
        rotateTo(0);
        break;

    }
  }

  public final void rotatePagesHalf(boolean[] blPages)
  {
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        setPageFlags(180,blPages);
        break;
      case 90 :
        setPageFlags(270,blPages);
        break;
      case 180 :
        setPageFlags(0,blPages);
        break;
      case 270 :
        setPageFlags(90,blPages);
        break;

    }
  }

  public final void rotatePagesLeft(boolean[] blPages)
  {
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        setPageFlags(270,blPages);
        break;
      case 90 :
        setPageFlags(0,blPages);
        break;
      case 180 :
        setPageFlags(90,blPages);
        break;
      case 270 :
        setPageFlags(180,blPages);
        break;

    }
  }

  /**
    Rotate 90 degrees in the counter clockwise direction.
  */
  public final void rotateLeft()
  {
    // Steps a quarter turn back: 90 to 0, and 0 wraps to 270.
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        rotateTo(270);
        break;
      case 90 :
        rotateTo(0);
        break;
      case 180 :
        rotateTo(90);
        break;
      case 270 :
        rotateTo(180);
        break;

    }

  }

  /**
    Rotate 180 degrees.
  */
  public final void rotateHalf()
  {
    // Adds half a turn modulo 360: 90 becomes 270, and 270 becomes 90.
    int intRotation = getRotation();
    switch (intRotation)
    {

      case 0 :
        rotateTo(180);
        break;
      case 90 :
        rotateTo(270);
        break;
      case 180 :
        rotateTo(0);
        break;
      case 270 :
        rotateTo(90);
        break;

    }
  }

  public void setTracking(boolean sel)
  {
    if (engine != null)
    {
      engine.setTracking(sel);
    }
  }

  public final void setInteractionEnabled(boolean sel)
  {

    // This only records autoRefresh and makes no engine call.
    autoRefresh = sel;

  }

  public void setPaintEnabled(boolean sel)
  {

    if (engine != null)
    {
      engine.setPaintEnabled(sel);
    }

  }

  public final boolean isChanged()
  {
    return engine.isFlipped();
  }

  public boolean isEmptyView()
  {
    return engine.isEmptyView();
  }

  public void setClipped(boolean clipped)
  {

    if (engine != null)
    {
      engine.setClipped(clipped);
    }
  }

  public void setAnimated(boolean clipped)
  {

    if (engine != null)
    {
      engine.setAnimated(clipped);
    }
    if (noteHandler != null)
    {
      noteHandler.setAnimated(clipped);
    }

  }

  public void setShowGrid(boolean sel)
  {

    if (engine != null)
    {
      engine.setShowGrid(sel);
    }

  }

  public final void setZoomLevel(double dblScale, boolean tempZoom)
  {
    if (engine != null)
    {
      engine.setZoomLevel(dblScale,tempZoom);
    }

  }

  public final double getScale()
  {
    if (engine != null)
    {
      return engine.getScale();
    }
    else
    {
      // Without an engine, a fixed 25 is reported.
      return 25;
    }

  }

  public final void setInterpolation(int interpolationMode, boolean alt)
  {
    try
    {
      // Modes 0 to 3 reach the engine, and any other value is ignored. Modes 0, 1 and 2 are also
      // stored in pageIndex, while mode 3 is not.
      if ((interpolationMode >= 0) && (interpolationMode <= 3))
      {
        if ((interpolationMode == 1) || (interpolationMode == 0) || (interpolationMode == 2))
        {
          pageIndex = interpolationMode;
        }
        engine.setInterpolation(interpolationMode,alt);
      }
    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final void setHighlight(ImageOptions mo)
  {
    setHighlight(mo,false);
  }

  public final void setHighlight(ImageOptions mo, boolean alt)
  {
    // hasHighlight follows whether options were given, and is updated even when there is no
    // engine.
    if (mo == null)
    {
      hasHighlight = false;
    }
    else
    {
      hasHighlight = true;
    }
    if (engine != null)
    {
      engine.setHighlight(mo,alt);
    }

  }

  public final void resetZoom()
  {

    if (engine != null)
    {
      engine.resetZoom();
    }

  }

  public final void setFormat(String strFormat)
  {
    if (engine != null)
    {
      engine.setFormat(strFormat);
    }

  }

  public final String getPrefix()
  {
    if (engine != null)
    {
      return engine.getPrefix();

    }
    else
    {
      return "";
    }

  }

  public final String getDocumentPath()
  {
    if (engine != null)
    {
      return engine.getDocumentPath();

    }
    else
    {
      return "";
    }

  }

  public final boolean isEditable()
  {
    if (engine != null)
    {
      return engine.isEditable();
    }
    else
    {
      return false;
    }

  }

  public final void paintRegion2(Rectangle rcClip, boolean blnScale, int intRotation)
  {
    engine.paintRegion(rcClip,blnScale,intRotation);

  }

  public final void setFitWidth(boolean sel)
  {
    // Unless the current fit mode is 3, it is stored in pageIndex before switching. Fingerprints
    // restart only when the engine reports that the fit actually changed.
    if (getFitMode() != 3)
    {
      pageIndex = getFitMode();
    }
    if (engine.setFitWidth(sel))
    {
      startFingerprints();
    }

  }

  public final void setFitPage(boolean sel)
  {
    if (getFitMode() != 3)
    {
      pageIndex = getFitMode();
    }
    // Whatever was stored just above, pageIndex always ends as -1 here.
    pageIndex = -1;
    if (engine.setFitPage(sel))
    {
      // Batch mode applies the fit without starting fingerprints.
      if (!AppUtil.isBatchMode())
      {
        startFingerprints();
      }
    }

  }

  public final void setFitHeight(boolean sel)
  {
    if (getFitMode() != 3)
    {
      pageIndex = getFitMode();
    }
    if (engine.setFitHeight(sel))
    {
      startFingerprints();
    }

  }

  public final int getFitMode()
  {
    try
    {
      return engine.getFitMode();
    }
    catch (java.lang.Exception e)
    {
      AppUtil.logException(e);
      // With no engine, or if the engine throws, the failure is logged and fit mode 2 is reported.
      // That means a missing engine never reads as mode 3 in the fit setters.
      return 2;
    }

  }

  public final void setShowScrollbars(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowScrollbars(sel);
      }

  }

  public final void setShowToolbar(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowToolbar(sel);
      }

  }

  public final void setShowStatus(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowStatus(sel);
      }

  }

  public final void setShowThumbnails(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowThumbnails(sel);
      }

  }

  public final void setShowLabels(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowLabels(sel);
      }

  }

  public final void setShowNumbers(boolean sel)
  {
      if (engine != null)
      {
       engine.setShowNumbers(sel);
      }

  }

  public final void setFlagsTriple(boolean sel, boolean b, boolean draft)
  {
      if (engine != null)
      {
       engine.setFlagsTriple(sel,b,draft);
      }

  }

  public final boolean isPageFlipped()
  {
    if (engine != null)
    {
     return engine.isPageFlipped();
    }
    else
    {
     return false;
    }

  }

  public final void setItem(int pageIndex, java.lang.Object clientObject, boolean updateData)
  {
      if (engine != null)
      {
        engine.setItem(pageIndex,clientObject,updateData);
      }

  }

  public final int indexOf2(java.lang.Object clientObject2)
  {

      if (engine != null)
      {
       return engine.indexOf(clientObject2);
      }
      else
      {
       // 0 is also returned when there is no engine, so 0 alone does not show that a match was
       // found.
       return 0;
      }

  }

  public final boolean [] getPageFlags()
  {
    if (engine != null)
    {
      return engine.getPageFlags();
    }
    else
    {
     // Null is returned without an engine, so callers must check before indexing.
     return null;
    }
  }

  public final void setPageBorder2(int intPageBorder2)
  {
    try
    {
      if (engine != null)
      {
        engine.setPageBorder(intPageBorder2);
      }
    }
    catch (java.lang.Exception e)
    {
    }
  }

  /**
   * This getter and the similar ones below fall back to the AppUtil default when the engine is
   * missing or throws.
   */
  public final int getLineSpacing()
  {
    try
    {
      if (engine != null)
      {
        return engine.getLineSpacing();
      }
    }
    catch (java.lang.Exception e)
    {
    }
    return AppUtil.defaultLineSpacing;
  }

  public final void setTileSize(int intScaleLevel)
  {
    try
    {
      if (engine != null)
      {
        engine.setTileSize(intScaleLevel);
      }
    }
    catch (java.lang.Exception e)
    {
    }
  }

  public final int getBorderWidth()
  {
    try
    {
      if (engine != null)
      {
        return engine.getBorderWidth();
      }
    }
    catch (java.lang.Exception e)
    {
    }
    return AppUtil.defaultBorderWidth;
  }

  public final void setShowCaret(boolean autoScroll)
  {
    try
    {
      if (engine != null)
      {
        engine.setShowCaret(autoScroll);
      }
    }
    catch (java.lang.Exception e)
    {
    }
  }

  public final boolean isSmoothScroll()
  {
    try
    {
      if (engine != null)
      {
        return engine.isSmoothScroll();
      }
    }
    catch (java.lang.Exception e)
    {
    }
    return AppUtil.defaultSmoothScroll;
  }

  public final void setPageSpacing(int intSpacing)
  {
    try
    {
      if (engine != null)
      {
        engine.setPageSpacing(intSpacing);
      }
    }
    catch (java.lang.Exception e)
    {
    }
  }

  public final int getMarginTop()
  {
    try
    {
      if (engine != null)
      {
        return engine.getMarginTop();
      }
    }
    catch (java.lang.Exception e)
    {
    }
    return AppUtil.defaultMarginTop;
  }

  public final boolean isLayerVisible(int intLayer)
  {
    if (engine != null)
    {
     return engine.isLayerVisible(intLayer);
    }
    else
    {
     return false;
    }

  }

  public final void setCanvasColor(Color c)
  {
    if (engine != null)
    {
     engine.setCanvasColor(c);
    }
    if (noteHandler != null)
    {
     noteHandler.setCanvasColor(c);
    }

  }

  public final void setPalette(Color[] palette)
  {
    if (engine != null)
    {
     engine.setPalette(palette);
    }
    if (noteHandler != null)
    {
     noteHandler.setPalette(palette);
    }
  }

  public final void setObjectLayer(java.lang.Object clientObject, int intLayer)
  {
    if (engine != null)
    {
     engine.setObjectLayer(clientObject,intLayer);
    }
    if (noteHandler != null)
    {
     noteHandler.setObjectLayer(clientObject,intLayer);
    }

  }

  public final void setObjectsLayer(java.lang.Object[] values, int intLayer)
  {
    if (engine != null)
    {
     engine.setObjectsLayer(values,intLayer);
    }
    if (noteHandler != null)
    {
     noteHandler.setObjectsLayer(values,intLayer);
    }

  }

  public final void setShowBorders(boolean value)
  {

    if (engine != null)
    {
      engine.setShowBorders(value);
    }
  }

  public final void setSelectionIndex(int value)
  {
    if (engine != null)
    {
     engine.setSelectionIndex(value);
    }

  }

  public final void selectAllPages()
  {
    if (engine != null)
    {
     // The array length is getPageCount(), with every entry true. A document with no pages passes
     // an empty array.
     boolean[] blPages = new boolean[getPageCount()];
     for (int i=0;i<blPages.length;i++)
     {
      blPages[i] = true;
     }
     engine.selectPages(blPages);
    }
  }

  public final void setCellSize(int value)
  {
    if (engine != null)
    {
     engine.setCellSize(value);
    }

  }

  public final void clearLayers()
  {
    if (engine != null)
    {
     engine.clearLayers();
    }

  }

  public final String getPageName(int intPageIndex)
  {
    if (engine != null)
    {
     return engine.getPageName(intPageIndex);
    }
    else
    {
     return null;
    }

  }

  public final void setRegionData(Rectangle value, Object clientObject)
  {
    if (engine != null)
    {
     engine.setRegionData(value,clientObject);
    }

  }

  public final Rectangle getRegionBounds(Object clientObject)
  {
    if (engine != null)
    {
     return engine.getRegionBounds(clientObject);
    }
    else
    {
     // An empty rectangle, not null, is returned without an engine, so callers need no null check.
     return new Rectangle(0,0,0,0);
    }

  }

  public final void setGridVisible(boolean sel)
  {
      // Ignored in view modes 5 and 6, and otherwise applied only when the engine reports it is
      // printable. The engine must be non-null, since isPrintable dereferences it.
      if ((viewMode != 5) && (viewMode != 6))
      {
       if (isPrintable())
       {
         engine.setGridVisible(sel);
       }
      }

  }

  public final boolean isAutoScroll()
  {
    return engine.isAutoScroll();
  }

  public final void setHoverEnabled(boolean sel)
  {
      // Same gating as setGridVisible: skipped in modes 5 and 6 and when the engine is not
      // printable.
      if ((viewMode != 5) && (viewMode != 6))
      {
       if (isPrintable())
       {
        engine.setHoverEnabled(sel);
       }
      }

  }

  public final boolean isLayeredView()
  {
    return engine.isLayeredView();
  }

  public final void setSnapToGrid(boolean sel)
  {
      try
      {
        if (engine != null)
        {
         engine.setSnapToGrid(sel);
        }
      }
      catch (java.lang.Exception e)
      {

      }

  }

  public final void setAntialiasing(boolean sel)
  {
      try
      {
        if (engine != null)
        {
         engine.setAntialiasing(sel);
        }
      }
      catch (java.lang.Exception e)
      {

      }

  }

  public final void setAlphaEnabled(boolean sel)
  {
      try
      {
        if (engine != null)
        {
         engine.setAlphaEnabled(sel);
        }
      }
      catch (java.lang.Exception e)
      {

      }

  }

  public final void setCropEnabled(boolean sel)
  {
      try
      {
        if (engine != null)
        {
         engine.setCropEnabled(sel);
        }
      }
      catch (java.lang.Exception e)
      {

      }

  }

  public final boolean isSnapEnabled()
  {
      boolean blResult = false;

      try
      {
        if (engine != null)
        {
          blResult = engine.isSnapEnabled();
        }
      }
      catch (java.lang.Exception e)
      {

      }
      return blResult;

  }

  public final void setSelectable(boolean sel)
  {
      try
      {
        if (engine != null)
        {
         engine.setSelectable(sel);
        }
      }
      catch (java.lang.Exception e)
      {

      }

  }

  public final boolean isInteractive()
  {
      boolean blResult = false;

      try
      {
        if (engine != null)
        {
          blResult = engine.isInteractive();
        }
      }
      catch (java.lang.Exception e)
      {

      }
      return blResult;

  }

  public final void setSyncScroll(boolean enable)
  {
    try
    {
      if (engine != null)
      {
        engine.setSyncScroll(enable);
      }

      if (noteHandler != null)
      {
        noteHandler.setSyncScroll(enable);
      }
    }
    catch (java.lang.Exception e)
    {
    }

  }

  public final void setScaleAndFit(double dblZoom)
  {
    try
    {

      // Batch mode zooms without starting fingerprints.
      engine.zoomTo(dblZoom,false);
      if (!AppUtil.isBatchMode())
      {
        startFingerprints();

      }

    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final double getPrecisionZoom()
  {
      if (engine != null)
      {
       return engine.getPrecisionZoom();
      }
      else
      {
       return 0;
      }

  }

  public final int getPageWidth()
  {
      return engine.getPageWidth();

  }

  public final double getPageHeight2()
  {
      return engine.getPageHeight();

  }

  public final int getPageDpi()
  {
      return engine.getPageDpi();

  }

  public final double getPageRatio()
  {
      return engine.getPageRatio();

  }

  public final void setSmoothEdges(boolean blnState)
  {
    try
    {
      engine.setSmoothEdges(blnState);

    }
    catch (java.lang.Exception e)
    {

    }
  }

  public final boolean isPrintable()
  {
      return engine.isPrintable();

  }

  public final void setDrawOutline(boolean blnState)
  {
    try
    {
      engine.setDrawOutline(blnState);
    }
    catch (java.lang.Exception e)
    {

    }

  }

  public final boolean isDrawingOutline()
  {
      return engine.isDrawingOutline();

  }

  public final void setShadow(boolean blnState)
  {
    try
    {
      engine.setShadow(blnState);

    }
    catch (java.lang.Exception e)
    {

    }
  }

  public final boolean isCached()
  {
      return engine.isCached();

  }

  public final void setPaging(boolean blnPagePanes, boolean blnDraft)
  {
    try
    {
      // Both receive false as the second argument, and the caller's blnDraft decides only the
      // event below.
      noteHandler.setPaging(blnPagePanes,false);
      engine.setPaging(blnPagePanes,false);

      scheduleRefresh();
    }
    catch (java.lang.Exception e)
    {
    }

    if (blnDraft)
    {
      if (engine.hasPageListeners())
      {
        // The event carries the requested paging value.
        PageEvent pe = new PageEvent(this,49,7,blnPagePanes);
        engine.firePageEvent(pe);
      }
    }
  }

  public final boolean isPanning()
  {
    // Modes 5 and 6 answer from noteHandler and all other modes from the engine. Whichever one is
    // consulted must be non-null.
    if ((viewMode != 5) && (viewMode != 6))
    {
     return engine.isPanning();
    }
    else
    {
     return noteHandler.isPanning();
    }

  }

  public boolean isSelected()
  {
    // Reports the cancelled2 flag, which hasContent also treats as content.
    return cancelled2;
  }

  public boolean hasContent()
  {
    // When cancelled2 is set, the panel always counts as having content. Otherwise content means
    // extraArgs2 has a non-null first element. A null or empty array returns false.
    if (cancelled2)
    {
      return true;
    }
    else
    {
      if ((extraArgs2 != null) && (extraArgs2.length > 0) && (extraArgs2[0] != null))
      {
       return true;
      }
      else
      {

       return false;
      }
    }

  }

  public boolean isTiled()
  {
    if (engine != null)
    {
      return engine.isTiled();
    }
    else
    {
      return false;
    }

  }

  public final boolean isTileMode()
  {
    if (engine != null)
    {
      return engine.isTileMode();
    }
    else
    {
      return false;
    }

  }

  public final void setTileAt(boolean blnPlot, int intTile, boolean blnCancel)
  {
    if (engine != null)
    {
      engine.setTileAt(blnPlot,intTile,blnCancel);
    }

  }

  public final void setTileMode(boolean sel, int mode)
  {
    if (engine != null)
    {
      engine.setTileMode(sel,mode);
    }

  }

  public final int getTileCount()
  {
    try
    {
      return engine.getTileCount();

    }
    catch (java.lang.Exception e)
    {
      return 0;
    }

  }

  public final void setFlipAxis(boolean sel)
  {
    try
    {
       if (engine != null)
       {
        engine.setFlipAxis(sel);
       }
    }
    catch (java.lang.Exception e)
    {

    }

  }

}
