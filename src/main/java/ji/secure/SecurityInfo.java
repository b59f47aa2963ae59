/*
 * Adds to SecuritySet an owner, a default name, an access level, inheritance settings and three
 * password names mapped onto the edit, view and index passwords. Every setter ends in changed(),
 * which marks the set changed and counts the update. It counts either at once or, while batch mode
 * is on, as a pending change that setBatchUpdate(false) folds into a single count.
 */
package ji.secure;

/**
 * The security description of an annotation: owner, access entries, inheritance and the three
 * passwords under the names the annotation tools give them (name: modify, caption: security,
 * title: text). Changes made between setBatchUpdate(true) and setBatchUpdate(false) count as
 * one change.
 */
public class SecurityInfo extends SecuritySet {

    private String owner = null;
    private int ownerId = -1;
    private String defaultName = null;
    /**
     * Starts at 2 and is stored and returned as given, with no range check.
     */
    private int accessLevel = 2;
    private boolean inherited = false;
    private String inheritedName = null;
    private int inheritedAccess = 0;
    private boolean batch = false;
    /**
     * Changes counted while batch mode is on; folded into one update when batch mode ends.
     */
    private int pendingChanges = 0;
    private int updateCount = 0;

    public void addEntry(SecurityEntry entry) {
        entries.addElement(entry);
        changed();
    }

    public SecurityEntry[] getAccessEntries() {
        // Counts first so the array is sized exactly, then fills it in the same order; entries
        // whose set is 0 or more (library data) are left out.
        int n = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (!((SecurityXml) entries.elementAt(i)).isDataEntry()) {
                n++;
            }
        }
        SecurityEntry[] result = new SecurityEntry[n];
        n = 0;
        for (int i = 0; i < entries.size(); i++) {
            SecurityXml x = (SecurityXml) entries.elementAt(i);
            if (!x.isDataEntry()) {
                result[n++] = (SecurityEntry) x;
            }
        }
        return result;
    }

    public void setOwner(String s) {
        owner = s;
        changed();
    }

    public String getOwner() {
        return owner;
    }

    public void setOwnerId(int id) {
        ownerId = id;
        changed();
    }

    public int getOwnerId() {
        return ownerId;
    }

    public SecurityInfo() {
    }

    public SecurityInfo(PermissionSet permissions) {
        super(permissions);
    }

    /** The modify password. */
    public void setName(String s) {
        setEditPassword(s);
        changed();
    }

    public String getName() {
        return getEditPassword();
    }

    /** The security password. */
    public void setCaption(String s) {
        setViewPassword(s);
        changed();
    }

    public String getCaption() {
        return getViewPassword();
    }

    /** The text password. */
    public void setTitle(String s) {
        setIndexPassword(s);
        changed();
    }

    public String getTitle() {
        return getIndexPassword();
    }

    public void setDefaultName(String s) {
        defaultName = s;
        changed();
    }

    public String getDefaultName() {
        return defaultName;
    }

    public void setAccessLevel(int level) {
        accessLevel = level;
        changed();
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public void setInheritance(boolean on, String entryName, int access) {
        inherited = on;
        inheritedName = entryName;
        inheritedAccess = access;
        changed();
    }

    public boolean isInherited() {
        return inherited;
    }

    public String getInheritedName() {
        return inheritedName;
    }

    public int getInheritedAccess() {
        return inheritedAccess;
    }

    public void setBatchUpdate(boolean on) {
        batch = on;
        // For example setBatchUpdate(true), setOwner, setTitle, setBatchUpdate(false) leave two
        // pending changes, which raise updateCount by one; with none pending the count stays as it
        // was.
        if (!on && pendingChanges > 0) {
            pendingChanges = 0;
            updateCount++;
        }
    }

    /** How many (batched) changes were made. */
    public int getUpdateCount() {
        return updateCount;
    }

    /**
     * The password setters have already set the changed flag through SecuritySet; calling this
     * afterwards still counts their update.
     */
    private void changed() {
        setChanged(true);
        if (batch) {
            pendingChanges++;
        } else {
            updateCount++;
        }
    }
}
