package ji.v1event;

import java.util.EventObject;

/**
 * An edit notification: type 1 moves to the page given as the value, type 2 asks for the current
 * state to be captured.
 */
public class EditEvent extends EventObject
{
    private final int type;
    private final int value;

    public EditEvent(Object source, int type, int value)
    {
        super(source);
        this.type = type;
        this.value = value;
    }

    public int getType()   { return type; }
    public int getValue()  { return value; }
}
