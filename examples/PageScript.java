package app.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * A page's script driving the applet, one call of each group of its page-script methods. The
 * applet is hosted as a browser's plug-in hosts it: a stub and context, a Frame, init() and
 * start(). No licence ships, so the applet's start ends in its licence-failure state (a gray
 * panel, no document) and the page-script calls find no document to act on; what they answer is
 * printed, and the page events they send go to the JSObject stand-in, which records them. See
 * README.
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
        applet.init();
        applet.start();
        Thread.sleep(3000); // the page's script runs once the page has loaded

        // the page's script: one call of each group and what it answers (or the error it gets)
        call("ready", () -> applet.isReady());
        call("events", () -> { applet.setEventHandler("onViewerEvent"); applet.registerEventInterest(34); return null; });
        call("open", () -> { applet.openFile("sample.tif", 1); return null; });
        call("documents", () -> applet.getDocIndex() + " of " + applet.getNumDocs());
        call("pages", () -> { applet.setPage(2); return applet.getPage() + " of " + applet.getNumPages(); });
        call("zoom", () -> { applet.setZoom(150); return applet.getZoom(); });
        call("rotate, adjust", () -> { applet.rotateClockwise(); applet.setBrightness(60); return applet.getRotation() + ", " + applet.getBrightness(); });
        call("print", () -> { applet.setPrintHeader("Page script example"); return null; });
        call("save", () -> { applet.setDefaultSaveFilename("copy"); return null; });
        call("annotation files", () -> { applet.setAnnotationFile("sample.ant"); applet.reloadAnnotations(); return applet.getNumAnnotations(null, 1); });
        call("UI configuration", () -> { applet.setFileButtons(false); return null; });
        call("image size", () -> applet.getImageWidth() + " x " + applet.getImageHeight());
        call("hyperlinks", () -> { applet.setHyperlink("sample.tif", false); return null; });
        System.out.println("page script window got: " + JSObject.getWindow(applet).calls);
        applet.stop();                                           // the page is left
        applet.destroy();
        page.dispose();
        System.exit(0);
    }

    /** A call of the page's script. */
    interface Call {
        Object run() throws Exception;
    }

    /** Prints what the call answers, or the exception the page's script gets from it. */
    static void call(String group, Call call) {
        Object answer;
        try {
            answer = call.run();
        } catch (Exception e) {
            answer = e;
        }
        System.out.println(group + ": " + answer);
    }
}
