/*
 * Sets the wait cursor on the window that is active at construction and restores that window's
 * earlier cursor on dispose. With no active window, or after any exception in the constructor,
 * dispose does nothing.
 */
package app.annotate;

import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

/**
 * Shows that annotations are being written: the active window gets the wait cursor until
 * dispose.
 */
public class PopupWindow {

    private Window window = null;
    private Cursor previous = null;

    public PopupWindow(String logName) {
        try {
            window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            if (window != null) {
                previous = window.getCursor();
                window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
        } catch (Exception e) {
            window = null;
        }
    }

    public void dispose() {
        if (window != null) {
            window.setCursor(previous);
            // Clearing the window makes a later dispose call do nothing.
            window = null;
        }
    }
}
