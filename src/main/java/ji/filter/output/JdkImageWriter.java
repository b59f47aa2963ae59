/*
 * Saves one page image through the javax.imageio writer registered for a format name. saveImage
 * takes the page bitmap from the Image2 and asks the subclass to turn the compression text into a
 * quality. encode then redraws the page onto an opaque white RGB image, writes it into memory with
 * the first matching writer, and hands all the bytes to the sink in one write. saveStart and
 * saveEnd only report success, and supportsMultiPage is false.
 */
package ji.filter.output;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import app.image.Image2;
import ji.document.DocumentPanel;
import ji.io.ByteSink;
import ji.v1event.ProgressListener;

/**
 * An ImageWriter that hands the page image to the javax.imageio writer of a format. Single-page
 * formats only.
 */
abstract class JdkImageWriter implements ImageWriter {

    /**
     * The javax.imageio format name looked up in encode, such as "jpeg" or "png".
     */
    private final String format;
    private final String extension;
    private String parentId = null;
    /**
     * Set by setImageOutputParams and cleared by releaseResources.
     */
    private Properties outputParams = null;

    JdkImageWriter(String format, String extension) {
        this.format = format;
        this.extension = extension;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String id) {
        parentId = id;
    }

    public void setImageOutputParams(Properties params) {
        outputParams = params;
    }

    /** The compression quality (0 to 1) the compression text gives, or -1 to keep the writer's default. */
    abstract float quality(String compression);

    public boolean saveImage(ByteSink sink, ByteSink thumbSink, String ext, String name, Image2 image, DocumentPanel part,
            boolean process, boolean save, int index, String compression, int arg10, int arg11, int arg12, int arg13,
            boolean outputReduction, int w, int h, ProgressListener pl, boolean showProgress, Object hints, boolean isNew,
            boolean thumbnailsOnly, int arg22, int arg23) throws Exception {
        BufferedImage page = image.getImage(true);
        // A page with no bitmap fails the save with the page name instead of returning false.
        if (page == null) {
            throw new jiImageSaveFailedException(name);
        }
        // The quality is worked out on each call: JPEG text "85" gives 0.85, while text that will
        // not parse gives -1 and keeps the writer's default.
        sink.write(encode(page, w, h, quality(compression)));
        return true;
    }

    /** The image, scaled to w by h when both are positive, in the writer's format. */
    byte[] encode(BufferedImage page, int w, int h, float quality) throws Exception {
        // Both sizes must be positive to scale; w=800 with h=0 keeps the page's own size.
        int tw = w > 0 && h > 0 ? w : page.getWidth(), th = w > 0 && h > 0 ? h : page.getHeight();
        BufferedImage rgb = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            // The target has no alpha, so it is filled white first and transparent parts of the
            // page come out white.
            g.setColor(Color.white);
            g.fillRect(0, 0, tw, th);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(page, 0, 0, tw, th, null);
        } finally {
            g.dispose();
        }
        Iterator writers = ImageIO.getImageWritersByFormatName(format);
        if (!writers.hasNext()) {
            throw new jiUnknownImageWriterException(format);
        }
        javax.imageio.ImageWriter writer = (javax.imageio.ImageWriter) writers.next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // With a negative quality, or a writer that cannot compress, the default parameters
            // are used unchanged.
            if (quality >= 0 && param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // setCompressionQuality needs a compression type to be set, so the first listed
                // type is picked when there is none.
                if (param.getCompressionType() == null) {
                    param.setCompressionType(param.getCompressionTypes()[0]);
                }
                param.setCompressionQuality(quality);
            }
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            writer.dispose();
            // Closing the stream flushes it into out, so the bytes are complete only after this.
            ios.close();
        }
        return out.toByteArray();
    }

    public void releaseResources() {
        outputParams = null;
    }

    public String getSaveExtension() {
        return extension;
    }

    public boolean saveEnd(ByteSink sink, ProgressListener pl, DocumentPanel part, String ext, boolean[] naming) {
        return true;
    }

    public boolean saveStart(int count, boolean[] naming) {
        return true;
    }

    public boolean supportsMultiPage() {
        return false;
    }
}
