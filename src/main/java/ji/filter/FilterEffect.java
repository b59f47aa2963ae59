package ji.filter;

import java.awt.Dimension;

import app.image.DecodeParams;
import app.image.RenderOptions;
import ji.io.ByteSink;

/**
 * Opens a document: finds its format from its first bytes (TIFF, else the types and name given:
 * plain text), or hands it to the JDK's image readers (JPEG, PNG, GIF, BMP), opens the filter of
 * that format and returns the document's params with the filter in their filter field, the page
 * count and the fields of the first page asked for. decode, createImage and openDocument are one
 * operation.
 */
public class FilterEffect {

    private FilterEffect() {
    }

    /**
     * @param source      where the document came from (a String, URL or other object)
     * @param sink        the document's bytes
     * @param url         the source as text
     * @param localFile   the local file the sink reads
     * @param panel       the panel the document is opened for
     * @param docType     the document's type: a mime type, file type or file name
     * @param docMime     the transport's content type
     * @param jobName     the log tag
     * @param thumbnails  opened for the thumbnail view
     * @param pageWidth   the size thumbnails are made at (the panel's thumbnail size), not a page
     *                    size: text is laid out on letter pages
     * @param page        the page (1-based) whose fields the params get
     */
    public static DecodeParams decode(Object source, ByteSink sink, String url, String localFile, Object panel,
            boolean flag5, Object context, String docType, String docMime, String jobName, boolean thumbnails,
            int pageWidth, int pageHeight, int page, boolean flag14, int viewMode, Dimension viewSize,
            boolean flag17, boolean flag18, boolean flag19, RenderOptions options, Object customParams,
            Object extra, boolean flag23, boolean flag24, boolean flag25, boolean reload) throws Exception {
        Filter filter;
        byte[] head = new byte[16];
        int n = -1;
        if (sink != null) {
            synchronized (sink) {
                sink.seek(0L);
                n = sink.read(head);
                sink.seek(0L);
            }
        }
        if (n >= 4 && TiffFilter.isTiff(head)) {
            TiffFilter tiff = new TiffFilter(sink, panel, url != null ? url : String.valueOf(source), jobName);
            tiff.open();
            filter = tiff;
        } else if (isText(docType) || isText(docMime) || (n < 0 && isText(url))) {
            filter = new TextFilter(readText(sink, source), 0, 0, jobName);
        } else {
            if (sink == null) {
                throw new Exception("no document: " + url);
            }
            ImageIOFilter jdk = new ImageIOFilter(url != null ? url : String.valueOf(source), jobName);
            jdk.open(sink);
            filter = jdk;
        }

        DecodeParams params = new DecodeParams();
        params.filter = filter;
        params.setSource(url != null ? url : String.valueOf(source));
        params.setLocalFile(localFile);
        params.mimeType = docType;
        params.setContentType(docMime);
        params.renderOptions = options;
        params.setPageCount(filter.getPageCount());
        if (sink != null) {
            params.fileLength = params.length = sink.length();
        }
        filter.setPageParams(params, Math.max(1, Math.min(page, filter.getPageCount())));
        return params;
    }

    public static DecodeParams createImage(Object source, ByteSink sink, String url, String localFile, Object panel,
            boolean flag5, Object context, String docType, String docMime, String jobName, boolean thumbnails,
            int pageWidth, int pageHeight, int page, boolean flag14, int viewMode, Dimension viewSize,
            boolean flag17, boolean flag18, boolean flag19, RenderOptions options, Object customParams,
            Object extra, boolean flag23, boolean flag24, boolean flag25, boolean reload) throws Exception {
        return decode(source, sink, url, localFile, panel, flag5, context, docType, docMime, jobName, thumbnails,
                pageWidth, pageHeight, page, flag14, viewMode, viewSize, flag17, flag18, flag19, options,
                customParams, extra, flag23, flag24, flag25, reload);
    }

    public static DecodeParams openDocument(Object source, ByteSink sink, String url, String localFile, Object panel,
            boolean flag5, Object context, String docType, String docMime, String jobName, boolean thumbnails,
            int pageWidth, int pageHeight, int page, boolean flag14, int viewMode, Dimension viewSize,
            boolean flag17, boolean flag18, boolean flag19, RenderOptions options, Object customParams,
            Object extra, boolean flag23, boolean flag24, boolean flag25, boolean reload) throws Exception {
        return decode(source, sink, url, localFile, panel, flag5, context, docType, docMime, jobName, thumbnails,
                pageWidth, pageHeight, page, flag14, viewMode, viewSize, flag17, flag18, flag19, options,
                customParams, extra, flag23, flag24, flag25, reload);
    }

    /** True for the names of plain text: "txt", "text/plain", "plain", or a name ending in .txt. */
    static boolean isText(String type) {
        if (type == null) {
            return false;
        }
        String t = type.trim().toLowerCase();
        int semi = t.indexOf(';');
        if (semi >= 0) {
            t = t.substring(0, semi).trim();
        }
        return t.equals("txt") || t.equals("text") || t.equals("plain") || t.equals("text/plain") || t.endsWith(".txt");
    }

    /** The sink's bytes as UTF-8 text, or the source itself when there is no sink. */
    private static String readText(ByteSink sink, Object source) throws Exception {
        if (sink == null) {
            return source == null ? "" : source.toString();
        }
        synchronized (sink) {
            byte[] data = new byte[(int) sink.length()];
            sink.seek(0L);
            int n = sink.read(data);
            return new String(data, 0, Math.max(n, 0), "UTF-8");
        }
    }
}
