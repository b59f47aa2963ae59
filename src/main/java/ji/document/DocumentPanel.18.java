package ji.document;

import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Vector;

import ji.adjustment.Adjustable;
import app.applet.jiApplet;
import ji.awt.NamedThread;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import app.graphic.PageDecoder;
import ji.io.FileHandler;
import ji.io.PrefReader;
import ji.net.ConnectionHandler;
import ji.res.ResourceInfo;
import app.sec.SecurityPolicy;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {

    // ------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------

    public static boolean debugEnabled = false;
    private boolean showToolbar = true;
    private DocumentModel host = null;
    private MenuFactory toolbar2 = null;
    protected DocumentPanel2 engine = null;
    private String baseUrl2 = null;
    private String fileName = null;
    private String caption = null;
    private boolean loaded = false;
    private boolean busy6 = false;
    private ColorSelectionListener annotationRenderer = null;
    private boolean alwaysSaveAnnotations = false;
    private boolean zoomEnabled = true;
    private boolean zoomEnabled2 = true;
    private boolean allowEdit = true;
    private boolean allowPrint = true;
    private boolean allowSave = true;
    private boolean allowCopy = true;
    private boolean controlsEnabled = true;
    private long lastClickTime = 0L;
    private long lastKeyTime = 0L;
    private NamedThread monitorThread = null;
    private boolean printing = false;
    private boolean saving = false;
    private boolean closing = false;
    private boolean autoScroll = true;
    private boolean active = true;
    private boolean showStatus = true;
    private boolean darkTheme = false;
    private CacheBuffer cacheBuffer = new CacheBuffer();
    private PrefReader viewState = null;
    private boolean findEnabled = true;
    private boolean gotoEnabled = true;
    private boolean caseSensitive = false;
    private boolean wholeWord = false;
    private Vector dialogOpen = new Vector<>();
    private ConnectionHandler connection = null;
    private PageDecoder pageDecoder = null;
    private DocumentListener documentListener = null;
    private String statusText = null;
    private int statusCode = 0;
    private boolean modified = false;
    private boolean readOnly = false;
    private String docTitle;
    private boolean fullScreen = false;
    private boolean scrollEnabled = true;
    private boolean navigationEnabled = true;
    private boolean autoLimit = true;
    private boolean exitAllowed = true;
    private jiApplet applet2 = null;
    private boolean embedded = false;
    private int selectedIndex = -1;
    private boolean printPending = false;
    private boolean savePending = false;
    private boolean closePending = false;
    private String colorProfile = null;
    private NamedThread highlightLoader = null;
    private NamedThread leftBar = null;
    private NamedThread cropAction = null;
    private PanelLayout panelLayout = null;
    private boolean toolbarLocked = false;
    private String lastCommand = null;
    private NamedThread closeThread = null;
    private String annotationPath = null;
    private boolean closedByUser = false;
    private int pageOffset = 0;
    private boolean scaleToFit = true;
    private int eventModifiers = 0;
    private boolean annotationsVisible = true;
    private int rotation = 0;
    private boolean autoSave3 = true;
    private boolean cursorHidden = false;
    private boolean[] pagesSelected = null;
    private int selectionSize = 0;
    private int selectedCount = 0;
    private static boolean initialized = false;
    private NamedThread loaderThread = null;
    private Thread workerThread = null;
    private boolean repaintEnabled = true;
    private boolean fitToWindow = true;
    private FileHandler fileHandler = null;
    private boolean showPageNumbers = true;
    private boolean[] pageFlags = null;
    private int pageMode = 0;
    private Object pageCache = null;
    private Object thumbnailCache = null;
    private String[] pageNames = null;
    private Object pageLabels = null;
    private String lastError = null;
    private String lastMessage = null;
    private static String defaultDirectory = null;
    private String documentId = null;
    private boolean confirmClose = true;
    private MenuController menuController = null;
    private Object overviewImage = null;
    private int currentSubPage = 1;
    private Object[] subPages = null;
    private String debugTag = null;
    private boolean hasPendingSave = false;
    private Vector listeners = null;
    private boolean searchActive = false;
    private boolean gotoActive = false;
    private String historyPath = null;
    private boolean stopped = false;
    EventHandler eventHandler = null;
    private NamedThread refreshThread = null;
    private ButtonConfig[] adjustItems = null;
    private ImageCache groupAController = null;
    private ImageCache displayCanvas = null;
    private ImageCache bottomToolbar = null;
    private int refreshCount = 0;
    private SlotHolder clipboard = new SlotHolder();
    private ViewWindow viewWindow = null;

    // ------------------------------------------------------------------
    // Public API — lifecycle
    // ------------------------------------------------------------------

    public void reopen(boolean flag) throws Exception {
        this.colorProfile = null;
        reloadAsync(flag);
    }

    private final void loadPageAt(int n, boolean flag) {
        try {
            setPageRange(n, true, true, flag);
        } catch (Exception e) {
        }
    }

    private void openDocument(boolean flag) throws Exception {
        this.colorProfile = null;
        if (!this.closedByUser) {
            try {
                this.refreshOverlays(false);
                this.notifyAction("open", false);
                this.closedByUser = true;
                this.engine.setInteractive(false, true);
                this.menuController.hideMenus();
                this.setControlsEnabled(false);
                if (!AppUtil.hasFileAccess()) {
                    if (this.cursorHidden) {
                        AppUtil.deniedCount++;
                    }
                    if (!this.fileHandler.isLocalAccessAllowed() && !this.fileHandler.isRemoteAccessAllowed()) {
                        String body = getResourceString(236) + "\n" + getResourceString(237) + "\n" + getResourceString(21) + ResourceInfo.describe(this.debugTag, true);
                        AppUtil.showMessage(getResourceString(221), body, this, 30, null, this, this.debugTag);
                        return;
                    }
                    String body;
                    if (AppUtil.hasAccessMessage(this.debugTag)) {
                        body = getResourceString(241) + "\n" + AppUtil.getAccessMessage(this.debugTag);
                    } else {
                        body = getResourceString(240) + "\n";
                    }
                    AppUtil.showMessage(getResourceString(221), body, this, 30, null, this, this.debugTag);
                    return;
                }

                this.onEnabledChanged(false);
                if (this.annotationRenderer == null) {
                    this.annotationRenderer = new ColorSelectionListener(this.debugTag);
                }

                boolean openDialog = false;
                String path = null;
                if (!flag) {
                    try {
                        Object source = this.engine.getSource();
                        if (source != null && this.fileName == null && source instanceof String) this.fileName = new SecurityPolicy(source.toString(), this.debugTag).resolve();
                        if (AppUtil.isEmpty(this.baseUrl2) && this.viewState != null) {
                            this.baseUrl2 = this.viewState.getLastDirectory(this);
                        }
                        this.hasPendingSave = this.tryRepaint();
                        try {
                            Environment.eventsEnabled = false;
                            path = this.annotationRenderer.showOpenDialog(getResourceString(221), this.baseUrl2, this.fileName, this, this.debugTag);
                        } finally {
                            Environment.eventsEnabled = true;
                        }
                        this.baseUrl2 = this.annotationRenderer.getDirectory();
                        this.fileName = this.annotationRenderer.getFileName();
                        if (!AppUtil.isEmpty(this.baseUrl2) && this.viewState != null) {
                            this.viewState.setLastDirectory(this.baseUrl2, this);
                        }
                        openDialog = true;
                    } catch (Exception e2) {
                        AppUtil.reportError(e2, null, null, 30, this, this.debugTag);
                    }
                }

                // fall back to asking for a path by hand
                if (!openDialog) {
                    if (this.hasPendingSave) Environment.restoreFocus();
                    try {
                        if (this.caption != null) {
                            path = this.annotationRenderer.showInputDialog(getResourceString(221), getResourceString(227), this.caption, this, false, false, this.debugTag, 50, '\0', true, true, false, null, false, 0, 0);
                        } else {
                            path = this.annotationRenderer.showInputDialog(getResourceString(221), getResourceString(227), "", this, false, false, this.debugTag, 50, '\0', true, true, false, null, false, 0, 0);
                        }
                        if (path != null) this.caption = path;
                    } catch (Exception e2) {
                        AppUtil.reportError(e2, null, null, 30, this, this.debugTag);
                        this.closeQuiet(true);
                    }
                }

                try {
                    if (path != null) {
                        // a "lst" extension marks a list of documents
                        boolean animated = false;
                        String ext = AppUtil.getExtension(path);
                        if (ext != null && ext.toLowerCase().equals("lst")) animated = true;

                        this.pageCache = null;
                        FeatureFlags.set(50, false);
                        this.thumbnailCache = null;
                        this.overviewImage = null;
                        this.subPages = null;
                        this.currentSubPage = 1;
                        this.pageLabels = null;
                        this.pageNames = null;
                        this.closeAnnotDoc();
                        this.closeWorkDoc();

                        boolean ctrlPressed = (this.eventModifiers & 1) > 0;
                        String target = AppUtil.replaceAll(path, "\\", "/");
                        if (ctrlPressed) target = AppUtil.resolvePath(target, this.debugTag);

                        if (flag) {
                            try {
                                if (animated) {
                                    this.fetchAndOpen(new URL(target), 1);
                                } else if (ctrlPressed) {
                                    this.openRelative(target, 1);
                                } else {
                                    this.openUrlDirect(new URL(target), 1);
                                }
                            } catch (Exception e3) {
                                try {
                                    if (animated) {
                                        this.openText(target, 1);
                                    } else if (ctrlPressed) {
                                        this.openRelative(target, 1);
                                    } else {
                                        this.openFile(target, 1);
                                    }
                                } catch (Exception e4) {
                                    AppUtil.reportError(e3, "OpenDialog", this, 30, this, this.debugTag);
                                    this.closeQuiet(true);
                                    if (this.hasPendingSave) {
                                        Environment.restoreFocus();
                                        this.hasPendingSave = false;
                                    }
                                }
                            }
                        } else {
                            this.pageCache = null;
                            FeatureFlags.set(50, false);
                            this.thumbnailCache = null;
                            this.overviewImage = null;
                            this.subPages = null;
                            this.currentSubPage = 1;
                            this.pageLabels = null;
                            this.pageNames = null;
                            if (animated) {
                                this.openText(target, 1);
                            } else if (ctrlPressed) {
                                this.openRelative(target, 1);
                            } else {
                                this.openFile(target, 1);
                            }
                        }
                    }
                } catch (Exception e3) {
                    AppUtil.logException(e3);
                    if (this.hasPendingSave) {
                        Environment.restoreFocus();
                        this.hasPendingSave = false;
                    }
                }

                this.onEnabledChanged(true);
            } catch (Exception e) {
                if (this.hasPendingSave) {
                    Environment.restoreFocus();
                    this.hasPendingSave = false;
                }
            } finally {
                this.closedByUser = false;
                this.refreshOverlays(true);
                this.updateAnnotationActions(true);
                if (this.engine != null) this.engine.setEnabled(true);
            }
        }
    }

    // ------------------------------------------------------------------
    // Toolbar/button visibility helpers
    // ------------------------------------------------------------------

    private final void toggleView(ImageCache cache) {
        try {
            cache.setCollapsed(!cache.isCollapsed());
            this.relayout();
        } catch (Exception e) {
        }
    }

    private final void adjustBounds(ImageCache cache) {
        try {
            this.fitToWindow = false;
            this.autoLimit = false;
            if (!AppUtil.isSlidingEnabled(this.debugTag) || !cache.isSlidable() || cache.isExpanded() || !cache.isCollapsed()) {
                return;
            }
            if (cache.equals(this.displayCanvas)) {
                this.updateButtons("adjust", this.isAdjustEnabled2(), this.adjustItems);
            }
            int n = 0;
            while (n < 2) {
                Rectangle rect = cache.getBounds();
                cache.setExpanded(true);
                Rectangle rectangle = new Rectangle(rect);
                if (cache.isHorizontal()) {
                    rectangle.height = cache.getPreferredExtent();
                    if (!cache.isAtTop()) {
                        rectangle.y -= rectangle.height - rect.height;
                    }
                } else {
                    rectangle.width = cache.getPreferredExtent();
                }
                Environment.setComponentBounds(cache, rectangle.x, rectangle.y, rectangle.width, rectangle.height);
                ++n;
            }
        } catch (Exception e) {
        } finally {
            this.fitToWindow = true;
            this.autoLimit = true;
        }
    }

    private final void startScrollers(ImageCache cache) {
        try {
            if (AppUtil.isSlidingEnabled(this.debugTag)) {
                cache.setHovered(true);
                if (this.groupAController != null && cache.equals(this.groupAController) && highlightLoader == null) {
                    this.highlightLoader = new NamedThread(this.debugTag, new ProcessTask(1));
                    this.highlightLoader.start();
                }
                if (this.displayCanvas != null && cache.equals(this.displayCanvas) && leftBar == null) {
                    this.leftBar = new NamedThread(this.debugTag, new ProcessTask(2));
                    this.leftBar.start();
                }
                if (this.bottomToolbar != null && cache.equals(this.bottomToolbar) && cropAction == null) {
                    this.cropAction = new NamedThread(this.debugTag, new ProcessTask(3));
                    this.cropAction.start();
                }
            }
        } catch (Exception e) {
        }
    }

    private final void stopScrollers(ImageCache cache) {
        try {
            if (AppUtil.isSlidingEnabled(this.debugTag)) {
                cache.setHovered(false);
                if (this.groupAController != null && cache.equals(this.groupAController)) {
                    this.resetBounds(this.groupAController);
                }
                if (this.displayCanvas != null && cache.equals(this.displayCanvas)) {
                    this.resetBounds(this.displayCanvas);
                }
                if (this.bottomToolbar != null && cache.equals(this.bottomToolbar)) {
                    this.resetBounds(this.bottomToolbar);
                }
            }
        } catch (Exception e) {
        }
    }

    private final void resetBounds(ImageCache cache) {
        try {
            if (cache.isExpanded()) {
                Rectangle rect = cache.getBounds();
                cache.setExpanded(false);
                Rectangle rectangle = new Rectangle(rect);
                if (cache.isHorizontal()) {
                    rectangle.height = cache.getPreferredExtent();
                    if (!cache.isAtTop() && cache.isHorizontal()) {
                        rectangle.y += rect.height - rectangle.height;
                    }
                } else {
                    rectangle.width = cache.getPreferredExtent();
                }
                cache.setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
                cache.setHovered(false);
                cache.refresh();
            }
        } catch (Exception e) {
        }
    }


    public void reloadDefault() throws Exception {
        this.reloadWithKey(null);
    }

    public void reloadWithKey(String s) throws Exception {
        if (this.isDocumentOpen()) {
            this.historyPath = s;
            this.stopped = false;
            this.selectionSize = 0;
            this.selectedCount = 0;
            this.pagesSelected = null;
            this.saveDocument(true);
        }
    }

    public void runCommandOne() {
        if (this.isDocumentOpen()) {
            this.dispatchCommand(new Command(74));
        }
    }

    public void runCommandTwo() {
        if (this.isDocumentOpen()) {
            this.dispatchCommand(new Command(131));
        }
    }

    private final void findIfAllowed() {
        if (this.isTracking()) {
            this.showFindDialog();
        }
    }

    public final void startSearch(String s, boolean flag, boolean flag1, MenuActions menuActions) {
        if (s != null) {
            if (this.isBusy6()) {
                this.dispatchCommand(new Command(132, menuActions, s, flag, flag1, true));
            } else {
                this.search(menuActions, s, flag, flag1, false);
            }
        }
    }

    private final void showFindDialog() {
        if (!this.autoSave3) {
            this.hasPendingSave = this.tryRepaint();
            try {
                Environment.eventsEnabled = false;
                this.menuController.hideMenus();
                if (this.annotationRenderer == null) {
                    this.annotationRenderer = new ColorSelectionListener(this.debugTag);
                }
                AppUtil.setDialogShowing(true);
                String s = this.annotationRenderer.showInputDialog(getResourceString(1265), getResourceString(1266), "", this, false, true, this.debugTag, 20, (char)'\u0000', true, true, false, null, false, 0, 0);
                if (s != null) {
                    if (this.getDisplayMode2() != 4) {
                        this.setDisplayMode2(4);
                    }
                    int n = this.getZoomMode();
                    if (n == 5 || n == 0 || n == 6) {
                        this.setZoomLevel2(1);
                    }
                    this.engine.setSearchText(s, true);
                    this.dispatchCommand(new Command(132, this, s, this.caseSensitive, this.wholeWord, true));
                }
            } catch (Exception e) {
                AppUtil.reportError(e, "Find", this, 30, this, this.debugTag);
            } finally {
                Environment.eventsEnabled = true;
                if (this.hasPendingSave) {
                    Environment.restoreFocus();
                    this.hasPendingSave = false;
                }
            }
        }
    }



    public void onSearchProgress(IndexedItem indexedItem, double d, int n) {
        this.setColorPalette(n);
        if (n == this.getPageNumber()) {
            this.engine.repaintHighlights(true);
        }
    }

    public final void onSearchPageDone(IndexedItem indexedItem, int n, int n2) {
        synchronized (this.clipboard) {
            if (this.clipboard.isCurrent(indexedItem)) {
                // go on with the next page unless the search was cancelled
                if (this.canCopyText() && n < this.getPageCount() && !this.engine.isCancelled()) {
                    this.highlightResult(null, indexedItem);
                    this.searchItem(this, this.clipboard.getCurrent(), true, n + 1, true);
                } else {
                    this.replaceCurrent(false, n, indexedItem);
                }
            }
        }
    }

    public SlotHolder getClipboard() {
        return this.clipboard;
    }

    public final int getCurrentSlotId() {
        SlotHolder slotHolder = this.getClipboard();
        if (slotHolder != null) {
            return slotHolder.currentId();
        }
        return -1;
    }

    public final void search(MenuActions menuActions, String s, boolean flag, boolean flag1, boolean flag2) {
        NamedItem namedItem = new NamedItem(s);
        namedItem.setVisible(flag);
        namedItem.setLocked(flag1);
        if (namedItem.hasName()) {
            this.searchItem(menuActions, namedItem, flag2, -1, false);
        } else {
            this.replaceCurrent(true, -1, this.clipboard.getCurrent());
        }
    }

    public final void searchItem(MenuActions menuActions, NamedItem namedItem, boolean flag, int n, boolean flag1) {
        try {
            PageLoader pageLoader = null;
            synchronized (this.clipboard) {
                if (n == -1 && !AppUtil.keepSearchResults()) {
                    this.resetSearch(false, this.debugTag);
                    this.replaceCurrent(true, -1, this.clipboard.getCurrent());
                }
                if (namedItem.hasName()) {
                    if (namedItem instanceof IndexedItem && flag1) {
                        this.clipboard.current = (IndexedItem)namedItem;
                    } else {
                        this.rememberEntry(namedItem.getName());
                        this.clipboard.acquire(namedItem);
                    }
                    menuActions.onSearchStarted(this.clipboard.getCurrent());
                    pageLoader = new PageLoader(this.clipboard.getCurrent(), this, menuActions, n);
                }
            }
            if (pageLoader != null) {
                if (flag) {
                    new NamedThread(this.debugTag, pageLoader).start();
                } else {
                    pageLoader.run();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // keeps the latest entries, at most getIntOption(5) and never more than 20
    private void rememberEntry(String s) {
        int n = this.getIntOption(5);
        if (n > 20) {
            n = 20;
        }
        if (n > 0) {
            if (this.dialogOpen.contains(s)) {
                this.dialogOpen.removeElement(s);
            }
            this.dialogOpen.addElement(s);
        }
        if (this.dialogOpen.size() > n) {
            this.dialogOpen.removeElementAt(0);
        }
    }

    private final void gotoPageIfAllowed() {
        if (!this.autoSave3 && this.hasMultiplePages()) {
            this.hasPendingSave = this.tryRepaint();
            try {
                Environment.eventsEnabled = false;
                this.menuController.hideMenus();
                if (this.annotationRenderer == null) {
                    this.annotationRenderer = new ColorSelectionListener(this.debugTag);
                }
                AppUtil.setDialogShowing(true);
                String s = this.annotationRenderer.showInputDialog(String.valueOf(String.valueOf(getResourceString(632))).concat("..."), getResourceString(633), "", this, false, true, this.debugTag, 10, (char)'\u0000', true, true, false, null, false, 0, 0);
                if (s != null) {
                    int n = AppUtil.parseInt(s, 0);
                    if (n > 0 && n <= this.getPageCount()) {
                        this.setPageAsync(n, 1);
                    }
                }
            } catch (Exception e) {
                AppUtil.reportError(e, "GotoPage", this, 30, this, this.debugTag);
            } finally {
                Environment.eventsEnabled = true;
                if (this.hasPendingSave) {
                    Environment.restoreFocus();
                    this.hasPendingSave = false;
                }
            }
        }
    }

    public void reloadAll() throws Exception {
        this.reloadAllWithKey(null);
    }

    public void reloadAllWithKey(String s) throws Exception {
        if (this.isDocumentOpen()) {
            this.historyPath = s;
            this.stopped = false;
            this.selectionSize = this.getPageCount();
            this.pagesSelected = new boolean[this.selectionSize];
            this.pagesSelected[this.getPageNumber() - 1] = true;
            this.selectedCount = 1;
            this.saveDocument(true);
        }
    }

    // ------------------------------------------------------------------
    // Refresh / Reload
    // ------------------------------------------------------------------

    public void refreshView() {
        this.refreshViewWithKey(null);
    }

    public void refreshViewWithKey(String s) {
        if (this.isDocumentOpen()) {
            this.historyPath = s;
            this.stopped = false;
            this.startRefresh();
        }
    }

    public final boolean isStopped() {
        return this.stopped;
    }
}
