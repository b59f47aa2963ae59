package ji.v1event;

import java.awt.Point;
import java.util.EventObject;

/**
 * An event of the document panel, handed to its ActionHandlers (and from there to page scripts).
 * The type is the event id (for example 7/8 clicks, 9 page change, 16-20 document navigation, 49
 * link action). The page slot holds the page number; for link actions (type 49) it holds the link
 * type. The description is the text shown to scripts; the target is the context string the event
 * was raised in (for clicks "image" or "thumbs"). Clicks on the image are completed with the
 * position, zoom, rotation and page data of the click.
 */
public class PageEvent extends EventObject
{
    private int type;
    private final int page;
    private final int value;
    private String description = null;
    private final Object extra;
    private boolean handled = false;
    private Point position = null;
    private double zoom = 0.0;
    private int rotation = 0;
    private Object pageData = null;

    public PageEvent(Object source, int type, int page)
    {
        this(source, type, page, 0, null, null);
    }

    public PageEvent(Object source, int type, int page, int value)
    {
        this(source, type, page, value, null, null);
    }

    /**
     * The flag travels as the value, 1 for true and 0 for false.
     */
    public PageEvent(Object source, int type, int page, boolean flag)
    {
        this(source, type, page, flag ? 1 : 0, null, null);
    }

    /**
     * The second flag only qualifies the value; it is not kept.
     */
    public PageEvent(Object source, int type, int page, int value, boolean flag)
    {
        this(source, type, page, value, null, null);
    }

    public PageEvent(Object source, int type, int page, String description, Object extra)
    {
        this(source, type, page, 0, description, extra);
    }

    private PageEvent(Object source, int type, int page, int value, String description, Object extra)
    {
        super(source);
        this.type = type;
        this.page = page;
        this.value = value;
        this.description = description;
        this.extra = extra;
    }

    public int getType()                { return type; }
    public int getEventType()           { return type; }
    public void setType(int type)       { this.type = type; }

    public int getPage()                { return page; }
    public int getPageIndex()           { return page; }
    public int getDocNumber()           { return page; }
    public int getLinkType()            { return page; }

    public int getValue()               { return value; }
    public int getPageOption()          { return value; }

    public String getDescription()      { return description; }
    public String getText()             { return description; }
    public void setDescription(String s){ description = s; }

    public Object getExtra()            { return extra; }

    /**
     * The context string of the event, or null.
     */
    public String getTarget()           { return extra == null ? null : extra.toString(); }
    public String getMediaType()        { return getTarget(); }

    /**
     * Link options and ranges (for example audio marks) are not carried by the events the panel
     * raises; they read as 0.
     */
    public int getOption()              { return 0; }
    public int getStart()               { return 0; }
    public int getEnd()                 { return 0; }

    /**
     * The key typed with a click; events raised by the panel carry none.
     */
    public char getKeyChar()            { return 0; }

    /**
     * The panel's events act on the panel that raised them, in their own window, so they are
     * local, not broadcast to other windows and not from a new window; they are delivered through
     * the event queue when one is in use.
     */
    public boolean isLocal()            { return true; }
    public boolean isBroadcast()        { return false; }
    public boolean isNewWindow()        { return false; }
    public boolean isSynchronous()      { return false; }

    public boolean isHandled()          { return handled; }
    public void setHandled(boolean b)   { handled = b; }

    public void setPosition(Point p)    { position = p == null ? null : new Point(p); }
    public int getX()                   { return position == null ? 0 : position.x; }
    public int getY()                   { return position == null ? 0 : position.y; }

    public void setZoom(double z)       { zoom = z; }
    public double getZ()                { return zoom; }

    public void setRotation(int r)      { rotation = r; }
    public int getR()                   { return rotation; }

    public void setPageData(Object o)   { pageData = o; }
    public Object getFormId()           { return pageData; }

    public String toString()
    {
        return "PageEvent[" + type + "," + page + "," + value + "," + description + "]";
    }
}
