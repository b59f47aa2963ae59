package ji.secure;

import java.util.Vector;

import ji.util.AppUtil;

/**
 * The permissions of one annotation.
 * <p>
 * The flags (read, modify, delete, print, execute, modify security) say what users other than
 * the owner may do; the owner and a super user may always do everything the passwords allow. A
 * password set for modify, security or text must have been entered (AppUtil remembers it) before that
 * action is allowed. When the server sends a client permission (the current user's effective
 * right: none, read, append, write or admin), it limits the flags further.
 */
public class PermissionSet extends AccessRights {

    private boolean read = true;
    private boolean print = true;
    private boolean execute = true;
    private int view = -1;
    private String owner = null;
    private String modifyPassword = null;
    private String securityPassword = null;
    private String textPassword = null;
    private String clientPermission = null;
    private Vector permissions = new Vector();
    private boolean updating = false;
    private boolean changed = false;

    public PermissionSet copy() {
        PermissionSet p = new PermissionSet();
        p.set(modify, modifySecurity, delete);
        p.read = read;
        p.print = print;
        p.execute = execute;
        p.view = view;
        p.owner = owner;
        p.modifyPassword = modifyPassword;
        p.securityPassword = securityPassword;
        p.textPassword = textPassword;
        p.clientPermission = clientPermission;
        p.permissions = (Vector) permissions.clone();
        return p;
    }

    public void set(boolean edit, boolean editSecurity, boolean canDelete) {
        super.set(edit, editSecurity, canDelete);
        changed();
    }

    /** While updating, changes do not mark the set changed (used while loading). */
    public void setUpdating(boolean b) {
        updating = b;
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean b) {
        changed = b;
    }

    private void changed() {
        if (!updating) {
            changed = true;
        }
    }

    public void setRead(boolean b) {
        read = b;
        changed();
    }

    public boolean getRead() {
        return read;
    }

    public void setModify(boolean b) {
        modify = b;
        changed();
    }

    public boolean getModify() {
        return modify;
    }

    public void setDelete(boolean b) {
        delete = b;
        changed();
    }

    public boolean getDelete() {
        return delete;
    }

    public void setPrint(boolean b) {
        print = b;
        changed();
    }

    public boolean getPrint() {
        return print;
    }

    public void setExecute(boolean b) {
        execute = b;
        changed();
    }

    public boolean getExecute() {
        return execute;
    }

    public void setModifySecurity(boolean b) {
        modifySecurity = b;
        changed();
    }

    public boolean getModifySecurity() {
        return modifySecurity;
    }

    public void setView(int v) {
        view = v;
        changed();
    }

    /** The view level, or -1 when none was given. */
    public int getView() {
        return view;
    }

    public void setOwner(String s) {
        owner = s;
        changed();
    }

    public String getOwner() {
        return owner;
    }

    public void setModifyPassword(String s) {
        modifyPassword = s;
        changed();
    }

    public String getModifyPassword() {
        return modifyPassword;
    }

    public void setSecurityPassword(String s) {
        securityPassword = s;
        changed();
    }

    public String getSecurityPassword() {
        return securityPassword;
    }

    public void setTextPassword(String s) {
        textPassword = s;
        changed();
    }

    public String getTextPassword() {
        return textPassword;
    }

    public void setClientPermission(String s) {
        clientPermission = s;
        changed();
    }

    public String getClientPermission() {
        return clientPermission;
    }

    public void addPermission(Permission p) {
        if (p != null) {
            permissions.addElement(p);
            changed();
        }
    }

    public Permission[] getPermissions() {
        Permission[] result = new Permission[permissions.size()];
        permissions.copyInto(result);
        return result;
    }

    /** The entries granting one right (Permission.READ, WRITE, APPEND or CLIENT). */
    public Permission[] getPermissions(int right) {
        Vector v = new Vector();
        for (int i = 0; i < permissions.size(); i++) {
            Permission p = (Permission) permissions.elementAt(i);
            if (p.right == right) {
                v.addElement(p);
            }
        }
        Permission[] result = new Permission[v.size()];
        v.copyInto(result);
        return result;
    }

    public boolean isOwner(String user) {
        return owner != null && user != null && owner.equalsIgnoreCase(user);
    }

    /**
     * The rank of the client permission: none 0, read/view 1, append 2, write 3, admin/owner/full
     * 4; 4 when no client permission was sent (no server limit).
     */
    public int getClientLevel() {
        if (clientPermission == null || clientPermission.trim().length() == 0) {
            return 4;
        }
        String c = clientPermission.trim().toLowerCase();
        if (c.equals("admin") || c.equals("owner") || c.equals("full")) {
            return 4;
        }
        if (c.equals("write") || c.equals("modify") || c.equals("edit")) {
            return 3;
        }
        if (c.equals("append")) {
            return 2;
        }
        if (c.equals("read") || c.equals("view")) {
            return 1;
        }
        return 0;
    }

    public boolean canRead(String user, boolean superUser) {
        if (getClientLevel() < 1) {
            return false;
        }
        return superUser || read || isOwner(user);
    }

    public boolean canModify(String user, boolean superUser) {
        if (getClientLevel() < 3 || !unlocked(modifyPassword)) {
            return false;
        }
        return superUser || modify || isOwner(user);
    }

    public boolean canDelete(String user, boolean superUser) {
        if (getClientLevel() < 3 || !unlocked(modifyPassword)) {
            return false;
        }
        return superUser || delete || isOwner(user);
    }

    public boolean canModifySecurity(String user, boolean superUser) {
        if (getClientLevel() < 4 || !unlocked(securityPassword)) {
            return false;
        }
        return superUser || modifySecurity || isOwner(user);
    }

    public boolean canModifyText(String user, boolean superUser) {
        return canModify(user, superUser) && unlocked(textPassword);
    }

    public boolean canPrint(String user, boolean superUser) {
        return canRead(user, superUser) && (superUser || print || isOwner(user));
    }

    public boolean isPasswordProtected() {
        return !empty(modifyPassword) || !empty(securityPassword) || !empty(textPassword);
    }

    /** A password guards nothing once the user has entered it (AppUtil remembers it). */
    private static boolean unlocked(String password) {
        return empty(password) || AppUtil.isUnlocked(password);
    }

    private static boolean empty(String s) {
        return s == null || s.length() == 0;
    }
}
