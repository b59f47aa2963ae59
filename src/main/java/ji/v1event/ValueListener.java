/*
 * Listener interface with one callback, onValue, taking a ValueEvent.
 */
package ji.v1event;

import java.util.EventListener;

public interface ValueListener extends EventListener
{
    public void onValue (ValueEvent p);
}
