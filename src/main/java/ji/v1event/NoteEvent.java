package ji.v1event;

import java.util.EventObject;

/**
 * A notice passed on to the thumbnail panel.
 */
public class NoteEvent extends EventObject
{
    public NoteEvent(Object source)
    {
        super(source);
    }
}
