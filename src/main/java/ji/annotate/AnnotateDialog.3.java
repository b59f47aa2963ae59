package ji.annotate;

import java.awt.Button;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.net.URL;
import ji.awt.NamedThread;
import ji.awt.Rect;
import ji.awt.ToolButton;
import ji.document.DocumentPanel;
import app.graphic.ColorSelectionListener;
import app.graphic.InputDialog;
import app.graphic.TextEditListener;
import app.image.DecodeParams;
import app.image.Image2;
import ji.io.Log;
import ji.res.ResourceTable;
import ji.res.Resources;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.jiPanel;
import ji.v1event.AppEvent;
import ji.v1event.CanvasEvent;
import ji.v1event.DocumentCommand;
import ji.v1event.EventFlag;
import ji.v1event.ProgressListener;

/**
 * Dialog-side state and background tasks for annotation editing, sending and repainting. The inner
 * classes reach back into this instance through static helper calls that take AnnotateDialog.this.
 */
public class AnnotateDialog
{
  /**
   * Static, so every AnnotationWorker of every dialog instance serialises on this one monitor, not
   * just the workers of one dialog.
   */
  private static Object lock = new Object();
  private AnnotationContext host;
  private boolean dirty2 = false;
  private boolean editable = false;
  private String title2 = null;
  private double zoom;
  private int pageWidth;
  private int pageHeight;
  private Rect bounds;
  private Rect bounds2;
  private Rect clipBounds;
  private int mode;
  private boolean creating = false;
  private boolean dirty5;
  private boolean busy2 = false;
  static int instanceCount = 0;
  private ToolButton annotationTheme = null;
  private DecodeParams context2 = null;
  private int activeHandle = -1;
  private long lastTime = -1L;
  private Image2 canvas = null;
  private DocumentPanel document = null;
  private int arrowLength = 40;
  private int labelY = 40;
  private int defaultHeight = 60;
  private int cachedY = 0;
  private static int sleepInterval = 100;
  private static int count = 0;
  private int itemCount = 0;
  private int selectedIndex = -1;
  private int caretPos = -1;
  private int scrollPos = 0;
  private long extraX = 0L;
  private int offsetX2 = 0;
  private AnnotationEncoder encoder = null;
  private String statusText = null;
  private jiPanel panel = null;
  private ActionListener actionListener = null;
  private AnnotationChoiceListener itemListener = null;
  private Button cancelButton = null;
  private CheckboxGroup group = null;
  private Button actionButton = null;
  private Label statusLabel = null;
  private int fontSize = 0;
  private int lastRow = 0;
  private AnnotationMarker addTool = null;
  private AnnotationMarker deleteTool = null;
  private boolean dirty3 = false;
  boolean focused = false;
  AnnotationWorker refreshTask = null;

  //
  // Delayed notifier messages.  Used for timed notifications.
  //
  class DelayedNotifier implements Runnable
  {
    ProgressListener target = null;
    int delay = 2000;

    public DelayedNotifier(ProgressListener target, int delay)
    {
      this.target = target;
      this.delay = delay;
    }

    /**
     * Sleeps first, then sends commands 10 and 16 in that order and clears the status. Any
     * exception silently ends the task.
     */
    public final void run()
    {
      try
      {
        AppUtil.sleep(this.delay, 41, logTag(AnnotateDialog.this));
        target.handleEvent(new DocumentCommand(this, 10, ""));
        target.handleEvent(new DocumentCommand(this, 16, ""));
        Environment.setStatus(null);
        return;
      } catch (Exception e)
      {
        return;
      } finally
      {
        // The target is dropped so the finished runnable keeps no listener alive.
        this.target = null;
      }
    }

  }

  //
  // Threads
  //
  class AnnotationSendTask implements Runnable
  {
    DocumentPanel document = null;
    URL url = null;
    ProgressListener target = null;
    String title = null;
    String sendKey = null;
    DocumentPanel reference = null;
    String prefix = null;
    String message = null;
    boolean flag = true;
    boolean[] flagsA = null;
    boolean[] flagsB = null;
    boolean succeeded = true;

