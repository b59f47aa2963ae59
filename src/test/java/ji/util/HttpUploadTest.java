package ji.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ji.io.ByteSink;

/**
 * Annotation data and saved pages sent to an http server on this machine, and the server's
 * replies read as the senders read them.
 */
class HttpUploadTest {

    @TempDir
    Path dir;
    HttpServer server;
    String base;
    volatile byte[] received;
    volatile String receivedType;
    volatile String receivedQuery;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestBody().readAllBytes();
            receivedType = exchange.getRequestHeaders().getFirst("Content-Type");
            receivedQuery = exchange.getRequestURI().getRawQuery();
            String path = exchange.getRequestURI().getPath();
            int code = path.startsWith("/broken") ? 500 : 200;
            byte[] reply = (path.startsWith("/refuse") ? "<error>no room" : "<ok>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, reply.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(reply);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void annotationsSentToAServletAreAcceptedByAnOkReply() throws IOException {
        byte[] data = "[RECTANGLE]\nPAGE = 1\n".getBytes(StandardCharsets.UTF_8);
        HttpUpload socket = new HttpUpload(new URL(base + "save"), "-h1", true, data.length, null, false);
        socket.send(null, data);
        String status = HttpUpload.parseResponse(socket.readHeader());
        assertEquals("", status);
        String reply = socket.readReply(1024);
        assertTrue(HttpUpload.isSuccess(HttpUpload.parseResponse(reply)));
        socket.finish();
        socket.close();
        socket.disconnect();
        assertArrayEquals(data, received);
        assertEquals("application/octet-stream", receivedType);
    }

    @Test
    void savedFilePostedAsAFormPartAndRefusalsReported() throws IOException {
        Path file = dir.resolve("page.tif");
        Files.write(file, new byte[] {'I', 'I', 42, 0});
        ByteSink sink = new ByteSink(file.toString(), false, false, 0, null, "-h2");
        HttpUpload conn = new HttpUpload(new URL(base + "refuse"), "-h2", false, (int) sink.length(), null, false);
        conn.sendPost(null, sink, false);
        assertEquals("", HttpUpload.extractError(conn.readResponse()));
        String error = HttpUpload.extractError(conn.readBody(1024));
        assertEquals("<error>no room", error);
        assertFalse(HttpUpload.isWarning(error));
        conn.close();
        sink.close();
        assertTrue(receivedType.startsWith("multipart/form-data; boundary="));
        String body = new String(received, StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("filename=\"page.tif\""));
        assertTrue(body.contains("II*\u0000"));

        assertTrue(HttpUpload.upload(base + "save", file.toString(), "-h2", null, null, null));
        assertFalse(HttpUpload.upload(base + "refuse", file.toString(), "-h2", null, null, null));
        assertFalse(HttpUpload.upload(base + "broken", file.toString(), "-h2", null, null, null));
        assertTrue(HttpUpload.sendByGet(base + "save", file.toString(), "-h2", null, null, null));
        assertEquals("data=II*%00", receivedQuery);
    }

    @Test
    void escapedBytesThatAreNoTextArriveUnchanged() throws IOException {
        Path file = dir.resolve("notes.gz");
        Files.write(file, new byte[] {0x1f, (byte) 0x8b, 8, 'a', ' '});
        assertTrue(HttpUpload.sendByGet(base + "save", file.toString(), "-h4", null, null, null));
        assertEquals("data=%1F%8B%08a+", receivedQuery);
    }

    @Test
    void serverErrorStatusIsAnErrorAndItsBodyCannotBeRead() throws IOException {
        HttpUpload socket = new HttpUpload(new URL(base + "broken"), "-h3", false, 2, null, false);
        socket.post(null, new byte[] {1, 2}, false, false, null, "notes.txt", false);
        assertEquals("500 Internal Server Error", HttpUpload.parseResponse(socket.readHeader()));
        assertThrows(IOException.class, () -> socket.readReply(1024));
        socket.disconnect();
        assertThrows(IOException.class, () -> new HttpUpload(new URL("file:/tmp/x"), "-h3", true, 0, null, false));
    }
}
