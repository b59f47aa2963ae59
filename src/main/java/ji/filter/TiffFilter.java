/*
 * Parses a TIFF file held in a ByteSink and decodes its pages on demand. open must be called
 * first: it follows the chain of image file directories from the header, decodes each entry's
 * value and keeps the non-thumbnail directories as pages. setPageParams and getImage read a page's
 * fields from its directory without touching pixel data. decodePageBuffer locks the sink, checks
 * the page layout, decodes each strip with the decoder for its compression into a buffer of its
 * own and copies the rows into a page buffer. That buffer stays cached until another page is
 * decoded or abort or close runs. bigEndian, set while reading the header, governs every later
 * multi-byte read.
 */
package ji.filter;

import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import app.decode.CcittFaxDecoder;
import app.decode.G4Decoder;
import app.decode.ImageDecoder;
import app.decode.LzwDecoder;
import app.decode.RleDecoder;
import app.image.DecodeParams;
import app.image.ImageBuffer;
import image.filter.tiff.TiffConstants;
import image.filter.tiff.TiffDirectory;
import image.filter.tiff.TiffImage;
import image.filter.tiff.TiffTag;
import ji.io.ByteSink;
import ji.io.ByteSource;
import ji.util.Environment;

/**
 * The TIFF format: reads the image file directories (one page each) into TiffDirectory objects and
 * decodes a page strip by strip with the decoders of app.decode. Compressions: 1 (none), 2
 * (Modified Huffman), 3 (CCITT T.4), 4 (CCITT T.6), 5 (LZW, with horizontal predictor) and 32773
 * (PackBits); 1, 4, 8, 24 and 32 bits per pixel in one plane, in strips.
 */
public class TiffFilter extends Filter {

    /** Zero bytes after a CCITT strip. */
    private static final int CCITT_PADDING = 2;

    /**
     * Every seek followed by a read here runs under the sink's monitor, taken by open and
     * decodePageBuffer, because the sink's position is shared.
     */
    private final ByteSink sink;
    private final Object owner;
    private final String name;
    /**
     * Set from the header's byte-order mark; toUnsigned reads every value in this order.
     */
    private boolean bigEndian = false;
    private final Vector directories = new Vector();
    /** The last page decoded, kept for repeated calls. */
    private int cachedPage = -1;
    /**
     * abort and close reset this to null. Only a decode that ran through all strips without an
     * abort is stored.
     */
    private ImageBuffer cachedBuffer = null;

    /** name: the document, as the filter's messages name it; jobName: the log tag. */
    public TiffFilter(ByteSink sink, Object owner, String name, String jobName) {
        this.sink = sink;
        this.owner = owner;
        this.name = name;
        this.jobName = jobName;
    }

    /** True when the bytes start with a TIFF header. */
    public static boolean isTiff(byte[] head) {
        // Checks the byte-order mark ("II" little-endian, "MM" big-endian) followed by 42 in that
        // byte order.
        return head.length >= 4 && ((head[0] == 'I' && head[1] == 'I' && head[2] == 42 && head[3] == 0)
                || (head[0] == 'M' && head[1] == 'M' && head[2] == 0 && head[3] == 42));
    }

    /** Reads the header and every directory. */
    public synchronized void open() throws Exception {
        // readBytes seeks and then reads. Holding the sink keeps other users from moving its
        // position in between.
        synchronized (sink) {
            readDirectories();
        }
    }

    private void readDirectories() throws Exception {
        byte[] head = readBytes(0L, 8);
        if (!isTiff(head)) {
            throw new Exception("not a TIFF document: " + name);
        }
        bigEndian = head[0] == 'M';
        // Header bytes 4 to 7 hold the offset of the first directory.
        long next = toUnsigned(head, 4, 4);
        Hashtable seen = new Hashtable();
        // The loop stops at offset 0 (end of the chain), at an offset past the data, or at an
        // offset already visited. A chain that points back on itself therefore cannot loop
        // forever.
        while (next > 0 && next < sink.length() && seen.get(new Long(next)) == null) {
            seen.put(new Long(next), Boolean.TRUE);
            TiffDirectory dir = new TiffDirectory();
            next = readDirectory(dir, next);
            // Reduced-resolution directories are still read, so their next link is followed, but
            // they are not counted as pages.
            if (!isThumbnail(dir)) {
                directories.addElement(dir);
            }
        }
        pageCount = directories.size();
        // A file whose directories are all thumbnails has no pages, and open fails.
        loaded = pageCount > 0;
        if (!loaded) {
            throw new Exception("no pages in TIFF document: " + name);
        }
    }

