package ji.util;

/**
 * Filled by a resource load with what was requested and what came back.
 */
public class LoadInfo
{
	/** The URL or path the data was requested from. */
	public String requestUrl = null;
	/** Bytes received, or -1 when nothing was read. */
	public int length = -1;
}
