package ji.applet.support;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.ext.EventQueuePatch;
import ji.ext.ExtensionRegistry;
import ji.io.Log;
import ji.util.FeatureFlags;

/**
 * Shutdown fix for browser plug-ins that tear the page down without waiting for the applet:
 * when the host window closes, the applet is stopped and destroyed through the shutdown handler
 * (if the browser has not done so), and the window is held until stop and destroy have finished
 * or a time limit has passed.
 */
public class ShutdownFix
{
	/** Longest wait for stop and destroy, in milliseconds. */
	static final long WAIT_LIMIT = 10000;

	private final String tag;
	private EventQueuePatch listener = null;
	private ExtensionRegistry handler = null;
	private boolean stopDone = false;
	private boolean destroyDone = false;

	/** Browser plug-in containers need the fix; windows the program owns do not. */
	public static boolean canInstall(int type, int version, String tag)
	{
		return type == AppletSupport.NETSCAPE || type == AppletSupport.EXPLORER || type == AppletSupport.MSVM;
	}

	public ShutdownFix(String tag, Window window, int type, int version)
	{
		this.tag = tag;
		if (window != null)
		{
			window.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					hostClosing();
				}
			});
		}
	}

	public void setShutdownListener(EventQueuePatch listener)
	{
		this.listener = listener;
	}

	public void setShutdownHandler(ExtensionRegistry handler)
	{
		this.handler = handler;
	}

	public synchronized void stopFinished()
	{
		stopDone = true;
		notifyAll();
	}

	public synchronized void destroyFinished()
	{
		destroyDone = true;
		notifyAll();
	}

	/** Runs the handler and waits for the applet's stop and destroy. */
	void hostClosing()
	{
		if (FeatureFlags.isEnabled(131))
			Log.debug(tag, "Shutdown fix: host window closing");
		if (listener != null)
			listener.setShuttingDown(true);
		ExtensionRegistry h = handler;
		if (h != null)
		{
			try
			{
				h.shutdown();
			}
			catch (Exception e)
			{
				Log.exception(tag, e);
			}
		}
		long end = System.currentTimeMillis() + WAIT_LIMIT;
		synchronized (this)
		{
			while (!(stopDone && destroyDone))
			{
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					break;
				try
				{
					wait(left);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
		if (FeatureFlags.isEnabled(131))
			Log.debug(tag, "Shutdown fix: stop " + stopDone + ", destroy " + destroyDone);
	}
}
