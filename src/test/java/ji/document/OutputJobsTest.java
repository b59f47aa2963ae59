package ji.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ji.document.Viewers.dialog;

import java.awt.Button;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.graphic.InputDialog;

/**
 * The output jobs from the standalone viewer's toolbar, through DocumentPanel's dispatcher: print
 * (no printer here: the job goes to the PostScript file the user names), save, clipboard, new
 * window and the help, about and info dialogs. The file and message dialogs are answered as a
 * user would.
 */
public class OutputJobsTest {

    @TempDir
    static File dir;
    static Viewers.Viewer viewer;
    static DocumentPanel panel;

    @BeforeAll
    static void start() throws Exception {
        viewer = Viewers.standalone(Viewers.tiff(dir, "three.tif", "CCITT T.6", 3).getPath());
        panel = viewer.panel;
    }

    @AfterAll
    static void stop() {
        viewer.close();
    }

    @BeforeEach
    void firstPageNothingSelected() throws Exception {
        panel.handleCommand("clearselect", 16, null, null);
        goTo(1);
    }

    // ------------------------------------------------------------------ print

    @Test
    void printsTheDocumentThePageTheSelectionAndARange() throws Exception {
        assertEquals(3, pagesPrinted("printdocument", null));

        goTo(2);
        assertEquals(1, pagesPrinted("printpage", null));
        assertEquals(2, panel.getCurrentPage(), "printing leaves the page shown");

        panel.handleCommand("pageselect", 16, null, null);
        goTo(3);
        panel.handleCommand("pageselect", 16, null, null);
        assertEquals(2, pagesPrinted("printselected", null));

        // the range prompt takes "2-3"
        assertEquals(2, pagesPrinted("printrange", "2-3"));
    }

    @Test
    void aPrintWhoseFileIsNotNamedEndsAndTheNextOnePrints() throws Exception {
        Thread t = run("printpage");
        Viewers.clickFileDialog(false);
        t.join(20000);
        DocumentPanel2 engine = panel.getEngine();
        assertTrue(Viewers.waitFor(() -> !engine.isPrinting(), 10000), "the cancelled print ends");
        assertEquals(1, pagesPrinted("printpage", null));
    }

