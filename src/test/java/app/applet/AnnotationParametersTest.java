package app.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import annotserver.AnnotationServer;
import app.annotate.Annotation;
import app.annotate.AnnotationSet;
import app.image.Image2;
import ji.document.DocumentPanel;
import ji.document.DocumentPanel2;
import ji.document.Viewers;

/**
 * The page's annotation parameters: a document of the server opened with annotationFile and
 * annotationSavePost pointing at the annotation server stand-in; what is drawn and saved goes to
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

    /** A rectangle drawn on the page with the toolbar's tool and the mouse. */
    private static void drawRectangle(DocumentPanel panel) throws Exception {
        panel.handleCommand("annrectangle", 0, new Point(1, 1), null);
        Image2 view = (Image2) Viewers.field(panel.getEngine(), DocumentPanel2.class, "engine");
        Rectangle r = view.getImageBounds();
        mouse(view, MouseEvent.MOUSE_PRESSED, r.x + r.width / 4, r.y + r.height / 4);
        mouse(view, MouseEvent.MOUSE_DRAGGED, r.x + r.width / 3, r.y + r.height / 3);
        mouse(view, MouseEvent.MOUSE_RELEASED, r.x + r.width / 2, r.y + r.height / 2);
        assertTrue(Viewers.waitFor(() -> panel.getAnnotations().count() == 1, 5000), "drawn");
    }

    @ParameterizedTest
    @ValueSource(strings = { "annotationSavePost", "annotationSaveServlet" })
    void annotationsDrawnOnAServerDocumentAreSavedToTheServerOfTheParametersAndComeBack(String save) throws Exception {
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        AnnotationServer server = new AnnotationServer(0, dir);
        String base = "http://localhost:" + server.getPort();
        String store = base + "/annotations/doc.tif";
        String[] parameters = { "filename", base + "/documents/doc.tif", "annotationFile", store, save, store };
        PageHost host = page(dir, parameters);
        try {
            DocumentPanel panel = host.panel;
            assertEquals(0, panel.getAnnotations().count(), "nothing stored yet");
            drawRectangle(panel);
            panel.handleCommand("annsave", 0, new Point(1, 1), null);
            assertTrue(Viewers.waitFor(() -> server.getAnnotations("doc.tif") != null, 10000), "sent to the server");
        } finally {
            host.close();
        }
        String stored = server.getAnnotations("doc.tif");
        assertTrue(stored.startsWith("[rectangle]\r\n"), stored);

        PageHost again = page(dir, parameters);
        try {
            AnnotationSet set = again.panel.getAnnotations();
            assertEquals(1, set.count());
            Annotation a = set.getAt(0);
            assertEquals(1, a.getType());
            assertTrue(stored.contains("\r\nid=" + a.getAnnotationId() + "\r\n"), "the id the server gave: " + a.getAnnotationId());
        } finally {
            again.close();
            server.stop();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "annotationSavePost", "annotationSaveServlet" })
    void eachSaveParameterSendsItsOwnFormAndTheServersIdsStay(String save) throws Exception {
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        AnnotationServer server = new AnnotationServer(0, dir);
        String base = "http://localhost:" + server.getPort();
        // A listener before the server: it keeps the content type of each save and passes it on.
        java.util.Vector<String> forms = new java.util.Vector<>();
        com.sun.net.httpserver.HttpServer listener = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        listener.createContext("/", x -> {
            String type = x.getRequestHeaders().getFirst("Content-Type");
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(base + x.getRequestURI()).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(x.getRequestBody().readAllBytes());
            byte[] reply = c.getInputStream().readAllBytes();
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
            forms.add(type);
        });
        listener.start();
        PageHost host = page(dir, "filename", base + "/documents/doc.tif", "annotationFile", base + "/annotations/doc.tif",
                save, "http://localhost:" + listener.getAddress().getPort() + "/annotations/doc.tif");
        try {
            host.applet.addAnnotation("[RECTANGLE]\r\nPAGE=1\r\nX=40\r\nY=40\r\nWIDTH=100\r\nHEIGHT=80\r\nID=local-1\r\n");
            assertTrue(Viewers.waitFor(() -> host.panel.getAnnotations().count() == 1, 5000), "added");
            Annotation a = host.panel.getAnnotations().getAt(0);
            host.panel.handleCommand("annsave", 0, new Point(1, 1), null);
            assertTrue(Viewers.waitFor(() -> !"local-1".equals(a.getAnnotationId()), 10000), "the id of the server's reply");
            String given = a.getAnnotationId();
            host.panel.handleCommand("annsave", 0, new Point(1, 1), null);
            assertTrue(Viewers.waitFor(() -> forms.size() == 2, 10000), "saved twice");
            assertEquals(given, a.getAnnotationId());
            assertTrue(server.getAnnotations("doc.tif").contains("\r\nid=" + given + "\r\n"), server.getAnnotations("doc.tif"));
            String form = save.equals("annotationSavePost") ? "multipart/form-data" : "application/octet-stream";
            assertTrue(forms.get(0).startsWith(form) && forms.get(1).startsWith(form), forms.toString());
        } finally {
            host.close();
            listener.stop(0);
            server.stop();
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
