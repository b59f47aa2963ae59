package ji.v1base;

import java.awt.TextField;

/**
 * A one-line text field of the viewer's dialogs. The tag names the viewer instance
 * it belongs to.
 */
public class InputField extends TextField
{
    public InputField(String tag)
    {
        super();
    }

    public InputField(String tag, String text)
    {
        super(text);
    }

    public InputField(String tag, int columns)
    {
        super(columns);
    }

    public InputField(String tag, String text, int columns)
    {
        super(text, columns);
    }
}
