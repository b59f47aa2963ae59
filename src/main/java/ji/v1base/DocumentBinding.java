package ji.v1base;

import java.awt.Button;

/**
 * A push button of the viewer's dialogs. The tag names the viewer instance
 * it belongs to.
 */
public class DocumentBinding extends Button
{
    public DocumentBinding(String tag, String label)
    {
        super(label);
    }
}
