package app.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.Vector;

import ji.v1event.ProgressListener;

/**
 * A page raster the decoders write into and ImageAdjuster reads from. It keeps its pixels in one of
 * three stores, as colorType tells:
 * <ul>
 * <li>1, bilevel (bitDepth 1): <code>rows</code>, one short[width] per row, 0 for white and any
 * other value for black. Decoders hand rows over as run lengths (white first) through LineWriter.
 * <li>2 and 3, 4-bit and 8-bit (bitDepth 4 or 8): pixel bytes, row after row, a 4-bit row packed
 * high nibble first in (width+1)/2 bytes; the palette gives the colour of each value.
 * <li>0, RGB (bitDepth 24 or 32): ARGB ints, row after row.
 * </ul>
 * The row arguments of the block writers (writeBytes, writePixels, ...) are 1-based first rows; a
 * first row below 1 appends the block after the last one written.
 */
public class ImageBuffer {

    public int width = 0, height = 0;
    /** 0 RGB, 1 bilevel, 2 4-bit, 3 8-bit. */
    public int colorType = 1;
    public int bitDepth = 1;
    /** The bilevel rows. */
    public Vector rows = null;
    /** Number of values held: pixels of the rows, bytes or ints. */
    public long totalSize = 0L;

    private byte[] bytes = null;
    private int[] pixels = null;
    private int[] palette = null;
    private Color tint = null;
    private ImageBuffer backing = null;
    private ImageBuffer mask = null;
    private int currentRow = 0;
    /** Offset of the next appended block, in bytes or ints. */
    private int cursor = 0;
    /** Bilevel rows written so far (one past the highest). */
    private int rowsWritten = 0;

    public ImageBuffer() {
    }

    /**
     * A white raster of the given depth: 1, 4, 8, 24 or 32 bits per pixel.
     */
    public ImageBuffer(int width, int height, int bitDepth) {
        this.bitDepth = bitDepth;
        this.colorType = colorTypeOf(bitDepth);
        initialize(width, height, null);
        allocate();
    }

    private static int colorTypeOf(int bitDepth) {
        switch (bitDepth) {
            case 1:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            default:
                return 0;
        }
    }

    private void allocate() {
        if (colorType == 1) {
            rows = new Vector(height);
            for (int i = 0; i < height; i++) {
                rows.addElement(new short[width]);
            }
        } else if (colorType == 0) {
            pixels = new int[width * height];
            java.util.Arrays.fill(pixels, 0xffffffff);
        } else {
            bytes = new byte[getRowBytes() * height];
        }
        totalSize = (long) width * height;
    }

    // ---- what the decoders call ----

    /** True when run lengths are wanted as int[] (writeIntRuns); else as short[]. */
    public final boolean usesIntRuns() {
        return false;
    }

    public final boolean isFiltered() {
        return usesIntRuns();
    }

    public final boolean acceptsIntRuns() {
        return usesIntRuns();
    }

    /** True when decoded runs are to be passed through filterRuns before they are written. */
    public final boolean needsRunFilter() {
        return false;
    }

    public final boolean transformsRuns() {
        return needsRunFilter();
    }

    /** The first count runs of a row, as the buffer stores them. */
    public final short[] filterRuns(short[] runs, int count, int row) {
        short[] out = new short[count];
        System.arraycopy(runs, 0, out, 0, count);
        return out;
    }

    public final short[] transformRuns(short[] runs, int count, int row) {
        return filterRuns(runs, count, row);
    }

    /** Drops the last n bilevel rows written (a failed decode attempt); they become white. */
    public final void resetRows(int n) {
        if (rows == null) {
            return;
        }
        int from = Math.max(0, rowsWritten - n);
        for (int i = from; i < rowsWritten && i < rows.size(); i++) {
            java.util.Arrays.fill((short[]) rows.elementAt(i), (short) 0);
        }
        rowsWritten = from;
    }

    /**
     * Stores a bilevel row given as run lengths (unsigned), alternating white and black and
     * starting with white. Runs past the width are cut off.
     */
    public final void setRunRow(int row, short[] runs, int count) {
        int[] r = new int[count];
        for (int i = 0; i < count; i++) {
            r[i] = runs[i] & 0xffff;
        }
        setRunRow(row, r, count);
    }

