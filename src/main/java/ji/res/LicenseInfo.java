package ji.res;

/**
 * The licence the viewer runs under. No licence is delivered with this build and none can be
 * installed, so there is no key and no licence type; the support contact is the one branding set.
 */
public class LicenseInfo
{
    /**
     * The licence key, empty: no licence is held.
     * @param firstLine only the first line of the key
     */
    public static String getKey(String tag, boolean firstLine)
    {
        return "";
    }

    /**
     * The licence type, empty: no licence is held.
     */
    public static String getType(String tag, boolean full)
    {
        return "";
    }

    /** Whether a support contact is known. */
    public static boolean hasSupportContact()
    {
        String company = ResourceSettings.getCompany();
        return company != null && company.length() > 0;
    }

    /** The company giving support, or null. */
    public static String getSupportName()
    {
        return ResourceSettings.getCompany();
    }

    /** Its web address, or null. */
    public static String getSupportLine1()
    {
        return ResourceSettings.getUrl();
    }

    /** Its support contact, or null. */
    public static String getSupportLine2()
    {
        return ResourceSettings.getSupport();
    }
}
