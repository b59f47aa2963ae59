/*
 * A modal AWT dialog shows six permission checkboxes and four text fields, filled from the
 * annotation's PermissionSet and SecuritySet. Both constructors only set the title and the buttons
 * and then call build, which lays out the fields, wires the listeners and clears the annotation's
 * changed flag. OK runs apply and then close; Cancel and the window's close box only run close.
 * close wakes any thread blocked in waitUntilClosed and disposes the dialog.
 */
package app.annotate;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.document.DocumentPanel;
import ji.res.ResourceLoader;
import ji.secure.PermissionSet;
import ji.secure.SecuritySet;
import ji.util.AppUtil;
import ji.v1event.ProgressListener;

/**
 * The built-in security dialog of an annotation: who else may read, modify, delete, print and
 * execute it and change its security, its owner, and its modify, security and text passwords.
 * Only a user who may change the annotation's security can edit the values. OK stores them in
 * the annotation; the annotation then reports isSecurityChanged() when anything differs.
 * Fields are labelled with the annotation data's key names.
 */
public class SecurityDialog extends Dialog {

    /**
     * These are the checkbox labels, in the order used by the values arrays in build and apply and
     * by flag indices 0 to 5 in apply; changing the order here alone would mismatch the
     * permissions.
     */
    private static final String[] FLAGS = { "read", "modify", "delete", "print", "execute", "modifysecurity" };

    private final Annotation item;
    private final String logName;
    private final Checkbox[] flags = new Checkbox[FLAGS.length];
    private final TextField owner = new TextField(20);
    private final TextField modifyPassword = new TextField(20);
    private final TextField securityPassword = new TextField(20);
    private final TextField textPassword = new TextField(20);
    private final Button ok;
    private final Button cancel;
    /**
     * The monitor guards closed: close sets it and notifies, and waitUntilClosed polls it.
     */
    private final Object monitor = new Object();
    private boolean closed = false;

    public SecurityDialog(Frame owner, Annotation item, String logName, SecurityLibrary library, int editMode,
            AnnotationDialog host, ResourceLoader loader, ProgressListener listener, DocumentPanel parent,
            boolean superUser, String user) {
        // The title is the name of the annotation's type, and true makes the dialog modal.
        super(owner, Annotation.typeName(item.getType()), true);
        this.item = item;
        this.logName = logName;
        // The button captions are AppUtil string resources looked up for this log name.
        ok = new Button(AppUtil.getString(232, logName));
        cancel = new Button(AppUtil.getString(235, logName));
        // Editability is decided once, here, from the user name and the superUser flag.
        build(item.canEditSecurity(user, superUser));
    }

    public SecurityDialog(Dialog owner, Annotation item, String logName, SecurityLibrary library, int editMode,
            AnnotationDialog host, ResourceLoader loader, ProgressListener listener, DocumentPanel parent,
            boolean superUser, String user) {
        super(owner, Annotation.typeName(item.getType()), true);
        this.item = item;
        this.logName = logName;
        ok = new Button(AppUtil.getString(232, logName));
        cancel = new Button(AppUtil.getString(235, logName));
        build(item.canEditSecurity(user, superUser));
    }

