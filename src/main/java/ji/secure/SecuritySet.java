package ji.secure;

import java.util.Vector;

import ji.awt.ItemMap;

/**
 * The security records of an annotation: library data sets and its three passwords. The edit,
 * view and index passwords are the modify, security and text passwords of the annotation's
 * permissions (the ones the annotation data stores as passwordmodify, passwordsecurity and
 * passwordtext).
 */
public class SecuritySet extends SecurityOptions {

    protected Vector entries = new Vector();
    protected PermissionSet permissions;
    private boolean changed = false;

    public SecuritySet() {
        this(new PermissionSet());
    }

    public SecuritySet(PermissionSet permissions) {
        this.permissions = permissions;
    }

    /** Uses the passwords of another permission set from now on. */
    public void setPermissions(PermissionSet p) {
        permissions = p;
    }

    /**
     * The current (not old) data entries of one set, in the order they were added.
     */
    public ItemMap getEntries(int set) {
        ItemMap list = new ItemMap("jiSecuritySet");
        for (int i = 0; i < entries.size(); i++) {
            SecurityXml x = (SecurityXml) entries.elementAt(i);
            if (x.set == set && !x.isOld()) {
                list.add(x);
            }
        }
        return list;
    }

    public void addSecurityXml(SecurityXml xml) {
        entries.addElement(xml);
        changed = true;
    }

    /**
     * Marks the current entries of the same set holding the same data as old.
     */
    public void markAsOld(SecurityXml xml) {
        for (int i = 0; i < entries.size(); i++) {
            SecurityXml x = (SecurityXml) entries.elementAt(i);
            if (x.set == xml.set && x.value != null && x.value.equals(xml.value)) {
                x.state = 1;
            }
        }
        changed = true;
    }

    /** Every entry, old ones included, for writing the annotation back. */
    public Vector getAllEntries() {
        return entries;
    }

    public String getViewPassword() {
        return permissions.getSecurityPassword();
    }

    public void setViewPassword(String s) {
        permissions.setSecurityPassword(s);
        changed = true;
    }

    public String getEditPassword() {
        return permissions.getModifyPassword();
    }

    public void setEditPassword(String s) {
        permissions.setModifyPassword(s);
        changed = true;
    }

    public String getIndexPassword() {
        return permissions.getTextPassword();
    }

    public void setIndexPassword(String s) {
        permissions.setTextPassword(s);
        changed = true;
    }

    public boolean isPasswordProtected() {
        return permissions.isPasswordProtected();
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean b) {
        changed = b;
    }
}
