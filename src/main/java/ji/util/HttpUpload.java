package ji.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import ji.io.ByteSink;
import ji.io.Log;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;

/**
 * Sends data (annotations, saved pages) to a server over HTTP and reads the reply.
 * <p>
 * Ways of sending: to a servlet, the bytes as the body of a POST (application/octet-stream); by
 * POST, the bytes as a file part named "file" of a multipart/form-data body; escaped, the bytes as
 * the URL-encoded form field "data", in the query of a GET or, when asked, in the body of a POST.
 * <p>
 * The server's reply: an empty reply, or one holding "&lt;ok&gt;" (any case), is a success;
 * otherwise the reply (trimmed) is the error text, a warning when it starts with "&lt;warning&gt;".
 * The status line of a reply (readHeader) is its own status: 2xx gives "" (no error), any other
 * code its code and reason.
 */
public class HttpUpload
{
    private static final String BOUNDARY = "----jiUploadBoundary7d31a2f0";

    private final URL url;
    private final String tag;
    private final boolean gzip;
    private HttpURLConnection connection;
    private OutputStream out;
    private InputStream in;

    /**
     * @param servlet whether the bytes will go to a servlet (send, sendData) or by POST (post,
     *                sendPost); the method called decides
     * @param length  the number of bytes to send; the data sent tells
     * @param gzip    the bytes are gzip data; they go with Content-Encoding gzip
     */
    public HttpUpload(URL url, String tag, boolean servlet, int length, Object owner, boolean gzip) throws IOException
    {
        String protocol = url.getProtocol().toLowerCase();
        if (!protocol.equals("http") && !protocol.equals("https"))
            throw new IOException("Not an HTTP address: " + url);
        this.url = url;
        this.tag = tag;
        this.gzip = gzip;
    }

    /** The connection of the last send, or null before one. */
    public final HttpURLConnection getConnection()
    {
        return connection;
    }

