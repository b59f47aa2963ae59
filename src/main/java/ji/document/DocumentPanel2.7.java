package ji.document;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.net.URL;

import app.annotate.Annotation;
import app.annotate.AnnotationSet;
import app.annotate.AnnotationStyle;
import ji.awt.ItemMap;
import ji.filter.DirectFilter;
import ji.filter.Filter;
import ji.filter.FilterChain;
import ji.filter.FilterEffect;
import app.graphic.SplitterPane;
import app.image.DecodeParams;
import app.image.ImageOptions;
import ji.document.ImageSurface;
import app.image.IntHolder;
import app.image.RenderOptions;
import ji.io.ByteSink;
import ji.io.FileManager;
import ji.io.Log;
import ji.io.PrefReader;
import ji.net.UrlLoader;
import ji.res.Resources;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.jiPanel;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.EventHandler;
import ji.v1event.ProgressListener;
import ji.v1event.RenderJob;
import ji.v1event.ScrollListener;
import ji.v1event.ValueListener;

public class DocumentPanel2
        extends jiPanel
        implements ProgressListener, CommandListener,
        BorderListener, ScrollListener, ActionListener, ColorListener, ValueListener {

    public UndoStack cache = new UndoStack();
    private int pageCount = 0;
    public Object pageData = null;
    private IntHolder[] pageImages = null;
    public ByteSink printerSource = null;
    public ByteSink printName = null;
    public Filter printHandler = null;
    public Filter previousRenderer = null;
    public Filter pageFilter = null;
    public ItemMap itemMap;
    public UrlLoader docLoader = null;
    public ImageSurface displayPage = null;
    public Object[] extraArgs2 = null;
    private boolean dragging = false;
    private boolean jobDone = false;
    private boolean closing = false;
    private boolean closing2 = false;
    private int currentIndex;
    private int currentPage;
    private int thumbWidth = 30;
    private int thumbHeight = 30;
    private ImageSurface engine = null;
    private PageLayout noteHandler = null;
    private ToolBar decorator = null;
    private SplitterPane arrowButton = null;
    private int viewMode = -1;
    private ItemMap bookmarks;
    private boolean generating2 = false;
    private int pageIndex = -1;
    private boolean generating = false;
    private boolean cancelled = false;
    private boolean loadRunning = false;
    private boolean active = false;
    private String docName = null;
    private static FileManager ioLog = null;
    private boolean cancelRequested = false;
    private boolean pageChangePending = false;
    private boolean busy = false;
    private ViewerContext context = null;
    private boolean drawing = false;
    private Object extraArg = null;
    private Object[] extraArgs = null;
    private String previewFile = null;
    private boolean hasHighlight = false;
    private boolean closed = false;
    private String docId = null;
    public String jobName = null;
    private DecodeParams displayInfo = null;
    private boolean constrained = false;
    private String mimeName = null;
    private String documentName = null;
    private AnnotationStore annotationStore = null;
    private ItemMap annotationPage2 = null;
    private int currentAnnotation = -1;
    private int batchSize = 10;
    private int offset = 0;
    private int rotation = 0;
    private RenderJob pendingEvent = null;
    private PrefReader prefReader = null;
    private EventHandler eventQueue = null;
    private boolean dirty = false;
    private boolean cancelled2 = false;
    private Dimension pageSize = null;
    private String errorText = null;
    private int generationCount = 0;
    private int lastDrawn = 0;
    private boolean searchable = false;
    private boolean closed2 = false;
    private Filter outputFilter = null;
    private Filter cachedRenderer = null;
    private DecodeParams outputPage = null;
    private DecodeParams secondOutputPage = null;
    private boolean[] pageFlags = null;
    private String customParams = null;
    String pendingMime = null;
    Object pendingSource = null;
    Object pendingContent = null;
    Object[] pendingBundle = null;
    Object[] history = null;
    String pendingName = null;
    boolean pendingFlag = false;

    /**
     * Opens a document into the main view and, depending on viewMode, the preview. gen is the
     * requested page; it is replaced by the page of the docId annotation when one exists, then
     * clamped to 1..getPageCount(). Any exception closes the document and is rethrown, and
     * loadRunning is cleared in every case.
     */
    private final void loadDocument(Object source, int gen, Object[] pw, Object extpw,
                                    Object[] useContent, ViewerContext context, boolean pwCache, int refUrl, boolean reload) throws Exception {

        previousRenderer = null;
        if (closed) {
            return;
        }

        Annotation localAnnotation = null;
        String containerName = null;
        String docType = "None";
        String fileTime = "";
        String docMime = "Undefined";
        String serverVer = null;
        boolean downloadFailed = false;
        long cryptKey = 0L, cryptMethod = 0L, docLen = 0L;
        clearPageState();
        if (ioLog == null) {
            ioLog = new FileManager(jobName);
        }
        try {
            // Wait for a load that is still running
            while (loadRunning) {
                AppUtil.pause(100, 137, jobName);
            }
            // A pending cancellation must finish before a new load may claim loadRunning.
            while (cancelled) {
                AppUtil.pause(100, 138, jobName);
            }
            // Set only after both waits, and cleared only in the finally block at the end of this
            // method.
            loadRunning = true;

            // Throw out previous source
            if (printerSource != null) {
                // The previous source is closed before the load state is reset, so that closing
                // still sees the old document's fields.
                closeDocumentWith(context, false);
            }

            resetLoadState();
            pageChangePending = false;
            this.generationCount = gen;
            lastDrawn = 0;
            customParams = null;
            closed2 = false;
            // Kept in a field because both engine.open and noteHandler.open receive it, including
            // a preview rendered later.
            cancelRequested = pwCache;
            cancelled2 = false;

            // A page list with more than one entry sets the same flag as a server page count.
            // pageFlags gets one slot per entry, and slot 0 later records whether the filter
            // loaded.
            if (pw != null) {
                if (pw.length > 1) {
                    cancelled2 = true;
                }
                pageFlags = new boolean[pw.length];
            }
            boolean preloaded = false;
            // An Image needs no download and gets no ByteSink; docName is a fixed label rather
            // than a file.
            if (source instanceof Image) {
                docName = "Import";
            } else {
                try {
                    // source.toString() throws on a null source; the empty catch keeps debug
                    // logging from aborting the load.
                    if (AppUtil.isDebug() && !AppUtil.isEmpty(source.toString())) {
                        Log.write(jobName, "");
                        Log.write(jobName, "Opening ..." + source);
                        Log.write(jobName, "");
                    }
                } catch (Exception ex) {
                }

                // Metrics are per document and are zeroed so values from the previous load are not
                // reported for this one.
                AppUtil.metrics.elapsed = 0L;
                AppUtil.metrics.cryptKey = 0L;
                AppUtil.metrics.cryptMethod = 0L;
                AppUtil.metrics.cacheRef = 0L;

                // On reload the error-document state of the previous load is kept.
                if (!reload) {
                    setDrawing(false);
                }

                try {
                    // Download document
                    if (source instanceof String) {
                        String testString = (String) source;
                        // The fragment is not part of the download target, e.g. "a.pdf#page=3" is
                        // fetched as "a.pdf".
                        int n = testString.indexOf("#");
                        if (n >= 0) {
                            testString = testString.substring(0, n);
                        }
                        docName = this.docLoader.download(testString, getDocTitle(), context,
                                this);
                    } else {
                        docName = this.docLoader.downloadUrl(resolvePageUrl((URL) source, refUrl), true, true, getDocTitle(), getLoginName(), getLoginKey(), true, context, this, engine);
                        containerName = this.docLoader.getContainerName();
                    }

                } catch (Exception ex) {
                    // When an error document is already shown, further download failures are
                    // ignored.
                    if (!drawing) {

                        downloadFailed = true;

                        String msg;
                        if (ex instanceof FileNotFoundException) {
                            msg = Environment.notFoundPage();
                        } else {
                            msg = Environment.errorPage();
                        }

                        // Batch mode and forced overwrite surface the original exception without
                        // any error page.
                        if (AppUtil.isBatchMode() || context.isForceOverwrite()) {
                            throw (ex);
                        }

                        // A non-empty configured error page turns every failure into
                        // FileNotFoundException with the original message. The error document is
                        // used only when no page is configured and throwLoadErrors is off.
                        if (!AppUtil.isEmpty(msg)) {
                            throw new FileNotFoundException(ex.getMessage());
                        }
                        if (AppUtil.throwLoadErrors()) {
                            throw (ex);
                        }
                        // Show an error document instead of the requested one
                        docName = Environment.errorDocument(ex, source, context, jobName);
                        // With drawing set, the metadata, HTML and decode steps below are skipped,
                        // and the load ends in closeDocumentWith.
                        setDrawing(true);
                    }
                }

                // Read even after a failed download, so these reflect whatever the loader holds.
                cryptKey = this.docLoader.getCryptKey();
                cryptMethod = this.docLoader.getCryptMethod();
                docLen = this.docLoader.getLength();

                if (!drawing) {

                    // Either a preloaded engine or preloaded note pages counts; decode is then
                    // told to treat the load like a reload.
                    if (engine != null && engine.isPreloaded()) {
                        preloaded = true;
                    }

                    if (noteHandler != null && noteHandler.hasPreloadedPages()) {
                        preloaded = true;
                    }

                    fileTime = this.docLoader.getTimestamp();
                    // Outside Pro the custom parameters are only logged, so customMap stays null
                    // and burn, pagecount, separatethumbs and searchable have no effect.
                    if (Environment.isPro()) {
                        customParams = this.docLoader.getCustomParams();
                        serverVer = this.docLoader.getServerVersion();
                    } else {
                        String param2 = this.docLoader.getCustomParams();
                        if (!AppUtil.isEmpty(param2)) {
                            Log.write(jobName, "** HTTP custom paramaters are only available for Pro (" +
                                    param2 + ") **");
                        }
                    }
                    if (!preloaded) {
                        docType = this.docLoader.getMimeType();
                        docMime = this.docLoader.getContentType();
                    } else {
                        // Nothing was downloaded, so take the type from the file name
                        docType = AppUtil.getFileType(docName);
                        docMime = docType;
                    }

                    if (AppUtil.isDebug()) {
                        Log.write(jobName, "File meta : Time = " + fileTime);
                        Log.write(jobName, "File meta : Mime(1) = " + docType);
                        Log.write(jobName, "File meta : Mime(2) = " + docMime);
                        Log.write(jobName, "File meta : Custom = " + customParams);
                        if (!AppUtil.isEmpty(serverVer)) {
                            Log.write(jobName, "File meta : Server Version = " + serverVer);
                        }
                    }
                }
            }

            long encodingDate = 0L;
            // The encoding date has to be read here, before keepOpen is turned off; it is copied
            // into the decode params later under the same flag.
            if (FeatureFlags.isEnabled(86)) {
                encodingDate = this.docLoader.getEncodingDate();
                this.docLoader.setKeepOpen(false);
            }

            // HTML documents are handed on instead of being loaded
            if (docType != null && !downloadFailed && !drawing
                    && (AppUtil.getExtension(docType.toLowerCase()).equals("html")
                            || AppUtil.getExtension(docType.toLowerCase()).equals("htm"))
                    && AppUtil.allowsHtml() && source instanceof URL && FeatureFlags.isEnabled(17)) {
                Environment.showHtml((URL) source, Resources.getPath() + "HTML",
                        context,
                        this,
                        jobName,
                        "DocHShowHTMLError");
                throw new Exception(getMessage(659));
            }

            // A null docName or an error document means nothing is decoded; the document is closed
            // instead.
            if (docName != null && !drawing) {

                if (!(source instanceof Image)) {
                    printerSource = new ByteSink(docName, false, false, 0, context, jobName);
                }

                pageData = source;
                this.extraArgs2 = pw;
                this.extraArg = extpw;
                this.extraArgs = useContent;

                addBookmark(source.toString());

                if (source != null && !context.isDisposed()) {
                    ItemMap customMap = null;
                    DecodeParams localDecodeParams;

                    // Without an engine the load stops here; the finally block still clears
                    // loadRunning.
                    if (engine == null) {
                        return;
                    }

                    // The total and thumb mode are reset before decoding and set again only when
                    // the server declares a page count.
                    engine.setPageTotal(0);
                    engine.setSeparateThumbs(false);

                    if (source instanceof Image) {
                        // The Image branch builds its own FilterChain and leaves outputPage and
                        // outputFilter unchanged.
                        printHandler = new FilterChain();
                        localDecodeParams = ((FilterChain) printHandler).loadImage((Image) source, source.toString(),
                                this, context);

                        if (localDecodeParams != null) {
                            localDecodeParams.constrained = constrained;
                        }
                    } else {
                        // Must come before decode, which reads pageSize.width and pageSize.height.
                        ensureSizer();

                        if (customParams != null) {
                            customMap = UrlLoader.parseParams(customParams);
                        }

                        localDecodeParams = FilterEffect.decode(source, printerSource, source.toString(), docName, this, false, context, docType, docMime, jobName, false,
                                pageSize.width, pageSize.height,
                                gen, false, viewMode, getSize(), false, FeatureFlags.isEnabled(159), false, getRenderOptions(), customMap, null, false, false,
                                false, reload || preloaded);

                        outputPage = localDecodeParams;
                        if (localDecodeParams != null) {
                            // outputFilter keeps a reference to the filter, which is cleared from
                            // the decode params below.
                            outputFilter = localDecodeParams.filter;
                        }
                        if (localDecodeParams != null) {
                            localDecodeParams.constrained = constrained;
                        }
                        // The filter is moved into printHandler and removed from the params, so
                        // engine.open receives it only through its own argument.
                        printHandler = localDecodeParams.filter;
                        if (pageFlags != null) {
                            pageFlags[0] = printHandler.isLoaded();
                        }
                        localDecodeParams.filter = null;
                    }

                    localDecodeParams.containerName = containerName;
                    localDecodeParams.fileTime = fileTime;
                    // In batch mode a null docType leaves the decoder's own types in place;
                    // interactively both fields are always overwritten.
                    if (AppUtil.isBatchMode()) {
                        if (docType != null) {
                            localDecodeParams.mimeType = docType;
                            localDecodeParams.contentType = docMime;
                        }
                    } else {
                        localDecodeParams.mimeType = docType;
                        localDecodeParams.contentType = docMime;
                    }
                    localDecodeParams.cryptKey = cryptKey;
                    localDecodeParams.cryptMethod = cryptMethod;
                    localDecodeParams.length = docLen;
                    AppUtil.metrics.cryptKey = localDecodeParams.cryptKey;
                    AppUtil.metrics.cryptMethod = localDecodeParams.cryptMethod;
                    AppUtil.metrics.cacheRef = 0L;

                    // A DirectFilter keeps the source URL and local file the decoder set.
                    if (!(printHandler instanceof DirectFilter)) {
                        localDecodeParams.sourceUrl = source.toString();
                        localDecodeParams.localFile = docName;
                    }
                    if (FeatureFlags.isEnabled(86)) {
                        localDecodeParams.encodingDate = encodingDate;
                    }

                    engine.setPageTotal(0);

                    // Page count precedence: length of the explicit page list, then a positive
                    // server "pagecount", then the decoder's count.
                    if (this.extraArgs2 != null) {
                        currentIndex = this.extraArgs2.length;
                    } else {
                        currentIndex = localDecodeParams.pageCount;

                        if (customMap != null) {

                            // Appends the burn flag with the separator that fits the URL, e.g.
                            // "doc?id=7" becomes "doc?id=7&burn=true" and "doc" becomes
                            // "doc?burn=true".
                            if (UrlLoader.hasParam(jobName, customMap, "burn")) {
                                String fn = localDecodeParams.sourceUrl;
                                if (!AppUtil.isEmpty(fn)) {
                                    if (fn.indexOf('?') > -1) {
                                        fn += "&burn=true";
                                    } else {
                                        fn += "?burn=true";
                                    }
                                    context.setDocumentUrl(fn, false);
                                }
                            }

                            localDecodeParams.metadata = UrlLoader.toMetadata(jobName, customMap);

                            String srcLen = (String) customMap.get("sourcelength");
                            if (!AppUtil.isEmpty(srcLen)) {
                                // An unparsable length becomes 0.
                                localDecodeParams.sourceLength = AppUtil.parseLong(srcLen, 0L);
                            }

                            if (!AppUtil.isEmpty(serverVer)) {
                                localDecodeParams.serverVersion = serverVer;
                            }

                            // The server may report the page count in the custom parameters
                            String loadedString = (String) customMap.get("pagecount");
                            if (!AppUtil.isEmpty(loadedString)) {
                                lastDrawn = AppUtil.parseInt(loadedString, 0);
                                if (lastDrawn > 0) {
                                    currentIndex = lastDrawn;
                                    localDecodeParams.pageCount = currentIndex;
                                    localDecodeParams.declaredPages = lastDrawn;
                                    cancelled2 = true;
                                    engine.setPageTotal(lastDrawn);
                                    // Any non-empty value turns separate thumbs on, including
                                    // "false".
                                    if (!AppUtil.isEmpty((String) customMap.get("separatethumbs"))) {
                                        closed2 = true;
                                    }
                                    engine.setSeparateThumbs(closed2);
                                }
                            }

                            String searchableValue = (String) customMap.get("searchable");
                            if (!AppUtil.isEmpty(searchableValue)) {
                                // An unparsable value becomes false.
                                searchable = AppUtil.parseBoolean(searchableValue, false);
                            }
                        }
                    }

                    engine.setPageImages(pageImages);

                    if (!hasHighlight && pageIndex >= 0) {
                        setInterpolation(pageIndex, true);
                    }

                    engine.open(printerSource, localDecodeParams.sourceUrl, localDecodeParams.sourceUrl, docName,
                            this.extraArgs2, this.extraArgs2,
                            (extpw != null), printHandler, localDecodeParams,
                            itemMap, docLoader, docId, source, cancelRequested);

                    // Failing to read the annotation only loses its page and image options; the
                    // load goes on.
                    try {
                        if (docId != null) {
                            AnnotationSet annotations = currentPageInfo();
                            if (annotations != null) {
                                localAnnotation = annotations.find(docId);
                                if (localAnnotation != null) {
                                    gen = localAnnotation.getPage(-1);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // View mode 0 defers the preview: the arguments are stored for renderDeferred,
                    // and closing marks a preview as owed. This happens only on a fresh load.
                    if (viewMode != 0) {
                        renderPreview(viewMode, docType, gen, source, pw, extpw, useContent,
                                context, pwCache, docMime, localDecodeParams, reload || preloaded);
                    } else {
                        // Keep the arguments so that the preview can be rendered later
                        pendingMime = docType;
                        pendingSource = source;
                        pendingBundle = pw;
                        pendingContent = extpw;
                        history = useContent;
                        pendingFlag = pwCache;
                        pendingName = docMime;

                        if (!reload && !preloaded) {
                            closing = true;
                        }
                    }

                    // Clamped into 1..page count, e.g. gen 15 with 12 pages gives 12, and gen 0 or
                    // a count of 0 gives 1.
                    if (gen > getPageCount()) {
                        currentPage = getPageCount();
                    } else {
                        currentPage = gen;
                    }
                    currentPage = Math.max(currentPage, 1);

                    try {
                        // Painting stays off while the page changes and is turned back on even if
                        // showing the page throws.
                        engine.setPaintEnabled(false);

                        if (viewMode == 0) {
                            engine.showPage(currentPage, pageIndex);
                        } else {
                            // Outside view mode 0 the page is not shown now; the pending flag
                            // records that a page change is still due.
                            pageChangePending = true;
                        }

                        if (noteHandler != null) {
                            noteHandler.setCurrentPage(currentPage);
                        }
                    } finally {
                        engine.setPaintEnabled(true);
                    }

                    try {
                        // Layout stays off while the region and view mode are applied, and is
                        // restored in the finally block.
                        engine.setLayoutEnabled(false);

                        getRegionBounds(engine.getRegion());
                        applyViewMode(viewMode);

                        engine.setReady(true);
                        if (noteHandler != null) {
                            noteHandler.setVisibleState(true);
                        }

                        engine.setActive(true);

                        active = true;
                    } finally {
                        engine.setLayoutEnabled(true);
                    }

                    if (localAnnotation != null) {
                        localAnnotation.getPage(-1);
                        // Stored image options apply only when a preview exists and the annotation
                        // applies to this context. Updating is off during the batch of setters and
                        // restored afterwards.
                        if (viewMode != 0 && localAnnotation.appliesTo(context)) {
                            ImageOptions opts = context.getImageOptions(localAnnotation.getStyleKey());
                            if (opts != null && noteHandler != null) {
                                try {
                                    noteHandler.setUpdating(false);
                                    noteHandler.setVisibleState(opts.visible);
                                    noteHandler.setScale(opts.scale);
                                    noteHandler.setRotation(opts.rotation);
                                    noteHandler.setBrightness(opts.brightness);
                                    noteHandler.setContrast(opts.contrast);
                                    noteHandler.setGamma(opts.gamma);
                                } finally {
                                    noteHandler.setUpdating(true);
                                }
                            }
                        }
                    }

                    if (noteHandler != null && noteHandler.getMode() == 1) {
                        noteHandler.layoutSingle();
                    }
                } else {
                    closeDocumentWith(context, false);
                }

            } else {
                closeDocumentWith(context, false);
            }
        } catch (Exception ex) {
            closeDocumentWith(context, false);
            throw ex;
        } finally {
            loadRunning = false;
        }
    }

    /**
     * Returns null when there is no engine or it fails; decode then gets no render options.
     */
    private final RenderOptions getRenderOptions() {
        try {
            return engine.currentRenderOptions();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs only when a preview was deferred and renderPreview has not set closing2 since. It uses
     * the page displayed now, not the page stored at load time.
     */
    private final void renderDeferred(int viewMode) {
        if (!closing2 && closing) {
            renderPreview(viewMode, pendingMime, getDisplayedPage(), pendingSource, pendingBundle, pendingContent,
                    extraArgs, context, pendingFlag, pendingName, getDocInfo(), false);
        }
    }

    /**
     * Builds the preview in noteHandler. If extpw is null and thumbs are not separate, it
     * re-decodes the main source. Otherwise it downloads a separate source, falling back to the
     * main one when decoding yields nothing. Failures are printed, never thrown.
     */
    private final void renderPreview(int viewMode, String mime, int currentPage, Object source,
                                     Object[] pw, Object extpw, Object[] useContent, ViewerContext context, boolean pwCache,
                                     String mime2, DecodeParams decodeParams, boolean reload) {

        try {

            if (noteHandler == null) {
                return;
            }
            // Set before any work, so renderDeferred does not retry even when this attempt fails.
            this.closing2 = true;

            Object sourceRef = source;
            DecodeParams noteDocInfo = null;

            // The preview starts from the server page count, with 0 when none was declared.
            noteHandler.setPageCount(lastDrawn);
            noteHandler.setSeparateThumbs(false);

            if (extpw == null && !closed2) {
                // The main view has already read this source, so it is rewound for a second
                // decode.
                printerSource.seek(0L);
                Object target = sourceRef;
                try {
                    ItemMap customMap = null;
                    if (customParams != null) {
                        customMap = UrlLoader.parseParams(customParams);
                    }
                    boolean reopen = false;
                    // A closed source is downloaded again; a failed download substitutes an error
                    // document.
                    if (printerSource == null) {
                        reopen = true;
                    } else if (!printerSource.isOpen()) {
                        reopen = true;
                    }
                    try {
                        if (reopen) {
                            try {
                                if (target instanceof String) {
                                    previewFile = getPreviewLoader().download((String) target, getDocTitle(), context, this);
                                } else {
                                    previewFile = getPreviewLoader().downloadUrl((URL) target, true, true, getDocTitle(), getLoginName(), getLoginKey(), true, context, this, engine);
                                }
                            } catch (Exception ex) {
                                previewFile = Environment.errorDocument(ex, source, context, jobName);
                            }
                            printerSource = new ByteSink(previewFile, false, false, 0, context, jobName);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        noteDocInfo = FilterEffect.decode(target, printerSource, sourceRef.toString(), docName, this, false, context, mime, mime2,
                                jobName, true, pageSize.width, pageSize.height,
                                currentPage, false, this.viewMode, getSize(), false, FeatureFlags.isEnabled(159), false, getRenderOptions(), customMap, null, false, false, false,
                                reload);
                        secondOutputPage = noteDocInfo;
                        if (secondOutputPage != null) {
                            cachedRenderer = secondOutputPage.filter;
                        }
                        if (noteDocInfo != null && decodeParams != null) {
                            noteDocInfo.sourceUrl = decodeParams.sourceUrl;
                            noteDocInfo.localFile = decodeParams.localFile;
                        }
                        if (noteDocInfo != null) {
                            noteDocInfo.constrained = constrained;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A declared server page count overrides whatever the preview decode found.
                    if (lastDrawn > 0) {
                        noteDocInfo.pageCount = lastDrawn;
                        noteHandler.setPageCount(lastDrawn);
                        noteHandler.setSeparateThumbs(closed2);
                        cancelled2 = true;
                    }
                    pageFilter = noteDocInfo.filter;
                    noteHandler.setPageImages(pageImages);
                    noteHandler.open(printerSource, decodeParams.sourceUrl, decodeParams.sourceUrl, docName, this.extraArgs2, this.extraArgs2,
                            extpw != null, pageFilter, noteDocInfo, itemMap, getPreviewLoader(), currentPage, source, cancelRequested);
                } catch (Exception ex) {
                    // Show the error as a text document in the preview
                    try {
                        // Any failure is shown as a plain-text preview built from the error
                        // message.
                        String message = Environment.describeError(ex, sourceRef, this, jobName);
                        if (target != null) {
                            ByteSink errorSink = new ByteSink(message, false, false, 0, false, context, jobName);
                            DecodeParams errorInfo = FilterEffect.decode(message, errorSink, message, message, this, false, context, "txt", "txt",
                                    jobName, true, pageSize.width, pageSize.height,
                                    currentPage, false, this.viewMode, getSize(), false, FeatureFlags.isEnabled(159), false, getRenderOptions(), null, null, false,
                                    false, false, reload);
                            secondOutputPage = errorInfo;
                            if (secondOutputPage != null) {
                                cachedRenderer = secondOutputPage.filter;
                            }
                            if (errorInfo != null && decodeParams != null) {
                                errorInfo.sourceUrl = decodeParams.sourceUrl;
                                errorInfo.localFile = decodeParams.localFile;
                            }
                            if (errorInfo != null && decodeParams != null) {
                                errorInfo.sourceUrl = decodeParams.sourceUrl;
                                errorInfo.localFile = decodeParams.localFile;
                            }
                            if (errorInfo != null) {
                                errorInfo.constrained = constrained;
                            }
                            pageFilter = errorInfo.filter;
                            noteHandler.setPageImages(pageImages);
                            noteHandler.open(errorSink, decodeParams.sourceUrl, decodeParams.sourceUrl, docName, this.extraArgs2, this.extraArgs2,
                                    extpw != null, pageFilter, errorInfo, itemMap, getPreviewLoader(), currentPage, source, cancelRequested);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                boolean worked = true;

                // With separate thumbs the preview source comes from the engine for the current
                // page. Only view mode 6 passes false.
                if (closed2) {
                    if (viewMode == 6) {
                        extpw = engine.getPageSource(currentPage, false);
                    } else {
                        extpw = engine.getPageSource(currentPage, true);
                    }
                }

                try {
                    String localFile = "" + extpw;

                    if (extpw instanceof String) {
                        previewFile = getPreviewLoader().download((String) extpw, getDocTitle(), context,
                                this);
                    } else {
                        previewFile = getPreviewLoader().downloadUrl((URL) extpw, true, true, getDocTitle(), getLoginName(), getLoginKey(), true, context, this, engine);
                    }
                } catch (Exception ex) {
                    worked = false;
                    previewFile = Environment.errorDocument(ex, source, context, jobName);
                }

                String docType;
                String docMime;
                // On a failed download the type is taken from the error document's file name, and
                // the content type comes from the caller.
                if (worked) {
                    docType = getPreviewLoader().getMimeType();
                    docMime = getPreviewLoader().getContentType();
                } else {
                    docType = AppUtil.getFileType(previewFile);
                    docMime = mime;
                }

                printName = new ByteSink(previewFile, false, false, 0, context, jobName);

                ensureSizer();

                DecodeParams localObject2 = FilterEffect.decode(sourceRef, printName, extpw.toString(), previewFile,
                        this, false, context, docType, docMime, jobName, true, pageSize.width, pageSize.height,
                        currentPage, false, this.viewMode, getSize(), false, FeatureFlags.isEnabled(159), false, getRenderOptions(), null, null, false,
                        false, false, reload);

                secondOutputPage = localObject2;
                if (secondOutputPage != null) {
                    cachedRenderer = secondOutputPage.filter;
                }

                if (localObject2 != null) {
                    localObject2.constrained = constrained;
                }

                if (localObject2 != null && decodeParams != null) {
                    localObject2.sourceUrl = decodeParams.sourceUrl;
                    localObject2.localFile = decodeParams.localFile;
                }

                if (localObject2 != null) {
                    if (lastDrawn > 0) {
                        currentIndex = lastDrawn;
                        localObject2.pageCount = lastDrawn;
                        localObject2.declaredPages = lastDrawn;
                        cancelled2 = true;
                        noteHandler.setPageCount(lastDrawn);
                        noteHandler.setSeparateThumbs(closed2);
                    } else if (useContent != null) {
                        currentIndex = Math.min(currentIndex, useContent.length);
                    } else {
                        currentIndex = Math.min(currentIndex, localObject2.pageCount);
                    }
                    // The filter is moved out of the params and passed to open as its own
                    // argument.
                    Filter pageHolder = localObject2.filter;
                    localObject2.filter = null;

                    // The preview reports the main document's types, not the types of the file it
                    // decoded.
                    localObject2.mimeType = mime;
                    localObject2.contentType = mime2;

                    noteHandler.setPageImages(pageImages);
                    noteHandler.open(printName, decodeParams.sourceUrl, decodeParams.sourceUrl, previewFile, useContent, this.extraArgs2,
                            true, pageHolder, localObject2, itemMap,
                            getPreviewLoader(), currentPage, source, cancelRequested);
                } else {
                    noteHandler.setPageImages(pageImages);
                    noteHandler.open(printerSource, decodeParams.sourceUrl, decodeParams.sourceUrl, docName, this.extraArgs2, this.extraArgs2,
                            false, printHandler, decodeParams, itemMap,
                            getPreviewLoader(), currentPage, source, cancelRequested);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns -1 in view modes 5 and 6, without an engine, or when the engine throws.
     */
    public final long getLoadTime() {
        try {
            if (viewMode != 6 && viewMode != 5 && engine != null) {
                return engine.getLoadTime();
            }
            return -1L;
        } catch (Exception ex) {
            return -1L;
        }
    }

    public final int getPageIndex() {
        if (engine != null) {
            return engine.getPageIndex();
        }
        return -1;
    }

    public final void setCurrentPage(int page) {
        if (engine != null) {
            engine.setCurrentPage(page);
        }
    }

    public final int getRotation2() {
        if (engine != null) {
            return engine.getRotation();
        }
        return 0;
    }

    public final boolean isDocumentReady() {
        if (engine != null) {
            return engine.isDocumentReady();
        }
        return false;
    }

    public final void setAnnotationFilter(AnnotationStyle filter) {
        if (engine != null) {
            engine.setAnnotationFilter(filter);
        }
    }

    public final AnnotationStyle getAnnotationFilter() {
        if (engine != null) {
            return engine.getAnnotationFilter();
        }
        return null;
    }

    public final void setThumbnailSize(int value) {
        if (engine != null) {
            engine.setThumbnailSize(value);
        }
    }

    public final int getThumbnailSize() {
        if (engine != null) {
            return engine.getThumbnailSize();
        }
        return 0;
    }

    public final void refreshView3() {
        if (engine != null) {
            engine.refresh();
        }
    }

    public final void clearSelection2() {
        if (engine != null) {
            engine.clearSelection();
        }
    }

}
