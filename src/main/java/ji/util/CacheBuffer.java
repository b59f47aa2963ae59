package ji.util;

/**
 * A hold that one caller takes and others wait for, with a count of posted signals. Used as the
 * key-press hold (start on the first key, release on key up, acquire waits for it), the
 * watchdog's signal and the applet's command lock. setRunning(false) lets every waiter go.
 */
public class CacheBuffer
{
	private boolean held = false;
	private int signals = 0;
	private boolean running = true;

	/** Takes the hold without waiting. */
	public synchronized void start(int site)
	{
		held = true;
	}

	/** Waits until the hold is free (or the buffer stops running), then takes it. */
	public synchronized void acquire(int site) throws InterruptedException
	{
		while (held && running)
			wait();
		held = true;
	}

	public synchronized void release()
	{
		held = false;
		notifyAll();
	}

	/** Adds n signals. */
	public synchronized void post(int n)
	{
		signals += n;
		notifyAll();
	}

	/** Drops all pending signals. */
	public synchronized void clear()
	{
		signals = 0;
		notifyAll();
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
		notifyAll();
	}
}
