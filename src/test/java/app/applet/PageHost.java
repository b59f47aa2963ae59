package app.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import ji.document.DocumentPanel;
import ji.util.AppUtil;
import ji.v1event.ActionHandler;

/**
 * The applet as a page hosts it, behind its licence check: the applet with a stub in a host Frame
 * (as the browser's plug-in gives it), init() reading the parameters, then what initializeImage
 * builds and applies before its licence check (the DocumentPanel in the content pane, the
 * parameters applied to it by configureDocument) and every step it goes on with after a passed
 * check (the panel's start sequence, initial zoom, start page, page lists, setReady, the applet's
 * document open, hyperlinks, focus). No licence check is run or passed.
 */
class PageHost {
    final jiApplet applet = new jiApplet();
    final Frame frame = new Frame("page");
    final Hashtable<String, String> params = new Hashtable<>();
    /** The pages the browser was asked to show (one browser for every applet here). */
    static final Vector<URL> shown = new Vector<>();
    DocumentPanel panel;

    PageHost(File base, String... keyValues) throws Exception {
        URL url = base.getAbsoluteFile().toURI().toURL();
        for (int i = 0; i + 1 < keyValues.length; i += 2) params.put(keyValues[i].toLowerCase(), keyValues[i + 1]);
        AppletContext context = new AppletContext() {
            public AudioClip getAudioClip(URL u) { return null; }
            public Image getImage(URL u) { return null; }
            public Applet getApplet(String name) { return null; }
            public Enumeration<Applet> getApplets() { Vector<Applet> v = new Vector<>(); v.add(applet); return v.elements(); }
            public void showDocument(URL u) { shown.add(u); }
            public void showDocument(URL u, String target) { shown.add(u); }
            public void showStatus(String status) { }
            public void setStream(String key, InputStream stream) { }
            public InputStream getStream(String key) { return null; }
            public Iterator<String> getStreamKeys() { return null; }
        };
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return url; }
            public URL getCodeBase() { return url; }
            public String getParameter(String name) { return params.get(name.toLowerCase()); }
            public void appletResize(int w, int h) { }
            public AppletContext getAppletContext() { return context; }
        });
        frame.setBackground(java.awt.SystemColor.control); // as the browser's window has one (AWT dialogs take it over)
        frame.add(applet);
        frame.setSize(800, 600);
        frame.setVisible(true);
        AppUtil.setDebugMode(true); // no System.exit
        applet.init();
        // init's work runs on the applet's command thread; the page goes on once it is done
        ji.document.Viewers.waitFor(() -> jiApplet.getCommandQueue(applet) == null || jiApplet.getCommandQueue(applet).isEmpty(), 10000);
        // What initializeImage builds: the panel, in the applet's content pane.
        panel = new DocumentPanel(true, applet, applet, null, null, null, applet.logTag, false);
        applet.document = panel;
        panel.addActionHandler(applet);
        applet.getContentPane().setLayout(new BorderLayout());
        applet.getContentPane().add(panel, "Center");
        frame.validate();
        // The parameter pass's applying to the panel (init has read the parameters, as a
        // document-list switch reads them): the annotation server, burn and edit parameters.
        jiApplet.openUrl(applet, applet.getCodeBase(), panel);
        panel.attachQuickStart(applet);
        panel.setParametersProcessed(true);
        // Where a passed check goes on: the rest of checkLicense (the panel's start sequence),
        // the initial zoom, start page and page lists, ready, the applet's open (what its open
        // thread runs, here on this thread), the hyperlinks and the focus.
        if (!panel.openDocument((ActionHandler) applet)) throw new IllegalStateException("the panel's start failed");
        String zoomLevel = (String) field("zoomLevelParam");
        boolean enclose = field("option248Param") == null || (Boolean) parse("parseBoolean", field("option248Param"));
        if (field("initialZoomParam") != null) {
            panel.setInitialZoom((String) field("initialZoomParam"));
        } else if (zoomLevel != null) {
            double px = (Double) parse("parseDoubleParam", zoomLevel);
            if (px > 0 && field("zoomWidthParam") != null && field("zoomHeightParam") != null)
                panel.setInitialZoom(panel.computeZoomInBox(px, (Integer) parse("parseIntParam", field("zoomWidthParam")), (Integer) parse("parseIntParam", field("zoomHeightParam")), enclose));
            else if (px > 0) panel.setInitialZoom(panel.computeZoom(px, enclose));
        } else if (field("autoZoomParam") != null && (Boolean) parse("parseBoolean", field("autoZoomParam"))) {
            panel.setInitialZoom(panel.computeZoom(1d, enclose));
            panel.applyAutoZoom();
        }
        if (field("startPageParam") != null) panel.setStartPage((String) field("startPageParam"));
        if (field("pageListParam") != null && field("pageListOverride") == null) panel.setPageList((String[]) field("pageListParam"));
        if (field("pageIndexListParam") != null && field("pageIndexOverride") == null) panel.setPageIndexList((String[]) field("pageIndexListParam"));
        panel.setReady();
        jiApplet.runOpenDocument(applet, true);
        String[] links = (String[]) field("cachedPageUrls");
        if (links != null) {
            URL[] urls = new URL[links.length];
            for (int i = 0; i < links.length; i++) {
                Object u = AppUtil.resolveUrl(applet.getCodeBase(), links[i], applet.logTag);
                if (u instanceof URL) urls[i] = (URL) u;
            }
            panel.openLinks(urls, applet.getAppletContext(), (Boolean) parse("parseBoolean", field("clickFlag")));
        }
        panel.requestFocus();
    }

    /** A value the applet's parameter pass left in its field. */
    private Object field(String name) {
        return ji.document.Viewers.field(applet, jiApplet.class, name);
    }

    /** A parameter value as the applet reads it (its parseBoolean, parseIntParam, parseDoubleParam). */
    private static Object parse(String method, Object value) throws Exception {
        java.lang.reflect.Method m = jiApplet.class.getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        return m.invoke(null, value);
    }

    /**
     * The page is left: the document is closed (as the applet's destroy does; that also ends what
     * the page set for it), the window closes and the applet no longer counts as one in a browser.
     */
    void close() throws InterruptedException {
        applet.closeDocument();
        ji.document.Viewers.waitFor(() -> !panel.hasOpenDocument(), 5000);
        frame.dispose();
        AppUtil.unregister(applet, applet.logTag);
        if (ji.util.Environment.applet == applet) ji.util.Environment.applet = null;
    }
}
