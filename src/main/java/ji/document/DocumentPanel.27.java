package ji.document;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import ji.adjustment.AdjustmentDialog;
import app.annotate.AnnotationSet;
import app.annotate.AnnotationDialog;
import app.annotate.AnnotationBurner;
import ji.awt.NamedThread;
import app.graphic.DocumentListener;
import ji.res.Resources;
import ji.res.Messages;
import ji.util.CacheBuffer;
import ji.util.AppUtil;
import ji.v1base.MenuButton;
import ji.v1base.jiPanel;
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
    ActionListener, CommandListener, ProgressListener, BorderListener,
    ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener,
    PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener
{
  public static boolean verbose = false;
  
  private boolean editAllowed = true;
  protected DocumentViewer engine = null;
  private boolean toolbarVisible = true;
  private boolean statusBarVisible = true;
  private boolean menuVisible = true;
  private boolean scrollBarsVisible = true;
  private boolean borderVisible = true;
  private boolean keysEnabled = true;
  private boolean mouseEnabled = true;
  private long lastActionTime = 0L;
  private long lastPaintTime = 0L;
  private NamedThread overlay = null;
  private boolean busy = false;
  private boolean rotated = false;
  private boolean dualMode = false;
  private boolean fitToWidth = false;
  private CacheBuffer textBuffer = new CacheBuffer();
  private boolean canSave = false;
  private boolean annotationsVisible = true;
  private MenuButton toolbar = null;
  private boolean blockInput = false;
  private boolean antialias = false;
  private boolean fitToHeight = false;
  private String statusText = null;
  private boolean annotationsDirty = false;
  private int historyIndex = 0;
  private boolean canPaste = false;
  private static boolean showGridBox = false;
  private NamedThread openTask = null;
  private Thread openThread = null;
  private AnnotationDialog annotateLoader = null;
  protected AnnotationSet annotationLayer2 = null;
  private URL aboutUrl = null;
  private boolean allowAnnots = true;
  private boolean annotResizable = true;
  private boolean annotSnap = true;
  private String debugTag = null;
  private boolean burnDisabled = false;
  boolean found = false;
  private AdjustmentDialog adjustmentDialog = null;
  private Thread worker = null;
  private String[][] searchOptions = {{"casesensitive", "0, -, 1, 1, 1, 0, 1341, 1341, 1, 0", "0, 0"},
      {"wholeword", "0, -, 1, 1, 1, 0, 1342, 1342, 1, 0", "0, 0"}};

  // Works out which annotation actions are enabled from the document state
  // and applies that to each action in turn.
  private final void updateAnnotationActions(boolean mustUpdate)
  {
    try
    {
      updateAnnotationButtons();
      // Both early returns come after the buttons are refreshed, so action states and canSave keep
      // their previous values.
      if (!isEditAllowed())
        return;
      if (!fitToWidth)
        return;
      int i = 0;
      boolean flag1 = false;
      long ln = -1;
      if (engine != null)
      {
        if (isDocumentOpen() && !busy)
        {
          int ti = engine.getStatus();
          // Statuses 5 and 6 leave i at 0, so flag3 and flag4 both stay false and no annotation
          // action can be enabled.
          if (ti != 5 && ti != 6)
          {
            i = 1;
            if (AppUtil.isRestrictedMode())
            {
              // In restricted mode flag1 is the inverse of checkPrintable; smoothing is switched
              // on only when no selection is active.
              flag1 = !checkPrintable();
              if (flag1 && !engine.isSelectionActive())
                engine.setSmooth(true);
            }
            else
              flag1 = engine.isSelectionActive();
              
            engine.getLoadTime();
          }
        }
      }
      boolean f1 = canClose();
      // flag3 gates the annotation tools, while flag4 gates saving and needs no selection or
      // printability result.
      boolean flag3 = i != 0 && flag1 && isEditAllowed() && f1;
      boolean flag4 = i != 0 && isEditAllowed() && f1;
      if (isSameDocument())
        flag3 = false;
      // Unchanged content or the same document turns flag3 off even when every other condition
      // holds, which also disables the creation tools, restore, burn and save below.
      if (!engine.isChanged())
        flag3 = false;
      if (isViewableAndReady())
        setActionEnabled("annselect", flag3, mustUpdate);
      else
      {
        // When the view is not ready, the select action gets state 2 and is disabled, and pending
        // annotation changes are no longer marked dirty.
        setActionState("annselect", 2);
        setActionEnabled("annselect", false, mustUpdate);
        annotationsDirty = false;
      }
        
      boolean flag5 = flag3;
      // The annotator is only created once flag3 holds, and ensureAnnotator must run before
      // annotateLoader is read.
      if (flag5)
      {
        ensureAnnotator();
        flag5 = annotateLoader.isAccepting(this);
      }
      setActionEnabled("annhighlight", flag5, mustUpdate);
      
      setActionEnabled("annhyperlink", flag5, mustUpdate);
      setActionEnabled("annhighlightpoly", flag5, mustUpdate);
      setActionEnabled("annredact", flag5, mustUpdate);
      setActionEnabled("annredactpoly", flag5, mustUpdate);
      setActionEnabled("annpoly", flag5, mustUpdate);
      setActionEnabled("annpoly", flag5, mustUpdate);
      setActionEnabled("annpolyopen", flag5, mustUpdate);
      setActionEnabled("annrectangle", flag5, mustUpdate);
      setActionEnabled("annoval", flag5, mustUpdate);

      setActionEnabled("annnote", flag5, mustUpdate);
      if (AppUtil.hasStampLimits())
      {
        boolean stamps = true;
        setActionEnabled("anntext", flag5 && stamps, mustUpdate);
        setActionEnabled("anntext2", flag5 && stamps, mustUpdate);
        setActionEnabled("annstamp", flag5 && stamps, mustUpdate);
      }
      else
      {
        setActionEnabled("anntext", flag5, mustUpdate);
        setActionEnabled("anntext2", flag5, mustUpdate);
        setActionEnabled("annstamp", flag5, mustUpdate);
      }
      setActionEnabled("annangle", flag5, mustUpdate);
      setActionEnabled("annruler", flag5, mustUpdate);
      setActionEnabled("annsquare", flag5, mustUpdate);
      setActionEnabled("anncircle", flag5, mustUpdate);
      
      if (AppUtil.hasStampLimits())
      {
        boolean stamps = true;
        if (getPageIndex() != 0)
          stamps = false;
        if (getViewState() != 0)
          stamps = false;
        setActionEnabled("annline", flag5, mustUpdate);
        setActionEnabled("annarrow", flag5, mustUpdate);
        setActionEnabled("annfreehand", flag5, mustUpdate);
      }
      else
      {
        setActionEnabled("annline", flag5, mustUpdate);
        setActionEnabled("annarrow", flag5, mustUpdate);
        setActionEnabled("annfreehand", flag5, mustUpdate);
      }
      // Short-circuiting means refreshAnnotations is only called when a layer exists and flag3
      // holds.
      setActionEnabled("annrestore", !(annotationLayer2 == null || !flag3 || !refreshAnnotations()), mustUpdate);
      // The burner is built only with flag3, an about URL and burning allowed, and is released
      // once its answers are read.
      if (flag3 && aboutUrl != null && !burnDisabled)
      {
        AnnotationBurner burner = new AnnotationBurner(this, getCurrentAnnotationData());
        setActionEnabled("annburn", burner.canBurn(), mustUpdate);
        canSave = flag4 && refreshAnnotations() && burner.canSave();
        setActionEnabled("annsave", canSave && flag1, mustUpdate);
        burner.release();
      }
      else
        canSave = flag4 && refreshAnnotations();
      if (canSave && flag1 && isBusy7() && !isBusy())
        AppUtil.showMessage(Resources.getDefault(), AppUtil.wrapText(Messages.get(1286, debugTag), 80), this, 30, null, null, debugTag);
      // This runs after both branches, so annsave always ends up matching canSave && flag1.
      setActionEnabled("annsave", canSave && flag1, mustUpdate);
    }
    catch (Exception ti)
    {
      // Any exception stops the pass, so some actions may keep their earlier state.
      AppUtil.handleException(ti);
    }
  }

  /**
   * Returns the value from the last full pass of updateAnnotationActions, which may be stale after
   * an early return.
   */
  public final boolean canSave2()
  {
    return canSave;
  }
}
