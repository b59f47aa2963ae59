package app.sec;

import java.awt.Frame;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.util.Properties;

import netscape.security.PrivilegeManager;

/**
 * Access that needs the host's permission: print jobs, and giving privileges back when the
 * applet's threads end.
 */
public class Permissions
{
	/** Opens the platform print dialog and returns its job (null when cancelled). */
	public static PrintJob getPrintJob(Frame frame, String title, Properties props, String tag)
	{
		if (Environment.usesPrivilegeManager() && !Environment.privilegeFailed)
		{
			try
			{
				PrivilegeManager.enablePrivilege("UniversalPrintJobAccess");
			}
			catch (Exception e)
			{
				Environment.privilegeFailed = true;
			}
		}
		return Toolkit.getDefaultToolkit().getPrintJob(frame, title, props);
	}

	/** Gives back the privileges enabled for owner's thread. */
	public static void revoke(Object owner, String tag)
	{
		if (Environment.usesPrivilegeManager())
			PrivilegeManager.revertPrivilege("Netcaster");
	}
}
