/*
 * Drives a shown TIFF page through its annotation tools with synthetic AWT mouse and key events,
 * then checks the resulting annotations' type, geometry, text, colours and painted pixels. One
 * viewer is opened for the whole class with editing turned on. Before each test, drawing is
 * cancelled and the annotation set is cleared, so every test starts from an empty page. The
 * helpers map page pixels to view points and send events on the event thread. For dialogs, a
 * helper thread waits for the window to show and then answers it, while the test thread goes on to
 * trigger it.
 */
package ji.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.annotate.Annotation;
import app.annotate.AnnotationDialog;
import app.annotate.AnnotationSet;
import app.annotate.SecurityDialog;
import app.graphic.ColorChooserDialog;
import app.graphic.InputDialog;
import app.graphic.jiImageButton;
import app.image.Image2;
import ji.awt.ItemMap;
import ji.awt.PointList;
import ji.awt.Rect;
import ji.document.Viewers.Viewer;

/**
 * The annotation tools on a shown page: editing is turned on with the edit button's command, the
 * annotation tool bar's buttons are clicked and each tool draws its annotation with mouse events
 * sent to the page view; the annotation is selected, moved, resized and deleted with the mouse;
 * the selected annotation's edit tool bar, the note dialog, the properties dialog and the security
 * dialog change it. Points are given in pixels of the 400 x 520 test page.
 */
class AnnotationToolsTest {

    /**
     * One temporary folder for the whole class: the shared page's TIFF, the annotation file saved
     * beside it, and the extra document of the loading test all live here.
     */
    @TempDir
    static File dir;

    /**
     * Opened once in open() and shared by every test; close() disposes it after the last one.
     */
    static Viewer viewer;
    /**
     * The page view all helpers address; the loading test points it at a second viewer for its
     * duration and restores it in a finally block.
     */
    static Image2 view;

    @BeforeAll
    static void open() throws Exception {
        // A one-page CCITT T.6 TIFF is written into the temp folder and opened in a standalone
        // viewer window.
        viewer = Viewers.standalone(Viewers.tiff(dir, "tools.tif", "CCITT T.6", 1).getPath());
        view = viewer.view();
        // The command toggles annotation editing; it is sent on the event thread and waited for
        // because the panel handles it like a user command.
        EventQueue.invokeAndWait(() -> viewer.panel.handleCommand("annedit", 0, null, null));
        // The tool bar appears asynchronously, so the class waits until a showing rectangle button
        // exists before any test runs.
        assertTrue(Viewers.waitFor(() -> button("annrectangle") != null, 5000), "the annotation tool bar");
    }

    @AfterAll
    static void close() {
        // Runs after all tests, so state left by one test (zoom, selected annotation) can carry
        // over; only clear() resets between tests.
        viewer.close();
    }

    @BeforeEach
    void clear() throws Exception {
        // Both calls run on the event thread so they don't race painting; an armed tool or
        // half-drawn polygon from the previous test is dropped before the set is emptied.
        EventQueue.invokeAndWait(() -> {
            view.cancelDrawing();
            view.clearAnnotations();
        });
    }

    // ---------------------------------------------------------------- mouse and keys

    static Point at(int x, int y) {
        // The page's current place and size in the view, which depend on fit mode and window size,
        // so points are recomputed on every call.
        Rectangle b = view.getImageBounds();
        // Scales a page pixel to the view and offsets it by the image origin; e.g. with bounds
        // x=10 and width 800, page x 100 becomes 10 + round(100 × 800 / 400) = 210.
        return new Point(b.x + (int) Math.round(x * b.width / 400.0), b.y + (int) Math.round(y * b.height / 520.0));
    }

    static void mouse(int id, Point p, int clicks) throws Exception {
        // The left-button mask is set only while the button is down (press and drag), as for a
        // real gesture; release and move carry no modifiers.
        int mods = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        MouseEvent e = new MouseEvent(view, id, System.currentTimeMillis(), mods, p.x, p.y, clicks, false, MouseEvent.BUTTON1);
        // Dispatched and waited for on the event thread, so the view has handled each event before
        // the next is built.
        EventQueue.invokeAndWait(() -> view.dispatchEvent(e));
    }

    static void drag(int x0, int y0, int x1, int y1) throws Exception {
        // Both ends are converted once, so the intermediate steps interpolate in view pixels.
        Point a = at(x0, y0), b = at(x1, y1);
        mouse(MouseEvent.MOUSE_PRESSED, a, 1);
        // Four drag steps at quarters of the way, the last landing exactly on the end point; e.g.
        // 0 to 100 view pixels gives 25, 50, 75, 100 (integer division).
        for (int i = 1; i <= 4; i++)
            mouse(MouseEvent.MOUSE_DRAGGED, new Point(a.x + (b.x - a.x) * i / 4, a.y + (b.y - a.y) * i / 4), 0);
        // The release repeats the end point so the tool finishes the shape where the last drag
        // left it.
        mouse(MouseEvent.MOUSE_RELEASED, b, 1);
    }

    static void click(int x, int y, int clicks) throws Exception {
        Point a = at(x, y);
        // A move first lets the view update its hover state (cursor, handle under the mouse)
        // before the press.
        mouse(MouseEvent.MOUSE_MOVED, a, 0);
        // Each press and release pair carries the running click count, so clicks = 2 sends count 1
        // then count 2, which the view reads as a double click.
        for (int c = 1; c <= clicks; c++) {
            mouse(MouseEvent.MOUSE_PRESSED, a, c);
            mouse(MouseEvent.MOUSE_RELEASED, a, c);
        }
    }

    /** Clicks the points one after the other; a double click on the last ends the polygon. */
    static void polygon(int... xy) throws Exception {
        // All pairs but the last are single clicks; for six values i runs 0 and 2 (4 + 3 < 6
        // fails), placing two points before the double click places the third.
        for (int i = 0; i + 3 < xy.length; i += 2)
            click(xy[i], xy[i + 1], 1);
        // Needs at least one pair; the final double click both places the last point and ends the
        // shape.
        click(xy[xy.length - 2], xy[xy.length - 1], 2);
    }

