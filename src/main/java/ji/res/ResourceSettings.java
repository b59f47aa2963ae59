package ji.res;

import java.util.Locale;

/**
 * Branding and language: the company, product, web address and support contact the applet's
 * branding sets, and the language of the messages.
 */
public class ResourceSettings
{
    private static String company = null;
    private static String product = null;
    private static String url = null;
    private static String support = null;
    private static String language = null;
    private static boolean translations = false;

    public static void setCompany(String value)  { company = value; }
    public static void setProduct(String value)  { product = value; }
    public static void setUrl(String value)      { url = value; }
    public static void setSupport(String value)  { support = value; }

    public static String getCompany()  { return company; }
    public static String getProduct()  { return product; }
    public static String getUrl()      { return url; }
    public static String getSupport()  { return support; }

    public static void useTranslations(boolean on)  { translations = on; }
    public static boolean usesTranslations()        { return translations; }

    public static void setLanguage(String value)  { language = value; }

    /**
     * The language set, else the default locale's.
     */
    public static String getLanguage(String tag)
    {
        return language != null && language.length() > 0 ? language : Locale.getDefault().getLanguage();
    }
}
