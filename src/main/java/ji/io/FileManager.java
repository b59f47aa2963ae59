package ji.io;

import java.util.Hashtable;

/**
 * Counts references to named files: createFile registers a name, addFile and removeFile add and
 * drop a reference, deleteFile forgets the name.
 */
public class FileManager
{
    private final String tag;
    private final Hashtable names = new Hashtable();
    private final Hashtable counts = new Hashtable();

    public FileManager(String tag)
    {
        this.tag = tag;
    }

    public synchronized void createFile(String name, String value)
    {
        if (!names.containsKey(name))
        {
            names.put(name, value == null ? name : value);
            counts.put(name, Integer.valueOf(0));
        }
    }

    /**
     * Adds a reference, registering the name first when it is unknown.
     */
    public synchronized void addFile(String name)
    {
        createFile(name, name);
        counts.put(name, Integer.valueOf(countFile(name) + 1));
    }

    public synchronized int countFile(String name)
    {
        Integer n = name == null ? null : (Integer) counts.get(name);
        return n == null ? 0 : n.intValue();
    }

    public synchronized void removeFile(String name)
    {
        int n = countFile(name);
        if (n > 0)
            counts.put(name, Integer.valueOf(n - 1));
    }

    public synchronized void deleteFile(String name)
    {
        names.remove(name);
        counts.remove(name);
    }
}
