package ji.util;

import java.security.AllPermission;

/**
 * Whether the code runs with full rights (a signed applet whose certificate was accepted, or an
 * application with no security manager).
 */
public class Rights
{
	public static boolean isGranted()
	{
		@SuppressWarnings("removal")
		SecurityManager sm = System.getSecurityManager();
		if (sm == null)
			return true;
		try
		{
			sm.checkPermission(new AllPermission());
			return true;
		}
		catch (SecurityException e)
		{
			return false;
		}
	}
}
