/*
 * Checks each strip decoder against the JDK's TIFF writer. An image is written as a single-strip
 * TIFF through TiffSamples, and Strip reads the strip's position and tags into DecodeParams while
 * keeping the whole file in a ByteSink. A decoder then fills an ImageBuffer from that strip, and
 * the buffer is compared pixel by pixel with the source image. Bilevel buffers are checked only
 * for black against non-black, 8-bit grey buffers by their stored bytes with 0 as white, and the
 * rest through getRGB. Each decoder has its own call sequence (set up, decode, then finish, end or
 * release), which the tests follow.
 */
package app.decode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;

import org.junit.jupiter.api.Test;

import app.image.DecodeParams;
import app.image.ImageBuffer;
import ji.io.ByteSink;
import ji.io.ByteSource;

/**
 * Each decoder decodes a strip the JDK's TIFF writer made from a known image; the pixels must be
 * the image's.
 */
public class DecodersTest {

    /** A TIFF page written in one strip, with its bytes in a sink. */
    static class Strip {
        ByteSink sink;
        int offset, length, photometric, t4Options = -1;
        DecodeParams params = new DecodeParams();

        /**
         * Writes img as one page whose single strip holds every row, so the first StripOffsets and
         * StripByteCounts entries describe that whole strip.
         */
        Strip(BufferedImage img, String compression, int t4Options, int predictor) throws Exception {
            byte[] tiff = TiffSamples.write(new BufferedImage[] {img}, compression, img.getHeight(), t4Options, predictor);
            TIFFDirectory dir = TiffSamples.directory(tiff, 0);
            offset = (int) TiffSamples.longs(dir, BaselineTIFFTagSet.TAG_STRIP_OFFSETS)[0];
            length = (int) TiffSamples.longs(dir, BaselineTIFFTagSet.TAG_STRIP_BYTE_COUNTS)[0];
            // Absent tags fall back to photometric 0, compression 1 and T4 options 0.
            photometric = TiffSamples.value(dir, BaselineTIFFTagSet.TAG_PHOTOMETRIC_INTERPRETATION, 0);
            params.width = img.getWidth();
            params.height = img.getHeight();
            params.compression = TiffSamples.value(dir, BaselineTIFFTagSet.TAG_COMPRESSION, 1);
            // hasT4Options is true only when the tag exists, even if its value is 0.
            params.hasT4Options = dir.getTIFFField(BaselineTIFFTagSet.TAG_T4_OPTIONS) != null;
            params.t4Options = TiffSamples.value(dir, BaselineTIFFTagSet.TAG_T4_OPTIONS, 0);
            long[] bits = TiffSamples.longs(dir, BaselineTIFFTagSet.TAG_BITS_PER_SAMPLE);
            // Bits per pixel is the first sample's bits times the sample count: 8,8,8 gives 24, a
            // single grey 8 gives 8, and no tag gives 1.
            params.bitsPerPixel = bits == null ? 1 : (int) (bits[0] * bits.length);
            params.setPhotometric(photometric);
            // The sink holds the whole file from byte 0, so offset is a file position, and callers
            // seek to it before reading the strip.
            sink = new ByteSink(null, "test");
            sink.write(tiff);
            sink.seek(0L);
        }
    }

