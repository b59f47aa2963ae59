package ji.util;

import java.util.BitSet;
import java.util.Hashtable;

/**
 * The numbered feature and trace switches, shared by every viewer instance in the VM.
 * <p>
 * Three stores are kept apart, each keyed by number:
 * <ul>
 * <li>switches (on/off), read through isEnabled and its synonyms, written through set and its
 * synonyms; every switch starts off;</li>
 * <li>string values (setValue/getValue, e.g. 0 the custom annotation tooltip, 6 the licence
 * postfix, 3/4/5 the size/data/numdata entries of the data parameter);</li>
 * <li>numeric limits (setLimit/setNumber, e.g. 0 maximum height, 4 collection interval, 7 zoom
 * step, 8 maximum zoom).</li>
 * </ul>
 * {@link Flags#isSet(int)} reads the same switches.
 */
public class FeatureFlags
{
	private static final BitSet switches = new BitSet(300);
	private static final Hashtable values = new Hashtable();
	private static final Hashtable limits = new Hashtable();

	/** Whether switch n is on. */
	public static boolean isEnabled(int n)
	{
		if (n < 0)
			return false;
		synchronized (switches)
		{
			return switches.get(n);
		}
	}

	public static boolean isSet(int n)
	{
		return isEnabled(n);
	}

	public static boolean isFlagSet(int n)
	{
		return isEnabled(n);
	}

	public static boolean check(int n)
	{
		return isEnabled(n);
	}

	public static boolean c(int n)
	{
		return isEnabled(n);
	}

	/** Turns switch n on or off. */
	public static void set(int n, boolean on)
	{
		if (n < 0)
			return;
		synchronized (switches)
		{
			if (on)
				switches.set(n);
			else
				switches.clear(n);
		}
	}

	public static void set(int n)
	{
		set(n, true);
	}

	public static void setFlag(int n, boolean on)
	{
		set(n, on);
	}

	public static void setFlag(int n)
	{
		set(n, true);
	}

	/** The string form stores a value under n (see {@link #setValue(int, Object)}). */
	public static void setFlag(int n, String value)
	{
		setValue(n, value);
	}

	public static void setEnabled(int n, boolean on)
	{
		set(n, on);
	}

	public static void enable(int n)
	{
		set(n, true);
	}

	/** Marks switch n as raised again (the page watcher raises 196 on every turn). */
	public static void update(int n)
	{
		set(n, true);
	}

	public static void trigger(int n)
	{
		set(n, true);
	}

	public static void disable(int n)
	{
		set(n, false);
	}

	public static void clear(int n)
	{
		set(n, false);
	}

	/** Puts switch n back to its default, which is off for every switch. */
	public static void setDefault(int n)
	{
		set(n, false);
	}

	/** Stores a value under n; null removes it. Non-string values are kept as their text. */
	public static void setValue(int n, Object value)
	{
		Integer key = new Integer(n);
		if (value == null)
			values.remove(key);
		else
			values.put(key, value.toString());
	}

	/** The value stored under n, or null. */
	public static String getValue(int n)
	{
		return (String) values.get(new Integer(n));
	}

	/** Stores the numeric limit n. */
	public static void setLimit(int n, int value)
	{
		limits.put(new Integer(n), new Integer(value));
	}

	public static void setNumber(int n, int value)
	{
		setLimit(n, value);
	}

	/** The numeric limit n, or Integer.MAX_VALUE (no limit) when none was set. */
	public static int getLimit(int n)
	{
		Integer v = (Integer) limits.get(new Integer(n));
		return v == null ? Integer.MAX_VALUE : v.intValue();
	}
}
