package ji.res;

/**
 * Who to ask for help: the support contact lines; see {@link SupportText}.
 */
public class ResourceInfo
{
    public static String describe(String tag, boolean full)
    {
        return SupportText.getText(tag, full);
    }
}
