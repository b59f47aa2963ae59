package ji.v1base;

import java.awt.Menu;

/**
 * A menu (or submenu) of the viewer's menu bar.
 */
public class MenuButton extends Menu
{
    public MenuButton(String label)
    {
        super(label);
    }

    /**
     * Tidies the menu once all its entries are in (see MenuContainer.prepare).
     */
    public static void finishMenu(MenuButton menu)
    {
        MenuContainer.prepare(menu);
    }
}
