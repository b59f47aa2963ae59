package ji.res;

/**
 * The support contact as text lines: the company, its web address and the support contact, as
 * branding set them; empty when none is set.
 */
public class SupportText
{
    /**
     * @param full not used: the text is always all the lines
     */
    public static String getText(String tag, boolean full)
    {
        StringBuffer sb = new StringBuffer();
        append(sb, LicenseInfo.getSupportName());
        append(sb, LicenseInfo.getSupportLine1());
        append(sb, LicenseInfo.getSupportLine2());
        return sb.toString();
    }

    private static void append(StringBuffer sb, String line)
    {
        if (line == null || line.length() == 0)
            return;
        if (sb.length() > 0)
            sb.append('\n');
        sb.append(line);
    }
}
