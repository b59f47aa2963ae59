package ji.ext;

import java.applet.Applet;

/**
 * Shutdown handler for hosts that close the page without stopping the applet: the shutdown fix
 * calls {@link #shutdown()} when the host window goes, and the applet is stopped and destroyed
 * as the host would have done.
 */
public class ExtensionRegistry
{
	private Applet applet;

	public ExtensionRegistry(Applet applet)
	{
		this.applet = applet;
	}

	/** Stops and destroys the applet once; later calls do nothing. */
	public synchronized void shutdown()
	{
		Applet a = applet;
		applet = null;
		if (a == null)
			return;
		try
		{
			a.stop();
		}
		finally
		{
			a.destroy();
		}
	}
}
