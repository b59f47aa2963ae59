package ji.util;

/**
 * Product names for the alternative branding, by branding code.
 */
public class ProductNames
{
	/** The name used when the code names no other product. */
	static final String DEFAULT_NAME = "Imaging Client";

	private static final String[] NAMES = { DEFAULT_NAME };

	public static String nameFor(int code)
	{
		if (code >= 0 && code < NAMES.length)
			return NAMES[code];
		return DEFAULT_NAME;
	}
}
