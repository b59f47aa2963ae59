package ji.util;

/**
 * Defaults the page-script interface reports before a document is ready, and whether scripts
 * may change the viewer's controls.
 */
public class Settings
{
	/** Bits per pixel for rendered PDF pages. */
	public static int defaultPdfPixelDepth = 24;
	/** Resolution (dpi) for rendered PDF pages. */
	public static int defaultPdfResolution = 200;
	public static boolean defaultAutoLimitPdfResolution = false;
	/** Memory (MB) the automatic resolution limit aims to stay under; 0 for none. */
	public static int defaultAutoLimitPdfMemoryValue = 0;

	/** Scripts may change the viewer's buttons only when the code runs with full rights. */
	public static boolean hasPrivileges()
	{
		return Rights.isGranted();
	}
}
