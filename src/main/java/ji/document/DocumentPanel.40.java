package ji.document;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationSet;
import app.applet.jiApplet;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.ext.jiQuickStart;
import ji.font.FontFactory;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.graphic.ExcludedSource;
import app.graphic.ImageCache;
import app.graphic.PageDecoder;
import app.graphic.SidePanel;
import app.graphic.TooltipController;
import app.graphic.jiImageButton;
import app.image.DecodeParams;
import ji.io.FileHandler;
import ji.io.Log;
import ji.io.PrefReader;
import ji.io.DocumentReader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.ComponentBase;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.EventHandler;
import ji.v1event.EventSource;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

public class DocumentPanel extends jiPanel implements ActionListener,
    CommandListener, ProgressListener, BorderListener, ScrollListener,
    ActionHandler, MouseListener, ImageStateListener, ItemListener,
    PageListener, ColorListener, Adjustable, LoadListener, DocumentListener,
    ClosingListener, MenuActions, ModeListener {

    public static boolean globalFlag = false;
    private boolean ready = true;
    private DocumentModel host = null;
    private MenuFactory toolbar2 = null;
    protected DocumentPanel2 engine = null;
    private ExcludedSource eventListener = null;
    private String documentName = null;
    private boolean loaded = false;
    private URL documentUrl = null;
    private boolean burning2 = false;
    private boolean closing11 = false;
    private ColorSelectionListener annotationRenderer = null;
    private boolean showToolbar = true;
    private boolean zoomEnabled = true;
    private boolean zoomEnabled2 = true;
    private boolean panEnabled = true;
    private boolean rotateEnabled = true;
    private boolean printEnabled = true;
    private boolean searchEnabled = true;
    private long lastClickTime = 0;
    private long lastMoveTime = 0;
    private NamedThread overlay = null;
    private boolean busy = false;
    private boolean actionPending = false;
    private boolean closing = false;
    private boolean allowCopy = true;
    private boolean displayName = false;
    private boolean compactView = false;
    private int zoomPercent = 100;
    /**
     * Reads zoomPercent, which is declared above, so this starts at 100.
     */
    private int cachedMode = zoomPercent;
    private PrefReader prefReader = null;
    private PageDecoder currentMenu = null;
    private String currentName = null;
    private int pageIndex = 0;
    private boolean appletMode = false;
    private boolean exporting = false;
    private TooltipController tooltipHandler;
    private CommandProcessor commandProcessor = null;
    private DocPopupMenu primaryMenu = null;
    private DocPopupMenu editMenu = null;
    private DocPopupMenu buttonGroupC = null;
    private DocPopupMenu bodyStyle = null;
    private DocPopupMenu buttonGroupE = null;
    private DocPopupMenu menuContainer = null;
    private DocPopupMenu searchMenu = null;
    private int selectedCount = 0;
    private boolean hasPermission = true;
    private int displayMode = 0;
    private boolean autoRefresh = true;
    private boolean finalizing = false;
    private boolean cacheValid = false;
    private boolean initialized = false;
    private boolean hidden = false;
    private AppletContext appletContext = null;
    private Applet applet = null;
    private jiApplet applet2 = null;
    private boolean appletStarted = false;
    private ItemMap annotationLayer = null;
    /**
     * Static, so this value is shared by every DocumentPanel instance.
     */
    private static int activeIndex = -1;
    private ButtonConfig activeEntry = null;
    private ConfigData annotationWriter = null;
    private boolean errorShown = false;
    private URL docUrl = null;
    private int fontSize = 12;

    /**
     * Removes the owner's mouse handler before the base class releases the component.
     */
    class MouseCleanup extends ComponentBase {

        private DocumentPanel owner;

        public void releaseResources() {
            removeMouseListener(DocumentPanel.getMouseHandler(owner));
            super.releaseResources();
        }
    }

    /**
     * Static count of live instances, decremented in finalize under finalizeLock.
     */
    private static int liveCount = 0;
    private Image pageImage = null;
    private boolean finalizable = false;

    /**
     * Tears down the three toolbar groups. Entry i of the button-config array pairs with entry i
     * of the ImageCache array: A with groupAController, main with displayCanvas, B with
     * bottomToolbar.
     */
    private final void releaseAppletResources() {
        try {
            if (AppUtil.traceEnabled) {
                Log.debug(debugTag, displayName + ": RelTool1");
            }
            // finishLoad latches, so the second call from releaseResources does nothing.
            finishLoad();
        } catch (Exception e) {
        }
        adjustButton = null;
        fnModeButton = null;
        nextButton = null;
        ButtonConfig[] btns[] = {
            annotationBarsA, mainItems, annotationBarsB
        };
        ImageCache buttonGroups[] = {
            groupAController, displayCanvas, bottomToolbar
        };
        for (int btIdx = 0; btIdx < btns.length; ++btIdx) {
            ButtonConfig[] btn = btns[btIdx];
            ImageCache b = buttonGroups[btIdx];
            // Each group gets its own try blocks, so a failure in one group does not stop the
            // others from being released.
            try {
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": RelTool4-" +
                          btIdx);
                }
                if (btn != null) {
                    releaseButtons(btn, b);
                }
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
            try {
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": RelTool4A-" +
                          btIdx);
                }
                if (b != null) {
                    // The owner is detached from the cache before the cache releases its
                    // resources.
                    b.removeOwner(this);
                    b.releaseResources();
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": RelTool4B-" +
                          btIdx);
                }
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }
        btns = null;
        buttonGroups = null;
        annotationBarsA = null;
        mainItems = null;
        annotationBarsB = null;
        groupAController = null;
        displayCanvas = null;
        bottomToolbar = null;
        printWarning = false;
        closeRequested2 = false;
        paintPending = false;
    }

    /**
     * Runs at most once per instance. exporting3 is set before the work starts, so an exception
     * still leaves the load marked as finished.
     */
    public final void finishLoad() {
        if (exporting3) {
            return;
        }
        try {
            exporting3 = true;
            clearPendingResize();
            AppUtil.checkpoint();
        } catch (Exception e) {
            if (AppUtil.isStackTraceEnabled()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires engine to be non-null. releaseResources sets it to null.
     */
    public boolean acceptDecodeParams(DecodeParams params) {
        return engine.decode(params);
    }

    /**
     * Releases every resource the panel holds. The many checkpoint calls and numbered trace
     * messages mark how far the teardown got if it stops partway.
     */
    public void releaseResources() {

        if (AppUtil.traceEnabled) {
            Log.debug(debugTag, displayName + ": Rel1");
        }
        AppUtil.checkpoint();

        // Only the first call releases anything
        if (fillWindow) {
            return;
        } else {
            fillWindow = true;
        }
        if (AppUtil.traceEnabled) {
            Log.debug(debugTag, displayName + ": Rel2");
        }
        // initialized stays true only while this block runs, and the finally block resets it.
        // hidden is set only when the whole sequence finishes without an exception.
        if (!initialized && !hidden) {

            try {
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel3");
                }
                initialized = true;
                clearQuickStart();
                hideProgressWindow();
                // Shared state is released here, and again at the Environment.resetShared,
                // FontFactory.release and sharedState steps below, only when displayName is false.
                if (!displayName) {
                    AppUtil.releaseShared();
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel4");
                }
                AppUtil.checkpoint();
                stopIdleTimer();
                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel5");
                }
                if (commandProcessor != null) {
                    CommandProcessor.release(commandProcessor);
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel6");
                }
                AppUtil.checkpoint();
                updateBounds();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel7");
                }
                AppUtil.checkpoint();
                releaseAnnotator();
                if (annotationContext != null) {
                    annotationContext.dispose();
                    annotationContext = null;
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel8");
                }
                AppUtil.checkpoint();
                try {
                    if (AppUtil.traceEnabled) {
                        Log.debug(debugTag, displayName + ": Rel9");
                    }
                    setAutoRefresh(false);
                } catch (Exception e) {
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel10");
                }
                AppUtil.checkpoint();
                disposeMenus(toolbarItems);
                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel11");
                }
                disposeMenus(annotItems);
                disposeMenus(editItems);
                disposeMenus(fallbackShortcuts);
                disposeMenus(extraItems);
                annotItems = null;
                editItems = null;
                fallbackShortcuts = null;
                extraItems = null;
                if (primaryMenu != null) {
                    primaryMenu.dispose();
                }
                primaryMenu = null;
                if (editMenu != null) {
                    editMenu.dispose();
                }
                editMenu = null;
                if (buttonGroupC != null) {
                    buttonGroupC.dispose();
                }
                buttonGroupC = null;
                if (searchMenu != null) {
                    searchMenu.dispose();
                }
                searchMenu = null;
                disposeMenus(annotationStyles);
                annotationStyles = null;
                activeEntry = null;
                if (bodyStyle != null) {
                    bodyStyle.dispose();
                }
                cachedState = null;
                bodyStyle = null;
                docName.clear();
                docName = null;
                annotationWriter = null;
                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel12");
                }

                finishLoad();

                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel13");
                }

                Environment.setWaitState(false, (Object) null);
                Environment.setBusyState(false, null);
                AppUtil.checkpoint();
                AppUtil.unregisterComponent(this);
                AppUtil.checkpoint();

                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel14");
                }

                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel15");
                }

                if (mouseHandler != null) {
                    AppUtil.removeGlobalMouseListener((MouseListener) mouseHandler);
                    mouseHandler = null;
                }
                AppUtil.checkpoint();

                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel16");
                }
                // The side panel is taken out of the container and its scrollbar listener detached
                // before the panel releases itself.
                if (actionPanel != null) {
                    remove(actionPanel);
                    if (linkInfo != null) {
                        actionPanel.removeScrollbarListener(linkInfo);
                    }
                    actionPanel.releaseResources();
                    actionPanel = null;
                }
                if (pageImage != null) {
                    pageImage.flush();
                    pageImage = null;
                }

                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel17");
                }

                if (tooltipHandler != null) {
                    tooltipHandler.dispose();
                    tooltipHandler = null;
                }

                AppUtil.checkpoint();

                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel18");
                }

                if (currentMenu != null) {
                    if (AppUtil.traceEnabled) {
                        Log.debug(debugTag, displayName + ": Rel18A");
                    }
                    hideSizingOverlay();

                    if (AppUtil.traceEnabled) {
                        Log.debug(debugTag, displayName + ": Rel18B");
                    }

                    currentMenu.releaseResources();

                    if (AppUtil.traceEnabled) {
                        Log.debug(debugTag, displayName + ": Rel18C");
                    }

                    currentMenu = null;
                }

                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel19");
                }

                if (annotationRenderer != null) {
                    annotationRenderer.stop();
                    annotationRenderer = null;
                }
                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel20");
                }

                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel20");
                }

                try {
                    setFitMode(false, -1);
                } catch (Exception e) {
                }

                if (toolbar2 != null) {
                    toolbar2.dispose();
                }

                toolbar2 = null;
                AppUtil.checkpoint();
                AppUtil.removeGlobalKeyListener((KeyListener) this);
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel21");
                }
                removeMouseListener(this);
                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel22");
                }
                try {
                    if (annotationLayer != null) {
                        // Removes entries from the front one at a time until the layer is empty.
                        // Any exception ends the loop and is ignored.
                        while (annotationLayer.size() > 0) {
                            annotationLayer.removeAt(0);
                        }
                    }
                } catch (Exception e1) {
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel23");
                }

                if (!displayName) {
                    Environment.resetShared(null, false);
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel24");
                }

                if (!displayName) {
                }

                if (engine != null) {
                    if (AppUtil.traceEnabled) {
                        Log.debug(debugTag, displayName + ": Rel24a");
                    }
                    engine.removeCommandListener((CommandListener) this);
                    engine.removeBorderListener((BorderListener) this);
                    engine.removeScrollListener((ScrollListener) this);
                    if (AppUtil.traceEnabled) {
                        Log.debug(debugTag, displayName + ": Rel24b");
                    }
                    engine.removeMouseListener(this);
                    engine.removeActionHandler((ActionHandler) this);
                    engine.removeToolTipListener(tooltipHandler);
                    if (AppUtil.traceEnabled) {
                        Log.debug(debugTag, displayName + ": Rel24c");
                    }
                    if (AppUtil.traceEnabled) {
                        Log.debug(debugTag, displayName + ": Rel24c");
                    }
                    engine.releaseResources();
                }

                if (eventListener != null) {
                    remove(eventListener);
                    eventListener.releaseResources();
                    eventListener = null;
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel24D");
                }

                if (adCanvas1 != null) {
                    adCanvas1.clear();
                    adCanvas1 = null;
                }
                if (adCanvas2 != null) {
                    adCanvas2.clear();
                    adCanvas2 = null;
                }

                if (depthOptions != null) {
                    for (int i = 0; i < depthOptions.length; ++i) {
                        if (depthOptions[i] != null) {

                            depthOptions[i] = null;

                        }
                    }
                    depthOptions = null;
                }

                releaseAppletResources();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel25");
                }
                Environment.removeActionHandler(debugTag, (ActionHandler) this);

                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel26");
                }
                AppUtil.checkpoint();
                // The document reference is pointed at this instance for the rest of the teardown
                // and cleared again near the end of the block.
                AppUtil.setDocumentRef(this, debugTag);
                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel28");
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel29");
                }
                if (mouseHandler3 != null) {
                    mouseHandler3.dispose();
                    mouseHandler3 = null;
                }
                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel30");
                }

                if (bookmarkNames != null) {
                    bookmarkNames.clear();
                }
                if (annotationNames != null) {
                    annotationNames.clear();
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel31");
                }

                AppUtil.checkpoint();
                // The three caches must be cleared before their fields are nulled just below,
                // because releaseAnnotationLayers skips null fields.
                releaseAnnotationLayers();
                bookmarkNames = null;
                annotationNames = null;
                bookmarkEntries = null;
                annotationEntries = null;
                cacheKey5 = null;
                cacheKey6 = null;
                cacheKey7 = null;
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel32");
                }
                if (annotationRenderer != null) {
                    annotationRenderer.clear();
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel32b");
                }

                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel32c");
                }
                if (actionListeners != null) {
                    actionListeners.clear();
                }
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel32d");
                }
                // menuContainer and buttonGroupE are disposed only in this pass. Menus nulled
                // earlier in the method fail their null checks and are skipped here.
                if (menuContainer != null) {
                    menuContainer.dispose();
                    menuContainer = null;
                }
                if (primaryMenu != null) {
                    primaryMenu.dispose();
                    primaryMenu = null;
                }
                if (editMenu != null) {
                    editMenu.dispose();
                    editMenu = null;
                }
                if (buttonGroupC != null) {
                    buttonGroupC.dispose();
                    buttonGroupC = null;
                }
                if (bodyStyle != null) {
                    bodyStyle.dispose();
                    bodyStyle = null;
                }
                if (buttonGroupE != null) {
                    buttonGroupE.dispose();
                    buttonGroupE = null;
                }
                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel33");
                }
                AppUtil.setDocumentRef((Object) null, debugTag);
                annotationRenderer = null;
                engine = null;
                appletContext = null;
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel34");
                }
                if (prefReader != null) {
                    prefReader.close();
                    prefReader = null;
                }

                if (!displayName) {
                    FontFactory.release(debugTag, true);
                    Environment.sharedState = null;
                    Environment.sharedContext = null;
                }

                if (eventQueue != null) {
                    eventQueue.removeListener(this);
                    eventQueue.dispose();
                    eventQueue = null;
                }
                if (eventHandler != null) {
                    eventHandler.removeListener(this);
                    eventHandler.dispose();
                    eventHandler = null;
                }
                clearHiddenButtons();

                hiddenButtons = null;
                if (hiddenButtonIds != null) {
                    hiddenButtonIds.clear();
                }
                hiddenButtonIds = null;
                columnWidths = null;
                if (documentResource != null) {
                    documentResource.dispose();
                }
                documentResource = null;
                applet = null;
                applet2 = null;
                if (pageSettings != null) {
                    pageSettings = null;
                }
                Environment.removeDocument(debugTag, this);

                AppUtil.checkpoint();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel35");
                }
                // The handlers registered under debugTag are released only outside applet mode.
                if (!appletMode) {
                    EventHandler.releaseAll(debugTag);
                }

                // The base class is released only after this panel's own parts are gone, and
                // AppUtil.cleanup runs after that.
                super.releaseResources();
                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel36");
                }

                AppUtil.cleanup(true, debugTag);
                pageSettings = null;

                fileHandler = null;
                hidden = true;

            } catch (Exception ex) {

                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel37");
                }

                AppUtil.handleException(ex);

            } finally {
                if (AppUtil.isHeadless() || isChildDocument()) {
                    DocumentReader.forDocument(this, debugTag).release();
                }

                if (AppUtil.traceEnabled) {
                    Log.debug(debugTag, displayName + ": Rel38");
                }

                Environment.setWaitState(false, (Object) null);
                Environment.setBusyState(false, null);
                initialized = false;
            }
        }
        AppUtil.checkpoint();
        if (AppUtil.traceEnabled) {
            Log.debug(debugTag, displayName + ": Rel39");
        }
    }

    /**
     * Clears the three annotation caches. Null fields are skipped and any exception is ignored, so
     * this can be called while teardown is partly done.
     */
    public final void releaseAnnotationLayers() {
        try {
            if (cacheKey6 != null) {
                cacheKey6.clear();
            }
            if (cacheKey7 != null) {
                cacheKey7.clear();
            }
            if (cacheKey5 != null) {
                cacheKey5.clear();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Does nothing once engine has been released. Annotations are synced before the document is
     * attached to the engine again.
     */
    public void refreshView4() {
        if (engine != null) {
            syncAnnotations();
            engine.attachDocument(this);
        }
    }

    private boolean fillWindow = false;
    protected ItemMap adCanvas1 = new ItemMap("jiDocumentAD1");
    protected ItemMap adCanvas2 = new ItemMap("jiDocumentAD2");
    private AdjustSettings[] depthOptions = null;
    private AppUtil pageSettings = null;
    private static boolean finalizePending = false;

    /**
     * Can be entered by the finalizer thread while other threads also finalize instances. All
     * state changes happen under finalizeLock.
     */
    public void finalize() {
        if (AppUtil.traceEnabled) {
            Log.debug(debugTag, displayName + ": Top-Finalise1 " + this);
        }
        // Feature flag 36 turns on logging of entry to and exit from the synchronized section.
        if (FeatureFlags.isSet(36)) {
            Log.debug(debugTag, displayName + ": Document: finalize synchronizing");
        }
        // finalizeLock is static, so finalizers of all instances run this block one at a time.
        // This keeps the shared liveCount and finalizePending consistent.
        synchronized (finalizeLock) {
            if (FeatureFlags.isSet(36)) {
                Log.debug(debugTag, displayName + ": Document: finalize synchronized");
            }
            // An instance that was never marked finalizable is only recorded as finalized and
            // counted down. super.finalize is not called for it.
            if (!finalizable) {
                cacheValid = true;
                finalizing = false;
                finalizePending = false;
                --liveCount;
            } else if (finalizing || cacheValid) {
            } else {
                // The finally block resets finalizing and finalizePending even if super.finalize
                // throws. cacheValid is set only when super.finalize succeeds.
                try {
                    finalizing = true;
                    --liveCount;
                    super.finalize();
                    cacheValid = true;
                } catch (Throwable t) {
                } finally {
                    finalizing = false;
                    finalizePending = false;
                }
            }
            if (FeatureFlags.isSet(36)) {
                Log.debug(debugTag, displayName + ": Document: finalize end synchronized");
            }
        }
        if (AppUtil.isFinalizeTraceEnabled()) {
            Log.debug(debugTag, displayName + ": finalize document " + this);
        }
        if (AppUtil.traceEnabled) {
            Log.debug(debugTag, displayName + ": Top-Finalise2 " + this);
        }

    }
    private NamedThread namedThread = null;
    private Thread workerThread = null;
    private FileHandler fileHandler = null;
    private ItemMap actionListeners;
    private ScrollbarListener linkInfo = null;
    private ItemMap docName = new ItemMap("jiDocument2");
    private boolean exporting3 = false;
    private jiQuickStart quickStart = null;
    private boolean quickStartShown = false;
    private boolean quickStartClosed = false;
    private DocMouseHandler mouseHandler = null;
    private ItemMap bookmarkNames = new ItemMap("jiDocument3");
    private ItemMap annotationNames = new ItemMap("jiDocument4");
    private ItemMap cacheKey5 = new ItemMap("jiDocument5");
    private ItemMap cacheKey6 = new ItemMap("jiDocument6");
    private ItemMap cacheKey7 = new ItemMap("jiDocument7");
    private boolean layoutDone = false;
    private DocumentOverlay documentOverlay = null;
    private DocumentResource documentResource = null;
    jiImageButton nextButton = null;
    jiImageButton fnModeButton = null;
    jiImageButton adjustButton = null;
    boolean buttonsVisible = false;
    private String debugTag = null;
    private boolean annotReady = false;
    private String statusText = null;
    private int lastIndex = -1;
    EventHandler eventQueue = null;
    EventHandler eventHandler = null;
    SidePanel actionPanel = null;
    private boolean boundsUpdated = false;
    static final Object finalizeLock = new Object();
    private int[] columnWidths;
    private boolean quickStartCleared = false;
    private AnnotationSet annotationContext = null;
    private String annotatorName = null;
    private EventSource eventSource = null;
    private ItemMap hiddenButtons = new ItemMap("jiDocumentHiddenAnnotButtons");
    private ItemMap hiddenButtonIds = new ItemMap("jiDocumentHiddenAnnotButtonIDs");
    private String[][] bookmarkEntries = null;
    private String[][] annotationEntries = null;
    private PointerHandler mouseHandler3 = null;
    private ButtonConfig[] annotationBarsA = null;
    private ButtonConfig[] mainItems = null;
    private ButtonConfig[] annotationBarsB = null;
    private ButtonConfig[] toolbarItems = null;
    private ButtonConfig[] annotationStyles = null;
    private ButtonConfig[] annotItems = null;
    private ButtonConfig[] editItems = null;
    private ButtonConfig[] fallbackShortcuts = null;
    private ButtonConfig[] extraItems = null;
    private Dimension bookmarkSize = new Dimension(0, 0);
    private Dimension annotationMinSize = new Dimension(0, 0);
    private ImageCache groupAController = null;
    private ImageCache displayCanvas = null;
    private boolean printWarning = false;
    private boolean closeRequested2 = false;
    private ImageCache bottomToolbar = null;
    private boolean paintPending = false;
    private Object cachedState = null;

    /**
     * Integer division drops the remainder, for example zoomPercent 100 gives 10 and 125 gives 12.
     */
    private final void recomputeCellSize() {
        cachedMode = zoomPercent / 10;
    }

    /**
     * Creates the side panel at most once. compactView latches even if construction throws, and
     * nothing is created in headless mode.
     */
    private final void createSidePanel(String bookmarkText) {
        if (AppUtil.isHeadless()) {
            return;
        }
        if (!compactView) {
            compactView = true;

            try {
                if (actionPanel == null) {
                    // The bookmark text, sizes and font size are fixed when the panel is created.
                    // Changing them later does not rebuild the panel.
                    actionPanel =
                        new SidePanel(
                            bookmarkText, bookmarkSize, fontSize, this,
                            annotationMinSize);
                    // One ScrollbarListener is created and then reused. releaseResources detaches
                    // the same instance.
                    if (linkInfo == null) {
                        linkInfo = new ScrollbarListener();
                    }
                    actionPanel.addScrollbarListener(linkInfo);
                    // The panel is added hidden at container index 1, and layoutDone is cleared so
                    // that the next layout pass positions it.
                    actionPanel.setVisible(false);
                    layoutDone = false;
                    add(actionPanel, 1);
                }
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }
    }

    /**
     * Looks the button up only once. buttonsVisible is set so that the next update pushes its
     * images immediately.
     */
    private final void ensureFnModeButton() {
        try {
            if (fnModeButton == null) {
                fnModeButton = findButton("fnmode", mainItems);
                buttonsVisible = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only when function mode is enabled, the main items exist, a document is loaded, no
     * export is running and annotReady is false. Exceptions are ignored.
     */
    private final void updateFnModeButton() {
        try {
            if (AppUtil.isFnModeEnabled() && mainItems != null && loaded &&
                !exporting && !(annotReady)) {

                boolean canUseDrm = true;
                boolean needUpdate = false;
                setButtonFlag("fnmode", false);
                // An update is needed when the stored button state differs from canUseDrm, which
                // is always true here.
                needUpdate = (getButtonState("fnmode", mainItems) !=
                              canUseDrm);
                if (!needUpdate) {
                    // A button whose y position is greater than 5 is also treated as needing an
                    // update.
                    if (fnModeButton.getLocation().y > 5) {
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    needUpdate = true;
                    setButtonState("fnmode", canUseDrm, mainItems);
                    // After a state change the buttons are laid out and repainted again before the
                    // panels are refreshed.
                    if (displayCanvas != null) {
                        displayCanvas.layoutButtons();
                        displayCanvas.refresh();
                    }
                    refreshPanels();
                }
                if (canUseDrm) {
                    ensureFnModeButton();
                    if (fnModeButton != null) {
                        // Icon 36 is the default. displayMode 0 and 1 select 52, 3 and 4 select
                        // 53, and any other mode keeps 36.
                        int icon = 36;
                        switch (displayMode) {
                            case 0:
                                icon = 52;
                                break;
                            case 1:
                                icon = 52;
                                break;
                            case 3:
                                icon = 53;
                                break;
                            case 4:
                                icon = 53;
                                break;
                            default:
                                break;
                        }
                        if (fnModeButton.getImageFile() != icon) {
                            fnModeButton.setImageFile(icon, icon);
                            fnModeButton.setImageFileDisabled(icon);
                            needUpdate = true;
                        }
                        // The images are applied immediately only when something changed or the
                        // button was newly looked up. buttonsVisible is then cleared.
                        if (needUpdate || buttonsVisible) {
                            fnModeButton.setImageFileNow();
                            fnModeButton.setImageFileDisabledNow();
                            buttonsVisible = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
