package ji.res;

import java.util.Hashtable;

/**
 * Configuration entries given as key=value pairs at start, and the message language.
 */
public class ResourceConfig
{
    private static final Hashtable values = new Hashtable();

    public static void setLanguage(String language)
    {
        ResourceSettings.setLanguage(language);
    }

    public static void setValue(String key, String value)
    {
        if (key != null && value != null)
            values.put(key, value);
    }

    /** The value of key, or null. */
    public static String getValue(String key)
    {
        return key == null ? null : (String) values.get(key);
    }
}