    public AnnotationSendTask(URL url, String sendKey, String title, DocumentPanel document, ProgressListener target, DocumentPanel reference, String prefix, String message, boolean flag, boolean[] flagsA, boolean[] flagsB)
    {
      this.document = document;
      this.url = url;
      this.sendKey = sendKey;
      this.target = target;
      this.title = title;
      this.reference = reference;
      this.prefix = prefix;
      this.message = message;
      this.flag = flag;
      this.flagsA = flagsA;
      this.flagsB = flagsB;
    }

    public boolean getSucceeded()
    {
      return this.succeeded;
    }

    public void run()
    {
      Environment.enterThread(logTag(AnnotateDialog.this));
      try
      {
        this.document.setInteractive(true);
        setCurrentText(AnnotateDialog.this, "");
        boolean retry = true;
        AnnotationSet set = null;
        boolean hadErrors = false;
        // Outer loop: one pass drains every pending set. It runs again only when the user accepts
        // the retry prompt, which re-queues the failed set.
        while (retry)
        {
          if (AppUtil.isDebug())
            Log.debug(logTag(AnnotateDialog.this), "sendThread 1");
          retry = false;
          long start = System.currentTimeMillis();
          setSending(AnnotateDialog.this, false);
          try
          {
            if (getPendingSets(AnnotateDialog.this) != null)
            {
              if (getPendingSets(AnnotateDialog.this).size() > 0)
              {
                while (getPendingSets(AnnotateDialog.this).size() > 0)
                {
                  set = (AnnotationSet)getPendingSets(AnnotateDialog.this).get(0);
                  AnnotationSet backup = null;
                  if (set != null)
                    backup = set.copy(this.reference);
                  getPendingSets(AnnotateDialog.this).remove(0);
                  // A single attempt. The loop body drops attempts to 0, so sendAnnotations is
                  // called at most once per set per pass.
                  int attempts = 1;
                  boolean errorsBefore = hasErrors(AnnotateDialog.this);
                  boolean sent = false;
                  setSending(AnnotateDialog.this, false);
                  // A blank send key selects the sendAnnotations overload without key, message and
                  // page-navigation arguments.
                  if (AppUtil.isBlank(this.sendKey))
                  {
                    while ((attempts > 0) && (!(sent = sendAnnotations(AnnotateDialog.this, set, this.url, this.title, this.document, this.reference, this.target, this.prefix, this.flagsA, this.flagsB))))
                    {
                      attempts--;
                      if (!hasErrors(AnnotateDialog.this))
                      {
                        setSending(AnnotateDialog.this, false);
                        if (AppUtil.isDebug())
                          Log.debug(logTag(AnnotateDialog.this), "Retrying...");
                      }
                    }
                  }
                  else
                  {
                    while ((attempts > 0) && (!(sent = sendAnnotations(AnnotateDialog.this, set, this.url, this.sendKey, this.title, this.document, this.target, this.prefix, this.document.canNavigatePages(), this.message, this.flag, this.flagsA, this.flagsB))))
                    {
                      attempts--;
                      if (!hasErrors(AnnotateDialog.this))
                      {
                        setSending(AnnotateDialog.this, false);
                        if (AppUtil.isDebug())
                          Log.debug(logTag(AnnotateDialog.this), "Retrying...");
                      }
                    }
                  }
                  // Each set's send leaves the error flag as it was before that set. Only
                  // exceptions thrown out of the loop, which reach the catch below, change it for
                  // the finally block.
                  setErrors(AnnotateDialog.this, errorsBefore);
                  this.succeeded = sent;
                  // Put the set back as it was before the failed send.
                  if ((!this.succeeded) && (backup != null) && (set != null))
                  {
                    set.clear();
                    set.restore(backup);
                  }
                }
              }
              else if (AppUtil.isDebug())
                Log.debug(logTag(AnnotateDialog.this), "Annotations not sent (empty)");
            }
          }
          catch (Exception e)
          {
            // Any exception here abandons all remaining pending sets for this pass. The error text
            // is kept for the prompts in finally.
            setSending(AnnotateDialog.this, true);
            setErrorText(AnnotateDialog.this, e.toString());
            if (AppUtil.isDebug())
              Log.debug(logTag(AnnotateDialog.this), "Annotation send failed...");
            e.printStackTrace();
            try
            {
              AppUtil.showTimedMessage(localize(AnnotateDialog.this, 479), localize(AnnotateDialog.this, 486) + "\n" + e.toString(), this.document, 60, null, null, logTag(AnnotateDialog.this));
            }
            catch (Exception ignored)
            {
            }
          }
          finally
          {
            boolean nullPointer = false;
            try
            {
              if (hasErrors(AnnotateDialog.this))
                hadErrors = true;
              if ((AppUtil.isDebug()) || (hasErrors(AnnotateDialog.this)))
              {
                if (hasErrors(AnnotateDialog.this))
                {
                  Log.debug(logTag(AnnotateDialog.this), "Send complete with errors (" + (System.currentTimeMillis() - start) + " milliseconds)");
                  if (!AppUtil.isQuietMode())
                  {
                    // Error text that mentions a null pointer gets its own message and is never
                    // offered for retry.
                    if ((getErrorText(AnnotateDialog.this) != null) && (getErrorText(AnnotateDialog.this).toLowerCase().indexOf("nullpointer") >= 0))
                      nullPointer = true;
                    if (!nullPointer)
                    {
                      try
                      {
                        // Other popups are suppressed while the retry or failure message is up,
                        // and are re-enabled in finally even if showing it throws.
                        AppUtil.setPopupsEnabled(false);
                        // The retry prompt exists only when feature 98 is enabled. Otherwise the
                        // failure is just reported and the loop ends.
                        if (FeatureFlags.isEnabled(98))
                        {
                          if (AppUtil.isDebug())
                            Log.debug(logTag(AnnotateDialog.this), "sendThread qr1");
                          if (AppUtil.showRetryQuestion(localize(AnnotateDialog.this, 479), localize(AnnotateDialog.this, 486) + "\n(" + getErrorText(AnnotateDialog.this) + ")\n" + localize(AnnotateDialog.this, 489), this.document, this.target, logTag(AnnotateDialog.this)))
                          {
                            retry = true;
                            // The last set handled goes back onto the pending list, so the next
                            // outer pass sends it again.
                            getPendingSets(AnnotateDialog.this).add(set);
                            setCurrentText(AnnotateDialog.this, null);
                          }
                        }
                        else
                        {
                          if (AppUtil.isDebug())
                            Log.debug(logTag(AnnotateDialog.this), "sendThread f1");
                          retry = false;
                          if (DocumentPanel.verbose)
                            AppUtil.showMessage(localize(AnnotateDialog.this, 479), localize(AnnotateDialog.this, 486) + "\n" + "\n(" + getErrorText(AnnotateDialog.this) + ")", this.document, null, null, logTag(AnnotateDialog.this), false);
                          else
                            AppUtil.showListenerMessage(localize(AnnotateDialog.this, 479), localize(AnnotateDialog.this, 486) + "\n" + "\n(" + getErrorText(AnnotateDialog.this) + ")", (ProgressListener)null, logTag(AnnotateDialog.this));
                        }
                      }
                      catch (Exception ignored)
                      {
                      }
                      finally
                      {
                        AppUtil.setPopupsEnabled(true);
                      }
                    }
                    else
                    {
                      retry = false;
                      nullPointer = true;
                    }
                  }
                  else
                  {
                    // In quiet mode errors are never prompted and never retried.
                    retry = false;
                  }
                }
                else
                {
                  Log.debug(logTag(AnnotateDialog.this), "Send complete (" + (System.currentTimeMillis() - start) + " milliseconds)");
                }
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            if (nullPointer)
            {
              if (AppUtil.isDebug())
                Log.debug(logTag(AnnotateDialog.this), "sendThread fs");
              AppUtil.showMessage(localize(AnnotateDialog.this, 479), localize(AnnotateDialog.this, 528) + "\n" + localize(AnnotateDialog.this, 529), this.document, null, null, logTag(AnnotateDialog.this), false);
            }
            if ((!AppUtil.isQuietMode()) && (!nullPointer))
            {
              try
              {
                // Event 23 is fired on the reference panel only when errors remain, and never in
                // quiet mode or after a null pointer failure.
                if (hasErrors(AnnotateDialog.this))
                  this.reference.fireEvent(new EventFlag(this.document, 23, this.reference.getCurrentState()));
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
            if (!retry)
            {
              // On the final pass, a success message appears only if an earlier pass failed and
              // this one did not. The delayed notifier is started either in that case or when
              // there is no canvas.
              if ((!AppUtil.isQuietMode()) && (!nullPointer) && ((hadErrors && !hasErrors(AnnotateDialog.this)) || (getCanvas(AnnotateDialog.this) == null)))
              {
                if (AppUtil.isDebug())
                  Log.debug(logTag(AnnotateDialog.this), "sendThread rc");
                if ((hadErrors) && (!hasErrors(AnnotateDialog.this)))
                  AppUtil.showMessage(localize(AnnotateDialog.this, 479), localize(AnnotateDialog.this, 480), this.document, null, null, logTag(AnnotateDialog.this), false);
                new NamedThread(logTag(AnnotateDialog.this), new DelayedNotifier(this.target, 300)).start();
              }
              // These references are dropped only when no retry follows, because a retry pass
              // still needs them.
              this.url = null;
              this.title = null;
              this.reference = null;
            }
          }
        }
      }
      finally
      {
        try
        {
          Environment.setStatus(null);
          // Runs however the loop ended, including by an exception, so listeners always receive
          // command 16 and the status line is cleared.
          if (this.target != null)
            this.target.handleEvent(new DocumentCommand(this, 16, ""));
        }
        catch (Exception ignored)
        {
        }
        try
        {
          this.target = null;
          // The document is made non-interactive here, matching the setInteractive(true) at the
          // start of run. document is then nulled in the inner finally even if this call throws.
          this.document.setInteractive(false);
        }
        finally
        {
          this.document = null;
          if (AppUtil.isDebug())
            Log.debug(logTag(AnnotateDialog.this), "Send thread finishing");
          setCurrentText(AnnotateDialog.this, null);
        }
      }
    }
  }

  //
  // Helpers - refresh
  //
  class RefreshTask implements Runnable
  {

    RefreshTask()
    {
    }

    public void run()
    {
      if (getCanvas(AnnotateDialog.this) != null)
        getCanvas(AnnotateDialog.this).postEvent(new CanvasEvent(getCanvas(AnnotateDialog.this), 2));
    }
  }

  //
  // Annotation text listener.
  // Used to commit text after it's modified.
  //
  class AnnotationTextListener
    implements TextEditListener
  {
    long id = -1L;
    boolean editable = true;
    String text = null;
    boolean multiline = false;
    ColorSelectionListener annotation = null;
    InputDialog field = null;

    public AnnotationTextListener(ColorSelectionListener annotation, long id, boolean editable, String text, boolean multiline)
    {
      this.annotation = annotation;
      this.id = id;
      this.editable = editable;
      this.text = text;
      this.multiline = multiline;
    }

    public void setField(InputDialog field)
    {
      this.field = field;
    }

    public final void focus()
    {
      if (this.field != null)
        this.field.requestFocus();
    }

    public final ColorSelectionListener getAnnotation()
    {
      return this.annotation;
    }

    public final long getId()
    {
      return this.id;
    }

    /**
     * Commits or cancels a text edit on the annotation found by id on the canvas. Nothing but
     * release happens if no annotation has that id.
     */
    public void commitText(InputDialog input, String value, boolean cancelled)
    {
      boolean reopen = false;
      Annotation annotation = null;
      try
      {
        boolean changed = false;
        boolean finish = true;
        annotation = getCanvas(AnnotateDialog.this).getAnnotations().get(String.valueOf(this.id));
        if (annotation != null)
        {
          // Cancelling only restores the saved rectangle when the edit is not direct text. A
          // cancelled direct-text edit takes the commit path.
          if ((cancelled) && (!isDirectText(AnnotateDialog.this)))
          {
            if ((cancelled) && (getPendingRect(AnnotateDialog.this) != null))
            {
              annotation.applyEdit(getCanvas(AnnotateDialog.this), getPendingRect(AnnotateDialog.this));
              setPendingRect(AnnotateDialog.this, null);
            }
          }
          else
          {
            // Text longer than the allowed maximum is reported and the edit stays open.
            if ((AppUtil.getMaxTextLength() > 0) && (value.length() > AppUtil.getMaxTextLength()))
            {
              String message = AppUtil.replace(localize(AnnotateDialog.this, 1090), "<#>", "" + AppUtil.getMaxTextLength());
              AppUtil.showCanvasMessage(Resources.getAppTitle(), message, getCanvas(AnnotateDialog.this), logTag(AnnotateDialog.this));
              finish = false;
              setCurrentText(AnnotateDialog.this, input.getValue());
              // The original text is saved for a later cancel only when no rectangle is already
              // pending.
              if (getPendingRect(AnnotateDialog.this) == null)
                setPendingText(AnnotateDialog.this, this.text);
            }
            changed = setText2(annotation, value, this.text, this.multiline);
          }
          if (finish)
          {
            setPendingRect(AnnotateDialog.this, null);
            getCanvas(AnnotateDialog.this).endEdit(annotation, changed, this.editable);
          }
          else
          {
            reopen = true;
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        // release runs before any reopen, so this listener and its annotation are out of the
        // tracking lists before beginEdit can register new ones.
        release();
      }
      if (reopen)
        getCanvas(AnnotateDialog.this).beginEdit(annotation, this.editable, this.multiline);
      input = null;
    }

    /**
     * Removes only the first matching entry from each list. Errors are swallowed so the second
     * removal still runs after the first fails.
     */
    public final void release()
    {
      try
      {
        if (getListeners(AnnotateDialog.this) != null)
          for (int i = 0; i < getListeners(AnnotateDialog.this).size(); i++)
            if (((AnnotationTextListener)getListeners(AnnotateDialog.this).get(i)).equals(this))
            {
              getListeners(AnnotateDialog.this).remove(i);
              break;
            }
      }
      catch (Exception ignored)
      {
      }
      try
      {
        if (getItemMap(AnnotateDialog.this) != null)
          for (int j = 0; j < getItemMap(AnnotateDialog.this).size(); j++)
            if (((ColorSelectionListener)getItemMap(AnnotateDialog.this).get(j)).equals(this.annotation))
            {
              getItemMap(AnnotateDialog.this).remove(j);
              break;
            }
      }
      catch (Exception ignored)
      {
      }
      this.annotation = null;
      this.field = null;
    }

    public void onFocusGained(InputDialog input, FocusEvent event)
    {
      AnnotateDialog.this.focused = true;
    }

    public void onFocusLost(InputDialog input, FocusEvent event)
    {
      AnnotateDialog.this.focused = false;
    }
  }

  //
  // Background paint.
  //
  class PaintTask implements Runnable
  {
    Graphics graphics;
    Component component;
    ProgressListener listener;
    Image2 canvas = null;

    public PaintTask(Graphics graphics, Component component, Image2 canvas, ProgressListener listener)
    {
      this.graphics = graphics;
      this.component = component;
      this.canvas = canvas;
      this.listener = listener;
    }

    /**
     * With a canvas, painting goes to its offscreen buffer. Otherwise it goes to the given
     * graphics.
     */
    public void run()
    {
      try
      {
        if (this.canvas != null)
          paintCanvas(AnnotateDialog.this, this.canvas.getOffscreenGraphics(), this.canvas, this.listener);
        else
          paintCanvas(AnnotateDialog.this, this.graphics, this.canvas, this.listener);
      }
      catch (Exception e)
      {
        return;
      }
      finally
      {
        this.graphics = null;
        this.component = null;
        this.canvas = null;
        this.listener = null;
        // The painting flag and pending paint are cleared even when painting throws, so later
        // paints are not blocked.
        setPainting(AnnotateDialog.this, false);
        setPendingPaint(AnnotateDialog.this, null);
      }
    }
  }

  //
  // Worker thread.
  //
  class AnnotationWorker implements Runnable
  {
    Graphics graphics = null;
    Rect bounds = null;
    Component component = null;
    ProgressListener listener = null;
    Annotation request = null;
    long since = 0L;
    Image2 document = null;

    public AnnotationWorker(Graphics graphics, Rect bounds, Component component, Image2 document, ProgressListener listener, Annotation request)
    {
      this.graphics = graphics;
      this.component = component;
      this.document = document;
      this.listener = listener;
      this.request = request;
      this.bounds = bounds;
    }

    public void update(Annotation request, Rect bounds)
    {
      this.request = request;
      this.bounds = bounds;
    }

    public void run()
    {
      // Holding the shared lock for the whole run means at most one worker is repainting at a time
      // across all dialogs.
      synchronized (getLock(AnnotateDialog.this))
      {
        try
        {
          setRunning(AnnotateDialog.this, true);
          // The running flag is cleared at the start of each pass. The loop only repeats if
          // something sets it again while the pass is waiting or painting, so a request that
          // arrives mid-pass gets one more pass instead of a second worker.
          while (isRunning(AnnotateDialog.this))
          {
            setRunning(AnnotateDialog.this, false);
            // An annotation counts as settled 250 ms after its last update or move, polled every
            // 100 ms. Example: updated at t=1000, polled at 1200, not settled, so sleep. Polled at
            // 1300, 300 >= 250, so ready once the document has no pending work.
            int settleTime = 250;
            boolean ready = false;
            // Wait until the annotation has settled before repainting.
            if ((AppUtil.quickRefresh && this.request.hitTest(getClickX(AnnotateDialog.this))) || (!this.request.hitTest(getClickY(AnnotateDialog.this), isPointerDown(AnnotateDialog.this))))
            {
              if ((this.request.getUpdateTime() > 0) && (this.request.isPendingUpdate()))
              {
                while (true)
                {
                  if ((this.request.getUpdateTime() <= 0) || (!this.request.isPendingUpdate()))
                    break;
                  if (System.currentTimeMillis() - this.request.getUpdateTime() >= settleTime)
                  {
                    if (this.document.getPendingCount() == 0)
                    {
                      ready = true;
                      break;
                    }
                    AppUtil.sleep(100, 4000, logTag(AnnotateDialog.this));
                  }
                  else
                  {
                    AppUtil.sleep(100, 4000, logTag(AnnotateDialog.this));
                  }
                }
              }
              else if ((this.request.getUpdateTime() <= 0) && (this.request.isPendingUpdate()))
              {
                while (this.request.isPendingUpdate())
                {
                  if (this.document.getPendingCount() == 0)
                  {
                    ready = true;
                    break;
                  }
                  AppUtil.sleep(100, 4000, logTag(AnnotateDialog.this));
                }
              }
            }
            else if ((this.request.getMoveTime() > 0) && (this.request.isPendingUpdate()))
            {
              while (true)
              {
                if ((this.request.getMoveTime() <= 0) || (!this.request.isPendingUpdate()))
                  break;
                // The move-time path marks ready on elapsed time alone and does not consult the
                // document's pending count.
                if (System.currentTimeMillis() - this.request.getMoveTime() >= settleTime)
                {
                  ready = true;
                  break;
                }
                AppUtil.sleep(100, 4000, logTag(AnnotateDialog.this));
              }
            }
            else if ((this.request.getMoveTime() <= 0) && (this.request.isPendingUpdate()))
            {
              while (this.request.isPendingUpdate())
              {
                if (this.document.getPendingCount() == 0)
                {
                  ready = true;
                  break;
                }
                AppUtil.sleep(100, 4000, logTag(AnnotateDialog.this));
              }
            }
            // The request is rechecked because the update may have been cleared while this thread
            // slept.
            if ((ready) && (this.request.isPendingUpdate()))
            {
              setPendingRect(AnnotateDialog.this, this.bounds);
              this.request.clearUpdate();
              this.request.clearMove();
              if (this.document != null)
              {
                // Offscreen painting waits for any render or paint already in progress, so the two
                // never draw into the same buffer together.
                while ((isBusyRendering(AnnotateDialog.this)) || (isBusyPaint(AnnotateDialog.this)))
                  AppUtil.sleep(100, 4001, logTag(AnnotateDialog.this));
                paintCanvas(AnnotateDialog.this, this.document.getOffscreenGraphics(), this.document, this.listener);
                continue;
              }
              paintCanvas(AnnotateDialog.this, this.graphics, this.document, this.listener);
            }
          }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
          // Clearing refreshTask lets a new worker be created for the next request, including when
          // this one ended through an exception.
          AnnotateDialog.this.refreshTask = null;
          this.request = null;
          this.bounds = null;
          this.component = null;
          this.document = null;
          this.listener = null;
          this.graphics = null;
        }
      }
    }

  }

  //
  // Requests
  //
  class RequestTask implements Runnable
  {
    int x = 0;
    int y = 0;
    boolean forward = true;

    public RequestTask(int x, int y, boolean forward)
    {
      this.x = x;
      this.y = y;
      this.forward = forward;
    }

    public final void run()
    {
      try
      {
        // Waits the click delay before acting. The request is then made only if requests are still
        // allowed and an index is selected at that time.
        AppUtil.sleep(Environment.clickDelay, 37, logTag(AnnotateDialog.this));
        if ((isRequestAllowed(AnnotateDialog.this)) && (getRequestIndex(AnnotateDialog.this) >= 0))
        {
          setRequestPending(AnnotateDialog.this, true);
          setRequestTime(AnnotateDialog.this, System.currentTimeMillis());
          setRequest(AnnotateDialog.this, new AppEvent(getCanvas(AnnotateDialog.this), 1, this.x, this.y, getCanvas(AnnotateDialog.this).getViewState(), this.forward));
        }
      }
      catch (Exception e)
      {
        return;
      }
      finally
      {
        // Cleared whatever the outcome, so the next click can schedule a new task.
        setRequestTask(AnnotateDialog.this, null);
      }
    }
  }

  //
  // Edit tasks
  //
  class EditTask  implements Runnable
  {

    EditTask()
    {
    }

    public void run()
    {
      try
      {
        // Starts a non-editable edit of the current selection. A missing canvas or selection makes
        // this do nothing.
        getCanvas(AnnotateDialog.this).beginEdit(getCanvas(AnnotateDialog.this).getSelection(), false, AppUtil.editMultiline);
        return;
      }
      catch (Exception ignored)
      {
      }
    }
  }

  //
  // Helpers - Marker management
  //
  class AnnotationMarker
  {
    int width = 0;
    int height = 0;
    String name = null;
    String tooltip = null;
    Rect bounds = new Rect(0L, 0L, 0L, 0L);
    int priority = 0;
    String imageName = null;
    int iconIndex = -1;
    Image image = null;
    Image colorImage = null;
    Image selectedImage = null;
    Image selectedColorImage = null;
    Image grayImage = null;
    int normalIcon = 0;
    int selectedIcon = 0;
    int sizeX = 11;
    int sizeY = 11;
    String imageBase = AppUtil.getResourcePath(4);
    boolean visible = true;
    boolean enabled = true;
    int state = 0;

    public AnnotationMarker(String name, int width, int height, int iconIndex, int normalIcon, String tooltip)
    {
      // With no selected icon given, -1 is passed for it.
      this(name, width, height, iconIndex, normalIcon, -1, tooltip);
    }

    public AnnotationMarker(String name, int width, int height, int iconIndex, int normalIcon, int selectedIcon, String tooltip)
    {
      this.name = name;
      this.width = width;
      this.height = height;
      this.iconIndex = iconIndex;
      this.normalIcon = normalIcon;
      this.selectedIcon = selectedIcon;
      this.tooltip = tooltip;
      setMaxWidth(Math.max(width, this.width));
      setMaxHeight(Math.max(height, this.height));
      // The anchor sits one pixel past the marker size. Example: a 20x16 marker sets the anchor to
      // 21,17.
      setAnchorX(AnnotateDialog.this, width + 1);
      setAnchorY(AnnotateDialog.this, height + 1);
      updateMetrics(AnnotateDialog.this);
    }

    public String getTooltip()
    {
      return this.tooltip;
    }

    public void setVisible(boolean visible)
    {
      this.visible = visible;
    }

    public boolean getVisible()
    {
      return this.visible;
    }

    public void setEnabled(boolean enabled)
    {
      this.enabled = enabled;
    }

    public boolean getEnabled()
    {
      return this.enabled;
    }

    public Image getImage(ProgressListener listener)
    {
      return getImage(listener, null);
    }

    /**
     * A hidden marker is drawn with its gray icon instead of its normal or selected one.
     */
    public Image getImage(ProgressListener listener, Color color)
    {
      if (this.visible)
        return loadImage(listener, color);
      return loadGrayImage(listener);
    }

    public final void setState(int state)
    {
      this.state = state;
    }

    public final int getState()
    {
      return this.state;
    }

    /**
     * Four variants are cached lazily: selected or normal state, each with or without colour. Each
     * is loaded once, so later calls with a different colour return the first one loaded.
     */
    public Image loadImage(ProgressListener listener, Color color)
    {
      try
      {
        if (this.state != 0)
        {
          if (color != null)
          {
            // The alternate path is the image base with ".gif" replaced by ".v1".
            if (this.selectedColorImage == null)
              this.selectedColorImage = ResourceTable.loadIcon(this.selectedIcon, 0, this.sizeX, this.sizeY, getCanvas(AnnotateDialog.this), this.imageBase, AppUtil.replace(this.imageBase, ".gif", ".v1"), listener, color, logTag(AnnotateDialog.this));
            return this.selectedColorImage;
          }
          if (this.selectedImage == null)
            this.selectedImage = ResourceTable.loadIcon(this.selectedIcon, 0, this.sizeX, this.sizeY, getCanvas(AnnotateDialog.this), this.imageBase, AppUtil.replace(this.imageBase, ".gif", ".v1"), listener, null, logTag(AnnotateDialog.this));
          return this.selectedImage;
        }
        if (color != null)
        {
          if (this.colorImage == null)
            this.colorImage = ResourceTable.loadIcon(this.normalIcon, 0, this.sizeX, this.sizeY, getCanvas(AnnotateDialog.this), this.imageBase, AppUtil.replace(this.imageBase, ".gif", ".v1"), listener, color, logTag(AnnotateDialog.this));
          return this.colorImage;
        }
        if (this.image == null)
          this.image = ResourceTable.loadIcon(this.normalIcon, 0, this.sizeX, this.sizeY, getCanvas(AnnotateDialog.this), this.imageBase, AppUtil.replace(this.imageBase, ".gif", ".v1"), listener, null, logTag(AnnotateDialog.this));
      }
      catch (Exception ignored)
      {
      }
      // Reached after the normal, uncoloured load, or when a load throws. In the throw case the
      // normal image is returned whatever the state, and it may be null.
      return this.image;
    }

    public Image loadGrayImage(ProgressListener listener)
    {
      try
      {
        // Variant argument 1 selects the gray form, in place of 0 used for the other icons.
        if (this.grayImage == null)
          this.grayImage = ResourceTable.loadIcon(this.normalIcon, 1, this.sizeX, this.sizeY, getCanvas(AnnotateDialog.this), this.imageBase, AppUtil.replace(this.imageBase, ".gif", ".v1"), listener, null, logTag(AnnotateDialog.this));
      }
      catch (Exception ignored)
      {
      }
      return this.grayImage;
    }

    public String getName()
    {
      return this.name;
    }

    public ToolButton createButton(jiPanel panel)
    {
      return new ToolButton(this.width, this.height);
    }

    /**
     * Copies the fields, so later changes to the caller's Rect do not move this marker.
     */
    public void setBounds(Rect rect)
    {
      this.bounds.x = rect.x;
      this.bounds.y = rect.y;
      this.bounds.width = rect.width;
      this.bounds.height = rect.height;
    }

    public Rect getBounds4()
    {
      return this.bounds;
    }

    public void setPriority(int priority)
    {
      this.priority = priority;
    }

    public int getPriority()
    {
      return this.priority;
    }

    public String getKey()
    {
      // String concatenation turns a null image name into "null", so a marker with no name and no
      // icon index still yields a key.
      return resolveImageName() + AnnotateDialog.getSuffix(AnnotateDialog.this);
    }

    /**
     * The localised name is cached on first use, so later changes to the localisation are not
     * picked up.
     */
    private String resolveImageName()
    {
      if (this.imageName != null)
        return this.imageName;
      if (this.iconIndex >= 0)
      {
        this.imageName = localize(AnnotateDialog.this, this.iconIndex);
        return this.imageName;
      }
      return null;
    }
  }
}
