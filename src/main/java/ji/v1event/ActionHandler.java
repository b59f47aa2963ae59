package ji.v1event;

import java.util.EventListener;

/**
 * Receives the document panel's page events (and passes them on to page scripts). The reply text
 * of all handlers is joined and returned to the panel; a handler that marks the event handled
 * stops it reaching the later ones.
 */
public interface ActionHandler extends EventListener
{
    public String javaScriptUpdate(PageEvent e);
}
