package ji.secure;

/**
 * Helpers for annotation security levels.
 */
public class SecurityUtil
{
	/**
	 * The pending security step for a requested one: steps 0 to 2 are kept, anything else
	 * becomes 1, the step a viewer starts with.
	 */
	public static int toStep(int step)
	{
		return step >= 0 && step <= 2 ? step : 1;
	}
}
