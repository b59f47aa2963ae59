/*
 * Stand-in for netscape.security.PrivilegeManager, the privilege API of Netscape's own Java VM.
 * No JDK has it. Signed code inside that browser asked it to enable a named privilege before
 * touching files or the network; elsewhere the class did not exist or refused. This stand-in is
 * for VMs without that browser: it grants nothing and refuses every request, as the API
 * does where the privilege is not granted. The viewer calls it only when it runs in
 * Netscape's VM (app.sec.Environment.usesPrivilegeManager()).
 */
package netscape.security;

public class PrivilegeManager
{
	/**
	 * Asks for the named privilege for the calling method.
	 *
	 * @throws SecurityException always: no privilege can be granted here
	 */
	public static void enablePrivilege(String target)
	{
		throw new SecurityException("Privilege " + target + " not available in this VM");
	}

	/** Gives up a privilege enabled before; none can have been. */
	public static void revertPrivilege(String target)
	{
	}
}
