/*
 * Adapts JPEG saving to the ImageWriter interface by forwarding every method to a single
 * JpegImageWriterImpl owned by each instance. Arguments and results pass through unchanged. The
 * wrapper keeps no other state, so the parent id, output params and anything carried from
 * saveStart through saveImage to saveEnd live in that delegate.
 */
package ji.filter.output;

import java.util.Properties;

import app.image.Image2;
import ji.document.DocumentPanel;
import ji.io.ByteSink;
import ji.v1event.ProgressListener;

/**
 * Writes JPG format images.
 */
public class jiJPEGWriter implements ji.filter.output.ImageWriter {
    /**
     * Built once per wrapper and not reassigned in this class, so every call reaches the same
     * delegate.
     */
    JpegImageWriterImpl writer = new JpegImageWriterImpl();

    public String getParentId() {
	return writer.getParentId();
    }

    public void setParentId(String id) {
	writer.setParentId(id);
    }

    public void setImageOutputParams(Properties params) {
	writer.setImageOutputParams(params);
    }

    public boolean saveImage(ByteSink sink, ByteSink thumbSink, String transform, String name, Image2 image, DocumentPanel part,
	    boolean process, boolean save, int index, String compression, int orientation, int units, int xpix, int ypix, boolean outputReduction, int w, int h, ProgressListener pl,
	    boolean showProgress, Object hints, boolean isNew, boolean thumbnailsOnly, int saveWidth, int saveHeight) throws Exception {
	// All 24 arguments go through by position; many are same-typed ints, so a reorder here would
	// still compile yet silently swap values such as xpix and ypix.
	return writer.saveImage(sink, thumbSink, transform, name, image, part, process, save, index, compression, orientation, units, xpix, ypix, outputReduction, w, h, pl, showProgress, hints, isNew, thumbnailsOnly, saveWidth, saveHeight);
    }

    public void releaseResources() {
	writer.releaseResources();
    }

    public String getSaveExtension() {
	return writer.getSaveExtension();
    }

    public boolean saveEnd(ByteSink sink, ProgressListener pl, DocumentPanel part, String transform, boolean[] namingCounter) throws Exception {
	return writer.saveEnd(sink, pl, part, transform, namingCounter);
    }

    public boolean saveStart(int times, boolean[] namingCounter) throws Exception {
	return writer.saveStart(times, namingCounter);
    }

    public boolean supportsMultiPage() {
	return writer.supportsMultiPage();
    }
}
