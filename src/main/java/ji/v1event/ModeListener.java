package ji.v1event;

import java.util.EventListener;

public interface ModeListener extends EventListener
{
    /**
     * Callback for search widget events, one ModeEvent per call.
     */
    public void modeChanged(ModeEvent e);
}
