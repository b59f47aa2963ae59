package ji.v1event;

import java.util.EventListener;

/**
 * Receives the EventFlags of views and splitters. handleEvent is the same callback.
 */
public interface BorderListener extends EventListener
{
    public void handleCommand(EventFlag e);

    public default void handleEvent(EventFlag e)
    {
        handleCommand(e);
    }
}
