/*
 * Adapts PNG saving to the ImageWriter interface by forwarding every method to a single
 * PngImageWriterImpl that each instance creates for itself. Arguments and return values pass
 * through untouched, and exceptions propagate because nothing here catches them. The wrapper holds
 * no other field.
 */
package ji.filter.output;

import java.util.Properties;

import app.image.Image2;
import ji.document.DocumentPanel;
import ji.io.ByteSink;
import ji.v1event.ProgressListener;

/**
 * Writes PNG format images.
 */
public class jiPNGWriter implements ji.filter.output.ImageWriter {
    /**
     * Not reassigned in this class, so a parent id or params set earlier go to the same object
     * that later save calls use.
     */
    PngImageWriterImpl writer = new PngImageWriterImpl();

    public String getParentId() {
	return writer.getParentId();
    }

    public void setParentId(String id) {
	writer.setParentId(id);
    }

    public boolean saveImage(ByteSink primaryByteSink, ByteSink thumbSink, String extension, String filepath, Image2 image, DocumentPanel part,
	    boolean doArtifacts, boolean flatten, int bitDepth, String compressionLevel, int xpix, int ypix, int units, int jpagestyle, boolean outputReduction, int w, int h, ProgressListener pl,
	    boolean showProgress, Object hints, boolean overWrite, boolean imageNeedsSaving, int total, int i) throws Exception {
	// Only position matters when forwarding: these parameter names are local labels, and the 24
	// values reach the delegate in the declared order.
	return writer.saveImage(primaryByteSink, thumbSink, extension, filepath, image, part, doArtifacts, flatten, bitDepth, compressionLevel, xpix, ypix, units, jpagestyle, outputReduction, w, h, pl, showProgress, hints, overWrite, imageNeedsSaving, total,
		i);
    }

    public void releaseResources() {
	writer.releaseResources();
    }

    public String getSaveExtension() {
	return writer.getSaveExtension();
    }

    public boolean saveEnd(ByteSink primaryByteSink, ProgressListener pl, DocumentPanel startPart, String extension, boolean[] overWrite) throws Exception {
	return writer.saveEnd(primaryByteSink, pl, startPart, extension, overWrite);
    }

    public boolean saveStart(int jpagestyle, boolean[] namingOption) throws Exception {
	return writer.saveStart(jpagestyle, namingOption);
    }

    public boolean supportsMultiPage() {
	return writer.supportsMultiPage();
    }

    public void setImageOutputParams(Properties params) {
	writer.setImageOutputParams(params);
    }

}
