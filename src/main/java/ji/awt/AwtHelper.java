package ji.awt;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Key iterator of an ItemMap or an annotation set. It walks a copy of the keys taken when it was
 * made, so the collection may be changed (for example entries removed) while it is walked.
 * hasMore, hasMoreElements and a() are other names of hasNext; nextElement and b() of next.
 */
public class AwtHelper implements XAllIterator, Enumeration<String>, Iterator<String>
{
    private final Object[] keys;
    private int position = 0;

    public AwtHelper(Vector keys)
    {
        Object[] all = new Object[keys == null ? 0 : keys.size()];
        if (keys != null)
            keys.copyInto(all);
        this.keys = all;
    }

    public boolean hasNext()
    {
        return position < keys.length;
    }

    public String next()
    {
        if (position >= keys.length)
            throw new NoSuchElementException();
        Object key = keys[position++];
        return key == null ? null : key.toString();
    }

    public boolean hasMore()            { return hasNext(); }
    public boolean hasMoreElements()    { return hasNext(); }
    public boolean a()                  { return hasNext(); }
    public String nextElement()         { return next(); }
    public String b()                   { return next(); }
}
