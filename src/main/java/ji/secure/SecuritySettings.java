package ji.secure;

/**
 * Security settings of the viewer host.
 */
public class SecuritySettings {

    /** The signature provider in use; "(NONE)" when the host has none. */
    public static String provider = "(NONE)";
}
