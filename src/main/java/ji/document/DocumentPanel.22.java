package ji.document;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationSet;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import app.graphic.DocumentListener;
import app.graphic.ActionPanel;
import ji.io.ByteSink;
import ji.io.Log;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.EventHandler;
import ji.v1event.DocumentCommand;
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
import ji.v1event.ActionHandler;

/**
 * Document viewer panel that hands rendering to the engine. Each open request is queued as a
 * Command while isBusy6() is true. Otherwise it runs on a loader thread when visibleFlag is set,
 * synchronousLoad and inBatch are off and threading is enabled, and inline in every other case.
 * When chained, the parent document gets the same request first.
 */
public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {

    public static boolean verbose = false;
    private boolean allowSave = true;
    private DocumentModel host = null;
    protected DocumentPanel2 engine = null;
    private boolean showToolbar = true;
    private boolean zoomEnabled = true;
    private boolean allowCopy = true;
    private boolean showPageNumbers = true;
    private boolean showNavigator = true;
    private boolean showAnnotationTools = true;
    private boolean showColorTools = true;
    private long lastClickTime = 0L;
    private long lastMoveTime = 0L;
    private NamedThread overlay = null;
    private boolean dirty = false;
    private boolean autoRefresh = false;
    private boolean hasPages = false;
    private boolean allowPaste = true;
    private boolean allowResize = true;
    private boolean allowLoad = true;
    private boolean busy = false;
    private boolean animating = true;
    private boolean ready = true;
    private boolean enabledTools = true;
    private boolean compressed = false;
    private Object pendingResult = null;
    private boolean inBatch = false;
    private boolean autoSaveOnClose = true;
    private boolean modified = false;
    private boolean fullScreen = false;
    private int delayMs = 300;
    private DocumentPanel parentDocument = null;
    private boolean readOnly = false;
    private boolean appletMode = false;
    private boolean exporting = false;
    private DocPopupMenu popupMenu = null;
    private DocPopupMenu footerStyle = null;
    private DocPopupMenu bodyStyle = null;
    private DocPopupMenu buttonGroupE = null;
    private DocPopupMenu buttonGroupF = null;
    private DocPopupMenu searchMenu = null;
    private boolean closing = false;
    private boolean deferred = false;
    private boolean busy3 = false;
    private boolean errorShown = false;
    private String colorProfile = null;
    private URL baseLocation = null;
    private int loadMode = 0;
    private String pendingSource = null;
    private String docUrlText = null;
    private URL docUrl = null;
    private URL annotationUrl = null;
    private Object[] extras = null;
    private Object[] extraData = null;
    private int pageCountTotal = 0;
    private int retryCount = 0;
    private boolean visibleFlag = true;
    private boolean closed = false;
    private boolean chained = false;
    private boolean fromUrl = false;
    private URL currentUrl = null;
    private NamedThread dialog = null;
    private NamedThread waitThread = null;
    private boolean showScrollbars = true;
    private boolean showBorder = true;
    private boolean autoFit = true;
    private boolean inverted = false;
    private boolean antialias = true;
    private boolean rotated = false;
    private boolean smoothScroll = true;
    private Object sourceData = null;
    private static int pageListCounter = 1;
    private String statusText = null;
    private String debugTag = null;
    private boolean hasPendingSave = false;
    private boolean silentSave = false;
    EventHandler eventHandler = null;
    ActionPanel actionPanel = null;
    boolean dirty2 = false;
    boolean htmlMode = false;
    private boolean synchronousLoad = false;
    private NamedThread burner = null;
    private DocumentCommand eventDispatcher = null;

    /**
     * Runs runBurn on its own thread with the flags captured when the task was built.
     */
    class BurnTask2 implements Runnable {

        boolean save = false, promptUser = true;

        public BurnTask2(boolean save, boolean promptUser2) {
            this.save = save;
            this.promptUser = promptUser2;
        }

        public void run() {
            try {
                DocumentPanel.runBurn(DocumentPanel.this, this.save, this.promptUser);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // This sits in finally so setBurner runs even when runBurn throws.
                DocumentPanel.setBurner(DocumentPanel.this, null);
            }
        }
    }

    /**
     * Strings that look like URLs become URL objects, and a malformed one is reported and dropped.
     * Any other string is passed on unchanged. source3 is turned into a URL only in the URL
     * branch.
     */
    private void openLocation(String source, String source3, int count2) throws Exception {
        this.colorProfile = null;
        if (AppUtil.isUrl(source)) {
            try {
                runGuarded(new URL(source), count2, null, source3 == null ? null : new URL(source3), null);
            } catch (Exception ex) {
                AppUtil.reportException(ex);
            }
        } else {
            runGuarded(source, count2, null, source3 == null ? null : source3, null);
        }
    }

    protected void openFileWithBase(String source, String source3, int count2) throws Exception {
        this.busy3 = false;
        // The parent is opened before this panel, with identical arguments.
        if (this.chained && this.parentDocument != null) {
            this.parentDocument.openFileWithBase(source, source3, count2);
        }
        this.pendingResult = source;
        Environment.setLoading(true);
        this.colorProfile = null;
        // Keep this condition the same in every open path. fetchAndOpen and openFileContents clear
        // visibleFlag on purpose to force the inline branch.
        if (this.visibleFlag && !this.synchronousLoad && !this.inBatch && AppUtil.isThreadingEnabled()) {
            this.fromUrl = false;
            // loadMode records which path queued the load: 1 file with base, 2 URL, 3 URL pair, 4
            // list, 5 paired lists. The fields set beside it carry that path's arguments.
            this.loadMode = 1;
            this.pendingSource = source;
            this.pageCountTotal = count2;
            this.docUrlText = source3;
            startLoaderThread();
            return;
        }
        openLocation(source, source3, count2);
    }

    public final void openUrl(URL source, int count2) throws Exception {
        this.busy3 = false;
        this.pendingResult = source;
        Environment.setLoading(true);
        this.colorProfile = null;
        this.busy3 = false;
        // While busy, the open is queued as a command and not started now.
        if (isBusy6()) {
            dispatchCommand(new Command(4, source, count2));
        } else {
            openUrlDirect(source, count2);
        }
    }

    protected void openUrlDirect(URL source, int count2) throws Exception {
        this.busy3 = false;
        if (this.chained && this.parentDocument != null) {
            this.parentDocument.openUrlDirect(source, count2);
        }
        this.pendingResult = source;
        Environment.setLoading(true);
        this.colorProfile = null;
        if (this.visibleFlag && !this.synchronousLoad && !this.inBatch && AppUtil.isThreadingEnabled()) {
            this.fromUrl = false;
            this.loadMode = 2;
            this.docUrl = source;
            this.pageCountTotal = count2;
            startLoaderThread();
            return;
        }
        openUrlPlain(source, count2);
    }

    private void openUrlPlain(URL source, int count) throws Exception {
        this.colorProfile = null;
        runGuarded(source, count, null, null, null);
    }

    protected void openUrlWithBase(URL source, URL source3, int count2) throws Exception {
        this.busy3 = false;
        if (this.chained && this.parentDocument != null) {
            this.parentDocument.openUrlWithBase(source, source3, count2);
        }
        this.pendingResult = source;
        Environment.setLoading(true);
        this.colorProfile = null;
        if (this.visibleFlag && !this.synchronousLoad && !this.inBatch && AppUtil.isThreadingEnabled()) {
            this.fromUrl = false;
            this.loadMode = 3;
            this.docUrl = source;
            this.annotationUrl = source3;
            this.pageCountTotal = count2;
            startLoaderThread();
            return;
        }
        openUrlPair(source, source3, count2);
    }

    private void openUrlPair(URL source, URL source3, int count) throws Exception {
        this.colorProfile = null;
        runGuarded(source, count, null, source3, null);
    }

    /**
     * Any failure in the engine is swallowed, so setting the status never throws.
     */
    public void setStatusText(String message) {
        try {
            if (this.engine != null) {
                this.engine.setStatusText(message);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when there is no engine or the engine throws.
     */
    public String getTitle2() {
        try {
            if (this.engine != null) {
                return this.engine.getTitle();
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public String getDescription() {
        try {
            if (this.engine != null) {
                return this.engine.getDescription();
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * This is the only entry that goes through fetchAndOpen, which is the only place currentUrl is
     * set.
     */
    public void openUrlOrQueue(URL source, int count) {
        this.pendingResult = source;
        Environment.setLoading(true);
        this.colorProfile = null;
        if (isBusy6()) {
            dispatchCommand(new Command(78, source, count));
        } else {
            fetchAndOpen(source, count);
        }
    }

    /**
     * Does nothing unless a URL fetch has set currentUrl. The page limit it passes is whatever
     * pageCountTotal the last open stored.
     */
    public final void reloadCurrent() {
        if (this.currentUrl != null) {
            openUrlOrQueue(this.currentUrl, this.pageCountTotal);
        }
    }

    public final void requestSave() {
        if (isBusy6()) {
            dispatchCommand(new Command(75));
        } else {
            saveDocument2();
        }
    }

    /**
     * Saves only when sourceData is set and the save mode is not 1. In every other case it returns
     * false without prompting.
     */
    public final boolean saveDocument2() {
        boolean saved = false;
        try {
            if (this.sourceData != null && AppUtil.getSaveMode(this.silentSave) != 1) {
                AnnotationSet annotations = getCurrentAnnotationData();
                if (annotations != null) {
                    // Pending annotation edits are committed before loadSource, so they are part
                    // of what gets saved.
                    annotations.commit();
                }
                Object data = this.sourceData;
                getPageNumber();
                saved = loadSource(this.sourceData, 0, getPageNumber());
                if (!saved) {
                    AppUtil.showMessage(getLocalString(479), getLocalString(526) + "\n" + getDescription2() + "\n" + data + "\n", this, 60, null, null, this.debugTag);
                    // On failure the pending-save flag is cleared both globally and locally, so a
                    // failed save is not retried.
                    if (this.hasPendingSave) {
                        Environment.clearPendingSave();
                        this.hasPendingSave = false;
                    }
                    return false;
                }
                this.engine.setSaved(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return saved;
    }

    /**
     * Fetches the URL, then opens the result as a file list. loader state, listener registration
     * and visibleFlag are restored on success, on exception and on any other throwable.
     */
    private final void fetchAndOpen(URL url, int count) {
        this.colorProfile = null;
        UrlLoader urlLoader = null;
        // Saved here so visibleFlag can be restored after it is cleared below.
        boolean visibleFlag2 = this.visibleFlag;
        try {
            try {
                this.fromUrl = true;
                this.currentUrl = url;
                Environment.setStatus(false, null);
                Environment.setCurrentDocument(null);
                urlLoader = new UrlLoader(this, this.debugTag);
                urlLoader.addListener(this);
                urlLoader.setLoading(true);
                String source = urlLoader.fetch(url, true, false, null, this, this, this);
                if (source != null) {
                    // Clearing visibleFlag makes the nested open run inline on this thread and not
                    // start a second loader thread.
                    this.visibleFlag = false;
                    openSource(url, source, count);
                }
                if (urlLoader != null) {
                    urlLoader.setLoading(false);
                }
                this.visibleFlag = visibleFlag2;
                try {
                    if (urlLoader != null) {
                        urlLoader.removeListener(this);
                        if (urlLoader != null) {
                            urlLoader.close();
                        }
                    }
                } catch (Exception e) {
                }
            } catch (Exception ex) {
                // While closing or exporting, errors are only logged and no dialog is shown.
                if (this.closed || this.exporting) {
                    AppUtil.logException(ex);
                } else {
                    AppUtil.showError(ex, "OpenList (URL)", this, 30, this, this.debugTag);
                }
                postMessage("");
                if (urlLoader != null) {
                    urlLoader.setLoading(false);
                }
                this.visibleFlag = visibleFlag2;
                try {
                    if (urlLoader != null) {
                        urlLoader.removeListener(this);
                        if (urlLoader != null) {
                            urlLoader.close();
                        }
                    }
                } catch (Exception e2) {
                }
            }
        } catch (Throwable th) {
            // Reached only by throwables that the inner handler does not catch. Cleanup is
            // repeated here and the throwable is rethrown.
            if (urlLoader != null) {
                urlLoader.setLoading(false);
            }
            this.visibleFlag = visibleFlag2;
            try {
                if (urlLoader != null) {
                    urlLoader.removeListener(this);
                    if (urlLoader != null) {
                        urlLoader.close();
                    }
                }
            } catch (Exception e3) {
            }
            throw th;
        }
    }

    public void openNamed(String source, int count) {
        openSource((Object) source, source, count);
    }

    /**
     * source identifies the list, and source2 names what ByteSink reads.
     */
    public void openSource(Object source, String source2, int count2) {
        this.pendingResult = source2;
        Environment.setLoading(true);
        this.colorProfile = null;
        if (isBusy6()) {
            dispatchCommand(new Command(79, source, source2, count2));
        } else {
            openFileContents(source, source2, count2);
        }
    }

    public void setBorderVisible2(boolean value) {
        this.dirty2 = value;
    }

    public void setHeaderVisible(boolean value) {
        this.htmlMode = value;
    }

    public void setBaseUrl(URL value) {
        this.baseLocation = value;
    }

    /**
     * With no base set, it falls back to the application URL.
     */
    public URL getBaseUrl() throws Exception {
        if (this.baseLocation != null) {
            return this.baseLocation;
        }
        return Environment.getApplicationUrl(this.debugTag);
    }

    private void openText(String source, int count) {
        openFileContents((Object) source, source, count);
    }

    /**
     * Reads the whole file and splits it into lines. Lines starting with "t " (any case) become
     * titles and the rest become entries. Titles pair with entries by position, not by line order.
     * Each is turned into a URL where possible.
     */
    private void openFileContents(Object source, String source2, int count2) {
        this.colorProfile = null;
        boolean visibleFlag2 = this.visibleFlag;
        try {
            ByteSink fileReader = new ByteSink(source2, false, false, 0, this, this.debugTag);
            // The buffer is sized from length() and filled by a single read call.
            byte[] bytes = new byte[((int) fileReader.length())];
            fileReader.read(bytes);
            fileReader.close(this);
            ItemMap entries = new ItemMap("jiDocument11");
            ItemMap titleEntries = new ItemMap("jiDocument12");
            String line = "";
            int lineLength = 0;
            // Progress is reported about 25 times. With 1000 bytes, step is 40. With fewer than 25
            // bytes, step is 0 and countdown goes negative, so no update is sent during the loop.
            int step = bytes.length / 25;
            int countdown = step;
            boolean hasTitles = false;
            sendStatus(0);
            postMessage(getLocalString(280) + "...");
            // Each control character ends a line; lines starting with "t " go to the second list
            for (int pos = 0; pos < bytes.length; pos++) {
                // A byte of 0x80 or above is negative. Cast to char it becomes 0xFF80 or higher,
                // which is not below ' ', so it is kept in the line rather than ending it.
                char ch = (char) bytes[pos];
                if (ch < ' ') {
                    if (lineLength > 0) {
                        try {
                            // A line of one character makes substring(0, 2) throw. The catch then
                            // adds it as an ordinary entry.
                            if (line.substring(0, 2).toLowerCase().equals("t ")) {
                                hasTitles = true;
                                titleEntries.add(line.substring(2));
                            } else {
                                entries.add(line);
                            }
                        } catch (Exception e) {
                            entries.add(line);
                        }
                        line = "";
                        lineLength = 0;
                    }
                } else {
                    line = line + ch;
                    lineLength++;
                }
                countdown--;
                if (countdown == 0) {
                    countdown = step;
                    sendStatus((pos * 100) / bytes.length);
                    postMessage(getLocalString(280) + " " + entries.size() + " " + getLocalString(281) + "...");
                }
            }
            postMessage(getLocalString(280) + " " + entries.size() + " " + getLocalString(281) + "...");
            // Flushes the last line when the file does not end with a control character.
            if (lineLength > 0) {
                try {
                    if (line.substring(0, 2).toLowerCase().equals("t ")) {
                        hasTitles = true;
                        titleEntries.add(line.substring(2));
                    } else {
                        entries.add(line);
                    }
                } catch (Exception e2) {
                    entries.add(line);
                }
            }
            if (entries.size() > 0) {
                sendStatus(0);
                postMessage(getLocalString(282) + "...");
                // This counter only advances for entries that have a title, so lists without
                // titles show no progress here.
                int step2 = entries.size() / 10;
                int countdown2 = step2;
                boolean queryBase = false;
                Object[] items = new Object[entries.size()];
                Object[] titles = null;
                if (hasTitles) {
                    titles = new Object[titleEntries.size()];
                }
                String base = null;
                String baseTrimmed = null;
                if (this.appletMode) {
                    base = getBaseUrl().toString();
                    baseTrimmed = getBaseUrl().toString();
                    if (base.endsWith("/") || base.endsWith("\\")) {
                        baseTrimmed = baseTrimmed.substring(0, baseTrimmed.length() - 1);
                    } else {
                        if (base.indexOf("?") < 0) {
                            base = base + "/";
                        } else {
                            queryBase = true;
                        }
                    }
                }
                for (int index = 0; index < entries.size(); index++) {
                    String entry = (String) entries.get(index);
                    String title = null;
                    if (hasTitles) {
                        // With fewer titles than entries, get throws and the title stays null.
                        // Titles beyond the entry count are ignored.
                        try {
                            title = (String) titleEntries.get(index);
                        } catch (Exception e3) {
                        }
                    }
                    if (AppUtil.isUrl(entry)) {
                        items[index] = new URL(entry);
                    } else if (this.appletMode) {
                        try {
                            if (!entry.startsWith("/") && !entry.startsWith("\\")) {
                                if (queryBase) {
                                    items[index] = new URL(base + entry);
                                } else {
                                    items[index] = AppUtil.resolveUrl(new URL(base), entry, this.debugTag);
                                }
                            } else if (queryBase) {
                                items[index] = new URL(baseTrimmed + entry);
                            } else {
                                items[index] = AppUtil.resolveUrl(new URL(baseTrimmed), entry, this.debugTag);
                            }
                            int indexOf = items[index].toString().indexOf(":");
                            if (indexOf >= 0) {
                                int indexOf2 = items[index].toString().indexOf(":", indexOf + 1);
                                if (indexOf2 >= 0 && items[index].toString().indexOf(":", indexOf2 + 1) >= 0) {
                                    items[index] = entry;
                                }
                            }
                        } catch (Exception e4) {
                            items[index] = entry;
                        }
                    } else {
                        items[index] = entry;
                    }
                    if (title != null) {
                        if (AppUtil.isUrl(title)) {
                            titles[index] = new URL(title);
                        } else if (this.appletMode) {
                            try {
                                if (title.startsWith("/") || title.startsWith("\\")) {
                                    titles[index] = AppUtil.resolveUrl(new URL(baseTrimmed), title, this.debugTag);
                                } else {
                                    titles[index] = AppUtil.resolveUrl(new URL(base), title, this.debugTag);
                                }
                                int indexOf3 = titles[index].toString().indexOf(":");
                                if (indexOf3 >= 0) {
                                    int indexOf4 = titles[index].toString().indexOf(":", indexOf3 + 1);
                                    if (indexOf4 >= 0 && titles[index].toString().indexOf(":", indexOf4 + 1) >= 0) {
                                        titles[index] = title;
                                    }
                                }
                            } catch (Exception e5) {
                                titles[index] = title;
                            }
                        } else {
                            titles[index] = title;
                        }
                        countdown2--;
                        if (countdown2 == 0) {
                            countdown2 = step2;
                            sendStatus((index * 100) / entries.size());
                            postMessage(getLocalString(282) + " " + (index + 1) + " " + getLocalString(281) + "...");
                        }
                    }
                }
                postMessage("");
                sendStatus(0);
                // Forces the following open to run inline. The finally block restores the flag.
                this.visibleFlag = false;
                // Any "t " line makes titles non-null, and that routes the load to the paired
                // open.
                if (titles != null) {
                    openPairedSourcesNow(source, items, titles, count2);
                } else {
                    openSourceList(source, items, count2);
                }
            } else if (this.fromUrl) {
                AppUtil.showMessage(getLocalString(279), getLocalString(283) + "  '" + this.currentUrl + "'", this, 30, null, this, this.debugTag);
            } else {
                AppUtil.showMessage(getLocalString(279), getLocalString(283) + "  '" + source2 + "'", this, 30, null, this, this.debugTag);
            }
        } catch (Exception ex) {
            postMessage("");
            AppUtil.showError(ex, "OpenList (file)", this, 30, this, this.debugTag);
            postMessage("");
        } finally {
            this.visibleFlag = visibleFlag2;
        }
    }

    public final void openFiles(Object[] sources, int maxPages) throws Exception {
        openFileList(null, sources, maxPages);
    }

    public final void openFileList(Object docId, Object[] sources, int maxPages) throws Exception {
        this.busy3 = false;
        this.pendingResult = resolveSource(docId, sources, maxPages);
        Environment.setLoading(true);
        this.colorProfile = null;
        if (isBusy6()) {
            dispatchCommand(new Command(7, docId, sources, maxPages));
        } else {
            openSourceList(docId, sources, maxPages);
        }
    }

    /**
     * Returns the id a list is known by. Given 5 sources and maxPages 2, the id is sources[1].
     * With maxPages 0, or 5 or more, a fresh "pagesN" is used.
     */
    private Object resolveSource(Object docId, Object[] sources, int maxPages) {
        Object resolvedDocId = null;
        // Without an id or a matching list entry, a generated "pages" id is used
        if (docId != null) {
            resolvedDocId = docId;
        } else if (sources != null) {
            if (maxPages <= 0 || maxPages >= sources.length) {
                // pageListCounter is static, so generated ids are unique across all panels, not
                // per panel.
                resolvedDocId = "pages" + pageListCounter;
                pageListCounter++;
            } else {
                resolvedDocId = sources[maxPages - 1];
            }
        } else {
            resolvedDocId = "pages" + pageListCounter;
            pageListCounter++;
        }
        return resolvedDocId;
    }

    protected void openSourceList(Object docId, Object[] sources, int maxPages) throws Exception {
        this.busy3 = false;
        if (this.chained && this.parentDocument != null) {
            // The parent gets the same id that openFileList computed before the nested open.
            this.parentDocument.setCurrentDocId(resolveSource(docId, sources, maxPages));
            this.parentDocument.openSourceList(docId, sources, maxPages);
        }
        this.colorProfile = null;
        if (this.visibleFlag && !this.synchronousLoad && !this.inBatch && AppUtil.isThreadingEnabled()) {
            this.fromUrl = false;
            this.loadMode = 4;
            this.extras = sources;
            this.pageCountTotal = maxPages;
            startLoaderThread();
            return;
        }
        openListItems(sources, maxPages);
    }

    /**
     * Only items[0] is opened directly, and the whole array goes along with it. A null or empty
     * list shows a message and stores that message text in colorProfile.
     */
    private void openListItems(Object[] items, int maxPages) throws Exception {
        this.colorProfile = null;
        if (items != null) {
            if (items.length == 0) {
                this.colorProfile = getLocalString(278) + " - " + getLocalString(285);
                AppUtil.showMessage(getLocalString(278), getLocalString(285), this, 5, null, this, this.debugTag);
            } else if (items[0] instanceof String) {
                if (AppUtil.isUrl(items[0].toString())) {
                    // A malformed URL here is dropped without any message.
                    try {
                        runGuarded(new URL(items[0].toString()), maxPages, items, null, null);
                    } catch (Exception e) {
                    }
                } else {
                    runGuarded(items[0].toString(), maxPages, items, null, null);
                }
            } else {
                runGuarded(items[0], maxPages, items, null, null);
            }
        } else {
            this.colorProfile = getLocalString(278) + " - " + getLocalString(285);
            AppUtil.showMessage(getLocalString(278), getLocalString(285), this, 5, null, this, this.debugTag);
        }
    }

    public final void openFileListPaired(Object[] sources, Object[] sources2, int maxPages) throws Exception {
        openPairedSources(null, sources, sources2, maxPages);
    }

    public final void openPairedSources(Object docId, Object[] sources, Object[] sources2, int maxPages) throws Exception {
        this.busy3 = false;
        this.pendingResult = resolveSource(docId, sources, maxPages);
        Environment.setLoading(true);
        this.colorProfile = null;
        if (isBusy6()) {
            dispatchCommand(new Command(8, docId, sources, sources2, maxPages));
        } else {
            openPairedSourcesNow(docId, sources, sources2, maxPages);
        }
    }

    protected void openPairedSourcesNow(Object docId, Object[] sources, Object[] sources2, int maxPages) throws Exception {
        this.busy3 = false;
        if (this.chained && this.parentDocument != null) {
            this.parentDocument.setCurrentDocId(resolveSource(docId, sources, maxPages));
            this.parentDocument.openPairedSourcesNow(docId, sources, sources2, maxPages);
        }
        this.colorProfile = null;
        if (this.visibleFlag && !this.synchronousLoad && !this.inBatch && AppUtil.isThreadingEnabled()) {
            this.fromUrl = false;
            this.loadMode = 5;
            this.extras = sources;
            this.extraData = sources2;
            this.pageCountTotal = maxPages;
            startLoaderThread();
            return;
        }
        openPairedItems(sources, sources2, maxPages);
    }

    /**
     * Needs both arrays. items2 must have an element whenever items does, because items2[0] is
     * read next to items[0].
     */
    private void openPairedItems(Object[] items, Object[] items2, int maxPages) throws Exception {
        this.colorProfile = null;
        if (items == null || items2 == null) {
            this.colorProfile = getLocalString(278) + " - " + getLocalString(285);
            AppUtil.showMessage(getLocalString(278), getLocalString(285), this, 5, null, this, this.debugTag);
        } else if (items.length == 0) {
            AppUtil.showMessage(getLocalString(278), getLocalString(285), this, 5, null, this, this.debugTag);
        } else if (items[0] instanceof String) {
            if (AppUtil.isUrl(items[0].toString())) {
                try {
                    // A failure building either URL is swallowed without a message.
                    runGuarded(new URL(items[0].toString()), maxPages, items, new URL(items2[0].toString()), items2);
                } catch (Exception e) {
                }
            } else {
                runGuarded(items[0].toString(), maxPages, items, items2[0].toString(), items2);
            }
        } else {
            // Entries that are not Strings must be URLs in both arrays, or the cast throws.
            runGuarded((URL) items[0], maxPages, items, (URL) items2[0], items2);
        }
    }

    private void startLoaderThread() {
        this.colorProfile = null;
        this.dialog = new NamedThread(this.debugTag, new DispatchTask());
        this.dialog.start();
        // Every threaded open path in this class clears fromUrl before calling here. currentUrl is
        // therefore reset, and reloadCurrent does nothing until the next URL fetch.
        if (!this.fromUrl) {
            this.currentUrl = null;
        }
    }

    /**
     * Needs the engine to be set. Unlike getTitle2, this method does not check for null.
     */
    public Object getContent() {
        return this.engine.getContent();
    }

    public final DocumentPanel2 getEngine() {
        return this.engine;
    }

    public final void refreshView2() {
        processBurn(false, true, false);
    }

    public final void closeDocument() {
        if (isBusy6()) {
            dispatchCommand(new Command(80));
        } else {
            processBurn(false, false, false);
        }
    }

    public final void setAnnotationBurn(boolean promptUser) {
        if (isBusy6()) {
            dispatchCommand(new Command(128, promptUser));
        } else {
            burnAnnotations2(false, promptUser);
        }
    }

    /**
     * Starts a burn thread only when burner is null. A request made while one is still running is
     * dropped.
     */
    private final void burnAnnotations2(boolean save, boolean promptUser) {
        try {
            if (AppUtil.isDebugEnabled() || FeatureFlags.isSet(126)) {
                Log.debug(this.debugTag, "Annotation burn: user clicked on burn button...");
            }
            if (this.burner == null) {
                this.burner = new NamedThread(this.debugTag, new BurnTask2(save, promptUser));
                this.burner.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
