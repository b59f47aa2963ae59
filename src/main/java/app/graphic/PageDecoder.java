package app.graphic;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Small box that shows what the viewer is busy with: a line of text and a number (the page
 * being loaded, or the number of search hits). A value of 0 or less shows no number.
 */
public class PageDecoder extends Canvas
{
	private String	logName;
	private Color	background;
	private boolean	modal;
	private boolean	bordered	= true;
	private boolean	centered	= true;
	private String	text		= null;
	private int		value		= 0;

	public PageDecoder(boolean modal, Color background, String logName)
	{
		this(modal, background, logName, true, true);
	}

	/**
	 * @param bordered draws a frame round the box
	 * @param centered centres the text, otherwise it starts at the left
	 */
	public PageDecoder(boolean modal, Color background, String logName, boolean bordered, boolean centered)
	{
		this.modal = modal;
		this.background = background;
		this.logName = logName;
		this.bordered = bordered;
		this.centered = centered;
		setFont(new Font("Dialog", Font.PLAIN, 12));
		if (background != null)
			setBackground(background);
	}

	public void setAcceptFocus(boolean accept)
	{
		setFocusable(accept);
	}

	public void setValue(int value)
	{
		this.value = value;
		repaint();
	}

	public int getValue()
	{
		return value;
	}

	/** The page now being worked on is shown as the number. */
	public void notifyPage(int page)
	{
		setValue(page);
	}

	public String getText()
	{
		return text;
	}

	/** Clears text and number. */
	public void reset()
	{
		text = null;
		value = 0;
		repaint();
	}

	/**
	 * Sets the text and draws the box at once on g, which belongs to the container the box sits
	 * in (or to the box itself when null).
	 */
	public void drawText(String text, Graphics g)
	{
		this.text = text;
		if (g == null)
		{
			repaint();
			return;
		}
		Graphics c = g.create(getX(), getY(), getWidth(), getHeight());
		try
		{
			paint(c);
		}
		finally
		{
			c.dispose();
		}
	}

	private String shown()
	{
		String s = text == null ? "" : text;
		if (value > 0)
			s = s.length() == 0 ? String.valueOf(value) : s + " " + value;
		return s;
	}

	public int getPreferredWidth()
	{
		FontMetrics fm = getFontMetrics(getFont());
		return Math.max(fm.stringWidth(shown()), fm.stringWidth("0000")) + 16;
	}

	public int getPreferredHeight()
	{
		return getFontMetrics(getFont()).getHeight() + 8;
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(getPreferredWidth(), getPreferredHeight());
	}

	public void refreshLayout()
	{
		invalidate();
		repaint();
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		Dimension d = getSize();
		g.setColor(background != null ? background : Color.white);
		g.fillRect(0, 0, d.width, d.height);
		if (bordered)
		{
			g.setColor(Color.gray);
			g.drawRect(0, 0, d.width - 1, d.height - 1);
		}
		String s = shown();
		FontMetrics fm = g.getFontMetrics(getFont());
		int x = centered ? (d.width - fm.stringWidth(s)) / 2 : 4;
		int y = (d.height - fm.getHeight()) / 2 + fm.getAscent();
		g.setFont(getFont());
		g.setColor(Color.black);
		g.drawString(s, x, y);
	}

	public void releaseResources()
	{
		text = null;
		background = null;
	}
}
