package ji.ext;

import java.util.Vector;

/**
 * Handle on the host's own clipboard and wheel services (used where the Java 2 services are
 * missing). The host helper is native and is not part of this program: the handle can be made,
 * but opening it fails, so callers use the Java 2 clipboard; wheel listeners are kept for the
 * viewer's own wheel emulation.
 */
public class ViewState
{
	private final Vector wheelListeners = new Vector();
	private boolean open = false;

	public boolean isAvailable(String tag)
	{
		return true;
	}

	/**
	 * Opens the host clipboard for the document.
	 *
	 * @return whether it opened (never here)
	 */
	public boolean open(Object document, String tag, Object engine)
	{
		open = false;
		return open;
	}

	public void close(String tag)
	{
		open = false;
	}

	/** Exports the host clipboard's text into the named file; false when not open. */
	public boolean exportTo(String file)
	{
		return false;
	}

	/** Writes text to the host clipboard; callers write only after a successful open. */
	public void writeText(String text)
	{
	}

	public void addWheelListener(Object listener)
	{
		if (listener != null && !wheelListeners.contains(listener))
			wheelListeners.addElement(listener);
	}

	public void removeWheelListener(Object listener)
	{
		wheelListeners.removeElement(listener);
	}
}
