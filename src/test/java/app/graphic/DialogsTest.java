/*
 * Each test starts a dialog call on a background thread through Gui.inBackground, because that
 * call blocks until the dialog closes. It then waits for the dialog window to show, changes fields
 * or sends events on the event thread, and presses a button or key. Finally it reads the result
 * from the Future, waiting at most 10 seconds. The wait must come before any interaction, since
 * the components only exist once the dialog is shown. Modeless dialogs are the exception: they
 * return at once and report through a callback or a listener instead.
 */
package app.graphic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ji.util.AppUtil;
import ji.v1base.jiPanel;

/**
 * The dialogs opened as the viewer opens them, filled in, their buttons pressed and the result
 * checked (needs a display: XVFB=1).
 */
class DialogsTest {

    /**
     * Passed as the tag argument to every dialog call and listener in these tests.
     */
    private static final String TAG = "dialogs";

    @Test
    void colourChooserHandsBackThePickedSwatch() throws Exception {
        // The dialog opens with white as its current colour.
        Future<Color> chosen = Gui.inBackground(() -> AppUtil.chooseColor("Colour", null, null, Color.white,
                false, false, false, false, TAG));
        ColorChooserDialog d = Gui.waitFor(ColorChooserDialog.class);
        jiPanel red = null;
        // The swatch is found by its background being pure red; the last such panel wins.
        for (jiPanel p : Gui.find(d, jiPanel.class))
            if (new Color(255, 0, 0).equals(p.getBackground()))
                red = p;
        // One click selects the swatch, and Enter then accepts it as the result.
        Gui.click(red, 1);
        Gui.key(d, KeyEvent.VK_ENTER);
        assertEquals(new Color(255, 0, 0), chosen.get(10, TimeUnit.SECONDS));
    }

    @Test
    void colourChooserLeftWithAnotherKeyGivesNoColour() throws Exception {
        Future<Color> chosen = Gui.inBackground(() -> AppUtil.chooseColor("Colour", null, null, Color.blue,
                false, false, false, false, TAG));
        ColorChooserDialog d = Gui.waitFor(ColorChooserDialog.class);
        // Escape closes the dialog without a choice, so the Future gives null.
        Gui.key(d, KeyEvent.VK_ESCAPE);
        assertNull(chosen.get(10, TimeUnit.SECONDS));
    }

    @Test
    void colourChooserStaysOpenOnShiftAndTab() throws Exception {
        Future<Color> chosen = Gui.inBackground(() -> AppUtil.chooseColor("Colour", null, null, Color.white,
                false, false, false, false, TAG));
        ColorChooserDialog d = Gui.waitFor(ColorChooserDialog.class);
        // Shift and Tab on their own must not close the dialog. Enter afterwards returns the
        // unchanged starting colour.
        Gui.key(d, KeyEvent.VK_SHIFT);
        Gui.key(d, KeyEvent.VK_TAB);
        assertTrue(d.isShowing(), "Shift and Tab leave the dialog open");
        Gui.key(d, KeyEvent.VK_ENTER);
        assertEquals(Color.white, chosen.get(10, TimeUnit.SECONDS));
    }

    @Test
    void promptReturnsTheEnteredText() throws Exception {
        Future<String> text = Gui.inBackground(() -> AppUtil.promptInput("Access", "Code", "", false, false, TAG,
                20, '*', true, false, null, false, 0));
        InputDialog d = Gui.waitFor(InputDialog.class);
        // AWT components are changed on the event thread. The text typed here is exactly what the
        // prompt must return.
        Gui.onEdt(() -> Gui.find(d, TextField.class).get(0).setText("4711"));
        // The first button found is the one that accepts the input.
        Gui.press(Gui.find(d, Button.class).get(0));
        assertEquals("4711", text.get(10, TimeUnit.SECONDS));
    }

    @Test
    void okOnAnEmptyPromptCountsAsCancel() throws Exception {
        final ColorSelectionListener prompts = new ColorSelectionListener(TAG);
        // The field starts empty and the test presses OK at once. The expected outcome is a null
        // result and isCancelled() set on the listener.
        Future<String> text = Gui.inBackground(() -> prompts.showInputDialog("Open", "Path", "", new Frame(), false,
                false, TAG, 50, '\0', true, true, false, null, false, 0, 0));
        InputDialog d = Gui.waitFor(InputDialog.class);
        Gui.press(Gui.find(d, Button.class).get(0));
        assertNull(text.get(10, TimeUnit.SECONDS));
        assertTrue(prompts.isCancelled());
    }

    @Test
    void modelessTextEditReportsToItsCallback() throws Exception {
        final Vector<String> calls = new Vector<String>();
        DialogCallback callback = new DialogCallback() {
            public void onInit(InputDialog dialog) { calls.add("init"); }
            public void onFocusGained(InputDialog dialog, FocusEvent event) { }
            public void onFocusLost(InputDialog dialog, FocusEvent event) { }
            public void onClose(InputDialog dialog, String text, boolean cancelled) { calls.add(text + "/" + cancelled); }
            public void onDispose() { calls.add("dispose"); }
        };
        ColorSelectionListener edits = new ColorSelectionListener(TAG);
        // The modeless text dialog returns immediately with null, so it is called on the test
        // thread and the result comes later through the callback and getResult.
        String now = edits.showTextDialog("Note", "Created today", "old", new Frame(), true, false, TAG, 48, '\0',
                false, false, false, callback, false, 0, 0);
        assertNull(now);
        InputDialog d = Gui.waitFor(InputDialog.class);
        Gui.onEdt(() -> Gui.find(d, java.awt.TextArea.class).get(0).setText("new note"));
        Gui.press(Gui.find(d, Button.class).get(0));
        // The callback sees init first, then close with the edited text and cancelled false, and
        // dispose last.
        assertEquals("[init, new note/false, dispose]", calls.toString());
        assertEquals("new note", edits.getResult());
    }

