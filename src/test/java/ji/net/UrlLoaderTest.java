/*
 * Before each test an HttpServer is started on a free localhost port; it serves DOC at any path
 * ending in scan.tif with a content type, a Last-Modified time and the custom-params header,
 * answers 404 elsewhere, and is stopped after the test. The tests check that UrlLoader copies an
 * http document to a temporary file that keeps its extension, and reports the type, length, time,
 * name and custom parameters. A repeated load must reuse the copy, and close must delete it. Local
 * file: URLs and paths must be used in place and survive close.
 */
package ji.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ji.awt.ItemMap;

/**
 * Documents brought to local files from a file: URL, a path and an http server on this machine.
 */
class UrlLoaderTest {

    static final byte[] DOC = {'I', 'I', 42, 0, 8, 0, 0, 0, 1, 2, 3};

    @TempDir
    Path dir;
    HttpServer server;
    String base;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/docs/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("scan.tif")) {
                exchange.getResponseHeaders().add("Content-Type", "image/tiff");
                exchange.getResponseHeaders().add("Last-Modified", "Tue, 03 Jun 2008 11:05:30 GMT");
                // The parameters arrive as name=value pairs joined by & with %-escapes, which
                // parseParams and toMetadata undo.
                exchange.getResponseHeaders().add(UrlLoader.CUSTOM_PARAMS_HEADER, "pagecount=3&burn=true&title=a%20b");
                exchange.sendResponseHeaders(200, DOC.length);
                try (OutputStream o = exchange.getResponseBody()) {
                    o.write(DOC);
                }
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/docs/";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void httpDocumentIsDownloadedWithItsTypeTimeAndCustomParameters() throws Exception {
        UrlLoader loader = new UrlLoader(null, "-u1");
        String local = loader.downloadUrl(new URL(base + "scan.tif"), true, true, "t", null, null, true, null, null, null);
        assertArrayEquals(DOC, Files.readAllBytes(new File(local).toPath()));
        // The local copy keeps the .tif extension of the URL.
        assertTrue(local.endsWith(".tif"));
        assertEquals("image/tiff", loader.getMimeType());
        assertEquals(DOC.length, loader.getLength());
        assertEquals("Tue, 03 Jun 2008 11:05:30 GMT", loader.getTimestamp());
        assertEquals("scan.tif", loader.getContainerName());

        ItemMap params = UrlLoader.parseParams(loader.getCustomParams());
        assertEquals("3", params.get("pagecount"));
        // burn=true counts as present, and a name absent from the header does not.
        assertTrue(UrlLoader.hasParam("-u1", params, "burn"));
        assertFalse(UrlLoader.hasParam("-u1", params, "searchable"));
        Hashtable meta = UrlLoader.toMetadata("-u1", params);
        // The %20 in the header value is decoded to a space.
        assertEquals("a b", meta.get("title"));

        // a second load of the same URL takes the copy; closing the loader deletes it
        assertEquals(local, loader.load(new URL(base + "scan.tif"), true, false, null, null, null, null));
        loader.close();
        assertFalse(new File(local).exists());

        // A 404 from the server surfaces as FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> loader.fetch(new URL(base + "missing.tif"), true, false, null, null, null, null));
    }

    @Test
    void aCopyTakenAgainReportsItsOwnDocument() throws Exception {
        File f = dir.resolve("page.png").toFile();
        Files.write(f.toPath(), DOC);
        UrlLoader loader = new UrlLoader(null, "-u3");
        URL scan = new URL(base + "scan.tif");
        String local = loader.fetch(scan, true, false, null, null, null, null);
        // A second document is fetched in between, so the report below must come from scan.tif's
        // copy and not from this file.
        loader.fetch(f.toURI().toURL(), true, false, null, null, null, null);
        // Fetching scan.tif again returns the first copy, and the type and name switch back to
        // that document's.
        assertEquals(local, loader.fetch(scan, true, false, null, null, null, null));
        assertEquals("image/tiff", loader.getMimeType());
        assertEquals("scan.tif", loader.getContainerName());
        loader.close();
    }

    @Test
    void localDocumentsAreUsedInPlaceAndNeverDeleted() throws Exception {
        // The space in the file name becomes %20 in the URL, and the path returned is decoded back
        // to the absolute path.
        File f = dir.resolve("page one.png").toFile();
        Files.write(f.toPath(), DOC);
        UrlLoader loader = new UrlLoader(null, "-u2");
        String local = loader.fetch(f.toURI().toURL(), true, false, null, null, null, null);
        assertEquals(f.getAbsolutePath(), local);
        assertEquals("image/png", loader.getMimeType());
        assertEquals(DOC.length, loader.getLength());
        // A local file must still report a non-empty timestamp.
        assertNotEquals("", loader.getTimestamp());
        // A plain path is also used in place and returned unchanged.
        assertEquals(local, loader.download(f.getPath(), "t", null, null));

        loader.finish(local);
        loader.close();
        // Neither finish nor close deletes a local document.
        assertTrue(f.exists());
        assertThrows(FileNotFoundException.class, () -> loader.download(dir.resolve("none.tif").toString(), "t", null, null));
    }
}