    /** A Shift click on the print button opens the button's menu, whose print page item prints. */
    @Test
    void printButtonMenuPrintsThePage() throws Exception {
        app.graphic.jiImageButton button = Viewers.toolbarButton(panel, "print");
        // the menu's states are taken as it opens, and its print items are off while a command runs
        assertTrue(Viewers.waitFor(() -> !(Boolean) Viewers.field(panel, DocumentPanel.class, "busy"), 10000), "no command running");
        java.awt.EventQueue.invokeAndWait(() -> button.doClick(InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK));
        assertTrue(Viewers.waitFor(() -> {
            java.awt.PopupMenu m = (java.awt.PopupMenu) Viewers.field(panel, DocumentPanel.class, "buttonGroupE");
            return m != null && m.getParent() == panel;
        }, 5000), "the print menu opens");
        java.awt.Robot robot = new java.awt.Robot();
        robot.keyPress(java.awt.event.KeyEvent.VK_ESCAPE);
        robot.keyRelease(java.awt.event.KeyEvent.VK_ESCAPE);
        java.awt.PopupMenu menu = (java.awt.PopupMenu) Viewers.field(panel, DocumentPanel.class, "buttonGroupE");
        // the menu's items are filled in and turned on after it opens
        assertTrue(Viewers.waitFor(() -> {
            java.awt.MenuItem page = Viewers.menuItem(menu, "printpage");
            return page != null && page.isEnabled();
        }, 5000), "with its print page item on");
        java.awt.MenuItem item = Viewers.menuItem(menu, "printpage");
        File ps = new File(dir, "menu.ps");
        java.awt.EventQueue.invokeLater(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "printpage")));
        Viewers.answerFileDialog(ps);
        DocumentPanel2 engine = panel.getEngine();
        assertTrue(Viewers.waitFor(() -> !engine.isPrinting() && ps.length() > 0, 20000), "the page is printed");
    }

    @Test
    void printVisibleWritesOnlyThePartShown() throws Exception {
        app.image.Image2 view = viewer.view();
        int fit = view.getFitMode();
        panel.handleCommand("zoomin", 16, null, null);
        panel.handleCommand("zoomin", 16, null, null);
        Rectangle shown = shownPart(view);
        assertTrue(shown.width < 400 && shown.height < 520, "zoomed in: " + shown);
        String ps = printed("printvisible", null);
        view.setFitMode(fit);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+) (\\d+) 8\\[").matcher(ps);
        assertTrue(m.find(), "an image in the PostScript");
        assertEquals(shown.getSize(), new java.awt.Dimension(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
    }

    /**
     * The part of the page (400 x 520) the view shows, in page pixels, from what the test set: the
     * view's size in the window less its scroll bars, the zoom and the scroll.
     */
    private static Rectangle shownPart(app.image.Image2 view) {
        double zoom = view.getScale() / 100;
        int w = view.getWidth(), h = view.getHeight();
        for (java.awt.Component c : view.getComponents())
            if (c instanceof java.awt.Scrollbar && c.isVisible()) {
                if (((java.awt.Scrollbar) c).getOrientation() == java.awt.Scrollbar.VERTICAL) w -= c.getWidth();
                else h -= c.getHeight();
            }
        int x = (int) Math.round(view.getScrollX() / zoom), y = (int) Math.round(view.getScrollY() / zoom);
        Rectangle shown = new Rectangle(x, y, (int) Math.round((view.getScrollX() + w) / zoom) - x,
                (int) Math.round((view.getScrollY() + h) / zoom) - y);
        return shown.intersection(new Rectangle(0, 0, 400, 520));
    }

    /**
     * The print image of a page with a rectangle annotation (its .ant beside the document), asked
     * for the page while the print waits for its file, prints the rectangle in its colour where the
     * view shows it into the print's Graphics (here an image's).
     */
    @Test
    void printsThePageWithItsAnnotations() throws Exception {
        File tif = Viewers.tiff(dir, "annotated.tif", "CCITT T.6", 1);
        Files.write(new File(dir, "annotated.ant").toPath(), ("[rectangle]\r\npage=1\r\nx=240\r\ny=360\r\nwidth=120\r\n"
                + "height=100\r\ncolor=255, 0, 0\r\nlinewidth=3\r\n").getBytes("UTF-8"));
        Viewers.Viewer annotated = Viewers.standalone(tif.getPath());
        try {
            DocumentPanel p = annotated.panel;
            assertTrue(Viewers.waitFor(() -> p.getAnnotations() != null && p.getAnnotations().count() == 1, 10000), "the rectangle is shown");
            DocumentPanel2 engine = p.getEngine();
            new Thread(() -> p.handleCommand("printpage", 16, null, null)).start();
            assertTrue(Viewers.waitFor(() -> engine.isPrinting() && engine.currentImage != null && java.util.Arrays.stream(Window.getWindows())
                    .anyMatch(w -> w instanceof java.awt.FileDialog && w.isShowing()), 15000), "the print asks for its file");
            java.awt.print.PageFormat format = new java.awt.print.PageFormat(); // letter, with an inch of margin
            BufferedImage sheet = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = sheet.createGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
            new app.image.PagePrinter(engine, null, true, 1, null, format, 100, false, false, false, "annotated").print(g, format, 0);
            Viewers.clickFileDialog(false);
            assertTrue(Viewers.waitFor(() -> !engine.isPrinting(), 10000), "the print ends");
            Rectangle red = null;
            for (int y = 0; y < sheet.getHeight(); y++)
                for (int x = 0; x < sheet.getWidth(); x++) {
                    java.awt.Color c = new java.awt.Color(sheet.getRGB(x, y));
                    if (c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80)
                        red = red == null ? new Rectangle(x, y, 1, 1) : red.union(new Rectangle(x, y, 1, 1));
                }
            assertNotNull(red, "the rectangle is printed");
            // the 400 x 520 page fits the 468 x 648 within the margins, centred
            double s = 468 / 400.0;
            Rectangle place = new Rectangle((int) Math.round(72 + 240 * s), (int) Math.round(72 + (648 - 520 * s) / 2 + 360 * s),
                    (int) Math.round(120 * s), (int) Math.round(100 * s));
            assertTrue(Math.abs(red.getCenterX() - place.getCenterX()) < 5 && Math.abs(red.getCenterY() - place.getCenterY()) < 5
                    && Math.abs(red.width - place.width) < 8 && Math.abs(red.height - place.height) < 8, red + " at " + place);
        } finally {
            annotated.close();
        }
    }

    /** Runs a print command, names the PostScript file and counts the pages written to it. */
    private int pagesPrinted(String command, String range) throws Exception {
        String text = printed(command, range);
        int pages = 0;
        for (int at = text.indexOf("%%Page:"); at >= 0; at = text.indexOf("%%Page:", at + 1))
            pages++;
        return pages;
    }

    /** Runs a print command, names the PostScript file and gives what was written to it. */
    private String printed(String command, String range) throws Exception {
        File ps = new File(dir, command + ".ps");
        Thread t = run(command);
        if (range != null)
            answerPrompt(range);
        Viewers.answerFileDialog(ps);
        t.join(20000);
        DocumentPanel2 engine = panel.getEngine();
        assertTrue(Viewers.waitFor(() -> !engine.isPrinting() && ps.length() > 0, 20000), command + " ends");
        String text = new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%!PS"));
        return text;
    }

    // ------------------------------------------------------------------ save

    @Test
    void savesTheShownPageAsTiffAndPngWithItsPixels() throws Exception {
        goTo(2);
        File tif = save("savepage", "page2.tif");
        assertPages(tif, "tif", 2);
        File png = save("savepage", "page2.png");
        assertPages(png, "png", 2);
    }

    /** Selected pages put the save selected pages item in the file menu; the item saves them. */
    @Test
    void savesTheSelectedPagesAndTheWholeDocument() throws Exception {
        panel.handleCommand("pageselect", 16, null, null);
        goTo(3);
        panel.handleCommand("pageselect", 16, null, null);
        // the menus follow the selection as the panel builds them again, on its page thread too
        java.awt.MenuItem[] item = new java.awt.MenuItem[1];
        assertTrue(Viewers.waitFor(() -> {
            item[0] = Viewers.menuItem(viewer.window.getMenuBar(), "saveselected");
            return item[0] != null && item[0].getParent() != null && item[0].isEnabled();
        }, 5000), "save selected pages is in the file menu");
        java.awt.MenuItem saveSelected = item[0];
        Thread t = new Thread(() -> saveSelected.dispatchEvent(
                new ActionEvent(saveSelected, ActionEvent.ACTION_PERFORMED, saveSelected.getActionCommand())));
        t.start();
        assertPages(save(t, "selected.tif"), "tif", 1, 3);
        assertPages(save("saveall", "all.tif"), "tif", 1, 2, 3);
    }

    @Test
    void aPlainClickOnSaveSavesTheSelectedPagesOrElseTheDocument() throws Exception {
        assertPages(save("save", "document.tif"), "tif", 1, 2, 3);
        goTo(2);
        panel.handleCommand("pageselect", 16, null, null);
        goTo(3);
        panel.handleCommand("pageselect", 16, null, null);
        assertPages(save("save", "plain.tif"), "tif", 2, 3);
    }

    /** A document opened from a URL is saved from its own copy, as a local one is, unchanged and with its annotations beside it. */
    @Test
    void aDocumentOpenedFromAUrlIsSavedUnchangedAndWithItsAnnotations() throws Exception {
        annotserver.AnnotationServer server = new annotserver.AnnotationServer(0, dir);
        Viewers.Viewer doc = Viewers.standalone("http://localhost:" + server.getPort() + "/documents/three.tif");
        try {
            DocumentPanel p = doc.panel;
            // the open of the download has finished (isLoadFinished) before the save copies it
            assertTrue(Viewers.waitFor(p::isLoadFinished, 10000), "loaded");
            Thread copy = new Thread(() -> p.handleCommand("save", 16, null, null));
            copy.start();
            assertPages(save(copy, "unchanged.tif"), "tif", 1, 2, 3);
            p.setDocumentPath("[RECTANGLE]\r\nPAGE=1\r\nX=40\r\nY=40\r\nWIDTH=100\r\nHEIGHT=80\r\n"); // its command runs on the panel's thread
            assertTrue(Viewers.waitFor(() -> p.getAnnotations() != null && p.getAnnotations().count() == 1, 10000), "annotated");
            Thread t = new Thread(() -> p.handleCommand("save", 16, null, null));
            t.start();
            assertPages(save(t, "fromurl.tif"), "tif", 1, 2, 3);
            File ant = new File(dir, "fromurl.ant");
            assertTrue(Viewers.waitFor(() -> ant.length() > 0, 10000), "the annotation file beside it");
            assertTrue(new String(Files.readAllBytes(ant.toPath()), "UTF-8").startsWith("[rectangle]\r\n"));
        } finally {
            doc.close();
            server.stop();
        }
    }

    private File save(String command, String name) throws Exception {
        return save(run(command), name);
    }

    /** Answers the file dialog and the notice of the save the thread runs. */
    private File save(Thread t, String name) throws Exception {
        File f = new File(dir, name);
        Viewers.answerFileDialog(f);
        answerPrompt(null); // the notice the save shows first
        t.join(20000);
        assertTrue(Viewers.waitFor(() -> f.length() > 0, 10000), "the save writes " + name);
        return f;
    }

    /** The file holds the given pages, each with the pixels the document's page has. */
    private static void assertPages(File f, String format, int... pages) throws Exception {
        BufferedImage[] read = Viewers.pagesIn(f, format);
        assertEquals(pages.length, read.length);
        for (int i = 0; i < pages.length; i++)
            assertSamePixels(Viewers.page(pages[i], 400, 520), read[i]);
    }

    private static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++)
            for (int x = 0; x < expected.getWidth(); x++)
                assertEquals(expected.getRGB(x, y) & 0xffffff, actual.getRGB(x, y) & 0xffffff, "pixel " + x + "," + y);
    }

    // ------------------------------------------------------------------ clipboard

    @Test
    void copiesThePageAndAnAreaToTheClipboard() throws Exception {
        goTo(3);
        run("clipcopy").join(10000);
        assertSamePixels(Viewers.page(3, 400, 520), clipboardImage());

        // an area picked with zoom area (the panel's Shift quick zoom): the part of the page then
        // shown goes to the clipboard
        app.image.Image2 view = viewer.view();
        int fit = view.getFitMode();
        Rectangle page = view.getImageBounds();
        Point a = new Point(page.x + page.width / 10, page.y + page.height / 10);
        Point b = new Point(page.x + page.width / 2, page.y + page.height / 3);
        panel.handleCommand("zoomarea", 16, null, null);
        java.awt.EventQueue.invokeAndWait(() -> {
            view.dispatchEvent(new java.awt.event.MouseEvent(view, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
                    InputEvent.BUTTON1_DOWN_MASK, a.x, a.y, 1, false, java.awt.event.MouseEvent.BUTTON1));
            view.dispatchEvent(new java.awt.event.MouseEvent(view, java.awt.event.MouseEvent.MOUSE_DRAGGED, 0,
                    InputEvent.BUTTON1_DOWN_MASK, b.x, b.y, 0, false, 0));
            view.dispatchEvent(new java.awt.event.MouseEvent(view, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0,
                    b.x, b.y, 1, false, java.awt.event.MouseEvent.BUTTON1));
        });
        panel.handleCommand("zoomarea", 16, null, null);
        Rectangle shown = shownPart(view);
        run("clipcopyarea").join(10000);
        view.setFitMode(fit);
        assertTrue(shown.width < 400 && shown.height < 520, "the area " + shown);
        assertSamePixels(Viewers.page(3, 400, 520).getSubimage(shown.x, shown.y, shown.width, shown.height), clipboardImage());
    }

    private static BufferedImage clipboardImage() throws Exception {
        Image im = (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
        BufferedImage b = new BufferedImage(im.getWidth(null), im.getHeight(null), BufferedImage.TYPE_INT_RGB);
        b.getGraphics().drawImage(im, 0, 0, null);
        return b;
    }

    // ------------------------------------------------------------------ new window, dialogs

    @Test
    void newWindowShowsTheSameDocument() throws Exception {
        goTo(2);
        run("newwin").join(10000);
        Window[] window = new Window[1];
        assertTrue(Viewers.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w != viewer.window && w instanceof java.awt.Frame && Viewers.find(w, DocumentPanel.class) != null)
                    window[0] = w;
            return window[0] != null;
        }, 10000), "a second window with a viewer panel");
        Viewers.Viewer second = new Viewers.Viewer((java.awt.Frame) window[0], Viewers.find(window[0], DocumentPanel.class));
        assertTrue(Viewers.waitFor(() -> {
            try {
                return Viewers.showsPage(second.snapshot(), second.view().getImageBounds(), 2);
            } catch (Exception e) {
                return false;
            }
        }, 10000), "the new window shows page 2 of the document");
        // closed as a user closes it, and the main window's zoom button still zooms in
        java.awt.EventQueue.invokeLater(() -> window[0].dispatchEvent(new WindowEvent(window[0], WindowEvent.WINDOW_CLOSING)));
        assertTrue(Viewers.waitFor(() -> !window[0].isDisplayable(), 10000), "the new window closes");
        app.image.Image2 view = viewer.view();
        int fit = view.getFitMode();
        double zoom = view.getScale();
        app.graphic.jiImageButton zoomIn = Viewers.toolbarButton(panel, "zoomin");
        java.awt.EventQueue.invokeAndWait(() -> {
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
                zoomIn.dispatchEvent(new MouseEvent(zoomIn, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, 3, 3, 1, false, MouseEvent.BUTTON1));
        });
        assertTrue(Viewers.waitFor(() -> view.getScale() > zoom, 8000), "the main window's zoom button zooms in");
        view.setFitMode(fit);
    }

    /** The new window draws the document's annotations (the rectangle of its .ant file), as its main window does. */
    @Test
    void newWindowShowsTheAnnotations() throws Exception {
        File doc = Viewers.tiff(dir, "noted.tif", "CCITT T.6", 3);
        Files.write(new File(dir, "noted.ant").toPath(),
                "[rectangle]\r\npage=1\r\nx=40\r\ny=40\r\nwidth=100\r\nheight=80\r\ncolor=255, 0, 0\r\nlinewidth=3\r\n\r\n".getBytes("ISO-8859-1"));
        Viewers.Viewer main = Viewers.standalone(doc.getPath());
        Window[] window = new Window[1];
        try {
            assertTrue(Viewers.waitFor(() -> drawsRed(main), 10000), "the main window draws the rectangle");
            new Thread(() -> main.panel.handleCommand("newwin", 16, null, null)).start();
            assertTrue(Viewers.waitFor(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w != main.window && w != viewer.window && w instanceof java.awt.Frame && Viewers.find(w, DocumentPanel.class) != null)
                        window[0] = w;
                return window[0] != null;
            }, 10000), "a new window with a viewer panel");
            Viewers.Viewer second = new Viewers.Viewer((java.awt.Frame) window[0], Viewers.find(window[0], DocumentPanel.class));
            assertTrue(Viewers.waitFor(() -> drawsRed(second), 10000), "the new window draws the rectangle");
        } finally {
            if (window[0] != null)
                window[0].dispose();
            main.close();
        }
    }

    /** Whether the view paints a red pixel (the pages are black and white). */
    private static boolean drawsRed(Viewers.Viewer v) {
        try {
            BufferedImage img = v.snapshot();
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) {
                    int rgb = img.getRGB(x, y);
                    if ((rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 80 && (rgb & 0xff) < 80) return true;
                }
        } catch (Exception e) {
        }
        return false;
    }

    @Test
    void helpAboutAndInfoOpenTheirDialogs() throws Exception {
        for (String command : new String[] { "help", "about", "info" }) {
            Thread t = run(command);
            InputDialog d = dialog();
            assertNotNull(d, command + " opens a dialog");
            d.confirm();
            t.join(10000);
        }
    }

    // ------------------------------------------------------------------ find

    /**
     * Find on a text document, with text find allowed (flags 237 and 7, as the allowTextFind
     * parameter and debug=4 set them): the find prompt answered, the hit is kept with its page and
     * place, the search field's next-hit step (its Down key) shows the hit's page, and the view
     * paints the hit there in the highlight colour.
     */
    @Test
    void findKeepsTheHitAndShowsItsPage() throws Exception {
        boolean allowed = ji.util.FeatureFlags.isSet(237), cache = ji.util.FeatureFlags.isSet(7);
        ji.util.FeatureFlags.set(237, true);
        ji.util.FeatureFlags.set(7, true);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 150; i++)
            text.append(i < 149 ? "line " + i + "\n" : "the needle is here\n");
        File txt = new File(dir, "find.txt");
        Files.write(txt.toPath(), text.toString().getBytes("UTF-8"));
        Viewers.Viewer doc = Viewers.standalone(txt.getPath());
        try {
            DocumentPanel p = doc.panel;
            int last = p.getPageCount();
            assertTrue(last > 1 && p.getPageNumber() == 1, "a text document of " + last + " pages");
            Thread t = new Thread(() -> p.handleCommand("find", 16, null, null));
            t.start();
            answerPrompt("needle");
            t.join(10000);
            assertTrue(Viewers.waitFor(() -> p.getEntriesByType(-1).size() == 1, 10000), "one hit");
            ji.util.ResultEntry hit = (ji.util.ResultEntry) p.getEntriesByType(-1).elementAt(0);
            assertEquals(last, hit.page);
            assertEquals("needle", hit.text);
            assertEquals(1, hit.items.size());

            ji.awt.SearchPanel search = Viewers.find(doc.window, ji.awt.SearchPanel.class);
            search.modeChanged(new ji.v1event.ModeEvent(search, 2, true));
            assertTrue(Viewers.waitFor(() -> p.getPageNumber() == last, 10000), "the hit's page is shown");

            // the hit's rectangle (page pixels at hit.scale dpi) as view pixels of the shown page
            app.image.Image2 view = doc.view();
            Rectangle r = (Rectangle) hit.items.elementAt(0);
            int[] highlighted = new int[2]; // in the hit's place, in the same place on the line above
            assertTrue(Viewers.waitFor(() -> {
                try {
                    BufferedImage img = doc.snapshot();
                    Rectangle b = view.getImageBounds();
                    double f = view.getPageDpi() / hit.scale * b.width / view.getPageWidth();
                    Rectangle at = new Rectangle(b.x + (int) Math.round(r.x * f), b.y + (int) Math.round(r.y * f),
                            (int) Math.round(r.width * f), (int) Math.round(r.height * f));
                    int colour = view.getHighlightValue().getRGB();
                    highlighted[0] = highlighted[1] = 0;
                    for (int y = at.y; y < at.y + at.height; y++)
                        for (int x = at.x; x < at.x + at.width; x++) {
                            if (img.getRGB(x, y) == colour)
                                highlighted[0]++;
                            if (img.getRGB(x, y - at.height) == colour)
                                highlighted[1]++;
                        }
                    return highlighted[0] > at.width * at.height / 2 && highlighted[1] < at.width * at.height / 4;
                } catch (Exception e) {
                    return false;
                }
            }, 10000), "the hit is painted in the highlight colour at its place: " + highlighted[0] + " there, "
                    + highlighted[1] + " on the line above");
        } finally {
            doc.close();
            ji.util.FeatureFlags.set(237, allowed);
            ji.util.FeatureFlags.set(7, cache);
        }
    }

    /**
     * With the thumbnails' display modes allowed (flag 22, as the thumbsTextModeAllowed parameter
     * sets it), a find that has hits shows the find bar's next-hit field, and its Down and Up keys
     * step to the hits' pages.
     */
    @Test
    void findShowsTheNextHitFieldWhoseKeysStepThroughTheHits() throws Exception {
        boolean allowed = ji.util.FeatureFlags.isSet(237), cache = ji.util.FeatureFlags.isSet(7);
        ji.util.FeatureFlags.set(237, true);
        ji.util.FeatureFlags.set(7, true);
        StringBuilder text = new StringBuilder("the first needle\n");
        for (int i = 1; i < 150; i++)
            text.append(i < 149 ? "line " + i + "\n" : "the last needle\n");
        File txt = new File(dir, "hits.txt");
        Files.write(txt.toPath(), text.toString().getBytes("UTF-8"));
        Viewers.Viewer doc = Viewers.standalone(txt.getPath());
        try {
            DocumentPanel p = doc.panel;
            int last = p.getPageCount();
            p.setFlag(22, true);
            Thread t = new Thread(() -> p.handleCommand("find", 16, null, null));
            t.start();
            answerPrompt("needle");
            t.join(10000);
            assertTrue(Viewers.waitFor(() -> p.getEntriesByType(-1).size() == 2, 10000), "two hits");
            TextField field = Viewers.find(Viewers.find(doc.window, ji.awt.SearchField.class), TextField.class);
            assertTrue(Viewers.waitFor(() -> field.isShowing() && field.getWidth() > 20 && field.getHeight() > 10, 5000),
                    "the next-hit field is laid out: " + field.getBounds());
            // from page 2, the first Down takes the first hit (page 1), the next one the last; Up goes back
            p.handleCommand("pagenext", 16, null, null);
            assertTrue(Viewers.waitFor(() -> p.getPageNumber() == 2, 10000), "page 2");
            int[][] steps = { { java.awt.event.KeyEvent.VK_DOWN, 1 }, { java.awt.event.KeyEvent.VK_DOWN, last },
                    { java.awt.event.KeyEvent.VK_UP, 1 } };
            for (int[] step : steps) {
                java.awt.event.KeyEvent press = new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_PRESSED,
                        System.currentTimeMillis(), 0, step[0], java.awt.event.KeyEvent.CHAR_UNDEFINED);
                java.awt.EventQueue.invokeAndWait(() -> {
                    for (java.awt.event.KeyListener l : field.getKeyListeners()) l.keyPressed(press); // the field's own key handler
                });
                assertTrue(Viewers.waitFor(() -> p.getPageNumber() == step[1], 10000), "the hit on page " + step[1]);
            }
        } finally {
            doc.close();
            ji.util.FeatureFlags.set(237, allowed);
            ji.util.FeatureFlags.set(7, cache);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static void goTo(int page) throws Exception {
        while (panel.getCurrentPage() < page)
            step("pagenext", panel.getCurrentPage() + 1);
        while (panel.getCurrentPage() > page)
            step("pageprev", panel.getCurrentPage() - 1);
    }

    private static void step(String command, int page) throws Exception {
        panel.handleCommand(command, 16, null, null);
        // the page number and the page the view holds (what a copy or save takes), which may be drawn after it
        assertTrue(Viewers.waitFor(() -> panel.getCurrentPage() == page
                && Viewers.showsPage(viewer.view().getPageObject(), new Rectangle(0, 0, 400, 520), page), 10000), command);
    }

    /** A toolbar command on its own thread (its dialogs are modal). */
    private static Thread run(String command) {
        Thread t = new Thread(() -> panel.handleCommand(command, 16, null, null));
        t.start();
        return t;
    }

    /** Types text (when given) into the prompt and presses its OK button. */
    private static void answerPrompt(String text) throws Exception {
        InputDialog d = dialog();
        assertNotNull(d, "a prompt");
        if (text != null)
            Viewers.find(d, TextField.class).setText(text);
        Button ok = Viewers.find(d, Button.class);
        java.awt.EventQueue.invokeAndWait(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getActionCommand())));
    }
}
