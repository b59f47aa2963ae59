package ji.v1base;

import java.awt.Menu;
import java.awt.MenuItem;

/**
 * Tidies menus built from item tables: a menu must not start or end with a separator or show two
 * in a row, which happens when the items between them are hidden.
 */
public class MenuContainer
{
    private MenuContainer()
    {
    }

    /**
     * Removes separators at the start and the end of the menu and any that follow another.
     */
    public static void prepare(Menu menu)
    {
        if (menu == null)
            return;
        boolean previousWasSeparator = true;
        for (int i = 0; i < menu.getItemCount(); )
        {
            boolean separator = isSeparator(menu.getItem(i));
            if (separator && previousWasSeparator)
            {
                menu.remove(i);
                continue;
            }
            previousWasSeparator = separator;
            i++;
        }
        int last = menu.getItemCount() - 1;
        if (last >= 0 && isSeparator(menu.getItem(last)))
            menu.remove(last);
    }

    /**
     * The same tidying for a popup menu.
     */
    public static void preparePopup(Menu popup)
    {
        prepare(popup);
    }

    private static boolean isSeparator(MenuItem item)
    {
        return item != null && !(item instanceof Menu) && "-".equals(item.getLabel());
    }
}
