package app.image;

import java.awt.image.ColorModel;
import java.util.Hashtable;

/**
 * An image of ARGB pixels, row after row, with the region of the page it shows.
 */
public class IntImage {

    private final int width, height;
    private final int[] data;
    private final Hashtable properties;
    private final ColorModel colorModel;
    private int regionLeft, regionTop, regionRight, regionBottom;

    /**
     * An image of height rows of width pixels, all 0.
     *
     * @param owner        the component the image is made for
     * @param noGlobalZoom the image is shown at its own size, not the view's zoom
     */
    public IntImage(int height, int width, Object owner, Hashtable properties, String path, boolean changed,
            ColorModel colorModel, boolean noGlobalZoom) {
        this.width = Math.max(width, 0);
        this.height = Math.max(height, 0);
        this.data = new int[this.width * this.height];
        this.properties = properties;
        this.colorModel = colorModel;
        this.regionRight = this.width;
        this.regionBottom = this.height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** The size the image is output at. */
    public final int getOutputWidth() {
        return width;
    }

    public final int getOutputHeight() {
        return height;
    }

    /** A copy of row y. */
    public final int[] getRow(int y) {
        int[] row = new int[width];
        System.arraycopy(data, y * width, row, 0, width);
        return row;
    }

    public final void setRow(int y, int[] row) {
        if (y >= 0 && y < height) {
            System.arraycopy(row, 0, data, y * width, Math.min(width, row.length));
        }
    }

    /** Copies rows of w pixels (h of them) from pixels into the image from row y on. */
    public final void setPixels(int y, int[] pixels, int w, int h) {
        for (int i = 0; i < h && y + i < height; i++) {
            if (y + i >= 0) {
                System.arraycopy(pixels, i * w, data, (y + i) * width, Math.min(w, width));
            }
        }
    }

    /** The image lives in memory, not in a temp file. */
    public final boolean isFileBacked() {
        return false;
    }

    public final Hashtable getProperties() {
        return properties;
    }

    public final ColorModel getColorModel() {
        return colorModel;
    }

    /** Sets the page region shown, left, top, right and bottom, placed at (x, y). */
    public final void setRegion(int left, int top, int right, int bottom, int x, int y) {
        regionLeft = left;
        regionTop = top;
        regionRight = right;
        regionBottom = bottom;
    }

    public final int getRegionLeft() {
        return regionLeft;
    }

    public final int getRegionTop() {
        return regionTop;
    }

    public final int getRegionRight() {
        return regionRight;
    }

    public final int getRegionBottom() {
        return regionBottom;
    }
}
