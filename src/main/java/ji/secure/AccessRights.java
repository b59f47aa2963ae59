/*
 * Three flags, each true until set replaces all of them at once, are read back through the can
 * methods; copy gives a new AccessRights holding the same three values.
 */
package ji.secure;

/**
 * The edit, edit-security and delete rights of an annotation.
 */
public class AccessRights {

    /**
     * Protected so a subclass can change one flag on its own, rather than all three together
     * through set.
     */
    protected boolean modify = true;
    protected boolean modifySecurity = true;
    protected boolean delete = true;

    public AccessRights copy() {
        AccessRights r = new AccessRights();
        r.set(modify, modifySecurity, delete);
        return r;
    }

    public void set(boolean edit, boolean editSecurity, boolean canDelete) {
        this.modify = edit;
        this.modifySecurity = editSecurity;
        this.delete = canDelete;
    }

    public boolean canModify() {
        return modify;
    }

    public boolean canModifySecurity() {
        return modifySecurity;
    }

    public boolean canDelete() {
        return delete;
    }
}
