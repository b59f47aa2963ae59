package ji.net;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import ji.awt.ItemMap;
import ji.io.DocumentReader;
import ji.io.Log;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;

/**
 * Brings a document to a local file. A local path or file: URL is used where it is; an http or
 * https URL is downloaded into a temporary file of the owner's DocumentReader, which finish,
 * discard and close delete again. After each load the loader reports what it learned: MIME type,
 * content type, length, time stamps, and for HTTP the server version and the custom parameters
 * the server sent in the response header {@value #CUSTOM_PARAMS_HEADER} (key=value pairs
 * separated by '&amp;' or ';').
 * <p>
 * Other names of one operation: fetch, download, load, loadUrl, loadUrlWithProgress, downloadUrl,
 * resolve, a = load a URL; download(String..), loadPath, loadFile = load a path or URL text;
 * finish, discard, b(String) = drop one local copy; close, release, a() = drop all; setOwner, b(owner).
 */
public class UrlLoader
{
    public static final String CUSTOM_PARAMS_HEADER = "X-Custom-Params";

    private Object owner;
    private final String tag;
    private final Vector listeners = new Vector();
    /** Downloaded copies: URL text to local path. */
    private final Hashtable copies = new Hashtable();
    /** What each download taught: URL text to name, type, length, time, parameters, server. */
    private final Hashtable learned = new Hashtable();

    private boolean active = false;
    private boolean loading = false;
    private boolean keepOpen = true;
    private boolean option = false;
    private boolean localMode = false;
    private final Object pauseLock = new Object();
    private volatile boolean paused = false;
    private volatile boolean cancelled = false;

    private String mimeType = null;
    private String contentType = null;
    private long length = 0L;
    private long lastModified = 0L;
    private String customParams = null;
    private String serverVersion = null;
    private String name = null;

    public UrlLoader(Object owner, String tag)
    {
        this.owner = owner;
        this.tag = tag;
    }

    /**
     * A loader for the same owner sharing this one's settings, e.g. for thumbnails.
     */
    public final UrlLoader createChild(Object owner, String tag, String purpose)
    {
        UrlLoader child = new UrlLoader(owner, tag);
        child.option = option;
        child.keepOpen = keepOpen;
        child.localMode = localMode;
        return child;
    }

    // ---- settings

    public final void setOwner(Object owner)       { this.owner = owner; }
    public final void b(Object owner)              { setOwner(owner); }
    public final void setActive(boolean on)        { active = on; }
    public final void setLoading(boolean on)       { loading = on; }
    public final void setKeepOpen(boolean on)      { keepOpen = on; }
    public final void setOption(boolean on)        { option = on; }

    public final void addListener(Object listener)
    {
        if (listener != null && !listeners.contains(listener))
            listeners.addElement(listener);
    }

    public final void addLoadListener(Object listener)     { addListener(listener); }
    public final void removeListener(Object listener)      { listeners.removeElement(listener); }

    /** Holds a running download until resume. */
    public final void pause()   { paused = true; }

