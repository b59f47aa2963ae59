package ji.res;

/**
 * The product's name and version.
 */
public class ProductInfo
{
    /**
     * @param full with the company in front, when branding set one
     */
    public static String getName(Object context, boolean full)
    {
        String company = ResourceSettings.getCompany();
        if (full && company != null && company.length() > 0)
            return company + " " + Resources.getProductName();
        return Resources.getProductName();
    }

    /**
     * The version the build recorded in its manifest, or empty.
     */
    public static String getVersion(Object context, boolean full)
    {
        Package p = ProductInfo.class.getPackage();
        String v = p == null ? null : p.getImplementationVersion();
        return v == null ? "" : v;
    }
}
