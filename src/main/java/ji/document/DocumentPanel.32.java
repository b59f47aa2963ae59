package ji.document;

import java.applet.Applet;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.StringTokenizer;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationDialog;
import app.annotate.AnnotationException;
import app.annotate.AnnotationLoader;
import app.annotate.AnnotationSet;
import app.annotate.TemplateEntry;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import app.graphic.DocumentListener;
import ji.io.ByteSink;
import ji.io.DocumentReader;
import ji.io.Log;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {
    public static boolean verbose = false;
    private boolean ready = true;
    private DocumentModel host = null;
    protected DocumentPanel2 engine = null;
    private String fileName = null;
    private boolean loaded = false;
    private boolean visible = true;
    private boolean showToolbar = true;
    private boolean zoomEnabled = true;
    private boolean zoomEnabled2 = true;
    private boolean flagAh = true;
    private boolean flagAi = true;
    private boolean flagAj = true;
    private boolean flagAk = true;
    private long lastClickTime = 0;
    private long lastMoveTime = 0;
    private NamedThread overlay = null;
    private boolean busy = false;
    private boolean flagAp = false;
    private boolean closing = false;
    private int rotation = 0;
    private boolean allowSave = true;
    private boolean allowSelect = true;
    private boolean flagBo = false;
    private boolean allowPaste = true;
    private boolean displayName = false;
    private boolean busyB = false;
    private boolean flagCl = true;
    private boolean flagC3 = false;
    private boolean exporting = false;
    private CommandProcessor commandProcessor = null;
    private DocPopupMenu popupMenu = null;
    private int displayMode = 0;
    private Applet applet = null;
    private boolean flagE1 = false;
    private String fileLabel = null;
    private NamedThread bookmarkTarget = null;
    private boolean closedByUser = false;
    private int zoomLevel = 0;
    private int[] highlightPages = null;
    private int retryCount = 0;
    private boolean closed = false;
    private boolean autoSave3 = true;
    private boolean lookupEnabled = false;
    private static boolean sharedFlag = false;
    private AnnotationDialog annotateLoader = null;
    private AnnotationSet annotDoc = null;
    private AnnotationSet pendingAnnotations = null;
    private ItemMap annotationTemplates = null;
    private String aboutText = null;
    private String baseUrl3 = null;
    private ItemMap annotationsHost = null;
    private Object sourceData = null;
    private Object lockB = null;
    private Object annotationSource = null;
    private String[] docNames = null;
    private Object cacheObj = null;
    private String pairSeparator = null;
    private String itemSeparator = null;
    private String keySeparator = null;
    private boolean annotShowAll = AppUtil.d8;
    private String cachedName = null;
    private Object backgroundImage = null;
    private int zoomLevel3 = 1;
    private Object[] backgroundImages = null;
    private String debugTag = null;
    private boolean altAnnotationMode = false;
    private boolean debugLog = false;
    private String annotationFilter = null;
    EventHandler eventHandler = null;
    Color accentColor = null;
    Color[] gradientColors = null;
    private String description = null;
    private Thread worker = null;
    private DocumentCommand eventDispatcher = null;
    private String statusText = null;

    /**
     * The separators and the lines are stored before parsing starts. An exception, for example
     * from a null array, ends the loop silently, and the lines already parsed stay in effect.
     */
    public void loadTemplates(String[] lines, String pairSeparator, String itemSeparator, String keySeparator) {
        try {
            docNames = lines;
            this.pairSeparator = pairSeparator;
            this.itemSeparator = itemSeparator;
            this.keySeparator = keySeparator;
            for (int index = 0; index < lines.length; ++index) {
                String line = lines[index];
                parseTemplateLine(line, pairSeparator, itemSeparator, keySeparator);
            }

        } catch (Exception ignored) {
        }
    }

    // Line format: id <pairSeparator> key <keySeparator> value <itemSeparator> key <keySeparator> value ...
    private void parseTemplateLine(String line, String pairSeparator, String itemSeparator, String keySeparator)
        {
          // Example with separators ':', ',' and '=': "3:color=red,width=2" leads to
          // putTemplate(i, "color", "red") and putTemplate(i, "width", "2"), both with the same i,
          // which comes from AppUtil.c("3", 1).
          try
          {
            StringTokenizer localStringTokenizer1 = new StringTokenizer(line, pairSeparator);
            // StringTokenizer splits on every character of pairSeparator, and runs of them count
            // as one split. So a value holding any of those characters yields more than two tokens
            // and the whole line is dropped.
            if (localStringTokenizer1.countTokens() == 2)
            {
              line = AppUtil.bc(localStringTokenizer1.nextToken());
              String str = AppUtil.bc(localStringTokenizer1.nextToken());
              // When AppUtil.by holds for the id text, "-1" is converted in its place.
              if (AppUtil.by(line)) {
                line = "-1";
              }
              int i = AppUtil.c(line, 1);
              StringTokenizer localStringTokenizer2 = new StringTokenizer(str, itemSeparator);
              if ((localStringTokenizer2 != null) && (localStringTokenizer2.countTokens() > 0)) {
                while (localStringTokenizer2.hasMoreTokens())
                {
                  line = AppUtil.bc(localStringTokenizer2.nextToken());
                  // This inner try means a bad item loses only itself; the remaining items of the
                  // line are still read.
                  try
                  {
                    StringTokenizer localStringTokenizer3 = new StringTokenizer(line, keySeparator);
                    // An item with no keySeparator, or with more than one, is skipped.
                    if ((localStringTokenizer3 != null) && (localStringTokenizer3.countTokens() == 2))
                    {
                      String key = AppUtil.bc(localStringTokenizer3.nextToken());
                      String value = AppUtil.bc(localStringTokenizer3.nextToken());
                      // Only the key is checked. The value is stored as given.
                      if (!AppUtil.by(key)) {
                        putTemplate(i, key, value);
                      }
                    }
                  }
                  catch (Exception localException)
                  {
                  }
                }
              }
            }
          }
          catch (Exception localException1)
          {
          }
        }


    /**
     * Solid colour and gradient exclude each other: setting one clears the other.
     */
    public final void setBackgroundColor(Color color) {
        gradientColors = null;
        accentColor = color;
    }

    public final void setGradientColors(Color[] colors) {
        gradientColors = colors;
        accentColor = null;
    }

    /**
     * Any exception, including a missing engine, is ignored.
     */
    public final void setDelay(int value) {
        try {
            engine.setLineWidth(value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports 1 until an engine exists.
     */
    public final int getZoom() {
        return engine != null ? engine.getColumns() : 1;
    }

    /**
     * A String source becomes a URL only when AppUtil.b returns one. This happens before the busy
     * check, so a queued command already carries the resolved value.
     */
    public final void setBackgroundImage(Object source, int mode) {
        try {
            if (source != null && source instanceof String) {
                Object url = AppUtil.b((URL)null, (String)source, debugTag);
                if (url != null && url instanceof URL) {
                    source = url;
                }
            }
        } catch (Exception ignored) {
        }

        // While isBusy6() holds, the change is queued as command 84 with the same source and mode,
        // instead of being applied now.
        if (isBusy6()) {
            dispatchCommand(new Command(84, source, mode));
        } else {
            applyBackgroundImage(source, mode);
        }

    }

    private final void applyBackgroundImage(Object source, int mode) {
        // Clearing the image list keeps single-image and multi-image backgrounds exclusive.
        // applyBackgroundImages clears the single image the same way.
        backgroundImages = null;
        if (source instanceof InputStream) {
            try {
                String path = DocumentReader.a(this, debugTag).n();
                ByteSink sink = new ByteSink(path, true, false, 0, false, this, debugTag);
                InputStream stream = (InputStream)source;

                // The stream is read only while available() reports bytes. Each buffer is sized to
                // that count, and a short read is trimmed, so no unread zero bytes reach the sink.
                while(stream.available() > 0) {
                    byte[] buffer = new byte[stream.available()];
                    int count = stream.read(buffer);
                    if (count <= 0) {
                        break;
                    }
                    sink.b(count == buffer.length ? buffer : Arrays.copyOf(buffer, count));
                }

                sink.a(this);
                // The stored source is the file path, never the stream, so later use does not
                // depend on the stream.
                storeBackgroundImage(path, mode);
            } catch (Exception e) {
                // On failure the background stays without an image list, and the single image
                // keeps its previous value.
                e.printStackTrace();
            }
        } else if (!(source instanceof byte[]) && !(source instanceof String) && !(source instanceof URL)) {
            backgroundImage = null;
            backgroundImages = null;
            if (source != null) {
                Log.d(debugTag, displayName + ": Background image source must be instance of (byte[]) - file data, (String) - filename, or (URL) - URL file");
            }
        } else {
            storeBackgroundImage(source, mode);
        }

    }

    private final void storeBackgroundImage(Object source, int mode) {
        // mode is stored even when the source is rejected.
        zoomLevel3 = mode;
        if (source instanceof byte[]) {
            backgroundImage = source;
        } else if (source instanceof String) {
            backgroundImage = source;
        } else if (source instanceof URL) {
            backgroundImage = source;
        } else {
            backgroundImage = null;
            if (source != null) {
                Log.d(debugTag, displayName + ": Background image source must be instance of (byte[]) - file data, (String) - filename, or (URL) - URL file");
            }
        }

    }

    /**
     * Queued as command 83 while busy, like command 84 for a single image.
     */
    public final void setBackgroundImages(Object[] sources, int mode) {
        if (isBusy6()) {
            dispatchCommand(new Command(83, sources, mode));
        } else {
            applyBackgroundImages(sources, mode);
        }

    }

    public boolean isLoaded2() {
        return engine != null ? engine.isDocumentReady() : false;
    }

    private final void applyBackgroundImages(Object[] sources, int mode) {
        backgroundImage = null;
        if (sources != null) {
            storeBackgroundImages(sources, mode);
        } else {
            backgroundImage = null;
            backgroundImages = null;
            if (sources != null) {
                Log.d(debugTag, displayName + ": Background images source must be instance of (String[] - filenames, or URL[] - URLs");
            }
        }

    }

    private final void storeBackgroundImages(Object[] sources, int mode) {
        zoomLevel3 = mode;
        if (sources != null) {
            // The array elements are not type-checked here; the array is kept as given.
            backgroundImages = sources;
        } else {
            backgroundImages = null;
            if (sources != null) {
                Log.d(debugTag, displayName + ": Background images source must be instance of (String[] - filenames, or URL[] - URLs");
            }
        }

    }

    /**
     * This only stores the source and separators; nothing is parsed here. The separator fields are
     * shared with loadTemplates, so the later call wins.
     */
    public final void setTemplateValues(Object source, String pairSeparator, String itemSeparator, String keySeparator) {
        cacheObj = source;
        this.pairSeparator = pairSeparator;
        this.itemSeparator = itemSeparator;
        this.keySeparator = keySeparator;
    }

    /**
     * A null url does nothing. The same error rule as the file loader applies, and loader.a()
     * always runs once a loader was made.
     */
    private final void loadTemplateValuesFromUrl(URL url, String pairSeparator, String itemSeparator, String keySeparator) {
        UrlLoader loader = null;
        if (AppUtil.cs()) {
            Log.d(debugTag, displayName + ": Loading template values file(URL) :  <" + url + ">");
        }

        if (url != null) {
            try {
                Environment.a(false, null);
                Environment.ag(null);
                AppUtil.h(url.toString(), debugTag);
                loader = new UrlLoader(this, debugTag);
                loader.b(this);
                String cachedPath = loader.a(url, true, busyB, getDescription(), getLocalString(1096), getLocalString(1097), false, this, this, this);
                // A null cached path means nothing is parsed. loader.b(cachedPath) runs only after
                // parsing.
                if (cachedPath != null) {
                    loadTemplateValuesFromFile(cachedPath, pairSeparator, itemSeparator, keySeparator);
                    loader.b(cachedPath);
                }
            } catch (Exception e) {
                boolean reported = false;
                if (!isLookupEnabled() && !closed && !autoSave3 && !exporting && engine != null) {
                    AppUtil.a(e, "annTitle", this, this, debugTag);
                    reported = true;
                }

                if (!reported) {
                    AppUtil.a(e);
                }
            } finally {
                if (loader != null) {
                    loader.a();
                }

            }
        }

    }

    /**
     * Blank separators fall back to ':', ',' and '=', but only for this read; the fields keep
     * whatever was set.
     */
    private final void loadTemplateValuesFromFile(String path, String pairSeparator, String itemSeparator, String keySeparator) {
        Object pending = null;
        if (AppUtil.cs()) {
            Log.d(debugTag, displayName + ": Loading template values from file :  <" + path + ">");
        }

        try {
            if (path != null) {
                if (AppUtil.by(pairSeparator)) {
                    pairSeparator = ":";
                }

                if (AppUtil.by(itemSeparator)) {
                    itemSeparator = ",";
                }

                if (AppUtil.by(keySeparator)) {
                    keySeparator = "=";
                }

                ByteSink file = new ByteSink(path, false, false, 0, false, this, debugTag);
                long length = file.v();
                // The whole file is read into one array, whose size is the length cast to int.
                byte[] data = new byte[(int)length];
                file.a(data);
                file.a(this);
                String line = "";

                for(int index = 0; index < data.length; ++index) {
                    // CR and LF each end a line, so CRLF, LF and CR files all split the same way.
                    // The empty piece between CR and LF is never parsed.
                    if (data[index] != 10 && data[index] != 13) {
                        line = line + (char)data[index];
                    } else {
                        if (!AppUtil.by(line)) {
                            parseTemplateLine(line, pairSeparator, itemSeparator, keySeparator);
                        }

                        line = "";
                    }
                }

                // A last line with no line end is still parsed.
                if (line.length() > 0) {
                    parseTemplateLine(line, pairSeparator, itemSeparator, keySeparator);
                }

                pending = null;
            }
        } catch (Exception e) {
            boolean reported = false;
            if (!isLookupEnabled() && !closed && !autoSave3 && !exporting && engine != null) {
                AppUtil.a(e, "annTitle", this, this, debugTag);
                reported = true;
            }

            if (!reported) {
                AppUtil.a(e);
            }
        }

    }

    /**
     * Each call adds a new entry under key "" + annotationTemplates.b(). Repeated id and key pairs
     * are not merged here.
     */
    public final void putTemplate(int id, String key, String value) {
        try {
            if (annotationTemplates == null) {
                annotationTemplates = new ItemMap("AnnTemplates");
            }

            String itemKey = "" + annotationTemplates.b();
            TemplateEntry entry = new TemplateEntry(id, key, value);
            annotationTemplates.a(itemKey, entry);
        } catch (Exception ignored) {
        }

    }

    /**
     * Streams are copied to a file first, and the path is then queued as command 69 or applied. A
     * rejected type clears lockB at once, even while busy.
     */
    public final void setTemplate(Object source) {
        if (source instanceof InputStream) {
            try {
                String path = DocumentReader.a(this, debugTag).n();
                ByteSink sink = new ByteSink(path, true, false, 0, false, this, debugTag);
                InputStream stream = (InputStream)source;

                while(stream.available() > 0) {
                    byte[] buffer = new byte[stream.available()];
                    int count = stream.read(buffer);
                    if (count <= 0) {
                        break;
                    }
                    sink.b(count == buffer.length ? buffer : Arrays.copyOf(buffer, count));
                }

                sink.a(this);
                if (isBusy6()) {
                    dispatchCommand(new Command(69, path));
                } else {
                    setTemplateSource(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!(source instanceof byte[]) && !(source instanceof String) && !(source instanceof URL)) {
            lockB = null;
            if (source != null) {
                Log.d(debugTag, displayName + ": template source must be instance of (byte[]) - file data, (String) - filename, or (URL) - URL file");
            }
        } else if (isBusy6()) {
            dispatchCommand(new Command(69, source));
        } else {
            setTemplateSource(source);
        }

    }

    public final Object getTemplateSource() {
        return sourceData;
    }

    /**
     * Unlike the template and annotation setters, this assigns at once and never queues.
     */
    protected final void setSource(Object source) {
        if (source instanceof byte[]) {
            sourceData = source;
        } else if (source instanceof String) {
            sourceData = source;
        } else if (source instanceof URL) {
            sourceData = source;
        } else {
            sourceData = null;
            if (source != null) {
                Log.d(debugTag, displayName + ": source must be instance of (byte[]) - file data, (String) - filename, or (URL) - URL file");
            }
        }

    }

    private final void setTemplateSource(Object source) {
        if (source instanceof byte[]) {
            lockB = source;
        } else if (source instanceof String) {
            lockB = source;
        } else if (source instanceof URL) {
            lockB = source;
        } else {
            lockB = null;
            if (source != null) {
                Log.d(debugTag, displayName + ": template source must be instance of (byte[]) - file data, (String) - filename, or (URL) - URL file");
            }
        }

    }

    /**
     * Same flow as setTemplate, using command 68 and annotationSource.
     */
    public final void setAnnotationSource(Object source) {
        if (source instanceof InputStream) {
            try {
                String path = DocumentReader.a(this, debugTag).n();
                ByteSink sink = new ByteSink(path, true, false, 0, false, this, debugTag);
                InputStream stream = (InputStream)source;

                while(stream.available() > 0) {
                    byte[] buffer = new byte[stream.available()];
                    int count = stream.read(buffer);
                    if (count <= 0) {
                        break;
                    }
                    sink.b(count == buffer.length ? buffer : Arrays.copyOf(buffer, count));
                }

                sink.a(this);
                if (this.isBusy6()) {
                    this.dispatchCommand(new Command(68, path));
                } else {
                    this.storeAnnotationSource(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!(source instanceof byte[]) && !(source instanceof String) && !(source instanceof URL)) {
            annotationSource = null;
            if (source != null) {
                Log.d(debugTag, displayName + ": source must be instance of (byte[]) - file data, (String) - filename, or (URL) - URL file");
            }
        } else if (this.isBusy6()) {
            this.dispatchCommand(new Command(68, source));
        } else {
            this.storeAnnotationSource(source);
        }

    }

    private final void storeAnnotationSource(Object source) {
        if (source instanceof byte[]) {
            annotationSource = source;
        } else if (source instanceof String) {
            annotationSource = source;
        } else if (source instanceof URL) {
            annotationSource = source;
        } else {
            annotationSource = null;
            if (source != null) {
                Log.d(debugTag, displayName + ": source must be instance of (byte[]) - file data, (String) - filename, or (URL) - URL file");
            }
        }

    }

    private final boolean loadAnnotationsFromBytes(byte[] data, boolean deferred, boolean append, int index, boolean closeOnError) throws Exception {
        boolean loaded = false;
        if (AppUtil.cs()) {
            Log.d(debugTag, displayName + ": Loading annotations file from byte data");
        }

        // The bytes are written to a new file so that openDocument always receives a path.
        // aboutText is set before opening.
        if (data != null) {
            String path = DocumentReader.a(this, debugTag).n();
            ByteSink sink = new ByteSink(path, true, false, 0, false, this, debugTag);
            sink.b(data);
            sink.a(this);
            aboutText = AppUtil.h(path, debugTag);
            loaded = this.openDocument(path, deferred, append, closeOnError);
        }

        return loaded;
    }

    private final boolean loadAnnotationsFromFile(String path, boolean deferred, boolean append, int index, boolean closeOnError) throws Exception {
        boolean loaded = false;
        if (AppUtil.cs()) {
            Log.d(debugTag, displayName + ": Loading annotations file :  " + path);
        }

        if (path != null) {
            aboutText = AppUtil.h(path, debugTag);
            loaded = this.openDocument(path, deferred, append, closeOnError);
        }

        return loaded;
    }

    public final void setCacheEnabled3(boolean enabled) {
        busyB = enabled;
    }

    /**
     * When Environment.ag() is false, nothing is loaded, yet true is returned, so callers treat
     * the request as done.
     */
    private final boolean loadAnnotationsFromUrl(URL url, boolean deferred, boolean append, int index, boolean closeOnError) throws Exception {
        if (Environment.ag()) {
            // With AppUtil.a(this), loading goes through annotateFromUrl with a fresh set, apply
            // on and rethrow off. Otherwise the remote path is used, and it can throw.
            if (AppUtil.a(this)) {
                return this.annotateFromUrl(url, deferred, append, index, closeOnError, new AnnotationSet(debugTag), true, false);
            }
            return this.loadAnnotationsFromRemote(url, deferred, append, index, closeOnError);
        }
        if (AppUtil.cs()) {
            Log.d(debugTag, displayName + ": Denying request to load annotation file because annotate not allowed");
        }

        return true;
    }

    /**
     * A load that returns true but leaves a non-empty error from AnnotationLoader.b() is not
     * applied: the set gets annotations.m() instead. When apply is false, nothing is applied or
     * touched here.
     */
    public final boolean annotateFromUrl(URL url, boolean deferred, boolean append, int index, boolean closeOnError, AnnotationSet annotations, boolean apply, boolean rethrow) throws Exception {
        boolean loaded = false;

        try {
            boolean altFormat = AppUtil.b3(this.altAnnotationMode) == 1;
            loaded = AnnotationLoader.a(url, deferred, append, index, this.busyB, this.getDescription(), closeOnError, this, this, this.debugTag, this.displayMode, this.debugLog, this.annotationFilter, this.baseUrl3, this.annotationTemplates, annotations, this.annotShowAll, altFormat, this.annotationsHost, this.altAnnotationMode, rethrow);
            // These two values are read from AnnotationLoader statics, so they must be read right
            // after the load call they belong to.
            this.aboutText = AnnotationLoader.a();
            String error = AnnotationLoader.b();
            if (apply) {
                if (loaded && AppUtil.by(error)) {
                    this.applyPendingDoc(annotations, deferred, append);
                } else {
                    annotations.m();
                }
            }
        } catch (Exception e) {
            // isRecoverable ignores the exception. A recoverable failure is reported as loaded,
            // with no dialog and no close.
            boolean recoverable = this.isRecoverable(e);
            if (!recoverable && !rethrow && !this.closed && !this.autoSave3 && !this.exporting && this.engine != null) {
                AppUtil.a(e, "annTitle", this, this, this.debugTag);
            }

            // Closing needs both closeOnError and an unrecoverable failure. Rethrowing also needs
            // rethrow, so without closeOnError the failure ends as false, even when rethrow is
            // set.
            if (closeOnError && !recoverable) {
                this.closeQuiet(false);
                if (rethrow) {
                    throw new AnnotationException(this.debugTag, e, url.toString());
                }
            }

            if (recoverable) {
                loaded = true;
            }
        }

        return loaded;
    }

    /**
     * Same flow as annotateFromUrl, plus the extended flag. The rethrown message here is built
     * from local string 526 and the original exception.
     */
    public final boolean annotateFromFile(String path, boolean deferred, boolean append, int index, boolean closeOnError, AnnotationSet annotations, boolean apply, boolean rethrow, boolean extended) throws Exception {
        boolean loaded = false;

        try {
            boolean altFormat = AppUtil.b3(this.altAnnotationMode) == 1;
            loaded = AnnotationLoader.a(path, deferred, append, index, this.busyB, this.getDescription(), closeOnError, this, this, this.debugTag, this.displayMode, this.debugLog, this.annotationFilter, this.baseUrl3, this.annotationTemplates, annotations, this.annotShowAll, altFormat, this.annotationsHost, this.altAnnotationMode, rethrow, extended);
            this.aboutText = AnnotationLoader.a();
            String error = AnnotationLoader.b();
            if (apply) {
                if (loaded && AppUtil.by(error)) {
                    this.applyPendingDoc(annotations, deferred, append);
                } else {
                    annotations.m();
                }
            }
        } catch (Exception e) {
            boolean recoverable = this.isRecoverable(e);
            if (!recoverable && !rethrow && !this.closed && !this.autoSave3 && !this.exporting && this.engine != null) {
                AppUtil.a(e, "annTitle", this, this, this.debugTag);
            }

            if (!recoverable && closeOnError) {
                this.closeQuiet(false);
                if (rethrow) {
                    throw new AnnotationException(getLocalString(526) + "\n(" + e + ")");
                }
            }

            if (recoverable) {
                loaded = true;
            }
        }

        return loaded;
    }

    /**
     * The annotator is set up before the call and released after it.
     */
    public final AnnotationSet annotateFromNames(String[] names, int index, ProgressListener listener) throws Exception {
        this.ensureAnnotator();
        AnnotationSet annotations = this.annotateLoader.a(this, listener, null, names, false, true, false);
        this.releaseAnnotator();
        return annotations;
    }

    /**
     * The dialog is suppressed when deferred. Any unrecoverable failure is rethrown as
     * AnnotationException, whatever closeOnError says; closeOnError only decides whether the panel
     * is closed first.
     */
    private final boolean loadAnnotationsFromRemote(URL url, boolean deferred, boolean append, int index, boolean closeOnError) throws Exception {
        UrlLoader loader = null;
        boolean loaded = false;
        if (AppUtil.cs()) {
            Log.d(debugTag, displayName + ": Loading annotations file(URL) :  <" + url + ">");
        }

        if (url != null) {
            try {
                Environment.a(false, null);
                Environment.ag(null);
                aboutText = AppUtil.h(url.toString(), debugTag);
                loader = new UrlLoader(this, debugTag);
                loader.b(this);
                // The URL actually fetched comes from AnnotationLoader.a(url, index, false), not
                // from url directly.
                URL pageUrl = (URL) AnnotationLoader.a(url, index, false);
                String cachedPath = loader.a(pageUrl, true, busyB, getDescription(), getLocalString(1096), getLocalString(1097), false, this, this, FeatureFlags.c(120), this, baseUrl3, isLookupEnabled());
                if (cachedPath != null) {
                    if (AppUtil.cs()) {
                        Log.d(debugTag, displayName + ": #2 Annotations file cached to :  " + AppUtil.cd(cachedPath));
                    }

                    // closeOnError is passed as false here because failures are handled in the
                    // catch below.
                    loaded = this.openDocument(cachedPath, deferred, append, false);
                    if (AppUtil.cs()) {
                        Log.d(debugTag, displayName + ": #2 Annotations parsed:  " + loaded);
                    }
                }
            } catch (Exception e) {
                boolean recoverable = isRecoverable(e);
                if (!recoverable && !deferred && !closed && !autoSave3 && !exporting && engine != null) {
                    AppUtil.a(e, "annTitle", this, this, debugTag);
                }

                if (recoverable) {
                    loaded = true;
                } else {
                    if (closeOnError) {
                        closeQuiet(false);
                    }

                    throw new AnnotationException(debugTag, e, url.toString());
                }
            } finally {
                // loader.a() runs on success, failure and rethrow alike.
                if (loader != null) {
                    loader.a();
                }

            }
        }

        return loaded;
    }

    /**
     * The answer depends only on FeatureFlags.c(60).
     */
    public boolean isRecoverable(Exception e) {
        return FeatureFlags.c(60) ? true : false;
    }

    /**
     * Never returns null: when AppUtil.by holds for the description, "" is returned.
     */
    public final String getDescription2() {
        if (AppUtil.by(description)) {
            return "";
        }

        return description;
    }

    public void setDescription(String text) {
        description = text;
    }

    /**
     * Four cases, chosen by deferred and append. An append call with deferred false does two
     * things: it adds to pendingAnnotations and then applies that set through the last branch. An
     * append call with deferred true only adds. A replace call with deferred false merges
     * everything pending into the new set before applying it. A deferred replace only keeps the
     * set in annotDoc, and only when AppUtil.a(this) holds.
     */
    private final void applyPendingDoc(AnnotationSet annotations, boolean deferred, boolean append) throws Exception {
        try {
            if (annotations != null && append) {
                if (pendingAnnotations == null) {
                    pendingAnnotations = new AnnotationSet(debugTag);
                }

                // The new set is added into the running pendingAnnotations, so later appends build
                // on earlier ones.
                pendingAnnotations.a(annotations);
                pendingAnnotations.c(true);
            }

            if (annotations != null && !deferred && !append) {
                if (pendingAnnotations != null) {
                    // When FeatureFlags.c(94) holds, applyLocale runs with local string 1099
                    // before the merge.
                    if (FeatureFlags.c(94)) {
                        applyLocale(getLocalString(1099));
                    }

                    annotations.a(pendingAnnotations);
                    applyAnnotationData(annotations, false);
                } else {
                    applyAnnotationData(annotations, false);
                }
            } else if (annotations != null && deferred && !append) {
                if (AppUtil.a(this)) {
                    annotDoc = annotations;
                }
            } else if (pendingAnnotations != null && !deferred && append) {
                // If no annotation data is current, the pending set is applied by itself.
                // Otherwise it is merged into the current data first.
                AnnotationSet current = getCurrentAnnotationData();
                if (current == null) {
                    applyAnnotationData(pendingAnnotations, false);
                } else {
                    current.a(pendingAnnotations);
                    applyAnnotationData(current, false);
                }
            }

        } catch (Exception e) {
            if (AppUtil.cs()) {
                e.printStackTrace();
            }

            if (AppUtil.cs()) {
                AppUtil.a(getLocalString(479), e.toString(), this, 60, null, this, debugTag);
            }

        }
    }

}
