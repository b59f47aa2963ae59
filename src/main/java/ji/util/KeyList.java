package ji.util;

import java.util.Vector;

/**
 * Keys in the order they were added; b() hands them back in that order.
 */
public class KeyList
{
	private final Vector keys;
	private int next = 0;

	public KeyList(int capacity)
	{
		keys = new Vector(Math.max(capacity, 1));
	}

	/** Adds a key at the end. */
	public void a(String key)
	{
		keys.addElement(key);
	}

	/** The next key not yet handed back, or null when all have been. */
	public String b()
	{
		if (next >= keys.size())
			return null;
		return (String) keys.elementAt(next++);
	}
}