    @Test
    void fontDialogGivesTheChosenFont() throws Exception {
        final FontDialog fd = new FontDialog();
        final Font normal = new Font("Serif", Font.PLAIN, 12);
        // Serif 12 plain is passed both as the current font and as the default.
        Future<Font> font = Gui.inBackground(() -> fd.showDialog(viewer(), TAG, new String[] { "SansSerif", "Serif" },
                normal, normal, new java.awt.Rectangle(0, 0, 400, 300), Font.PLAIN));
        Gui.waitFor(FontDialog.class);
        Gui.onEdt(() -> {
            // The second Choice sets size 14 and the first checkbox is ticked; together they turn
            // Serif 12 plain into the expected Serif 14 bold.
            Gui.find(fd, java.awt.Choice.class).get(1).select("14");
            Gui.find(fd, Checkbox.class).get(0).setState(true);
        });
        Gui.press(Gui.find(fd, Button.class).get(0));
        assertEquals(new Font("Serif", Font.BOLD, 14), font.get(10, TimeUnit.SECONDS));
        assertEquals(14, fd.getSelectedSize());
        // The chosen font differs from the default passed in, so isDefault is false.
        assertFalse(fd.isDefault());
    }

    @Test
    void loginGivesUserAndPassword() throws Exception {
        Future<String> login = Gui.inBackground(() -> AppUtil.getLoginValue(TAG));
        LoginDialog d = Gui.waitFor(LoginDialog.class);
        List<TextField> fields = Gui.find(d, TextField.class);
        Gui.onEdt(() -> {
            fields.get(0).setText("ann");
            fields.get(1).setText("x1");
        });
        Gui.press(Gui.find(d, Button.class).get(0));
        // The result joins the user name and the password with a hyphen.
        assertEquals("ann-x1", login.get(10, TimeUnit.SECONDS));
    }

    @Test
    void loginByReturnWithOnlyTheUserNameGivesItAsOkDoes() throws Exception {
        Future<String> login = Gui.inBackground(() -> AppUtil.getLoginValue(TAG));
        LoginDialog d = Gui.waitFor(LoginDialog.class);
        TextField user = Gui.find(d, TextField.class).get(0);
        Gui.onEdt(() -> {
            user.setText("ann");
            // An ACTION_PERFORMED event on a TextField is what Return produces. With the password
            // left empty, the result is the user name followed by a bare hyphen.
            user.dispatchEvent(new java.awt.event.ActionEvent(user, java.awt.event.ActionEvent.ACTION_PERFORMED, "ann"));
        });
        assertEquals("ann-", login.get(10, TimeUnit.SECONDS));
    }

    @Test
    void loginWithBothFieldsEmptyIsCancelled() throws Exception {
        Future<String> login = Gui.inBackground(() -> AppUtil.getLoginValue(TAG));
        LoginDialog d = Gui.waitFor(LoginDialog.class);
        // With both fields empty, OK yields null instead of a bare hyphen.
        Gui.press(Gui.find(d, Button.class).get(0));
        assertNull(login.get(10, TimeUnit.SECONDS));
    }

    /**
     * The viewer's window, which has a background for the dialogs it owns. (AppUtil.selectPages
     * gives the dialog no owner, and AWT on X11 cannot show its buttons without a background.)
     */
    private static Frame viewer() {
        Frame f = new Frame();
        f.setBackground(java.awt.SystemColor.control);
        return f;
    }

    @Test
    void pageRangeGivesTheTypedRange() throws Exception {
        final ColorSelectionListener result = new ColorSelectionListener(TAG);
        Future<String> pages = Gui.inBackground(() -> {
            // The document has 5 pages and pages 2 and 3 are marked as selected. show blocks until
            // the dialog closes, after which the listener holds the result.
            new PageRangeDialog(viewer(), result, "Save pages", 5, new boolean[] { false, true, true, false, false },
                    TAG).show();
            return result.getResult();
        });
        PageRangeDialog d = Gui.waitFor(PageRangeDialog.class);
        List<Checkbox> boxes = Gui.find(d, Checkbox.class);
        List<TextField> fields = Gui.find(d, TextField.class);
        Gui.onEdt(() -> {
            // The third checkbox picks a typed range. The range 2 to 9 runs past the 5 pages, and
            // the result is cut to 2,3,4,5.
            boxes.get(2).setState(true);
            fields.get(0).setText("2");
            fields.get(1).setText("9");
        });
        Gui.press(Gui.find(d, Button.class).get(0));
        assertEquals("2,3,4,5", pages.get(10, TimeUnit.SECONDS));
    }

    @Test
    void pageRangeOffersTheSelectedPagesAndCancelGivesNone() throws Exception {
        final ColorSelectionListener result = new ColorSelectionListener(TAG);
        Future<String> pages = Gui.inBackground(() -> {
            new PageRangeDialog(viewer(), result, "Save pages", 5, new boolean[] { false, true, true, false, false },
                    TAG).show();
            return result.getResult();
        });
        PageRangeDialog d = Gui.waitFor(PageRangeDialog.class);
        // The second checkbox offers the selected pages, which the label lists from the 1-based
        // positions of the true entries. It starts enabled but unticked.
        Checkbox selected = Gui.find(d, Checkbox.class).get(1);
        assertTrue(selected.isEnabled());
        assertTrue(selected.getLabel().endsWith("(2,3)"));
        assertFalse(selected.getState());
        // The second button cancels, and the listener's result is then null.
        Gui.press(Gui.find(d, Button.class).get(1));
        assertNull(pages.get(10, TimeUnit.SECONDS));
    }
}
