package ji.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.decode.TiffSamples;
import app.graphic.InputDialog;

/**
 * Opening, showing and navigating documents in the standalone viewer, through the panel as
 * jiApplet.main builds it: toolbar buttons and actions, keys, the calls the applet's page script
 * makes, and the open dialog (needs a display: XVFB=1).
 */
class OpenNavigateTest {

    @TempDir
    File dir;

    /** The page (1..3) the view shows, or 0 for none of them. */
    private static int shown(Viewers.Viewer v) {
        try {
            BufferedImage img = v.snapshot();
            for (int n = 1; n <= 3; n++)
                if (Viewers.showsPage(img, v.view().getImageBounds(), n)) return n;
        } catch (Exception e) {
        }
        return 0;
    }

    private static void assertShows(Viewers.Viewer v, int page, String what) throws Exception {
        Viewers.waitFor(() -> shown(v) == page && v.panel.getCurrentPage() == page, 8000);
        assertEquals(page, shown(v), what + ": page on screen");
        assertEquals(page, v.panel.getCurrentPage(), what + ": current page");
        settled(v);
    }

    /**
     * Waits for the end of the engine's layout waiter, which reports the page of a load (event 3):
     * a load whose page is shown while the last waiter runs starts none and gets only its event 63.
     */
    private static void settled(Viewers.Viewer v) throws Exception {
        assertTrue(Viewers.waitFor(() -> Viewers.field(v.panel.getEngine(), DocumentPanel2.class, "loaderThread") == null, 5000),
                "the engine's layout waiter ended");
    }

    /**
     * Waits until the last open has finished on the panel's loader thread (isLoadFinished): until
     * then the mark of an earlier failed load stands, which turns a close away, and the thread
     * clears, as it ends, the place of whatever load was started after it.
     */
    private static void loaded(Viewers.Viewer v, String what) throws Exception {
        assertTrue(Viewers.waitFor(v.panel::isLoadFinished, 8000), what + ": load finished");
    }

