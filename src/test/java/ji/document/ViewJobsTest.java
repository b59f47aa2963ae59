/*
 * Drives the view jobs of the standalone viewer and checks each one on the pixels the page view
 * paints. One viewer, held in v, opens once in start() and closes in stop(), so every test
 * inherits what the last one left, and reset() puts the view back before each test. Commands enter
 * through cmd(), keys through key(), and mouse input through mouse() and drag(). Results are read
 * back by level(), dark(), blockAt() and inkIn(), which map page fractions onto the view's current
 * image bounds in a fresh snapshot. Commands that finish later are polled with Viewers.waitFor.
 */
package ji.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ji.document.Viewers.menuItem;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.graphic.SidePanel;
import app.image.Image2;
import ji.adjustment.AdjustmentDialog;

/**
 * The view jobs (zoom, fit, zoom area, magnifier, rotate, flip, invert, image adjust, view modes,
 * scrolling, keys, tooltips, crop and undo) on page 1 of a 3-page TIFF in the standalone viewer:
 * each runs from its toolbar action name through the panel's dispatcher with a null event, as the
 * toolbar passes it, and is checked on what the page view paints. Page 1 is 400 x 520 with a black
 * block centred at (0.2, 0.5) of the page and its title near the top (needs a display: XVFB=1).
 */
class ViewJobsTest {

    /**
     * Shared by all tests and never replaced. State that reset() does not clear carries into the
     * next test: the current page, the thumbnail layout, and a dialog left open.
     */
    private static Viewers.Viewer v;

    @BeforeAll
    static void start() throws Exception {
        // A new temporary directory for each run holds the generated TIFF, so runs never read each
        // other's files.
        File dir = Files.createTempDirectory("viewjobs").toFile();
        // Three LZW pages of 400 x 520 made by the harness. standalone polls for up to 15 s until
        // page 1 is current before it returns.
        v = Viewers.standalone(Viewers.tiff(dir, "view.tif", "LZW", 3).getPath());
    }

    @AfterAll
    static void stop() {
        // v stays null when start() failed before assigning it, and this guard keeps that case
        // from adding a NullPointerException.
        if (v != null) v.close();
    }

    /** Page view, best fit, nothing turned, mirrored, inverted or adjusted. */
    @BeforeEach
    void reset() throws Exception {
        // View mode 0 is the page alone, as keyboardShortcuts reads it after F2. The command is
        // only sent when another mode is on.
        if (v.panel.getViewMode() != 0) cmd("page");
        // the panel keeps invert and the levels itself and puts them back on the view
        if (v.panel.isInverted()) cmd("invert");
        // Each reset command returns its level to 50, the neutral value the brightness test reads
        // back after resetbrightness.
        cmd("resetbrightness");
        cmd("resetcontrast");
        cmd("resetluminance");
        Image2 view = v.view();
        // These states are cleared straight on the view rather than with toggle commands, so their
        // current state does not need to be known first.
        view.setRotation(0);
        view.setPageMode(0, false);
        view.setZoomAreaMode(false);
        view.setCropMode(false);
        view.setMagnifier(false);
        // Best fit comes last, after the turn is cleared. block() and the fraction reads assume
        // this starting layout.
        cmd("best");
    }

    /** The toolbar's way in: the action name, a left click's modifiers, no point, no event. */
    private static void cmd(String name) {
        // Every toolbar command in these tests passes through this single call. If the way the
        // toolbar calls handleCommand changes, this line must change with it.
        v.panel.handleCommand(name, InputEvent.BUTTON1_MASK, null, null);
    }

    private static void key(int code, int modifiers) {
        // keyPressed is called directly instead of going through the event queue, so keyboard
        // focus plays no part. The event carries a key code and no character.
        v.panel.keyPressed(new KeyEvent(v.panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code,
                KeyEvent.CHAR_UNDEFINED));
    }

    /** The grey level (0 black .. 255 white) the view paints at (fx, fy) of the page as shown. */
    private static int level(double fx, double fy) throws Exception {
        // The bounds are read before the snapshot in the same call, so the fractions map onto the
        // layout currently shown.
        Rectangle b = v.view().getImageBounds();
        // The low byte is the blue channel, which equals the grey level for grey pixels. For
        // example, bounds at x 10 and width 200 turn fx 0.2 into column 10 + 40 = 50.
        return v.snapshot().getRGB(b.x + (int) (fx * b.width), b.y + (int) (fy * b.height)) & 0xff;
    }

