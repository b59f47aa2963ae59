/*
 * Keeps a growing list of in-memory images as the pages of one document. loadImage grabs an AWT
 * image's pixels, lays any transparency onto white in a TYPE_INT_RGB page, appends it and returns
 * new params that point back at this chain. getPageImage and setPageParams then look pages up by
 * 1-based number in that list. close empties the list, so no page can be fetched afterwards.
 */
package ji.filter;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.Vector;

import app.image.DecodeParams;

/**
 * A document made of images already in memory: each image loaded is a page, in order.
 */
public class FilterChain extends DirectFilter {

    /**
     * BufferedImage pages in load order; the index is the page number minus one.
     */
    private final Vector pages = new Vector();

    public FilterChain() {
    }

    /**
     * Adds an image as the next page and returns the document's params, with this chain as filter.
     * The image is waited for when it is still loading.
     */
    public synchronized DecodeParams loadImage(Image image, String name, Object panel, Object context) throws Exception {
        // Width and height of -1 grab the whole image, and true asks for the default ARGB model,
        // so getPixels yields an int[] of packed ARGB values.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        if (!grabber.grabPixels() || (grabber.getStatus() & java.awt.image.ImageObserver.ABORT) != 0) {
            throw new Exception("image could not be read: " + name);
        }
        int w = grabber.getWidth();
        int h = grabber.getHeight();
        BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] argb = (int[]) grabber.getPixels();
        for (int i = 0; i < argb.length; i++) {
            // Each channel is blended with white by alpha. With a = 128 and red 0, red becomes 0 *
            // 128 / 255 + 255 - 128 = 127. Fully opaque pixels (a = 255) are left as they are.
            int a = argb[i] >>> 24;
            if (a < 255) {
                // transparent parts are shown on white
                int r = ((argb[i] >> 16) & 0xff) * a / 255 + 255 - a;
                int g = ((argb[i] >> 8) & 0xff) * a / 255 + 255 - a;
                int b = (argb[i] & 0xff) * a / 255 + 255 - a;
                argb[i] = r << 16 | g << 8 | b;
            }
        }
        page.setRGB(0, 0, w, h, argb, 0, w);
        pages.addElement(page);
        // pageCount follows the list, so the image just added is page pageCount.
        pageCount = pages.size();
        loaded = true;
        jobName = name;

        DecodeParams params = new DecodeParams();
        params.filter = this;
        params.setSource(name);
        params.setLocalFile(null);
        params.setPageCount(pageCount);
        params.imageType = "IMAGE";
        // The returned params describe the page just added, not the first page.
        setPageParams(params, pageCount);
        return params;
    }

    public synchronized void setPageParams(DecodeParams params, int page) {
        BufferedImage img = (BufferedImage) pages.elementAt(page - 1);
        params.page = page;
        params.width = params.baseWidth = img.getWidth();
        params.height = params.baseHeight = img.getHeight();
        params.bitsPerPixel = 24;
    }

    public synchronized BufferedImage getPageImage(DecodeParams params, int page) throws Exception {
        if (closed) {
            throw new Exception("document closed: " + jobName);
        }
        setPageParams(params, page);
        return (BufferedImage) pages.elementAt(page - 1);
    }

    public synchronized void close() {
        super.close();
        pages.removeAllElements();
    }
}
