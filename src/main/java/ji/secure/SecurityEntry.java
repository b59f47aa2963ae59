package ji.secure;

/**
 * An entry of an annotation's security: either an access entry (a principal with its access
 * mask, kind and level) or, through the three-argument constructor, a block of library data
 * for set 0 or 1.
 */
public class SecurityEntry extends SecurityXml {

    public static final String OWNER = "#OWNER";
    public static final String GROUP = "#GROUP";
    public static final String EVERYONE = "#EVERYONE";
    public static final String CREATOR = "#CREATOR";
    public static final String INHERITED = "#INHERITED";

    /** Access masks. */
    public static final int READ_ACCESS = 1;
    public static final int WRITE_ACCESS = 2;
    public static final int DELETE_ACCESS = 4;
    public static final int SECURITY_ACCESS = 8;
    public static final int OWNER_ACCESS = READ_ACCESS | WRITE_ACCESS | DELETE_ACCESS | SECURITY_ACCESS;
    public static final int GROUP_ACCESS = READ_ACCESS | WRITE_ACCESS;
    public static final int EVERYONE_ACCESS = READ_ACCESS;
    public static final int INHERITED_ACCESS = READ_ACCESS;

    public String name;
    public String displayName;
    public int access;
    /** 0 owner, 1 group, 2 everyone, 99 creator; -1 for a data entry. */
    public int type = -1;
    public int level;

    public SecurityEntry(String name, int access, int type, int level) {
        super(name, -1, 0);
        this.name = name;
        this.displayName = name;
        this.access = access;
        this.type = type;
        this.level = level;
    }

    public SecurityEntry(String data, int set, int state) {
        super(data, set, state);
    }

    public boolean hasAccess(int mask) {
        return (access & mask) == mask;
    }
}
