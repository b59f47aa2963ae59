/*
 * Builds synthetic test images and encodes them as TIFF bytes with the JDK's ImageIO TIFF writer.
 * One image is black and white, with a frame, a solid bar, a diagonal and seeded noise; the other
 * is a gradient with seeded noise. write puts every page in one file as a separate directory and
 * can add strip height, T.4 options and predictor fields. directory reads one page's directory
 * back from the bytes, and longs and value pull numbers out of it, so tests can check what the
 * writer actually stored.
 */
package app.decode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Test images and TIFF files made with the JDK's own TIFF writer.
 */
public class TiffSamples {

    /** A bilevel image with long and short runs: bars, a diagonal, a frame and noise. */
    public static BufferedImage bilevel(int w, int h, long seed) {
        // TYPE_BYTE_BINARY holds one bit per pixel, so every colour drawn below ends up as either
        // black or white.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.black);
        g.drawRect(0, 0, w - 1, h - 1);
        // The solid bar gives long black runs. For w=300, h=200 it covers x 100..249 and y
        // 50..115.
        g.fillRect(w / 3, h / 4, w / 2, h / 3);
        g.drawLine(0, 0, w - 1, h - 1);
        g.dispose();
        // A fixed seed gives the same noise, and so the same encoded bytes, on every run.
        Random r = new Random(seed);
        for (int y = h / 2; y < h; y++) {
            // Noise is limited to the lower half and the first 200 columns, where about one pixel
            // in three turns black, giving many short runs.
            for (int x = 0; x < Math.min(w, 200); x++) {
                if (r.nextInt(3) == 0) {
                    img.setRGB(x, y, 0xff000000);
                }
            }
        }
        return img;
    }

    /** A grey (TYPE_BYTE_GRAY) or colour (TYPE_INT_RGB) image with gradients and noise. */
    public static BufferedImage colour(int w, int h, int type, long seed) {
        BufferedImage img = new BufferedImage(w, h, type);
        Random r = new Random(seed);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red rises from left to right and green from top to bottom. Math.max(1, w - 1)
                // keeps a one-pixel-wide image from dividing by zero; with w=256, x=255 gives red
                // 255.
                int red = (x * 255) / Math.max(1, w - 1), green = (y * 255) / Math.max(1, h - 1);
                // A random number is drawn only on pixels where (x + y) % 7 == 0, so the noise
                // sits on diagonal lines and the seed fixes its values.
                int blue = (x + y) % 7 == 0 ? r.nextInt(256) : 128;
                img.setRGB(x, y, 0xff000000 | red << 16 | green << 8 | blue);
            }
        }
        return img;
    }

    /**
     * Writes pages as one TIFF. compression is a javax.imageio compression type (null: none);
     * rowsPerStrip, t4Options and predictor are written when positive.
     */
    public static byte[] write(BufferedImage[] pages, String compression, int rowsPerStrip, int t4Options,
            int predictor) throws Exception {
        // Takes the first registered TIFF writer; next() throws if there is none.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (compression != null) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(compression);
        } else {
            param.setCompressionMode(ImageWriteParam.MODE_DISABLED);
        }
        // A write sequence stores each page as its own directory in a single file, and
        // endWriteSequence must run before the stream is closed.
        writer.prepareWriteSequence(null);
        for (int i = 0; i < pages.length; i++) {
            // The writer's default metadata for this page is turned into a TIFFDirectory so that
            // extra fields can be added to it.
            IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(pages[i]), param);
            TIFFDirectory dir = TIFFDirectory.createFromMetadata(meta);
            BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
            if (rowsPerStrip > 0) {
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), TIFFTag.TIFF_LONG, 1,
                        new long[] {rowsPerStrip}));
            }
            // The T.4 field is written for zero or any larger value, and only when the compression
            // is CCITT T.4, so a caller passes -1 to leave it out.
            if (t4Options >= 0 && "CCITT T.4".equals(compression)) {
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_T4_OPTIONS), TIFFTag.TIFF_LONG, 1,
                        new long[] {t4Options}));
            }
            if (predictor > 0) {
                // TIFF_SHORT values go into a TIFFField as a char array, hence the cast.
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_PREDICTOR), TIFFTag.TIFF_SHORT, 1,
                        new char[] {(char) predictor}));
            }
            // Passing the edited directory as the image metadata is what gets the added fields
            // into the file.
            writer.writeToSequence(new IIOImage(pages[i], null, dir.getAsMetadata()), param);
        }
        writer.endWriteSequence();
        // The stream is closed before toByteArray so that no written bytes are still buffered.
        ios.close();
        writer.dispose();
        return out.toByteArray();
    }

    /** The directory of a page as the JDK reads it. */
    public static TIFFDirectory directory(byte[] tiff, int page) throws Exception {
        ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff));
        Iterator it = ImageIO.getImageReaders(iis);
        ImageReader reader = (ImageReader) it.next();
        reader.setInput(iis);
        // page is a zero-based index into the file's directories.
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(page));
        reader.dispose();
        return dir;
    }

    /** The values of a field of dir, or null. */
    public static long[] longs(TIFFDirectory dir, int tag) {
        TIFFField f = dir.getTIFFField(tag);
        if (f == null) {
            return null;
        }
        // A field can hold several values, for example one offset per strip, so every entry is
        // read through getAsLong.
        long[] v = new long[f.getCount()];
        for (int i = 0; i < v.length; i++) {
            v[i] = f.getAsLong(i);
        }
        return v;
    }

    /**
     * Gives the field's first value narrowed to int, or def when the page has no such field.
     */
    public static int value(TIFFDirectory dir, int tag, int def) {
        long[] v = longs(dir, tag);
        return v == null ? def : (int) v[0];
    }
}
