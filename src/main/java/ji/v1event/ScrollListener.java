package ji.v1event;

import java.util.EventListener;

/**
 * Receives the ScrollEvents of a page view.
 */
public interface ScrollListener extends EventListener
{
    public void handleObjectEvent(ScrollEvent e);
}
