package ji.v1event;

import java.util.EventListener;

/**
 * Receives commands and progress reports (DocumentCommands) from decoders, views, savers and
 * dialogs. postEvent is the one callback; the other names the senders use all hand the command to
 * it.
 */
public interface ProgressListener extends EventListener
{
    public void postEvent(DocumentCommand e);

    public default void progressChanged(DocumentCommand e)   { postEvent(e); }
    public default void handleCommand(DocumentCommand e)     { postEvent(e); }
    public default void handleEvent(DocumentCommand e)       { postEvent(e); }
    public default void commandPerformed(DocumentCommand e)  { postEvent(e); }
    public default void eventOccurred(DocumentCommand e)     { postEvent(e); }
    public default void post(DocumentCommand e)              { postEvent(e); }
    public default void dispatch(DocumentCommand e)          { postEvent(e); }
    public default void handle(DocumentCommand e)            { postEvent(e); }
}
