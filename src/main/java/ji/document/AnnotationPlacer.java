/*
 * Drives the placement of annotations on a DocumentPanel by switching its drawing engine between
 * starting an annotation type and cancelling the current one. placeAnnotation compares the
 * engine's active type with the request, sets anchoring from flag bits and feature flags, then
 * hands off to startPlacement, which draws at once or on a NamedThread worker. drawAnnotation
 * records the last request so restartTask can replay it, and any placement that does not start
 * leaves the engine cancelled. After detach() the placement methods cannot run, since they all
 * dereference the document.
 */
package ji.document;

import java.awt.Color;
import java.awt.Point;

import app.annotate.Annotation;
import app.annotate.AnnotationStyle;
import ji.awt.NamedThread;
import ji.util.AppUtil;
import ji.util.FeatureFlags;

//##################################### AnnotationPlacer ######################################

public class AnnotationPlacer
{
  String label = null;
  String note = null;
  String tag  = null;

  /**
   * lookupPoint sets currentKey, and placeAnnotation copies it into previousKey, so equal keys
   * mean the same annotation is being requested again.
   */
  String currentKey = "";
  String previousKey = "";

  DocumentPanel document = null;
  String threadName = null;
  NamedThread worker = null;

  /**
   * Last settings accepted by drawAnnotation, replayed by restartTask; type stays -1 until a draw
   * starts, which makes restartTask do nothing.
   */
  int type = -1;
  Color fillColor   = null;
  Color strokeColor = null;
  Point position = null;

  AnnotationStyle annotation = null;

  // Follows the document's redo state (activate/deactivate).
  boolean active = true;

  public AnnotationPlacer( DocumentPanel panel, String name )
  {
    this.document   = panel;
    this.threadName = name;
  }

  public final void detach()
  {
    this.document = null;
  }

  /**
   * Returns -1 both when the engine is absent and when reading it throws, so callers cannot tell
   * those cases from "nothing active".
   */
  public final int getState()
  {
    int state = -1;

    try
    {
      if( document.engine != null )
        state = document.engine.getActiveType();
    }
    catch( Exception exc ) {}

    return state;
  }

  /**
   * Clears anchoring before cancelling, so the next placement starts unanchored unless
   * placeAnnotation anchors it again.
   */
  public final void stopDrawing()
  {
    try
    {
      if( document.engine != null )
      {
        document.engine.setAnchored(false);
        document.engine.cancelDrawing();
      }
    }
    catch( Exception exc ) {}
  }

  /**
   * A caller-supplied point wins; only a null point is resolved from the document's stamp location
   * for that label.
   */
  public final Point lookupPoint( String label, Point point )
  {
    this.currentKey = label;

    if( point == null )
      point = document.findStampLocation( label );

    return point;
  }

  /** Add an annotation of the specified type and color etc.
  */
  public final void addAnnotation( int type, Color colorAnn, Point point, int flags, String label, String note, String tag, AnnotationStyle ann )
  {
    placeAnnotation( type, colorAnn, point, true, flags, label, note, tag, ann );
  }

  /**
   * Works as a toggle: if the engine is idle (active type below zero) the requested type is
   * started, otherwise the current drawing is stopped.
   */
  public final void placeAnnotation( int type, Color colorAnn, Point point, boolean draw, int flags, String label, String note, String tag, AnnotationStyle ann )
  {
    // Determine what is being drawn now, versus what was prior...
    document.engine.refreshState();

    if( document.engine.getActiveType() > 0 )
    {
      boolean newAnnotation = true;

      // A repeat of the same key keeps the engine's current drawing and style; a new key cancels
      // it and applies the new style first.
      if( currentKey.equals(previousKey) )
        newAnnotation = false;

      if( newAnnotation )
      {
        stopDrawing();

        document.engine.refreshState();
        document.engine.setAnnotationStyle( ann );
      }
    }

    // Keep track of active annotation.

    previousKey = currentKey;

    //------------------------------------------

    if( document.engine.getActiveType() < 0 )
    {
      // With the engine idle, getState normally returns -1 too, so any non-negative type proceeds
      // to startPlacement.
      int activeType = getState();
      if( activeType != type )
      {
        boolean restartSameType = true;

        if( FeatureFlags.isSet(174) )
          restartSameType = (type != 15)? true: false;

        if( restartSameType )
        {
          if( FeatureFlags.isSet(173) )
          {
            boolean anchor = false;

            // With feature 173, flags are checked in order: 0x10 with the menu open anchors; else
            // bit 8 or 4 anchors only if feature 111 is set; else flags of 0 anchor. For example,
            // flags 0x10 with the menu closed falls through every branch and leaves anchoring off.
            if( (flags & 0x10) > 0
            && document.isMenuOpen() )
            {
              anchor = true;
            }
            else
            if( (flags & 8) > 0
            ||  (flags & 4) > 0 )
            {
              anchor = FeatureFlags.isSet(111);
            }
            else
            if( flags == 0 )
            {
              anchor = true;
            }

            document.engine.setAnchored( anchor );
          }
          else
          {
            if( (flags & 8) > 0
            ||  (flags & 4) > 0
            ||  document.isMenuOpen() )
            {
              if( FeatureFlags.isSet(111) )
              {
                document.engine.setAnchored( true );
              }
            }
          }
        }

        // Reached whether or not anchoring was changed; with feature 174 set, type 15 skips only
        // the anchoring step.
        startPlacement( type, null, colorAnn, point, draw, label, note, tag, ann );
      }
    }
    else
    {
      stopDrawing();
    }
  }

