package ji.io;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The temporary files of one viewer instance. Each instance tag has one reader, with a working
 * folder under the system temporary folder; the reader hands out new file names there and deletes
 * the files it named on release.
 * <p>
 * Other names of one operation: getInstance, open, a, forDocument, create = the reader of a tag;
 * getTempFileName, nextTempName, newTempFileName, createTempName, getFileName, getClipboardFile,
 * n = a new temporary name; deleteFile, remove = delete one of them; close = release.
 */
public class DocumentReader
{
    private static final Hashtable readers = new Hashtable();
    private static int counter = 0;

    private final String tag;
    private final File folder;
    private final Vector files = new Vector();
    private Object owner;

    private DocumentReader(Object owner, String tag)
    {
        this.owner = owner;
        this.tag = tag;
        this.folder = new File(System.getProperty("java.io.tmpdir"), "ji-" + safeName(tag) + "-" + ProcessHandle.current().pid());
    }

    private static String safeName(String tag)
    {
        if (tag == null)
            return "default";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tag.length(); i++)
        {
            char c = tag.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' ? c : '_');
        }
        return sb.length() > 0 ? sb.toString() : "default";
    }

    private static String key(String tag)
    {
        return tag == null ? "" : tag;
    }

    /**
     * The reader of tag, made on first use.
     */
    public static DocumentReader getInstance(Object owner, String tag)
    {
        synchronized (readers)
        {
            DocumentReader r = (DocumentReader) readers.get(key(tag));
            if (r == null)
            {
                r = new DocumentReader(owner, tag);
                readers.put(key(tag), r);
            }
            else if (r.owner == null)
            {
                r.owner = owner;
            }
            return r;
        }
    }

    public static DocumentReader open(Object owner, String tag)         { return getInstance(owner, tag); }
    public static DocumentReader a(Object owner, String tag)            { return getInstance(owner, tag); }
    public static DocumentReader forDocument(Object owner, String tag)  { return getInstance(owner, tag); }
    public static DocumentReader create(Object owner, String tag)       { return getInstance(owner, tag); }

    /**
     * The reader of tag if one was made, else null.
     */
    public static DocumentReader get(Object owner, String tag)
    {
        return (DocumentReader) readers.get(key(tag));
    }

    /**
     * Releases every reader.
     */
    public static void resetAll()
    {
        Vector all;
        synchronized (readers)
        {
            all = new Vector(readers.values());
        }
        for (int i = 0; i < all.size(); i++)
            ((DocumentReader) all.elementAt(i)).release();
    }

    /**
     * Makes sure the working folder exists.
     */
    public final void prepare() throws IOException
    {
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create " + folder);
    }

    public final String getWorkingDirectory()
    {
        return folder.getAbsolutePath() + File.separator;
    }

    public final String getPath()
    {
        return folder.getAbsolutePath();
    }

    /**
     * A new file name in the working folder, with the given extension when it is not empty. The
     * file is not created; it is deleted when the reader is released.
     */
    public final synchronized String createTempFile(String extension)
    {
        try
        {
            prepare();
        }
        catch (IOException e)
        {
            Log.debug(tag, e.toString());
        }
        String name;
        synchronized (readers)
        {
            name = "t" + (++counter);
        }
        if (extension != null && extension.length() > 0)
            name += extension.startsWith(".") ? extension : "." + extension;
        String path = new File(folder, name).getAbsolutePath();
        files.addElement(path);
        return path;
    }

    public final String createTempName()   { return createTempFile(null); }
    public final String getTempFileName()  { return createTempFile(null); }
    public final String nextTempName()     { return createTempFile(null); }
    public final String newTempFileName()  { return createTempFile(null); }
    public final String getFileName()      { return createTempFile(null); }
    public final String n()                { return createTempFile(null); }
    public final String getClipboardFile() { return createTempFile("txt"); }

    /**
     * Deletes a file and forgets it.
     */
    public final synchronized boolean deleteFile(String path)
    {
        files.removeElement(path);
        return ByteSink.delete(path, tag);
    }

    public final boolean remove(String path)
    {
        return deleteFile(path);
    }

    /**
     * The folder, and how many temporary files are in use.
     */
    public final synchronized String describe()
    {
        return getPath() + "\n" + files.size();
    }

    /**
     * Deletes the files this reader named, and its folder when empty, and drops the reader.
     */
    public final void release()
    {
        synchronized (readers)
        {
            if (readers.get(key(tag)) == this)
                readers.remove(key(tag));
        }
        synchronized (this)
        {
            for (Enumeration e = files.elements(); e.hasMoreElements();)
                ByteSink.delete((String) e.nextElement(), tag);
            files.removeAllElements();
            folder.delete();
        }
    }

    public final void close()
    {
        release();
    }
}