    /** Reduced-resolution images (NewSubfileType bit 0) are not pages. */
    private static boolean isThumbnail(TiffDirectory dir) {
        return (intValue(dir, TiffConstants.NEW_SUBFILE_TYPE, 0) & 1) != 0;
    }

    /** Reads the directory at offset; returns the offset of the next one (0 for none). */
    private long readDirectory(TiffDirectory dir, long offset) throws Exception {
        // A directory is a 2-byte entry count, then count 12-byte entries, then a 4-byte offset of
        // the next directory. The entries and that offset are read in one go.
        int count = (int) toUnsigned(readBytes(offset, 2), 0, 2);
        byte[] entries = readBytes(offset + 2, count * 12 + 4);
        dir.entryCount = count;
        dir.dataStart = offset;
        dir.littleEndianFlag = !bigEndian;
        for (int i = 0; i < count; i++) {
            // Entry layout: tag id (2 bytes), type (2), value count (4), then either the value
            // itself or its offset (4).
            int p = i * 12;
            TiffTag tag = new TiffTag((int) toUnsigned(entries, p, 2), (int) toUnsigned(entries, p + 2, 2), 0);
            tag.count = (int) toUnsigned(entries, p + 4, 4);
            tag.index = i;
            tag.position = (int) offset + 2 + p;
            // Types outside typeSizes, or with size 0, cannot be sized. Their entries are skipped
            // and left out of the directory.
            int size = tag.type > 0 && tag.type < TiffConstants.typeSizes.length ? TiffConstants.typeSizes[tag.type] : 0;
            if (size == 0) {
                continue;
            }
            long length = (long) size * tag.count;
            byte[] data;
            // Values of 4 bytes or less sit in the entry itself. Two SHORTs (2 * 2 = 4 bytes) are
            // copied from the entry, and tag.offset then points at the entry's value field in the
            // file.
            if (length <= 4) {
                data = new byte[(int) length];
                System.arraycopy(entries, p + 8, data, 0, (int) length);
                tag.offset = tag.position + 8;
            } else {
                tag.offset = (int) toUnsigned(entries, p + 8, 4);
                // Longer values are read from the offset stored in the entry; three RATIONALs (3 *
                // 8 = 24 bytes) come from there.
                data = readBytes(tag.offset, (int) length);
            }
            tag.valueOffset = tag.offset;
            tag.valueLength = (int) length;
            tag.value = decodeValue(tag.type, tag.count, data);
            dir.putTag(tag);
        }
        dir.columnCount = intValue(dir, TiffConstants.IMAGE_WIDTH, 0);
        dir.rowCount = intValue(dir, TiffConstants.IMAGE_LENGTH, 0);
        // The 4 bytes after the last entry are the offset of the next directory.
        return toUnsigned(entries, count * 12, 4);
    }

