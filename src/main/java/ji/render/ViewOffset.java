package ji.render;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;

/**
 * The pen an annotation layer draws with: the target Graphics, the view origin the shapes are
 * shifted by (the scroll position of the page view), the line size, the current colour and the
 * highlight state. Each draw call returns true when something was drawn.
 */
public class ViewOffset
{
    private Graphics graphics;
    private int x;
    private int y;
    private int size;
    private Color color = Color.black;
    private boolean highlight = false;

    public ViewOffset(Graphics g, int x, int y, int size)
    {
        this.graphics = g;
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    /** The line size shapes are drawn with; 1 is a hairline. */
    public final int getSize()
    {
        return size;
    }

    public final void setGraphics(Graphics g)
    {
        graphics = g;
    }

    public final void setColor(Color c)
    {
        if (c != null)
            color = c;
    }

    /** Highlighted drawing is done in XOR mode against white, so drawing twice restores the view. */
    public final void setHighlight(boolean b)
    {
        highlight = b;
    }

    private Graphics target(Component c)
    {
        Graphics g = graphics;
        if (g == null && c != null)
            g = c.getGraphics();
        if (g == null)
            return null;
        g.setColor(color);
        if (highlight)
            g.setXORMode(Color.white);
        else
            g.setPaintMode();
        return g;
    }

    private static int[][] split(Point[] points)
    {
        int n = points == null ? 0 : points.length;
        int[][] r = new int[2][n];
        for (int i = 0; i < n; i++)
        {
            r[0][i] = points[i].x;
            r[1][i] = points[i].y;
        }
        return r;
    }

    /** An open polyline through the first count points. */
    public final boolean drawPoints(int[] xPoints, int[] yPoints, int count, Component c, boolean autoScale)
    {
        Graphics g = count <= 0 ? null : target(c);
        if (g == null)
            return false;
        if (count == 1)
            g.fillRect(xPoints[0], yPoints[0], 1, 1);
        else
            g.drawPolyline(xPoints, yPoints, count);
        if (g != graphics)
            g.dispose();
        return true;
    }

    /** A filled closed path. */
    public final boolean drawPath(Point[] points, Component c, boolean autoScale)
    {
        return drawPathFlagged(points, true, c, autoScale);
    }

    /** A closed path, filled when fill is true and outlined otherwise. */
    public final boolean drawPathFlagged(Point[] points, boolean fill, Component c, boolean autoScale)
    {
        Graphics g = points == null || points.length == 0 ? null : target(c);
        if (g == null)
            return false;
        int[][] p = split(points);
        if (fill)
            g.fillPolygon(p[0], p[1], points.length);
        else
            g.drawPolygon(p[0], p[1], points.length);
        if (g != graphics)
            g.dispose();
        return true;
    }

    public final boolean drawPathOutline(Point[] points, Component c, boolean autoScale)
    {
        return drawPathFlagged(points, false, c, autoScale);
    }

    /** A filled rectangle. */
    public final boolean drawRect(int x, int y, int w, int h, Component c, boolean autoScale)
    {
        Graphics g = target(c);
        if (g == null)
            return false;
        g.fillRect(x, y, Math.max(w, 1), Math.max(h, 1));
        if (g != graphics)
            g.dispose();
        return true;
    }

    public final boolean drawRectOutline(int x, int y, int w, int h, Component c, boolean autoScale)
    {
        Graphics g = target(c);
        if (g == null)
            return false;
        g.drawRect(x, y, w, h);
        if (g != graphics)
            g.dispose();
        return true;
    }

    /** A filled rectangle limited to the target component's area. */
    public final boolean drawRectClipped(int x, int y, int w, int h, Component c, boolean autoScale)
    {
        if (c != null)
        {
            int x2 = Math.min(x + w, c.getSize().width);
            int y2 = Math.min(y + h, c.getSize().height);
            x = Math.max(x, 0);
            y = Math.max(y, 0);
            w = x2 - x;
            h = y2 - y;
            if (w <= 0 || h <= 0)
                return false;
        }
        return drawRect(x, y, w, h, c, autoScale);
    }
}
