/*
 * Runs jiAppletContainer outside a browser by giving it an AppletStub whose parameters come from a
 * table, then places it in a Frame through an intermediate Panel. It checks that the applet finds
 * that Frame and reads numbered parameters. It also checks that getLock returns a separate lock
 * per applet unless feature flag 279 is set, in which case the two applets share one.
 */
package ji.v1base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Panel;
import java.net.URL;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import ji.util.FeatureFlags;

/**
 * The applet base in a small host Frame with a stub of its own, as a launcher runs the viewer
 * outside a browser (needs a display: XVFB=1).
 */
class AppletContainerTest {

    /**
     * Both bases are file:/tmp/, and getParameter answers from params, giving null for any name
     * not put there.
     */
    static class Stub implements AppletStub {
        final Hashtable params = new Hashtable();
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return getCodeBase(); }
        public URL getCodeBase() {
            try { return new URL("file:/tmp/"); } catch (Exception e) { return null; }
        }
        public String getParameter(String name) { return (String) params.get(name); }
        public AppletContext getAppletContext() { return null; }
        public void appletResize(int w, int h) { }
    }

    @Test
    void findsItsHostFrameAndReadsNumberedParameters() {
        Stub stub = new Stub();
        stub.params.put("doc1", "a.tif");
        // The empty value is listed as null, and doc4 is absent, so the list ends after doc3 and
        // doc5 is never reached.
        stub.params.put("doc2", "");
        stub.params.put("doc3", "c.tif");
        stub.params.put("doc5", "after a gap");
        jiAppletContainer applet = new jiAppletContainer();
        applet.setStub(stub);
        Frame host = new Frame("host");
        Panel middle = new Panel();
        middle.add(applet);
        host.add(middle);
        try {
            // attachHost walks past the Panel to the enclosing Frame, and getParentFrame then
            // returns the same Frame.
            assertSame(host, applet.attachHost());
            assertSame(host, applet.getParentFrame());
            assertArrayEquals(new String[] { "a.tif", null, "c.tif" }, applet.getParameterList("doc"));
            // With no page1 at all, the result is null rather than an empty array.
            assertNull(applet.getParameterList("page"));
        } finally {
            // dispose frees the host's native resources, even when an assertion fails.
            host.dispose();
        }
    }

    @Test
    void appletsShareOneLockOnlyWithFeature279() {
        jiAppletContainer a = new jiAppletContainer();
        jiAppletContainer b = new jiAppletContainer();
        // The flag is static, so it is set explicitly before the checks and cleared in finally
        // afterwards.
        FeatureFlags.set(279, false);
        assertNotSame(a.getLock(), b.getLock());
        assertSame(a.getLock(), a.getLock());
        FeatureFlags.set(279, true);
        try {
            assertSame(a.getLock(), b.getLock());
        } finally {
            FeatureFlags.set(279, false);
        }
    }
}
