package app.sec;

import java.net.URLConnection;

import netscape.security.PrivilegeManager;

/**
 * Connects URL connections with the Netcaster privilege enabled where needed.
 */
public class PrivilegedConnector
{
	/**
	 * This is recomputed on every connect, so it always reflects Environment at the latest call.
	 */
	static boolean privileged = false;

	// See if privileges need to be enabled.
	private final static void refreshPrivilege()
	{
		privileged = Environment.usesPrivilegeManager() && !Environment.isPrivilegeBypassed();
	}


	// Does nothing with the operation name
	public static void checkArgument(String writeOp)
	{
	}

	public final static void connectPrivileged(URLConnection conn, String writeOp)
		throws Exception
	{
		checkArgument(writeOp);
		refreshPrivilege();
		try
		{
			if (privileged && !app.sec.Environment.privilegeFailed)
				PrivilegeManager.enablePrivilege("Netcaster");
		}
		catch (Exception e)
		{
			app.sec.Environment.privilegeFailed = true;
		}
		// Connects even when enabling the privilege failed or was skipped.
		conn.connect();
	}
}