    /** The showing tool bar button of the command. */
    static jiImageButton button(String name) {
        // Searches the whole viewer window, so buttons on any tool bar of it are found.
        return button(viewer.window, name);
    }

    static jiImageButton button(Component c, String name) {
        // Only showing buttons match, so a bar that is put away reads as null even if its
        // components still exist.
        if (c instanceof jiImageButton && name.equals(((jiImageButton) c).getCommand()) && c.isShowing())
            return (jiImageButton) c;
        // Depth-first over the container tree; non-containers contribute no children, ending the
        // recursion.
        for (Component k : c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents() : new Component[0]) {
            jiImageButton b = button(k, name);
            if (b != null) return b;
        }
        // Null when no showing button carries the command, which callers use to detect the bar
        // being put away.
        return null;
    }

    /** Clicks the tool bar button, which must be there and enabled. */
    static void clickBar(String name) throws Exception {
        jiImageButton b = button(name);
        assertNotNull(b, name + " on the tool bar");
        assertTrue(b.isEnabled(), name + " enabled");
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
            // Press and release at (5, 5), inside the button, with no modifiers; this goes through
            // the button's own mouse handling rather than calling its command directly.
            MouseEvent e = new MouseEvent(b, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1);
            EventQueue.invokeAndWait(() -> b.dispatchEvent(e));
        }
    }

    /** A tool of the tool bar: the click reaches the view (its tool changes) on the panel's own threads. */
    static void tool(String name) throws Exception {
        // The active type before the click is kept so the wait can see the change; clicking a tool
        // the view already holds would make the wait run out.
        int before = view.getActiveType();
        clickBar(name);
        // The command is handed on by the panel rather than inside the dispatched click, hence the
        // wait of up to 5 s instead of an immediate check.
        assertTrue(Viewers.waitFor(() -> view.getActiveType() != before, 5000), name + " taken up");
    }

    static void type(String text) throws Exception {
        for (char ch : text.toCharArray()) {
            // Only a KEY_PRESSED event carrying both the key code and the character is built; no
            // KEY_TYPED follows, so the panel must take text from keyPressed.
            KeyEvent k = new KeyEvent(viewer.panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.getExtendedKeyCodeForChar(ch), ch);
            // The panel's listener method is called directly on the event thread instead of
            // dispatching, so focus does not matter.
            EventQueue.invokeAndWait(() -> viewer.panel.keyPressed(k));
        }
    }

    /** Presses a key that types no character (a function, caret or editing key). */
    static void key(int code) throws Exception {
        // CHAR_UNDEFINED marks the key as carrying no character, which is what the text-editing
        // tests check the panel ignores.
        KeyEvent k = new KeyEvent(viewer.panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
        EventQueue.invokeAndWait(() -> viewer.panel.keyPressed(k));
    }

    /** Clicks a marker of the selected annotation's edit tool bar (its bounds are page pixels). */
    static void marker(String name) throws Exception {
        // The view's annotation engine is read by reflection from Image2's private field.
        AnnotationDialog engine = (AnnotationDialog) Viewers.field(view, Image2.class, "annotator");
        // The bar is laid out at the selected annotation by the engine's paint after the last change
        // (setLayoutDirty sets busy, layoutCells clears it and then places the cells); until then
        // cells holds an earlier bar, so it is read on the event thread that paints
        Point[] hit = { null };
        // The predicate runs on the event thread and is retried for up to 5 s until the bar is
        // idle and holds a laid-out cell of that name.
        assertTrue(Viewers.waitOnEventThread(() -> {
            // Both the private busy flag and isBusy() must be false, or cells may still describe
            // the bar before the last change.
            if ((Boolean) Viewers.field(engine, AnnotationDialog.class, "busy") || engine.isBusy()) return false;
            ItemMap cells = (ItemMap) Viewers.field(engine, AnnotationDialog.class, "cells");
            try {
                for (int i = 0; cells != null && i < cells.size(); i++) {
                    Object m = cells.get(i);
                    // Cells are read through reflection on getName and getBounds4 because the cell
                    // type is not visible here.
                    Method n = m.getClass().getMethod("getName"), b = m.getClass().getMethod("getBounds4");
                    n.setAccessible(true);
                    b.setAccessible(true);
                    Rect r = (Rect) b.invoke(m);
                    // A width of 0 means the cell has not been placed yet; if several cells share
                    // the name, the last laid-out one wins because the loop does not stop.
                    if (name.equals(n.invoke(m)) && r.width > 0)
                        hit[0] = at((int) (r.x + r.width / 2), (int) (r.y + r.height / 2));
                }
            } catch (ReflectiveOperationException e) {
                // Reflection failures become unchecked so they can leave the lambda and fail the
                // test.
                throw new IllegalStateException(e);
            }
            return hit[0] != null;
        }, 5000), "marker " + name + " on the laid out edit tool bar");
        // Move, press and release at the cell centre, the same sequence as a single click().
        mouse(MouseEvent.MOUSE_MOVED, hit[0], 0);
        mouse(MouseEvent.MOUSE_PRESSED, hit[0], 1);
        mouse(MouseEvent.MOUSE_RELEASED, hit[0], 1);
    }

    /** Runs answer on the first showing window of the type, on the event thread, once it shows. */
    static <T extends Window> void whenShown(Class<T> type, Consumer<T> answer) {
        // The watcher runs on its own thread so it can be started before the action that opens the
        // window, and is already polling when the window appears.
        new Thread(() -> {
            try {
                // Polls every 50 ms for up to 200 rounds, about 10 s; if no window shows in that
                // time it ends without calling answer, and the test's own assertion then fails.
                for (int t = 0; t < 200; t++) {
                    Thread.sleep(50);
                    for (Window w : Window.getWindows())
                        if (type.isInstance(w) && Viewers.showing(w)) {
                            // Only the first showing match is answered, once, on the event thread,
                            // because the answer touches AWT components.
                            EventQueue.invokeLater(() -> answer.accept(type.cast(w)));
                            return;
                        }
                }
            } catch (InterruptedException e) {
            }
        }).start();
    }

    static void press(Object button) {
        // Each action listener is called directly with command "ok", instead of generating a real
        // click on the button.
        for (ActionListener l : ((Button) button).getActionListeners())
            l.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "ok"));
    }

    static AnnotationSet set() {
        // Can be null before anything is drawn, which the "nothing drawn" checks allow for.
        return view.getMainAnnotationSet();
    }

    static Annotation last() {
        // The most recently added annotation; fails if the set is null or empty.
        return set().getAt(set().size() - 1);
    }

    /**
     * Formats points as "x,y x,y ..." for assertion messages, so a wrong point count shows the
     * points that were made.
     */
    static String points(Annotation a) {
        PointList p = a.getPolygon();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.npoints; i++)
            s.append(i > 0 ? " " : "").append(p.xpoints[i]).append(',').append(p.ypoints[i]);
        return s.toString();
    }

    static void near(long expected, long actual, String what) {
        // Two pixels of slack cover the rounding in at() on the way to the view and back through
        // the view's own conversion to page pixels.
        assertTrue(Math.abs(expected - actual) <= 2, what + ": " + expected + " ~ " + actual);
    }

    /**
     * Checks the annotation's page-pixel bounds against x, y, width and height, each within
     * near()'s tolerance.
     */
    static void box(Annotation a, long x, long y, long w, long h) {
        Rect r = a.getBounds();
        near(x, r.x, "x");
        near(y, r.y, "y");
        near(w, r.width, "width");
        near(h, r.height, "height");
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    void eachToolDrawsItsAnnotationWithTheMouse() throws Exception {
        // Each tool is armed through the bar and draws exactly one annotation; the numbers checked
        // with getType are the values the model reports for each shape.
        tool("annrectangle");
        drag(20, 130, 80, 170);
        assertEquals(1, last().getType());
        box(last(), 20, 130, 60, 40);
        // After one rectangle the active type is back to -1, so each later step must arm its tool
        // again.
        assertEquals(-1, view.getActiveType(), "the tool is put away after one annotation");

        tool("annsquare");
        drag(100, 130, 160, 150);
        // A square takes the larger of the two drag extents as its side: a drag of 60 by 20 gives
        // 60 by 60.
        box(last(), 100, 130, 60, 60);

        tool("annoval");
        // The press point is the centre: dragging from (250, 100) to (280, 120) gives half sizes
        // 30 and 20, so the box is 220, 80, 60, 40.
        drag(250, 100, 280, 120);
        assertEquals(2, last().getType());
        box(last(), 220, 80, 60, 40);

        tool("anncircle");
        // A circle drawn from its centre takes the larger offset as its radius: dx 20 and dy 10
        // give radius 20, so the box is 310, 80, 40, 40.
        drag(330, 100, 350, 110);
        box(last(), 310, 80, 40, 40);

        tool("annline");
        drag(20, 20, 200, 60);
        assertEquals(4, last().getType());
        near(200, last().getEnd().x, "end x");
        near(60, last().getEnd().y, "end y");

        tool("annruler");
        // The ruler reports the same type as the line and is told apart only by isLengthMeasure.
        drag(20, 70, 200, 70);
        assertEquals(4, last().getType());
        assertTrue(last().isLengthMeasure());

        tool("annarrow");
        drag(220, 20, 380, 60);
        assertEquals(5, last().getType());
        box(last(), 220, 20, 160, 40);

        tool("annpoly");
        // Three points with the last one double-clicked close the polygon with exactly three
        // points.
        polygon(40, 200, 120, 180, 100, 260);
        assertEquals(3, last().getType());
        assertEquals(3, last().getPolygon().npoints, points(last()));

        tool("annpolyopen");
        polygon(150, 200, 220, 180, 200, 260, 230, 250);
        assertEquals(6, last().getType());
        assertEquals(4, last().getPolygon().npoints, points(last()));

        tool("annangle");
        // The angle tool reports the open-polygon type with three points and is told apart by
        // isAngleMeasure.
        polygon(250, 200, 280, 250, 320, 200);
        assertEquals(6, last().getType());
        assertTrue(last().isAngleMeasure());
        assertEquals(3, last().getPolygon().npoints, points(last()));

        tool("annfreehand");
        drag(260, 280, 360, 330);
        assertEquals(10, last().getType());
        // The freehand path keeps some of the drag's points (at least four here), and its box
        // spans the whole drag from (260, 280) to (360, 330).
        assertTrue(last().getPolygon().npoints >= 4, points(last()));
        box(last(), 260, 280, 100, 50);

        tool("annredact");
        drag(40, 300, 120, 340);
        assertEquals(11, last().getType());
        // A redaction is filled black.
        assertEquals(Color.black, last().getFillColor());

        tool("annredactpoly");
        polygon(150, 300, 220, 290, 200, 350);
        assertEquals(12, last().getType());
        assertEquals(3, last().getPolygon().npoints);

        tool("annhighlight");
        drag(40, 360, 200, 380);
        assertEquals(13, last().getType());
        assertTrue(last().isFilled() && last().isTransparent());

        tool("annhyperlink");
        drag(220, 360, 300, 380);
        // A hyperlink area reports the highlight's type but is unfilled, which is what tells it
        // apart.
        assertEquals(13, last().getType());
        assertFalse(last().isFilled(), "a hyperlink area is not filled");

        tool("annhighlightpoly");
        polygon(40, 400, 120, 390, 100, 450);
        assertEquals(14, last().getType());

        tool("anntext");
        click(150, 470, 1);
        assertEquals(7, last().getType());
        // A text is placed with its top-left corner at the click; its size comes from the font, so
        // only x and y are really checked.
        box(last(), 150, 470, last().getBounds().width, last().getBounds().height);

        tool("anntext2");
        click(150, 490, 1);
        assertEquals(7, last().getType());
        assertTrue(last().isFilled(), "solid text");

        tool("annnote");
        click(250, 470, 1);
        assertEquals(8, last().getType());
        Rect n = last().getBounds();
        // A note is centred horizontally on the click.
        near(250, n.x + n.width / 2, "note centre");

        // A stamp named "raw:Approved" is registered first; the stamp menu's entry command checked
        // below is built from that name.
        viewer.panel.addAnnotationStamp("raw:Approved", "APPROVED", Color.blue, null, ji.font.FontFactory.getDefault(), 24,
                0, null, null, null, null, true, 1.0);
        // The stamp button does not arm a tool itself; it opens a menu, so the wait below checks
        // the panel's doFlag and that the panel is enabled again.
        clickBar("annstamp"); // shows the stamp menu
        assertTrue(Viewers.waitFor(() -> Boolean.TRUE.equals(Viewers.field(viewer.panel, DocumentPanel.class, "doFlag"))
                && viewer.panel.isEnabled(), 5000), "the stamp menu");
        // The menu entry is chosen by sending its command, which arms the stamp so the next click
        // places it.
        EventQueue.invokeAndWait(() -> viewer.panel.handleCommand("annotcustomapproved0", 0, null, null)); // its entry
        click(300, 420, 1);
        assertEquals(9, last().getType());
        assertEquals("APPROVED", last().getText());
        box(last(), 300, 420, last().getBounds().width, last().getBounds().height);

        // Twenty tools have each added one annotation.
        assertEquals(20, set().size());

        // what the view paints: the rectangle's red border, the black redaction, the highlight
        // showing the page through its yellow
        BufferedImage img = viewer.snapshot();
        Point edge = at(50, 130), redact = at(80, 320), highlight = at(100, 370);
        boolean red = false;
        // The border is looked for within 2 view pixels above and below the top side at page x 50,
        // since the stroke's exact row depends on scaling.
        for (int dy = -2; dy <= 2; dy++)
            red |= (img.getRGB(edge.x, edge.y + dy) & 0xffffff) == 0xff0000;
        assertTrue(red, "the rectangle's border");
        // The middle of the redaction must be pure black once the alpha is masked off.
        assertEquals(0, img.getRGB(redact.x, redact.y) & 0xffffff);
        int h = img.getRGB(highlight.x, highlight.y);
        // Under the highlight the white page shows through with little blue and almost full red,
        // i.e. a yellow tint: blue below 0x90 and red above 0xf0.
        assertTrue((h & 0xff) < 0x90 && ((h >> 16) & 0xff) > 0xf0, Integer.toHexString(h));
    }

    @Test
    void annotationsAreSelectedMovedResizedAndDeleted() throws Exception {
        tool("annrectangle");
        drag(50, 60, 150, 140);
        tool("annline");
        drag(200, 300, 300, 350);
        // The rectangle was drawn first and the line second, so they sit at indexes 0 and 1.
        Annotation box = set().getAt(0), line = set().getAt(1);

        // (100, 100) lies inside the rectangle's body and far from the line, so the click selects
        // the rectangle only.
        click(100, 100, 1);
        assertTrue(view.getSelectedAnnotation() == box && box.isSelected() && !line.isSelected());

        // A drag starting inside the selected body moves it by (30, 20): its corner goes from (50,
        // 60) to (80, 80), and its size stays 100 by 80.
        drag(100, 100, 130, 120); // the body: a move
        box(box, 80, 80, 100, 80);
        // (180, 160) is the moved box's bottom-right corner, 80 + 100 and 80 + 80; dragging it by
        // (20, 40) resizes the box to 120 by 120 with the top-left fixed.
        drag(180, 160, 200, 200); // the bottom right handle: a resize
        box(box, 80, 80, 120, 120);

        // (250, 325) is the midpoint of the line from (200, 300) to (300, 350).
        click(250, 325, 1);
        assertTrue(view.getSelectedAnnotation() == line);
        // Dragging the line's end point moves only that end; its start stays at x 200.
        drag(300, 350, 340, 390); // the line's end
        near(340, line.getEnd().x, "end x");
        near(390, line.getEnd().y, "end y");
        near(200, line.getStart().x, "start stays");

        // The delete marker on the edit tool bar removes the selected line and clears the
        // selection.
        marker("anndelete");
        assertEquals(1, set().size());
        assertNull(view.getSelectedAnnotation());

        // (120, 120) is inside the moved and resized rectangle, selecting it for the Delete key.
        click(120, 120, 1);
        EventQueue.invokeAndWait(() -> viewer.panel.keyPressed(new KeyEvent(viewer.panel, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
        // The Delete key is sent straight to the panel's keyPressed, like type() and key().
        assertEquals(0, set().size(), "the Delete key");
    }

    @Test
    void theEditToolBarChangesWidthColoursTransparencyAndFont() throws Exception {
        tool("annrectangle");
        drag(50, 160, 150, 240);
        Annotation a = last();
        // The start width is read rather than assumed, so the check holds whatever the default is.
        double w = a.getLineWidth();
        marker("annlinewidthmore");
        marker("annlinewidthmore");
        // Each "more" marker adds one, so two clicks add two, and "less" takes one back.
        assertEquals(w + 2, a.getLineWidth());
        marker("annlinewidthless");
        assertEquals(w + 1, a.getLineWidth());

        boolean[] laidOut = { false };
        // The watcher is started before the marker click so it is already polling when the colour
        // dialog appears.
        whenShown(ColorChooserDialog.class, d -> {
            // A width over 1 shows the dialog had been laid out before it was answered.
            laidOut[0] = d.getWidth() > 1; // it starts from white when there is no fill yet
            choose(d, 0, 0, 255);
        });
        marker("annfillcolor");
        assertEquals(new Color(0, 0, 255), a.getFillColor());
        // Setting a fill colour also makes the rectangle filled.
        assertTrue(a.isFilled());
        assertTrue(laidOut[0], "the colour dialog is laid out");
        String[] start = { null };
        Color line = a.getLineColor();
        whenShown(ColorChooserDialog.class, d -> {
            // The dialog's starting value is read before choosing, so the test can check it opened
            // on the current line colour.
            start[0] = rgb(d);
            choose(d, 0, 128, 0);
        });
        marker("annlinecolor");
        // rgb() returns the dialog's colour as "r, g, b", the format compared here.
        assertEquals(line.getRed() + ", " + line.getGreen() + ", " + line.getBlue(), start[0], "the dialog starts at the line colour");
        assertEquals(new Color(0, 128, 0), a.getLineColor());

        tool("annoval");
        // From centre (300, 200) the drag gives half sizes 40 and 20, so the oval's box is 260,
        // 180, 80, 40.
        drag(300, 200, 340, 220);
        whenShown(ColorChooserDialog.class, d -> choose(d, 0, 128, 0));
        marker("annlinecolor");
        BufferedImage img = viewer.snapshot(); // the oval is drawn in its line colour
        // (272, 186) lies on that ellipse: ((272 − 300) / 40)² + ((186 − 200) / 20)² = 0.49 +
        // 0.49, about 1.
        Point edge = at(272, 186); // on the outline, clear of the selection frame
        boolean green = false;
        // A 7 by 7 window around the point allows for the stroke's width and for rounding in the
        // view's scaling.
        for (int dy = -3; dy <= 3; dy++)
            for (int dx = -3; dx <= 3; dx++)
                green |= (img.getRGB(edge.x + dx, edge.y + dy) & 0xffffff) == 0x008000;
        assertTrue(green, "the oval's green outline");

        tool("anntext");
        click(60, 320, 1);
        Annotation t = last();
        // Typing goes to the selected text through the panel; the width is read afterwards so it
        // reflects "Hi".
        type("Hi");
        long width = t.getBounds().width;
        int size = t.getFont().getSize();
        // For a text, this marker changes the font size by one instead of a line width.
        marker("annlinewidthmore2"); // a text's font
        assertEquals(size + 1, t.getFont().getSize());
        // The box is checked only not to shrink as the font grows.
        assertTrue(t.getBounds().width >= width);
        marker("anntransparent");
        assertTrue(t.isTransparent());
        marker("annstrikethrough");
        assertTrue(t.isStrikethrough());
    }

    /** The colour the dialog's OK would hand back ("r, g, b"). */
    static String rgb(ColorChooserDialog d) {
        // Reaches the dialog's private picker and its getRgbText method by reflection.
        try {
            Object picker = Viewers.field(d, ColorChooserDialog.class, "picker");
            Method m = picker.getClass().getMethod("getRgbText");
            m.setAccessible(true);
            return (String) m.invoke(picker);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks r, g, b in the colour dialog and presses its OK button. */
    static void choose(ColorChooserDialog d, int r, int g, int b) {
        try {
            Object picker = Viewers.field(d, ColorChooserDialog.class, "picker");
            // updateColor is invoked with false as its last argument; the picker then holds r, g,
            // b for the OK button to hand back.
            Method m = picker.getClass().getMethod("updateColor", int.class, int.class, int.class, boolean.class);
            m.setAccessible(true);
            m.invoke(picker, r, g, b, false);
            Component ok = (Component) Viewers.field(d, ColorChooserDialog.class, "okButton");
            // OK is answered with a synthetic MOUSE_CLICKED event, not a call to its listeners as
            // with press().
            ok.dispatchEvent(new MouseEvent(ok, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void textIsTypedInPlaceAndANoteInItsDialog() throws Exception {
        tool("anntext");
        click(60, 300, 1);
        Annotation t = last();
        type("Hello");
        // trim() allows for spaces the text may carry around what was typed.
        assertEquals("Hello", t.getText().trim());
        // Checks that the box is wider than 20 page pixels once "Hello" is typed.
        assertTrue(t.getBounds().width > 20, "the box follows the text");

        tool("annnote");
        click(200, 300, 1);
        Annotation n = last();
        boolean[] editable = { false };
        whenShown(InputDialog.class, d -> {
            try {
                // The note dialog's text area is reached through its private textPanel and that
                // panel's getField.
                Object panel = Viewers.field(d, InputDialog.class, "textPanel");
                Method f = panel.getClass().getMethod("getField");
                f.setAccessible(true);
                // Whether the area is editable is recorded before the text is set, for the check
                // after the dialog closes.
                editable[0] = ((TextArea) f.invoke(panel)).isEditable();
                ((TextArea) f.invoke(panel)).setText("Remember");
                // OK is pressed by calling its action listeners.
                press(Viewers.field(d, InputDialog.class, "okButton"));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        marker("annedittext");
        // The note's text is applied some time after OK, hence the wait of up to 5 s; the message
        // shows the text actually held.
        assertTrue(Viewers.waitFor(() -> "Remember".equals(n.getText()), 5000), n.getText());
        assertTrue(editable[0], "the note's text can be typed while editing");
    }

    @Test
    void backspaceAtTheStartOfATextDeletesNothing() throws Exception {
        tool("anntext");
        click(60, 300, 1);
        Annotation t = last();
        type("Hi");
        // HOME moves the caret to the start, so a BACK_SPACE then has no character before the
        // caret to remove.
        key(KeyEvent.VK_HOME);
        key(KeyEvent.VK_BACK_SPACE);
        assertEquals("Hi", t.getText().trim());
    }

    @Test
    void aFunctionKeyTypesNothingIntoAText() throws Exception {
        tool("anntext");
        click(60, 300, 1);
        Annotation t = last();
        type("Hi");
        // F2 carries no character, so the text must stay "Hi".
        key(KeyEvent.VK_F2);
        assertEquals("Hi", t.getText().trim());
    }

    @Test
    void aDoubleClickOpensThePropertiesDialog() throws Exception {
        tool("annrectangle");
        drag(50, 160, 150, 240);
        Annotation a = last();
        // The engine owns the properties dialog; its private fields are read to find and answer
        // it.
        Object engine = Viewers.field(view, Image2.class, "annotator");
        // The answering thread polls the engine's dialog field every 50 ms, for up to 200 rounds,
        // until a window exists and shows.
        new Thread(() -> {
            try {
                Window d = null;
                for (int t = 0; t < 200 && (d == null || !d.isShowing()); t++) {
                    Thread.sleep(50);
                    d = (Window) Viewers.field(engine, AnnotationDialog.class, "dialog");
                }
                EventQueue.invokeLater(() -> {
                    ((TextField) Viewers.field(engine, AnnotationDialog.class, "secondaryInput")).setText("Box 1");
                    press(Viewers.field(engine, AnnotationDialog.class, "firstButton"));
                });
            } catch (InterruptedException e) {
            }
        }).start();
        // A double click inside the rectangle's body, (100, 200), opens the properties dialog.
        click(100, 200, 2);
        assertEquals("Box 1", a.getName());
    }

    @Test
    void thePropertiesDialogShowsTheAssociationAgainWhenReopened() throws Exception {
        tool("annrectangle");
        drag(50, 160, 150, 240);
        // The label is built from an AssociationEntry and stored on the rectangle before the
        // dialog is opened.
        last().setLabel(new app.annotate.AssociationEntry(1, "-", "t").g()); // the NIL option
        Object engine = Viewers.field(view, Image2.class, "annotator");
        // The dialog is opened and cancelled twice; the second opening must show the same state as
        // the first.
        for (int open = 1; open <= 2; open++) {
            String[] shown = { null };
            new Thread(() -> {
                try {
                    // Up to 10 s for the dialog to exist and show before it is read.
                    if (Viewers.waitFor(() -> {
                        Window d = (Window) Viewers.field(engine, AnnotationDialog.class, "dialog");
                        return d != null && Viewers.showing(d);
                    }, 10000))
                        EventQueue.invokeLater(() -> {
                            // Records the NIL checkbox's state and the colour list's item count as
                            // one string, "true 1" when both are as expected.
                            shown[0] = ((Checkbox) Viewers.field(engine, AnnotationDialog.class, "nilCheckbox")).getState() + " "
                                    + ((java.awt.Choice) Viewers.field(engine, AnnotationDialog.class, "colorChoice")).getItemCount();
                            // Cancel closes the dialog without applying anything, so the next
                            // round opens on the same annotation.
                            press(Viewers.field(engine, AnnotationDialog.class, "cancelButton"));
                        });
                } catch (InterruptedException e) {
                }
            }).start();
            click(100, 200, 2);
            assertEquals("true 1", shown[0], "the NIL option and its list, at open " + open);
        }
    }

    @Test
    void aHitTestThatBringsTheAnnotationToTheFrontFindsIt() throws Exception {
        tool("annrectangle");
        drag(50, 160, 150, 240);
        Annotation a = last();
        AnnotationDialog engine = (AnnotationDialog) Viewers.field(view, Image2.class, "annotator");
        // annotationParams is private in Image2 and is reached by reflection to get the decode
        // parameters findItemAt takes.
        Method params = Image2.class.getDeclaredMethod("annotationParams");
        params.setAccessible(true);
        Annotation[] hit = { null };
        EventQueue.invokeAndWait(() -> {
            // A Graphics of the view is passed because findItemAt takes one; it is disposed in the
            // finally block.
            java.awt.Graphics g = view.getGraphics();
            try {
                // The page rectangle, 400 by 520, is passed both as the page and as the visible
                // area, so page pixels map one to one at scale 1.0.
                Rect page = new Rect(0, 0, 400, 520);
                // The item map is emptied first, so the search has nothing left over from
                // painting.
                engine.clearItemMap();
                // (100, 200) lies inside the rectangle drawn from (50, 160) to (150, 240), so the
                // search must return that same object.
                hit[0] = engine.findItemAt(null, (app.image.DecodeParams) params.invoke(view), 100, 200, set(), 1.0, page, page, g,
                        0, 520, true, true, 0, false, true, false, false, viewer.panel);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                g.dispose();
            }
        });
        assertTrue(hit[0] == a, "the rectangle under the point");
    }

    @Test
    void anOptionChangedInThePropertiesDialogIsUndoneByCancel() throws Exception {
        tool("annrectangle");
        drag(50, 160, 150, 240);
        Annotation a = last();
        // The label is kept before the dialog opens, to compare after cancel.
        String label = a.getLabel();
        Object engine = Viewers.field(view, Image2.class, "annotator");
        new Thread(() -> {
            try {
                if (Viewers.waitFor(() -> {
                    Window d = (Window) Viewers.field(engine, AnnotationDialog.class, "dialog");
                    return d != null && Viewers.showing(d);
                }, 10000))
                    EventQueue.invokeLater(() -> {
                        Checkbox highlight = (Checkbox) Viewers.field(engine, AnnotationDialog.class, "highlightBox");
                        // setState alone notifies no listeners, so each item listener is called by
                        // hand with a SELECTED event, as a real click would cause.
                        highlight.setState(true);
                        for (java.awt.event.ItemListener l : highlight.getItemListeners())
                            l.itemStateChanged(new java.awt.event.ItemEvent(highlight, java.awt.event.ItemEvent.ITEM_STATE_CHANGED,
                                    highlight, java.awt.event.ItemEvent.SELECTED));
                        // Cancel must undo what the checkbox change did, leaving the label as it
                        // was.
                        press(Viewers.field(engine, AnnotationDialog.class, "cancelButton"));
                    });
            } catch (InterruptedException e) {
            }
        }).start();
        click(100, 200, 2);
        assertEquals(label, a.getLabel());
    }

    @Test
    void theSecurityDialogLocksAnAnnotation() throws Exception {
        tool("annrectangle");
        drag(50, 160, 150, 240);
        Annotation a = last();
        whenShown(SecurityDialog.class, d -> {
            ((TextField) Viewers.field(d, SecurityDialog.class, "modifyPassword")).setText("secret");
            // flags is an array of checkboxes; entries 1 and 2 are cleared here.
            Checkbox[] flags = (Checkbox[]) Viewers.field(d, SecurityDialog.class, "flags");
            flags[1].setState(false); // modify
            flags[2].setState(false); // delete
            press(Viewers.field(d, SecurityDialog.class, "ok"));
        });
        marker("anneditsecurity");
        // OK stores the password and leaves the annotation locked.
        assertEquals("secret", a.getSecuritySet().getEditPassword());
        assertTrue(a.isLocked());

        // The same body drag that moves an unlocked rectangle leaves a locked one in place.
        drag(100, 200, 130, 220);
        box(a, 50, 160, 100, 80); // not moved
        // deleteSelected is called directly on the view; the locked rectangle stays.
        EventQueue.invokeAndWait(() -> view.deleteSelected());
        assertEquals(1, set().size(), "not deleted");
    }

    @Test
    void theEditButtonTurnsEditingOffAgain() throws Exception {
        tool("annrectangle");
        drag(50, 60, 150, 140);
        Annotation box = last();
        // The page's bounds and the tool button's place with the bar showing are kept, to compare
        // after editing is turned back on.
        Rectangle beside = view.getImageBounds(); // the page's place beside the tool bar
        Point place = button("annrectangle").getLocation();
        // The same command that turned editing on in open() turns it off.
        EventQueue.invokeAndWait(() -> viewer.panel.handleCommand("annedit", 0, null, null));
        try {
            assertTrue(Viewers.waitFor(() -> button("annrectangle") == null, 5000), "the annotation tool bar is put away");
            drag(100, 100, 130, 120);
            // Without editing, a drag over the body moves nothing.
            box(box, 50, 60, 100, 80); // the page is not edited
        } finally {
            // Editing is turned back on in finally so later tests still find the tool bar even if
            // a check above fails.
            EventQueue.invokeAndWait(() -> viewer.panel.handleCommand("annedit", 0, null, null));
        }
        assertTrue(Viewers.waitFor(() -> button("annrectangle") != null, 5000), "the annotation tool bar again");
        // The tool bar comes back with its rectangle button at the same location.
        assertTrue(Viewers.waitFor(() -> place.equals(button("annrectangle").getLocation()), 5000), "its tool where it was");
        // the view narrows again for the tool bar and the page moves back
        assertTrue(Viewers.waitFor(() -> view.getImageBounds().equals(beside), 5000), "the page beside the tool bar again");
        drag(100, 100, 130, 120);
        // Once editing is back, the same drag moves the box by (30, 20).
        box(box, 80, 80, 100, 80);
    }

    /** How many pixels of the colour lie across a side at view point p (up and down for a horizontal side). */
    static int across(BufferedImage img, Point p, boolean horizontalSide, int rgb) {
        // Counts matching pixels over 17 view pixels, from −8 to +8, along the line crossing the
        // side, so a stroke up to 17 pixels wide can be measured.
        int n = 0;
        for (int d = -8; d <= 8; d++)
            if ((img.getRGB(p.x + (horizontalSide ? 0 : d), p.y + (horizontalSide ? d : 0)) & 0xffffff) == rgb)
                n++;
        return n;
    }

    @Test
    void wideRectanglesAndPolygonsShowEverySideAtFullWidth() throws Exception {
        tool("annrectangle");
        drag(160, 40, 360, 160);
        for (int i = 0; i < 3; i++)
            marker("annlinewidthmore");
        assertEquals(5, last().getLineWidth(), "2 to 5");
        tool("annpoly"); // a square polygon: its last side closes it back to the first point
        // The last point is double-clicked, so the polygon has four points and its fourth side
        // closes back to the first.
        polygon(160, 340, 360, 340, 360, 480, 160, 480);
        marker("annlinewidthmore");
        assertEquals(3, last().getLineWidth(), "2 to 3");
        // The selection is cleared so no selection frame or handles cover the sides being
        // measured.
        EventQueue.invokeAndWait(() -> view.setSelectedAnnotation(null));
        BufferedImage img = viewer.snapshot();
        // Each row holds left, top, right and bottom in page pixels, then the expected line width.
        for (int[] box : new int[][] { { 160, 40, 360, 160, 5 }, { 160, 340, 360, 480, 3 } }) {
            // The sides are sampled at their midpoints, clear of the corners.
            int mx = (box[0] + box[2]) / 2, my = (box[1] + box[3]) / 2;
            int[] sides = { across(img, at(mx, box[1]), true, 0xff0000), across(img, at(box[2], my), false, 0xff0000),
                    across(img, at(mx, box[3]), true, 0xff0000), across(img, at(box[0], my), false, 0xff0000) };
            // the line width in view pixels at the zoom in force (the window's size sets the fit's zoom)
            int full = Math.max((int) Math.round(box[4] * view.getScale() / 100), 1);
            for (int w : sides)
                assertTrue(w >= full - 1, full + " wide: " + java.util.Arrays.toString(sides)); // top, right, bottom, left
        }
    }

    @Test
    void theFontMarkersChangeATextOnThePageAndInTheSavedFile() throws Exception {
        tool("anntext");
        click(200, 200, 1);
        type("Hi");
        Annotation t = last();
        int size = t.getFont().getSize();
        marker("annlinewidthmore2");
        marker("annlinewidthmore2");
        // Two font markers add two to the size.
        assertEquals(size + 2, t.getFont().getSize());
        // The save command is given with a point argument of (1, 1).
        EventQueue.invokeAndWait(() -> viewer.panel.handleCommand("annsave", 0, new Point(1, 1), null));
        // The file is expected beside the document, with the same base name as tools.tif.
        File saved = new File(dir, "tools.ant");
        assertTrue(Viewers.waitFor(() -> saved.isFile(), 5000), "saved beside the document");
        String ant = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        // The file holds the new size as a fontheight line with CRLF endings on both sides.
        assertTrue(ant.contains("\r\nfontheight=" + (size + 2) + "\r\n"), ant);
    }

    @Test
    void aRightClickWithAToolArmedDrawsNothing() throws Exception {
        tool("annrectangle");
        Point p = at(200, 200);
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
            // A right press carries the button-3 mask, and the release is marked as the popup
            // trigger.
            MouseEvent e = new MouseEvent(view, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED
                    ? InputEvent.BUTTON3_DOWN_MASK : 0, p.x, p.y, 1, id == MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3);
            EventQueue.invokeAndWait(() -> view.dispatchEvent(e));
        }
        // The right click draws nothing; the set may still be null because nothing has been added
        // yet.
        assertTrue(set() == null || set().size() == 0, "nothing is drawn");
        // The rectangle tool stays armed with type 1, so a left drag would still draw.
        assertEquals(1, view.getActiveType(), "the tool stays armed");
    }

    @Test
    void aTextLoadedFromAnAnnotationFileIsSelectedMovedAndResized() throws Exception {
        // A second document with its own annotation file written by hand: one [text] section for
        // page 1 at (200, 200) with font height 20, lines ending in CRLF.
        File doc = Viewers.tiff(dir, "loaded.tif", "CCITT T.6", 1), ant = new File(dir, "loaded.ant");
        java.nio.file.Files.write(ant.toPath(), "[text]\r\npage=1\r\nx=200\r\ny=200\r\ntext=Hello\r\nfontheight=20\r\n\r\n".getBytes("UTF-8"));
        // A second standalone viewer opened with no document; it is loaded below.
        Viewer other = Viewers.standalone(null);
        // The shared view is swapped for the new one, so at(), set() and the mouse helpers address
        // the second viewer until the finally block restores it.
        Image2 shared = view;
        view = other.view();
        try {
            EventQueue.invokeAndWait(() -> {
                // No fit and zoom 100 are set before the document opens, so the page is first
                // drawn at its own size.
                view.setFitMode(Image2.FIT_NONE); // first drawn at the page's own size
                view.setZoom(100);
            });
            // The annotation source is loaded before the document is opened, so the text comes
            // with page 1.
            other.panel.loadSource(ant.getPath());
            other.panel.openDocument(doc.getPath(), 1);
            EventQueue.invokeAndWait(() -> other.panel.handleCommand("annedit", 0, null, null));
            // Up to 10 s for the loaded text to show up in the set once editing is on.
            assertTrue(Viewers.waitFor(() -> set() != null && set().size() == 1, 10000), "the text is loaded");
            // Painting measures the text, so its bounds are only meaningful after a snapshot.
            other.snapshot();
            Annotation t = last();
            Rect r = t.getBounds();
            assertTrue(r.width > 20 && r.height > 10, "measured when drawn: " + r);
            // (210, 210) lies inside the text's box, which starts at (200, 200) and is wider than
            // 20 and taller than 10.
            click(210, 210, 1);
            assertTrue(view.getSelectedAnnotation() == t);
            // Dragging the body by (40, 30) moves the top-left from (200, 200) to (240, 230) with
            // the size unchanged.
            drag(210, 210, 250, 240); // a move
            box(t, 240, 230, r.width, r.height);
            // The bottom-right handle is at (240 + width, 230 + height); dragging it by (20, 10)
            // grows the box by exactly that.
            drag((int) (240 + r.width), (int) (230 + r.height), (int) (260 + r.width), (int) (240 + r.height)); // the bottom right handle
            box(t, 240, 230, r.width + 20, r.height + 10);
        } finally {
            view = shared;
            // The second viewer is closed only after view is restored, so later tests use the
            // shared viewer again.
            other.close();
        }
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    void theSameToolButtonTwicePutsTheToolAway() throws Exception {
        tool("annoval");
        assertEquals(2, view.getActiveType());
        // A second click on the armed tool's button disarms it, back to -1.
        tool("annoval");
        assertEquals(-1, view.getActiveType());
        // With no tool armed, a drag draws nothing.
        drag(50, 50, 80, 80);
        assertTrue(set() == null || set().size() == 0, "nothing is drawn");

        tool("annselect");
        assertEquals(15, view.getActiveType(), "the select tool");
        // Choosing the line tool while the select tool (type 15) is armed is waited on until the
        // active type is 4, the line.
        tool("annline"); // another tool replaces it, once the select tool is put away
        assertTrue(Viewers.waitFor(() -> view.getActiveType() == 4, 5000), "the line tool");
    }

    @Test
    void aToolChosenWhileZoomAreaOrCropIsOnDrawsAndDoesNotZoomOrCrop() throws Exception {
        // Zoom area mode is turned on by command and waited for before a tool is armed.
        EventQueue.invokeAndWait(() -> viewer.panel.handleCommand("zoomarea", 0, null, null));
        assertTrue(Viewers.waitFor(view::isZoomArea, 5000), "zoom area on");
        // The scale is kept to show below that the drag zoomed nothing.
        double scale = view.getScale();
        tool("annrectangle");
        // Arming a tool turns zoom area off, so the next drag goes to the tool.
        assertTrue(Viewers.waitFor(() -> !view.isZoomArea(), 5000), "the tool puts zoom area away");
        drag(100, 100, 200, 160);
        assertEquals(1, set().size(), "the drag draws the rectangle");
        assertEquals(scale, view.getScale(), "and zooms nothing");
        // The same check with crop mode: arming the tool turns crop off, and the drag sets no crop
        // area.
        EventQueue.invokeAndWait(() -> viewer.panel.handleCommand("crop", 0, null, null));
        assertTrue(Viewers.waitFor(view::isCropMode, 5000), "crop on");
        tool("annrectangle");
        assertTrue(Viewers.waitFor(() -> !view.isCropMode(), 5000), "the tool puts crop away");
        drag(220, 100, 300, 160);
        assertEquals(2, set().size(), "the drag draws the rectangle");
        assertNull(view.getCropArea(), "and crops nothing");
    }

    @Test
    void aClickOnAPointAlreadyPlacedAddsNone() throws Exception {
        tool("annpoly");
        // Three single clicks place three points of an unfinished polygon.
        click(40, 200, 1);
        click(120, 180, 1);
        click(100, 260, 1);
        // The click lands on the second point again and must not add a fifth point.
        click(120, 180, 1); // on the second point again
        click(60, 280, 2);
        // Four points: the three before, plus the one placed by the final double click.
        assertEquals(4, last().getPolygon().npoints, points(last()));
    }
}
