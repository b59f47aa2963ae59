package ji.util;

/**
 * Arithmetic helpers for screen geometry.
 */
public class MathUtil
{
	/** value scaled by factor, rounded to whole pixels. */
	public static int scale(double value, double factor)
	{
		return (int) Math.round(value * factor);
	}
}