  public final void startPlacement( int type, Color groupColor, Color colorAnn,
			     Point point, boolean draw, String label,
			     String note, String tag, AnnotationStyle ann )
  {
    // Nothing happens when the panel reports the same document.
    boolean sameDocument = document.isSameDocument();

    if( !sameDocument )
    {
      // If draw is true, perform placement synchronously. Else
      // start the gui updates on another thread.

      if( draw )
      {
        drawAnnotation( type, groupColor, colorAnn, point, label, note, tag, ann );
      }
      else
      {
        // The previous worker is awaited so two tasks do not drive the engine at once, and the
        // worker field is replaced only afterwards.
        waitForWorker();

        worker = new NamedThread( threadName, new AnnotationTask(type, groupColor, colorAnn, point, label, note, tag, ann) );
        worker.start();
      }
    }
  }

  /** Picks a tool: the same as placeAnnotation (15 is the select tool). */
  public final void selectTool( int type, Color colorAnn, Point point, boolean draw, int flags, String label, String note, String tag, AnnotationStyle ann )
  {
    placeAnnotation( type, colorAnn, point, draw, flags, label, note, tag, ann );
  }

  public final void cancelPlacement()
  {
    stopDrawing();
  }

  public final void activate()
  {
    active = true;
  }

  public final void deactivate()
  {
    active = false;
  }

  public final boolean isActive()
  {
    return active;
  }

  // Wrapper to restart a type of annotation
  public final void restartTask()
  {
    // Replays the stored request on a worker thread; exceptions are swallowed, so a failed restart
    // leaves no sign.
    try {
      if (type >= 0) {
        waitForWorker();
        document.engine.setAnnotationStyle(annotation);
        worker = new NamedThread(threadName,
                                 new AnnotationTask(type, fillColor, strokeColor, position, label, note, tag, annotation));
        worker.start();
      }
    }
    catch( Exception exc ) {}
  }

  public final void waitForWorker()
  {
    try
    {
      if( worker != null )
      {
        // The loop allows at most 30 * 100 = 3000 pauses, then returns even if the worker is still
        // alive.
        int timeLimit = 30;
        int tics = timeLimit * 100;
        while( tics > 0 && worker.isAlive() )
        {
          AppUtil.pause( 10, 5, threadName );
          tics--;
        }
      }
    }
    catch( Exception exc ) {}
  }

  /**
   * Draw the selected annotation type using the given colors and text.
   */

  private final void drawAnnotation( int type, Color groupColor, Color colorAnn,
                               Point point, String text, String subject, String tag, AnnotationStyle ann )
  {
    // Stays false unless the engine starts an annotation, so every early exit below ends in
    // stopDrawing.
    boolean busy = false;

    if (document.engine != null
    && !document.isSameDocument()
    && document.isReady() )
    {
      if( document.engine.canDraw() )
      {
        //---------------------------------------------------------
        // Remember the settings so that the placement can be restarted.

        this.type        = type;
        // The colors are stored before per-type preferences are applied, so a restart looks up the
        // preferences afresh.
        this.fillColor   = groupColor;
        this.strokeColor = colorAnn;
        this.position    = point;
        this.label       = text;
        this.note        = subject;
        this.tag         = tag;

        if(ann != null)
          this.annotation  = ann.copy();

        //---------------------------------------------------------

        document.setPending(false);

        // Per-type color preferences override the given colors.

        if( document.adCanvas1 != null )
        {
          // Preference tables are keyed by the lower-cased type name, and a missing entry keeps
          // the passed-in color.
          String aname = (Annotation.getTypeName( type )).toLowerCase();

          Color groupPref = (Color)document.adCanvas1.get( aname );
          if( groupPref != null )
            groupColor = groupPref;
        }

        if( document.adCanvas2 != null )
        {
          String aname = (Annotation.getTypeName( type )).toLowerCase();

          Color colorPref = (Color)document.adCanvas2.get( aname );
          if( colorPref != null )
            colorAnn = colorPref;
        }

        // Type 9 is handled through the page command and the main menu instead of the engine, so
        // busy stays false and the engine is cancelled afterwards.
        if( type == 9 )
        {
          document.handlePageCommand( "annstamp", 2 );
          document.showMainMenu( point );
        }
        else
        {
          document.loadFontSettings();

          // An undo state is saved only for renderable documents that have no second annotation
          // layer.
          if( document.isRenderable() )
          {
            if( document.annotationLayer2 == null )
              document.saveUndoState();
          }

          busy = document.engine.startAnnotation( type, groupColor, colorAnn, null, document.colorMode, document.colorDepth, 0, text, subject, tag, ann );
        }
      }
    }

    if( !busy )
      stopDrawing();
  }

  //#################################### AnnotationTask ##########################################

  class AnnotationTask implements Runnable
  {
    /**
     * Holds one placement request so drawAnnotation can run on the worker thread with the
     * arguments captured at start time.
     */
    int type = -1;
    Color groupColor = null;
    Color colorAnn = null;
    Point point = null;
    String text = null;
    String subject = null;
    String tag = null;
    AnnotationStyle annotation = null;

    public AnnotationTask( int type, Color groupColor, Color colorAnn, Point point, String text, String subject, String tag, AnnotationStyle ann )
    {
      this.type     = type;
      this.groupColor = groupColor;
      this.colorAnn = colorAnn;
      this.point    = point;
      this.text     = text;
      this.subject  = subject;
      this.tag = tag;
      this.annotation = ann;
    }

    public void run()
    {
      try
      {
        drawAnnotation( type, groupColor, colorAnn, point, text, subject, tag, annotation );
      }
      catch( Exception exc ) {}

      finally
      {
        // Cleared even when drawing throws, so waitForWorker() does not wait on a finished task.
        // Only this task's own reference is cleared, so a newer worker stays tracked.
        if( worker == Thread.currentThread() )
          worker = null;
      }
    }
  }
}
