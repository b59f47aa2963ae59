package ji.v1event;

import java.util.EventListener;

/**
 * Receives the RenderJobs of a page view.
 */
public interface CommandListener extends EventListener
{
    public void commandPerformed(RenderJob e);
}
