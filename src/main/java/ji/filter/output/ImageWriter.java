package ji.filter.output;

import java.util.Properties;

import app.image.Image2;
import ji.document.DocumentPanel;
import ji.io.ByteSink;
import ji.v1event.ProgressListener;

/**
 * Saves the page shown by a page view in one image format.
 */
public interface ImageWriter {

    String getParentId();

    void setParentId(String id);

    void setImageOutputParams(Properties params);

    /**
     * Writes the image of the page view to sink. Arguments 9 to 14 are format settings (index or
     * bit depth, compression or quality, resolution and units); w and h, when positive, are the
     * size to write.
     *
     * @return true when the image was written
     */
    boolean saveImage(ByteSink sink, ByteSink thumbSink, String extension, String name, Image2 image, DocumentPanel part,
            boolean process, boolean save, int index, String compression, int arg10, int arg11, int arg12, int arg13,
            boolean outputReduction, int w, int h, ProgressListener pl, boolean showProgress, Object hints, boolean isNew,
            boolean thumbnailsOnly, int arg22, int arg23) throws Exception;

    void releaseResources();

    /** The file extension of the format. */
    String getSaveExtension();

    boolean saveEnd(ByteSink sink, ProgressListener pl, DocumentPanel part, String extension, boolean[] naming)
            throws Exception;

    boolean saveStart(int count, boolean[] naming) throws Exception;

    boolean supportsMultiPage();
}
