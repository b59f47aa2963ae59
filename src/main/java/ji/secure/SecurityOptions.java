/*
 * Holds six boolean flags in a fixed array, each false until set. setOptionA to setOptionF write
 * indices 0 to 5, and getOption reads any of them by index; an index outside 0 to 5 throws
 * ArrayIndexOutOfBoundsException.
 */
package ji.secure;

/**
 * The six initial security options of an annotation ("init" flags of annotationDefaults).
 */
public class SecurityOptions {

    protected boolean[] options = new boolean[6];

    public void setOptionA(boolean b) {
        options[0] = b;
    }

    public void setOptionB(boolean b) {
        options[1] = b;
    }

    public void setOptionC(boolean b) {
        options[2] = b;
    }

    public void setOptionD(boolean b) {
        options[3] = b;
    }

    public void setOptionE(boolean b) {
        options[4] = b;
    }

    public void setOptionF(boolean b) {
        options[5] = b;
    }

    public boolean getOption(int index) {
        return options[index];
    }
}