    /** ASCII values become a String, rationals a double[], all others an int[]. */
    private Object decodeValue(int type, int count, byte[] data) {
        // Type 2 is ASCII: the string ends at the first NUL byte, or at the end of the data.
        if (type == 2) {
            int end = 0;
            while (end < data.length && data[end] != 0) {
                end++;
            }
            return new String(data, 0, end);
        }
        // Types 5 (RATIONAL) and 10 (SRATIONAL) are pairs of 4-byte numerator and denominator. A
        // zero denominator gives 0.0 rather than infinity or NaN.
        if (type == 5 || type == 10) {
            double[] d = new double[count];
            for (int i = 0; i < count; i++) {
                long num = toUnsigned(data, i * 8, 4), den = toUnsigned(data, i * 8 + 4, 4);
                if (type == 10) {
                    // For signed rationals the int casts read the unsigned 32-bit values as
                    // signed, so 0xFFFFFFFF becomes -1.
                    num = (int) num;
                    den = (int) den;
                }
                d[i] = den == 0 ? 0.0 : (double) num / den;
            }
            return d;
        }
        // Types 11 (FLOAT) and 12 (DOUBLE) are rebuilt from their raw bits.
        if (type == 11 || type == 12) {
            double[] d = new double[count];
            for (int i = 0; i < count; i++) {
                d[i] = type == 11 ? Float.intBitsToFloat((int) toUnsigned(data, i * 4, 4))
                        : Double.longBitsToDouble(toUnsigned(data, i * 8, 8));
            }
            return d;
        }
        int size = TiffConstants.typeSizes[type];
        int[] v = new int[count];
        for (int i = 0; i < count; i++) {
            long u = toUnsigned(data, i * size, size);
            // Types 6 (SBYTE) and 8 (SSHORT) are sign-extended through the byte and short casts.
            // Unsigned LONG values above 2^31 - 1 wrap to negative in the int cast.
            if (type == 6) {
                u = (byte) u;
            } else if (type == 8) {
                u = (short) u;
            }
            v[i] = (int) u;
        }
        return v;
    }

    private long toUnsigned(byte[] b, int off, int size) {
        // An 8-byte value is built from two 4-byte halves, taking the high half from the first
        // four bytes in big-endian files and from the last four in little-endian files.
        if (size == 8) {
            return bigEndian ? toUnsigned(b, off, 4) << 32 | toUnsigned(b, off + 4, 4)
                    : toUnsigned(b, off + 4, 4) << 32 | toUnsigned(b, off, 4);
        }
        long v = 0;
        for (int i = 0; i < size; i++) {
            // Bytes are taken most significant first: index i for big-endian, size - 1 - i for
            // little-endian. The bytes 0x2A 0x00 in a little-endian file give 42.
            int k = bigEndian ? i : size - 1 - i;
            v = (v << 8) | (b[off + k] & 0xff);
        }
        return v;
    }

    private byte[] readBytes(long offset, int length) throws Exception {
        byte[] b = new byte[length];
        sink.seek(offset);
        int n = sink.read(b);
        // Any short read, including -1 at the end of the data, is an error, so callers always get
        // length bytes.
        if (n < length) {
            throw new Exception("TIFF document ends early: " + name);
        }
        return b;
    }

    static int[] intValues(TiffDirectory dir, int tagId) {
        TiffTag tag = dir.getTag(tagId);
        // Only integer-typed values, stored as int[], are returned; rational, float and ASCII
        // values give null.
        if (tag != null && tag.value instanceof int[]) {
            return (int[]) tag.value;
        }
        return null;
    }

    static int intValue(TiffDirectory dir, int tagId, int def) {
        int[] v = intValues(dir, tagId);
        // The first of the tag's values, or def when the tag is absent or not integer-typed.
        return v != null && v.length > 0 ? v[0] : def;
    }

    private static double doubleValue(TiffDirectory dir, int tagId, double def) {
        TiffTag tag = dir.getTag(tagId);
        // Rationals and floats are used as stored, with a fallback to integer-typed values, so a
        // resolution stored as an integer still counts.
        if (tag != null && tag.value instanceof double[] && ((double[]) tag.value).length > 0) {
            return ((double[]) tag.value)[0];
        }
        int[] v = intValues(dir, tagId);
        return v != null && v.length > 0 ? v[0] : def;
    }

    /** The directory of a page (1-based). */
    public TiffDirectory getDirectory(int page) {
        return (TiffDirectory) directories.elementAt(page - 1);
    }

