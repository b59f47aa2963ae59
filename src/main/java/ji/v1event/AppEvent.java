package ji.v1event;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.EventObject;

/**
 * A tip event. Type 1 shows a tip, 2 hides it, 3 re-arms tips and 4 hides once until re-armed.
 * x and y are the pointer position in the source. An event that carries its own text is a tip at
 * that point (for example over a page or an annotation); one without text is a tip for the whole
 * source component, whose help text is shown under it.
 */
public class AppEvent extends EventObject
{
    private final int type;
    private final int x;
    private final int y;
    private final String text;
    private final boolean centered;
    private final boolean atPoint;

    public AppEvent(Object source, int type, int x, int y)
    {
        super(source);
        this.type = type;
        this.x = x;
        this.y = y;
        this.text = null;
        this.centered = false;
        this.atPoint = false;
    }

    public AppEvent(Object source, int type, int x, int y, String text, boolean centered)
    {
        super(source);
        this.type = type;
        this.x = x;
        this.y = y;
        this.text = text;
        this.centered = centered;
        this.atPoint = true;
    }

    public int getType()       { return type; }
    public int getX()          { return x; }
    public int getY()          { return y; }
    public String getText()    { return text; }

    /**
     * True when the tip text is to be centred line by line.
     */
    public boolean isCentered() { return centered; }

    /**
     * Where the tip belongs on the screen: the source's top-left corner, or for a tip at a point
     * that point. Null when the source is not a component showing on the screen.
     */
    public Point getScreenLocation()
    {
        Object s = getSource();
        if (!(s instanceof Component) || !((Component) s).isShowing())
            return null;
        Point p = ((Component) s).getLocationOnScreen();
        if (atPoint)
            p.translate(x, y);
        return p;
    }

    /**
     * The size of the area the tip is placed under: the source's size, or none for a tip at a
     * point.
     */
    public Dimension getSourceSize()
    {
        Object s = getSource();
        if (atPoint || !(s instanceof Component))
            return new Dimension(0, 0);
        return ((Component) s).getSize();
    }
}