    private static boolean dark(double fx, double fy) throws Exception {
        // 128 splits the 0..255 range in half, so anything darker than mid-grey counts as ink.
        return level(fx, fy) < 128;
    }

    /** Whether the block of page 1 is shown at (fx, fy) of the page as shown, and nowhere else. */
    private static boolean blockAt(double fx, double fy) throws Exception {
        // The block's own spot, then the spots where a half turn or mirror, a quarter turn
        // clockwise and a quarter turn anticlockwise move it.
        double[][] spots = { { 0.2, 0.5 }, { 0.8, 0.5 }, { 0.5, 0.2 }, { 0.5, 0.8 } };
        for (double[] s : spots)
            if (dark(s[0], s[1]) != (s[0] == fx && s[1] == fy)) return false;
        return true;
    }

    /** Dark pixels of the page as shown in the band of rows from fy0 to fy1 (inside the frame). */
    private static int inkIn(double fy0, double fy1) throws Exception {
        BufferedImage img = v.snapshot();
        Rectangle b = v.view().getImageBounds();
        int n = 0;
        // Rows run from fy0 to fy1 of the page height. Columns skip the outer twentieth on each
        // side, so the black frame is not counted: at a width of 400 they run from 20 to 379.
        for (int y = b.y + (int) (fy0 * b.height); y < b.y + (int) (fy1 * b.height); y++)
            for (int x = b.x + b.width / 20; x < b.x + b.width * 19 / 20; x++)
                if ((img.getRGB(x, y) & 0xff) < 128) n++;
        return n;
    }

    private static void mouse(int id, int x, int y) throws Exception {
        Image2 view = v.view();
        // Press and drag carry the left-button-down mask, while release and move carry none, as
        // real input would.
        int mods = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        MouseEvent e = new MouseEvent(view, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1);
        // invokeAndWait returns only after the view has handled the event on the event thread, so
        // the next snapshot shows its effect.
        EventQueue.invokeAndWait(() -> view.dispatchEvent(e));
    }

