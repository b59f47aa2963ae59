package ji.awt;

/**
 * A width and height; callers swap the two in place for rotated text.
 */
public class Extent {

    public long width;
    public long height;

    public Extent(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
