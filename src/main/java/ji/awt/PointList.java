package ji.awt;

import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * A polygon whose points are also read as PathPoints. get and getPoint return a copy of the
 * point; changes go through the coordinate arrays or the add methods.
 */
public class PointList extends Polygon {

    public PointList() {
    }

    public PointList(int[] xs, int[] ys, int n) {
        super(xs, ys, n);
    }

    public PointList(PointList p) {
        super(p.xpoints, p.ypoints, p.npoints);
    }

    /** The corners of a rectangle: top left, top right, bottom right, bottom left. */
    public PointList(Rectangle r) {
        addPoint(r.x, r.y);
        addPoint(r.x + r.width, r.y);
        addPoint(r.x + r.width, r.y + r.height);
        addPoint(r.x, r.y + r.height);
    }

    public void add(PathPoint p) {
        addPoint((int) p.x, (int) p.y);
    }

    public void append(PathPoint p) {
        add(p);
    }

    /**
     * Appends every point of another list.
     */
    public void addAll(Polygon p) {
        if (p != null) {
            for (int i = 0; i < p.npoints; i++) {
                addPoint(p.xpoints[i], p.ypoints[i]);
            }
        }
    }

    public void add(Polygon p) {
        addAll(p);
    }

    /** Adds the top left and bottom right corners of an area (a damaged region). */
    public void addRegion(Rect r) {
        addPoint((int) r.x, (int) r.y);
        addPoint((int) (r.x + r.width), (int) (r.y + r.height));
    }

    public PathPoint get(int i) {
        return new PathPoint(xpoints[i], ypoints[i]);
    }

    public PathPoint getPoint(int i) {
        return get(i);
    }

    public int size() {
        return npoints;
    }

    public int pointCount() {
        return npoints;
    }

    public int getPointCount() {
        return npoints;
    }

    public int getCount() {
        return npoints;
    }

    /**
     * The x coordinates, trimmed to the point count.
     */
    public int[] getXPoints() {
        int[] xs = new int[npoints];
        System.arraycopy(xpoints, 0, xs, 0, npoints);
        return xs;
    }

    public int[] getYPoints() {
        int[] ys = new int[npoints];
        System.arraycopy(ypoints, 0, ys, 0, npoints);
        return ys;
    }

    public int[] getXs() {
        return getXPoints();
    }

    public int[] getYs() {
        return getYPoints();
    }

    public int[] xs() {
        return getXPoints();
    }

    public int[] ys() {
        return getYPoints();
    }

    public int[] xCoords() {
        return getXPoints();
    }

    public int[] yCoords() {
        return getYPoints();
    }

    public PointList copy() {
        return new PointList(this);
    }
}
