/*
 * Checks the static helpers in AppUtil: lenient number, boolean and colour parsing with caller
 * defaults, resolving location text into URLs or file names, splitting names and tagged text, the
 * trace and debug switches, the message table and the modal dialogs. Several helpers keep static
 * state, so the switch test restores every flag in a finally block. The dialog tests run only with
 * a display and answer the modal prompt from a helper thread, which finds the dialog and presses
 * its button on the event thread.
 */
package ji.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import app.graphic.InputDialog;

/**
 * The helpers the start, the document loads and the dialogs rest on: parameter parsing, URL
 * resolving, name parts, the trace switches and the access-code prompt.
 */
class AppUtilTest {

    @Test
    void parametersParseWithTheirDefaultsAndColoursFailLoudlyOnlyInParseColor() {
        // Surrounding spaces are trimmed. Text such as "12px" that is not a whole number gives the
        // default 7 rather than a partial parse, and null gives the default too.
        assertEquals(12, AppUtil.parseInt(" 12 ", 0));
        assertEquals(7, AppUtil.parseInt("12px", 7));
        assertEquals(3, AppUtil.parseInt(null, 3));
        assertEquals(2.5, AppUtil.parseDouble("2.5", 1.0));
        assertEquals(1.0, AppUtil.parseDouble("", 1.0));
        // " Yes" counts as true after trimming and ignoring case, while an unrecognised word gives
        // the default.
        assertTrue(AppUtil.parseBoolean(" Yes", false));
        assertFalse(AppUtil.parseBoolean("maybe", false));

        // DocumentPanel's panel colours: "r,g,b" and names, with a fallback taken on an exception.
        assertEquals(new Color(152, 192, 217), AppUtil.parseColor("152, 192,217"));
        assertEquals(Color.black, AppUtil.parseColor("Black"));
        assertEquals(new Color(0x336699), AppUtil.parseColor("#336699"));
        // parseColor accepts "r,g,b" with spaces, colour names in any case and "#rrggbb" hex, and
        // throws for anything else, null included. toColor, by contrast, answers null for text it
        // cannot read.
        assertThrows(IllegalArgumentException.class, () -> AppUtil.parseColor("bright"));
        assertThrows(IllegalArgumentException.class, () -> AppUtil.parseColor(null));
        // Annotation files report a colour error on null instead.
        assertNull(AppUtil.toColor("1,2"));
        // The colour chooser hands its start colour through text and back.
        Color c = new Color(10, 200, 30);
        // colorToString and stringToColor round-trip, so a colour survives being passed along as
        // text.
        assertEquals(c, AppUtil.stringToColor(AppUtil.colorToString(c)));
    }

    @Test
    void locationsResolveToUrlsOrLocalPaths() throws Exception {
        URL base = new URL("http://docs.example/viewer/page.html");
        // A relative name is trimmed and resolved against the base page's directory, so doc1.tif
        // takes the place of page.html.
        assertEquals(new URL("http://docs.example/viewer/doc1.tif"), AppUtil.resolveUrl(base, " doc1.tif ", "t"));
        assertEquals(new URL("file:/tmp/a.tif"), AppUtil.resolveResource(base, "file:/tmp/a.tif", "t"));
        // Windows paths and, without a base, any plain text stay file names.
        assertEquals("C:\\docs\\a.tif", AppUtil.resolveLocation(base, "C:\\docs\\a.tif", "t"));
        // With no base, the text comes back unchanged as a String. The resolvers thus return
        // either a URL or a file name, and callers must check which; blank text gives null.
        assertEquals("/tmp/a.tif", AppUtil.resolveUrl(null, "/tmp/a.tif", "t"));
        assertNull(AppUtil.resolveUrl(base, "  ", "t"));

        URL dir = AppUtil.normalizeDocumentBase(new URL("http://docs.example/a/b/page.html?x=1"), "t");
        // The query and the page name are dropped, leaving the directory with its trailing slash
        // for relative names to resolve against.
        assertEquals("http://docs.example/a/b/", dir.toString());
        // The marker is matched without regard to case and replaced by that directory.
        assertEquals(new URL("http://docs.example/a/b/x.tif"),
                AppUtil.replaceDocumentBase("<DocumentBase>/x.tif", "<documentbase>", dir, true, "t"));
    }

    @Test
    void namePartsAndTaggedTextSplitAsTheLoadersExpect() {
        // DocumentPanel2 tells HTML documents by the "extension" of their MIME type.
        assertEquals("html", AppUtil.getExtension(AppUtil.getFileType("index.html")));
        // Case is kept, and a name without a dot gives empty text.
        assertEquals("TIF", AppUtil.getExtension("scan/page.TIF"));
        assertEquals("", AppUtil.getExtension("noext"));
        // A dot in a directory name is not taken as an extension, so baseName leaves the path
        // whole and stripExtension removes only the final .tif.
        assertEquals("c:/out.d/page", AppUtil.baseName("c:/out.d/page"));
        assertEquals("c:/out.d/page", AppUtil.stripExtension("c:/out.d/page.tif"));
        // Backslash separators are split on as well.
        assertEquals("page.tif", AppUtil.getFileName("c:\\out\\page.tif", "t"));

        // The applet's annotation stamp lists: token 0 is the name, then one entry per tag.
        assertArrayEquals(new String[] { "Approved", "color=red", "font=12", "" },
                AppUtil.splitTagged("", "Approved<color=red><font=12><>", "<", ">"));
        // Every occurrence is replaced, not just the first.
        assertEquals("[a]-[a]", AppUtil.replaceAll("<x>-<x>", "<x>", "[a]"));
        // With width 8, "one two" fits in 7 characters but adding " three" would exceed the width,
        // so the break falls before "three".
        assertEquals("one two\nthree", AppUtil.wrapText("one two three", 8));
        assertTrue(AppUtil.isNumeric("-12"));
        // A lone sign is not a number, while a signed integer and a decimal are.
        assertFalse(AppUtil.isNumeric("-"));
        assertEquals("[note]", AppUtil.parseSectionType(" [note] ", true));
        assertTrue(AppUtil.isNumeric("1.5"));
        // A bracketed name is returned trimmed with its brackets kept, while a key=value line is
        // no section header and gives null.
        assertNull(AppUtil.parseSectionType("text=x", true));
    }

