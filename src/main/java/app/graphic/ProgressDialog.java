package app.graphic;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;

/**
 * Busy window for a viewer: while it is up the viewer shows the wait cursor, and the window
 * shows the status, the page being worked on and how far the page cursor got.
 */
public class ProgressDialog extends StatusDisplay implements DocumentListener
{
	private Component	busy;
	private Cursor		savedCursor;
	private int			page		= 0;

	public ProgressDialog(Frame owner, Component busy, String logName)
	{
		super(owner, logName);
		this.busy = busy;
		if (busy != null)
		{
			savedCursor = busy.getCursor();
			busy.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	public void setStatus(String text)
	{
		setStatusText(text);
	}

	public void showPage(int page)
	{
		this.page = page;
		setTitle(page > 0 ? String.valueOf(page) : "");
	}

	public int getPage()
	{
		return page;
	}

	/** Moves the page cursor: the page shown follows it. */
	public void setCursorIndex(int index)
	{
		showPage(index);
	}

	/** Hides the window and gives the viewer its cursor back. */
	public void hide()
	{
		if (busy != null)
			busy.setCursor(savedCursor);
		super.hide();
	}

	public void release()
	{
		busy = null;
		super.release();
	}
}
