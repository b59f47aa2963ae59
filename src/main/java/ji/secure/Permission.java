package ji.secure;

/**
 * One access grant of an annotation: who (a user or group list, or a client permission name),
 * whether that is a group, and which right it grants.
 */
public class Permission {

    /** Right codes. */
    public static final int READ = 0;
    public static final int WRITE = 1;
    public static final int APPEND = 2;
    public static final int CLIENT = 99;

    /** Server defaults, read from the annotation data's document section. */
    public static String defaultRead = "";
    public static int defaultReadType = 0;
    public static String defaultWrite = "";
    public static int defaultWriteType = 0;
    public static String defaultAppend = "";
    public static int defaultAppendType = 0;
    public static String defaultClientPermission = "";
    public static boolean defaultEditSecurity = true;
    public static boolean defaultDelete = true;

    /** The user or group list, or the client permission name. */
    public String value;
    /** 1 for a group, 0 for a user (2 marks a client permission entry). */
    public int type;
    /** READ, WRITE, APPEND or CLIENT. */
    public int right;
    public int level;

    public Permission(String value, int type, int right, int level) {
        this.value = value;
        this.type = type;
        this.right = right;
        this.level = level;
    }

    public Permission(String value, int type, int right) {
        this(value, type, right, 0);
    }

    public boolean isGroup() {
        return type == 1;
    }

    public String toString() {
        return "Permission[" + value + "," + type + "," + right + "," + level + "]";
    }
}
