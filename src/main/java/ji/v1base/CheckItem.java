package ji.v1base;

import java.awt.CheckboxMenuItem;

/**
 * A menu entry with a check mark; its action command names the command it runs.
 */
public class CheckItem extends CheckboxMenuItem
{
    public CheckItem(String label)
    {
        super(label);
    }
}
