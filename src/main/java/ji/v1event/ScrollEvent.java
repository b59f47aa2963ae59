package ji.v1event;

import java.util.EventObject;

/**
 * A scroll notification from a view to the ScrollListeners. Delivery stops at the first listener
 * that consumes it (c() tells).
 */
public class ScrollEvent extends EventObject
{
    private boolean consumed = false;

    public ScrollEvent(Object source)
    {
        super(source);
    }

    public void consume()       { consumed = true; }
    public boolean c()          { return consumed; }
}
