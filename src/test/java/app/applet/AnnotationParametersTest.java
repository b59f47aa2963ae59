package app.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;

import annotserver.AnnotationServer;
import app.annotate.Annotation;
import app.annotate.AnnotationSet;
import app.image.Image2;
import ji.document.DocumentPanel;
import ji.document.DocumentPanel2;
import ji.document.Viewers;

/**
 * The page's annotation and save parameters: a document of the server opened with annotationFile
 * and annotationSavePost or annotationSaveServlet (or imageSavePost or imageSaveServlet with
 * saveButtonToServer) pointing at the annotation server stand-in; what is drawn and saved goes to
 * the server and comes back when the page opens the document again.
 */
class AnnotationParametersTest {

    @TempDir
    File dir;

    /** The applet on a page with these parameters, started as far as its document open. */
    private static PageHost page(File dir, String... parameters) throws Exception {
        PageHost host = new PageHost(dir, parameters);
        Viewers.waitFor(() -> host.panel.getPageCount() == 3 && host.panel.getAnnotations() != null, 15000);
        return host;
    }

    private static void mouse(Image2 view, int id, int x, int y) throws Exception {
        int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        EventQueue.invokeAndWait(() -> view.dispatchEvent(
                new MouseEvent(view, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /** The edit bar's rectangle tool button, or null before the bar is built. */
    private static java.awt.Component rectangleTool(DocumentPanel panel) {
        return editBarButton(panel, "annrectangle");
    }

    /** The edit bar's button of that action shows and is enabled (read once: the bar's buttons are rebuilt as it is laid out). */
    static boolean editBarToolEnabled(DocumentPanel panel, String name) {
        java.awt.Component tool = editBarButton(panel, name);
        return tool != null && tool.isShowing() && tool.isEnabled();
    }

    /** The edit bar's button of that action, or null before the bar is built. */
    static java.awt.Component editBarButton(DocumentPanel panel, String name) {
        try {
            return Viewers.toolbarButton(panel, name);
        } catch (AssertionError notBuilt) {
            return null;
        }
    }

    /** A rectangle drawn on the page with the toolbar's tool and the mouse. */
    private static Annotation drawRectangle(DocumentPanel panel) throws Exception {
        return drawRectangle(panel, false);
    }

    /** byButton: the tool is armed by a click on the edit bar's button. */
    static Annotation drawRectangle(DocumentPanel panel, boolean byButton) throws Exception {
        int before = panel.getAnnotations().count();
        Image2 view = (Image2) Viewers.field(panel.getEngine(), DocumentPanel2.class, "engine");
        if (byButton) {
            PageScriptTest.click(rectangleTool(panel));
            assertTrue(Viewers.waitFor(() -> view.getActiveType() == 1, 5000), "its click arms the tool");
        } else {
            panel.handleCommand("annrectangle", 0, new Point(1, 1), null);
        }
        Rectangle r = view.getImageBounds();
        int y = r.y + before * r.height / 3; // each below the one before
        mouse(view, MouseEvent.MOUSE_PRESSED, r.x + r.width / 4, y + r.height / 4);
        mouse(view, MouseEvent.MOUSE_DRAGGED, r.x + r.width / 3, y + r.height / 3);
        mouse(view, MouseEvent.MOUSE_RELEASED, r.x + r.width / 2, y + r.height / 2);
        assertTrue(Viewers.waitFor(() -> panel.getAnnotations().count() == before + 1, 5000), "drawn");
        return panel.getAnnotations().getAt(before);
    }

    /**
     * A listener before the server: it passes each save on and keeps its query and content type
     * ("type=ANNOTATION multipart/form-data; ...") once the server has answered.
     */
    private static HttpServer listener(String base, Vector<String> sent) throws Exception {
        HttpServer listener = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        listener.createContext("/", x -> {
            String type = x.getRequestHeaders().getFirst("Content-Type");
            HttpURLConnection c = (HttpURLConnection) new URL(base + x.getRequestURI()).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(x.getRequestBody().readAllBytes());
            byte[] reply = c.getInputStream().readAllBytes();
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
            sent.add(x.getRequestURI().getQuery() + " " + type);
        });
        listener.start();
        return listener;
    }

    /**
     * Each save sends the form its parameter names, the server's reply gives a drawn annotation its
     * server id, which it keeps at the next saves, and the saved annotations come back.
     */
    @ParameterizedTest
    @ValueSource(strings = { "annotationSavePost", "annotationSaveServlet" })
    void annotationsDrawnOnAServerDocumentAreSavedToTheServerOfTheParametersAndComeBack(String save) throws Exception {
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        AnnotationServer server = new AnnotationServer(0, dir);
        String base = "http://localhost:" + server.getPort();
        Vector<String> sent = new Vector<>();
        HttpServer listener = listener(base, sent);
        String store = base + "/annotations/doc.tif";
        String[] parameters = { "filename", base + "/documents/doc.tif", "annotationFile", store,
                save, "http://localhost:" + listener.getAddress().getPort() + "/annotations/doc.tif" };
        PageHost host = page(dir, parameters);
        String given;
        try {
            DocumentPanel panel = host.panel;
            assertEquals(0, panel.getAnnotations().count(), "nothing stored yet");
            Annotation first = drawRectangle(panel);
            panel.handleCommand("annsave", 0, new Point(1, 1), null);
            assertTrue(Viewers.waitFor(() -> server.getAnnotations("doc.tif") != null
                    && server.getAnnotations("doc.tif").contains("\r\nid=" + first.getAnnotationId() + "\r\n"), 10000),
                    "the server's id: " + first.getAnnotationId() + " in " + server.getAnnotations("doc.tif"));
            given = first.getAnnotationId();
            Annotation second = drawRectangle(panel);
            panel.handleCommand("annsave", 0, new Point(1, 1), null);
            assertTrue(Viewers.waitFor(() -> server.getAnnotations("doc.tif").contains("\r\nid=" + second.getAnnotationId() + "\r\n"), 10000),
                    "the second one's server id");
            panel.handleCommand("annsave", 0, new Point(1, 1), null);
            assertTrue(Viewers.waitFor(() -> sent.size() == 3, 10000), "saved three times");
            assertEquals(given, first.getAnnotationId());
            assertTrue(server.getAnnotations("doc.tif").contains("\r\nid=" + given + "\r\n"), server.getAnnotations("doc.tif"));
            String form = save.equals("annotationSavePost") ? "multipart/form-data" : "application/octet-stream";
            for (String s : sent)
                assertTrue(s.startsWith("type=ANNOTATION " + form), sent.toString());
        } finally {
            host.close();
            listener.stop(0);
        }
        String stored = server.getAnnotations("doc.tif");
        assertTrue(stored.startsWith("[rectangle]\r\n"), stored);

        PageHost again = page(dir, "filename", base + "/documents/doc.tif", "annotationFile", store);
        try {
            AnnotationSet set = again.panel.getAnnotations();
            assertEquals(2, set.count());
            Annotation a = set.getAt(0);
            assertEquals(1, a.getType());
            assertEquals(given, a.getAnnotationId());
        } finally {
            again.close();
            server.stop();
        }
    }

    /**
     * With saveButtonToServer, the save button sends the document and its annotations to the
     * image save URL in the form its parameter names; the server keeps them, so the page opens the
     * saved document (the folder's file is gone) with its annotations.
     */
    @ParameterizedTest
    @ValueSource(strings = { "imageSavePost", "imageSaveServlet" })
    void theSaveButtonSendsTheDocumentAndItsAnnotationsToTheImageSaveServer(String save) throws Exception {
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        AnnotationServer server = new AnnotationServer(0, dir);
        String base = "http://localhost:" + server.getPort();
        Vector<String> sent = new Vector<>();
        HttpServer listener = listener(base, sent);
        PageHost host = page(dir, "filename", base + "/documents/doc.tif", "saveButtonToServer", "true",
                save, "http://localhost:" + listener.getAddress().getPort() + "/documents/doc.tif", "annotationEditButton", "true");
        try {
            PageScriptTest.clickEditButton(host);
            assertTrue(editBar(host.panel, true), "the edit bar");
            drawRectangle(host.panel);
            new Thread(() -> host.panel.handleCommand("save", 16, null, null)).start();
            app.graphic.InputDialog notice = Viewers.dialog();
            assertNotNull(notice, "the notice the save shows first");
            notice.confirm();
            assertTrue(Viewers.waitFor(() -> sent.size() == 2, 10000), "the document and its annotations sent: " + sent);
            String form = save.equals("imageSavePost") ? "multipart/form-data" : "application/octet-stream";
            assertTrue(sent.get(0).startsWith("type=IMAGE " + form) && sent.get(1).startsWith("type=ANNOTATION " + form), sent.toString());
            // the save gives the view back to the mouse, and the edit bar's tools back once it ends
            assertTrue(Viewers.waitFor(() -> !(Boolean) Viewers.field(host.panel, DocumentPanel.class, "saveInProgress")
                    && editBarToolEnabled(host.panel, "annrectangle"), 10000), "the save ended, and the rectangle tool's button is enabled");
            drawRectangle(host.panel, true);
        } finally {
            host.close();
            listener.stop(0);
        }
        assertTrue(new File(dir, "doc.tif").delete());
        PageHost again = page(dir, "filename", base + "/documents/doc.tif", "annotationFile", base + "/annotations/doc.tif");
        try {
            assertEquals(3, again.panel.getPageCount());
            assertEquals(1, again.panel.getAnnotations().count());
            assertEquals(1, again.panel.getAnnotations().getAt(0).getType());
        } finally {
            again.close();
            server.stop();
        }
    }

    /**
     * The page script's showAnnotationToolbar(true) while editing leaves the edit bar's tools on
     * once its command has run: the first click on the rectangle tool's button arms it and the
     * first drag draws; editing's off leaves the drawn annotation unselected.
     */
    @Test
    void theEditBarsToolsDrawAfterThePageScriptShowsTheAnnotationToolbar() throws Exception {
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        PageHost host = page(dir, "filename", "doc.tif", "annotationEditButton", "true");
        try {
            PageScriptTest.clickEditButton(host);
            assertTrue(Viewers.waitFor(() -> editBarToolEnabled(host.panel, "annrectangle"), 5000), "the edit bar, and its rectangle tool's button is enabled");
            drawRectangle(host.panel, true);
            host.applet.showAnnotationToolbar(true);
            Object processor = Viewers.field(host.panel, DocumentPanel.class, "commandProcessor");
            ji.awt.ItemMap commands = (ji.awt.ItemMap) Viewers.field(processor, processor.getClass(), "queue");
            assertTrue(Viewers.waitFor(() -> commands.size() == 0 && !(Boolean) Viewers.field(host.panel, DocumentPanel.class, "busy")
                    && editBarToolEnabled(host.panel, "annrectangle"), 10000), "the page script's command ran, and the rectangle tool's button is enabled");
            Annotation drawn = drawRectangle(host.panel, true);
            PageScriptTest.click(Viewers.toolbarButton(host.panel, "annedit"));
            assertTrue(editBar(host.panel, false), "the edit button put the bar away");
            assertFalse(drawn.isSelected(), "editing's off leaves no annotation drawn as selected");
        } finally {
            host.close();
        }
    }

    /**
     * The new window takes the annotations of annotationFile from the main window, which keeps
     * them after the window's close, and whose edit bar's tools then draw at the first click.
     */
    @Test
    void theNewWindowShowsTheAnnotationsAndTheMainWindowKeepsThemAndItsTools() throws Exception {
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        java.nio.file.Files.write(new File(dir, "doc.ant").toPath(),
                "[rectangle]\r\npage=1\r\nx=40\r\ny=40\r\nwidth=100\r\nheight=80\r\n\r\n".getBytes("ISO-8859-1"));
        PageHost host = page(dir, "filename", "doc.tif", "annotationFile", "doc.ant", "annotationEditButton", "true");
        java.awt.Window[] window = new java.awt.Window[1];
        try {
            assertTrue(Viewers.waitFor(() -> host.panel.getAnnotations().count() == 1, 10000), "the main window's rectangle");
            PageScriptTest.clickEditButton(host);
            assertTrue(editBar(host.panel, true), "the edit bar");
            new Thread(() -> host.panel.handleCommand("newwin", 16, null, null)).start();
            assertTrue(Viewers.waitFor(() -> {
                for (java.awt.Window w : java.awt.Window.getWindows())
                    if (w.isShowing() && w != host.frame && Viewers.find(w, DocumentPanel.class) != null) window[0] = w;
                return window[0] != null;
            }, 10000), "the new window");
            DocumentPanel child = Viewers.find(window[0], DocumentPanel.class);
            assertTrue(Viewers.waitFor(() -> child.isLoadFinished() && child.getAnnotations() != null && child.getAnnotations().count() == 1, 10000), "the new window's rectangle");
            // the switch has ended (isMagnified answers its childMode): a close before that is dropped
            assertTrue(Viewers.waitFor(host.panel::isMagnified, 10000), "the new window is open");
            EventQueue.invokeLater(() -> window[0].dispatchEvent(new java.awt.event.WindowEvent(window[0], java.awt.event.WindowEvent.WINDOW_CLOSING)));
            assertTrue(Viewers.waitFor(() -> !window[0].isDisplayable(), 10000), "the new window closes");
            assertEquals(1, host.panel.getAnnotations().count(), "the main window keeps its rectangle");
            assertTrue(Viewers.waitFor(() -> editBarToolEnabled(host.panel, "annrectangle"), 5000), "the edit bar's tools");
            drawRectangle(host.panel, true);
        } finally {
            if (window[0] != null) window[0].dispose();
            host.close();
        }
    }

    /** Waits for the edit bar shown (or put away) by a command that has ended (the panel is disabled while one runs). */
    static boolean editBar(DocumentPanel panel, boolean shown) throws Exception {
        return Viewers.waitFor(() -> {
            java.awt.Component tool = rectangleTool(panel); // the bar's buttons are rebuilt as it is laid out
            return (tool != null && tool.isShowing()) == shown && panel.isEnabled();
        }, 10000);
    }

    /**
     * On a fresh page the page script's showAnnotationToolbar(true) shows the edit bar and (false)
     * hides it; (false) hides the bar the edit button showed, and (true) shows it again; once the
     * edit button has put it away, (true) shows it too.
     */
    @Test
    void thePageScriptHidesAndShowsTheEditBarTheEditButtonShowed() throws Exception {
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        PageHost host = page(dir, "filename", "doc.tif", "annotationEditButton", "true");
        try {
            host.applet.showAnnotationToolbar(true);
            assertTrue(editBar(host.panel, true), "the page script showed the edit bar");
            host.applet.showAnnotationToolbar(false);
            assertTrue(editBar(host.panel, false), "the page script hid the edit bar");
            PageScriptTest.clickEditButton(host);
            assertTrue(editBar(host.panel, true), "the edit bar");
            host.applet.showAnnotationToolbar(false);
            assertTrue(editBar(host.panel, false), "the page script hid the edit bar the edit button showed");
            host.applet.showAnnotationToolbar(true);
            assertTrue(editBar(host.panel, true), "the page script showed the edit bar again");
            PageScriptTest.click(Viewers.toolbarButton(host.panel, "annedit"));
            assertTrue(editBar(host.panel, false), "the edit button put the bar away");
            host.applet.showAnnotationToolbar(true);
            assertTrue(editBar(host.panel, true), "the page script showed the edit bar after editing's off");
        } finally {
            host.close();
        }
    }

    @Test
    void burnPostsItsRequestToTheBurnServiceOfTheParametersAndMarksTheAnnotationsBurned() throws Exception {
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        AnnotationServer server = new AnnotationServer(0, dir);
        String base = "http://localhost:" + server.getPort();
        PageHost host = page(dir, "filename", base + "/documents/doc.tif", "annotationSavePost", base + "/annotations/doc.tif",
                "annotationBurnURL", base + "/burn/doc.tif", "annotationDefaults", "all{burnable=true}");
        try {
            DocumentPanel panel = host.panel;
            drawRectangle(panel);
            panel.handleCommand("annburn", 0, new Point(1, 1), null);
            assertTrue(Viewers.waitFor(() -> panel.getAnnotations().getAt(0).isBurned(), 10000), "marked burned");
            String request = server.getBurnRequest("doc.tif");
            assertTrue(request.contains("<annotation type=\"rectangle\""), request);
        } finally {
            host.close();
            server.stop();
        }
    }
}
