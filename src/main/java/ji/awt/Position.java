package ji.awt;

/**
 * A mutable position (centre or start of a shape being dragged).
 */
public class Position {

    public int x;
    public int y;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