    public final void resume()
    {
        synchronized (pauseLock)
        {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /** Stops a running download; it ends with an InterruptedIOException. */
    public final void cancel()
    {
        synchronized (pauseLock)
        {
            cancelled = true;
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * Takes the panel's mode and forgets downloaded copies kept from earlier loads, so the next
     * load of a URL fetches it again.
     */
    public final void update(boolean localMode, Object owner, String tag)
    {
        this.localMode = localMode;
        dropCopies();
    }

    // ---- what the last load learned

    /** The MIME type of the document, e.g. "image/tiff", or null. */
    public final String getMimeType()      { return mimeType; }
    public final String getMimeName()      { return getMimeType(); }
    public final String getSourceName()    { return getMimeType(); }
    /** The content type as the server (or the file name) gives it, with its parameters. */
    public final String getContentType()   { return contentType; }
    public final String getEncoding()      { return getContentType(); }
    public final String getTitleText()     { return getContentType(); }
    public final long getLength()          { return length; }
    /** The modification time as an HTTP date, or "" when unknown. */
    public final String getTimestamp()     { return lastModified > 0 ? httpDate(lastModified) : ""; }
    /** The modification time in milliseconds, 0 when unknown. */
    public final long getEncodingDate()    { return lastModified; }
    public final String getCustomParams()  { return customParams; }
    public final String getServerVersion() { return serverVersion; }
    /** The name of the document (the last part of its path, or the name the server gave). */
    public final String getContainerName() { return name; }
    public final String getPageTitle()     { return getContainerName(); }
    /** Documents arrive unencrypted: no key. */
    public final long getCryptKey()        { return 0L; }
    public final long getCryptMethod()     { return 0L; }

    // ---- loading

    /**
     * Brings url to a local file.
     * @return the local path
     * @throws FileNotFoundException when there is nothing at url
     */
    public final String downloadUrl(URL url, boolean useCache, boolean showProgress, String title, String user,
                                    String password, boolean flag, Object context, Object owner, Object engine) throws IOException
    {
        return get(url, useCache, user, password);
    }

    public final String loadUrl(URL url, boolean useCache, boolean showProgress, String title, String user, String password,
                                boolean flag, Object context, Object owner, Object engine) throws IOException
    {
        return get(url, useCache, user, password);
    }

    public final String resolve(URL url, boolean useCache, boolean showProgress, String title, String ext, String name,
                                boolean flag, Object context, Object owner, Object engine) throws IOException
    {
        return get(url, useCache, null, null);
    }

    /**
     * @param message  the progress text while loading
     * @param done     the progress text at the end
     */
    public final String loadUrlWithProgress(URL url, boolean useCache, boolean showProgress, String title, String message,
                                            String done, boolean flag, Object a, Object b, Object c) throws IOException
    {
        return get(url, useCache, null, null);
    }

    public final String a(URL url, boolean useCache, boolean showProgress, String title, String message, String done,
                          boolean flag, Object a, Object b, Object c) throws IOException
    {
        return get(url, useCache, null, null);
    }

    public final String a(URL url, boolean useCache, boolean showProgress, String title, String message, String done,
                          boolean flag, Object a, Object b, Object option, Object c, String base, boolean lookup) throws IOException
    {
        return get(url, useCache, null, null);
    }

    public final String fetch(URL url, boolean useCache, boolean showProgress, String title, Object a, Object b, Object c) throws IOException
    {
        return get(url, useCache, null, null);
    }

    public final String download(URL url, boolean useCache, boolean showProgress, String title, Object a, Object b, Object c) throws IOException
    {
        return get(url, useCache, null, null);
    }

    public final String load(URL url, boolean useCache, boolean showProgress, String title, Object a, Object b, Object c) throws IOException
    {
        return get(url, useCache, null, null);
    }

    /**
     * @return the local path, or null when the load failed (the failure is logged)
     */
    public final String loadUrl(URL url, boolean useCache, boolean showProgress, String title, Object a, boolean flag, Object b)
    {
        try
        {
            return get(url, useCache, null, null);
        }
        catch (IOException e)
        {
            Log.debug(tag, "Not loaded: " + url + ": " + e);
            return null;
        }
    }

    /**
     * Loads url ahead of use; a later load of it takes the local copy.
     */
    public final void load(URL url, Object context, String tag) throws IOException
    {
        get(url, true, null, null);
    }

    /**
     * Brings a path or URL text to a local file.
     * @throws FileNotFoundException when there is no such file
     */
    public final String download(String source, String title, Object context, Object owner) throws IOException
    {
        if (isUrl(source))
            return get(new URL(source), true, null, null);
        File f = new File(source);
        if (!f.isFile())
            throw new FileNotFoundException(source);
        learn(f.getName(), URLConnection.guessContentTypeFromName(f.getName()), f.length(), f.lastModified(), null, null);
        return f.getAbsolutePath();
    }

    public final String loadPath(String source, String title, Object context, Object owner) throws IOException
    {
        return download(source, title, context, owner);
    }

    public final String resolve(String source, String title, Object context, Object owner) throws IOException
    {
        return download(source, title, context, owner);
    }

    public final String loadFile(String source, Object a, Object b, Object c) throws IOException
    {
        return download(source, null, b, c);
    }

    /** Loads a path or URL text ahead of use. */
    public final void loadPath(String source) throws IOException
    {
        download(source, null, owner, owner);
    }

    private static boolean isUrl(String s)
    {
        int colon = s.indexOf(':');
        // one letter before the colon is a drive letter
        return colon > 1 && s.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*");
    }

    private String get(URL url, boolean useCache, String user, String password) throws IOException
    {
        cancelled = false;
        if (url.getProtocol().equalsIgnoreCase("file"))
        {
            File f;
            try
            {
                f = new File(url.toURI());
            }
            catch (Exception e)
            {
                f = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
            }
            return download(f.getPath(), null, owner, owner);
        }
        String key = url.toString();
        String copy = (String) copies.get(key);
        if (useCache && copy != null && new File(copy).isFile())
        {
            Object[] m = (Object[]) learned.get(key);
            if (m != null)
                learn(m);
            return copy;
        }

        URLConnection c = url.openConnection();
        if (user != null && user.length() > 0)
        {
            String pair = user + ":" + (password != null ? password : "");
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        c.setUseCaches(useCache);
        if (c instanceof HttpURLConnection)
        {
            int code = ((HttpURLConnection) c).getResponseCode();
            String status = ((HttpURLConnection) c).getHeaderField(0);
            if (code >= 400)
                ((HttpURLConnection) c).disconnect();
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
                throw new FileNotFoundException(key);
            if (code >= 400)
                throw new IOException("Server returned " + status + " for " + key);
        }
        String docName = nameOf(c, url);
        String local = DocumentReader.getInstance(owner, tag).createTempFile(extensionOf(docName));
        long expected = c.getContentLengthLong();
        long done = 0;
        InputStream in = c.getInputStream();
        try
        {
            OutputStream out = new FileOutputStream(local);
            try
            {
                byte[] chunk = new byte[16384];
                int n;
                while ((n = in.read(chunk)) > 0)
                {
                    waitIfPaused();
                    out.write(chunk, 0, n);
                    done += n;
                    if (expected > 0)
                        report((int) (100 * done / expected));
                }
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            DocumentReader.getInstance(owner, tag).deleteFile(local);
            throw e;
        }
        finally
        {
            in.close();
        }
        Object earlier = copies.put(key, local);
        if (earlier != null && !earlier.equals(local))
            copies.put(earlier, earlier);
        String type = c.getContentType();
        Object[] m = new Object[] {docName, type, Long.valueOf(done), Long.valueOf(c.getLastModified()),
                                   c.getHeaderField(CUSTOM_PARAMS_HEADER), c.getHeaderField("Server")};
        learned.put(key, m);
        learn(m);
        return local;
    }

    private void waitIfPaused() throws IOException
    {
        synchronized (pauseLock)
        {
            while (paused && !cancelled)
            {
                try
                {
                    pauseLock.wait(200);
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException("Load interrupted");
                }
            }
        }
        if (cancelled)
            throw new InterruptedIOException("Load cancelled");
    }

    /** learn with what a download taught, as the learned table holds it. */
    private void learn(Object[] m)
    {
        learn((String) m[0], (String) m[1], ((Long) m[2]).longValue(), ((Long) m[3]).longValue(), (String) m[4], (String) m[5]);
    }

    private void learn(String docName, String type, long len, long modified, String params, String server)
    {
        name = docName;
        contentType = type;
        String mime = type;
        if (mime != null && mime.indexOf(';') >= 0)
            mime = mime.substring(0, mime.indexOf(';'));
        if (mime != null)
            mime = mime.trim().toLowerCase();
        if (mime == null || mime.length() == 0 || mime.equals("application/octet-stream") || mime.equals("content/unknown"))
        {
            String guess = docName == null ? null : URLConnection.guessContentTypeFromName(docName.toLowerCase());
            if (guess != null)
                mime = guess;
        }
        if (contentType == null)
            contentType = mime;
        mimeType = mime;
        length = len;
        lastModified = modified;
        customParams = params;
        serverVersion = server;
    }

    /** The file name the server gave (Content-Disposition), else the last part of the path. */
    private static String nameOf(URLConnection c, URL url)
    {
        String disposition = c.getHeaderField("Content-Disposition");
        if (disposition != null)
        {
            int i = disposition.toLowerCase().indexOf("filename=");
            if (i >= 0)
            {
                String n = disposition.substring(i + 9).trim();
                if (n.indexOf(';') >= 0)
                    n = n.substring(0, n.indexOf(';'));
                n = n.replace("\"", "").trim();
                if (n.length() > 0)
                    return new File(n).getName();
            }
        }
        String path = url.getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        try
        {
            last = URLDecoder.decode(last, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
        }
        return last.length() > 0 ? last : url.getHost();
    }

    private static String extensionOf(String docName)
    {
        if (docName == null)
            return null;
        int dot = docName.lastIndexOf('.');
        String ext = dot < 0 ? null : docName.substring(dot + 1);
        return ext != null && ext.length() > 0 && ext.length() <= 8 && ext.matches("[A-Za-z0-9]+") ? ext : null;
    }

    private static String httpDate(long time)
    {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }

    private void report(int percent)
    {
        Object[] to = listeners.toArray();
        for (int i = 0; i < to.length; i++)
        {
            if (to[i] instanceof ProgressListener)
            {
                DocumentCommand update = new DocumentCommand((Object) this, 4, "");
                update.setValue(percent);
                ((ProgressListener) to[i]).progressChanged(update);
            }
        }
    }

    // ---- dropping copies

    /**
     * Deletes the local copy at path if this loader downloaded it; a file the loader only pointed
     * at is left alone.
     */
    public final void finish(String path)
    {
        for (Enumeration e = copies.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            if (copies.get(key).equals(path))
            {
                copies.remove(key);
                DocumentReader.getInstance(owner, tag).deleteFile(path);
                return;
            }
        }
    }

    public final void discard(String path)  { finish(path); }
    public final void b(String path)        { finish(path); }

    private void dropCopies()
    {
        for (Enumeration e = copies.elements(); e.hasMoreElements();)
            DocumentReader.getInstance(owner, tag).deleteFile((String) e.nextElement());
        copies.clear();
    }

    /** Deletes every local copy and stops a running download. */
    public final void close()
    {
        cancel();
        dropCopies();
        listeners.removeAllElements();
    }

    public final void release()  { close(); }
    public final void a()        { close(); }

    // ---- custom parameters

    /**
     * The key=value pairs of a custom parameter text (separated by '&amp;' or ';'); keys in
     * lower case, values URL-decoded.
     */
    public static ItemMap parseParams(String params)
    {
        ItemMap map = new ItemMap("customParams");
        if (params == null)
            return map;
        StringTokenizer st = new StringTokenizer(params, "&;");
        while (st.hasMoreTokens())
        {
            String pair = st.nextToken().trim();
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            String value = pair.substring(eq + 1).trim();
            try
            {
                value = URLDecoder.decode(value, "UTF-8");
            }
            catch (UnsupportedEncodingException | IllegalArgumentException e)
            {
            }
            map.put(pair.substring(0, eq).trim().toLowerCase(), value);
        }
        return map;
    }

    /** Whether the parameter name is present with the value true. */
    public static boolean hasParam(String tag, ItemMap params, String name)
    {
        Object v = params == null ? null : params.get(name.toLowerCase());
        return v != null && "true".equalsIgnoreCase(v.toString().trim());
    }

    /** The parameters as a Hashtable, name to value. */
    public static Hashtable toMetadata(String tag, ItemMap params)
    {
        Hashtable meta = new Hashtable();
        if (params == null)
            return meta;
        for (int i = 0; i < params.size(); i++)
        {
            Object key = params.keyAt(i);
            Object value = params.get(i);
            if (key != null && value != null)
                meta.put(key, value);
        }
        return meta;
    }
}
