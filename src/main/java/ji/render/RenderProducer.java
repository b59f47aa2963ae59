package ji.render;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Vector;

/**
 * An image source over a rendered page held as ARGB pixels. Unlike a plain memory source it can
 * be switched off (stopProduction) while the page is being redrawn, and hands out regions of its
 * pixels directly (grabPixels) without going through a PixelGrabber.
 */
public class RenderProducer implements ImageProducer
{
    private int width;
    private int height;
    private int[] pixels;
    private ColorModel colorModel;
    private Vector consumers = new Vector();
    private boolean producing = true;

    public RenderProducer(int width, int height, int[] pixels)
    {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.colorModel = ColorModel.getRGBdefault();
    }

    public final ColorModel getColorModel()
    {
        return colorModel;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    /**
     * Copies the w x h region at (x, y) into pixels, row by row with a stride of w. Points outside
     * the image are returned as transparent.
     */
    public final synchronized void grabPixels(int x, int y, int w, int h, int[] out)
    {
        for (int row = 0; row < h; row++)
        {
            int sy = y + row;
            for (int col = 0; col < w; col++)
            {
                int sx = x + col;
                int v = 0;
                if (sx >= 0 && sy >= 0 && sx < width && sy < height)
                    v = pixels[sy * width + sx];
                out[row * w + col] = v;
            }
        }
    }

    /** Replaces the pixels and sends them to every registered consumer. */
    public final synchronized void setPixels(int w, int h, int[] newPixels)
    {
        width = w;
        height = h;
        pixels = newPixels;
        sendAll();
    }

    public final void startProduction()
    {
        producing = true;
        sendAll();
    }

    public final void stopProduction()
    {
        producing = false;
    }

    private void sendAll()
    {
        Vector v = (Vector) consumers.clone();
        for (int i = 0; i < v.size(); i++)
            send((ImageConsumer) v.elementAt(i));
    }

    private synchronized void send(ImageConsumer ic)
    {
        if (!producing || !consumers.contains(ic))
            return;
        ic.setDimensions(width, height);
        ic.setColorModel(colorModel);
        ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
        ic.setPixels(0, 0, width, height, colorModel, pixels, 0, width);
        ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }

    public final synchronized void addConsumer(ImageConsumer ic)
    {
        if (!consumers.contains(ic))
            consumers.addElement(ic);
    }

    public final synchronized boolean isConsumer(ImageConsumer ic)
    {
        return consumers.contains(ic);
    }

    public final synchronized void removeConsumer(ImageConsumer ic)
    {
        consumers.removeElement(ic);
    }

    public final void startProduction(ImageConsumer ic)
    {
        addConsumer(ic);
        send(ic);
    }

    public final void requestTopDownLeftRightResend(ImageConsumer ic)
    {
        send(ic);
    }
}
