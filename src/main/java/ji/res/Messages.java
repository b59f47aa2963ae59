package ji.res;

/**
 * Numbered message lookup; see {@link Resources#getString(int, String)}.
 */
public class Messages
{
    public static String get(int id, String tag)
    {
        return Resources.getString(id, tag);
    }
}
