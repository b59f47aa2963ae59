/*
 * Puts SearchPanel in a real window and drives it with java.awt.Robot. The test types into the
 * search field, presses Enter and Down, and clicks the search button, collecting the ModeEvents
 * that reach the panel's listener in a queue. A simpler test checks that setting a result count
 * shows the box with that value.
 */
package ji.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import app.graphic.PageDecoder;
import ji.document.DocumentPanel;
import ji.v1event.ModeEvent;
import ji.v1event.ModeListener;

/**
 * The search panel's job: what is typed in its field reaches the panel's listeners as a search
 * request when Enter is pressed or the search button clicked, and the arrow keys step through the
 * matches (needs a display: XVFB=1).
 */
class SearchWidgetsTest {

    /**
     * Depth-first search returning the first component of the given type, or null.
     */
    static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (type.isInstance(child))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    void resultCountIsShownInTheBox() {
        SearchPanel panel = new SearchPanel("-search", new DocumentPanel());
        try {
            panel.setResultCount(7);
            assertTrue(panel.isSearchBoxVisible());
            // The count is held as the value of the PageDecoder inside the panel.
            assertEquals(7, ((PageDecoder) find(panel, PageDecoder.class)).getValue());
        } finally {
            // Runs in the finally block so the panel's resources are released even when an
            // assertion fails.
            panel.releaseResources();
        }
    }

    @Test
    void typedTextReachesThePanelListenerOnEnterAndOnTheButton() throws Exception {
        // The listener may be called on the event thread; the blocking queue hands each event to
        // the test thread, which polls with a timeout.
        final LinkedBlockingQueue events = new LinkedBlockingQueue();
        SearchPanel panel = new SearchPanel("-search", new DocumentPanel());
        panel.addListener(new ModeListener() {
            public void modeChanged(ModeEvent e) { events.add(e); }
        });
        Frame frame = new Frame("search");
        // With a null layout, the panel only gets a size and place from the setBounds calls below.
        frame.setLayout(null);
        frame.add(panel);
        frame.setBounds(40, 40, 320, 120);
        panel.setBounds(10, 10, 300, 40);
        frame.setVisible(true);
        Robot robot = new Robot();
        try {
            // Waits for pending events so the window is shown before the field is looked up.
            robot.waitForIdle();
            TextField field = (TextField) find(panel, TextField.class);
            assertNotNull(field);
            field.requestFocus();
            // Typing is sent to whatever has focus, so the test waits up to 5000 ms for the field
            // to be the focus owner.
            assertTrue(ji.document.Viewers.waitFor(field::isFocusOwner, 5000), "the field has the focus");
            for (char ch : "invoice".toCharArray()) {
                // Pressed without Shift, these key codes type the lowercase letters of "invoice".
                int key = KeyEvent.getExtendedKeyCodeForChar(ch);
                robot.keyPress(key);
                robot.keyRelease(key);
            }
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);

            // Enter produces a type 0 event carrying the typed text, with the SearchField as its
            // source.
            ModeEvent search = (ModeEvent) events.poll(5, TimeUnit.SECONDS);
            assertNotNull(search);
            assertEquals(0, search.getType());
            assertEquals("invoice", search.getText());
            assertTrue(search.getSource() instanceof SearchField);

            robot.keyPress(KeyEvent.VK_DOWN);
            robot.keyRelease(KeyEvent.VK_DOWN);
            ModeEvent down = (ModeEvent) events.poll(5, TimeUnit.SECONDS);
            ModeEvent up = (ModeEvent) events.poll(5, TimeUnit.SECONDS);
            // A single Down press yields two type 2 events: the first with argument true, the
            // second with false.
            assertEquals(2, down.getType());
            assertTrue(down.getArgument());
            assertEquals(2, up.getType());
            assertEquals(false, up.getArgument());

            Component button = find(panel, SearchField.SearchButton.class);
            assertNotNull(button);
            // Clicks the centre of the button using its screen position, since Robot works in
            // screen coordinates.
            Point p = button.getLocationOnScreen();
            robot.mouseMove(p.x + button.getWidth() / 2, p.y + button.getHeight() / 2);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            ModeEvent clicked = (ModeEvent) events.poll(5, TimeUnit.SECONDS);
            assertNotNull(clicked);
            assertEquals(0, clicked.getType());
            // The click repeats the search with the text still in the field.
            assertEquals("invoice", clicked.getText());
        } finally {
            // Disposes the frame and releases the panel even if an assertion fails.
            frame.dispose();
            panel.releaseResources();
        }
    }
}
