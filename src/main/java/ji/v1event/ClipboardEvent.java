package ji.v1event;

import java.util.EventObject;

/**
 * A clipboard notification from the page view: type 1 copies the text, type 2 clears.
 */
public class ClipboardEvent extends EventObject
{
    private final int type;
    private final String text;

    public ClipboardEvent(Object source, int type)
    {
        this(source, type, null);
    }

    public ClipboardEvent(Object source, int type, String text)
    {
        super(source);
        this.type = type;
        this.text = text;
    }

    public int getType()     { return type; }
    public String getText()  { return text; }
}
