package ji.v1event;

import java.awt.Point;
import java.util.EventObject;

/**
 * A search widget event. Type 0 asks for a search of the text, 1 cancels, 2 and 3 step to the
 * next and previous match (the argument tells key press from release), 4 asks for the options
 * menu at a screen point and 5 clears the results.
 */
public class ModeEvent extends EventObject
{
    private final int type;
    private final String text;
    private final boolean argument;
    private final Point point;

    public ModeEvent(Object source, int type)
    {
        this(source, type, null, false, null);
    }

    /**
     * A search request (type 0) for the text.
     */
    public ModeEvent(Object source, String text)
    {
        this(source, 0, text, false, null);
    }

    public ModeEvent(Object source, int type, boolean argument)
    {
        this(source, type, null, argument, null);
    }

    public ModeEvent(Object source, int type, Point point)
    {
        this(source, type, null, false, point);
    }

    private ModeEvent(Object source, int type, String text, boolean argument, Point point)
    {
        super(source);
        this.type = type;
        this.text = text;
        this.argument = argument;
        this.point = point;
    }

    public int getType()          { return type; }
    public String getText()       { return text; }
    public boolean getArgument()  { return argument; }
    public Point getPoint()       { return point; }
}
