/*
 * Opens AdjustmentDialog on the event thread over a fresh AdjustmentParams and presses its buttons
 * by action command. After each press it reads back what the params recorded. Moves change the
 * offsets and the geometry flag. A clockwise turn with the last checkbox ticked changes the colour
 * rotation and the colour flag. Reset clears the rotation but keeps the offset.
 */
package ji.adjustment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import org.junit.jupiter.api.Test;

/**
 * The adjust dialog as the viewer opens it for its view's AdjustmentParams (needs a display:
 * XVFB=1).
 */
class AdjustmentDialogTest {

    /**
     * Depth-first search for the first Button with this action command; returns null if none
     * matches.
     */
    private static Button button(Container c, String command) {
        for (Component child : c.getComponents()) {
            if (child instanceof Button && command.equals(((Button) child).getActionCommand()))
                return (Button) child;
            if (child instanceof Container) {
                Button b = button((Container) child, command);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    private static void press(Container dialog, String command) throws Exception {
        final Button b = button(dialog, command);
        // The action is dispatched on the event thread, and invokeAndWait returns only after the
        // listener has run, so the params can be checked at once.
        EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, command)));
    }

    @Test
    void buttonsMoveAndTurnTheChosenLayer() throws Exception {
        Frame frame = new Frame();
        AdjustmentParams params = new AdjustmentParams();
        AdjustmentDialog dialog = new AdjustmentDialog(false, "adjust", frame, null, params);
        EventQueue.invokeAndWait(() -> dialog.setVisible(true));
        try {
            press(dialog, "right");
            press(dialog, "right");
            press(dialog, "up");
            // Each step is 5 units: two presses right give -10 (negative x), and one press up
            // gives -5.
            assertEquals(-10, params.getOffsetX()); // two steps right (ImageAdjuster moves by minus the x offset)
            assertEquals(-5, params.getOffsetY());
            assertTrue(params.isGeometryChanged());
            assertFalse(params.isColorChanged());

            // The background box is taken as the last Checkbox in depth-first order.
            final Checkbox background = findBackground(dialog);
            EventQueue.invokeAndWait(() -> background.setState(true));
            press(dialog, "cw");
            // One clockwise press with the background box ticked adds 1.0 to the colour rotation.
            assertEquals(1.0, params.getColorRotation(), 1e-9);
            assertTrue(params.isColorChanged());
            assertTrue(dialog.isDefaultBackground());

            press(dialog, "reset");
            assertEquals(0.0, params.getColorRotation(), 1e-9);
            // Reset clears only the colour rotation; the -10 offset from the moves remains.
            assertEquals(-10, params.getOffsetX());
        } finally {
            // In the finally block, so a failed assertion still closes the dialog and frame.
            dialog.dismiss();
            frame.dispose();
        }
    }

    /**
     * Walks children in order, so a nested Checkbox found later replaces an earlier one and the
     * last in depth-first order wins.
     */
    private static Checkbox findBackground(Container c) {
        Checkbox last = null;
        for (Component child : c.getComponents()) {
            if (child instanceof Checkbox)
                last = (Checkbox) child;
            else if (child instanceof Container) {
                Checkbox b = findBackground((Container) child);
                if (b != null)
                    last = b;
            }
        }
        return last;
    }
}
