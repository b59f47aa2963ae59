/*
 * Runs standalone viewers on generated TIFFs in a temp directory to check annotation loading,
 * saving and sending. It draws rectangles with synthetic mouse events on the page view and saves
 * them to a file, to an in-process AnnotationServer, or to an HTTP server that always answers 500.
 * It then checks the saved text, the ids from the server's reply, the failure notice, and the
 * pixels of a burned page. Each test closes its viewer and stops its servers in a finally block.
 */
package ji.document;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import annotserver.AnnotationServer;
import app.annotate.Annotation;
import app.annotate.AnnotationSet;
import app.image.Image2;
import ji.document.Viewers.Viewer;

/**
 * Annotation files and the annotation server: an annotation file handed to the panel as jiApplet
 * hands it (annotationFile, setAnnotationFile) is loaded with the document; annotations drawn in
 * the viewer are saved by the toolbar beside the document and come back when it is opened again, or
 * are sent to the annotation server stand-in (servlet stream or POST, gzipped or not, the reply
 * giving server ids); burned into the page, they are in the saved page's pixels.
 */
class AnnotationFilesTest {

    @TempDir
    File dir;

    /**
     * Every event except the release carries the left button down modifier. Events are dispatched
     * on the event thread and awaited, so each one is handled before the next is sent.
     */
    private static void mouse(Image2 view, int id, int x, int y) throws Exception {
        int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        EventQueue.invokeAndWait(() -> view.dispatchEvent(
                new MouseEvent(view, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /** Draws a rectangle with the toolbar's rectangle tool, from (fx, fy) to (tx, ty) of the page shown. */
    private static Annotation drawRectangle(Viewer v, double fx, double fy, double tx, double ty) throws Exception {
        // Waits for the annotation set to exist; count is taken before drawing so the new
        // rectangle can be found by its index.
        assertTrue(Viewers.waitFor(() -> v.panel.getCurrentAnnotationData() != null, 5000));
        int before = v.panel.getCurrentAnnotationData().count();
        // The "annrectangle" command selects the rectangle tool before the mouse is pressed.
        v.panel.handleCommand("annrectangle", 0, new Point(1, 1), null);
        Image2 view = v.view();
        Rectangle page = view.getImageBounds();
        // Fractions are taken of the shown image bounds, not of the view; for example, a page at x
        // 20 and 400 wide with fx 0.5 gives x0 = 20 + 200 = 220.
        int x0 = page.x + (int) (fx * page.width), y0 = page.y + (int) (fy * page.height);
        int x1 = page.x + (int) (tx * page.width), y1 = page.y + (int) (ty * page.height);
        mouse(view, MouseEvent.MOUSE_PRESSED, x0, y0);
        // Four evenly spaced drags; the last one, at i = 4, lands exactly on (x1, y1).
        for (int i = 1; i <= 4; i++) {
            mouse(view, MouseEvent.MOUSE_DRAGGED, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        mouse(view, MouseEvent.MOUSE_RELEASED, x1, y1);
        AnnotationSet set = v.panel.getCurrentAnnotationData();
        assertTrue(Viewers.waitFor(() -> set.count() == before + 1, 5000), "the rectangle is drawn");
        // The new rectangle is appended, so it sits at the old count.
        return set.getAt(before);
    }

    /** The viewer's annotations once it holds count of them. */
    private static AnnotationSet annotations(DocumentPanel panel, int count) throws Exception {
        // waitFor's result is ignored here; the asserts below report a wrong count with its value.
        Viewers.waitFor(() -> panel.getCurrentAnnotationData() != null && panel.getCurrentAnnotationData().count() == count,
                15000);
        AnnotationSet set = panel.getCurrentAnnotationData();
        assertNotNull(set);
        assertEquals(count, set.count());
        return set;
    }

    /** Opens a document in a started viewer with no document, the annotation file set first. */
    private static Viewer openWith(String annotations, String document) throws Exception {
        Viewer v = Viewers.standalone(null);
        // The annotation source is set before openDocument so that its annotations load with the
        // document.
        v.panel.loadSource(annotations);
        v.panel.openDocument(document, 1);
        // Waits until the document has pages and page 1 is current, for up to 15000 ms.
        Viewers.waitFor(() -> v.panel.getPageCount() > 0 && v.panel.getCurrentPage() == 1, 15000);
        return v;
    }

    @Test
    void anAnnotationFileGivenToThePanelIsLoadedWithTheDocument() throws Exception {
        File tif = Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        File file = new File(dir, "review.ant");
        // One section: a "[rectangle]" header, key=value lines separated by CRLF, and a blank line
        // to end it.
        Files.write(file.toPath(), ("[rectangle]\r\npage=2\r\nx=10\r\ny=20\r\nwidth=30\r\nheight=40\r\n"
                + "color=255, 0, 0\r\nlabel=checked\r\n\r\n").getBytes("UTF-8"));
        // jiApplet hands the annotationFile parameter (and setAnnotationFile its argument) to loadSource.
        Viewer v = openWith(file.getPath(), tif.getPath());
        try {
            Annotation a = annotations(v.panel, 1).getAt(0);
            // Type 1 is the rectangle; page 2, the bounds and the label all come from the file,
            // and "255, 0, 0" is read as red.
            assertEquals(1, a.getType());
            assertEquals(2, a.getPage(0));
            assertEquals("Rect[10,20,30,40]", a.getBounds().toString());
            assertEquals(Color.red, a.getLineColor());
            assertEquals("checked", a.getLabel());
        } finally {
            v.close();
        }
    }

    @Test
    void annotationsSavedByTheToolbarBesideTheDocumentComeBackWhenItIsOpenedAgain() throws Exception {
        // The name contains a space; the saved file is expected as "Scan Copy.ant" in the same
        // directory.
        File tif = Viewers.tiff(dir, "Scan Copy.tif", "CCITT T.6", 3);
        // Kept so the test can show that saving annotations leaves the TIFF's bytes unchanged.
        byte[] page = Files.readAllBytes(tif.toPath());
        Viewer v = Viewers.standalone(tif.getPath());
        String bounds;
        try {
            bounds = drawRectangle(v, 0.5, 0.2, 0.8, 0.4).getBounds().toString();
            v.panel.handleCommand("annsave", 0, new Point(1, 1), null);
        } finally {
            // The viewer is closed before the file is checked, and also on failure.
            v.close();
        }
        File saved = new File(dir, "Scan Copy.ant");
        assertTrue(saved.isFile(), "the annotation file beside the document");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").startsWith("[rectangle]\r\n"));
        assertArrayEquals(page, Files.readAllBytes(tif.toPath()), "the document itself is left as it was");

        Viewer again = Viewers.standalone(tif.getPath());
        try {
            Annotation a = annotations(again.panel, 1).getAt(0);
            assertEquals(1, a.getType());
            // The rectangle was drawn on page 1 and comes back with the same bounds text.
            assertEquals(1, a.getPage(0));
            assertEquals(bounds, a.getBounds().toString());
        } finally {
            again.close();
        }
    }

    @Test
    void annotationsAreSentToTheServerByServletGzippedAndByPostAndTheReplyGivesTheirIds() throws Exception {
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        File draft = new File(dir, "draft.ant");
        Files.write(draft.toPath(), "[oval]\r\npage=1\r\nx=20\r\ny=30\r\nwidth=40\r\nheight=50\r\nid=draft-1\r\n\r\n"
                .getBytes("UTF-8"));
        // Port 0 lets the server pick a free port, which getPort then reports; it serves files
        // from dir.
        AnnotationServer server = new AnnotationServer(0, dir);
        String base = "http://localhost:" + server.getPort();
        String document = base + "/documents/doc.tif";
        String store = base + "/annotations/doc.tif";
        // The document comes from the server, while the draft annotations come from a local file.
        Viewer v = openWith(draft.getPath(), document);
        try {
            Annotation oval = annotations(v.panel, 1).getAt(0);
            assertEquals("draft-1", oval.getAnnotationId());
            // What jiApplet hands the panel for annotationSaveServlet, imageSaveServlet and annotationGZip.
            v.panel.openAnnotationFrom(store, "servlet");
            v.panel.setOutput(base + "/images/doc.tif", 2, false);
            v.panel.setFlag(17, true);
            drawRectangle(v, 0.5, 0.2, 0.8, 0.4);
            v.panel.handleCommand("annsave", 0, new Point(1, 1), null);
            // Sending is asynchronous, so the test polls the server for up to 10000 ms.
            assertTrue(Viewers.waitFor(() -> server.getAnnotations("doc.tif") != null, 10000), "stored on the server");
            String sent = server.getAnnotations("doc.tif");
            // The stored text holds the oval from the draft first, then the new rectangle.
            assertTrue(sent.startsWith("[oval]\r\n") && sent.contains("[rectangle]\r\n"), sent);
            // The reply replaces the draft id; the stored copy carries the same id the oval now
            // has.
            assertTrue(Viewers.waitFor(() -> !"draft-1".equals(oval.getAnnotationId()), 5000), "the reply gives the oval its server id");
            assertTrue(sent.contains("\r\nid=" + oval.getAnnotationId() + "\r\n"), sent);

            // imageSavePost: by POST, not gzipped; the oval's id is the server's own now and stays.
            String given = oval.getAnnotationId();
            v.panel.setOutput(base + "/images/doc.tif", 1, false);
            v.panel.setFlag(17, false);
            drawRectangle(v, 0.1, 0.6, 0.3, 0.9);
            v.panel.handleCommand("annsave", 0, new Point(1, 1), null);
            // Splitting on "[rectangle]" gives 3 parts once two rectangles are stored: the text
            // before, between and after them.
            assertTrue(Viewers.waitFor(() -> server.getAnnotations("doc.tif").split("\\[rectangle\\]").length == 3, 10000),
                    server.getAnnotations("doc.tif"));
            assertTrue(server.getAnnotations("doc.tif").contains("\r\nid=" + given + "\r\n"));
            // A second save keeps the id the server gave earlier.
            assertEquals(given, oval.getAnnotationId());
        } finally {
            v.close();
            // Stopped in the finally block so the port is freed whatever the outcome.
            server.stop();
        }
    }

    @Test
    void annotationsSentWithNoProgressListenerAreStoredAndReportedSent() throws Exception {
        File tif = Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        AnnotationServer server = new AnnotationServer(0, dir);
        Viewer v = Viewers.standalone(tif.getPath());
        try {
            drawRectangle(v, 0.5, 0.2, 0.8, 0.4);
            java.net.URL store = new java.net.URL("http://localhost:" + server.getPort() + "/annotations/doc.tif");
            boolean[] sent = { false };
            // sendAnnotations is called directly on its own thread and stores its boolean in a
            // one-element array, which the lambda can write to.
            new Thread(() -> sent[0] = new app.annotate.AnnotationDialog("t", 0, false, null).sendAnnotations(
                    v.panel.getCurrentAnnotationData(), store, "servlet", null, v.panel, null, v.panel, false, null, null, false, null, null)).start();
            assertTrue(Viewers.waitFor(() -> sent[0], 10000), "the send reports success");
            assertTrue(server.getAnnotations("doc.tif").startsWith("[rectangle]\r\n"), server.getAnnotations("doc.tif"));
        } finally {
            v.close();
            server.stop();
        }
    }

    @Test
    void aSaveTheServerRefusesIsShownToTheUser() throws Exception {
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        AnnotationServer server = new AnnotationServer(0, dir);
        // A second server on a free port that reads the whole request body and answers 500 with no
        // body.
        com.sun.net.httpserver.HttpServer refusing = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        refusing.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(500, -1);
            x.close();
        });
        refusing.start();
        // The document loads from the working server; only the annotation target set below is the
        // refusing one.
        Viewer v = Viewers.standalone("http://localhost:" + server.getPort() + "/documents/doc.tif");
        try {
            v.panel.openAnnotationFrom("http://localhost:" + refusing.getAddress().getPort() + "/annotations/doc.tif", "servlet");
            drawRectangle(v, 0.5, 0.2, 0.8, 0.4);
            v.panel.handleCommand("annsave", 0, new Point(1, 1), null);
            // Viewers.dialog returns the notice shown for the failed save; confirm is called on
            // the event thread to close it.
            app.graphic.InputDialog notice = Viewers.dialog();
            assertNotNull(notice, "the failure notice");
            EventQueue.invokeAndWait(notice::confirm);
        } finally {
            v.close();
            // stop(0) shuts the refusing server down without waiting.
            refusing.stop(0);
            server.stop();
        }
    }

    @Test
    void aBurnedAndSavedPageCarriesTheAnnotationInItsPixels() throws Exception {
        File tif = Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        Viewer v = Viewers.standalone(tif.getPath());
        Annotation a;
        File out = new File(dir, "burned.tif");
        try {
            a = drawRectangle(v, 0.55, 0.25, 0.85, 0.45);
            // Burns the annotations into the page and writes it to out.
            v.panel.burnTo(null, out.getPath(), 0, 0);
        } finally {
            v.close();
        }
        BufferedImage burned = ImageIO.read(out);
        // The unburned page 1 at 400 by 520, to compare with pixel by pixel.
        BufferedImage page = Viewers.page(1, 400, 520);
        assertEquals(400, burned.getWidth());
        Rectangle r = a.getBounds().toRectangle();
        // Tolerance band around the rectangle's outline; for example, a line width of 1.5 gives
        // ceil(1.5) + 2 = 4 pixels.
        int w = (int) Math.ceil(a.getLineWidth()) + 2;
        int changedOnEdges = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                boolean changed = (burned.getRGB(x, y) & 0xffffff) != (page.getRGB(x, y) & 0xffffff);
                Rectangle outer = new Rectangle(r.x - w, r.y - w, r.width + 2 * w, r.height + 2 * w);
                Rectangle inner = new Rectangle(r.x + w, r.y + w, r.width - 2 * w, r.height - 2 * w);
                if (changed) {
                    // A changed pixel must lie within the outer rectangle and, unless the
                    // annotation is filled, outside the inner one.
                    assertTrue(outer.contains(x, y) && (a.isFilled() || !inner.contains(x, y)), "changed only on the rectangle: " + x + "," + y);
                    changedOnEdges++;
                }
            }
        }
        // At least as many changed pixels as the rectangle's perimeter, 2 * (width + height).
        assertTrue(changedOnEdges >= 2 * (r.width + r.height), "the outline is burned in: " + changedOnEdges);
        boolean inColour = false;
        // Scans a vertical strip across the top edge at the middle column for a pixel in the
        // annotation's line colour.
        for (int y = r.y - w; y <= r.y + w; y++) {
            inColour |= (burned.getRGB(r.x + r.width / 2, y) & 0xffffff) == (a.getLineColor().getRGB() & 0xffffff);
        }
        assertTrue(inColour, "the top edge in the annotation's colour");
    }
}
