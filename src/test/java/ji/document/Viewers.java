package ji.document;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import app.applet.jiApplet;
import app.decode.TiffSamples;
import app.image.Image2;
import ji.util.AppUtil;

/**
 * Test harness shared by the job tests: starts the standalone viewer as jiApplet.main does, and
 * makes multi-page test documents whose pages are told apart by a black block in one of three places.
 */
public class Viewers {

    /** A started standalone viewer: its window and panel. */
    public static class Viewer {
        public final Frame window;
        public final DocumentPanel panel;

        Viewer(Frame window, DocumentPanel panel) {
            this.window = window;
            this.panel = panel;
        }

        /** The page view (DocumentPanel2's Image2). */
        public Image2 view() {
            return (Image2) field(panel.getEngine(), DocumentPanel2.class, "engine");
        }

        /** What the page view paints, at its size. */
        public BufferedImage snapshot() throws Exception {
            Image2 v = view();
            BufferedImage img = new BufferedImage(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), BufferedImage.TYPE_INT_RGB);
            java.awt.EventQueue.invokeAndWait(() -> {
                Graphics2D g = img.createGraphics();
                v.paint(g);
                g.dispose();
            });
            return img;
        }

        public void close() {
            window.dispose();
        }
    }

    /** The value of a declared field of owner (of class c), whatever its access. */
    public static Object field(Object owner, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) {
                T r = find(k, type);
                if (r != null) return r;
            }
        return null;
    }

    public static boolean waitFor(java.util.function.BooleanSupplier ok, long ms) throws InterruptedException {
        // ok is not asked again once it held: a step may act (a click) as it finds its state
        for (long t = 0; t < ms; t += 50) {
            if (ok.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return ok.getAsBoolean();
    }

    /** waitFor with each check made on the event thread, so that what it reads and does there is one step. */
    public static boolean waitOnEventThread(java.util.function.BooleanSupplier ok, long ms) throws InterruptedException {
        boolean[] held = { false };
        return waitFor(() -> {
            try {
                java.awt.EventQueue.invokeAndWait(() -> held[0] = ok.getAsBoolean());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return held[0];
        }, ms);
    }

    /**
     * Starts the standalone viewer with jiApplet.main on the given document (or none when null) and
     * waits until its first page is shown.
     */
    public static Viewer standalone(String document) throws Exception {
        AppUtil.setDebugMode(true); // no System.exit from the window or a failed start
        java.util.Set<Frame> before = new java.util.HashSet<>(java.util.Arrays.asList(Frame.getFrames()));
        jiApplet.main(document == null ? new String[0] : new String[] { document });
        Frame window = null;
        for (Frame f : Frame.getFrames()) if (!before.contains(f) && f.isVisible()) window = f;
        if (window == null) throw new IllegalStateException("no viewer window");
        DocumentPanel panel = find(window, DocumentPanel.class);
        if (document != null) waitFor(() -> panel.getPageCount() > 0 && panel.getCurrentPage() == 1, 15000);
        return new Viewer(window, panel);
    }

    /** Where the marker block of page n (1..3) sits, as a fraction of the page's width and height. */
    public static double[] marker(int page) {
        return new double[] { 0.2 + 0.3 * ((page - 1) % 3), 0.5 };
    }

    /** A page of w x h: white, a frame, and the marker block of page n. */
    public static BufferedImage page(int n, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.black);
        g.drawRect(0, 0, w - 1, h - 1);
        double[] m = marker(n);
        g.fillRect((int) (m[0] * w) - w / 12, (int) (m[1] * h) - h / 12, w / 6, h / 6);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 10));
        g.drawString("Page " + n, w / 10, h / 5);
        g.dispose();
        return img;
    }

    /** A multi-page bilevel TIFF (pages 1..count) with the given TIFF compression name, in dir. */
    public static File tiff(File dir, String name, String compression, int count) throws Exception {
        BufferedImage[] pages = new BufferedImage[count];
        for (int i = 0; i < count; i++) pages[i] = page(i + 1, 400, 520);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(TiffSamples.write(pages, compression, 64, 0, 0));
        }
        return f;
    }

    /** Whether the view shows page n: its marker place is dark and the other pages' are not. */
    public static boolean showsPage(BufferedImage view, java.awt.Rectangle page, int n) {
        for (int k = 1; k <= 3; k++) {
            double[] m = marker(k);
            int x = page.x + (int) (m[0] * page.width), y = page.y + (int) (m[1] * page.height);
            boolean dark = (view.getRGB(x, y) & 0xff) < 128;
            if (dark != (k == n)) return false;
        }
        return true;
    }

    /** The button of that action on the main toolbar or the annotation edit bar, as its table row names it. */
    public static app.graphic.jiImageButton toolbarButton(DocumentPanel panel, String name) {
        for (String bar : new String[] { "annotationBarsA", "annotationBarsB" })
            for (app.graphic.ButtonConfig c : (app.graphic.ButtonConfig[]) java.util.Objects.requireNonNullElse(field(panel, DocumentPanel.class, bar), new app.graphic.ButtonConfig[0]))
                if (c != null && name.equals(c.label) && c.button != null) return c.button;
        throw new AssertionError("no toolbar button " + name);
    }

    /**
     * The item of that action in a menu bar or a menu, submenus included, or null. The search holds
     * the AWT tree lock, which adding and removing menu items take, so the menus hold still meanwhile.
     */
    public static java.awt.MenuItem menuItem(java.awt.MenuContainer menu, String action) {
        synchronized (new java.awt.Label().getTreeLock()) {
            boolean bar = menu instanceof java.awt.MenuBar;
            int n = bar ? ((java.awt.MenuBar) menu).getMenuCount() : ((java.awt.Menu) menu).getItemCount();
            for (int i = 0; i < n; i++) {
                java.awt.MenuItem m = bar ? ((java.awt.MenuBar) menu).getMenu(i) : ((java.awt.Menu) menu).getItem(i);
                java.awt.MenuItem found = m instanceof java.awt.Menu ? menuItem((java.awt.Menu) m, action) : action.equals(m.getActionCommand()) ? m : null;
                if (found != null) return found;
            }
            return null;
        }
    }

    /**
     * Whether w shows and, for a modal dialog, its caller blocks in it: AWT loses a hide that comes
     * before that, and the caller never returns.
     */
    public static boolean showing(java.awt.Window w) {
        if (!w.isShowing()) return false;
        if (!(w instanceof java.awt.Dialog) || !((java.awt.Dialog) w).isModal()) return true;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("java.awt.WaitDispatchSupport") && e.getMethodName().equals("enter")) return true;
        return false;
    }

    /** The prompt or notice (InputDialog) that shows next, once its peer is up, or null after 15 s. */
    public static app.graphic.InputDialog dialog() throws Exception {
        app.graphic.InputDialog[] found = new app.graphic.InputDialog[1];
        waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof app.graphic.InputDialog && showing(w))
                    found[0] = (app.graphic.InputDialog) w;
            return found[0] != null;
        }, 15000);
        Thread.sleep(300);
        return found[0];
    }

    /** The pages of an image file as the JDK's readers read it, whose format name begins as format's does. */
    public static BufferedImage[] pagesIn(File f, String format) throws Exception {
        try (javax.imageio.stream.ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(f)) {
            javax.imageio.ImageReader reader = javax.imageio.ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            org.junit.jupiter.api.Assertions.assertTrue(reader.getFormatName().toLowerCase().startsWith(format.substring(0, 2)), reader.getFormatName());
            BufferedImage[] pages = new BufferedImage[reader.getNumImages(true)];
            for (int i = 0; i < pages.length; i++) pages[i] = reader.read(i);
            return pages;
        }
    }

    /** The file dialog that shows next, once its window is up and has the focus, as a user sees it. */
    private static java.awt.FileDialog showingFileDialog() throws Exception {
        java.awt.FileDialog[] found = new java.awt.FileDialog[1];
        org.junit.jupiter.api.Assertions.assertTrue(waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof java.awt.FileDialog && w.isShowing() && w.isFocused())
                    found[0] = (java.awt.FileDialog) w;
            return found[0] != null;
        }, 15000), "a file dialog");
        return found[0];
    }

    /** The last component of that type in c, depth first. */
    private static <T> T last(Component c, Class<T> type) {
        T r = type.isInstance(c) ? type.cast(c) : null;
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) {
                T l = last(k, type);
                if (l != null) r = l;
            }
        return r;
    }

    /** Enters the file's path in the file dialog's name field (its last field) and clicks its OK button. */
    public static void answerFileDialog(File f) throws Exception {
        java.awt.FileDialog d = showingFileDialog();
        java.awt.EventQueue.invokeAndWait(() -> last(d, java.awt.TextField.class).setText(f.getPath()));
        clickFileDialog(true);
    }

    /** Clicks the file dialog's OK button (its first) or its Cancel button (its last). */
    public static void clickFileDialog(boolean ok) throws Exception {
        java.awt.FileDialog d = showingFileDialog();
        java.awt.Button b = ok ? find(d, java.awt.Button.class) : last(d, java.awt.Button.class);
        java.awt.Point o = b.getLocationOnScreen();
        java.awt.Robot r = new java.awt.Robot();
        r.mouseMove(o.x + b.getWidth() / 2, o.y + b.getHeight() / 2);
        r.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        r.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        org.junit.jupiter.api.Assertions.assertTrue(waitFor(() -> !d.isShowing(), 5000), "the file dialog closes");
    }
}
