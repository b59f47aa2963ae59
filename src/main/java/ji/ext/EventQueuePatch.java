package ji.ext;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * Event queue pushed over the system queue on hosts whose event thread dies, and then hangs the
 * page, when an event handler throws (the 1.3 plug-in hang). Each event is dispatched as usual;
 * an exception is reported instead of ending the event thread.
 */
public class EventQueuePatch extends EventQueue
{
	private final String tag;
	private boolean shuttingDown = false;

	public EventQueuePatch(String tag)
	{
		this.tag = tag;
	}

	protected void dispatchEvent(AWTEvent event)
	{
		try
		{
			super.dispatchEvent(event);
		}
		catch (Throwable t)
		{
			if (!shuttingDown)
				ji.io.Log.exception(tag, t);
		}
	}

	/** Told by the shutdown fix that the host is closing: failures are no longer reported. */
	public void setShuttingDown(boolean on)
	{
		shuttingDown = on;
	}
}
