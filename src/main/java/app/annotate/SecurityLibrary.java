package app.annotate;

import java.awt.Component;

import ji.res.ResourceLoader;
import ji.v1event.ProgressListener;

/**
 * The security library the built-in security dialog works with: it keeps where dialogs open
 * and resources come from, between init and release.
 */
public class SecurityLibrary {

    private final String logName;
    private boolean initialized = false;
    private Component parent = null;
    private ProgressListener listener = null;
    private ResourceLoader loader = null;
    private String encoding = null;

    public SecurityLibrary(String logName) {
        this.logName = logName;
    }

    public boolean init(Component parent, ProgressListener listener, ResourceLoader loader, String encoding) {
        this.parent = parent;
        this.listener = listener;
        this.loader = loader;
        this.encoding = encoding;
        initialized = true;
        return true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Component getParent() {
        return parent;
    }

    public void release() {
        initialized = false;
        parent = null;
        listener = null;
        loader = null;
    }
}
