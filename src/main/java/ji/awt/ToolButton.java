/*
 * Sizes a canvas to the width and height given at construction and reports that size to layout
 * managers.
 */
package ji.awt;

import java.awt.Canvas;
import java.awt.Dimension;

/**
 * A toolbar cell of a fixed size.
 */
public class ToolButton extends Canvas
{
    private final int cellWidth;
    private final int cellHeight;

    public ToolButton(int width, int height)
    {
        cellWidth = width;
        cellHeight = height;
        setSize(width, height);
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(cellWidth, cellHeight);
    }

    public Dimension getMinimumSize()
    {
        // Minimum equals preferred, for layouts that respect minimum sizes.
        return getPreferredSize();
    }
}
