package ji.v1base;

import java.awt.Dimension;
import java.awt.TextArea;

/**
 * A multi-line text box that wraps its lines and scrolls vertically.
 */
public class TextAreaField extends TextArea
{
    private final int height;

    /**
     * @param height preferred height in pixels, or 0 for the height of the rows
     */
    public TextAreaField(String text, int rows, int columns, int height)
    {
        super(text, rows, columns, TextArea.SCROLLBARS_VERTICAL_ONLY);
        this.height = height;
    }

    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        if (height > 0)
            d.height = height;
        return d;
    }
}
