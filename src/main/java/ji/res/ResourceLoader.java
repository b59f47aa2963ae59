package ji.res;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import ji.io.Log;
import ji.util.LoadInfo;
import ji.util.ViewerUtil;

/**
 * A table of numbered messages (id to text) and the bytes it was loaded from. The message files
 * come encoded and this build has no decoder, so loading keeps the bytes and adds no entries; a
 * lookup then finds nothing. The static load reads the bytes of a resource.
 */
public class ResourceLoader extends Hashtable
{
    private final String tag;
    private final String name;
    private byte[] data;

    public ResourceLoader(String tag, String name)
    {
        this.tag = tag;
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    /**
     * Takes the bytes of a message file.
     * @param source   where the bytes came from; not used
     * @param listener not used
     */
    public final void load(Object source, byte[] bytes, Object listener)
    {
        data = bytes;
    }

    /**
     * Takes the bytes of an extended message file; see {@link #load(Object, byte[], Object)}.
     * @param replace drop the entries held before
     */
    public final void loadData(Object source, byte[] bytes, Object listener, boolean replace)
    {
        if (replace)
            clear();
        load(source, bytes, listener);
    }

    /** The bytes last loaded, or null. */
    public final byte[] getData()
    {
        return data;
    }

    /** The text of message id, or null. */
    public final String getString(int id)
    {
        return (String) get(Integer.valueOf(id));
    }

    /**
     * Reads the bytes of a resource. The name is tried as an absolute URL, against the context
     * (a URL, or an applet's code base), as a file, and as a class path resource, in that order.
     * @param mode     not used
     * @param info     a LoadInfo, filled with the place read and the length
     * @return the bytes, or null when nothing could be read
     */
    public static byte[] load(String resourceName, Object context, int mode, Object arg1, Object arg2, String tag, Object info)
    {
        if (resourceName == null)
            return null;
        URL base = null;
        if (context instanceof URL)
            base = (URL) context;
        else if (context instanceof Applet)
        {
            try
            {
                base = ((Applet) context).getCodeBase();
            }
            catch (Exception e)
            {
            }
        }
        Object[] places = new Object[4];
        try
        {
            places[0] = new URL(resourceName);
        }
        catch (IOException e)
        {
        }
        if (base != null)
        {
            try
            {
                places[1] = new URL(base, resourceName);
            }
            catch (IOException e)
            {
            }
        }
        File file = new File(resourceName);
        if (file.isFile())
            places[2] = file;
        places[3] = ResourceLoader.class.getClassLoader().getResource(resourceName.startsWith("/") ? resourceName.substring(1) : resourceName);
        for (int i = 0; i < places.length; i++)
        {
            if (places[i] == null)
                continue;
            String where = places[i] instanceof File ? ((File) places[i]).getAbsolutePath() : places[i].toString();
            ViewerUtil.setLastRequestUrl(where);
            try
            {
                InputStream in = places[i] instanceof File ? new FileInputStream((File) places[i]) : ((URL) places[i]).openStream();
                byte[] data = readAll(in);
                if (info instanceof LoadInfo)
                {
                    ((LoadInfo) info).requestUrl = where;
                    ((LoadInfo) info).length = data.length;
                }
                return data;
            }
            catch (IOException e)
            {
                Log.debug(tag, "Resource not read from " + where + ": " + e);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0)
                out.write(chunk, 0, n);
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }
}
