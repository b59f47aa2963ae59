package ji.awt;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An insertion-ordered collection with a debug name. It serves as a list (add, get(int), remove(int),
 * size ...) and as a map (put, get(key), keys, keyAt, valueAt ...); entries added as list items have
 * no key. Putting an existing key replaces its value in place, keeping its position.
 * <p>
 * Other names of one operation: addElement, addName = add; a(key,value), putColor, putValues = put;
 * elementAt, itemAt, getByPosition, valueAt, b(int) = get(int); count, b() = size; removeAt =
 * remove(int); removeAll, dispose = clear. Not synchronized, like the callers' other collections.
 */
public class ItemMap
{
    private static final Object NULL_VALUE = new Object();

    private final String name;
    private final Vector keys;
    private final Vector values;
    private final Hashtable index = new Hashtable();

    public ItemMap(String name)
    {
        this(name, 10);
    }

    public ItemMap(String name, int capacity)
    {
        this(name, capacity, 0);
    }

    /**
     * @param increment how much the storage grows when full; 0 doubles it, as in Vector
     */
    public ItemMap(String name, int capacity, int increment)
    {
        this.name = name;
        keys = new Vector(Math.max(capacity, 1), Math.max(increment, 0));
        values = new Vector(Math.max(capacity, 1), Math.max(increment, 0));
    }

    public final String getName()
    {
        return name;
    }

    // ---- list side

    public void add(Object value)
    {
        keys.addElement(null);
        values.addElement(value);
    }

    public final void addElement(Object value)  { add(value); }
    public final void addName(String value)     { add(value); }

    /**
     * Inserts a list item at index; the later items move up by one.
     */
    public void insert(Object value, int index)
    {
        keys.insertElementAt(null, index);
        values.insertElementAt(value, index);
    }

    /**
     * Replaces the value at index; its key, if any, stays.
     */
    public void set(Object value, int index)
    {
        Object key = keys.elementAt(index);
        values.setElementAt(value, index);
        if (key != null)
            this.index.put(key, value == null ? NULL_VALUE : value);
    }

    public Object get(int index)
    {
        return values.elementAt(index);
    }

    public final Object elementAt(int index)     { return get(index); }
    public final Object itemAt(int index)        { return get(index); }
    public final Object getByPosition(int index) { return get(index); }
    public final Object valueAt(int index)       { return get(index); }
    public final Object b(int index)             { return get(index); }
    public final Object d(String key)            { return get(key); }
    public final Object lookup(Object key)       { return get(key); }

    public int size()
    {
        return values.size();
    }

    public final int count() { return size(); }
    public final int b()     { return size(); }

    /**
     * True when some entry holds this value.
     */
    public boolean contains(Object value)
    {
        return values.contains(value);
    }

    /**
     * Removes the entry at index and returns its value.
     */
    public Object remove(int index)
    {
        Object key = keys.elementAt(index);
        Object value = values.elementAt(index);
        keys.removeElementAt(index);
        values.removeElementAt(index);
        if (key != null)
            this.index.remove(key);
        return value;
    }

    public final Object removeAt(int index) { return remove(index); }

    /**
     * Removes the entry with this key, or else the first entry holding this value. Returns the
     * removed value, or null when nothing matched.
     */
    public Object remove(Object keyOrValue)
    {
        int at = -1;
        if (keyOrValue != null && index.containsKey(keyOrValue))
            at = keys.indexOf(keyOrValue);
        if (at < 0)
            at = values.indexOf(keyOrValue);
        return at < 0 ? null : remove(at);
    }

    public void clear()
    {
        keys.removeAllElements();
        values.removeAllElements();
        index.clear();
    }

    public final void removeAll() { clear(); }
    public final void dispose()   { clear(); }

    /**
     * The values in order, as a new Vector.
     */
    public Vector getItems()
    {
        return (Vector) values.clone();
    }

    // ---- keyed side

    /**
     * Stores value under key and returns the value it replaces, or null.
     */
    public Object put(Object key, Object value)
    {
        if (key == null)
        {
            add(value);
            return null;
        }
        Object stored = value == null ? NULL_VALUE : value;
        Object old = index.put(key, stored);
        if (old == null)
        {
            keys.addElement(key);
            values.addElement(value);
            return null;
        }
        values.setElementAt(value, keys.indexOf(key));
        return old == NULL_VALUE ? null : old;
    }

    public final Object a(String key, Object value)          { return put(key, value); }
    public final Object putColor(String key, Object color)   { return put(key, color); }
    public final Object putValues(String key, String[] list) { return put(key, list); }

    /**
     * The value stored under key, or null.
     */
    public Object get(Object key)
    {
        Object value = key == null ? null : index.get(key);
        return value == NULL_VALUE ? null : value;
    }

    public Object keyAt(int index)
    {
        return keys.elementAt(index);
    }

    /**
     * The keys in order, taken now; list items without a key are skipped. Entries may be removed
     * while the keys are walked.
     */
    public AwtHelper keys()
    {
        Vector present = new Vector(keys.size());
        for (int i = 0; i < keys.size(); i++)
        {
            Object key = keys.elementAt(i);
            if (key != null)
                present.addElement(key);
        }
        return new AwtHelper(present);
    }

    /**
     * Other name of keys(): callers walk it and fetch or remove each value by its key.
     */
    public final AwtHelper getValues()
    {
        return keys();
    }

    /**
     * A new map of the same kind with the same entries in the same order.
     */
    public ItemMap copy()
    {
        ItemMap copy = newEmpty();
        copy.keys.addAll(keys);
        copy.values.addAll(values);
        copy.index.putAll(index);
        return copy;
    }

    protected ItemMap newEmpty()
    {
        return new ItemMap(name, Math.max(size(), 1));
    }

    public String toString()
    {
        return name + "[" + size() + "]";
    }
}
