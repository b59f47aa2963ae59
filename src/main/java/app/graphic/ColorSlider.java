package app.graphic;

import java.awt.Scrollbar;

/**
 * Slider with a label and a help text, as used for colour brightness and the image adjust
 * controls. Values run from 0 to 100 unless setValues says otherwise.
 */
public class ColorSlider extends Scrollbar
{
	private String	logName;
	private String	label		= null;
	private String	helpText	= null;
	private boolean	helpEnabled	= true;

	/**
	 * @param orientation Scrollbar.HORIZONTAL (0) or VERTICAL (1)
	 * @param visible     size of the thumb
	 * @param logName     viewer log name
	 */
	public ColorSlider(int orientation, int visible, String logName)
	{
		super(orientation, 0, visible, 0, 100 + visible);
		this.logName = logName;
	}

	/** The value range is min..max, whatever the thumb size. */
	public void setValues(int value, int visible, int min, int max)
	{
		super.setValues(value, visible, min, max + visible);
	}

	/** Moves the slider within the range it has (Scrollbar.setValue would widen it by setValues). */
	public void setValue(int value)
	{
		super.setValues(value, getVisibleAmount(), getMinimum(), getMaximum());
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	/** The help text, or the label when no help text is set. */
	public String getHelpText()
	{
		return helpText != null ? helpText : label;
	}

	public void setHelpText(String text)
	{
		helpText = text;
	}

	public boolean isHelpEnabled()
	{
		return helpEnabled && getHelpText() != null;
	}

	public void setHelpEnabled(boolean enabled)
	{
		helpEnabled = enabled;
	}

	public void releaseResources()
	{
		label = null;
		helpText = null;
	}
}