    public final void setRunRow(int row, int[] runs, int count) {
        if (rows == null || row < 0 || row >= height) {
            return;
        }
        short[] line = (short[]) rows.elementAt(row);
        int x = 0;
        boolean black = false;
        for (int i = 0; i < count && x < width; i++) {
            int end = Math.min(width, x + Math.max(runs[i], 0));
            for (int k = x; k < end; k++) {
                line[k] = (short) (black ? 0xff : 0);
            }
            x = end;
            black = !black;
        }
        for (int k = x; k < width; k++) {
            line[k] = 0;
        }
        rowsWritten = Math.max(rowsWritten, row + 1);
    }

    /** The pixel bytes of a 4-bit or 8-bit buffer, which decoders may fill directly. */
    public final byte[] getPixelBytes() {
        return bytes;
    }

    public final byte[] getByteBuffer() {
        return getPixelBytes();
    }

    public final byte[] getRawBytes() {
        return getPixelBytes();
    }

    public final boolean hasPixelBytes() {
        return bytes != null;
    }

    public final boolean hasByteBuffer() {
        return hasPixelBytes();
    }

    public final int getRowCount() {
        return height;
    }

    public final int getHeight() {
        return getRowCount();
    }

    /** Writes count pixel bytes starting at 1-based row first (below 1: after the last block). */
    public final void writeBytes(byte[] data, int count, Object owner, int first, int last, boolean flag) {
        if (bytes == null) {
            bytes = new byte[getRowBytes() * height];
        }
        int offset = first >= 1 ? (first - 1) * getRowBytes() : cursor;
        int n = Math.max(0, Math.min(count, Math.min(data.length, bytes.length - offset)));
        System.arraycopy(data, 0, bytes, offset, n);
        cursor = offset + n;
    }

    public final void setByteRows(byte[] data, int count, Object owner, int first, int last, boolean flag) {
        writeBytes(data, count, owner, first, last, flag);
    }

    /** Writes count ARGB pixels starting at 1-based row first (below 1: after the last block). */
    public final void writePixels(int[] data, int count, Object owner, int first, int last, boolean flag) {
        if (pixels == null) {
            pixels = new int[width * height];
            java.util.Arrays.fill(pixels, 0xffffffff);
            if (colorType != 0) {
                colorType = 0;
                bitDepth = 24;
                rows = null;
            }
        }
        int offset = first >= 1 ? (first - 1) * width : cursor;
        int n = Math.max(0, Math.min(count, Math.min(data.length, pixels.length - offset)));
        System.arraycopy(data, 0, pixels, offset, n);
        cursor = offset + n;
    }

    public final void setRgbRows(int[] data, int count, Object owner, int first, int last, boolean flag) {
        writePixels(data, count, owner, first, last, flag);
    }

    public final void writeRow(int[] data, int count, Component client, int first, int last, boolean flag) {
        writePixels(data, count, client, first, last, flag);
    }

    // ---- what ImageAdjuster calls ----

    /** Makes this buffer an empty raster of the given size, keeping its depth and palette. */
    public final void initialize(int width, int height, Component client) {
        this.width = width;
        this.height = height;
        this.rows = null;
        this.bytes = null;
        this.pixels = null;
        this.cursor = 0;
        this.rowsWritten = 0;
        this.totalSize = 0L;
    }

    /** Sets the pixel bytes of a 4-bit or 8-bit raster of this size (told apart by their number). */
    public final void setBytes(byte[] values) {
        this.bytes = values;
        this.cursor = values == null ? 0 : values.length;
        if (values != null) {
            colorType = values.length >= width * height ? 3 : 2;
            bitDepth = colorType == 3 ? 8 : 4;
        }
    }

    public final void endWrite(Component client) {
        flush(client);
        cursor = 0;
    }

    /** Brings totalSize up to date with the store. */
    public final void flush(Component client) {
        if (rows != null) {
            totalSize = (long) rows.size() * width;
        } else if (pixels != null) {
            totalSize = pixels.length;
        } else if (bytes != null) {
            totalSize = bytes.length;
        }
    }

