package app.image;

/**
 * The view state of a document: view mode, scroll position, zoom, rotation, inversion and the
 * brightness, contrast and gamma of the image, as kept for restoring a view.
 */
public class ImageOptions {

    public int documentKind = 0;
    public int viewMode = 2;
    public int mode = 0;
    public int type = 0;
    public int layoutMode = 0;
    public int orientation = 0;
    public int pageIndex = 0;
    public int scrollX = 0, scrollY = 0;
    public int viewX = 0, viewY = 0, viewZ = 0;
    public int rotation = 0;
    public boolean inverted = false;
    public boolean visible = true;
    public double scale = 1.0, zoom = 1.0, heightZoom = 1.0, ratioZoom = 1.0;
    public double width = 0.0, height = 0.0;
    public int brightness = 0, contrast = 0, gamma = 0;

    public ImageOptions() {
    }

    /** A copy of other. */
    public ImageOptions(ImageOptions other) {
        documentKind = other.documentKind;
        viewMode = other.viewMode;
        mode = other.mode;
        type = other.type;
        layoutMode = other.layoutMode;
        orientation = other.orientation;
        pageIndex = other.pageIndex;
        scrollX = other.scrollX;
        scrollY = other.scrollY;
        viewX = other.viewX;
        viewY = other.viewY;
        viewZ = other.viewZ;
        rotation = other.rotation;
        inverted = other.inverted;
        visible = other.visible;
        scale = other.scale;
        zoom = other.zoom;
        heightZoom = other.heightZoom;
        ratioZoom = other.ratioZoom;
        width = other.width;
        height = other.height;
        brightness = other.brightness;
        contrast = other.contrast;
        gamma = other.gamma;
    }
}
