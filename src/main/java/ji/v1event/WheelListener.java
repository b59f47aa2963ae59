package ji.v1event;

import java.util.EventListener;

/**
 * Receives mouse wheel turns: the component under the pointer and the clicks turned (negative
 * away from the user).
 */
public interface WheelListener extends EventListener
{
    public void wheelMoved(Object source, int rotation);
}
