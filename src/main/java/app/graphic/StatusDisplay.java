/*
 * Shows a modeless dialog with a status label above a progress bar. setProgress clamps the percent
 * and repaints the inner Bar canvas, which fills a share of its width from that shared percent
 * field. The 320 x 90 window is centred over the owner only while the owner is showing.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Point;

/**
 * Small modeless window showing a status line and a percent-done bar for a long task run
 * outside the viewer (such as burning annotations).
 */
public class StatusDisplay extends Dialog
{
	protected String	logName;
	private Label		status		= new Label("", Label.LEFT);
	private Bar			bar			= new Bar();
	private int			percent		= 0;

	public StatusDisplay(Frame owner, String logName)
	{
		super(owner, "", false);
		this.logName = logName;
		setLayout(new BorderLayout(4, 4));
		add("Center", status);
		add("South", bar);
		setSize(320, 90);
		if (owner != null && owner.isShowing())
		{
			Point p = owner.getLocationOnScreen();
			Dimension d = owner.getSize();
			// Centres the dialog on the owner, e.g. an owner at (100, 50) sized 800 x 600 puts it
			// at (340, 305).
			setLocation(p.x + (d.width - 320) / 2, p.y + (d.height - 90) / 2);
		}
	}

	public void setStatusText(String text)
	{
		status.setText(text == null ? "" : text);
	}

	public String getStatusText()
	{
		return status.getText();
	}

	/** Percent done, held within 0..100. */
	public void setProgress(int percent)
	{
		this.percent = Math.max(0, Math.min(100, percent));
		bar.repaint();
	}

	public int getProgress()
	{
		return percent;
	}

	public void release()
	{
		dispose();
	}

	class Bar extends Canvas
	{
		public Dimension getPreferredSize()
		{
			return new Dimension(300, 14);
		}

		public void paint(Graphics g)
		{
			Dimension d = getSize();
			g.setColor(Color.gray);
			g.drawRect(0, 0, d.width - 1, d.height - 1);
			g.setColor(new Color(0, 0, 160));
			// Multiplying before dividing keeps integer precision, e.g. a 302-pixel-wide bar at 50
			// percent fills 150 pixels inside the border.
			g.fillRect(1, 1, (d.width - 2) * percent / 100, d.height - 2);
		}
	}
}
