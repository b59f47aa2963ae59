package ji.v1event;

import java.util.EventObject;

/**
 * A navigation state notice; state 11 allows navigation, any other blocks it.
 */
public class StateEvent extends EventObject
{
    private final int state;

    public StateEvent(Object source, int state)
    {
        super(source);
        this.state = state;
    }

    public int getState()  { return state; }
}
