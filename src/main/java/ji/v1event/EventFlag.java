package ji.v1event;

import java.awt.Point;
import java.util.EventObject;
import java.util.Vector;

/**
 * A notification from a view or splitter to the panels (BorderListeners). The id says what
 * happened (for example 3 page shown, 43-46 splitter press/release/drag, 47 page ready, 72 print
 * entries); the value is an int (a page, an index) or an object (a drag point, a view state, data
 * of the item concerned). Delivery stops at the first listener that consumes it.
 */
public class EventFlag extends EventObject
{
    private final int id;
    private final int value;
    private Object data;
    private boolean flag;
    private boolean queued = false;
    private boolean consumed = false;

    public EventFlag(Object source, int id, int value)
    {
        super(source);
        this.id = id;
        this.value = value;
    }

    public EventFlag(Object source, int id, boolean flag)
    {
        super(source);
        this.id = id;
        this.value = 0;
        this.flag = flag;
    }

    public EventFlag(Object source, int id, Object data)
    {
        super(source);
        this.id = id;
        this.value = 0;
        this.data = data;
    }

    public int getId()          { return id; }
    public int getCommand()     { return id; }
    public int d()              { return id; }

    public int getIndex()       { return value; }

    public Object getData()     { return data; }

    /**
     * The text the flag carries: its data when that is a string, else null.
     */
    public String getText()     { return data instanceof String ? (String) data : null; }
    public String getQuery()    { return getText(); }

    /**
     * The point the flag carries (a drag position on the screen), or null.
     */
    public Point h()            { return data instanceof Point ? (Point) data : null; }

    /**
     * A page range travels as a point (first page, last page); otherwise both ends are the value.
     */
    public int getStartPage()   { return data instanceof Point ? ((Point) data).x : value; }
    public int getEndPage()     { return data instanceof Point ? ((Point) data).y : value; }

    public boolean getFlag()          { return flag; }
    public void setFlag(boolean b)    { flag = b; }

    /**
     * Set when the flag has been put back on a queue for later handling.
     */
    public boolean isQueued()         { return queued; }
    public void setQueued(boolean b)  { queued = b; }

    /**
     * Flags are handed on by the view that raised them, never re-sent by a panel.
     */
    public boolean isForwarded()      { return false; }

    public void consume()             { consumed = true; }
    public boolean isConsumed()       { return consumed; }
    public boolean l()                { return consumed; }

    /**
     * Wraps print entries (for flag 72) into the data the flag carries.
     */
    public PrintInfo createEntries(Vector entries, boolean spooled)
    {
        return new PrintInfo(entries, spooled);
    }

    public void setEntries(PrintInfo entries)  { data = entries; }

    /**
     * What is to be printed, and whether it goes through the spooler.
     */
    public static class PrintInfo
    {
        private final Vector target;
        private final boolean spooled;

        public PrintInfo(Vector target, boolean spooled)
        {
            this.target = target == null ? new Vector() : (Vector) target.clone();
            this.spooled = spooled;
        }

        public Vector getTarget()   { return target; }
        public boolean isSpooled()  { return spooled; }
    }

    public String toString()
    {
        return "EventFlag[" + id + "," + value + "," + data + "]";
    }
}
