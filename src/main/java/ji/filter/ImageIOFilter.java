/*
 * Wraps a javax.imageio reader around a full in-memory copy of the document's bytes. open must run
 * first: it copies the sink, takes the first reader ImageIO offers for the stream and sets
 * pageCount from the reader's image count. setPageParams asks the reader for a page's size without
 * decoding it. getPageImage reads the page and returns 1-bit binary and INT_RGB images as they
 * are, while any other type is drawn onto a white RGB image. close disposes the reader and the
 * stream, after which getPageImage throws.
 */
package ji.filter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import app.image.DecodeParams;
import ji.io.ByteSink;

/**
 * The formats the JDK reads (JPEG, PNG, GIF, BMP, ...): the document is handed to a javax.imageio
 * reader; each image of the file (the frames of a GIF) is a page.
 */
public class ImageIOFilter extends Filter {

    private final String name;
    private ImageReader reader = null;
    private ImageInputStream input = null;
    private String formatName = null;

    /** name: the document, as the filter's messages name it; jobName: the log tag. */
    public ImageIOFilter(String name, String jobName) {
        this.name = name;
        this.jobName = jobName;
    }

    /** Reads the whole document from sink and finds a reader for it. */
    public synchronized void open(ByteSink sink) throws Exception {
        byte[] data;
        int n;
        synchronized (sink) {
            data = new byte[(int) sink.length()];
            sink.seek(0L);
            n = sink.read(data);
        }
        // A short read means the sink gave fewer bytes than its length reports, and the document
        // is refused.
        if (n < data.length) {
            throw new Exception("document ends early: " + name);
        }
        input = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator readers = ImageIO.getImageReaders(input);
        if (!readers.hasNext()) {
            input.close();
            input = null;
            throw new Exception("unknown document format: " + name);
        }
        reader = (ImageReader) readers.next();
        // seekForwardOnly is false so pages can be read in any order, and ignoreMetadata is true.
        reader.setInput(input, false, true);
        formatName = reader.getFormatName().toUpperCase();
        // getNumImages(true) may scan the stream to count frames; a result below one still gives
        // one page.
        pageCount = Math.max(reader.getNumImages(true), 1);
        loaded = true;
    }

    public synchronized void setPageParams(DecodeParams params, int page) throws Exception {
        params.page = page;
        // Reader indices are 0-based, so page 1 is image 0.
        params.width = params.baseWidth = reader.getWidth(page - 1);
        params.height = params.baseHeight = reader.getHeight(page - 1);
        params.imageType = formatName;
        // This reports 24 bits even for bilevel images; getPageImage sets 1 once the decoded image
        // turns out to be 1-bit binary.
        params.bitsPerPixel = 24;
        params.compression = 1;
    }

    public synchronized BufferedImage getPageImage(DecodeParams params, int page) throws Exception {
        if (closed || reader == null) {
            throw new Exception("document closed: " + name);
        }
        setPageParams(params, page);
        active = true;
        try {
            BufferedImage img = reader.read(page - 1);
            if (img.getType() == BufferedImage.TYPE_BYTE_BINARY && img.getColorModel().getPixelSize() == 1) {
                params.bitsPerPixel = 1;
                return img;
            }
            if (img.getType() == BufferedImage.TYPE_INT_RGB) {
                return img;
            }
            // transparent parts are shown on white
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            try {
                g.setColor(Color.white);
                g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
                g.drawImage(img, 0, 0, null);
            } finally {
                g.dispose();
            }
            return rgb;
        } finally {
            // Cleared in finally, so a read that throws does not leave the filter marked as
            // decoding.
            active = false;
        }
    }

    public synchronized void close() {
        super.close();
        try {
            if (reader != null) {
                reader.dispose();
            }
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }
        // Both fields are cleared even if disposing failed, so later getPageImage calls see reader
        // == null and throw.
        reader = null;
        input = null;
    }
}
