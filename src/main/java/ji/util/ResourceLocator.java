package ji.util;

import java.applet.Applet;
import java.net.URL;

/**
 * Where a parameter file's resources are looked up: the applet that reads it and its code base.
 */
public class ResourceLocator
{
	public static Applet applet = null;
	private static URL codeBase = null;

	public static void setCodeBase(URL url)
	{
		codeBase = url;
	}

	public static URL getCodeBase()
	{
		return codeBase;
	}
}
