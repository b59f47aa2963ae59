package app.sec;

/**
 * The privilege state of the secure streams and connector: whether the VM is one whose browser
 * grants file and network access only through its privilege manager (Netscape's own VM), and
 * whether enabling a privilege has already failed once.
 */
public class Environment
{
	/** Set after the first refused privilege; from then on nobody asks again. */
	public static boolean privilegeFailed = false;

	/** Set where the host grants the access without asking (a trusted installation). */
	static boolean privilegeBypassed = false;

	/** Whether privileges must be asked for: only in Netscape's own VM. */
	public static boolean usesPrivilegeManager()
	{
		return System.getProperty("java.vendor", "").indexOf("Netscape") >= 0;
	}

	public static boolean isPrivilegeBypassed()
	{
		return privilegeBypassed;
	}
}