    /** The image description of a page (1-based) in the form the TIFF structures keep. */
    public TiffImage getImage(int page) {
        // A new TiffImage is built on every call from the directory's tags, with the defaults
        // given here where a tag is missing.
        TiffDirectory dir = getDirectory(page);
        TiffImage img = new TiffImage();
        img.directories = new TiffDirectory[] {dir};
        img.bigEndian = bigEndian;
        img.imageWidth = intValue(dir, TiffConstants.IMAGE_WIDTH, 0);
        img.imageHeight = intValue(dir, TiffConstants.IMAGE_LENGTH, 0);
        img.samplesPerPixel = intValue(dir, TiffConstants.SAMPLES_PER_PIXEL, 1);
        img.sampleInfos[0].bitsPerSample = intValue(dir, TiffConstants.BITS_PER_SAMPLE, 1);
        img.sampleInfos[0].sampleCount = img.samplesPerPixel;
        img.sampleInfos[0].sampleFormat = intValue(dir, TiffConstants.SAMPLE_FORMAT, 1);
        img.compression = intValue(dir, TiffConstants.COMPRESSION, 1);
        img.photometric = intValue(dir, TiffConstants.PHOTOMETRIC, 0);
        img.planarConfig = intValue(dir, TiffConstants.PLANAR_CONFIG, 1);
        img.predictor = intValue(dir, TiffConstants.PREDICTOR, 1);
        // A missing RowsPerStrip defaults to the image height, which means one strip. Zero,
        // negative or larger-than-height values are clamped the same way.
        img.rowsPerStrip = intValue(dir, TiffConstants.ROWS_PER_STRIP, img.imageHeight);
        if (img.rowsPerStrip <= 0 || img.rowsPerStrip > img.imageHeight) {
            img.rowsPerStrip = img.imageHeight;
        }
        img.orientation = intValue(dir, TiffConstants.ORIENTATION, 1);
        img.resolutionUnit = intValue(dir, TiffConstants.RESOLUTION_UNIT, 2);
        img.fillOrder = intValue(dir, TiffConstants.FILL_ORDER, 1);
        img.extraSamples = intValue(dir, TiffConstants.EXTRA_SAMPLES, 0);
        // Any ExtraSamples tag marks alpha, whatever its value.
        img.hasAlpha = dir.getTag(TiffConstants.EXTRA_SAMPLES) != null;
        img.tileWidth = intValue(dir, TiffConstants.TILE_WIDTH, 0);
        img.tileHeight = intValue(dir, TiffConstants.TILE_LENGTH, 0);
        img.stripOffsets = intValues(dir, TiffConstants.STRIP_OFFSETS);
        img.stripByteCounts = intValues(dir, TiffConstants.STRIP_BYTE_COUNTS);
        // The strip count follows the offsets array. Byte counts may be missing; decodeLocked
        // handles that case.
        img.stripCount = img.stripOffsets == null ? 0 : img.stripOffsets.length;
        int[] map = intValues(dir, TiffConstants.COLOR_MAP);
        if (map != null) {
            img.colorMap = new short[map.length];
            for (int i = 0; i < map.length; i++) {
                // The colour map entries are 16-bit values kept in shorts; paletteOf takes their
                // high byte.
                img.colorMap[i] = (short) map[i];
            }
        }
        TiffTag desc = dir.getTag(TiffConstants.IMAGE_DESCRIPTION);
        if (desc != null && desc.value instanceof String) {
            img.description = (String) desc.value;
        }
        return img;
    }

    /** Sets the page fields of params for a page (1-based) without decoding it. */
    public void setPageParams(DecodeParams params, int page) {
        TiffDirectory dir = getDirectory(page);
        TiffImage img = getImage(page);
        params.page = page;
        params.width = params.baseWidth = img.imageWidth;
        params.height = params.baseHeight = img.imageHeight;
        params.compression = img.compression;
        TiffTag t4 = dir.getTag(TiffConstants.T4_OPTIONS);
        params.hasT4Options = t4 != null;
        params.t4Options = intValue(dir, TiffConstants.T4_OPTIONS, 0);
        // Only the first BitsPerSample value is used, times the samples per pixel: RGB at 8 bits
        // per sample gives 24.
        params.bitsPerPixel = img.sampleInfos[0].bitsPerSample * img.samplesPerPixel;
        params.predictor = img.predictor;
        params.byteOrder = img.fillOrder;
        params.setPhotometric(img.photometric);
        params.xResolution = (int) Math.round(doubleValue(dir, TiffConstants.X_RESOLUTION, 0.0));
        // The Y resolution defaults to the X value when absent. A missing X gives 0, and
        // pixelWidth and pixelHeight then keep their previous values.
        params.yResolution = (int) Math.round(doubleValue(dir, TiffConstants.Y_RESOLUTION, params.xResolution));
        params.resolutionUnit = img.resolutionUnit;
        params.resolution = params.xResolution;
        if (params.xResolution > 0 && params.yResolution > 0) {
            params.pixelWidth = params.xResolution;
            params.pixelHeight = params.yResolution;
        }
        TiffTag pageName = dir.getTag(TiffConstants.PAGE_NAME);
        params.label = pageName != null && pageName.value instanceof String ? (String) pageName.value : null;
        params.imageType = "TIFF";
    }

