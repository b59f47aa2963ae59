package app.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

import ji.v1event.ProgressListener;

/**
 * Reads a rectangle of an image's first frame into a byte array, one value per pixel: the colour
 * index when the image delivers indexed pixels and grey levels are not asked for (getColorModel is
 * then the image's own model), else the pixel's grey level (getColorModel is then a grey ramp).
 */
public class PixelDecoder implements ImageConsumer {

    private final ImageProducer producer;
    private final int left, top, width, height, offset, stride;
    private final byte[] pixels;
    private final boolean grey;
    private ColorModel model = null;
    private boolean done = false;
    private int status = 0;

    /**
     * @param pixelStride bytes from one pixel to the next in pixels
     * @param grey        store grey levels even for indexed images
     */
    public PixelDecoder(String name, Object panel, ProgressListener listener, ImageProducer producer, int x,
            int y, int width, int height, int offset, byte[] pixels, int pixelStride, boolean grey) {
        this.producer = producer;
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.pixels = pixels;
        this.stride = Math.max(pixelStride, 1);
        this.grey = grey;
    }

    /** Reads the pixels; throws when the image reports an error. */
    public synchronized void decode() throws Exception {
        done = false;
        producer.startProduction(this);
        while (!done) {
            wait();
        }
        producer.removeConsumer(this);
        if (status == IMAGEERROR || status == IMAGEABORTED) {
            throw new Exception("image error");
        }
    }

    public ColorModel getColorModel() {
        return model;
    }

    public void setDimensions(int w, int h) {
    }

    public void setProperties(Hashtable props) {
    }

    public void setColorModel(ColorModel cm) {
    }

    public void setHints(int hints) {
    }

    public void setPixels(int x, int y, int w, int h, ColorModel cm, byte[] src, int off, int scan) {
        if (model == null) {
            model = grey || !(cm instanceof IndexColorModel) ? greyModel() : cm;
        }
        for (int j = Math.max(y, top); j < Math.min(y + h, top + height); j++) {
            for (int i = Math.max(x, left); i < Math.min(x + w, left + width); i++) {
                int v = src[off + (j - y) * scan + (i - x)] & 0xff;
                store(i, j, cm instanceof IndexColorModel && cm == model ? v : grey(cm.getRGB(v)));
            }
        }
    }

    public void setPixels(int x, int y, int w, int h, ColorModel cm, int[] src, int off, int scan) {
        if (model == null) {
            model = greyModel();
        }
        for (int j = Math.max(y, top); j < Math.min(y + h, top + height); j++) {
            for (int i = Math.max(x, left); i < Math.min(x + w, left + width); i++) {
                store(i, j, grey(cm.getRGB(src[off + (j - y) * scan + (i - x)])));
            }
        }
    }

    private void store(int x, int y, int value) {
        int at = offset + ((y - top) * width + (x - left)) * stride;
        if (at >= 0 && at < pixels.length) {
            pixels[at] = (byte) value;
        }
    }

    private static int grey(int rgb) {
        return (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
    }

    private static ColorModel greyModel() {
        byte[] ramp = new byte[256];
        for (int i = 0; i < 256; i++) {
            ramp[i] = (byte) i;
        }
        return new IndexColorModel(8, 256, ramp, ramp, ramp);
    }

    public synchronized void imageComplete(int st) {
        status = st;
        done = true;
        notifyAll();
    }
}