    private void build(boolean editable) {
        PermissionSet p = item.getPermissions();
        SecuritySet s = item.getSecuritySet();
        // These are the current flag values in FLAGS order, so values[i] belongs to FLAGS[i].
        boolean[] values = { p.getRead(), p.getModify(), p.getDelete(), p.getPrint(), p.getExecute(),
                p.getModifySecurity() };
        // In two columns, the checkboxes fill pairs of cells, and then each field row takes a
        // label cell and a text field cell.
        Panel fields = new Panel(new GridLayout(0, 2, 4, 4));
        for (int i = 0; i < FLAGS.length; i++) {
            flags[i] = new Checkbox(FLAGS[i], values[i]);
            flags[i].setEnabled(editable);
            fields.add(flags[i]);
        }
        // With six flags nothing is added here; an odd count gets a blank cell so the label and
        // field rows still start in the left column.
        if (FLAGS.length % 2 != 0) {
            fields.add(new Label());
        }
        addField(fields, "owner", owner, p.getOwner(), editable, false);
        // The modify field shows the edit password, the security field the view password and the
        // text field the index password; all three are masked.
        addField(fields, "passwordmodify", modifyPassword, s.getEditPassword(), editable, true);
        addField(fields, "passwordsecurity", securityPassword, s.getViewPassword(), editable, true);
        addField(fields, "passwordtext", textPassword, s.getIndexPassword(), editable, true);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        // With OK disabled, a read-only dialog can only be cancelled or closed.
        ok.setEnabled(editable);
        buttons.add(ok);
        buttons.add(cancel);
        setLayout(new BorderLayout());
        add(fields, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // apply must run before close, because close disposes the dialog.
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                apply();
                close();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        // Clearing the flag here means a cancelled dialog leaves isSecurityChanged false, even if
        // it was true before.
        item.getSecurity().setChanged(false);
        pack();
    }

    private static void addField(Panel panel, String name, TextField field, String value, boolean editable,
            boolean secret) {
        panel.add(new Label(name));
        // A null value shows as empty text.
        field.setText(value == null ? "" : value);
        if (secret) {
            field.setEchoChar('*');
        }
        field.setEditable(editable);
        panel.add(field);
    }

    /** Stores the dialog's values in the annotation. */
    void apply() {
        PermissionSet p = item.getPermissions();
        SecuritySet s = item.getSecuritySet();
        // The old flags are copied before the setters below overwrite them, so the comparison sees
        // the values from before the edit.
        boolean[] old = { p.getRead(), p.getModify(), p.getDelete(), p.getPrint(), p.getExecute(), p.getModifySecurity() };
        boolean differs = false;
        for (int i = 0; i < FLAGS.length; i++) {
            differs |= old[i] != flags[i].getState();
        }
        // Flags are written back by index, and each index must match its position in FLAGS.
        p.setRead(flags[0].getState());
        p.setModify(flags[1].getState());
        p.setDelete(flags[2].getState());
        p.setPrint(flags[3].getState());
        p.setExecute(flags[4].getState());
        p.setModifySecurity(flags[5].getState());
        // The owner counts as changed only when the trimmed texts differ: " x " against "x" is no
        // change, and null against blank is none either.
        differs |= update(p.getOwner(), owner.getText());
        // A blank owner is stored as null; any other owner is stored trimmed.
        p.setOwner(empty(owner.getText()) ? null : owner.getText().trim());
        // A password is written only when it differs after trimming, and then it is stored
        // untrimmed, with blank stored as null. Old "ab" against field " ab " writes nothing.
        if (update(s.getEditPassword(), modifyPassword.getText())) {
            s.setEditPassword(empty(modifyPassword.getText()) ? null : modifyPassword.getText());
            differs = true;
        }
        if (update(s.getViewPassword(), securityPassword.getText())) {
            s.setViewPassword(empty(securityPassword.getText()) ? null : securityPassword.getText());
            differs = true;
        }
        if (update(s.getIndexPassword(), textPassword.getText())) {
            s.setIndexPassword(empty(textPassword.getText()) ? null : textPassword.getText());
            differs = true;
        }
        // This overwrites the false set in build with the combined result of every comparison
        // above.
        item.getSecurity().setChanged(differs);
    }

    /**
     * Null and blank both count as empty, so update(null, "  ") is false, and so is update("a", "a
     * ").
     */
    private static boolean update(String old, String now) {
        String a = empty(old) ? "" : old.trim();
        String b = empty(now) ? "" : now.trim();
        return !a.equals(b);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Blocks until the dialog is closed (a modal show already has). */
    public void waitUntilClosed() {
        // Each wait lasts at most 200 ms, so a dialog that was hidden or disposed without calling
        // close still ends the loop once isShowing turns false.
        synchronized (monitor) {
            while (!closed) {
                try {
                    monitor.wait(200);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait at once, leaving closed unchanged.
                    return;
                }
                if (!isShowing()) {
                    closed = true;
                }
            }
        }
    }

    public void close() {
        synchronized (monitor) {
            // Waiters are released before the dialog is hidden and disposed.
            closed = true;
            monitor.notifyAll();
        }
        setVisible(false);
        dispose();
    }
}
