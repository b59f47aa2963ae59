/*
 * Writes a two-page LZW TIFF with the JDK's writer and opens it with TiffFilter. For each page it
 * compares a fixed set of baseline tags, and the total tag count, with the directory the JDK reads
 * back. It also checks that the tags come back sorted by their number compared as text, and checks
 * the second page's width and samples per pixel.
 */
package image.filter.tiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;

import org.junit.jupiter.api.Test;

import app.decode.TiffSamples;
import ji.filter.TiffFilter;
import ji.io.ByteSink;

/**
 * The directories TiffFilter reads into TiffDirectory hold the tags the JDK wrote.
 */
public class TiffDirectoryTest {

    @Test
    void tagsOfEachPage() throws Exception {
        // Page 1 is bilevel at 100 by 40 and page 2 is RGB at 30 by 20, so the two directories
        // differ.
        BufferedImage[] pages = {TiffSamples.bilevel(100, 40, 1), TiffSamples.colour(30, 20, BufferedImage.TYPE_INT_RGB, 2)};
        byte[] tiff = TiffSamples.write(pages, "LZW", 8, -1, 0);
        ByteSink sink = new ByteSink(null, "test");
        sink.write(tiff);
        TiffFilter filter = new TiffFilter(sink, null, "test", "test");
        filter.open();
        assertEquals(2, filter.getPageCount());
        for (int p = 0; p < 2; p++) {
            TIFFDirectory jdk = TiffSamples.directory(tiff, p);
            // TiffFilter numbers pages from 1, while TiffSamples.directory counts from 0.
            TiffDirectory dir = filter.getDirectory(p + 1);
            int[] tags = {BaselineTIFFTagSet.TAG_IMAGE_WIDTH, BaselineTIFFTagSet.TAG_IMAGE_LENGTH,
                BaselineTIFFTagSet.TAG_COMPRESSION, BaselineTIFFTagSet.TAG_PHOTOMETRIC_INTERPRETATION,
                BaselineTIFFTagSet.TAG_STRIP_OFFSETS, BaselineTIFFTagSet.TAG_STRIP_BYTE_COUNTS,
                BaselineTIFFTagSet.TAG_ROWS_PER_STRIP};
            for (int t = 0; t < tags.length; t++) {
                long[] want = TiffSamples.longs(jdk, tags[t]);
                int[] got = (int[]) dir.getTag(tags[t]).value;
                // The tag values are int arrays; widening them to long lets them be compared with
                // the JDK's long values.
                long[] gotLong = new long[got.length];
                for (int i = 0; i < got.length; i++) {
                    gotLong[i] = got[i];
                }
                assertArrayEquals(want, gotLong, "tag " + tags[t] + " page " + p);
            }
            assertEquals(jdk.getTIFFFields().length, dir.tagCount());
            // the tags come back ordered by their number as text
            TiffTag[] sorted = dir.getTags();
            for (int i = 1; i < sorted.length; i++) {
                // This is a text comparison, not a numeric one: "1000" would sort before "257".
                assertEquals(true, String.valueOf(sorted[i - 1].tag).compareTo(String.valueOf(sorted[i].tag)) < 0);
            }
        }
        assertEquals(pages[1].getWidth(), filter.getImage(2).imageWidth);
        // An RGB page has three samples per pixel.
        assertEquals(3, filter.getImage(2).samplesPerPixel);
    }
}
