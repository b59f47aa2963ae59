package ji.applet.support;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;

import ji.ext.EventQueuePatch;
import ji.io.Log;
import ji.util.FeatureFlags;

/**
 * What the applet needs to know about the window that hosts it: the top window, the kind of
 * container (told by the class of that window) and the Java version it runs under, and the
 * workarounds that follow from them.
 */
public class AppletSupport
{
	/** Container kinds returned by getContainerType. */
	public static final int UNKNOWN = 0;
	/** A plain application frame or applet viewer (this program's standalone window included). */
	public static final int APPLICATION = 1;
	/** The plug-in inside a Netscape/Mozilla family browser. */
	public static final int NETSCAPE = 2;
	/** The plug-in inside Internet Explorer. */
	public static final int EXPLORER = 3;
	/** A Web Start / IcedTea-Web applet window. */
	public static final int WEBSTART = 4;
	/** The Microsoft VM inside Internet Explorer. */
	public static final int MSVM = 5;

	/**
	 * The window holding the applet, or null while the applet is in no displayable window (then
	 * the applet does not start).
	 */
	public static Window findTopWindow(String tag, Component applet)
	{
		Component c = applet;
		while (c != null && !(c instanceof Window))
			c = c.getParent();
		if (FeatureFlags.isEnabled(131))
			Log.debug(tag, "Top window: " + (c == null ? "none" : c.getClass().getName()));
		return (Window) c;
	}

	/** The kind of container, from the class names of the top window and its owners. */
	public static int getContainerType(String tag, Window window)
	{
		if (window == null)
			return UNKNOWN;
		for (Window w = window; w != null; w = w.getOwner())
		{
			int type = typeOf(w.getClass().getName());
			if (type != UNKNOWN)
				return type;
		}
		return APPLICATION;
	}

	private static int typeOf(String name)
	{
		String n = name.toLowerCase();
		if (n.startsWith("com.ms."))
			return MSVM;
		if (n.indexOf("iexplorer") >= 0 || n.indexOf("activex") >= 0)
			return EXPLORER;
		if (n.indexOf("netscape") >= 0 || n.indexOf("mozilla") >= 0 || n.indexOf("plugin") >= 0)
			return NETSCAPE;
		if (n.indexOf("jnlp") >= 0 || n.indexOf("icedtea") >= 0 || n.indexOf("javaws") >= 0)
			return WEBSTART;
		return UNKNOWN;
	}

	/**
	 * The Java version the container runs: the minor number for 1.x (1.3 gives 3), the feature
	 * number from 9 on (17 gives 17).
	 */
	public static int getContainerVersion(int type, Window window, String tag)
	{
		String v = System.getProperty("java.specification.version", "0");
		try
		{
			if (v.startsWith("1."))
				v = v.substring(2);
			int dot = v.indexOf('.');
			if (dot >= 0)
				v = v.substring(0, dot);
			return Integer.parseInt(v);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** The event-thread hang of the 1.3 browser plug-ins. */
	public static boolean needsHangFix(int type, int version)
	{
		return version == 3 && (type == NETSCAPE || type == EXPLORER);
	}

	/**
	 * Pushes the hang patch over the system event queue.
	 *
	 * @return the patch, for the shutdown fix
	 */
	public static EventQueuePatch installHangFix(String tag, int type, Window window, Component applet)
	{
		EventQueuePatch patch = new EventQueuePatch(tag);
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		queue.push(patch);
		if (FeatureFlags.isEnabled(131))
			Log.debug(tag, "Hang fix installed");
		return patch;
	}

	/**
	 * Whether dialogs may be shown while the page closes. Browser plug-ins end the VM under an
	 * open dialog, so only windows the program owns allow them.
	 */
	public static boolean supportsShutdownDialogs(int type, int version)
	{
		return type == APPLICATION || type == WEBSTART;
	}
}
