package ji.ext;

import java.applet.Applet;
import java.util.Hashtable;

import ji.io.Log;
import ji.util.FeatureFlags;

/**
 * Quick start: a resident helper, linked through a native library on Windows hosts, that keeps
 * the viewer loaded between pages and can be installed to start with the desktop.
 * <p>
 * The native helper library is not part of this program, so no instance is ever linked: the
 * helper reports itself unavailable, installs nothing, and the applet starts the ordinary way.
 * What is kept here is the per-instance bookkeeping the viewer reads (main window registration,
 * marks, stop state).
 */
public class jiQuickStart
{
	/** Tags of the instances registered as the main quick start window. */
	private static final Hashtable registered = new Hashtable();
	/** Tags whose quick start module has been marked (checkQuickStart). */
	private static final Hashtable marked = new Hashtable();
	/** Tags whose quick start module was marked as removed. */
	private static final Hashtable removed = new Hashtable();
	private static boolean quiet = false;

	private Applet applet;
	private String tag;
	private boolean launchWithNotes;
	private boolean secondary;
	private boolean stopped = false;
	private boolean linked = false;

	/**
	 * @param applet the applet instance
	 * @param tag its log tag
	 * @param launchWithNotes the stored preference to launch with the mail client
	 * @param secondary true for every instance except the main quick start window
	 */
	public jiQuickStart(Applet applet, String tag, boolean launchWithNotes, boolean secondary)
	{
		this.applet = applet;
		this.tag = tag;
		this.launchWithNotes = launchWithNotes;
		this.secondary = secondary;
		this.linked = false;
		if (FeatureFlags.isEnabled(105))
			Log.debug(tag, "QuickStart: native helper not linked");
	}

	/** Quick start exists only on Windows hosts. */
	public static boolean isSupported(String tag)
	{
		String os = System.getProperty("os.name", "");
		return os.startsWith("Windows");
	}

	public boolean isSupported()
	{
		return isSupported(tag);
	}

	/** Whether the helper for this tag is running; never, as the helper cannot be linked. */
	public static boolean isAvailable(String tag)
	{
		return false;
	}

	/** Whether this instance is linked to the native helper. */
	public boolean isAvailable()
	{
		return linked;
	}

	public boolean isLinked()
	{
		return linked;
	}

	public boolean isBrowserSupported()
	{
		return linked;
	}

	public boolean isInstalled()
	{
		return linked && !removed.containsKey(String.valueOf(tag));
	}

	/** Installs the helper; fails without the native library. */
	public boolean install(String tag)
	{
		if (FeatureFlags.isEnabled(105))
			Log.debug(tag, "QuickStart: install not possible, helper not linked");
		return false;
	}

	/** Uninstalls the helper; fails without the native library. */
	public boolean uninstall(String tag)
	{
		return false;
	}

	/** Starts the helper; without a link there is nothing to start and false is returned. */
	public boolean start(boolean launch, boolean mainWindow)
	{
		if (!linked)
			return false;
		stopped = false;
		return true;
	}

	/** Whether this instance starts as the main quick start window. */
	public static boolean getStartOptions(String tag)
	{
		return isRegistered(tag);
	}

	/** Turns the helper off for tag after a failed start. */
	public void disable(String tag)
	{
		stopped = true;
		setMarked(tag, false);
	}

	public void stop()
	{
		stopped = true;
	}

	public void setStopped(boolean stopped)
	{
		this.stopped = stopped;
	}

	public void shutdown(String tag)
	{
		stopped = true;
		linked = false;
		applet = null;
	}

	public void shutdown(boolean now)
	{
		shutdown(tag);
	}

	/** Whether a quick start instance was active for tag before; no helper ever runs here. */
	public static boolean wasActive(String tag)
	{
		return false;
	}

	/** The helper is enabled for tag only while it runs. */
	public static boolean isEnabled(String tag)
	{
		return isAvailable(tag);
	}

	public static boolean isQuiet()
	{
		return quiet;
	}

	public static void registerMainWindow(String tag)
	{
		if (tag != null)
			registered.put(tag, Boolean.TRUE);
	}

	public static boolean isRegistered(String tag)
	{
		return tag != null && registered.containsKey(tag);
	}

	public static void unregister(String tag)
	{
		if (tag == null)
			return;
		registered.remove(tag);
		marked.remove(tag);
	}

	public static boolean isMarked(String tag)
	{
		return tag != null && marked.containsKey(tag);
	}

	public static void setMarked(String tag, boolean on)
	{
		if (tag == null)
			return;
		if (on)
			marked.put(tag, Boolean.TRUE);
		else
			marked.remove(tag);
	}

	public static void markRemoved(String tag, boolean on)
	{
		if (tag == null)
			return;
		if (on)
			removed.put(tag, Boolean.TRUE);
		else
			removed.remove(tag);
	}
}
