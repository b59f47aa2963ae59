package ji.adjustment;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ji.awt.NamedThread;
import ji.util.AppUtil;

/**
 * Modeless dialog that lines up the two layers of a page: the arrow buttons move the chosen
 * layer by the step in pixels, the turn buttons rotate it by the step angle, and the reset
 * button puts it back. Every change goes into the AdjustmentParams of the view, marks that layer
 * changed and repaints the view on a worker thread. While tracking, the dialog shows the page
 * point the view reports.
 */
public class AdjustmentDialog extends Dialog implements ActionListener
{
	static final String	LEFT	= "left";
	static final String	RIGHT	= "right";
	static final String	UP		= "up";
	static final String	DOWN	= "down";
	static final String	TURN_L	= "ccw";
	static final String	TURN_R	= "cw";
	static final String	RESET	= "reset";
	static final String	CLOSE	= "close";

	private AdjustmentParams	target;
	private Component			owner;
	private String				logName;
	private CheckboxGroup		layers		= new CheckboxGroup();
	private Checkbox			foreground;
	private Checkbox			background;
	private TextField			stepField	= new TextField("5", 3);
	private TextField			angleField	= new TextField("1.0", 4);
	private Label				position	= new Label("", Label.CENTER);
	private Panel				controls	= new Panel(new GridLayout(3, 3, 2, 2));
	private NamedThread			worker		= null;
	private boolean				tracking	= true;
	private boolean				forward		= true;
	private Point				origin		= null;

	public AdjustmentDialog(boolean defaultBackground, String logName, Frame frame, Component owner, AdjustmentParams target)
	{
		super(frame, AppUtil.getString(1031, logName), false);
		this.logName = logName;
		this.owner = owner;
		this.target = target != null ? target : new AdjustmentParams();
		foreground = new Checkbox(AppUtil.getString(168, logName), layers, !defaultBackground);
		background = new Checkbox(AppUtil.getString(167, logName), layers, defaultBackground);

		Panel top = new Panel(new FlowLayout(FlowLayout.LEFT));
		top.add(foreground);
		top.add(background);
		top.add(stepField);
		top.add(angleField);

		controls.add(button("\u21BA", TURN_L));
		controls.add(button("\u2191", UP));
		controls.add(button("\u21BB", TURN_R));
		controls.add(button("\u2190", LEFT));
		controls.add(button("\u25CB", RESET));
		controls.add(button("\u2192", RIGHT));
		controls.add(new Label());
		controls.add(button("\u2193", DOWN));
		controls.add(new Label());

		Panel bottom = new Panel(new BorderLayout());
		bottom.add("Center", position);
		bottom.add("East", button(AppUtil.getString(232, logName), CLOSE));

		setLayout(new BorderLayout());
		add("North", top);
		add("Center", controls);
		add("South", bottom);
		pack();
		setResizable(false);
		if (frame != null)
		{
			Point p = frame.getLocation();
			setLocation(p.x + 40, p.y + 40);
		}
	}

	private Button button(String label, String command)
	{
		Button b = new Button(label);
		b.setActionCommand(command);
		b.addActionListener(this);
		return b;
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if (CLOSE.equals(cmd))
		{
			closeDialog(false);
			// the owner's window listener hears the button as the window's close
			dispatchEvent(new java.awt.event.WindowEvent(this, java.awt.event.WindowEvent.WINDOW_CLOSING));
			return;
		}
		boolean bg = isDefaultBackground();
		int step = parseInt(stepField.getText(), 5);
		double angle = parseDouble(angleField.getText(), 1.0);
		double rotation = target.getRotation(bg);
		int dx = target.getOffsetX(bg);
		int dy = target.getOffsetY(bg);
		// ImageAdjuster moves a layer by minus its x offset (and by its y offset)
		if (LEFT.equals(cmd))
			dx += step;
		else if (RIGHT.equals(cmd))
			dx -= step;
		else if (UP.equals(cmd))
			dy -= step;
		else if (DOWN.equals(cmd))
			dy += step;
		else if (TURN_L.equals(cmd))
			rotation -= angle;
		else if (TURN_R.equals(cmd))
			rotation += angle;
		else if (RESET.equals(cmd))
		{
			rotation = 0;
			dx = 0;
			dy = 0;
		}
		// Rotation is kept within -360..360 degrees.
		rotation = rotation % 360.0;
		target.setLayer(bg, rotation, dx, dy);
		apply();
	}

	/**
	 * Repaints the view on a worker thread, so the dialog stays responsive while it redraws. The
	 * owner is the viewer: the page view inside it is repainted too.
	 */
	private void apply()
	{
		final Component view = owner;
		if (view == null)
			return;
		worker = new NamedThread(logName, new Runnable() {
			public void run()
			{
				repaintAll(view);
			}
		});
		worker.start();
	}

	private static void repaintAll(Component c)
	{
		c.repaint();
		if (c instanceof Container)
		{
			Component[] k = ((Container) c).getComponents();
			for (int i = 0; i < k.length; i++)
				repaintAll(k[i]);
		}
	}

	private static int parseInt(String s, int def)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	private static double parseDouble(String s, double def)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public AdjustmentParams getTarget()
	{
		return target;
	}

	public boolean isDefaultBackground()
	{
		return background.getState();
	}

	/** The last worker thread that applies a change, or null. */
	public NamedThread getWorkerThread()
	{
		return worker;
	}

	public boolean isTracking()
	{
		return tracking && isVisible();
	}

	public void setTracking(boolean tracking)
	{
		this.tracking = tracking;
	}

	/** Shows the page point under the mouse and keeps it as the rotation origin. */
	public void track(Point point)
	{
		origin = new Point(point);
		position.setText(point.x + ", " + point.y);
	}

	public Point getOrigin()
	{
		return origin;
	}

	/** Records whether the view is moving forward or back through the pages. */
	public void setDirection(boolean forward)
	{
		this.forward = forward;
	}

	public boolean isForward()
	{
		return forward;
	}

	/** Switches the controls on or off, as the view starts or stops an adjustment. */
	public void setState(boolean on)
	{
		Component[] c = controls.getComponents();
		for (int i = 0; i < c.length; i++)
			c[i].setEnabled(on);
		stepField.setEnabled(on);
		angleField.setEnabled(on);
	}

	/** Takes a new value from the view; an AdjustmentParams becomes the target. */
	public void update(Object value)
	{
		busy = false;
		if (value instanceof AdjustmentParams)
			target = (AdjustmentParams) value;
		else if (value instanceof Point)
			track((Point) value);
	}

	/** False while a change is still being applied. */
	public boolean canClose()
	{
		return !busy && (worker == null || !worker.isAlive());
	}

	/** True once the target was moved or turned, so the view's cached adjustment is stale. */
	public boolean needsReset()
	{
		return target.isGeometryChanged() || target.isColorChanged();
	}

	/** Set while the view applies a change; the next value the view reports clears it. */
	public void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	private boolean busy = false;

	/** Hides the dialog; with force it first waits for a running change to finish. */
	public void closeDialog(boolean force)
	{
		if (force && worker != null)
		{
			try
			{
				worker.join(2000);
			}
			catch (InterruptedException e)
			{
			}
		}
		setVisible(false);
	}

	public void close(boolean force)
	{
		closeDialog(force);
	}

	public void dismiss()
	{
		closeDialog(true);
		dispose();
	}
}
