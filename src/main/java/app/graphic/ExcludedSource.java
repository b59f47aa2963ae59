package app.graphic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import ji.document.DocumentPanel;
import ji.v1base.ComponentBase;
import ji.v1event.DocumentCommand;

/**
 * Thin strip along the page view showing where the current page lies in the document. The
 * viewer hands it its page change commands (kind 4, the page number as text). Mode 0 draws
 * nothing, mode 1 a marker at the page, mode 2 a bar filled up to the page. Tooltips are not
 * shown for it unless asked for.
 */
public class ExcludedSource extends ComponentBase
{
	private DocumentPanel	owner;
	private DocumentPanel	listener;
	private boolean			vertical;
	private int				mode		= 1;
	private int				page		= 0;

	public ExcludedSource(DocumentPanel owner, String logName, DocumentPanel listener, boolean vertical)
	{
		super(logName);
		this.owner = owner;
		this.listener = listener;
		this.vertical = vertical;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
		repaint();
	}

	public int getMode()
	{
		return mode;
	}

	/** Takes the page from a page change command (kind 4). */
	public void handle(DocumentCommand command)
	{
		if (command == null || command.getKind() != 4)
			return;
		try
		{
			page = Integer.parseInt(String.valueOf(command.getPayload()).trim());
		}
		catch (NumberFormatException e)
		{
			return;
		}
		repaint();
	}

	public int getPage()
	{
		return page;
	}

	private int pageCount()
	{
		try
		{
			return owner != null ? owner.getPageCount() : 0;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public void paint(Graphics g)
	{
		Dimension d = getSize();
		g.setColor(getBackground() != null ? getBackground() : Color.lightGray);
		g.fillRect(0, 0, d.width, d.height);
		int count = pageCount();
		if (mode == 0 || count <= 0 || page <= 0)
			return;
		int length = vertical ? d.height : d.width;
		int from = length * (page - 1) / count;
		int to = length * page / count;
		if (mode == 2)
			from = 0;
		g.setColor(Color.darkGray);
		if (vertical)
			g.fillRect(0, from, d.width, Math.max(1, to - from));
		else
			g.fillRect(from, 0, Math.max(1, to - from), d.height);
	}

	public void releaseResources()
	{
		owner = null;
		listener = null;
		super.releaseResources();
	}
}
