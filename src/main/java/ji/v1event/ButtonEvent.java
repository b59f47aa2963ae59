package ji.v1event;

import java.util.EventObject;

/**
 * A toolbar notification: the source is the toolbar; types 1 and 2 run its command with the
 * given key modifiers, 3 re-lays it out, 4 and 5 start and stop its scrollers, 6 is a click.
 */
public class ButtonEvent extends EventObject
{
    private final int type;
    private final int modifiers;

    public ButtonEvent(Object source, int type, int modifiers)
    {
        super(source);
        this.type = type;
        this.modifiers = modifiers;
    }

    public int getType()       { return type; }
    public int getModifiers()  { return modifiers; }
}
