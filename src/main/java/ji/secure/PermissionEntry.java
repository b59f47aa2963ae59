package ji.secure;

/**
 * A named permission of a server security list (id, name, group flag and level text).
 */
public class PermissionEntry extends Permission {

    public String name;
    public String id;
    public String levelName;

    public PermissionEntry(String name, String id, int type, String level, int right) {
        super(id, type, right, 0);
        this.name = name;
        this.id = id;
        this.levelName = level;
        try {
            this.level = Integer.parseInt(level.trim());
        } catch (Exception e) {
            this.level = 0;
        }
    }
}
