package ji.document;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.StringTokenizer;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationSet;
import app.annotate.Annotation;
import ji.awt.AwtHelper;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import app.graphic.DocumentListener;
import app.graphic.ColorSelectionListener;
import ji.io.FileHandler;
import ji.io.Log;
import ji.io.PrefReader;
import ji.res.Resources;
import app.sec.SecurityPolicy;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.jiPanel;
import ji.v1base.DocumentModel;
import ji.v1event.DocumentCommand;
import ji.v1event.ActionHandler;
import ji.v1event.CommandListener;
import ji.v1event.ProgressListener;
import ji.v1event.BorderListener;
import ji.v1event.ScrollListener;
import ji.v1event.ImageStateListener;
import ji.v1event.PageListener;
import ji.v1event.ColorListener;
import ji.v1event.LoadListener;
import ji.v1event.ClosingListener;
import ji.v1event.ModeListener;
import ji.wang.WangAnnotationTypes;

/**
 * Document viewer panel that receives the listener callbacks and runs its commands through a
 * lazily started DocumentWorker thread.
 */
public class DocumentPanel extends jiPanel
    implements ActionListener, CommandListener, ProgressListener, 
               BorderListener, ScrollListener,
               ActionHandler, MouseListener, ImageStateListener,
               ItemListener, PageListener, ColorListener, Adjustable,
               LoadListener, DocumentListener, ClosingListener, ViewerListener,
               ModeListener  {

    public static boolean verbose = false;
    private boolean ready = true;
    private DocumentModel host = null;
    private MenuFactory toolbar2 = null;

    protected DocumentPanel2 engine = null;

    private String baseUrl4 = null;
    private String documentName = null;

    private boolean loaded = false;
    private boolean busy6 = false;

    private ColorSelectionListener annotationRenderer = null;

    private boolean showToolbar = true;
    private boolean zoomEnabled = true;
    private boolean zoomEnabled2 = true;
    private boolean navigationEnabled = true;
    private boolean rotationEnabled = true;
    private boolean scalingEnabled = true;
    private boolean selectionEnabled = true;

    private long lastClickTime = 0L;
    private long lastMoveTime = 0L;

    private NamedThread overlay = null;
    private boolean fixedSize = false;
    private boolean busy = false;
    private boolean pendingRepaint = false;
    private boolean scrollbarsVisible = true;
    private boolean statusVisible = true;
    private boolean menuVisible = true;
    private boolean showToolbar2 = true;
    private boolean keyboardEnabled = true;
    private boolean readOnly = false;
    private boolean childView = false;
    private Object syncLock = new Object();
    private PrefReader viewState = null;
    private boolean cacheEnabled = true;
    private String documentTitle;
    private int cacheSize = 500;
    private boolean cacheLoaded = false;
    private int delayMs = 300;
    private boolean dirtyFlag = false;
    private CommandProcessor commandProcessor = null;
    private DocPopupMenu popupMenu = null;
    private boolean dirtyFlag2 = false;
    private boolean autoRefresh = true;
    private String fileNameOverride = null;
    private boolean docOpen = false;
    private boolean mouseForwarding = false;
    private boolean editMode = false;
    private boolean editPending = false;
    private boolean annotationsDirty = false;
    private boolean annotationsShown = false;
    private boolean annotationsVisible = false;
    private boolean autoSaveEnabled = false;
    private String statusText = null;
    private boolean closedByUser = false;
    private boolean autoSave3 = true;
    private boolean cursorHidden = false;
    private boolean[] pagesSelected = null;
    private int saveFormat = 0;
    private int targetPage = 0;
    private static boolean staticInitialized = false;
    private NamedThread loaderThread = null;
    private Thread paintThread = null;
    private boolean allowLoad = true;
    private boolean animating = true;
    private FileHandler fileHandler = null;
    private boolean autoSaveOnClose = true;
    private boolean[] savedPageFlags = null;
    private int featureLevel = 2;
    private AnnotationSet pendingAnnotations = null;
    private ItemMap annotationIndex = null;
    private static int instanceCount = 1;
    private String lastProfile = null;
    private String lastTitle = null;
    private static String sharedName = null;
    private String annotationSaveOptions = null;
    private boolean allowSave2 = true;
    private boolean autoWidth = true;
    private boolean smoothScaling = true;
    private AnnotationPlacer annotationPlacer = null;
    private String debugTag = null;
    private boolean annotReady = false;
    private boolean resetBurnedAnnotations = false;
    private boolean saveCompleted = false;
    private int pendingPage = 0;
    private int pendingPageMode = 0;
    private boolean singleSaveOption = false;
    private boolean hiddenAnnotations = false;
    private boolean throwOnError = false;
    private boolean saveInProgress = false;
    private String outputTarget = null;
    private boolean saveOnPrint = false;
    private String annotationFilter2 = "type=ANNOTATION";
    private String imageFilter = "type=IMAGE";

    /**
     * A separate thread subclass so isWorkerThread can tell this panel's command thread apart from
     * other NamedThreads.
     */
    private class DocumentWorker extends NamedThread {

        public DocumentWorker(String name, Runnable runnable) {
            super(name, runnable);
        } // ctor
    } // class DocumentWorker

    /**
     * Saves the document and its annotations to a URL or file.
     *  When saving to a URL, the output format decides between
     *  Post and Servlet.
     *
     * @param s The URL or file to save, or null to choose one
     * @exception Exception Any exception that occurs during the
     *  save operation
     * @return true if the document was saved
     */
    protected boolean save(String s, boolean isPrintBtnClicked)
        throws Exception {
        boolean result = false;
        boolean isSaveUrl = false;
        String url2 = null;

        // saveInProgress is raised before the re-entry check and cleared in the outer finally, so
        // it covers early returns and a call that skips the save because another is running.
        saveInProgress = true;
        try {
            // closedByUser guards against re-entry: it is set below and cleared in the inner
            // finally, so a nested call while a save runs returns false without saving.
            if (!closedByUser) {
                try {
                    refreshOverlays(false);
                    setOperation("save", false);
                    closedByUser = true;
                    engine.setInteractionState(false, true);
                    annotationPlacer.cancelPlacement();

                    setRedrawEnabled(false);
                    boolean hasOutputName = (getOutputName() != null &&
                        isPrintBtnClicked && saveOnPrint);

                    boolean inlinePrint =
                        (getOutputName() != null &&
                         !isPrintBtnClicked);

                    // With no target given and an output name in use, both URLs come from the
                    // output name. The filter is joined with "?" or with "&" if a query exists:
                    // "out" gives "out?type=IMAGE" and "out?id=7" gives "out?id=7&type=IMAGE". The
                    // annotation URL uses "type=ANNOTATION" the same way.
                    if (s == null &&
                        (hasOutputName || inlinePrint)) {
                        if (getOutputName().indexOf("?") == -1) {
                            s = getOutputName() + "?" + imageFilter;
                        }
                        else {
                            s = getOutputName() + "&" + imageFilter;
                        }
                        if (getOutputName().indexOf("?") == -1) {
                            url2 = getOutputName() + "?" + annotationFilter2;
                        }
                        else {
                            url2 = getOutputName() + "&" + annotationFilter2;
                        }
                        // isSaveUrl later disables the local burn warning, makes includeAll false
                        // and sends annotations to url2 instead of a local file.
                        isSaveUrl = true;
                    }
                    else {
                        // When saving is disabled, one of two messages is shown and false is
                        // returned, depending on write permission and whether a save notice
                        // exists. The finally blocks still undo the state set above.
                        if (!AppUtil.isSaveEnabled()) {
                            if (cursorHidden && !autoSave3) {
                                AppUtil.blockedSaveCount++;
                            }
                            if (!fileHandler.canWrite() && !fileHandler.canWriteLocal()) {
                                String msg =  getLocalString(238) + "\n" +
                                    getLocalString(239) + "\n" +
                                     getLocalString(21) +
                                    Resources.getText(
                                        debugTag, true);
                                AppUtil.
                                    showMessage(getLocalString(225), msg,
                                                  this,
                                                  30, null, this, debugTag);
                                return false;
                            }
                            else {

                                String msg =  "";
                                if (AppUtil.hasSaveNotice(debugTag)) {
                                    msg = getLocalString(243) + "\n" +
                                        AppUtil.getSaveNotice(
                                            debugTag);
                                }
                                else {
                                    msg = getLocalString(242) + "\n";
                                }

                                AppUtil.
                                    showMessage(getLocalString(225), msg,
                                                  this,
                                                  30, null, this, debugTag);
                                return false;
                            }
                        }
                        else if (engine.getImageSource() != null) {
                            // The renderer is created only when a file chooser will be needed,
                            // which is when no target was passed.
                            if (annotationRenderer == null && s == null) {
                                annotationRenderer = new ColorSelectionListener(debugTag);
                            }
                            try {
                                Object imageName = engine.getImageSource();
                                boolean computedDocName = false;
                                try {
                                    // The name comes from the document URL only when it has no "?"
                                    // or "&". fileNameOverride replaces it whenever the URL is
                                    // non-null.
                                    if (s == null) {
                                        Object url = engine.getDocumentUrl();
                                        if (url != null) {
                                            String temp = url.toString();
                                            if (temp.indexOf("?") < 0 && temp.indexOf("&") < 0) {
                                                {
                                                    documentName = AppUtil.getFileName(temp, debugTag);
                                                }
                                                computedDocName = true;
                                            }
                                            if (fileNameOverride != null) {
                                                documentName = fileNameOverride;
                                            }
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Fallback: a plain image source string is decoded through
                                // SecurityPolicy, then reduced to a file name.
                                if (s == null
                                    && imageName != null && documentName == null) {
                                    if (imageName instanceof String) {
                                        String temp = imageName.toString();
                                        if (temp.indexOf("?") < 0 && temp.indexOf("&") < 0) {
                                             {
                                                documentName = (new SecurityPolicy(temp, debugTag)).decode();
                                                documentName = AppUtil.getFileName(documentName, debugTag);
                                            }
                                            computedDocName = true;
                                        }
                                    }
                                }

                                Object imageUrl = engine.getDocumentUrl();
                                // When true the file chooser is skipped and s is replaced by the
                                // document URL whenever one exists, even if the caller passed s.
                                // An http document URL always forces it false.
                                boolean generatedDocName = getOutputName() == null && !isPrintBtnClicked;
                                if (imageUrl != null &&
                                    imageUrl.toString().toLowerCase().indexOf("http") >= 0) {
                                    generatedDocName = false;
                                    String ext = engine.getContentSubtype();
                                    if (ext != null) {
                                        // Subtypes map to short extensions, so "jpeg" gives
                                        // "image.jpg", "tiff" gives "image.tif" and "plain" gives
                                        // "image.txt", unless fileNameOverride is set.
                                        ext = AppUtil.replace(ext, "jpeg", "jpg");
                                        ext = AppUtil.replace(ext, "tiff", "tif");
                                        ext = AppUtil.replace(ext, "plain", "txt");
                                    }
                                    if (ext != null) {
                                        if (fileNameOverride != null) {
                                            documentName = fileNameOverride;
                                        }
                                        else {
                                            documentName = "image." + ext;
                                        }
                                        computedDocName = true;
                                    }
                                }

                                // A null name gets the image source extension and is marked
                                // computed. An empty name gets the same extension but is not
                                // marked, so the query scan below is skipped for it.
                                if (documentName == null) {
                                    documentName = "image." +
                                        AppUtil.getExtension(engine.getImageSource().toString());
                                    computedDocName = true;
                                }
                                else if (documentName.length() <= 0) {
                                    documentName = "image." + AppUtil.getExtension(engine.getImageSource().toString());
                                }

                                // a query string may carry the real document name in one of its parameters
                                if (computedDocName) {
                                    StringTokenizer tok = new StringTokenizer(documentName, "&");
                                    // Runs only when the name holds at least one "&". The first
                                    // pair whose decoded, lowercased key is in the list wins. "+"
                                    // becomes a space before decoding, so
                                    // "a=1&filename=my+scan.tif" gives "my scan.tif".
                                    if (tok.countTokens() > 1) {
                                        while (tok.hasMoreTokens()) {
                                             {
                                                String t = tok.nextToken();
                                                StringTokenizer tok2 = new StringTokenizer(t, "=");
                                                if (tok2.countTokens() > 1) {
                                                    String key = tok2.nextToken().toLowerCase();
                                                    String value = tok2.nextToken();
                                                    key = AppUtil.urlDecode(AppUtil.replace(key, "+", " ")).toLowerCase();
                                                    if (key.equals("filename") ||
                                                        key.equals("name") ||
                                                        key.equals("doc") ||
                                                        key.equals("docid") ||
                                                        key.equals("doc-id") ||
                                                        key.equals("image") ||
                                                        key.equals("docid")
                                                    ) {
                                                        documentName = AppUtil.urlDecode(AppUtil.replace(value, "+", " "));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                documentName = AppUtil.toSafeFileName(
                                         documentName,
                                        false);
                                if (AppUtil.isEmpty(baseUrl4) && viewState != null) {
                                    baseUrl4 = viewState.getLastDirectory(this);
                                }
                                if (!generatedDocName) {
                                    if (s == null) {
                                        // Page order passed to the chooser: 2 for page 1 of a
                                        // multi-page document, 3 for a page strictly between first
                                        // and last, and 4 otherwise, including target page 0.
                                        int pageOrder = -1;
                                        if (getPageCount() > 1 && targetPage == 1) {
                                            pageOrder = 2;
                                        }
                                        else if (targetPage > 1 && targetPage < getPageCount()) {
                                            pageOrder = 3;
                                        }
                                        else {
                                            pageOrder = 4;
                                        }
                                        boolean defStateSave = false;
                                        String defStateFilePath = documentName;
                                        // Only with an empty status label can the default name
                                        // switch to TIFF, so "scan.jpg" becomes "scan.tif" and
                                        // "scan" becomes "scan.tif".
                                        if (AppUtil.isEmpty(getStatusLabel())) {
                                            if (engine.hasMultiplePages()) {
                                                defStateSave = targetPage == 0
                                                    ||
                                                    targetPage > 1;
                                            }
                                            else {
                                                if (getViewInfo().isMultiPageView()) {
                                                    defStateSave = true;
                                                }
                                                else {
                                                    defStateSave = targetPage > 0 && targetPage < getPageCount();
                                                }
                                            }
                                            if (defStateSave) {
                                                if (defStateFilePath.indexOf('.') > -1) {
                                                    defStateFilePath = AppUtil.replace(defStateFilePath,
                                                        AppUtil.getExtension(defStateFilePath), "tif");
                                                }
                                                else {
                                                    defStateFilePath = String.valueOf(String.valueOf(defStateFilePath)) +
                                                        ".tif";
                                                }
                                            }
                                        }
                                        s = annotationRenderer.chooseSaveFile(pageOrder,
                                            baseUrl4, defStateFilePath,
                                            defStateSave, this, debugTag);
                                        // The chosen directory is read back and stored in the view
                                        // state when non-empty, so the next save starts there.
                                        baseUrl4 = annotationRenderer.getDirectory();
                                        if (!AppUtil.isEmpty(baseUrl4) && viewState != null) {
                                            viewState.setLastDirectory(baseUrl4, this);
                                        }

                                        // An empty choice means the user cancelled; a page message
                                        // reports it.
                                        if (AppUtil.isEmpty(s)) {
                                            buildPageMessage(this, 47, "SaveDocument cancelled", getViewIndex(),
                                                getPageCount(), 0, 0);
                                        }
                                    }
                                }
                                else {
                                    if (imageUrl != null) {
                                        s = imageUrl.toString();
                                    }
                                }
                                // Cleared after each attempt so the next save derives the name
                                // afresh.
                                documentName = null;
                            }
                            catch (Exception e) {
                                AppUtil.handleException(e);
                            }
                        }
                    }

                    try {
                        if (s != null) {
                            String fileName = AppUtil.resolveSavePath(s, debugTag);
                            // && binds tighter than ||, so this is true when annotations are not
                            // ready, or when the viewer is not browser hosted, not embedded and
                            // not sandboxed.
                            boolean folderPrompt = !annotReady
                                || !AppUtil.isBrowserHosted(debugTag)
                                && !AppUtil.isEmbedded()
                                && !AppUtil.isSandboxed(debugTag);

                            boolean[] savedPages;
                            try {
                                savedPages = engine.saveDocument(fileName, saveFormat, pagesSelected, this,
                                    isSaveUrl,
                                    folderPrompt,
                                    throwOnError, inlinePrint,
                                    false,
                                    singleSaveOption, FeatureFlags.isEnabled(184),
                                    null);
                            }
                            finally {
                                // singleSaveOption applies to one save only and is cleared even
                                // when saveDocument throws.
                                singleSaveOption = false;
                            }

                            // Any non-null array counts as success, even if no entry is true.
                            result = savedPages != null;

                            handlePageEvent(new DocumentCommand(this,
                                4, "0"));

                            if (inlinePrint)  {
                                setAnnotsUpdated(false);
                                hideAnnotations();
                            }

                            // Burned annotations on pages that were saved get state 0. savedPages
                            // is 0-based and getPage is 1-based, so index i matches page i + 1.
                            if (AppUtil.toInt(resetBurnedAnnotations) != 0) {
                                AnnotationSet annotData = getCurrentAnnotationData();
                                if (annotData != null) {
                                    annotData.refresh();
                                    AwtHelper it = annotData.keys();
                                    int pageNum = savedPages.length;
                                    while (it.hasNext()) {
                                        Annotation a = annotData.get(it.next());
                                        for (int i = 0; i < savedPages.length; i++) {
                                            if (savedPages[i] && i + 1 == a.getPage(-1)
                                                && WangAnnotationTypes.isBurnedType(a.getType())) {
                                                a.setState(0);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            boolean sameUrl = false;
                            String allowCheckUrl = AppUtil.replace(AppUtil.replace(fileName.toLowerCase(), "/", "@"), "\\",
                                "@");
                            if (engine != null && engine.getDocumentUrl() != null) {
                                sameUrl = AppUtil.samePath(engine.getDocumentUrl().
                                    toString().
                                    toLowerCase(),
                                             allowCheckUrl);
                            }
                            // A local save to a path other than the open document counts every
                            // annotation, not only those with a non-zero save state.
                            boolean includeAll = !isSaveUrl && !sameUrl;

                            if (isPrintAllowed() &&
                                !AppUtil.isAnnotationSaveDisabled() &&
                                !inlinePrint) {
                                AnnotationSet annots =
                                    getCurrentAnnotationData();
                                if (annots != null && countSelectedAnnots(annots, savedPages, !isSaveUrl,
                                    includeAll) > 0) {
                                    // The burn warning is shown only for local saves where folder
                                    // prompting applies.
                                    if (folderPrompt && !isSaveUrl) {
                                        showBurnWarning(savedPages, true);
                                    }
                                    try {
                                        if (isSaveUrl) {
                                            URL url = new URL(url2);

                                            String f =
                                                null;
                                            // Output format 2 posts annotations to a servlet and 1
                                            // uses a plain post. Any other value passes null.
                                            if (getOutputFormat() ==
                                                2)
                                                f = "servlet";
                                            else if (getOutputFormat() ==
                                                1)
                                                f = "post";
                                            saveAnnotationsTo(
                                                getCurrentAnnotationData(),
                                                true, true,
                                                url, f,
                                                withAntExtension(
                                                    fileName),
                                                annotationSaveOptions,
                                                true,
                                                savedPages);
                                        }
                                        else {
                                            saveAnnotations(
                                                withAntExtension(
                                                    fileName),
                                                savedPages, false,
                                                true);
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        AppUtil.
                                            showMessage(getLocalString(479),
                                                          getLocalString(
                                                              486) +
                                                          "\n" +
                                                          e.toString(),
                                                          this,
                                                          60,
                                                          null, null,
                                                          debugTag);
                                        // The rethrown exception also reaches the catch below,
                                        // which shows its own error and rethrows again.
                                        if (throwOnError)
                                            throw e;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        AppUtil.
                            showError(e, "Save",
                                      this,
                                      30,
                                      this,
                                      debugTag);
                        if (throwOnError) {
                            throw e;
                        }
                    }
                }
                catch (Exception e) {
                    // Without throwOnError, failures are swallowed here and result stays false.
                    if (throwOnError) {
                        throw e;
                    }
                }
                finally {
                    // Runs on every exit from the guarded block, including the early returns, so
                    // overlays, engine state and annotation actions are always restored.
                    // saveCompleted is set even when nothing was saved.
                    closedByUser = false;
                    refreshOverlays(true);
                    engine.setEnabled(true);
                    updateAnnotationActions(true);
                    saveCompleted =
                        true;
                }
            }
        }
        finally {
            saveInProgress = false;
        }
        return result;
    } // save

    /**
     * Counts annotations on pages flagged true in pages, where index j stands for page j + 1.
     * Burned types are left out when allPages is set. Unless showAll is set, only annotations with
     * a non-zero save state count. Returns 0 for null or empty pages or on any exception.
     */
    private int countSelectedAnnots(AnnotationSet annots, boolean[] pages,
                                    boolean allPages, boolean showAll) {
        int count = 0;
        try {
            if (annots != null && pages != null && pages.length > 0) {
                AwtHelper it = annots.keys();
                String id = null;
                for (int i = 0; i < annots.size(); i++) {
                    Annotation a = annots.get(
                        id = it.next());
                    if (!(WangAnnotationTypes.isBurnedType(a.getType()) &&
                          AppUtil.toInt(allPages) != 0)) {
                        if (showAll || a.getSaveState() != 0) {
                            boolean incl = false;
                            if (pages != null) {
                                for (int j = 0; j < pages.length; j++) {
                                    incl = incl || pages[j] &&
                                        j + 1 == a.getPage(j);
                                }
                            }
                            else {
                                incl = true;
                            }
                            if (incl) {
                                count++;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    } // countSelectedAnnots

    /**
     * Annotations are first keyed by page number followed by id, so page 3 with id "a1" gives
     * "3a1", and are then read back in the map's key order. Burned annotations on burned pages are
     * left out. Each included one adds one line: label, page, text and type description.
     */
    private String selectedAnnotsText(AnnotationSet annots, boolean[] pages) {
        StringBuffer sb = new StringBuffer();
        try {
            AwtHelper it = annots.keys();
            String id = null;
            ItemMap tm = new ItemMap("jiDocumentAnnots");
            for (int i = 0; i < annots.size(); i++) {
                id = it.next();
                Annotation a = annots.get(id);
                tm.put(a.getPage(-1) + String.valueOf(String.valueOf(id)), a);
            }
            it = tm.keys();
            for (int i = 0; i < annots.size(); i++) {
                Annotation a = (Annotation) tm.
                    get(it.next());
                if (!(WangAnnotationTypes.isBurnedType(a.getType()) &&
                      engine.isPageBurned(a.getPage(-1) -
                        1, canSelectText()))) {
                    boolean incl = false;
                    if (pages != null) {
                        for (int j = 0; j < pages.length; j++) {
                            incl = incl || pages[j] &&
                                j + 1 == a.getPage(j);
                        }
                    }
                    else {
                        incl = true;
                    }
                    if (incl) {
                        sb.append(getLocalString(302));
                        sb.append(" " + a.getPage(0) + ": " + a.getText());
                        sb.append(":<" +
                                  a.describe(a.getType(),
                                      false) +
                                  ">");
                        sb.append("\n");
                    }
                }
            }
        }
        catch (Exception e) {
            if (AppUtil.isDebug()) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    } // selectedAnnotsText

    /**
     * Timing counters are reset before the move. The page only changes when the current page is
     * above 1, and errors are ignored.
     */
    private void previousPage() {
        AppUtil.timing.
            loadStartTime = System.currentTimeMillis();
        AppUtil.timing.
            loadDuration = 0;
        AppUtil.timing.
            renderStartTime = System.currentTimeMillis();
        AppUtil.timing.
            renderDuration = 0;
        try {
            int pageNumber = engine.getCurrentPage();
            if (pageNumber > 1) {
                setPageAsync(pageNumber - 1, 2);
            }
        }

        catch (Exception ex) {}
    } // previousPage

    /**
     * Pages are 1-based; nothing happens on the last page, or when the current page is 0 or below.
     * Timing counters are left unchanged.
     */
    private void nextPage() {
        try {
            int pageNumber = engine.getCurrentPage();
            if (pageNumber > 0 && pageNumber < engine.getPageCount()) {
                setPageAsync(pageNumber + 1, 3);
            }
        }
        catch (Exception ex) {}
    } // nextPage

    /**
     * Returns false when there is no engine or the engine throws.
     */
    public final boolean isEngineReady() {
        try {
            if (engine != null) {
                return engine.isReady();
            }
            return false;
        }
        catch (Exception ex) {
            return false;
        }
    } // isEngineReady

    private final void dispatchAsync(Command c) {
        c.setAsync(true);
        dispatch(c);
    } // dispatchAsync

    /**
     * The lock is held while the command is queued and awaited. A failure on the worker is
     * rethrown on the calling thread, and the lock is always released.
     */
    private final void executeAndWait(Command c) {
        try {
            c.lock();
            queueCommand(c);
            c.waitForCompletion();
            c.rethrowFailure();
        }
        finally {
            c.unlock();
        }
    } // executeAndWait

    /**
     * The tracked path, with cursor and stats, is used only when option 37 or flag 227 is on and
     * the caller is not a NamedThread.
     */
    private final void dispatch(Command c) {
        if (!isOptionSet(37) && !FeatureFlags.isEnabled(227)) {
            queueCommand(c);
        }
        else if (Thread.currentThread() instanceof NamedThread) {
            queueCommand(c);
        }
        else {
            this.queueCommandTracked(c);
        }

    } // dispatch

    private boolean isWorkerThread() {
        if (Thread.currentThread() instanceof DocumentWorker) {
            return true;
        }
        else {
            return false;
        }
    } // isWorkerThread

    private final void queueCommandTracked(Command c) {
        submitCommand(c, true);
    } // queueCommandTracked

    private final void queueCommand(Command c) {
        submitCommand(c, false);
    } // queueCommand

    private final void submitCommand(Command c, boolean displayCursorAndLogStats) {
        try {
            if (AppUtil.isTraceEnabled()) {
                Log.debug(debugTag, String.valueOf(String.valueOf(childView)) + ": Document: Queing command: " +
                          c);
            }
            // the worker thread is created lazily on the first queued command
            if (commandProcessor == null) {
                synchronized (syncLock) {
                    if (commandProcessor == null) {
                        commandProcessor = new CommandProcessor(this);
                        DocumentWorker w = new DocumentWorker(debugTag,
                            commandProcessor);
                        w.start();
                    }
                }
            }
            try {
                // A reentrant command issued from the worker itself runs inline instead of queuing
                // behind the command now executing on that thread.
                if (c.isReentrant() && isWorkerThread()) {
                    if (commandProcessor != null) {
                        CommandProcessor.
                            runCommand(commandProcessor, c);
                    }
                }
                else {
                    commandProcessor.enqueue(c, displayCursorAndLogStats);
                }
            }
            catch (Exception ex) {
                if (AppUtil.isDebug()) {
                    ex.printStackTrace();
                }
            }
        }
        catch (Throwable t) {
            // Any failure while submitting cancels the command so it is not left pending.
            if (c != null) {
                c.cancel();
            }
        }
    } // submitCommand

    /**
     * The open variants differ only in the three flags passed: standard (true, true, false),
     * passive (false, true, false), forced (true, true, true) and direct (true, false, false).
     */
    public final void dispatchOpenStandard() {
        dispatchOpen(true, true, false);
    } // dispatchOpenStandard

    public final void dispatchOpenPassive() {
        dispatchOpen(false, true, false);
    } // dispatchOpenPassive

    public final void dispatchOpenForced() {
        dispatchOpen(true, true, true);
    } // dispatchOpenForced

    public final void dispatchOpenDirect() {
        dispatchOpen(true, false, false);
    } // dispatchOpenDirect

    private final void setDocOpen(boolean docOpen) {
        this.docOpen = docOpen;
    } // setDocOpen

} // DocumentPanel
