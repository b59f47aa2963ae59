package ji.util;

/**
 * Small string tests used outside the viewer proper.
 */
public class StringUtil
{
	/** Whether s holds anything but white space. */
	public static boolean hasValue(String s)
	{
		return s != null && s.trim().length() > 0;
	}
}
