package ji.v1event;

import java.util.EventObject;

/**
 * A value picked from a list: its position and the value itself.
 */
public class ValueEvent extends EventObject
{
    private final int index;
    private final Object value;

    public ValueEvent(Object source, int index, Object value)
    {
        super(source);
        this.index = index;
        this.value = value;
    }

    public int getIndex()     { return index; }
    public Object getValue()  { return value; }
}
