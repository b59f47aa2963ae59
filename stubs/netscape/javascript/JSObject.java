/*
 * Stand-in for netscape.javascript.JSObject as a browser's Java plug-in provided it: the page's script
 * window, reached from an applet through getWindow(Applet). JDK 17's jdk.jsobject module has the class
 * without getWindow, and no page script host runs here. This stand-in gives every applet one window
 * object that records the calls it gets (eval, call, members), answers eval and call with null and
 * keeps members set on it, with a "document" member whose "cookie" is empty. The build compiles and
 * tests with --limit-modules java.se,... so that this class, not the module's, is the one used.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Hashtable;
import java.util.Vector;

public class JSObject
{
	private static final Hashtable windows = new Hashtable();

	/** Every call this object got, in order, as "name(arguments)" strings. */
	public final Vector calls = new Vector();
	private final Hashtable members = new Hashtable();

	protected JSObject()
	{
	}

	/** The window object of the page the applet sits in: one per applet. */
	public static JSObject getWindow(Applet applet) throws JSException
	{
		synchronized (windows)
		{
			JSObject w = (JSObject) windows.get(applet);
			if (w == null)
			{
				w = new JSObject();
				JSObject document = new JSObject();
				document.members.put("cookie", "");
				w.members.put("document", document);
				windows.put(applet, w);
			}
			return w;
		}
	}

	public Object call(String name, Object... args) throws JSException
	{
		StringBuffer b = new StringBuffer(name).append('(');
		for (int i = 0; args != null && i < args.length; i++)
			b.append(i > 0 ? "," : "").append(args[i]);
		calls.addElement(b.append(')').toString());
		return null;
	}

	public Object eval(String script) throws JSException
	{
		calls.addElement("eval(" + script + ")");
		return null;
	}

	public Object getMember(String name) throws JSException
	{
		calls.addElement("getMember(" + name + ")");
		return members.get(name);
	}

	public void setMember(String name, Object value) throws JSException
	{
		calls.addElement("setMember(" + name + "," + value + ")");
		members.put(name, value);
	}

	public void removeMember(String name) throws JSException
	{
		calls.addElement("removeMember(" + name + ")");
		members.remove(name);
	}

	public Object getSlot(int index) throws JSException
	{
		return getMember(String.valueOf(index));
	}

	public void setSlot(int index, Object value) throws JSException
	{
		setMember(String.valueOf(index), value);
	}
}
