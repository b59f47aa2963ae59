package app.image;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Hashtable;

import ji.document.IndexedItem;
import ji.filter.Filter;

/**
 * Describes an opened document and the page being decoded: the document fields that
 * ji.filter.FilterEffect fills in (filter, page count, source, types, ...), the geometry and TIFF
 * fields that the decoders in app.decode read, and the scale and resolution fields the annotation
 * layer reads.
 *
 * Several fields are read under more than one name by different decoders. Java fields cannot be
 * aliased, so each group is kept equal by the setters below (setOverrideSize, setPhotometric,
 * setMultiPage, setPageCount, setProgressive, setSource, setLocalFile, setContentType); filters
 * always set them through these.
 */
public class DecodeParams implements Cloneable {

    // ---- document ----

    /** The format decoder of the document; moved out of the params by the viewer once opened. */
    public Filter filter = null;
    /** Pages in the document. Also read by the decoders as partCount and frameCount. */
    public int pageCount = 0, partCount = 0, frameCount = 0;
    /** Page count declared by the server, 0 when none. */
    public int declaredPages = 0;
    /** The last page drawn, as kept by the viewer. */
    public int lastDrawn = 0;
    /** Where the document came from: sourceUrl, source, location and name hold the same text. */
    public String sourceUrl = null, source = null, location = null, name = null;
    /** The local file the document was read from: localFile, options and docName are the same. */
    public String localFile = null, options = null, docName = null, fileName = null;
    public String sourceName = null, sourceType = null, displayName = null;
    public String title = null, titleText = null, containerName = null, serverVersion = null;
    /** Types: mimeType is the document type, contentType (also encoding) the transport type. */
    public String mimeType = null, contentType = null, encoding = null;
    public String fileTime = null;
    public long cryptKey = 0L, cryptMethod = 0L, length = 0L, fileLength = 0L, sourceLength = 0L;
    public long encodingDate = 0L;
    /** The page's name, when the document gives one (TIFF PageName). */
    public String label = null;
    /** Short name of the image format, e.g. "TIFF", "JPEG", "TEXT". */
    public String imageType = null;
    /** Format-specific document properties (name to value). */
    public Hashtable properties = null;
    public Object metadata = null;
    public Object layerNames = null;
    public RenderOptions renderOptions = null;
    public boolean constrained = false, prepared = false, multiPageView = false;
    /** Location parts of the source, filled in when the document is reported. */
    public String host = null, path = null, query = null;
    public int port = -1;
    public Object stamp = null;

    // ---- page geometry and TIFF fields read by the decoders ----

    public int width = 0, height = 0;
    /** A forced page size, 0 when the stored size applies: overrideX = forcedX = editedX. */
    public int overrideWidth = 0, forcedWidth = 0, editedWidth = 0;
    public int overrideHeight = 0, forcedHeight = 0, editedHeight = 0;
    /** TIFF Compression tag value (1 none, 2 Modified Huffman, 3 T.4, 4 T.6, 5 LZW, 32773 PackBits). */
    public int compression = 1;
    /** TIFF T4Options; hasT4Options tells whether the tag was present. */
    public int t4Options = 0;
    public boolean hasT4Options = false;
    public int bitsPerPixel = 1;
    /** TIFF Predictor tag value (1 none, 2 horizontal differencing). */
    public int predictor = 1;
    /** Bit order of the data bytes, as TIFF FillOrder: 1 highest bit first, 2 lowest bit first. */
    public int byteOrder = 1;
    /** TIFF PhotometricInterpretation: photometric = colorMode = colorSpace. */
    public int photometric = 0, colorMode = 0, colorSpace = 0;
    /** Several pages decoded by one decoder run: multiPage = multiPart = multiFrame. */
    public boolean multiPage = false, multiPart = false, multiFrame = false;
    /** Whole-document progress may be reported: documentProgress = progressiveAllowed. */
    public boolean documentProgress = false, progressiveAllowed = false;

    // ---- scale and resolution ----

    public int xResolution = 0, yResolution = 0, resolutionUnit = 2, resolution = 0;
    /** Size of the page as stored, before any scaling, and the pixel aspect (as x and y dpi). */
    public int baseWidth = 0, baseHeight = 0, pixelWidth = 1, pixelHeight = 1;
    public int margin = 0, altMargin = 0, widthPadding = 0, heightPadding = 0;
    /** Decode scale: the decoded size over the page size. */
    public double scale = 1.0;
    public double scaleX = 1.0, scaleY = 1.0;
    public Point origin = null;
    /** Whole multiple of the page size the page was decoded at. */
    public int pageScale = 1;
    /** The current page, 1-based. */
    public int page = 1;
    /** The params as first decoded, before edits; null when none were kept. */
    public DecodeParams defaults = null;

    public DecodeParams() {
    }

    public final void setOverrideSize(int w, int h) {
        overrideWidth = forcedWidth = editedWidth = w;
        overrideHeight = forcedHeight = editedHeight = h;
    }

    public final void setPhotometric(int value) {
        photometric = colorMode = colorSpace = value;
    }

    public final void setMultiPage(boolean value) {
        multiPage = multiPart = multiFrame = value;
    }

    public final void setPageCount(int count) {
        pageCount = partCount = frameCount = count;
    }

    public final void setProgressive(boolean value) {
        documentProgress = progressiveAllowed = value;
    }

    public final void setSource(String value) {
        sourceUrl = source = location = name = value;
    }

    public final void setLocalFile(String value) {
        localFile = options = docName = fileName = value;
    }

    public final void setContentType(String value) {
        contentType = encoding = value;
    }

    /**
     * A copy of these params; a deep copy also copies the property table and the defaults.
     */
    public DecodeParams copy(boolean deep) {
        try {
            DecodeParams dp = (DecodeParams) super.clone();
            if (deep) {
                if (properties != null) {
                    dp.properties = (Hashtable) properties.clone();
                }
                if (defaults != null) {
                    dp.defaults = defaults.copy(false);
                }
                if (origin != null) {
                    dp.origin = new Point(origin);
                }
            }
            return dp;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public DecodeParams getDefaults() {
        return defaults;
    }

    /** The page size, width by height. */
    public Dimension getDefaultSize() {
        return new Dimension(width, height);
    }

    /** The current page as an item named after the source, with the 1-based page as index. */
    public IndexedItem getPage() {
        return new IndexedItem(sourceUrl, page);
    }

    public int getPageScale() {
        return pageScale;
    }

    public double getScaleFactor() {
        return scale;
    }

    public double getScale() {
        return getScaleFactor();
    }

    public boolean isScaled() {
        return scale != 1.0;
    }

    public boolean isMultiPageView() {
        return multiPageView;
    }

    public String toString() {
        return "DecodeParams[" + sourceUrl + " " + imageType + " " + width + "x" + height + " page " + page
                + "/" + pageCount + "]";
    }
}