    @Test
    void traceSwitchesKeepTheFieldsCallersReadInStep() {
        try {
            AppUtil.setTraceNet(true);
            // Each setter also updates the public fields that other code reads directly, so the
            // getter and the field must agree. Net tracing on its own leaves general tracing off.
            assertTrue(AppUtil.isNetTrace() && AppUtil.traceNet);
            assertFalse(AppUtil.isTrace() || AppUtil.traceEnabled);

            AppUtil.setTraceLevel(2);
            // Level 2 turns on both traceEnabled and traceAll.
            assertTrue(AppUtil.isTraceEnabled() && AppUtil.traceEnabled && AppUtil.traceAll);

            // The keyboard's "all tracing off" turns each switch off on its own.
            AppUtil.setTrace(false);
            AppUtil.setTraceNet(false);
            assertFalse(AppUtil.isTrace() || AppUtil.traceEnabled || AppUtil.isNetTrace() || AppUtil.traceNet);

            AppUtil.setDebugLevel(2);
            assertTrue(AppUtil.isDebug() && AppUtil.debug);
            AppUtil.setDebugMode(true);
            // Debug mode sets all three exit-suppression fields at once.
            assertTrue(AppUtil.noSystemExit && AppUtil.noExit && AppUtil.suppressExit);
        } finally {
            // The switches are static and shared by every test in the run, so they are all reset
            // here, even when an assertion fails.
            AppUtil.setTraceFlags(0);
            AppUtil.setTraceLevel(0);
            AppUtil.setDebugMode(false);
            AppUtil.setDebugLevel(0);
        }
        assertFalse(AppUtil.isDebug() || AppUtil.noSystemExit || AppUtil.traceAll);
    }

    @Test
    void missingMessagesStayDistinctSoOkAndCancelDiffer() {
        // With no entries for these ids, the two ids must still yield different texts, or the OK
        // and Cancel buttons would carry the same label.
        assertNotEquals(AppUtil.getString(232, "t"), AppUtil.getString(235, "t"));
        AppUtil.loadStrings(new String[] { "zero", null, "two" });
        assertEquals("two", AppUtil.getString(2, "t"));
        // A null entry in the loaded table falls back to "#" followed by the id.
        assertEquals("#1", AppUtil.getString(1, "t"));
    }

    /** The start's access-code prompt: typed text comes back on OK, null on Cancel. */
    @Test
    void accessCodePromptReturnsTheTypedTextOrNullOnCancel() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        // The answering thread starts before promptInput blocks on the modal dialog. It picks the
        // button by the label "#232" or "#235", the same "#" fallback form getString gives for a
        // missing id.
        answerNextDialog("A-17", "#232");
        assertEquals("A-17", AppUtil.promptInput("Access", "Code", "", false, false, "t", 48, '\0', true, false, null, false, 0));
        answerNextDialog("ignored", "#235");
        assertNull(AppUtil.promptInput("Access", "Code", "", false, false, "t", 48, '\0', true, false, null, false, 0));
    }

    /** Start and load errors name a time after which their message closes by itself. */
    @Test
    void timedMessageClosesByItself() {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        long start = System.currentTimeMillis();
        AppUtil.showMessage("Error", "Document not found", null, 1, null, null, "t");
        long took = System.currentTimeMillis() - start;
        // A timeout of 1 makes showMessage block until the dialog closes itself after about a
        // second, and the upper bound catches a dialog that never closes.
        assertTrue(took >= 900 && took < 5000, "took " + took + " ms");
    }

    /** An error whose owner is a listener rather than a component is still shown. */
    @Test
    void messageForAListenerOwnerIsShown() {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        long start = System.currentTimeMillis();
        AppUtil.showMessage("Error", "Document not found", new Object(), 1, null, null, "t");
        // Passing a plain Object as owner still blocks for the timeout, which shows that the
        // message was displayed.
        assertTrue(System.currentTimeMillis() - start >= 900, "the message was shown");
    }

    /** Waits for the next InputDialog, types text into its field and presses the button labelled button. */
    private static void answerNextDialog(final String text, final String button) {
        // Polls up to 100 times at 50 ms intervals, about five seconds, for a showing InputDialog,
        // and returns after answering the first one found.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof InputDialog && ji.document.Viewers.showing(w)) {
                        try {
                            // The fields and listeners are touched on the event thread, and
                            // invokeAndWait holds this thread until that is done.
                            EventQueue.invokeAndWait(() -> press(w, text, button));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        return;
                    }
                }
                AppUtil.sleep(50, 0, "t");
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if no dialog ever appears.
        t.setDaemon(true);
        t.start();
    }

    private static void press(Container c, String text, String button) {
        // Walks the component tree depth first: every TextField gets the text, and each listener
        // of the button whose label matches is called directly with an action event.
        for (Component child : c.getComponents()) {
            if (child instanceof TextField) {
                ((TextField) child).setText(text);
            } else if (child instanceof Button && button.equals(((Button) child).getLabel())) {
                for (ActionListener l : ((Button) child).getActionListeners()) {
                    l.actionPerformed(new ActionEvent(child, ActionEvent.ACTION_PERFORMED, button));
                }
            } else if (child instanceof Container) {
                press((Container) child, text, button);
            }
        }
    }
}
