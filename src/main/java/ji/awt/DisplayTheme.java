package ji.awt;

/**
 * Display origin handed to annotation painting: the point, in view pixels, where the page starts.
 * Painting starts its bounding boxes from it.
 */
public class DisplayTheme
{
    public double x = 0.0;
    public double y = 0.0;
}
