package ji.awt;

/**
 * A point of an annotation path in page coordinates.
 */
public class PathPoint {

    public long x;
    public long y;

    public PathPoint(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public String toString() {
        return "PathPoint[" + x + "," + y + "]";
    }
}
