package ji.adjustment;

import java.awt.Component;
import java.awt.Point;
import java.util.Vector;

import ji.v1event.PageEvent;

/**
 * The adjustment settings of one layer (foreground or background), one entry per form: level,
 * brightness, scale, the rotation step angle and origin, the nudge step and the units. The view
 * registers the set as a page listener, and the set remembers the last page event it heard.
 */
public class AdjustmentSet implements PageListener
{
	/** One form's settings. */
	public static class Entry
	{
		public int		level;
		public int		brightness;
		public double	scale;
		public double	angle;
		public int		step;
		public int		units;
		public int		rotationUnits;
		public Point	origin;
		public boolean	centred;
	}

	private boolean			foreground;
	private String			logName;
	private Component		owner;
	private Vector			entries		= new Vector();
	private PageEvent		lastEvent	= null;

	public AdjustmentSet(boolean foreground, String logName, Component owner)
	{
		this.foreground = foreground;
		this.logName = logName;
		this.owner = owner;
	}

	/**
	 * Stores the entry at index, growing the set as needed. The origin is copied.
	 */
	public synchronized void setEntry(int index, int level, int brightness, double scale, double angle, int step,
			int units, int rotationUnits, Point origin, boolean centred)
	{
		Entry e = new Entry();
		e.level = level;
		e.brightness = brightness;
		e.scale = scale;
		e.angle = angle;
		e.step = step;
		e.units = units;
		e.rotationUnits = rotationUnits;
		e.origin = origin == null ? new Point(AdjustmentParams.defaultOrigin) : new Point(origin);
		e.centred = centred;
		while (entries.size() <= index)
			entries.addElement(null);
		entries.setElementAt(e, index);
	}

	public synchronized Entry getEntry(int index)
	{
		return index >= 0 && index < entries.size() ? (Entry) entries.elementAt(index) : null;
	}

	public int size()
	{
		return entries.size();
	}

	public boolean isForeground()
	{
		return foreground;
	}

	public void pageChanged(PageEvent event)
	{
		lastEvent = event;
	}

	public PageEvent getLastEvent()
	{
		return lastEvent;
	}
}
