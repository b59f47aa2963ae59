package ji.document;

import java.util.Enumeration;
import java.util.Hashtable;

import ji.util.AppUtil;

/**
 * The options of one viewer instance: the applet parameters the viewer keeps for itself (given
 * by name with setOptions) and flags and options read and written by number. A number not set
 * with setFlag or setOption falls back to the parameter that stands under it.
 */
public class MenuFactory
{
    /** Parameters the viewer keeps (the applet stores only these). */
    private static final String[] SUPPORTED = {
        "defaultThumbsDisplayMode", "thumbDblClickSelect", "thumbDblClick", "findResultColor",
        "findResultHighlightColor", "findResultHighlightWidth", "findResultHistoryListSize",
        "pdfDllRenderMode", "userLogoutRedirectMatch", "multipleSaveFormats",
        "displaySearchBoxThumbnailView", "allowSaveBurnableAnnotations", "burnAllAnnotations",
        "allowTextFilterDisplayAnyFile", "textfilterMimetypes", "textfilterLocalFileExtensions",
        "ignoreTextFilterMimetypes", "saveAnnotationsIgnoreFileDisplayErrors", "textFilterWrapping",
        "textFilterPageBreaks", "textFilterPageHeight", "textFilterPageWidth",
        "annotationSaveNoteId", "saveTIFFLZWMemoryImprovement", "filenetCOLDUsePageBackgroundImage",
        "filenetCSAdminPermissionsOnChange", "annotationTextClip", "keepActiveAnnotOnResize",
        "convertToTIFFOnSave", "burnPDFToPDF", "filenetAnnotBoundsCheck", "annotBoundsCheck",
        "filenetAnnotBoundsCheckAllPages", "annotBoundsCheckAllPages", "annotationStream",
        "annotationGZip", "annotationGZipGet", "annotationGZipLocal", "thumbsTextModeAllowed",
        "pdfDibMemoryBuffer", "nwJSsetRedactionIsSemiTransparent", "allowSaveAttachments",
        "allowExternalImages", "htmlDecoderMax", "blockOfficeModule", "pdf7RenderFix1",
        "pdf7RenderFix2", "newAnnotationStampMethod", "cookieHandler", "separateThumbsNetCache",
        "disableIORedirectPDF", "tiffConsolidateStripsG31D", "showEMLAttachments",
        "attachmentTarget", "attachmentBaseURL", "attachmentID", "attachmentBaseURLPage",
        "bulkJSQueue", "preventStartAnnotationRender" };

    /** Flag numbers and the parameters behind them (numbers not listed are set by number only). */
    private static final int[] FLAG_NUMBERS = { 11, 22, 30, 12, 13, 17 };
    private static final String[] FLAG_NAMES = {
        "saveAnnotationsIgnoreFileDisplayErrors", "thumbsTextModeAllowed", "allowSaveAttachments",
        "annotationGZipGet", "annotationGZipLocal", "annotationGZip" };

    /** Option numbers and the parameters behind them. */
    private static final int[] OPTION_NUMBERS = { 3 };
    private static final String[] OPTION_NAMES = { "pdfDllRenderMode" };

    /** Number option numbers and the parameters behind them. */
    private static final int[] INT_NUMBERS = { 2, 5 };
    private static final String[] INT_NAMES = { "pdfDibMemoryBuffer", "findResultHistoryListSize" };

    /** The rotation display option (with option 6 it keeps the requested rotation mode aside). */
    public static final int menuFlag = 7;

    private String name;
    private Hashtable parameters = new Hashtable();
    private Hashtable flags = new Hashtable();
    private Hashtable options = new Hashtable();

    public MenuFactory(String name)
    {
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    public static boolean isSupported(String name)
    {
        for (int i = 0; i < SUPPORTED.length; i++)
            if (SUPPORTED[i].equalsIgnoreCase(name))
                return true;
        return false;
    }

    private static String nameOf(int index, int[] numbers, String[] names)
    {
        for (int i = 0; i < numbers.length; i++)
            if (numbers[i] == index)
                return names[i];
        return null;
    }

    private Object parameter(String key)
    {
        return key == null ? null : parameters.get(key.toLowerCase());
    }

    /** Keeps the given parameters (String or String[] values by name). */
    public synchronized void setOptions(Hashtable table)
    {
        if (table == null)
            return;
        for (Enumeration e = table.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            Object value = table.get(key);
            if (key != null && value != null)
                parameters.put(key.toString().toLowerCase(), value);
        }
    }

    public synchronized void setFlag(int index, boolean value)
    {
        flags.put(Integer.valueOf(index), Boolean.valueOf(value));
    }

    public synchronized boolean getFlag(int index)
    {
        Object set = flags.get(Integer.valueOf(index));
        if (set != null)
            return ((Boolean) set).booleanValue();
        Object value = parameter(nameOf(index, FLAG_NUMBERS, FLAG_NAMES));
        return value instanceof String && AppUtil.parseBoolean((String) value, false);
    }

    public synchronized void setOption(int index, String value)
    {
        if (value == null)
            options.remove(Integer.valueOf(index));
        else
            options.put(Integer.valueOf(index), value);
    }

    private Object optionValue(int index, int[] numbers, String[] names)
    {
        Object set = options.get(Integer.valueOf(index));
        return set != null ? set : parameter(nameOf(index, numbers, names));
    }

    /** The option's text; "" when it is not set. */
    public synchronized String getOption(int index)
    {
        Object value = optionValue(index, OPTION_NUMBERS, OPTION_NAMES);
        if (value instanceof String[])
            return ((String[]) value).length > 0 ? ((String[]) value)[0] : "";
        return value == null ? "" : value.toString();
    }

    /** The option's values; null when it is not set. */
    public synchronized String[] getOptions(int index)
    {
        Object value = optionValue(index, OPTION_NUMBERS, OPTION_NAMES);
        if (value instanceof String[])
            return (String[]) value;
        return value == null ? null : new String[] { value.toString() };
    }

    /** The option as a number; 0 when it is not set or not a number. */
    public synchronized int getIntOption(int index)
    {
        Object value = optionValue(index, INT_NUMBERS, INT_NAMES);
        return value instanceof String ? AppUtil.parseInt(((String) value).trim(), 0) : 0;
    }

    /** The kept parameters as name=value lines. */
    public synchronized StringBuffer getOptionBuffer()
    {
        StringBuffer buffer = new StringBuffer();
        for (Enumeration e = parameters.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            Object value = parameters.get(key);
            buffer.append(key).append('=');
            if (value instanceof String[])
            {
                String[] values = (String[]) value;
                for (int i = 0; i < values.length; i++)
                    buffer.append(i > 0 ? "," : "").append(values[i]);
            }
            else
                buffer.append(value);
            buffer.append('\n');
        }
        return buffer;
    }

    /** Takes over the other instance's parameters, flags and options (a new window's panel). */
    public synchronized void copyFrom(MenuFactory other)
    {
        if (other == null || other == this)
            return;
        synchronized (other)
        {
            parameters.putAll(other.parameters);
            flags.putAll(other.flags);
            options.putAll(other.options);
        }
    }

    public synchronized void dispose()
    {
        parameters.clear();
        flags.clear();
        options.clear();
    }
}
