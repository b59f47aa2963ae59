/*
 * Listener interface with one callback, onTip, taking an AppEvent.
 */
package ji.v1event;

import java.util.EventListener;

public interface TipListener extends EventListener
{
    public void onTip   (AppEvent e);
}