    public synchronized BufferedImage getPageImage(DecodeParams params, int page) throws Exception {
        return decodePageBuffer(params, page).toImage();
    }

    /**
     * Decodes a page (1-based) into a buffer: bilevel, 4-bit or 8-bit with palette, or RGB.
     */
    public synchronized ImageBuffer decodePageBuffer(DecodeParams params, int page) throws Exception {
        // the page and thumbnail views may decode from one sink at once: its position is shared
        synchronized (sink) {
            return decodeLocked(params, page);
        }
    }

    private ImageBuffer decodeLocked(DecodeParams params, int page) throws Exception {
        if (closed) {
            throw new Exception("document closed: " + name);
        }
        // Page fields are set even when the cached buffer is returned, so params always describe
        // the page asked for.
        setPageParams(params, page);
        // A repeat request for the last fully decoded page returns the same buffer object without
        // decoding again.
        if (page == cachedPage && cachedBuffer != null) {
            return cachedBuffer;
        }
        TiffImage img = getImage(page);
        int w = img.imageWidth, h = img.imageHeight;
        int bpp = params.bitsPerPixel;
        // Tiled pages, and pages without strip offsets, are refused before any buffer is
        // allocated.
        if (img.tileWidth > 0 || img.stripOffsets == null) {
            throw new Exception("tiled TIFF pages are not supported: " + name);
        }
        // PlanarConfiguration 2 keeps each sample in its own plane. Pages with several samples are
        // decoded only in the chunky (1) layout.
        if (img.planarConfig == 2 && img.samplesPerPixel > 1) {
            throw new Exception("planar TIFF pages are not supported: " + name);
        }
        if (bpp != 1 && bpp != 4 && bpp != 8 && bpp != 24 && bpp != 32) {
            throw new Exception("unsupported TIFF bit depth " + bpp + ": " + name);
        }
        ImageBuffer pageBuffer = new ImageBuffer(w, h, bpp);
        pageBuffer.setPalette(paletteOf(img, bpp));
        active = true;
        // aborted is cleared first, so an abort from an earlier decode does not stop this one. An
        // abort during the loop stops it after the current strip.
        aborted = false;
        try {
            for (int s = 0; s < img.stripCount && !aborted; s++) {
                // Strip s starts at row s * rowsPerStrip. With height 100 and 32 rows per strip,
                // strips start at 0, 32, 64 and 96, and the last has min(32, 100 - 96) = 4 rows.
                int first = s * img.rowsPerStrip;
                int rows = Math.min(img.rowsPerStrip, h - first);
                // Strip offsets beyond the image height end the loop.
                if (rows <= 0) {
                    break;
                }
                // When a strip has no byte count, everything from its offset to the end of the
                // sink is handed over.
                int length = img.stripByteCounts != null && s < img.stripByteCounts.length ? img.stripByteCounts[s]
                        : (int) (sink.length() - img.stripOffsets[s]);
                // Each strip is decoded with params.copy(false) rather than params itself, because
                // the PackBits bilevel path changes the width, depth and photometric of the params
                // it gets.
                ImageBuffer strip = decodeStrip(params.copy(false), img, img.stripOffsets[s], length, rows);
                pageBuffer.copyRows(strip, first);
            }
        } finally {
            active = false;
        }
        // An aborted decode is returned but not cached, so asking for the page again decodes it
        // afresh.
        if (!aborted) {
            cachedPage = page;
            cachedBuffer = pageBuffer;
        }
        return pageBuffer;
    }

