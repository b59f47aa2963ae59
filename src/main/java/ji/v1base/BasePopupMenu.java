package ji.v1base;

import java.awt.PopupMenu;

/**
 * Base of the viewer's popup menus; the label is the menu title (null for none).
 */
public class BasePopupMenu extends PopupMenu
{
    public BasePopupMenu(String label)
    {
        super(label == null ? "" : label);
    }
}
