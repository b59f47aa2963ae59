/*
 * Exercises SplitterPane in two ways. The first test puts a wide bar in a frame and sends it a
 * press, a drag and a release on the event thread, then checks the ids its BorderListener receives
 * and their order. The second paints a tall, narrow bar into an offscreen image and reads
 * normalPixels, a row-major array whose row length is the bar's width. Both tests free the bar's
 * resources in finally.
 */
package app.graphic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import ji.v1event.BorderListener;
import ji.v1event.EventFlag;

/**
 * Dragging the splitter bar between the page and the thumbnails (needs a display: XVFB=1).
 */
class SplitterPaneTest {

    @Test
    void dragSendsStartMovesAndEnd() throws Exception {
        final Vector<Integer> ids = new Vector<Integer>();
        final SplitterPane bar = new SplitterPane("splitter", null);
        // The listener records the id of each EventFlag in the order it arrives.
        bar.addSplitBar(new BorderListener() {
            public void handleCommand(EventFlag e) {
                ids.add(e.getId());
            }
        });
        Frame frame = new Frame();
        // With a null layout, setBounds keeps the bar at 200x6, wider than it is tall.
        frame.setLayout(null);
        try {
            Gui.onEdt(() -> {
                frame.add(bar);
                bar.setBounds(10, 40, 200, 6);
                frame.setSize(300, 100);
                frame.setVisible(true);
            });
            Gui.onEdt(() -> {
                // The press at y 3, the drag to y 20 and the release there all run in one
                // event-thread call, so the ids are complete when the assertion runs.
                bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0L, 0, 50, 3, 1, false, MouseEvent.BUTTON1));
                bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0L, 0, 50, 20, 0, false, MouseEvent.BUTTON1));
                bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, 0L, 0, 50, 20, 1, false, MouseEvent.BUTTON1));
            });
            // 43 starts the split, 46 moves a bar wider than tall, 44 ends the split
            assertEquals("[43, 46, 44]", ids.toString());
        } finally {
            bar.releaseResources();
            frame.dispose();
        }
    }

    @Test
    void tallBarStripesEndAboveTheBottomRow() throws Exception {
        final SplitterPane bar = new SplitterPane("splitter", null);
        try {
            bar.setBackground(Color.lightGray);
            // At 6 wide and 100 high the bar is drawn in its tall form.
            bar.setSize(6, 100);
            bar.paintBar(new BufferedImage(6, 100, BufferedImage.TYPE_INT_ARGB).getGraphics());
            int background = Color.lightGray.getRGB();
            // the lower stripes start three rows below the arrows, as on a wide bar, and leave the
            // last rows plain
            assertNotEquals(background, bar.normalPixels[51 * 6 + 1]);
            // Pixel (x, y) sits at index y * 6 + x, so row 99 is the last row. Columns 0 and 5 are
            // left unchecked.
            for (int x = 1; x < 5; x++)
                assertEquals(background, bar.normalPixels[99 * 6 + x], "bottom row, column " + x);
        } finally {
            bar.releaseResources();
        }
    }
}
