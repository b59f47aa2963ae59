package ji.res;

import java.nio.charset.StandardCharsets;

/**
 * The version information of the installed program module, as the page hands it over
 * (setCachedVersionInfo), and the product titles. Without that information no module key is
 * available, and the module cache functions that need it stay off.
 */
public class ResourceKey
{
    private static byte[] versionInfo = null;

    public static void setCachedVersionInfo(byte[] data)
    {
        versionInfo = data;
    }

    /** Whether version information was handed over. */
    public static boolean isAvailable(Object owner, String tag)
    {
        return versionInfo != null && versionInfo.length > 0;
    }

    public static boolean lookupKey(Object owner, String tag)
    {
        return isAvailable(owner, tag);
    }

    /** The version information as text, or empty. */
    public static String getInfo(Object owner, String tag)
    {
        return isAvailable(owner, tag) ? new String(versionInfo, StandardCharsets.UTF_8).trim() : "";
    }

    /** Customer data comes with a licence; none is held. */
    public static boolean hasCustomerData(Object owner, String tag)
    {
        return false;
    }

    public static String getCustomerData(Object owner, String tag)
    {
        return "";
    }

    /**
     * The product name, with the company in front when product is true.
     */
    public static String getProductTitle(Object owner, String tag, boolean product)
    {
        return ProductInfo.getName(owner, product);
    }
}
