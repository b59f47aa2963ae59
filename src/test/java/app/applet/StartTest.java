/*
 * Drives the viewer end to end: the standalone main with a sample TIFF, the applet life cycle
 * under a hand-built stub, keyboard and mouse input through java.awt.Robot, and an example program
 * compiled and run in a child process. Tests poll with waitFor or Viewers.waitFor because the
 * states they check may arrive after the triggering call returns. They then assert the awaited
 * state, so a timeout shows up as an assertion failure. Each test closes its window, frame or host
 * in a finally block, and the find test restores the feature flag it changes.
 */
package app.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

import app.graphic.ImageCache;
import ji.document.DocumentPanel;
import ji.document.DocumentPanel2;
import ji.document.PageLayout;
import ji.document.Viewers;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    /**
     * Depth-first, pre-order search. c itself is tested first, then each child subtree in
     * component order, so the first match in that order wins. Returns null when nothing in the
     * tree is an instance of type.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) {
                T r = find(k, type);
                if (r != null) return r;
            }
        return null;
    }

    /** The shown toolbar panel with the most buttons, the main toolbar, when it has them. */
    static ImageCache mainToolbar(DocumentPanel panel) {
        // Returns the first direct child of the panel (not deeper) that is an ImageCache, is
        // currently showing and holds more than 20 components. Returns null while none qualifies,
        // which waitFor polls on.
        for (Component c : panel.getComponents())
            if (c instanceof ImageCache && c.isShowing() && ((ImageCache) c).getComponentCount() > 20) return (ImageCache) c;
        return null;
    }

    /**
     * Polls ok every 100 ms until it is true or about ms of sleeping has passed, and returns
     * silently on timeout, so callers assert the condition afterwards. Only sleep time is counted,
     * so a slow check stretches the real wait; ms 10000 allows up to 100 sleeps.
     */
    static void waitFor(java.util.function.BooleanSupplier ok, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !ok.getAsBoolean(); t += 100) Thread.sleep(100);
    }

    @Test
    void standaloneMainShowsToolbarAndFirstPage() throws Exception {
        AppUtil.setDebugMode(true); // no System.exit from the window or a failed start
        // main receives the sample path as its only argument, like a command-line start.
        jiApplet.main(new String[] { new File("examples/sample.tif").getPath() });
        ProgramWindow window = null;
        // Picks the visible ProgramWindow among all frames of this JVM; if several are visible,
        // the last one listed wins.
        for (Frame f : Frame.getFrames()) if (f instanceof ProgramWindow && f.isVisible()) window = (ProgramWindow) f;
        assertNotNull(window, "the viewer window is shown");
        try {
            DocumentPanel panel = find(window, DocumentPanel.class);
            // The sample is expected to open with three pages on page 1; the wait lets that state
            // settle before the exact asserts below.
            waitFor(() -> panel.getPageCount() == 3 && panel.getCurrentPage() == 1, 10000);
            assertEquals(3, panel.getPageCount());
            assertEquals(1, panel.getCurrentPage());
            waitFor(() -> mainToolbar(panel) != null, 5000);
            assertNotNull(mainToolbar(panel), "main toolbar with its buttons shown");
        } finally {
            // Reached only with a non-null window, since the assertNotNull above runs before the
            // try.
            window.dispose();
        }
    }

    @Test
    void appletStartRunsItsLicenceCheckAndShowsTheFailureState() throws Exception {
        // The examples directory as a file URL, served below as both document base and code base.
        URL base = new File("examples/").getAbsoluteFile().toURI().toURL();
        Hashtable<String, String> params = new Hashtable<>();
        params.put("filename", "sample.tif");
        jiApplet applet = new jiApplet();
        // A minimal stub that reports the applet active and answers getParameter from params, with
        // null for any other name. It ignores resize requests and gives a context whose only live
        // answer is getApplets, listing this applet alone.
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            public void appletResize(int w, int h) { }
            public AppletContext getAppletContext() {
                return new AppletContext() {
                    public AudioClip getAudioClip(URL url) { return null; }
                    public Image getImage(URL url) { return null; }
                    public Applet getApplet(String name) { return null; }
                    public Enumeration<Applet> getApplets() { Vector<Applet> v = new Vector<>(); v.add(applet); return v.elements(); }
                    public void showDocument(URL url) { }
                    public void showDocument(URL url, String target) { }
                    public void showStatus(String status) { }
                    public void setStream(String key, InputStream stream) { }
                    public InputStream getStream(String key) { return null; }
                    public Iterator<String> getStreamKeys() { return null; }
                };
            }
        });
        // The applet is placed in a shown frame before init and start, so it runs as a displayed
        // component.
        Frame host = new Frame("host");
        host.add(applet);
        host.setSize(600, 400);
        host.setVisible(true);
        try {
            applet.init();
            applet.start();
            // The grey background the test takes as the licence-failure state; it is polled for up
            // to 20 s because the check may finish after start returns.
            Color failed = new Color(153, 153, 153);
            waitFor(() -> failed.equals(applet.getBackground()), 20000);
            assertEquals(failed, applet.getBackground(), "licence-failure state");
            assertFalse(applet.isReady());
        } finally {
            // Stop, destroy and dispose run even when the asserts fail, so no applet or frame is
            // left behind for later tests.
            applet.stop();
            applet.destroy();
            host.dispose();
        }
    }

    /** The page is left (stop, then destroy): the destroy's teardown runs and ends the command thread. */
    @Test
    void appletDestroyAfterStopTearsDownAndEndsItsCommandThread() throws Exception {
        // PageHost gets the document directory followed by parameter names and values in pairs.
        PageHost h = new PageHost(new File("examples/"), "filename", "sample.tif");
        try {
            h.applet.stop();
            h.applet.destroy();
            // commandThread is read by name and polled until it is null, taken as the thread
            // having ended; Viewers.waitFor reports whether that happened within 10 s.
            assertTrue(Viewers.waitFor(() -> Viewers.field(h.applet, jiApplet.class, "commandThread") == null, 10000),
                    "the command thread ended");
            assertFalse(jiApplet.isRunning(h.applet));
        } finally {
            h.frame.dispose();
        }
    }

    /** Presses and releases key (with ctrl held when asked) on the screen's focused window. */
    private static void press(java.awt.Robot r, int key, boolean ctrl) {
        // Ctrl goes down before the key and up after it, so the key press is seen with ctrl held;
        // the release order mirrors the press order.
        if (ctrl) r.keyPress(KeyEvent.VK_CONTROL);
        r.keyPress(key);
        r.keyRelease(key);
        if (ctrl) r.keyRelease(KeyEvent.VK_CONTROL);
    }

    /**
     * Keys in the applet's panel, on a text document with allowTextFind: with the focus the start
     * asks for after a passed licence check, Page Down pages, Ctrl+F opens the find
     * prompt, the word typed there is found on the last page, and a click on that page's thumbnail
     * (the find shows the thumbnails beside the page) shows it.
     */
    @Test
    void appletPanelTakesThePageKeysAndFind(@TempDir File dir) throws Exception {
        // Flag 7's value before the test, put back in the finally block.
        boolean antialias = FeatureFlags.isSet(7);
        FeatureFlags.set(7, true); // initializeImage's default, set before its parameter pass
        StringBuilder text = new StringBuilder();
        // 150 lines where only the last holds needle, so the word has exactly one hit and it lies
        // on the document's last page.
        for (int i = 0; i < 150; i++) text.append(i < 149 ? "line " + i + "\n" : "the needle is here\n");
        Files.write(new File(dir, "find.txt").toPath(), text.toString().getBytes("UTF-8"));
        PageHost h = new PageHost(dir, "filename", "find.txt", "allowTextFind", "true");
        try {
            DocumentPanel p = h.panel;
            // More than two pages are required so that page 2 after Page Down and the last page
            // are different pages.
            assertTrue(Viewers.waitFor(() -> p.getPageCount() > 2 && p.getPageNumber() == 1, 15000), "a text document");
            int last = p.getPageCount();
            // Robot input goes to whatever has the focus, so keys are sent only once the focus
            // owner is the panel or inside it.
            assertTrue(Viewers.waitFor(() -> {
                Component f = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                return f != null && SwingUtilities.isDescendingFrom(f, p);
            }, 5000), "the panel has the focus");
            java.awt.Robot r = new java.awt.Robot();
            press(r, KeyEvent.VK_PAGE_DOWN, false);
            assertTrue(Viewers.waitFor(() -> p.getPageNumber() == 2, 5000), "Page Down");
            press(r, KeyEvent.VK_F, true);
            java.awt.Dialog prompt = Viewers.dialog();
            assertNotNull(prompt, "Ctrl+F opens the find prompt");
            // The typed letters reach the prompt only once its text field has the focus.
            assertTrue(Viewers.waitFor(() -> prompt.getFocusOwner() instanceof java.awt.TextField, 5000), "its field takes the keys");
            // getExtendedKeyCodeForChar maps each letter to its key code; no shift is pressed, so
            // the letters arrive in lowercase.
            for (char c : "needle".toCharArray()) press(r, KeyEvent.getExtendedKeyCodeForChar(c), false);
            press(r, KeyEvent.VK_ENTER, false);
            // Entries of type -1 are taken as the find results; exactly one is expected, matching
            // the single needle line.
            assertTrue(Viewers.waitFor(() -> p.getEntriesByType(-1).size() == 1, 10000), "the word is found");
            assertEquals(last, ((ji.util.ResultEntry) p.getEntriesByType(-1).elementAt(0)).page);
            // The thumbnail view is read by name from the engine's noteHandler field.
            PageLayout thumbs = (PageLayout) Viewers.field(p.getEngine(), DocumentPanel2.class, "noteHandler");
            // A cell y of 0 or more is taken as laid out; the click below needs real on-screen
            // bounds.
            assertTrue(Viewers.waitFor(() -> thumbs.isShowing() && thumbs.getCellBounds(last).y >= 0, 5000));
            Rectangle c = thumbs.getCellBounds(last);
            java.awt.Point at = thumbs.getLocationOnScreen();
            // Screen point equals the thumbnail view's screen origin plus the cell offset plus
            // half the cell size. For example, origin (400, 100) and cell (0, 300, 80, 100) give
            // (440, 450), the cell's centre.
            r.mouseMove(at.x + c.x + c.width / 2, at.y + c.y + c.height / 2);
            r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            assertTrue(Viewers.waitFor(() -> p.getPageNumber() == last, 5000), "its thumbnail shows the hit's page");
        } finally {
            h.close();
            // Restores flag 7 after the host is closed.
            FeatureFlags.set(7, antialias);
        }
    }

    @Test
    void pageScriptExampleRunsAsTheReadmeSaysInTheLicenceFailureState(@TempDir File out) throws Exception {
        // The tools come from the running JDK, and classes is the directory or jar the application
        // classes were loaded from.
        String bin = System.getProperty("java.home") + "/bin/";
        String classes = new File(jiApplet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String modules = "java.se,jdk.httpserver";
        // Compiles the example against those classes with only java.se and jdk.httpserver visible,
        // discarding the compiler output; exit code 0 is required.
        assertEquals(0, new ProcessBuilder(bin + "javac", "--limit-modules", modules, "-cp", classes, "-d", out.getPath(), "examples/PageScript.java")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        // Runs the compiled example with the same module limit, with the application classes plus
        // the output directory on the class path and examples as its argument. stderr is merged
        // into stdout.
        Process example = new ProcessBuilder(bin + "java", "--limit-modules", modules, "-cp", classes + File.pathSeparator + out,
                "app.applet.PageScript", "examples").redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe; the output
        // then serves as each assertion's failure message.
        String output = new String(example.getInputStream().readAllBytes());
        assertEquals(0, example.waitFor(), output);
        // The lines the example prints in the licence-failure state: that it is not ready, and
        // what its page-script window received.
        assertTrue(output.contains("\nready: false\n"), output);
        assertTrue(output.contains("\npage script window got: "), output);
    }
}