    /**
     * A drag from r's top-left corner to its bottom-right corner, in the view's own coordinates.
     */
    private static void drag(Rectangle r) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, r.x, r.y);
        mouse(MouseEvent.MOUSE_DRAGGED, r.x + r.width, r.y + r.height);
        mouse(MouseEvent.MOUSE_RELEASED, r.x + r.width, r.y + r.height);
    }

    /** Where the block of page 1 is in the view (untouched page). */
    private static Rectangle block() {
        Rectangle b = v.view().getImageBounds();
        // The page helper draws the block a sixth of the page wide and high, centred at (0.2,
        // 0.5), so its corner sits at 0.2 - 1/12 of the width. At 400 x 520 unscaled this gives an
        // offset of (46, 216) and a size of 66 x 86. The result is only right while the page is
        // neither turned nor mirrored.
        return new Rectangle(b.x + (int) ((0.2 - 1.0 / 12) * b.width), b.y + (int) ((0.5 - 1.0 / 12) * b.height),
                b.width / 6, b.height / 6);
    }

    private static Component tooltip(Component c) {
        // Matched by the end of the class name, depth first. The first match wins.
        if (c.getClass().getName().endsWith("TooltipPanel")) return c;
        if (c instanceof java.awt.Container)
            for (Component k : ((java.awt.Container) c).getComponents()) {
                Component r = tooltip(k);
                if (r != null) return r;
            }
        return null;
    }

    private static PageLayout thumbnails() {
        // Reads the engine's private field noteHandler by reflection, as the PageLayout that the
        // thumbnail tests measure and click.
        return (PageLayout) Viewers.field(v.panel.getEngine(), DocumentPanel2.class, "noteHandler");
    }

    @Test
    void zoomInOutAnd100() throws Exception {
        Rectangle fit = v.view().getImageBounds();
        cmd("zoomin");
        // The two-pixel tolerance absorbs the rounding of the scaled bounds.
        assertEquals(2 * fit.width, v.view().getImageBounds().width, 2, "zoom in doubles the page");
        cmd("zoomout");
        assertEquals(fit.width, v.view().getImageBounds().width, 2, "zoom out halves it");
        // The scale is polled, because the bounds are only right once the command's own thread has
        // finished.
        cmd("zoom100"); // runs on a thread of its own
        assertTrue(Viewers.waitFor(() -> v.view().getScale() == 100.0, 5000));
        // 400 x 520 is the size of the generated page, so 100 % shows it pixel for pixel.
        assertEquals(new Dimension(400, 520), v.view().getImageBounds().getSize(), "100 %: one page pixel per screen pixel");
        assertTrue(dark(0.2, 0.5));
    }

    @Test
    void fitWidthHeightAndBest() throws Exception {
        Image2 view = v.view();
        cmd("ftow");
        Dimension area = view.getSurfaceSize();
        assertEquals(area.width, view.getImageBounds().width, 1, "fit to width");
        // If a horizontal scroll bar had appeared, it would take height from the surface, so the
        // two heights would differ.
        assertEquals(view.getHeight(), area.height, "no horizontal scroll bar at fit to width");
        cmd("ftoh");
        area = view.getSurfaceSize();
        assertEquals(area.height, view.getImageBounds().height, 1, "fit to height");
        // Zooming in first gives best a changed state to undo, instead of repeating the fit that
        // reset() left.
        cmd("zoomin");
        cmd("best");
        Rectangle b = view.getImageBounds();
        area = view.getSurfaceSize();
        assertTrue(b.width <= area.width && b.height <= area.height, "best fit shows the whole page");
        // Best fit must touch at least one side of the surface, within one pixel.
        assertTrue(Math.abs(b.width - area.width) <= 1 || Math.abs(b.height - area.height) <= 1, "and fills one side");
        assertTrue(dark(0.2, 0.5));
    }

    @Test
    void zoomAreaZoomsOnTheDraggedRectangleAndTogglesOff() throws Exception {
        Image2 view = v.view();
        cmd("zoomarea");
        assertTrue(view.isZoomArea());
        double before = view.getScale();
        drag(block());
        // The block is a sixth of the page on each side, so fitting it to the view should raise
        // the scale far more than twofold; 2 leaves slack.
        assertTrue(view.getScale() > 2 * before, "zoomed in on the area");
        Dimension area = view.getSurfaceSize();
        // The centre of the surface is read, not the centre of the image bounds, because the
        // zoomed page now overflows the view.
        assertTrue((v.snapshot().getRGB(area.width / 2, area.height / 2) & 0xff) < 128, "the block fills the middle");
        cmd("zoomarea");
        assertFalse(view.isZoomArea(), "the button turns zoom area off again");
    }

    @Test
    void magnifierEnlargesAroundTheMouse() throws Exception {
        Rectangle k = block();
        // p lies 6 pixels inside the block's right edge, so p.x + 9 is 3 pixels outside it.
        // Doubled around p, the 6 pixels become 12, which puts p.x + 9 inside the enlarged block.
        Point p = new Point(k.x + k.width - 6, k.y + k.height / 2);
        assertTrue((v.snapshot().getRGB(p.x + 9, p.y) & 0xff) > 128, "right of the block without the magnifier");
        cmd("magnify");
        assertTrue(v.view().isMagnifierShown());
        mouse(MouseEvent.MOUSE_MOVED, p.x, p.y);
        assertTrue((v.snapshot().getRGB(p.x + 9, p.y) & 0xff) < 128, "the block is twice as wide under the magnifier");
        // magnify toggles, so the second call removes the magnifier, and the pixel is light again.
        cmd("magnify");
        assertTrue((v.snapshot().getRGB(p.x + 9, p.y) & 0xff) > 128);
    }

    @Test
    void rotateRightHalfAndLeft() throws Exception {
        // The steps go 90, then 270 after the half turn, then 180 after the quarter turn back. The
        // block moves from the top to the bottom and then to the right.
        cmd("rotr");
        assertTrue(blockAt(0.5, 0.2), "a quarter turn clockwise brings the left edge to the top");
        cmd("rotv");
        assertTrue(blockAt(0.5, 0.8), "half a turn more");
        cmd("rotl");
        assertTrue(blockAt(0.8, 0.5), "a quarter turn back: upside down");
        assertEquals(180, v.view().getRotation());
    }

    @Test
    void flipHorizontalAndVertical() throws Exception {
        // The preview width is recorded first so the end of the test can show that flipping leaves
        // the thumbnails alone.
        int thumbSize = thumbnails().getPreviewSize().width;
        // The title is drawn with its baseline at a fifth of the height, inside the band from 0.08
        // to 0.25, and the band near the bottom holds no ink.
        assertTrue(inkIn(0.08, 0.25) > 0 && inkIn(0.75, 0.92) == 0, "title at the top");
        cmd("fliph");
        // Flips finish later, so the page mode is polled. Here it behaves as two bits: 1 after
        // fliph, 3 once flipv is added, and 2 once fliph is taken back.
        assertTrue(Viewers.waitFor(() -> v.view().getPageMode() == 1, 5000));
        assertTrue(blockAt(0.8, 0.5), "mirrored left to right");
        cmd("flipv");
        assertTrue(Viewers.waitFor(() -> v.view().getPageMode() == 3, 5000), "both mirrors");
        // A top-to-bottom mirror keeps the block at mid-height, so only the title bands show the
        // vertical flip.
        assertTrue(blockAt(0.8, 0.5));
        assertTrue(inkIn(0.08, 0.25) == 0 && inkIn(0.75, 0.92) > 0, "title at the bottom");
        cmd("fliph");
        assertTrue(Viewers.waitFor(() -> v.view().getPageMode() == 2, 5000), "the second click takes the mirror back");
        assertTrue(blockAt(0.2, 0.5));
        assertEquals(thumbSize, thumbnails().getPreviewSize().width, "the thumbnails keep their size");
    }

    /** The window's menu bar holds the panel's menus: its flip item mirrors the page. */
    @Test
    void menuBarFlipsThePage() throws Exception {
        java.awt.MenuBar bar = v.window.getMenuBar();
        assertNotNull(bar, "the viewer window has a menu bar");
        // The close item shows that the menus for an open document have been built, so later
        // searches can find the view items.
        assertTrue(Viewers.waitFor(() -> menuItem(bar, "close") != null, 5000), "with a document open the file menu offers close");
        for (int turn = 1; turn <= 2; turn++) {
            // the panel drops an item event while it runs a command (it is disabled meanwhile), and the
            // bar's menus are rebuilt while documents open: the item is taken and clicked on the event
            // thread in one go, once it is there and the panel takes input
            assertTrue(Viewers.waitOnEventThread(() -> {
                java.awt.MenuItem flip = menuItem(bar, "fliph");
                if (flip == null || !v.panel.isEnabled()) return false;
                flip.dispatchEvent(new java.awt.event.ItemEvent((java.awt.ItemSelectable) flip,
                        java.awt.event.ItemEvent.ITEM_STATE_CHANGED, flip, java.awt.event.ItemEvent.SELECTED));
                return true;
            }, 5000), "the flip item, with the panel taking input");
            // reset() leaves the page unmirrored, so the first flip expects mode 1 and the second
            // expects 0.
            int mode = turn == 1 ? 1 : 0;
            assertTrue(Viewers.waitFor(() -> v.view().getPageMode() == mode, 5000), "flip " + turn);
        }
    }

    /** The menu bar's fit and magnifier ticks follow the view after each command and page change. */
    @Test
    void menuTicksFollowTheFitAndTheMagnifier() throws Exception {
        java.awt.MenuBar bar = v.window.getMenuBar();
        // An item that is missing, or is not a checkbox item, counts as unticked.
        java.util.function.Predicate<String> tick = action -> {
            java.awt.MenuItem item = menuItem(bar, action);
            return item instanceof java.awt.CheckboxMenuItem && ((java.awt.CheckboxMenuItem) item).getState();
        };
        String[] fits = { "ftoh", "ftow", "best" }; // Image2's fit codes 0, 1, 2
        // Exactly the item at index fit must be ticked. fit 3 matches no index, so fitTicked(3)
        // means that no fit item is ticked.
        java.util.function.IntPredicate fitTicked = fit -> {
            for (int i = 0; i < fits.length; i++)
                if (tick.test(fits[i]) != (i == fit)) return false;
            return true;
        };
        assertTrue(Viewers.waitFor(() -> menuItem(bar, "magnify") != null, 5000), "the view menu");
        cmd("ftow");
        assertTrue(Viewers.waitFor(() -> fitTicked.test(1), 5000), "fit to width ticked alone");
        cmd("magnify");
        assertTrue(Viewers.waitFor(() -> tick.test("magnify"), 5000), "the magnifier ticked");
        boolean[] shown = { false };
        ji.v1event.ActionHandler rendered = e -> {
            // Set from whatever thread delivers the event, and read only by polling.
            shown[0] |= e.getType() == 34 && e.getPage() == 2; // the page-shown pass's "page rendered"
            return null;
        };
        // The handler only stays attached for the page change. The finally block removes it, even
        // on failure, so it does not outlive this test.
        v.panel.addActionHandler(rendered);
        try {
            cmd("pagenext");
            assertTrue(Viewers.waitFor(() -> shown[0], 5000), "page 2 shown");
        } finally {
            v.panel.removeActionHandler(rendered);
        }
        // Read without waiting, once page 2 has rendered, so the ticks must already be right at
        // that point.
        assertTrue(fitTicked.test(1) && tick.test("magnify"), "both ticks kept on the next page");
        // Going back to page 1 matters because reset() does not change the page, and the other
        // tests assume page 1.
        cmd("pageprev");
        cmd("zoomin");
        assertTrue(Viewers.waitFor(() -> fitTicked.test(3), 5000), "no fit ticked after zooming");
        cmd("magnify");
        assertTrue(Viewers.waitFor(() -> !tick.test("magnify"), 5000), "the magnifier unticked");
        assertTrue(Viewers.waitFor(() -> v.panel.getCurrentPage() == 1, 5000));
    }

    /**
     * Clicks the menu bar's item of that action once it is enabled and the panel takes input (both
     * read on the event thread, as the click); false when it stays off.
     */
    private static boolean clickMenu(String action) throws Exception {
        // Each attempt looks up the item and clicks it in one event-thread step, retrying every 50
        // ms for up to 5 s.
        return Viewers.waitOnEventThread(() -> {
            java.awt.MenuItem item = menuItem(v.window.getMenuBar(), action);
            if (item == null || !item.isEnabled() || !v.panel.isEnabled()) return false;
            // The ActionEvent carries the item's own command, as a real menu selection would.
            item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
            return true;
        }, 5000);
    }

    /** The refresh that inverting starts puts back the view mode, so the zoom items stay on. */
    @Test
    void menuZoomInAfterRotateAndInvert() throws Exception {
        cmd("rotr");
        cmd("invert");
        // the panel starts the refresh (its worker) before it clears invertChanging
        assertTrue(Viewers.waitFor(() -> {
            Thread refresh = (Thread) Viewers.field(v.panel, DocumentPanel.class, "worker");
            return !(Boolean) Viewers.field(v.panel, DocumentPanel.class, "invertChanging") && (refresh == null || !refresh.isAlive());
        }, 5000), "the refresh has run");
        double scale = v.view().getScale();
        assertTrue(clickMenu("zoomin"), "the menu's zoom in is on");
        // 1.9 rather than 2 leaves room for rounding in a doubling zoom.
        assertTrue(Viewers.waitFor(() -> v.view().getScale() > 1.9 * scale, 5000), "and zooms in");
    }

    /** The menu's thumbnail size items follow the layout: off for the page alone, on beside the thumbnails. */
    @Test
    void menuThumbnailSizeItemsInAThumbnailLayout() throws Exception {
        java.awt.MenuBar bar = v.window.getMenuBar();
        assertTrue(Viewers.waitFor(() -> {
            // The item is looked up again on each poll because the menus are rebuilt. A reference
            // held from earlier could be stale.
            java.awt.MenuItem larger = menuItem(bar, "thumbslarger"); // read once: the menus are rebuilt
            return larger != null && !larger.isEnabled();
        }, 5000), "off for the page alone");
        cmd("thumbsbottom");
        // The size is taken after the layout change, so the reset is compared with the size of the
        // bottom layout.
        int size = thumbnails().getPreviewSize().width;
        assertTrue(clickMenu("thumbslarger"), "on with the thumbnails below the page");
        assertTrue(Viewers.waitFor(() -> thumbnails().getPreviewSize().width > size, 5000), "larger thumbnails");
        assertTrue(clickMenu("thumbsreset"));
        assertTrue(Viewers.waitFor(() -> thumbnails().getPreviewSize().width == size, 5000), "back to their size");
    }

    @Test
    void invertKeepsTheRotation() throws Exception {
        cmd("rotr");
        // After the quarter turn the block sits at the top middle, so (0.8, 0.8) is plain white
        // paper.
        assertTrue(level(0.8, 0.8) > 200);
        cmd("invert");
        assertTrue(Viewers.waitFor(() -> {
            try {
                return level(0.8, 0.8) < 50;
            } catch (Exception e) {
                return false;
            }
        }, 5000), "white turns black");
        // (0.5, 0.2) is where the quarter turn put the block, so its black is now white.
        assertTrue(level(0.5, 0.2) > 200, "black turns white");
        assertTrue(Viewers.waitFor(() -> !(Boolean) Viewers.field(v.panel, DocumentPanel.class, "invertChanging"), 5000),
                "the refresh the panel starts after inverting has run");
        assertEquals(90, v.view().getRotation(), "the page stays turned");
        cmd("invert");
        // Read without polling: the refresh started by the first invert has already finished at
        // this point.
        assertTrue(level(0.8, 0.8) > 200);
    }

    @Test
    void brightnessContrastAndLuminanceButtons() throws Exception {
        // The panel keeps the three levels from 0 to 100 (50 leaves the page as it is) and steps
        // them by 10.
        Image2 view = v.view();
        // Five steps of 10 take the level from 50 to 100.
        for (int i = 0; i < 5; i++) cmd("increasebrightness");
        assertTrue(Viewers.waitFor(() -> view.getLevelA() == 100, 5000));
        assertTrue(level(0.2, 0.5) > 200, "full brightness: black becomes white");
        cmd("resetbrightness");
        assertTrue(Viewers.waitFor(() -> view.getLevelA() == 50, 5000));
        assertTrue(dark(0.2, 0.5));
        // Three steps down take contrast from 50 to 20.
        for (int i = 0; i < 3; i++) cmd("decreasecontrast");
        assertTrue(Viewers.waitFor(() -> view.getLevelB() == 20, 5000));
        int grey = level(0.2, 0.5);
        assertTrue(grey > 60 && grey < 128, "low contrast: black becomes dark grey, was " + grey);
        assertTrue(level(0.8, 0.8) < 192, "and white light grey");
        cmd("increaseluminance");
        cmd("increaseluminance");
        // Two steps up take luminance from 50 to 70.
        assertTrue(Viewers.waitFor(() -> view.getLevelC() == 70, 5000));
        assertTrue(level(0.2, 0.5) > grey + 30, "a higher gamma lightens the grey");
        cmd("resetluminance");
        cmd("resetcontrast");
        assertTrue(Viewers.waitFor(() -> view.getLevelB() == 50 && view.getLevelC() == 50, 5000));
        // The message holds all three levels and both readings, so a failure shows which of them
        // is off.
        assertTrue(level(0.2, 0.5) < 20 && level(0.8, 0.8) > 235, "back to black and white " + view.getLevelA() + " " + view.getLevelB() + " " + view.getLevelC() + " " + level(0.2, 0.5) + " " + level(0.8, 0.8));
    }

    @Test
    void adjustPopupSlidersSetTheView() throws Exception {
        cmd("adjust");
        // The popup is read by reflection from the panel's actionPanel field, and its first slider
        // drives brightness.
        SidePanel popup = (SidePanel) Viewers.field(v.panel, DocumentPanel.class, "actionPanel");
        assertTrue(popup.isVisible() && popup.getWidth() > 0, "the adjust button shows the popup");
        Scrollbar brightness = ((Scrollbar[]) Viewers.field(popup, SidePanel.class, "sliders"))[0];
        // Scrollbar.setValue fires no AdjustmentEvent in AWT, so the event below is dispatched by
        // hand for the listener to see.
        brightness.setValue(100);
        // The highest value a user can reach is the maximum minus the visible amount.
        assertEquals(100, brightness.getMaximum() - brightness.getVisibleAmount(), "the slider keeps its range (0..100)");
        EventQueue.invokeAndWait(() -> brightness.dispatchEvent(new AdjustmentEvent(brightness,
                AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 100)));
        assertTrue(level(0.2, 0.5) > 200, "the brightness slider reaches the page");
        cmd("adjust");
        assertFalse(popup.isVisible(), "pressed again, the button hides it");
    }

    @Test
    void adjustImageDialogMovesThePage() throws Exception {
        cmd("adjustImage");
        AdjustmentDialog dialog = (AdjustmentDialog) Viewers.field(v.panel, DocumentPanel.class, "adjustmentDialog");
        try {
            assertNotNull(dialog);
            assertSame(v.view().getAdjustment(), dialog.getTarget(), "the dialog edits the view's adjustment");
            ((Checkbox) Viewers.field(dialog, AdjustmentDialog.class, "background")).setState(true);
            Rectangle b = v.view().getImageBounds();
            // One page row as a fraction of the height, so the probes scale with any fit.
            double row = 1.0 / 520;
            // The first probe sits 4 rows inside the block's top edge and the second 6 rows below
            // its bottom edge. Moving the page down 10 rows puts the first probe above the block
            // and the second inside it.
            assertTrue(dark(0.2, 0.5 - 1.0 / 12 + 4 * row) && !dark(0.2, 0.5 + 1.0 / 12 + 6 * row));
            dialog.actionPerformed(new ActionEvent(dialog, 0, "down"));
            dialog.actionPerformed(new ActionEvent(dialog, 0, "down"));
            // The bounds stay the same, so the page moves inside its frame rather than the frame
            // moving.
            assertEquals(b, v.view().getImageBounds());
            assertTrue(!dark(0.2, 0.5 - 1.0 / 12 + 4 * row) && dark(0.2, 0.5 + 1.0 / 12 + 6 * row),
                    "the page moved down 10 pixels");
            dialog.actionPerformed(new ActionEvent(dialog, 0, "reset"));
            assertTrue(dark(0.2, 0.5 - 1.0 / 12 + 4 * row) && !dark(0.2, 0.5 + 1.0 / 12 + 6 * row), "and back");
        } finally {
            // The dialog is hidden even on failure, so no later test inherits it.
            v.panel.setAdjustmentShown(false);
        }
    }

    @Test
    void viewModesOfThePageToolbar() throws Exception {
        PageLayout thumbs = thumbnails();
        // Each layout is checked on where the thumbnails sit relative to the page view.
        cmd("thumbsleft");
        assertTrue(thumbs.isVisible() && v.view().isVisible(), "thumbnails beside the page");
        assertTrue(thumbs.getX() < v.view().getX());
        cmd("thumbsbottom");
        assertTrue(thumbs.getY() > v.view().getY(), "thumbnails below the page");
        cmd("thumbs");
        assertTrue(thumbs.isVisible() && !v.view().isVisible(), "thumbnails only");
        cmd("twopage");
        assertTrue(Viewers.waitFor(() -> thumbs.getCellBounds(2).width > 150, 5000), "two large pages");
        BufferedImage img = new BufferedImage(thumbs.getWidth(), thumbs.getHeight(), BufferedImage.TYPE_INT_RGB);
        // The layout is painted into its own image on the event thread, because the snapshot only
        // covers the page view.
        EventQueue.invokeAndWait(() -> thumbs.paint(img.createGraphics()));
        Rectangle one = thumbs.getCellBounds(1), two = thumbs.getCellBounds(2);
        assertEquals(one.y, two.y, "side by side");
        assertTrue((img.getRGB(two.x + two.width / 2, two.y + two.width / 2) & 0xff) < 128, "page 2's block in its middle");
        // Page 1's block sits at 0.2 of the width, so the middle of its cell stays light.
        assertTrue((img.getRGB(one.x + one.width / 2, one.y + one.width / 2) & 0xff) > 128, "page 1's is not");
        cmd("page");
        assertTrue(!thumbs.isVisible() && v.view().isVisible(), "the page alone again");
    }

    @Test
    void thumbnailClickShowsItsPage() throws Exception {
        cmd("thumbsleft");
        PageLayout thumbs = thumbnails();
        // Clicks go 3, then 2, then 1, so each click changes the page, and the shared viewer ends
        // on page 1.
        for (int page : new int[] { 3, 2, 1 }) {
            Rectangle c = thumbs.getCellBounds(page);
            EventQueue.invokeAndWait(() -> thumbs.dispatchEvent(new MouseEvent(thumbs, MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, c.x + c.width / 2, c.y + c.height / 2, 1, false,
                    MouseEvent.BUTTON1)));
            assertTrue(Viewers.waitFor(() -> {
                try {
                    // A snapshot can fail while the view changes, and a failure counts as not
                    // shown yet.
                    return Viewers.showsPage(v.snapshot(), v.view().getImageBounds(), page);
                } catch (Exception e) {
                    return false;
                }
            }, 5000), "a click on thumbnail " + page + " shows its page");
            assertTrue(Viewers.waitFor(() -> v.panel.getCurrentPage() == page, 5000), "the page script's page: " + v.panel.getCurrentPage());
        }
    }

    @Test
    void scrollBarsWheelAndScrollCommands() throws Exception {
        Image2 view = v.view();
        // The scroll bars are private fields of the view, read by reflection.
        Scrollbar vBar = (Scrollbar) Viewers.field(view, Image2.class, "vBar");
        Scrollbar hBar = (Scrollbar) Viewers.field(view, Image2.class, "hBar");
        assertFalse(vBar.isVisible() || hBar.isVisible(), "no bars at best fit");
        cmd("zoomin");
        // Two zoom steps take the page to four times best fit, so it overflows in both directions.
        cmd("zoomin");
        assertTrue(vBar.isVisible() && hBar.isVisible(), "bars when the page is larger than the view");
        int y = view.getScrollY();
        // The wheel rotation is 2 (positive) with a scroll amount of 3; a positive rotation is
        // expected to scroll down.
        MouseWheelEvent wheel = new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 50, 50, 0,
                false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 2);
        EventQueue.invokeAndWait(() -> view.dispatchEvent(wheel));
        assertTrue(view.getScrollY() > y, "the wheel scrolls down");
        assertEquals(view.getScrollY(), vBar.getValue(), "and moves the bar");
        int x = view.getScrollX();
        cmd("scrolleast");
        assertTrue(view.getScrollX() > x, "scroll east");
        // The wheel has already moved down, so there is room to go north.
        y = view.getScrollY();
        cmd("scrollnorth");
        assertTrue(view.getScrollY() < y, "scroll north");
    }

    @Test
    void keyboardShortcuts() throws Exception {
        // Keys found in the shortcut table run their action on a thread of its own.
        Image2 view = v.view();
        double fit = view.getScale();
        key(KeyEvent.VK_ADD, 0);
        assertTrue(Viewers.waitFor(() -> view.getScale() > fit, 5000), "+ zooms in");
        key(KeyEvent.VK_F11, 0);
        // Best fit is compared with a tolerance of 0.01 because the scale is a double.
        assertTrue(Viewers.waitFor(() -> Math.abs(view.getScale() - fit) < 0.01, 5000), "F11 best fit");
        key(KeyEvent.VK_R, 0);
        assertTrue(Viewers.waitFor(() -> view.getRotation() == 90, 5000), "R turns right");
        assertTrue(blockAt(0.5, 0.2));
        key(KeyEvent.VK_I, 0);
        // Pixel (5, 5) lies in the white margin inside the frame, so once inverted it reads as
        // opaque black.
        assertTrue(Viewers.waitFor(() -> view.getImage(true).getRGB(5, 5) == 0xff000000, 5000), "I inverts");
        key(KeyEvent.VK_F3, 0);
        assertTrue(Viewers.waitFor(() -> v.panel.getViewMode() == 5, 5000), "F3 thumbnails");
        key(KeyEvent.VK_F2, 0);
        assertTrue(Viewers.waitFor(() -> v.panel.getViewMode() == 0, 5000), "F2 the page");
        // The test waits here so that reset()'s invert check does not run while the refresh is
        // still in progress.
        assertTrue(Viewers.waitFor(() -> !(Boolean) Viewers.field(v.panel, DocumentPanel.class, "invertChanging"), 5000),
                "the refresh the panel starts after inverting has run");
    }

    @Test
    void toolbarButtonsShowTheirTooltip() throws Exception {
        Component button = Viewers.toolbarButton(v.panel, "zoomin");
        assertNotNull(button);
        // Dispatched on the event thread, with a point inside the button.
        EventQueue.invokeAndWait(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_ENTERED,
                System.currentTimeMillis(), 0, 5, 5, 0, false)));
        Component found = tooltip(v.window);
        assertNotNull(found, "a tooltip panel");
        Component shown = found;
        // the tip is sized first and then moved below the button
        assertTrue(Viewers.waitFor(() -> {
            // The polled state is the tip showing, with a width, and then placed below the button.
            if (!shown.isShowing() || shown.getWidth() <= 0) return false;
            Point b = button.getLocationOnScreen(), t = shown.getLocationOnScreen();
            // The tip may sit up to 60 pixels to either side, and its top may start one pixel
            // above the button's bottom edge.
            return Math.abs(t.x - b.x) < 60 && t.y >= b.y + button.getHeight() - 1;
        }, 5000), "shown below the button");
    }

    @Test
    void cropAndUndo() throws Exception {
        Image2 view = v.view();
        cmd("crop");
        assertTrue(view.isCropMode());
        Rectangle k = block();
        // The rectangle reaches 10 screen pixels beyond the block on each side.
        drag(new Rectangle(k.x - 10, k.y - 10, k.width + 20, k.height + 20));
        BufferedImage page = view.getImage(false);
        // The block alone is 66 x 86 page pixels. The bounds allow the margin without accepting
        // anything near the full 400 x 520.
        assertTrue(page.getWidth() < 120 && page.getHeight() < 140, "the page is cropped to the rectangle");
        Rectangle b = view.getImageBounds();
        assertTrue((v.snapshot().getRGB(b.x + b.width / 2, b.y + b.height / 2) & 0xff) < 128, "to the block");
        cmd("undo");
        // Undo must restore the full width of 400, and the untouched layout that blockAt checks.
        assertEquals(400, view.getImage(false).getWidth(), "undo brings the whole page back");
        assertTrue(blockAt(0.2, 0.5));
    }
}
