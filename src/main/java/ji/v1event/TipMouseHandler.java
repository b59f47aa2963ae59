/*
 * Shows a tip after the pointer rests inside a target, and hides it on exit, press or release, or
 * on motion once the repeat interval has passed. Entering starts a NamedThread running
 * TipShowTask. That task waits Environment.tipShowDelay and then, if the pointer is still inside
 * with no button down, fires an AppEvent of type 1 to the target. The static tipPending and
 * lastTipTime are shared by all handlers under the class lock. A type 2 event is therefore sent by
 * whichever handler next sees qualifying motion, and only while a tip is pending.
 */
package ji.v1event;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import ji.awt.NamedThread;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1base.ComponentBase;
import ji.v1base.jiPanel;

/**
*
*  Mouse listener that shows and hides tips for a target.
*/

public class TipMouseHandler implements MouseListener,MouseMotionListener
{
    /**
     * Class-wide: true from a show dispatch until the next hide, across every handler instance.
     */
    static  boolean   tipPending    = false;
    static  long      enterTime     = 0L;
    static  long      exitTime      = 0L;
    /**
     * Time of the last show, reset to zero on hide; plain motion within tipRepeatInterval of it
     * keeps the tip up.
     */
    static  long      lastTipTime   = 0L;

    Object       target           = null;
    boolean      inside           = false;
    boolean      pressed          = false;
    /**
     * Non-null while a show thread runs, which blocks starting another for this handler.
     */
    NamedThread  tipTask          = null;
    /**
     * Updated on each event; the show thread reads it after the delay, so the tip appears at the
     * latest pointer position rather than the entry point.
     */
    Point        lastPoint        = new Point(0,0);
    private String     tipText    = null;

    public TipMouseHandler (String tip, Object targetObject)
    {   target  = targetObject;
        tipText = tip;
    }

    // entering starts the tip thread
    public void mouseEntered(MouseEvent e)
    {   inside   = true;
        enterTime = System.currentTimeMillis();

        startTipTimer(e);
    }

    public void mouseExited(MouseEvent e)
    {   inside   = false;
        pressed  = false;
        exitTime = System.currentTimeMillis();
        handleMotion(e,true);
    }

    public void mouseReleased(MouseEvent e)
    {
        handleMotion(e,true);
    }

    public void mousePressed(MouseEvent e)
    {   pressed = true;
        handleMotion(e,true);
    }

    public void mouseDragged(MouseEvent e)
    {
        pressed = true;
        handleMotion(e,false);
    }

    public void mouseMoved(MouseEvent e)
    {
        handleMotion(e,false);
    }

    public void mouseClicked(MouseEvent e) { }

    private final void handleMotion(MouseEvent e, boolean clearTip)
    {
       try
       {
          boolean clear = true;
          lastPoint    = e.getPoint();

          // plain motion shortly after a tip was shown leaves it up
          if (!clearTip)
          {   long elapsed = (System.currentTimeMillis() - lastTipTime);
              long limit   = Environment.tipRepeatInterval;
              clear        = (elapsed >= limit);
          }

          if (clear)
          synchronized (TipMouseHandler.class)
          {
              // Clearing the flag before dispatch means a shown tip gets exactly one hide event.
              if (tipPending)
              {
                  tipPending    = false;
                  lastTipTime = 0L;

                  Point ep = e.getPoint();
                  dispatchTip(
                      new AppEvent(e.getSource(),2,
                                    ep.x,ep.y)
                                    );
              }
          }
       }
       catch (Exception ex) { }
    }

    private final void startTipTimer(MouseEvent e)
    {   try
        {   lastPoint    = e.getPoint();
            if (!tipPending)
            {
                // A thread starts only if none is running for this handler, the pointer is inside
                // and no button is down.
                if (!tipPending && tipTask == null && inside && !pressed)
                {
                    tipTask  = new NamedThread(tipText,new TipShowTask(e));
                    tipTask.start();
                }
            }
        }
        catch (Exception ex) { }
    }

    private void dispatchTip(AppEvent e)
    {
        try
        {
            // Targets of any other type, or a cleared null target, get no event; exceptions from
            // the fire calls are swallowed.
            if (target instanceof ComponentBase)
            ((ComponentBase)target).fireTipEvent(e);
            else
            if (target instanceof jiPanel)
            ((jiPanel)target).fireTipEvent(e);
        }
        catch (Exception ex) { }
    }

    /**
     * After this, dispatches reach nothing, but the timer and the shared flags still update.
     */
    public void clearTarget() { target = null; }

    class TipShowTask implements Runnable
    {
        Object source;
        public TipShowTask(MouseEvent e) { 
                source    = e.getSource(); 
        }
        /**
         * Runs on its own thread; tipTask is cleared in finally even on failure, so the next entry
         * can start a new thread.
         */
        public final void run ()
        {
            try
            {
                // wait, then show the tip only if the pointer is
                // still inside and no button is down
                AppUtil.delay(Environment.tipShowDelay,
                                   104,
                                   tipText);

                synchronized (TipMouseHandler.class)
                {
                // Checked after the wait, so leaving or pressing during the delay cancels the
                // show.
                if (inside && !pressed)
                {   
                    tipPending  = true;
                    lastTipTime = System.currentTimeMillis();
                    dispatchTip(new AppEvent(source,1,
                                                  lastPoint.x, lastPoint.y));
                }
                }
            }
            catch(Exception ex) { }
            finally  { tipTask  = null; }
        }
    }
}
