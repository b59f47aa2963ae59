package ji.res;

import ji.util.AppUtil;

/**
 * The product's names and its numbered messages. The titles of windows, dialogs and menus are the
 * product name; the numbered messages are the one table AppUtil.getString reads.
 */
public class Resources
{
    /** The product name until branding sets one. */
    public static final String DEFAULT_PRODUCT = "Viewer";

    private static String path = "";
    private static ResourceLoader current = null;

    /**
     * The branded product name, or {@link #DEFAULT_PRODUCT}.
     */
    public static String getProductName()
    {
        String p = ResourceSettings.getProduct();
        return p != null && p.length() > 0 ? p : DEFAULT_PRODUCT;
    }

    public static String getAppTitle()    { return getProductName(); }
    public static String getTitle()       { return getProductName(); }
    public static String getDefault()     { return getProductName(); }
    public static String getOwner()       { return getProductName(); }
    public static String getSource()      { return getProductName(); }
    public static String getMenuTitle()   { return getProductName(); }
    public static String getPopupTitle()  { return getProductName(); }

    /** The prefix of resource names, empty when none is set. */
    public static String getPath()
    {
        return path;
    }

    public static void setPath(String value)
    {
        path = value == null ? "" : value;
    }

    /**
     * Numbered message id; what AppUtil.getString answers.
     */
    public static String getString(int id, String tag)
    {
        return AppUtil.getString(id, tag);
    }

    /**
     * The support contact lines; see {@link SupportText#getText(String, boolean)}.
     */
    public static String getText(String tag, boolean full)
    {
        return SupportText.getText(tag, full);
    }

    /**
     * Whether the resources of an instance ask for text to be measured and drawn a line at a
     * time; no resource setting asks for it.
     */
    public static boolean prefersRuns(String tag)
    {
        return false;
    }

    /**
     * Loads the named message resource (a URL, a file or a class path name) as the current
     * resources; see {@link ResourceLoader}.
     */
    public static void load(String resourceName)
    {
        ResourceLoader table = new ResourceLoader(null, resourceName);
        table.load(resourceName, ResourceLoader.load(resourceName, null, 3, null, null, null, null), null);
        current = table;
    }

    /** The resources loaded last, or null. */
    public static ResourceLoader getCurrent()
    {
        return current;
    }
}
