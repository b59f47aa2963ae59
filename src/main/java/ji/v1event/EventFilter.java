package ji.v1event;

import java.util.EventObject;

/**
 * The envelope an event travels in through an EventHandler queue. The payload is the event itself
 * (a DocumentCommand, EventFlag, EditEvent, PageEvent, RenderJob or ScrollEvent). Senders set the
 * flag on page changes and on work they put off; the queue delivers every envelope in order
 * either way.
 */
public class EventFilter extends EventObject
{
    private final Object payload;
    private final boolean flag;

    public EventFilter(Object source, Object payload, boolean flag)
    {
        super(source);
        this.payload = payload;
        this.flag = flag;
    }

    public Object getPayload()  { return payload; }
    public boolean getFlag()    { return flag; }
}
