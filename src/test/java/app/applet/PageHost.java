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
 * builds (the DocumentPanel in the content pane) and what it goes on with after a passed check (the
 * panel's start sequence, setReady, the applet's document open). No licence check is run or passed.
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
        panel.attachQuickStart(applet);
        // Where a passed check goes on: the panel's start sequence, ready, the applet's open.
        panel.openDocument((ActionHandler) applet);
        panel.setReady();
        jiApplet.runOpenDocument(applet, true);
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
