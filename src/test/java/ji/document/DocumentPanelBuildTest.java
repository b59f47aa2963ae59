/*
 * Builds a DocumentPanel as the applet does, with a stubbed applet whose document and code base is
 * the temp directory. It then checks private fields by reflection: the engine is the renderer, the
 * main toolbar has over ten buttons including zoom in, and one placer serves stamps and
 * annotations.
 */
package ji.document;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import app.applet.jiApplet;
import app.graphic.ButtonConfig;
import org.junit.jupiter.api.Test;

class DocumentPanelBuildTest {

    /**
     * getDeclaredField searches only DocumentPanel itself, so a field moved to a superclass throws
     * NoSuchFieldException here.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = DocumentPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void panelBuiltAsTheAppletBuildsItHasEngineToolbarAndPlacer() throws Exception {
        jiApplet applet = new jiApplet();
        URL base = new File(System.getProperty("java.io.tmpdir")).toURI().toURL();
        // The stub answers null for every parameter and for the applet context, so the panel is
        // built with no page parameters.
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        // as jiApplet.initializeImage: new DocumentPanel(true, useParent, this, documentBaseFallback, null, cachePath, logTag, false)
        DocumentPanel panel = new DocumentPanel(true, applet, applet, null, null, null, "-t8", false);

        assertNotNull(panel.getEngine());
        assertSame(panel.getEngine(), field(panel, "renderer"));

        ButtonConfig[] toolbar = (ButtonConfig[]) field(panel, "annotationBarsA");
        assertTrue(toolbar.length > 10);
        assertTrue(Arrays.stream(toolbar).anyMatch(b -> b != null && "zoomin".equals(b.label)), "zoomin on the main toolbar");

        assertNotNull(field(panel, "stampPlacer"));
        // Identity, not equality: both fields must hold the same object.
        assertSame(field(panel, "annotationPlacer"), field(panel, "stampPlacer"));
    }
}
