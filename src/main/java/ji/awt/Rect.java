package ji.awt;

import java.awt.Rectangle;
import java.awt.Shape;

/**
 * A rectangle with long coordinates: origin x, y and size width, height.
 */
public class Rect {

    public long x;
    public long y;
    public long width;
    public long height;

    public Rect() {
    }

    public Rect(long x, long y, long width, long height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    public Rect(Rectangle r) {
        this(r.x, r.y, r.width, r.height);
    }

    public boolean contains(long px, long py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /**
     * Same rule as Rectangle.intersection: with no overlap the width or height is negative.
     */
    public Rect intersection(Rect r) {
        long x1 = Math.max(x, r.x);
        long y1 = Math.max(y, r.y);
        long x2 = Math.min(x + width, r.x + r.width);
        long y2 = Math.min(y + height, r.y + r.height);
        return new Rect(x1, y1, x2 - x1, y2 - y1);
    }

    /** The smallest rectangle holding both. */
    public Rect union(Rect r) {
        long x1 = Math.min(x, r.x);
        long y1 = Math.min(y, r.y);
        long x2 = Math.max(x + width, r.x + r.width);
        long y2 = Math.max(y + height, r.y + r.height);
        return new Rect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * The part of r inside this rectangle; throws IllegalArgumentException when they do not
     * overlap.
     */
    public Rect clipTo(Rect r) {
        Rect result = intersection(r);
        if (result.width <= 0 || result.height <= 0) {
            throw new IllegalArgumentException("no overlap: " + this + " " + r);
        }
        return result;
    }

    public Rectangle toRectangle() {
        return new Rectangle((int) x, (int) y, (int) width, (int) height);
    }

    public Rectangle getArea() {
        return toRectangle();
    }

    public Shape getShape() {
        return toRectangle();
    }

    public String toString() {
        return "Rect[" + x + "," + y + "," + width + "," + height + "]";
    }
}
