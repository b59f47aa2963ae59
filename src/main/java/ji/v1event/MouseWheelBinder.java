/*
 * Attaches a WheelListener at construction through one of two routes, chosen by
 * AppUtil.usesWheelEmulation(label). On Java 2 without emulation, it uses a MouseWheelBridge
 * created from a class name. With emulation, it uses a ViewState, unless Environment turns
 * emulation off. At most one route is set, and detach removes the listener through whichever route
 * was set.
 */
package ji.v1event;

import ji.ext.ViewState;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.Environment;

//
//  Binds a wheel listener on construction, either through a bridge
//  class loaded by name or through the fallback binder.
//
public class MouseWheelBinder
{
    /**
     * Set only when the named class was instantiated and cast; detach prefers it over the
     * fallback.
     */
    MouseWheelBridge  wheelBridge;
    ViewState        fallbackBinder;
    /**
     * Static, so it is shared by every binder: after the first load failure, later failures are
     * not logged.
     */
    static boolean    loadErrorReported;

    public MouseWheelBinder (WheelListener listener, String label)
    {
        wheelBridge    = null;
        fallbackBinder = null;

        try
        {
            // Not delegated means the label uses emulation; if delegated but not on Java 2, no
            // listener is attached at all.
            boolean delegated = !AppUtil.usesWheelEmulation(label);

            if (delegated && AppUtil.isJava2())
            {
                //
                //  create the bridge by class name; a load failure
                //  is reported only once
                //
                try
                {
                    // A Throwable from loading, instantiating or the cast leaves the bridge null,
                    // and construction continues.
                    wheelBridge = (MouseWheelBridge)
                                  AppUtil.createInstance(
                                      "ji.v1event.jiJava2MouseWheelListener");
                }
                catch (Throwable err)
                {
                    wheelBridge = null;
                    if (!loadErrorReported)
                    {
                        loadErrorReported = true;

                        // A null message is logged as the text null.
                        String msg = String.valueOf(err.getMessage());
                        Log.d(label,"Unable to load mouse wheel listener: "+msg);
                    }
                }

                if (wheelBridge != null)
                {
                    wheelBridge.addMouseWheelListener(listener);
                }
            }
            else
            if (!delegated && !Environment.isWheelEmulationOff())
            {   //
                //  use our own wheel event support
                //
                if (fallbackBinder == null)
                fallbackBinder  = new ViewState();
                fallbackBinder.addWheelListener(listener);
            }
        }
        catch (Exception ex)
        {
             // Exceptions from the checks or from ViewState are printed, not thrown, leaving the
             // binder possibly without any route.
             ex.printStackTrace();
        }

    }

    /**
     * Undoes only one route, the bridge if present and otherwise the fallback; dropping the bridge
     * makes a second call do nothing.
     */
    public void detach(WheelListener listener)
    {
        if (wheelBridge != null)
        {
            wheelBridge.removeMouseWheelListener(listener);
            wheelBridge = null;
        }
        else
        if (fallbackBinder  != null)
        {
            fallbackBinder.removeWheelListener(listener);
        }
    }
}
