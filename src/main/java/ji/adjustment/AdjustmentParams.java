package ji.adjustment;

import java.awt.Point;

/**
 * How the two layers of an overlaid page are lined up: the foreground ("geometry") and the
 * background ("color") layer each have a rotation in degrees, an offset in pixels and a resampling
 * mode, plus a flag telling the image adjuster that the layer must be transformed again.
 */
public class AdjustmentParams
{
	/** Rotation origin used when none is configured. Callers may move it; reset() puts it back. */
	public static final Point	defaultOrigin	= new Point(0, 0);
	/** The same point as defaultOrigin under its older name. */
	public static final Point	x				= defaultOrigin;

	private double	rotation			= 0.0;
	private int		offsetX				= 0;
	private int		offsetY				= 0;
	private int		resampling			= 0;
	private boolean	geometryChanged		= false;
	private double	colorRotation		= 0.0;
	private int		colorOffsetX		= 0;
	private int		colorOffsetY		= 0;
	private int		colorResampling		= 0;
	private boolean	colorChanged		= false;

	/** Puts the shared default origin back to 0,0. */
	public static void reset()
	{
		defaultOrigin.setLocation(0, 0);
	}

	public double getRotation() { return rotation; }
	public int getOffsetX() { return offsetX; }
	public int getOffsetY() { return offsetY; }
	public int getResampling() { return resampling; }
	public boolean isGeometryChanged() { return geometryChanged; }
	public void setGeometryChanged(boolean changed) { geometryChanged = changed; }

	public double getColorRotation() { return colorRotation; }
	public int getColorOffsetX() { return colorOffsetX; }
	public int getColorOffsetY() { return colorOffsetY; }
	public int getColorResampling() { return colorResampling; }
	public boolean isColorChanged() { return colorChanged; }
	public void setColorChanged(boolean changed) { colorChanged = changed; }

	/**
	 * Sets one layer's rotation and offset, and marks that layer changed when a value differs.
	 */
	public synchronized void setLayer(boolean background, double rotation, int offsetX, int offsetY)
	{
		if (background)
		{
			if (rotation != colorRotation || offsetX != colorOffsetX || offsetY != colorOffsetY)
				colorChanged = true;
			colorRotation = rotation;
			colorOffsetX = offsetX;
			colorOffsetY = offsetY;
		}
		else
		{
			if (rotation != this.rotation || offsetX != this.offsetX || offsetY != this.offsetY)
				geometryChanged = true;
			this.rotation = rotation;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}

	public void setResampling(boolean background, int mode)
	{
		if (background)
			colorResampling = mode;
		else
			resampling = mode;
	}

	public double getRotation(boolean background) { return background ? colorRotation : rotation; }
	public int getOffsetX(boolean background) { return background ? colorOffsetX : offsetX; }
	public int getOffsetY(boolean background) { return background ? colorOffsetY : offsetY; }

	public String toString()
	{
		return "fg(" + rotation + "," + offsetX + "," + offsetY + ") bg(" + colorRotation + "," + colorOffsetX + "," + colorOffsetY + ")";
	}
}