    private void open(URL to, String method, String contentType, long size) throws IOException
    {
        connection = (HttpURLConnection) to.openConnection();
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        if (method.equals("POST"))
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            if (gzip)
                connection.setRequestProperty("Content-Encoding", "gzip");
            if (size >= 0)
                connection.setFixedLengthStreamingMode(size);
            out = connection.getOutputStream();
        }
        else
        {
            connection.connect();
        }
    }

    /**
     * Sends the bytes to the servlet as the request body.
     */
    public final void send(ProgressListener progress, byte[] data) throws IOException
    {
        open(url, "POST", "application/octet-stream", data.length);
        write(progress, data);
        finish();
    }

    /**
     * Sends the content of the sink, from its start, to the servlet as the request body.
     */
    public final void sendData(ProgressListener progress, ByteSink sink) throws IOException
    {
        long size = sink.length();
        open(url, "POST", "application/octet-stream", size);
        copy(progress, sink, size);
        finish();
    }

    /**
     * Sends the bytes by POST as the file part of a form, or, when escaped sending is accepted,
     * URL-encoded as the field "data", in a GET unless getAsPost.
     * @param encoding the character encoding of the escaped data (UTF-8 when null)
     * @param fileName the file name the part carries ("data" when null)
     * @param gzipped  not used: the constructor was told
     */
    public final void post(ProgressListener progress, byte[] data, boolean acceptsGet, boolean getAsPost, String encoding,
                           String fileName, boolean gzipped) throws IOException
    {
        if (acceptsGet)
        {
            String charset = encoding != null ? encoding : "UTF-8";
            String field;
            try
            {
                field = "data=" + URLEncoder.encode(Charset.forName(charset).newDecoder().decode(ByteBuffer.wrap(data)).toString(), charset);
            }
            catch (CharacterCodingException e)
            {
                // bytes that are no text in the charset, e.g. gzip data, are escaped one by one:
                // ISO-8859-1 maps each byte to one char and back
                field = "data=" + URLEncoder.encode(new String(data, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
            }
            if (getAsPost)
            {
                byte[] body = field.getBytes(StandardCharsets.US_ASCII);
                open(url, "POST", "application/x-www-form-urlencoded", body.length);
                write(progress, body);
                finish();
            }
            else
            {
                String u = url.toString();
                open(new URL(u + (u.indexOf('?') < 0 ? "?" : "&") + field), "GET", null, -1);
            }
            return;
        }
        byte[][] parts = multipart(fileName);
        long size = parts[0].length + (long) data.length + parts[1].length;
        open(url, "POST", "multipart/form-data; boundary=" + BOUNDARY, size);
        out.write(parts[0]);
        write(progress, data);
        out.write(parts[1]);
        finish();
    }

    /**
     * Sends the content of the sink by POST as the file part of a form.
     * @param gzipped not used: the constructor was told
     */
    public final void sendPost(ProgressListener progress, ByteSink sink, boolean gzipped) throws IOException
    {
        byte[][] parts = multipart(sink.getPath() != null ? new File(sink.getPath()).getName() : null);
        long size = sink.length();
        open(url, "POST", "multipart/form-data; boundary=" + BOUNDARY, parts[0].length + size + parts[1].length);
        out.write(parts[0]);
        copy(progress, sink, size);
        out.write(parts[1]);
        finish();
    }

    private static byte[][] multipart(String fileName)
    {
        String name = fileName != null && fileName.length() > 0 ? fileName.replace('"', '_') : "data";
        String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        String tail = "\r\n--" + BOUNDARY + "--\r\n";
        return new byte[][] {head.getBytes(StandardCharsets.UTF_8), tail.getBytes(StandardCharsets.UTF_8)};
    }

    private void copy(ProgressListener progress, ByteSink sink, long size) throws IOException
    {
        sink.seek(0L);
        byte[] chunk = new byte[10240];
        long done = 0;
        int n;
        while ((n = sink.read(chunk, 0, chunk.length)) > 0)
        {
            out.write(chunk, 0, n);
            done += n;
            if (size > 0)
                report(progress, (int) (100 * done / size));
        }
    }

    private void write(ProgressListener progress, byte[] data) throws IOException
    {
        for (int at = 0; at < data.length; at += 10240)
        {
            int n = Math.min(10240, data.length - at);
            out.write(data, at, n);
            report(progress, (int) (100L * (at + n) / data.length));
        }
    }

    private void report(ProgressListener progress, int percent)
    {
        if (progress == null)
            return;
        DocumentCommand update = new DocumentCommand((Object) this, 4, "");
        update.setValue(percent);
        progress.progressChanged(update);
    }

    /**
     * Waits for the reply.
     * @return its status line, e.g. "HTTP/1.1 200 OK", or null when the server sent none
     */
    public final String readHeader() throws IOException
    {
        finish();
        connection.getResponseCode();
        return connection.getHeaderField(0);
    }

    public final String readResponse() throws IOException
    {
        return readHeader();
    }

    /**
     * The text of the reply body.
     * @param bufferSize the size of the read buffer
     * @throws IOException also when the server answered with an error code
     */
    public final String readReply(int bufferSize) throws IOException
    {
        finish();
        if (in == null)
            in = connection.getInputStream();
        String charset = "UTF-8";
        String type = connection.getContentType();
        if (type != null && type.toLowerCase().indexOf("charset=") >= 0)
            charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim().replace("\"", "");
        Reader r = new InputStreamReader(in, charset);
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[Math.max(bufferSize, 1)];
        int n;
        while ((n = r.read(buf)) > 0)
            sb.append(buf, 0, n);
        return sb.toString();
    }

    public final String readBody(int bufferSize) throws IOException
    {
        return readReply(bufferSize);
    }

    /**
     * Ends the request body, if one is still open.
     */
    public final void finish() throws IOException
    {
        if (out != null)
        {
            OutputStream o = out;
            out = null;
            o.close();
        }
    }

    /**
     * Closes the streams of the exchange; the connection may be reused for another request.
     */
    public final void close() throws IOException
    {
        try
        {
            finish();
        }
        finally
        {
            if (in != null)
            {
                InputStream i = in;
                in = null;
                i.close();
            }
        }
    }

    /**
     * Closes the streams and the connection.
     */
    public final void disconnect() throws IOException
    {
        try
        {
            close();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    // ---- replies

    /**
     * The status a reply carries: for a status line ("HTTP/x.y code reason") "" when the code is
     * 2xx, else the code and reason; for a reply body the body, trimmed.
     */
    public static String parseResponse(String response)
    {
        if (response == null)
            return "";
        String r = response.trim();
        if (r.startsWith("HTTP/"))
        {
            int sp = r.indexOf(' ');
            String rest = sp < 0 ? "" : r.substring(sp + 1).trim();
            return rest.startsWith("2") ? "" : rest;
        }
        return r;
    }

    /** Whether a status reports success: it holds "&lt;ok&gt;" (any case). */
    public static boolean isSuccess(String status)
    {
        return status != null && status.toLowerCase().indexOf("<ok>") >= 0;
    }

    /**
     * The error a reply reports, "" when it reports none.
     */
    public static String extractError(String reply)
    {
        String status = parseResponse(reply);
        return isSuccess(status) ? "" : status;
    }

    /** Whether an error text is only a warning. */
    public static boolean isWarning(String error)
    {
        return error != null && error.trim().toLowerCase().startsWith("<warning>");
    }

    // ---- whole uploads

    /**
     * Sends a file URL-encoded as the field "data" of a GET.
     * @return whether the server answered 2xx without reporting an error
     */
    public static boolean sendByGet(String url, String file, String tag, ProgressListener progress, Object owner, Object context)
    {
        try
        {
            byte[] data = readFile(file);
            HttpUpload upload = new HttpUpload(new URL(url), tag, false, data.length, owner, false);
            try
            {
                upload.post(progress, data, true, false, "UTF-8", null, false);
                return upload.succeeded();
            }
            finally
            {
                upload.disconnect();
            }
        }
        catch (IOException e)
        {
            Log.debug(tag, "Upload failed: " + url + ": " + e);
            return false;
        }
    }

    /**
     * Posts a file as the file part of a form.
     * @return whether the server answered 2xx without reporting an error
     */
    public static boolean upload(String url, String file, String tag, ProgressListener progress, Object owner, Object context)
    {
        try
        {
            byte[] data = readFile(file);
            HttpUpload upload = new HttpUpload(new URL(url), tag, false, data.length, owner, false);
            try
            {
                upload.post(progress, data, false, false, null, new File(file).getName(), false);
                return upload.succeeded();
            }
            finally
            {
                upload.disconnect();
            }
        }
        catch (IOException e)
        {
            Log.debug(tag, "Upload failed: " + url + ": " + e);
            return false;
        }
    }

    private boolean succeeded() throws IOException
    {
        String status = parseResponse(readHeader());
        if (status.length() > 0)
        {
            Log.debug(tag, "Upload refused: " + status);
            return false;
        }
        String error = extractError(readReply(1024));
        if (error.length() > 0 && !isWarning(error))
        {
            Log.debug(tag, "Upload refused: " + error);
            return false;
        }
        return true;
    }

    private static byte[] readFile(String file) throws IOException
    {
        InputStream in = new FileInputStream(file);
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0)
                b.write(chunk, 0, n);
            return b.toByteArray();
        }
        finally
        {
            in.close();
        }
    }
}
