package app.image;

import java.awt.image.ColorModel;
import java.util.Hashtable;

/**
 * An image of one byte per pixel (a colour index or grey level), row after row, with the palette,
 * scaling, format, bit depth and orientation it is read with.
 */
public class ByteImage {

    protected int width, height;
    protected byte[] data;
    protected Hashtable properties;
    protected ColorModel colorModel;
    protected String path;
    protected boolean changed;
    private int[] palette = null;
    private double scalingX = 1.0, scalingY = 1.0, scale = 1.0;
    private int format = 0, bitDepth = 8, orientation = 0;
    private int baseWidth, baseHeight;

    /**
     * An image of height rows of width pixels, all 0.
     *
     * @param owner   the component the image is made for
     * @param changed the content differs from the document's
     */
    public ByteImage(int height, int width, Object owner, Hashtable properties, String path, boolean changed,
            ColorModel colorModel) {
        this.width = Math.max(width, 0);
        this.height = Math.max(height, 0);
        this.data = new byte[this.width * this.height];
        this.properties = properties;
        this.path = path;
        this.changed = changed;
        this.colorModel = colorModel;
        this.baseWidth = this.width;
        this.baseHeight = this.height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** The size of the image before scaling. */
    public final int getBaseWidth() {
        return baseWidth;
    }

    public final int getBaseHeight() {
        return baseHeight;
    }

    /** A copy of row y. */
    public final byte[] getRow(int y) {
        byte[] row = new byte[width];
        System.arraycopy(data, y * width, row, 0, width);
        return row;
    }

    public final void setRow(int y, byte[] row) {
        if (y >= 0 && y < height) {
            System.arraycopy(row, 0, data, y * width, Math.min(width, row.length));
        }
    }

    /** Copies rows of w pixels (h of them) from pixels into the image from row y on. */
    public final void setPixels(int y, byte[] pixels, int w, int h) {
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

    public final void setColorModel(ColorModel colorModel) {
        this.colorModel = colorModel;
    }

    public final int[] getPalette() {
        return palette;
    }

    public final void setPalette(int[] palette) {
        this.palette = palette;
    }

    public final double getScalingX() {
        return scalingX;
    }

    public final double getScalingY() {
        return scalingY;
    }

    public final double getScale() {
        return scale;
    }

    public final void setScaling(double x, double y, double scale) {
        this.scalingX = x;
        this.scalingY = y;
        this.scale = scale;
    }

    public final int getFormat() {
        return format;
    }

    public final void setFormat(int format) {
        this.format = format;
    }

    public final int getBitDepth() {
        return bitDepth;
    }

    public final void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public final int getOrientation() {
        return orientation;
    }

    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
