/*
 * Builds a View menu as an item table would yield it, with stray separators, an action item, a
 * submenu and a check item. It then tidies the menu with MenuButton.finishMenu and drives the
 * entries by dispatching events to them. A second test runs the popup tidying helpers on an empty
 * popup and on a separator-only popup.
 */
package ji.v1base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A menu as DocumentPanel builds it from its item table (needs a display: XVFB=1).
 */
class MenuWidgetsTest {

    @Test
    void builtMenuIsTidiedAndItsEntriesFireTheirCommands() {
        final Vector commands = new Vector();
        MenuButton menu = new MenuButton("View");
        menu.addSeparator();
        LabelledMenuItem fit = new LabelledMenuItem("Fit page");
        fit.setActionCommand("fitpage");
        fit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { commands.addElement(e.getActionCommand()); }
        });
        menu.add(fit);
        menu.addSeparator();
        menu.addSeparator();
        MenuButton sub = new MenuButton("Zoom");
        menu.add(sub);
        CheckItem thumbs = new CheckItem("Thumbnails");
        thumbs.setActionCommand("thumbs");
        thumbs.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                commands.addElement(((CheckItem) e.getSource()).getActionCommand() + "=" + (e.getStateChange() == ItemEvent.SELECTED));
            }
        });
        menu.add(thumbs);
        menu.addSeparator();

        // finishMenu drops the leading and trailing separators and folds the two adjacent ones
        // into one. The seven added entries thus become four: Fit page, a separator, Zoom and
        // Thumbnails.
        MenuButton.finishMenu(menu);

        assertEquals(4, menu.getItemCount());
        assertEquals("Fit page", menu.getItem(0).getLabel());
        assertEquals("-", menu.getItem(1).getLabel());
        assertTrue(menu.getItem(2) == sub);
        assertEquals("Thumbnails", menu.getItem(3).getLabel());

        // dispatchEvent reaches the item's registered listener, which records the action command.
        fit.dispatchEvent(new ActionEvent(fit, ActionEvent.ACTION_PERFORMED, fit.getActionCommand()));
        thumbs.setState(true);
        // The listener reads the change from the event, which reports SELECTED, so "thumbs=true"
        // is recorded.
        thumbs.dispatchEvent(new ItemEvent(thumbs, ItemEvent.ITEM_STATE_CHANGED, thumbs.getLabel(), ItemEvent.SELECTED));
        assertEquals("fitpage", commands.elementAt(0));
        assertEquals("thumbs=true", commands.elementAt(1));
    }

    @Test
    void popupTidyingLeavesAnEmptyOrSeparatorOnlyMenuEmpty() {
        BasePopupMenu popup = new BasePopupMenu(null);
        // preparePopup on an empty popup leaves it empty.
        MenuContainer.preparePopup(popup);
        assertEquals(0, popup.getItemCount());
        popup.addSeparator();
        popup.addSeparator();
        // When nothing but separators is present, prepare removes them all, leaving zero items.
        MenuContainer.prepare(popup);
        assertEquals(0, popup.getItemCount());
    }
}