    /** Colours of the values of 4-bit and 8-bit pages: the colour map, or a grey ramp with 0 white. */
    private static int[] paletteOf(TiffImage img, int bpp) {
        // Only 4-bit and 8-bit pages get a palette; all other depths get null.
        if (bpp != 4 && bpp != 8) {
            return null;
        }
        int n = 1 << bpp;
        int[] pal = new int[n];
        // The map holds n reds, then n greens, then n blues. It is used only for palette-colour
        // (photometric 3) pages whose map is complete.
        if (img.photometric == 3 && img.colorMap != null && img.colorMap.length >= 3 * n) {
            for (int i = 0; i < n; i++) {
                // The high byte of each 16-bit entry is taken, so 0xFFFF gives 255.
                int r = (img.colorMap[i] >> 8) & 0xff, g = (img.colorMap[n + i] >> 8) & 0xff, b = (img.colorMap[2 * n + i] >> 8) & 0xff;
                pal[i] = 0xff000000 | r << 16 | g << 8 | b;
            }
        } else {
            // grey values are kept with 0 as white: the decoders invert BlackIsZero data
            for (int i = 0; i < n; i++) {
                // Values run from white down to black. For 4 bits, 0 gives 255, 1 gives 255 - 17 =
                // 238 and 15 gives 0.
                int v = 255 - i * 255 / (n - 1);
                pal[i] = 0xff000000 | v * 0x010101;
            }
        }
        return pal;
    }

    /** Decodes one strip into a buffer of its own. */
    private ImageBuffer decodeStrip(DecodeParams sp, TiffImage img, int offset, int length, int rows) throws Exception {
        int w = img.imageWidth;
        int bpp = sp.bitsPerPixel;
        // The strip buffer holds only this strip's rows; decodeLocked copies them to their place
        // in the page.
        ImageBuffer buf = new ImageBuffer(w, rows, bpp);
        switch (img.compression) {
            case 1: {
                ImageDecoder dec = new ImageDecoder();
                dec.init(null, sp, buf, null, owner, jobName);
                try {
                    // Uncompressed rows are read straight from the sink at the strip's offset.
                    dec.decodeRows(sink, null, length, w, rows, sp, offset, 0, buf, owner);
                } finally {
                    dec.release();
                }
                break;
            }
            case 2:
            case 3: {
                // The decoder ends a line early when it reaches the last bits it is given, so the
                // strip is handed over followed by zero fill bytes.
                byte[] data = new byte[length];
                sink.seek(offset);
                int n = Math.max(sink.read(data), 0);
                ByteSink padded = new ByteSink(owner, jobName);
                padded.write(data, 0, n);
                padded.write(new byte[CCITT_PADDING]);
                CcittFaxDecoder dec = new CcittFaxDecoder(jobName);
                dec.start(null, sp, buf, new ByteSource(padded, sp.byteOrder), null, owner);
                try {
                    // The length passed includes the padding, while n is the number of bytes
                    // actually read, which can be fewer than the strip's byte count.
                    dec.decodeRows(rows, 0, n + CCITT_PADDING, 0);
                } finally {
                    dec.finish();
                    padded.close();
                }
                break;
            }
            case 4: {
                G4Decoder dec = new G4Decoder(jobName);
                // The G4 decoder reads from the shared sink itself; the offset and length go to
                // decodeRange instead of a seek here.
                dec.begin(null, sp, buf, new ByteSource(sink, sp.byteOrder), null, owner);
                try {
                    dec.decodeRange(rows, offset, length, 0);
                } finally {
                    dec.end();
                }
                break;
            }
            case 5: {
                byte[] data = new byte[length];
                sink.seek(offset);
                int n = sink.read(data);
                // Bilevel LZW strips are decoded as 8-bit rows of (w + 7) / 8 bytes, with
                // predictor 1 (none). A 10-pixel-wide page gives 2 bytes per row.
                if (bpp == 1) {
                    // packed bilevel rows are decoded as bytes and unpacked afterwards
                    ImageBuffer packed = new ImageBuffer((w + 7) / 8, rows, 8);
                    decodeLzw(data, n, (w + 7) / 8, rows, 8, 1, 0, packed);
                    // For photometric 1 (BlackIsZero) a 0 bit is black; otherwise a 1 bit is
                    // black.
                    unpack(packed, buf, img.photometric == 1 ? 0 : 1);
                } else {
                    // Inversion is asked for on BlackIsZero data of 8 bits or less, and on
                    // photometric 5 (separated) data above 8 bits.
                    int invert = bpp <= 8 ? (img.photometric == 1 ? 1 : 0) : (img.photometric == 5 ? 1 : 0);
                    decodeLzw(data, n, w, rows, bpp, img.predictor, invert, buf);
                }
                break;
            }
            case 32773: {
                RleDecoder dec = new RleDecoder();
                if (bpp == 1) {
                    ImageBuffer packed = new ImageBuffer((w + 7) / 8, rows, 8);
                    // For bilevel strips the RLE decoder is set to 8-bit bytes at the packed row
                    // width with photometric 0; unpack then turns those bytes into pixels.
                    sp.bitsPerPixel = 8;
                    sp.width = (w + 7) / 8;
                    sp.setPhotometric(0);
                    dec.init(null, sp, packed);
                    sink.seek(offset);
                    try {
                        dec.decodeRle(sink, null, length, sp.width, rows, sp, packed, null, owner);
                    } finally {
                        dec.release();
                    }
                    unpack(packed, buf, img.photometric == 1 ? 0 : 1);
                } else {
                    // With Environment.isInvertEnabled the decoder inverts BlackIsZero grey bytes as
                    // it decodes them, and once more when it fills the pixel bytes directly: 8-bit
                    // rows are then taken block by block, and 4-bit rows inverted back afterwards.
                    boolean invertsTwice = Environment.isInvertEnabled() && img.photometric == 1;
                    if (invertsTwice && bpp == 8) {
                        buf.setBytes(null);
                    }
                    dec.init(null, sp, buf);
                    sink.seek(offset);
                    try {
                        dec.decodeRle(sink, null, length, w, rows, sp, buf, null, owner);
                    } finally {
                        dec.release();
                    }
                    if (invertsTwice && bpp == 4) {
                        byte[] b = buf.getPixelBytes();
                        for (int i = 0; i < b.length; i++) {
                            b[i] = (byte) (255 - b[i]);
                        }
                    }
                }
                break;
            }
            default:
                throw new Exception("unsupported TIFF compression " + img.compression + ": " + name);
        }
        return buf;
    }

