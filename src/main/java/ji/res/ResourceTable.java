package ji.res;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.GrayFilter;

import ji.io.Log;

/**
 * The program module (the jar or class folder the viewer runs from), the files the applet may
 * transfer, and the toolbar art. Icons are cells of an image strip; art that cannot be found is a
 * blank (transparent) image of the asked size.
 */
public class ResourceTable
{
    private static final Hashtable strips = new Hashtable();
    private static String[] allowedFiles = null;
    private static boolean deviceEnabled = false;

    public static void setAllowedFiles(String[] names)  { allowedFiles = names; }
    public static String[] getAllowedFiles()            { return allowedFiles; }
    public static void setDeviceEnabled(boolean on)     { deviceEnabled = on; }
    public static boolean isDeviceEnabled()             { return deviceEnabled; }

    /**
     * The path of the program module, or null when it cannot be told.
     */
    public static String getPath(String tag)
    {
        try
        {
            CodeSource cs = ResourceTable.class.getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null)
                return new File(cs.getLocation().toURI()).getAbsolutePath();
        }
        catch (Exception e)
        {
            Log.debug(tag, "Module path unknown: " + e);
        }
        return null;
    }

    public static boolean exists()
    {
        String path = getPath(null);
        return path != null && new File(path).exists();
    }

    /**
     * One icon: cell index of the strip at imageBase (a URL, a file or a class path name), cells
     * being width pixels wide side by side.
     * @param variant    1 for the greyed (disabled) form, else 0
     * @param encodedPath the strip in its encoded form, which is not read: there is no decoder
     * @param color      not used
     */
    public static Image loadIcon(int index, int variant, int width, int height, Object component, String imageBase,
                                 String encodedPath, Object listener, Color color, String tag)
    {
        Image icon = null;
        BufferedImage strip = loadStrip(imageBase, tag);
        if (strip != null && index >= 0 && (index + 1) * width <= strip.getWidth() && height <= strip.getHeight())
            icon = strip.getSubimage(index * width, 0, width, height);
        if (icon == null)
            icon = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
        if (variant == 1)
            icon = GrayFilter.createDisabledImage(icon);
        return icon;
    }

    private static BufferedImage loadStrip(String imageBase, String tag)
    {
        if (imageBase == null)
            return null;
        synchronized (strips)
        {
            Object cached = strips.get(imageBase);
            if (cached != null)
                return cached instanceof BufferedImage ? (BufferedImage) cached : null;
            BufferedImage strip = null;
            try
            {
                URL url = ResourceTable.class.getClassLoader().getResource(imageBase.startsWith("/") ? imageBase.substring(1) : imageBase);
                if (url == null && new File(imageBase).isFile())
                    url = new File(imageBase).toURI().toURL();
                if (url == null && imageBase.indexOf(':') > 1)
                    url = new URL(imageBase);
                if (url != null)
                    strip = ImageIO.read(url);
            }
            catch (Exception e)
            {
                Log.debug(tag, "Icons not read from " + imageBase + ": " + e);
            }
            strips.put(imageBase, strip != null ? (Object) strip : Boolean.FALSE);
            return strip;
        }
    }
}
