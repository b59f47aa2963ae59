package ji.v1event;

import java.util.EventObject;
import java.util.Vector;

/**
 * A command or progress report passed between the viewer's parts (to ProgressListeners and
 * through the panels). The type is the command id: for example 1 status text, 4 progress in
 * percent, 9 and 10 busy on/off, 14 page selection, 17 status with a progress value. The text is
 * the payload; the value an int that goes with it.
 * <p>
 * Each handler marks the command as it handles it, so a command that comes back round is not
 * handled twice. Decoders reuse one command object for each progress step: giving it new text or
 * a new value makes it a fresh command again, with no handler marks.
 */
public class DocumentCommand extends EventObject
{
    private final int type;
    private String text;
    private int value;
    private final boolean local;
    private boolean indeterminate = false;
    private boolean consumed = false;
    private final Vector handledBy = new Vector(2);

    public DocumentCommand(Object source, int type, String text)
    {
        this(source, type, text, 0, false);
    }

    /**
     * The value also becomes the text, so "0" for 0.
     */
    public DocumentCommand(Object source, int type, int value)
    {
        this(source, type, String.valueOf(value), value, false);
    }

    public DocumentCommand(Object source, int type, String text, int value)
    {
        this(source, type, text, value, false);
    }

    /**
     * @param local true for a command meant for the panel it is raised in only
     */
    public DocumentCommand(Object source, int type, String text, boolean local)
    {
        this(source, type, text, 0, local);
    }

    private DocumentCommand(Object source, int type, String text, int value, boolean local)
    {
        super(source);
        this.type = type;
        this.text = text;
        this.value = value;
        this.local = local;
    }

    public int getType()        { return type; }
    public int getId()          { return type; }
    public int getKind()        { return type; }
    public int d()              { return type; }

    public String getText()     { return text; }
    public String getCommand()  { return text; }
    public Object getPayload()  { return text; }

    public int getValue()       { return value; }

    public synchronized void setText(String text)
    {
        this.text = text;
        renew();
    }

    public void setMessage(String text)  { setText(text); }
    public void setValue(String text)    { setText(text); }

    public synchronized void setValue(int value)
    {
        this.value = value;
        renew();
    }

    /**
     * True when the progress has no known end.
     */
    public void setIndeterminate(boolean b)  { indeterminate = b; }
    public boolean isIndeterminate()         { return indeterminate; }

    public boolean isLocal()    { return local; }

    /**
     * Which view is kept from seeing the command (1 the page view, 2 the thumbnails); 0, for
     * every command raised here, keeps it from none.
     */
    public int getTarget()      { return 0; }

    /**
     * No part of the viewer re-sends commands it received, so none is forwarded.
     */
    public boolean isForwarded() { return false; }

    public void consume()        { consumed = true; }
    public boolean isConsumed()  { return consumed; }

    public synchronized boolean isHandledBy(Object handler)
    {
        return handledBy.contains(handler);
    }

    public synchronized void markHandledBy(Object handler)
    {
        if (!handledBy.contains(handler))
            handledBy.addElement(handler);
    }

    public void addHandler(Object handler)  { markHandledBy(handler); }

    private void renew()
    {
        handledBy.removeAllElements();
        consumed = false;
    }

    public String toString()
    {
        return "DocumentCommand[" + type + "," + text + "," + value + "]";
    }
}
