package ji.res;

/**
 * Text looked up by key: a configured entry (ResourceConfig) replaces the key, else the key is the
 * text.
 */
public class ResourceStrings
{
    public static String get(String key)
    {
        String value = ResourceConfig.getValue(key);
        return value != null ? value : key;
    }

    public static String getAppTitle()
    {
        return Resources.getAppTitle();
    }
}