    public final Vector getRows() {
        return rows;
    }

    /** True when a bilevel buffer keeps its rows as bytes (one per pixel) instead of the rows vector. */
    public final boolean isPacked() {
        return bitDepth == 1 && rows == null;
    }

    /** Bytes per row: 1 per pixel for bilevel, (width+1)/2 for 4-bit, width for 8-bit, 4 per pixel for RGB. */
    public final int getRowBytes() {
        switch (colorType) {
            case 2:
                return (width + 1) / 2;
            case 0:
                return width * 4;
            default:
                return width;
        }
    }

    /** Copies the bytes of a row; a bilevel row gives 0 (white) or 0xff (black) per pixel. */
    public final void readRowBytes(int row, byte[] dst) {
        if (rows != null) {
            short[] line = (short[]) rows.elementAt(row);
            int n = Math.min(dst.length, line.length);
            for (int i = 0; i < n; i++) {
                dst[i] = (byte) (line[i] != 0 ? 0xff : 0);
            }
        } else if (bytes != null) {
            int n = getRowBytes();
            System.arraycopy(bytes, row * n, dst, 0, Math.min(n, dst.length));
        } else if (pixels != null) {
            for (int i = 0; i < width && 4 * i + 3 < dst.length; i++) {
                int p = pixels[row * width + i];
                dst[4 * i] = (byte) (p >>> 24);
                dst[4 * i + 1] = (byte) (p >> 16);
                dst[4 * i + 2] = (byte) (p >> 8);
                dst[4 * i + 3] = (byte) p;
            }
        }
    }

    public final void copyRowBytes(int row, byte[] dst) {
        readRowBytes(row, dst);
    }

    /** Selects the row readIntRow reads. */
    public final void setRow(int row) {
        currentRow = row;
    }

    /** Reads the selected row as ARGB pixels. */
    public final void readIntRow(int[] dst, int count) {
        int n = Math.min(count, Math.min(dst.length, width));
        for (int x = 0; x < n; x++) {
            dst[x] = getRGB(x, currentRow);
        }
    }

    public final int[] getPalette() {
        return palette;
    }

    public final void setPalette(int[] palette) {
        this.palette = palette;
    }

    /** The colour bilevel pixels are drawn in when this buffer is a mask; null for black. */
    public final Color getTint() {
        return tint;
    }

    /** The buffer this one was made from, kept to go back to. */
    public final void setBacking(ImageBuffer backing) {
        this.backing = backing;
    }

    /** Takes over the size, depth and pixels of source. */
    public final void assignFrom(ImageBuffer source, Component client) {
        if (source == null || source == this) {
            return;
        }
        width = source.width;
        height = source.height;
        colorType = source.colorType;
        bitDepth = source.bitDepth;
        rows = source.rows;
        bytes = source.bytes;
        pixels = source.pixels;
        palette = source.palette;
        tint = source.tint;
        totalSize = source.totalSize;
        rowsWritten = source.rowsWritten;
    }

    /** Sets the colour mask laid over this buffer. */
    public final void assignMask(ImageBuffer mask, Component client) {
        this.mask = mask;
    }

    /**
     * A copy turned by rotation degrees (clockwise) about the centre and moved by (dx, dy), on a
     * white canvas of the given size (null: this buffer's size). A resampling other than 0
     * interpolates; otherwise the nearest pixel is taken. Bilevel buffers stay bilevel (darker than
     * mid-grey is black), all others become RGB.
     */
    public final ImageBuffer transform(double rotation, Component client, int resampling, boolean flag, double dx,
            double dy, ProgressListener listener, Dimension size, Object key, boolean broadcast) {
        int w = size != null ? size.width : width;
        int h = size != null ? size.height : height;
        BufferedImage dst = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        try {
            g.setColor(Color.white);
            g.fillRect(0, 0, w, h);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, resampling != 0
                    ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                    : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            AffineTransform at = new AffineTransform();
            at.translate(dx, dy);
            at.rotate(Math.toRadians(rotation), width / 2.0, height / 2.0);
            g.drawImage(toImage(), at, null);
        } finally {
            g.dispose();
        }
        return fromImage(dst, bitDepth == 1 ? 1 : 24);
    }

