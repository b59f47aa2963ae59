/*
 * Builds an ImageCache toolbar from ButtonConfig rows through populate and shows it in a frame. A
 * Viewer subclass records the ButtonEvents that reach it, and the tests check their type and
 * source as well as the toolbar's state after a click, a collapse and an expand. The tooltip test
 * wires a jiImageButton to a TooltipController and reads the tip panel the controller adds to the
 * host. close disposes the frame after each test.
 */
package app.graphic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ji.document.DocumentPanel;
import ji.v1base.jiPanel;
import ji.v1event.ButtonEvent;

/**
 * The viewer's toolbar and its tooltips: buttons made from the toolbar table rows, a click
 * reaching the viewer as a ButtonEvent, and the help text of a hovered button shown as a tip
 * (needs a display: XVFB=1).
 */
class ToolbarTest {

    /** A viewer that records the toolbar events it gets. */
    static class Viewer extends DocumentPanel {
        /**
         * A Vector lets events arrive on the event thread while the test thread reads them.
         */
        final Vector<ButtonEvent> events = new Vector<ButtonEvent>();

        /**
         * Records each toolbar event instead of acting on it, so the tests can inspect the type
         * and source.
         */
        public void handleEvent(ButtonEvent e) {
            events.add(e);
        }
    }

    private Frame frame;

    @AfterEach
    void close() {
        // frame is still null when a test fails before showing anything.
        if (frame != null)
            frame.dispose();
    }

    /** A row as the toolbar table parser fills it: name, art number and help text id. */
    private static ButtonConfig row(String name, int art, String help) {
        // Every row gets the same fixed style, visibility and border values, so only the three
        // arguments differ between rows.
        ButtonConfig c = new ButtonConfig();
        c.label = name;
        c.style = 1;
        c.group = art;
        c.visible = true;
        c.armed = true;
        c.borderStyle = 1;
        c.imageName = help;
        return c;
    }

    private ImageCache show(Viewer viewer, ImageCache bar, ButtonConfig[] rows) throws Exception {
        // populate builds one button per row and stores it in that row's button field, which the
        // assertions read afterwards.
        bar.populate(rows, true, 0, viewer, null, null, null, null, "toolbar");
        frame = new Frame();
        // The frame gets a background so its buttons are painted, as in the dialog tests.
        frame.setBackground(java.awt.SystemColor.control);
        Gui.onEdt(() -> {
            frame.add(bar);
            frame.setSize(300, 80);
            frame.setVisible(true);
        });
        return bar;
    }

    @Test
    void clickedToolbarButtonSendsItsCommandToTheViewer() throws Exception {
        Viewer viewer = new Viewer();
        ButtonConfig zoom = row("zoomin", 5, "114");
        ButtonConfig gap = row("spacer", 0, "0");
        ButtonConfig fit = row("best", 11, "118");
        ImageCache bar = show(viewer, new ImageCache(viewer, "toolbar", new Dimension(22, 20), new Dimension(20, 17),
                "toolPanel1", 0, false, ImageCache.TOP), new ButtonConfig[] { zoom, gap, fit });

        // The row with art number 0 becomes a spacer, not a button.
        assertTrue(gap.button.isSpacer());
        // The button's image number is the art number from its row.
        assertEquals(5, zoom.button.getImageFile());
        // Clicking the fit button should deliver a type 1 event from the toolbar, and the
        // toolbar's command becomes that row's label.
        Gui.click(fit.button, 1);

        ButtonEvent e = viewer.events.lastElement();
        assertEquals(1, e.getType());
        assertSame(bar, e.getSource());
        assertEquals("best", bar.getCommand());
    }

    @Test
    void collapsedToolbarIsAStripUntilItSlidesOut() throws Exception {
        Viewer viewer = new Viewer();
        ImageCache bar = new ImageCache(viewer, "toolbar", new Dimension(22, 20), new Dimension(20, 17), "toolPanel2",
                0, true, ImageCache.BOTTOM);
        show(viewer, bar, new ButtonConfig[] { row("thumbs", 19, "131") });
        // Once collapsed, the toolbar asks only for the depth of a strip.
        bar.setCollapsed(true);
        assertEquals(ImageCache.COLLAPSED_DEPTH, bar.getPreferredHeight());

        // A press on the collapsed strip sends the viewer a type 3 event.
        Gui.onEdt(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0L, 0, 5, 2, 1, false)));
        assertEquals(3, viewer.events.lastElement().getType());

        // Expanding it again restores the toolbar's full preferred extent as its height.
        bar.setExpanded(true);
        assertEquals(bar.getPreferredExtent(), bar.getPreferredHeight());
    }

    @Test
    void hoveredButtonShowsItsHelpAsATip() throws Exception {
        final jiPanel host = new jiPanel("host", null);
        frame = new Frame();
        frame.setBackground(java.awt.SystemColor.control);
        final jiImageButton button = new jiImageButton("tips", 1, -1, -1, false, true, false, true, 2, "0", "0", 1,
                false, null, null, true, null, 0, "zoomin", true);
        // The help text is set before the controller is attached and is what the tip later shows.
        button.setHelpTextRaisedDirect("Zoom in");
        Gui.onEdt(() -> {
            frame.add(host);
            host.add(button);
            button.setBounds(10, 10, 22, 20);
            frame.setSize(300, 200);
            frame.setVisible(true);
        });
        // The controller is given the panel as its host, so the tip is added as a child of that
        // panel.
        TooltipController tips = new TooltipController("tips", host, false, false, "tips");
        button.addTipListener(tips);

        // The tip is checked straight after this call, so entering the button must create it
        // during the dispatch.
        Gui.onEdt(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_ENTERED, 0L, 0, 5, 5, 0, false)));

        // The tip is expected to be the host's first child, since the button is the only other
        // component and is not in the host's list at index 0.
        TooltipController.TooltipPanel tip = (TooltipController.TooltipPanel) host.getComponent(0);
        assertEquals("Zoom in", tip.text);
        // The button ends at y 30 (10 + 20), so the tip must lie below it and have some width.
        assertTrue(tip.getWidth() > 0 && tip.getY() >= 30);
    }
}
