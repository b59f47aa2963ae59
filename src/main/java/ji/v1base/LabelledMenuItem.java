package ji.v1base;

import java.awt.MenuItem;

/**
 * A plain menu entry; its action command names the command it runs.
 */
public class LabelledMenuItem extends MenuItem
{
    public LabelledMenuItem(String label)
    {
        super(label);
    }
}