    // ---- images ----

    /** The ARGB colour of a pixel, read from whichever store holds the pixels. */
    public final int getRGB(int x, int y) {
        if (rows != null) {
            return ((short[]) rows.elementAt(y))[x] != 0 ? 0xff000000 : 0xffffffff;
        }
        if (pixels != null) {
            return pixels[y * width + x];
        }
        switch (colorType) {
            case 1:
                return bytes[y * width + x] != 0 ? 0xff000000 : 0xffffffff;
            case 2: {
                int b = bytes[y * getRowBytes() + x / 2] & 0xff;
                int v = (x & 1) == 0 ? b >> 4 : b & 0x0f;
                return palette != null ? 0xff000000 | palette[v] : 0xff000000 | (v * 17) * 0x010101;
            }
            default: {
                int v = bytes[y * width + x] & 0xff;
                return palette != null ? 0xff000000 | palette[v] : 0xff000000 | v * 0x010101;
            }
        }
    }

    /**
     * The raster as an image: TYPE_BYTE_BINARY for bilevel buffers, TYPE_INT_RGB otherwise.
     */
    public final BufferedImage toImage() {
        if (rows != null || (colorType == 1 && pixels == null)) {
            BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_BYTE_BINARY);
            byte[] data = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
            int stride = (width + 7) / 8;
            java.util.Arrays.fill(data, (byte) 0xff);
            byte[] row = new byte[width];
            for (int y = 0; y < height; y++) {
                readRowBytes(y, row);
                for (int x = 0; x < width; x++) {
                    if (row[x] != 0) {
                        data[y * stride + x / 8] &= (byte) ~(0x80 >> (x & 7));
                    }
                }
            }
            return img;
        }
        BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        int[] data = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        if (pixels != null) {
            System.arraycopy(pixels, 0, data, 0, Math.min(pixels.length, data.length));
        } else {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    data[y * width + x] = getRGB(x, y);
                }
            }
        }
        return img;
    }

    /**
     * A buffer holding an image: bilevel (pixels darker than mid-grey are black) when bitDepth is
     * 1, RGB otherwise.
     */
    public static ImageBuffer fromImage(BufferedImage img, int bitDepth) {
        int w = img.getWidth(), h = img.getHeight();
        ImageBuffer buf = new ImageBuffer(w, h, bitDepth == 1 ? 1 : 24);
        int[] line = new int[w];
        for (int y = 0; y < h; y++) {
            img.getRGB(0, y, w, 1, line, 0, w);
            if (bitDepth == 1) {
                short[] row = (short[]) buf.rows.elementAt(y);
                for (int x = 0; x < w; x++) {
                    int p = line[x];
                    int lum = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
                    row[x] = (short) (lum < 128 ? 0xff : 0);
                }
            } else {
                System.arraycopy(line, 0, buf.pixels, y * w, w);
            }
        }
        buf.rowsWritten = h;
        return buf;
    }

    /**
     * Copies all rows of part (of the same width and depth) into this buffer from row first on,
     * as far as this buffer reaches.
     */
    public final void copyRows(ImageBuffer part, int first) {
        int n = Math.min(part.height, height - first);
        if (n <= 0) {
            return;
        }
        if (rows != null && part.rows != null) {
            for (int i = 0; i < n; i++) {
                rows.setElementAt(part.rows.elementAt(i), first + i);
            }
            rowsWritten = Math.max(rowsWritten, first + n);
        } else if (bytes != null && part.bytes != null) {
            int rb = getRowBytes();
            System.arraycopy(part.bytes, 0, bytes, first * rb, Math.min(n * rb, part.bytes.length));
        } else if (part.pixels != null) {
            if (pixels == null) {
                writePixels(new int[0], 0, null, 1, 1, false);
            }
            System.arraycopy(part.pixels, 0, pixels, first * width, Math.min(n * width, part.pixels.length));
        }
    }
}
