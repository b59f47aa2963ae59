package ji.secure;

/**
 * Security data kept with an annotation: set 0 holds the server library's XML, set 1 the
 * custom library's data. An entry replaced by a newer one stays, marked old.
 */
public class SecurityXml {

    public String value;
    public int set;
    /** 0 current, 1 old. */
    public int state;

    public SecurityXml(String value, int set, int state) {
        this.value = value;
        this.set = set;
        this.state = state;
    }

    /** True for library data, false for an access entry (set -1). */
    public boolean isDataEntry() {
        return set >= 0;
    }

    public boolean isOld() {
        return state == 1;
    }
}
