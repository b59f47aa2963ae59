/*
 * A mutable box holding one public int, set by the constructor.
 */
package app.image;

public class IntHolder {
    public int value = 0;
    public IntHolder(int val) {
        value = val;
    }
}