    private void decodeLzw(byte[] data, int length, int w, int rows, int bpp, int predictor, int invert, ImageBuffer buf)
            throws Exception {
        LzwDecoder dec = new LzwDecoder();
        dec.start(null, length);
        try {
            dec.decode(data, null, length, w, rows, bpp, predictor, invert, buf, 0, null, owner, true, 0);
        } finally {
            dec.release();
        }
    }

    /** Turns packed bilevel rows (bytes of 8 pixels, highest bit first) into the rows of buf. */
    private static void unpack(ImageBuffer packed, ImageBuffer buf, int blackBit) {
        // Packed rows are stride bytes apart. Pixel x of row y is bit 7 - (x % 8) of byte y *
        // stride + x / 8, so x = 9 reads bit 6 of the second byte.
        byte[] src = packed.getPixelBytes();
        int stride = packed.width;
        for (int y = 0; y < buf.height; y++) {
            short[] row = (short[]) buf.rows.elementAt(y);
            for (int x = 0; x < buf.width; x++) {
                int bit = (src[y * stride + x / 8] >> (7 - (x & 7))) & 1;
                // Black pixels are stored as 0xff and white as 0, the same convention as the grey
                // palettes, where 0 is white.
                row[x] = (short) (bit == blackBit ? 0xff : 0);
            }
        }
    }

    public void abort(DecodeParams params) {
        super.abort(params);
        // Dropping the cache makes the next request decode afresh instead of returning a buffer
        // from before the abort.
        cachedPage = -1;
        cachedBuffer = null;
    }

    public void close() {
        super.close();
        cachedBuffer = null;
        cachedPage = -1;
    }
}
