package ji.util;

/**
 * Short reader of the numbered switches; the same store as {@link FeatureFlags}.
 */
public class Flags
{
	public static boolean isSet(int n)
	{
		return FeatureFlags.isEnabled(n);
	}
}
