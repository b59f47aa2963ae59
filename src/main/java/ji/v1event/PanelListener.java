package ji.v1event;

import java.util.EventListener;

/**
 * A thumbnail panel's link back to the panel that owns it: the owner and the kind of link.
 */
public class PanelListener implements EventListener
{
    private final Object owner;
    private final int kind;

    public PanelListener(Object owner, int kind)
    {
        this.owner = owner;
        this.kind = kind;
    }

    public Object getOwner()  { return owner; }
    public int getKind()      { return kind; }
}
