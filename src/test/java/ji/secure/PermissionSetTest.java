/*
 * Exercises the permission checks on PermissionSet, where each can* call takes a user name and a
 * super-user flag. The set's own flags, its owner, the server's client permission and any
 * remembered passwords combine into one answer. It also checks that SecurityInfo writes its name,
 * caption and title straight through to the set's passwords, that copy detaches the rights from
 * the original, and how SecuritySet replaces XML entries of one type.
 */
package ji.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ji.util.AppUtil;

/**
 * The permission rules annotation selection, editing and the security dialog rest on.
 */
class PermissionSetTest {

    @Test
    void flagsLimitOtherUsersButNotTheOwnerOrASuperUser() {
        PermissionSet p = new PermissionSet();
        // The owner is set in mixed case but matched below as "alice" and "ALICE", so the owner
        // comparison ignores case.
        p.setOwner("Alice");
        p.setModify(false);
        p.setDelete(false);
        assertFalse(p.canModify("bob", false));
        assertFalse(p.canDelete("bob", false));
        assertTrue(p.canModify("alice", false));
        // The second argument true lets a super user past the cleared delete flag, while the same
        // user without it is refused.
        assertTrue(p.canDelete("bob", true));
        assertTrue(p.canRead("bob", false));
        p.setRead(false);
        assertFalse(p.canRead("bob", false));
        assertTrue(p.canRead("ALICE", false));
    }

    @Test
    void theServersClientPermissionLimitsEvenTheOwner() {
        PermissionSet p = new PermissionSet();
        p.setOwner("alice");
        p.setClientPermission("read");
        assertTrue(p.canRead("alice", false));
        assertFalse(p.canModify("alice", false));
        p.setClientPermission("write");
        assertTrue(p.canModify("alice", false));
        assertFalse(p.canModifySecurity("alice", false));
        // The level name is matched without regard to case.
        p.setClientPermission("Admin");
        assertTrue(p.canModifySecurity("alice", false));
        p.setClientPermission("none");
        // With "none", even a super user loses read access.
        assertFalse(p.canRead("alice", true));
    }

    @Test
    void aPasswordGuardsItsActionUntilTheUserHasEnteredIt() {
        PermissionSet p = new PermissionSet();
        // nanoTime makes the password unique, so a password remembered by an earlier test cannot
        // already satisfy the check. The security action stays open because only the modify
        // password is set.
        p.setModifyPassword("pw-" + System.nanoTime());
        assertFalse(p.canModify(null, false));
        assertTrue(p.canModifySecurity(null, false));
        AppUtil.rememberPassword(p.getModifyPassword());
        assertTrue(p.canModify(null, false));
    }

    @Test
    void theSecurityNamesAndTheDialogsPasswordsAreThePermissionPasswords() {
        PermissionSet p = new PermissionSet();
        SecurityInfo info = new SecurityInfo(p);
        // Batch mode gathers the three setters into one update, which is counted once when batch
        // mode is switched off.
        info.setBatchUpdate(true);
        info.setName("m");
        info.setCaption("s");
        info.setTitle("t");
        info.setBatchUpdate(false);
        assertEquals("m", p.getModifyPassword());
        assertEquals("s", p.getSecurityPassword());
        assertEquals("t", p.getTextPassword());
        assertEquals("m", info.getEditPassword());
        assertEquals("s", info.getViewPassword());
        assertEquals("t", info.getIndexPassword());
        assertTrue(info.isPasswordProtected());
        assertEquals(1, info.getUpdateCount());
    }

    @Test
    void aCopyIsIndependentAndKeepsEveryRight() {
        PermissionSet p = new PermissionSet();
        p.setPrint(false);
        p.addPermission(new Permission("staff", 1, Permission.READ));
        AccessRights r = p.copy();
        // Only the copy changes: the original still allows modify, and both the cleared print flag
        // and the READ permission carried over to the copy.
        r.set(false, false, true);
        PermissionSet copy = (PermissionSet) r;
        assertFalse(copy.getModify());
        assertTrue(p.getModify());
        assertFalse(copy.getPrint());
        assertEquals(1, copy.getPermissions(Permission.READ).length);
    }

    @Test
    void newerSecurityXmlReplacesTheOldOneWhichIsKeptMarkedOld() {
        SecuritySet s = new SecuritySet();
        s.addSecurityXml(new SecurityXml("<a/>", 0, 0));
        s.addSecurityXml(new SecurityXml("<custom/>", 1, 0));
        // The first <a/> is kept among all entries after being marked old. Type 0 therefore ends
        // with just <b/>, while the total is three: <a/>, <custom/> and <b/>.
        s.markAsOld(new SecurityXml("<a/>", 0, 0));
        s.addSecurityXml(new SecurityXml("<b/>", 0, 0));
        assertEquals(1, s.getEntries(0).size());
        assertEquals("<b/>", ((SecurityXml) s.getEntries(0).elementAt(0)).value);
        assertEquals(3, s.getAllEntries().size());
        assertTrue(s.isChanged());
    }
}