    /** Whether the view paints no dark pixel at all. */
    private static boolean blank(Viewers.Viewer v) throws Exception {
        BufferedImage img = v.snapshot();
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xff) < 128) return false;
        return true;
    }

    private static void assertNoDocument(Viewers.Viewer v, String what) throws Exception {
        Viewers.waitFor(() -> !v.panel.isDocumentOpen() && v.panel.getPageCount() == 0, 8000);
        assertFalse(v.panel.isDocumentOpen(), what);
        assertEquals(0, v.panel.getPageCount(), what);
        assertTrue(blank(v), what + ": empty view");
        settled(v);
    }

    /**
     * A left click as the mouse gives it, once the button takes clicks: the panel enables its
     * buttons when the page's drawing is reported, which may come after the page counts as shown.
     */
    private static void click(Component c) throws Exception {
        assertTrue(Viewers.waitFor(c::isEnabled, 8000), "enabled");
        EventQueue.invokeAndWait(() -> {
            long t = System.currentTimeMillis();
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
                c.dispatchEvent(new MouseEvent(c, id, t, InputEvent.BUTTON1_MASK, 3, 3, 1, false, MouseEvent.BUTTON1));
        });
    }

    private static void key(Viewers.Viewer v, int code) throws Exception {
        Component c = v.view();
        EventQueue.invokeAndWait(() -> c.dispatchEvent(
                new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    private static void action(Viewers.Viewer v, String name) {
        v.panel.runAction(name, 0, new Point(5, 5), null);
    }

    /** Clicks the open button and chooses the file in the file dialog that it shows. */
    private void openInDialog(Viewers.Viewer v, File doc) throws Exception {
        click(Viewers.toolbarButton(v.panel, "open"));
        Viewers.answerFileDialog(doc);
    }

    /** The first showing window of that type, waiting up to 10 s. */
    private static <T extends Window> T await(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && Viewers.showing(w)) return type.cast(w);
            Thread.sleep(50);
        }
        return null;
    }

    /** Pages 1..3 as 24-bit colour images (for the LZW predictor). */
    private static BufferedImage[] colourPages() {
        BufferedImage[] pages = new BufferedImage[3];
        for (int i = 0; i < 3; i++) {
            pages[i] = new BufferedImage(400, 520, BufferedImage.TYPE_INT_RGB);
            pages[i].getGraphics().drawImage(Viewers.page(i + 1, 400, 520), 0, 0, null);
        }
        return pages;
    }

    @Test
    void commandLineOpensEachTiffCompressionAndTheFormatsTheJdkReads() throws Exception {
        List<File> tiffs = new ArrayList<File>();
        String[] compressions = { null, "CCITT RLE", "CCITT T.4", "CCITT T.6", "PackBits" };
        for (int i = 0; i < compressions.length; i++)
            tiffs.add(Viewers.tiff(dir, "c" + i + ".tif", compressions[i], 3));
        File lzw = new File(dir, "lzw.tif");
        try (FileOutputStream out = new FileOutputStream(lzw)) {
            out.write(TiffSamples.write(colourPages(), "LZW", 64, 0, 2));
        }
        tiffs.add(lzw);
        for (File f : tiffs) {
            Viewers.Viewer v = Viewers.standalone(f.getPath());
            try {
                assertEquals(3, v.panel.getPageCount(), f.getName());
                assertShows(v, 1, f.getName());
            } finally {
                v.close();
            }
        }
        BufferedImage page2 = colourPages()[1];
        for (String format : new String[] { "png", "gif", "bmp", "jpeg" }) {
            File f = new File(dir, "page." + format);
            ImageIO.write(page2, format, f);
            Viewers.Viewer v = Viewers.standalone(f.getPath());
            try {
                assertEquals(1, v.panel.getPageCount(), format);
                Viewers.waitFor(() -> shown(v) == 2, 8000);
                assertEquals(2, shown(v), format + ": its one page on screen");
            } finally {
                v.close();
            }
        }
    }

    @Test
    void pathAndUrlAsTheAppletPassesThemOpenAtTheirStartPage() throws Exception {
        File t6 = Viewers.tiff(dir, "t6.tif", "CCITT T.6", 3);
        File t4 = Viewers.tiff(dir, "t4.tif", "CCITT T.4", 3);
        Viewers.Viewer v = Viewers.standalone(null);
        try {
            v.panel.openDocument(t6.getPath(), 1);
            assertShows(v, 1, "path");
            v.panel.openUrl(t4.toURI().toURL(), 2);
            assertShows(v, 2, "URL at start page 2");
        } finally {
            v.close();
        }
    }

    @Test
    void openButtonOpensTheFileChosenInTheDialog() throws Exception {
        File doc = Viewers.tiff(dir, "chosen.tif", "PackBits", 3);
        Viewers.Viewer v = Viewers.standalone(null);
        try {
            openInDialog(v, doc);
            assertShows(v, 1, "chosen file");
            assertEquals(3, v.panel.getPageCount());
        } finally {
            v.close();
        }
    }

    /** A missing file shows its error in the view; a file that is no image leaves no document open. */
    @Test
    void missingFileIsToldAndNonImageLeavesNoDocumentOpen() throws Exception {
        File good = Viewers.tiff(dir, "good.tif", "CCITT T.6", 3);
        File text = new File(dir, "text.tif");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        Viewers.Viewer v = Viewers.standalone(good.getPath());
        try {
            loaded(v, "good file");
            settled(v);
            File missing = new File(dir, "missing.tif");
            v.panel.openDocument(missing.getPath(), 1);
            assertTrue(Viewers.waitFor(v.panel::isLoadFinished, 8000), "missing file");
            assertFalse(v.panel.isLoadOk());
            assertTrue(DocumentPanel.getLastError().contains(missing.getPath()), DocumentPanel.getLastError());
            assertEquals("TEXT", v.panel.getViewParams().imageType, "the error document");
            assertFalse(blank(v), "the error shows");
            settled(v);
            v.panel.openDocument(good.getPath(), 2);
            assertShows(v, 2, "open after a missing file");
            v.panel.openDocument(text.getPath(), 1);
            assertNoDocument(v, "not an image");
            assertTrue(DocumentPanel.getLastError().endsWith("unknown document format: " + text.getPath()), DocumentPanel.getLastError());
            // a failed load does not keep the next document from opening and closing
            v.panel.openDocument(good.getPath(), 3);
            assertShows(v, 3, "open after a failed load");
            loaded(v, "open after a failed load");
            v.panel.redrawDocument();
            assertNoDocument(v, "closed after a failed load");
        } finally {
            v.close();
        }
    }

    /** rootdir= walks the folders (a path with capitals) and logs each file as good or failed with its reason. */
    @Test
    void directoryWalkListsGoodFilesAndFailedOnesWithTheirReason() throws Exception {
        File root = new File(dir, "Walk Root"), sub = new File(root, "Sub");
        sub.mkdirs();
        Viewers.tiff(root, "Four.tif", "CCITT T.6", 4);
        ImageIO.write(Viewers.page(1, 160, 120), "png", new File(sub, "Page.png"));
        File bad = new File(sub, "Notes.tif"), log = new File(dir, "Walk.log"), list = new File(dir, "Failed.txt");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        java.util.Set<java.awt.Frame> before = new java.util.HashSet<>(java.util.Arrays.asList(java.awt.Frame.getFrames()));
        ji.util.AppUtil.setDebugMode(true); // no System.exit after the walk
        app.applet.jiApplet.main(new String[] { "res=" + dir, "listfile=" + list, "rootdir=" + root, "logfile=" + log });
        for (java.awt.Frame f : java.awt.Frame.getFrames()) if (!before.contains(f)) f.dispose();
        String walked = new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(walked.contains("Four.tif (4 pages)\r\n") && walked.contains(": OK Page 4\r\n"), walked);
        assertTrue(walked.contains("Page.png\r\n") && walked.contains("Total files OK: 2\r\n"), walked);
        assertEquals("1: <" + bad + "> (java.lang.Exception: unknown document format: " + bad + ")\r\n",
                new String(java.nio.file.Files.readAllBytes(list.toPath()), "UTF-8"));
    }

    @Test
    void pageActionsStepThroughThePages() throws Exception {
        Viewers.Viewer v = Viewers.standalone(Viewers.tiff(dir, "pages.tif", "CCITT T.4", 3).getPath());
        try {
            action(v, "pagenext");
            assertShows(v, 2, "next");
            action(v, "pagenext");
            assertShows(v, 3, "next");
            action(v, "pagenext");
            Thread.sleep(500);
            assertShows(v, 3, "next on the last page");
            action(v, "pageprev");
            assertShows(v, 2, "previous");
            action(v, "pagefirst");
            assertShows(v, 1, "first");
            action(v, "pageprev");
            Thread.sleep(500);
            assertShows(v, 1, "previous on the first page");
            action(v, "pagelast");
            assertShows(v, 3, "last");
            action(v, "pagefirst");
            assertShows(v, 1, "first");
            action(v, "pagegoto");
            InputDialog ask = await(InputDialog.class);
            assertNotNull(ask, "go-to dialog shown");
            Viewers.find(ask, TextField.class).setText("2");
            Button ok = Viewers.find(ask, Button.class);
            for (ActionListener l : ok.getActionListeners())
                l.actionPerformed(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
            assertShows(v, 2, "go to page 2");
        } finally {
            v.close();
        }
    }

    @Test
    void pageKeysStepThroughThePages() throws Exception {
        Viewers.Viewer v = Viewers.standalone(Viewers.tiff(dir, "keys.tif", "CCITT T.6", 3).getPath());
        try {
            key(v, KeyEvent.VK_PAGE_DOWN);
            assertShows(v, 2, "Page Down");
            key(v, KeyEvent.VK_END);
            assertShows(v, 3, "End");
            key(v, KeyEvent.VK_PAGE_UP);
            assertShows(v, 2, "Page Up");
            key(v, KeyEvent.VK_HOME);
            assertShows(v, 1, "Home");
        } finally {
            v.close();
        }
    }

    @Test
    void closeButtonAndScriptCloseEmptyTheView() throws Exception {
        File doc = Viewers.tiff(dir, "close.tif", "CCITT T.6", 3);
        Viewers.Viewer v = Viewers.standalone(doc.getPath());
        try {
            click(Viewers.toolbarButton(v.panel, "close"));
            assertNoDocument(v, "close button");
            v.panel.openDocument(doc.getPath(), 2);
            assertShows(v, 2, "reopened");
            v.panel.redrawDocument(); // jiApplet.closeDocument
            assertNoDocument(v, "script close");
        } finally {
            v.close();
        }
    }

    /** After a close, the open button's open leaves the toolbar on: its open and zoom buttons act. */
    @Test
    void openAfterACloseLeavesTheToolbarOn() throws Exception {
        File doc = Viewers.tiff(dir, "reopen.tif", "CCITT T.6", 3);
        Viewers.Viewer v = Viewers.standalone(doc.getPath());
        try {
            loaded(v, "start");
            click(Viewers.toolbarButton(v.panel, "close"));
            assertNoDocument(v, "close button");
            openInDialog(v, doc);
            assertShows(v, 1, "opened after the close");
            double zoom = v.view().getScale();
            click(Viewers.toolbarButton(v.panel, "zoomin"));
            assertTrue(Viewers.waitFor(() -> v.view().getScale() > zoom, 8000), "the zoom button zooms in");
            click(Viewers.toolbarButton(v.panel, "open"));
            Viewers.clickFileDialog(false); // the open button shows the file dialog again; cancelled
        } finally {
            v.close();
        }
    }
}
