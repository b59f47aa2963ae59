package app.graphic;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import ji.v1base.jiPanel;

/**
 * The image adjust popup: three sliders for brightness, contrast and gamma (the first, second
 * and third view values, also read as horizontal, vertical and zoom), each with its value
 * shown beside it. The viewer listens to the sliders through addScrollbarListener.
 */
public class SidePanel extends jiPanel
{
	private static final int	BRIGHTNESS	= 0;
	private static final int	CONTRAST	= 1;
	private static final int	GAMMA		= 2;

	private Component		owner;
	private ColorSlider[]	sliders		= new ColorSlider[3];
	private Label[]			values		= new Label[3];
	private int[]			defaults	= new int[3];
	private Dimension		size;
	private boolean			active		= false;
	private boolean			refresh		= true;
	private Scrollbar		last		= null;

	/**
	 * @param logName  viewer log name
	 * @param size     preferred size of the popup
	 * @param fontSize text size, 0 for the default
	 * @param owner    the viewer
	 * @param minSize  smallest size
	 */
	public SidePanel(String logName, Dimension size, int fontSize, Component owner, Dimension minSize)
	{
		super(logName, new BorderLayout(2, 2));
		this.owner = owner;
		// The viewer passes its tool bar's item size: the popup is at least 180 x 90.
		this.size = size == null ? new Dimension(180, 90) : new Dimension(Math.max(size.width, 180), Math.max(size.height, 90));
		if (minSize != null)
		{
			this.size.width = Math.max(this.size.width, minSize.width);
			this.size.height = Math.max(this.size.height, minSize.height);
		}
		setSize(this.size);
		setBorderStyle(2);
		if (fontSize > 0)
			setFont(new Font("Dialog", Font.PLAIN, fontSize));
		Panel rows = new Panel(new GridLayout(3, 1, 2, 2));
		String[] symbols = { "\u263C", "\u25D0", "\u03B3" };
		AdjustmentListener tracker = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				last = (Scrollbar) e.getAdjustable();
				updateDisplay(false);
			}
		};
		for (int i = 0; i < 3; i++)
		{
			sliders[i] = new ColorSlider(Scrollbar.HORIZONTAL, 1, logName);
			sliders[i].setLabel(symbols[i]);
			sliders[i].setValues(50, 1, 0, 100);
			sliders[i].addAdjustmentListener(tracker);
			values[i] = new Label("50", Label.RIGHT);
			defaults[i] = 50;
			Panel row = new Panel(new BorderLayout(2, 0));
			row.add("West", new Label(symbols[i]));
			row.add("Center", sliders[i]);
			row.add("East", values[i]);
			rows.add(row);
		}
		add("Center", rows);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(size);
	}

	public void addScrollbarListener(AdjustmentListener l)
	{
		for (int i = 0; i < 3; i++)
			sliders[i].addAdjustmentListener(l);
	}

	public void removeScrollbarListener(AdjustmentListener l)
	{
		for (int i = 0; i < 3; i++)
			sliders[i].removeAdjustmentListener(l);
	}

	// ---------------------------------------------------------------- values

	private void setValue(int which, int value)
	{
		ColorSlider s = sliders[which];
		s.setValues(value, 1, Math.min(s.getMinimum(), value), Math.max(s.getMaximum() - 1, value));
		updateDisplay(false);
	}

	/** Sets the three values and the values clear() goes back to. */
	public void setValues(int brightness, int brightnessDefault, int contrast, int contrastDefault, int gamma,
			int gammaDefault)
	{
		defaults[BRIGHTNESS] = brightnessDefault;
		defaults[CONTRAST] = contrastDefault;
		defaults[GAMMA] = gammaDefault;
		setValue(BRIGHTNESS, brightness);
		setValue(CONTRAST, contrast);
		setValue(GAMMA, gamma);
	}

	public void setBrightness(int value) { setValue(BRIGHTNESS, value); }
	public void setContrast(int value) { setValue(CONTRAST, value); }
	public void setGamma(int value) { setValue(GAMMA, value); }

	public int getBrightness() { return sliders[BRIGHTNESS].getValue(); }
	public int getContrast() { return sliders[CONTRAST].getValue(); }
	public int getGamma() { return sliders[GAMMA].getValue(); }
	public int getLuminance() { return getGamma(); }
	public int getHorizontal() { return getBrightness(); }
	public int getVertical() { return getContrast(); }
	public int getZoom() { return getGamma(); }

	/**
	 * The value the slider moved last has settled on, or Integer.MIN_VALUE while it is still
	 * being dragged (or none moved yet).
	 */
	public int getTargetValue()
	{
		Scrollbar s = last;
		if (s == null || s.getValueIsAdjusting())
			return Integer.MIN_VALUE;
		return s.getValue();
	}

	/** A slider is being dragged. */
	public boolean isAdjusting()
	{
		for (int i = 0; i < 3; i++)
			if (sliders[i].getValueIsAdjusting())
				return true;
		return false;
	}

	/** Puts the sliders back to their defaults (and repaints them when refresh is set). */
	public void clear(boolean refresh)
	{
		for (int i = 0; i < 3; i++)
			sliders[i].setValue(defaults[i]);
		last = null;
		if (refresh)
			updateDisplay(true);
	}

	public boolean isCleared()
	{
		for (int i = 0; i < 3; i++)
			if (sliders[i].getValue() != defaults[i])
				return false;
		return true;
	}

	// ---------------------------------------------------------------- state

	/** Which of the three sliders may be used. */
	public void setAdjustable(boolean brightness, boolean contrast, boolean gamma, Component owner)
	{
		if (owner != null)
			this.owner = owner;
		sliders[BRIGHTNESS].setEnabled(brightness);
		sliders[CONTRAST].setEnabled(contrast);
		sliders[GAMMA].setEnabled(gamma);
	}

	/** At least one slider may be used. */
	public boolean isUsable()
	{
		for (int i = 0; i < 3; i++)
			if (sliders[i].isEnabled())
				return true;
		return false;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/** While off, the value labels are not brought up to date. */
	public void setRefreshEnabled(boolean enabled)
	{
		refresh = enabled;
		if (enabled)
			updateDisplay(false);
	}

	/** Shows the current values beside the sliders; force repaints the whole popup too. */
	public void updateDisplay(boolean force)
	{
		if (!refresh && !force)
			return;
		for (int i = 0; i < 3; i++)
			values[i].setText(String.valueOf(sliders[i].getValue()));
		if (force)
			repaint();
	}

	public void releaseResources()
	{
		for (int i = 0; i < 3; i++)
			sliders[i].releaseResources();
		owner = null;
		super.releaseResources();
	}
}
