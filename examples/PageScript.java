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
import java.util.Iterator;
import java.util.Vector;

import ji.document.DocumentPanel;
import ji.util.AppUtil;
import ji.v1event.ActionHandler;
import netscape.javascript.JSObject;

/**
 * A page's script driving the applet, one call of each group of its page-script methods. The
 * applet is hosted as a browser's plug-in hosts it (a stub, a Frame) and, since no licence ships,
 * started behind its licence check: what initializeImage builds and does after a passed check is
 * done here. Its page events go to the JSObject stand-in, which records them. See README.
 */
public class PageScript {
    public static void main(String[] args) throws Exception {
        URL base = new File(args.length > 0 ? args[0] : "examples").getAbsoluteFile().toURI().toURL();
        jiApplet applet = new jiApplet();
        AppletContext context = new AppletContext() {
            public AudioClip getAudioClip(URL u) { return null; }
            public Image getImage(URL u) { return null; }
            public Applet getApplet(String name) { return null; }
            public Enumeration<Applet> getApplets() { Vector<Applet> v = new Vector<>(); v.add(applet); return v.elements(); }
            public void showDocument(URL u) { System.out.println("browser shows " + u); }
            public void showDocument(URL u, String target) { showDocument(u); }
            public void showStatus(String status) { }
            public void setStream(String key, InputStream stream) { }
            public InputStream getStream(String key) { return null; }
            public Iterator<String> getStreamKeys() { return null; }
        };
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return name.equalsIgnoreCase("mayscript") ? "true" : null; }
            public void appletResize(int w, int h) { }
            public AppletContext getAppletContext() { return context; }
        });
        Frame page = new Frame("page");
        page.setBackground(java.awt.SystemColor.control);
        page.add(applet);
        page.setSize(900, 700);
        page.setVisible(true);
        AppUtil.setDebugMode(true);
        applet.init();
        while (jiApplet.getCommandQueue(applet) != null && !jiApplet.getCommandQueue(applet).isEmpty()) Thread.sleep(50);
        // what initializeImage builds, and what it does once the licence check has passed
        DocumentPanel panel = new DocumentPanel(true, applet, applet, null, null, null, applet.logTag, false);
        applet.document = panel;
        panel.addActionHandler(applet);
        applet.getContentPane().setLayout(new BorderLayout());
        applet.getContentPane().add(panel, "Center");
        page.validate();
        panel.attachQuickStart(applet);
        panel.openDocument((ActionHandler) applet);
        panel.setReady();
        jiApplet.runOpenDocument(applet, true);

        // the page's script
        applet.setEventHandler("onViewerEvent");                 // events
        applet.registerEventInterest(34);
        applet.openFile("sample.tif", 1);                        // open / close
        while (applet.getNumPages() != 3 || !applet.isImageOK()) Thread.sleep(100);
        System.out.println("documents: " + applet.getDocIndex() + " of " + applet.getNumDocs());
        applet.setPage(2);                                       // pages
        applet.setZoom(150);                                     // zoom / view
        applet.rotateClockwise();                                // rotate / flip / adjust
        applet.setBrightness(60);
        applet.setPrintHeader("Page script example");            // print
        applet.setDefaultSaveFilename("copy");                   // save / export
        applet.setAnnotationFile("sample.ant");                  // annotation files
        applet.reloadAnnotations();
        Thread.sleep(2000);
        System.out.println("annotations on page 1: " + applet.getNumAnnotations(null, 1)); // annotation scripting
        applet.setFileButtons(false);                            // UI configuration
        System.out.println("page " + applet.getPage() + " of " + applet.getNumPages() + ", " // queries
                + applet.getImageWidth() + " x " + applet.getImageHeight() + ", zoom " + applet.getZoom()
                + ", rotation " + applet.getRotation() + ", brightness " + applet.getBrightness());
        applet.setHyperlink("sample.tif", false);                // index and hyperlinks
        System.out.println("page script window got: " + JSObject.getWindow(applet).calls);
        page.dispose();
        System.exit(0);
    }
}
