package app.image;

/**
 * The bitmap text is drawn into: one byte per pixel, 0 for background and 1 to 255 blending towards
 * the foreground, read through the colour model it is given.
 */
public class RasterImage extends ByteImage {

    /** A bounding box is drawn round the text. */
    private boolean bounding = false;

    /**
     * @param maxSize  the largest size in bytes the caller expects the bitmap to reach
     * @param editable the text can be edited
     * @param depth    bytes per pixel (1)
     */
    public RasterImage(int height, int width, Object page, long maxSize, String baseName, boolean editable, int depth) {
        super(height, width, page, null, baseName, editable, null);
    }

    /** Sets every pixel to background. */
    public final void clear() {
        java.util.Arrays.fill(data, (byte) 0);
    }

    /** Whether a bounding box is drawn round the text. */
    public final void setBounding(boolean bounding) {
        this.bounding = bounding;
    }

    /**
     * Copies count rows from src, whose rows are stride bytes apart, into the bitmap from row y on;
     * rows below the bitmap are dropped.
     */
    public final void setRows(int y, byte[] src, int stride, int count) {
        int n = Math.min(stride, width);
        for (int i = 0; i < count; i++) {
            int row = y + i;
            if (row < 0 || row >= height || (long) i * stride + n > src.length) {
                continue;
            }
            System.arraycopy(src, i * stride, data, row * width, n);
        }
    }

    /** The pixels, row after row. */
    public final byte[] getPixels() {
        return data;
    }

    /**
     * Scales the bitmap by zoom (nearest pixel), then flips it (bit 1: upside down, bit 2: left to
     * right) and turns it clockwise by rotate degrees (0, 90, 180 or 270).
     */
    public final void transform(int rotate, int flip, double zoom) {
        if (zoom > 0.0 && zoom != 1.0 && width > 0 && height > 0) {
            int w = Math.max(1, (int) Math.round(width * zoom)), h = Math.max(1, (int) Math.round(height * zoom));
            byte[] out = new byte[w * h];
            for (int y = 0; y < h; y++) {
                int sy = Math.min(height - 1, (int) (y / zoom));
                for (int x = 0; x < w; x++) {
                    out[y * w + x] = data[sy * width + Math.min(width - 1, (int) (x / zoom))];
                }
            }
            data = out;
            width = w;
            height = h;
        }
        if ((flip & 3) != 0) {
            byte[] out = new byte[data.length];
            for (int y = 0; y < height; y++) {
                int sy = (flip & 1) != 0 ? height - 1 - y : y;
                for (int x = 0; x < width; x++) {
                    int sx = (flip & 2) != 0 ? width - 1 - x : x;
                    out[y * width + x] = data[sy * width + sx];
                }
            }
            data = out;
        }
        int turns = ((rotate % 360) + 360) % 360 / 90;
        for (int t = 0; t < turns; t++) {
            byte[] out = new byte[data.length];
            int w = height, h = width;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // (x, y) goes to (height - 1 - y, x)
                    out[x * w + (height - 1 - y)] = data[y * width + x];
                }
            }
            data = out;
            width = w;
            height = h;
        }
    }
}