    /**
     * A source pixel counts as black only when its RGB is 0, and a decoded one only when it is
     * exactly opaque black 0xff000000, so any other decoded value reads as white.
     */
    private static void assertBilevel(BufferedImage expected, ImageBuffer buf) {
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                boolean black = (expected.getRGB(x, y) & 0xffffff) == 0;
                assertEquals(black, buf.getRGB(x, y) == 0xff000000, "pixel " + x + "," + y);
            }
        }
    }

    /** Grey pages are kept with 0 as white; RGB pages as ARGB. */
    private static void assertPixels(BufferedImage expected, ImageBuffer buf) {
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                int want = expected.getRGB(x, y) & 0xffffff;
                int got;
                // An 8-bit buffer is compared on its stored byte, where 255 minus it gives the
                // grey written; for example, a written 200 is stored as 55. Every other depth is
                // compared on getRGB without alpha.
                if (buf.bitDepth == 8) {
                    // the grey sample as written, not getRGB's colour-converted value
                    want = expected.getRaster().getSample(x, y, 0);
                    got = 255 - (buf.getPixelBytes()[y * buf.width + x] & 0xff);
                } else {
                    got = buf.getRGB(x, y) & 0xffffff;
                }
                assertEquals(Integer.toHexString(want), Integer.toHexString(got), "pixel " + x + "," + y);
            }
        }
    }

    private static ImageBuffer ccitt(Strip s) throws Exception {
        ImageBuffer buf = new ImageBuffer(s.params.width, s.params.height, 1);
        CcittFaxDecoder dec = new CcittFaxDecoder("test");
        // The decoder ends a line early at the last bits it is given: the strip is followed by
        // zero fill bytes, as TiffFilter hands it over.
        byte[] strip = new byte[s.length + 2];
        s.sink.seek(s.offset);
        s.sink.read(strip, 0, s.length);
        ByteSink padded = new ByteSink(null, "test");
        padded.write(strip);
        // The decoder reads the padded copy from position 0 over all of its bytes, not the file at
        // the strip offset.
        dec.start(null, s.params, buf, new ByteSource(padded, 1), null, null);
        dec.decodeRows(s.params.height, 0, strip.length, 0);
        dec.finish();
        return buf;
    }

    @Test
    void ccittModifiedHuffman() throws Exception {
        // At 1900 pixels wide, a row can hold runs far past 64 pixels, which the fax codes write
        // with makeup codes.
        BufferedImage img = TiffSamples.bilevel(1900, 40, 1);
        Strip s = new Strip(img, "CCITT RLE", -1, 0);
        // 2 is the TIFF code for CCITT modified Huffman, confirming the writer used it.
        assertEquals(2, s.params.compression);
        assertBilevel(img, ccitt(s));
    }

    @Test
    void ccittT4OneDimensional() throws Exception {
        BufferedImage img = TiffSamples.bilevel(300, 50, 2);
        // T4 options 0 asks for one-dimensional coding; compression 3 is T.4.
        Strip s = new Strip(img, "CCITT T.4", 0, 0);
        assertEquals(3, s.params.compression);
        assertBilevel(img, ccitt(s));
    }

    @Test
    void ccittT4TwoDimensional() throws Exception {
        BufferedImage img = TiffSamples.bilevel(300, 50, 3);
        Strip s = new Strip(img, "CCITT T.4", 1, 0);
        // Bit 0 of T4 options set means two-dimensional T.4 coding.
        assertEquals(1, s.params.t4Options & 1);
        assertBilevel(img, ccitt(s));
    }

    @Test
    void ccittT6() throws Exception {
        BufferedImage img = TiffSamples.bilevel(1900, 40, 4);
        Strip s = new Strip(img, "CCITT T.6", -1, 0);
        assertEquals(4, s.params.compression);
        ImageBuffer buf = new ImageBuffer(img.getWidth(), img.getHeight(), 1);
        // The G4 decoder reads the strip straight from the file sink at its offset, with no padded
        // copy.
        G4Decoder dec = new G4Decoder("test");
        dec.begin(null, s.params, buf, new ByteSource(s.sink, 1), null, null);
        dec.decodeRange(img.getHeight(), s.offset, s.length, 0);
        dec.end();
        assertBilevel(img, buf);
    }

    private static ImageBuffer lzw(Strip s) throws Exception {
        ImageBuffer buf = new ImageBuffer(s.params.width, s.params.height, s.params.bitsPerPixel);
        // The strip's bytes are copied out, and the decoder is given them together with their
        // length.
        byte[] data = new byte[s.length];
        s.sink.seek(s.offset);
        s.sink.read(data);
        LzwDecoder dec = new LzwDecoder();
        dec.start(null, s.length);
        dec.decode(data, null, s.length, s.params.width, s.params.height, s.params.bitsPerPixel, s.params.predictor,
                s.photometric == 1 ? 1 : 0, buf, 0, null, null, true, 0);
        dec.release();
        return buf;
    }

    @Test
    void lzwGrey() throws Exception {
        BufferedImage img = TiffSamples.colour(70, 30, BufferedImage.TYPE_BYTE_GRAY, 5);
        Strip s = new Strip(img, "LZW", -1, 0);
        assertEquals(5, s.params.compression);
        assertPixels(img, lzw(s));
    }

    @Test
    void lzwRgbWithPredictor() throws Exception {
        BufferedImage img = TiffSamples.colour(70, 30, BufferedImage.TYPE_INT_RGB, 6);
        // Strip does not read the predictor tag, so params is set to the horizontal predictor 2
        // that the writer was given.
        Strip s = new Strip(img, "LZW", -1, 2);
        s.params.predictor = 2;
        assertPixels(img, lzw(s));
    }

    @Test
    void lzwGreyWithPredictor() throws Exception {
        BufferedImage img = TiffSamples.colour(70, 30, BufferedImage.TYPE_BYTE_GRAY, 7);
        Strip s = new Strip(img, "LZW", -1, 2);
        s.params.predictor = 2;
        assertPixels(img, lzw(s));
    }

    /** Separated (CMYK) strips are inverted with or without a predictor; the fourth byte is black. */
    @Test
    void lzwSeparatedWithoutPredictor() throws Exception {
        // Random ARGB pixels, whose alpha byte the test reads as the black sample of a separated
        // page.
        BufferedImage img = new BufferedImage(70, 30, BufferedImage.TYPE_INT_ARGB);
        java.util.Random r = new java.util.Random(11);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, r.nextInt());
            }
        }
        Strip s = new Strip(img, "LZW", -1, 0);
        ImageBuffer buf = new ImageBuffer(s.params.width, s.params.height, 32);
        byte[] data = new byte[s.length];
        s.sink.seek(s.offset);
        s.sink.read(data);
        LzwDecoder dec = new LzwDecoder();
        dec.start(null, s.length);
        // Depth 32 and the next two arguments, both 1, are passed directly rather than taken from
        // params.
        dec.decode(data, null, s.length, s.params.width, s.params.height, 32, 1, 1, buf, 0, null, null, true, 0);
        dec.release();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // Expected colour: k = 255 - alpha, and each RGB channel c becomes k * (255 - c) /
                // 255. For example, 0x80FF4000 gives k 127 and channels 0, 95 and 127, which makes
                // 0x005f7f.
                int p = img.getRGB(x, y), k = 255 - (p >>> 24), want = 0;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    want |= (k * (255 - ((p >> shift) & 255)) / 255) << shift;
                }
                assertEquals(Integer.toHexString(want), Integer.toHexString(buf.getRGB(x, y) & 0xffffff), "pixel " + x + "," + y);
            }
        }
    }

    @Test
    void packBits() throws Exception {
        BufferedImage img = TiffSamples.colour(70, 30, BufferedImage.TYPE_INT_RGB, 8);
        Strip s = new Strip(img, "PackBits", -1, 0);
        // 32773 is the TIFF code for PackBits.
        assertEquals(32773, s.params.compression);
        ImageBuffer buf = new ImageBuffer(img.getWidth(), img.getHeight(), 24);
        RleDecoder dec = new RleDecoder();
        dec.init(null, s.params, buf);
        // decodeRle is given the sink and a length but no offset, so the sink is positioned at the
        // strip first.
        s.sink.seek(s.offset);
        dec.decodeRle(s.sink, null, s.length, img.getWidth(), img.getHeight(), s.params, buf, null, null);
        dec.release();
        assertPixels(img, buf);
    }

    @Test
    void uncompressedBilevelAndGrey() throws Exception {
        // Width 61 is not a multiple of 8, so each bilevel row ends with 3 pad bits inside its
        // eighth byte.
        BufferedImage[] imgs = {TiffSamples.bilevel(61, 20, 9), TiffSamples.colour(61, 20, BufferedImage.TYPE_BYTE_GRAY, 9)};
        for (int i = 0; i < imgs.length; i++) {
            // A null compression writes the strip uncompressed, which is code 1.
            Strip s = new Strip(imgs[i], null, -1, 0);
            assertEquals(1, s.params.compression);
            ImageBuffer buf = new ImageBuffer(s.params.width, s.params.height, s.params.bitsPerPixel);
            ImageDecoder dec = new ImageDecoder();
            dec.init(null, s.params, buf, null, null, "test");
            // Unlike the RLE decoder, this one takes the strip offset as an argument.
            dec.decodeRows(s.sink, null, s.length, s.params.width, s.params.height, s.params, s.offset, 0, buf, null);
            dec.release();
            if (i == 0) {
                assertBilevel(imgs[i], buf);
            } else {
                assertPixels(imgs[i], buf);
            }
        }
    }

    /** Alternating pixels make a run of each; a row that starts black has one more, empty, white run. */
    @Test
    void uncompressedBilevelAlternatingPixels() throws Exception {
        BufferedImage img = new BufferedImage(61, 2, BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < img.getWidth(); x++) {
            // Row 0 turns white at even x and row 1 at odd x, while the rest stays black, so each
            // row alternates and row 1 starts black.
            img.setRGB(x, x % 2, 0xffffffff);
        }
        Strip s = new Strip(img, null, -1, 0);
        ImageBuffer buf = new ImageBuffer(s.params.width, s.params.height, 1);
        ImageDecoder dec = new ImageDecoder();
        dec.init(null, s.params, buf, null, null, "test");
        dec.decodeRows(s.sink, null, s.length, s.params.width, s.params.height, s.params, s.offset, 0, buf, null);
        dec.release();
        assertBilevel(img, buf);
    }
}
