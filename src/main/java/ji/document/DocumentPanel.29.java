package ji.document;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.AdjustmentTarget;
import app.applet.jiApplet;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.ext.jiQuickStart;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.graphic.jiImageButton;
import app.image.ImageOptions;
import ji.io.ByteSink;
import ji.io.Log;
import ji.io.PrefReader;
import ji.res.Resources;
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

/**
 * Panel that receives UI, progress, page and loading events and drives a DocumentPanel2 engine;
 * toolbar and menu updates take effect only once actionsEnabled is set.
 */
public class DocumentPanel extends jiPanel
        implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler,
        MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, AdjustmentTarget, LoadListener,
        DocumentListener, ClosingListener, DocumentCallback, ModeListener {
    public static boolean verbose = false;
    private boolean initialized = true;
    private DocumentModel host = null;
    private MenuFactory toolbar2 = null;
    protected DocumentPanel2 engine = null;
    private String fileName = null;
    private String baseUrl4 = null;
    private String documentName = null;
    private boolean showToolbar = true;
    private boolean zoomEnabled = true;
    private boolean zoomEnabled2 = true;
    private boolean statusVisible = true;
    private boolean scrollbarsVisible = true;
    private boolean borderEnabled = true;
    private boolean menuVisible = true;
    private long lastClickTime = 0L;
    private long lastMoveTime = 0L;
    private NamedThread overlay = null;
    private boolean busy = false;
    private boolean pendingRepaint = false;
    private boolean closing = false;
    private boolean closing3 = false;
    private boolean autoSave = true;
    private int rotation = 0;
    private boolean dirtyLayout = false;
    private boolean viewModeOn = true;
    private boolean openTools = true;
    private boolean closeTool = true;
    private boolean saveTool = true;
    private boolean newWindowTool = true;
    private boolean zoomTools = true;
    private boolean invertTool = true;
    private boolean showToolbar2 = true;
    private boolean fileTools = true;
    private boolean menuBarVisible = true;
    private boolean fullScreen = false;
    private boolean[] toolFlags = new boolean[11];
    private boolean displayName = false;
    private boolean inDrag = false;
    private boolean antialias4 = true;
    private boolean isDebugFlag = true;
    private boolean compactView = false;
    private String pendingTarget = null;
    private int errorCode = 0;
    private Thread workerThread = null;
    private boolean busy2 = false;
    private CacheBuffer textBuffer = new CacheBuffer();
    private boolean allowZoom2 = true;
    private boolean allowPan = true;
    private PrefReader preferences = null;
    private boolean layoutEnabled = true;
    private boolean layoutPending = false;
    private int delayMs = 300;
    private DocumentPanel parentDocument = null;
    private boolean dirtyFlag = false;
    private boolean active = true;
    private DocPopupMenu viewMenu = null;
    private DocPopupMenu editMenu = null;
    private DocPopupMenu toolsMenu = null;
    private DocPopupMenu annotateMenu = null;
    private DocPopupMenu fileMenu = null;
    private DocPopupMenu helpMenu = null;
    private DocPopupMenu searchMenu = null;
    private boolean exitAllowed = true;
    private boolean compact = false;
    private boolean displayMode2 = false;
    private boolean autoLoad = true;
    private boolean autoSave2 = true;
    private boolean rotated = false;
    private Frame ownerFrame = null;
    private AppletContext appletContext = null;
    private Applet applet = null;
    private jiApplet applet2 = null;
    private boolean darkTheme = false;
    private URL baseUrl = null;
    private URL[] urlList = null;
    private boolean docOpen = false;
    private boolean busy3 = false;
    private boolean errorPending = false;
    private static String cacheKey;
    private boolean errorShown = false;
    private boolean autoSave3 = true;
    private boolean cursorHidden = false;
    private boolean actionsEnabled = false;
    private boolean chained = false;
    private static boolean staticInitDone = false;
    private NamedThread loaderThread = null;
    private Thread backgroundThread = null;
    private boolean allowLoad = true;
    private boolean animating = true;
    private boolean enabledTools = true;
    private boolean busy4 = false;
    private ImageOptions currentState = null;
    private boolean isDirty = true;
    private String actionName = null;
    private boolean borderVisible = true;
    private jiQuickStart quickStart = null;
    private String lastMessage = null;
    private boolean autoWidth = true;
    private boolean firstLoad = false;
    private boolean gridFilled = true;
    jiImageButton fnModeButton = null;
    jiImageButton nextButton = null;
    private String contextId = null;
    private int currentPage5 = -1;
    private boolean animating2 = false;
    private boolean historyBack = false;
    private boolean pageTurnPending = false;
    private int pageStep = 0;
    EventHandler eventHandler = null;
    private boolean highlight = false;
    private boolean paused = false;
    private boolean exitMessage = false;
    private int pageSpacing = 50;
    private ButtonConfig[] topButtons = null;
    private ButtonConfig[] adjustItems = null;
    private ButtonConfig[] toolButtons = null;
    private ButtonConfig[] menuItems = null;
    private ButtonConfig[] annotationStyles = null;
    private ButtonConfig[] annotItems = null;
    private ButtonConfig[] editItems = null;
    private ButtonConfig[] fallbackShortcuts = null;
    private ButtonConfig[] fileItems = null;
    private ButtonConfig[] extraItems = null;

    /**
     * Switches QuickStart on or off for this context and keeps the preference, menu item and
     * helper consistent with the outcome.
     */
    private final void updateQuickStart(boolean enabled, boolean showError) {
        boolean failed = false;
        try {
            // No helper for this context means nothing to update; returning here also skips the
            // failure cleanup below.
            if (!jiQuickStart.isAvailable(contextId)) {
                return;
            }
            ensureQuickStart();
            if (quickStart != null) {
                if (FeatureFlags.isSet(105)) {
                    Log.debug(contextId, String.valueOf(String.valueOf(displayName)).concat(": QuickStart State..."));
                }
                if (FeatureFlags.isSet(105)) {
                    Log.debug(contextId, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(displayName)))
                            .append(": QuickStart State: helper = ").append(quickStart))));
                }
                if (quickStart.isLinked()) {
                    if (FeatureFlags.isSet(105)) {
                        Log.debug(contextId, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(displayName)))
                                .append(": QuickStart State: newStart = ").append(enabled))));
                    }
                    if (enabled) {
                        if (!quickStart.isInstalled()) {
                            if (quickStart.isSupported()) {
                                if (!quickStart.install(contextId)) {
                                    // Errors while showing the message are swallowed so the
                                    // failure is still recorded and cleaned up below.
                                    try {
                                        failed = true;
                                        // This message depends only on the quiet setting, not on
                                        // showError; the unsupported-configuration message below
                                        // is shown only when showError is set.
                                        if (!jiQuickStart.isQuiet()) {
                                            AppUtil.showMessage(getLocalString(1136), getLocalString(1120), this, 60,
                                                    null, null, contextId);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            } else {
                                failed = true;
                                if (FeatureFlags.isSet(105)) {
                                    Log.debug(contextId, String.valueOf(String.valueOf(displayName)).concat(
                                            ": QuickStart: not installing quick start, because this browser configuration is not supported"));
                                }
                                if (showError) {
                                    try {
                                        String message = getLocalString(1138);
                                        AppUtil.showMessage(getLocalString(1136), message, this, 60, null, null, contextId);
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                    } else if (quickStart.isInstalled()) {
                        // Switching off stops the helper before uninstalling it; an uninstall
                        // failure only produces a message and is not counted as a failure.
                        quickStart.stop();
                        if (!quickStart.uninstall(contextId)) {
                            try {
                                AppUtil.showMessage(getLocalString(1136), getLocalString(1122), this, 10, null, null,
                                        contextId);
                            } catch (Exception ex) {
                            }
                        }
                    }
                } else {
                    failed = true;
                    if (FeatureFlags.isSet(105)) {
                        Log.debug(contextId, String.valueOf(String.valueOf(displayName)).concat(
                                ": QuickStart: not installing quick start because we are not linked to the DLL"));
                    }
                    try {
                        // Here both showError and the quiet setting decide whether the user sees
                        // the message; the failure is recorded either way.
                        if (showError && !jiQuickStart.isQuiet()) {
                            AppUtil.showMessage(getLocalString(1136), getLocalString(1120), this, 60, null, null, contextId);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else {
                failed = true;
            }
            // The preference is changed, and a start or stop carried out, only when the request
            // differs from what is saved; a request matching the preference leaves the stored
            // state alone.
            if (enabled != preferences.getQuickStart(false, this)) {
                setQuickStartOn(enabled);
                // The background start runs only when historyBack is set and QuickStart is being
                // switched on.
                if (historyBack && enabled) {
                    NamedThread onStart = new NamedThread(contextId, new QuickStartThread(showError));
                    onStart.start();
                }
                if (!enabled) {
                    if (quickStart.isLinked()) {
                        quickStart.stop();
                        jiQuickStart.markRemoved(contextId, true);
                    } else if (FeatureFlags.isSet(105)) {
                        Log.debug(contextId, String.valueOf(String.valueOf(displayName)).concat(
                                ": QuickStart: not installing quick start because we are not linked to the DLL"));
                    }
                }
            }
            // Any failure above, including a missing helper, turns QuickStart off everywhere it is
            // recorded: feature 103, the menu item (unchecked and disabled), the saved preference,
            // the running helper, and last the helper held for this context.
            if (failed) {
                FeatureFlags.set(103, false);
                setItemChecked("quickstart", false, menuItems);
                setItemEnabled("quickstart", false, menuItems);
                if (FeatureFlags.isSet(105)) {
                    Log.debug(contextId, String.valueOf(String.valueOf(displayName)).concat(
                            ": QuickStart Document: disabled due to error"));
                }
                preferences.setQuickStart(false, this);
                if (quickStart != null) {
                    quickStart.stop();
                }
                if (quickStart != null) {
                    quickStart.uninstall(contextId);
                }
                clearQuickStart();
            } else {
                setItemChecked("quickstart", preferences.getQuickStart(false, this), menuItems);
            }
        } catch (Exception ex) {
            // An exception ends the update after being printed, so the cleanup steps below it may
            // not run.
            ex.printStackTrace();
        }
    }

    private final void clearQuickStart() {
        jiQuickStart.release(contextId);
    }

    private jiQuickStart getQuickStartHelper() {
        if (applet != null && applet instanceof jiApplet) {
            if (FeatureFlags.isSet(105)) {
                Log.debug(contextId, String.valueOf(String.valueOf(displayName))
                        .concat(": QuickStart Document: retrieving quickstarthelper from applet"));
            }
            return ((jiApplet) applet).getQuickstart();
        }
        if (applet2 != null) {
            if (FeatureFlags.isSet(105)) {
                Log.debug(contextId, String.valueOf(String.valueOf(displayName))
                        .concat(": QuickStart Document: retrieving quickstarthelper from jiApplet"));
            }
            return applet2.getQuickstart();
        }
        if (FeatureFlags.isSet(105)) {
            Log.debug(contextId, String.valueOf(String.valueOf(displayName))
                    .concat(": QuickStart Document: couldn't retrieve quickstart helper (both applet and jiapplet are null"));
        }
        return null;
    }

    private boolean isMainQuickStart() {
        if (applet != null && applet instanceof jiApplet) {
            return ((jiApplet) applet).isMainQuickstartWindow();
        }
        if (applet2 != null) {
            return applet2.isMainQuickstartWindow();
        }
        return false;
    }

    private void updateMenus(boolean enabled) {
        setControlEnabled("page", enabled);
        setControlEnabled("thumbs", enabled);
        setControlEnabled("twopage", enabled);
        setControlEnabled("thumbsleft", enabled);
        setControlEnabled("thumbstop", enabled);
        setControlEnabled("thumbsright", enabled);
        setControlEnabled("thumbsbottom", enabled);
        setItemEnabled("view", enabled, menuItems);
        setItemEnabled("page", enabled, menuItems);
        setItemEnabled("thumbs", enabled, menuItems);
        setItemEnabled("thumbsleft", enabled, menuItems);
        setItemEnabled("thumbstop", enabled, menuItems);
        setItemEnabled("thumbsright", enabled, menuItems);
        setItemEnabled("thumbsbottom", enabled, menuItems);
        // Without cache capability and two-page support, "twopage" follows the argument;
        // otherwise, with flag 22 and display mode 1 it is always disabled.
        if (!hasCacheCapability() && !AppUtil.supportsTwoPage()) {
            setItemEnabled("twopage", enabled, menuItems);
        } else if (hasFlag(22)) {
            if (getDisplayMode2() == 1) {
                setItemEnabled("twopage", false, menuItems);
            } else {
                setItemEnabled("twopage", enabled, menuItems);
            }
        } else {
            setItemEnabled("twopage", enabled, menuItems);
        }
    }

    public final int getViewLayout() {
        // A current ImageOptions takes precedence over the engine's layout mode.
        if (currentState != null) {
            return currentState.layoutMode;
        }
        return engine.getLayoutMode();
    }

    public void setControlEnabled(String name, boolean enabled) {
        // Until actionsEnabled is set, calls are ignored. A name is tried in topButtons, then
        // adjustItems, and reaches toolButtons only when neither group handled it; errors are
        // swallowed.
        if (actionsEnabled) {
            try {
                if (!updateButtonEnabled(name, enabled, topButtons)
                        && !updateButtonEnabled(name, enabled, adjustItems)) {
                    setButtonEnabled(name, enabled, toolButtons, false);
                }
            } catch (Exception ex) {
            }
        }
    }

    public void setControlState(String name, boolean enabled, boolean force) {
        // Same lookup as setControlEnabled, except force is passed on to the tool-button update.
        if (actionsEnabled) {
            try {
                if (!updateButtonEnabled(name, enabled, topButtons)
                        && !updateButtonEnabled(name, enabled, adjustItems)) {
                    setButtonEnabled(name, enabled, toolButtons, force);
                }
            } catch (Exception ex) {
            }
        }
    }

    public void setItemState(String name, boolean enabled) {
        if (actionsEnabled) {
            try {
                // A chained panel mirrors the pressed state to its parent before updating its own
                // buttons.
                if (chained && parentDocument != null) {
                    parentDocument.setItemState(name, enabled);
                }
                if (!updateButtonPressed(name, enabled, topButtons)
                        && !updateButtonPressed(name, enabled, adjustItems)) {
                    updateButtonPressed(name, enabled, toolButtons);
                }
            } catch (Exception ex) {
            }
        }
    }

    public final int currentViewMode() {
        try {
            // After applyViewMode has run, or without preferences, the engine's tile count is
            // returned rather than the saved setting.
            if (closing3 || preferences == null) {
                return engine.getTileCount();
            }
            int state = preferences.getViewMode(0, this);
            // Modes 4 and 5 need feature 224; otherwise the saved mode reads as 0.
            if (!FeatureFlags.isSet(224)
                    && (state == 4 || state == 5)) {
                state = 0;
            }
            return state;
        } catch (Exception ex) {
            // On any error the last mode given to applyViewMode is returned, or 0 if there was
            // none.
            return rotation;
        }
    }

    public final void setLogLevel(int level) {
        AppUtil.setLogLevel(level);
    }

    // Modes 4 and 5 are only available with feature 224; while busy the change is queued as a command.
    public final void applyViewMode(boolean flag, int mode) {
        // Setting this makes currentViewMode return the engine's tile count instead of the saved
        // preference from here on, so applyEnhanceMode and later callers see the mode just applied
        // rather than the stored one.
        closing3 = true;
        // Once set, isViewMode returns viewModeOn and no longer looks at autoSave, rotation or the
        // engine.
        dirtyLayout = true;
        if (!FeatureFlags.isSet(224)
                && (mode == 4 || mode == 5)) {
            mode = 0;
        }
        // rotation keeps the mode after clamping; currentViewMode falls back to it when reading
        // the mode throws.
        rotation = mode;
        viewModeOn = flag;

        // While busy the change is queued as command 123 with the clamped mode and flag; the
        // fields above are updated at once either way.
        if (isBusy6()) {
            dispatchCommand(new Command(123, mode, flag));
        } else {
            recordAndSetView(flag, mode);
        }
    }

    public final void applyViewModeFlag(boolean enabled) {
        // Switching off always applies mode 0; switching on reuses the current mode.
        applyViewMode(enabled, enabled ? currentViewMode() : 0);
    }

    private final void recordAndSetView(boolean flag, int mode) {
        // The shared on and off counters are bumped only when cursorHidden is set and autoSave3 is
        // clear.
        if (cursorHidden && !autoSave3) {
            if (flag) {
                ++AppUtil.viewModeOnCount;
            } else {
                ++AppUtil.viewModeOffCount;
            }
        }
        setViewMode(mode, flag);
    }

    protected final void applyEnhanceMode(boolean flag, int mode) {
        try {
            engine.setTileMode(flag, mode);
            engine.setFlipAxis(true);
            // The mode is written to preferences only when displayName is false.
            if (!displayName) {
                preferences.setViewMode(mode, this);
            }
            // After applyViewMode has run, this passes the engine's tile count rather than the
            // stored preference.
            applyEnhance(currentViewMode());
        } catch (Exception ex) {
            // Failures are reported under "EnhanceStateAndMode" instead of being thrown.
            AppUtil.reportException(ex, "EnhanceStateAndMode", this, 30, this, contextId);
        }
    }

    public final boolean isViewMode() {
        if (dirtyLayout) {
            return viewModeOn;
        }
        // Without a pending view change, modes 1 to 3 count as on when autoSave is set; anything
        // else defers to the engine.
        if (autoSave && rotation > 0
                && rotation < 4) {
            return true;
        }
        return engine.isEnhanceOn();
    }

    // Reloads the resources and rebuilds all menus and toolbars.
    public final void resetDocument(String resourceName) {
        // Resources are loaded before anything is rebuilt, so the menus created below work from
        // the new set.
        Resources.load(resourceName);
        removeMenuGroups();
        if (helpMenu != null) {
            // The help menu is only emptied; it stays attached and is not recreated below.
            helpMenu.removeAll();
        }
        markDirty();
        if (menuItems != null) {
            disposeMenus(menuItems);
        }
        if (annotationStyles != null) {
            disposeMenus(annotationStyles);
        }
        if (annotItems != null) {
            disposeMenus(annotItems);
        }
        if (editItems != null) {
            disposeMenus(editItems);
        }
        if (fallbackShortcuts != null) {
            disposeMenus(fallbackShortcuts);
        }
        if (fileItems != null) {
            disposeMenus(fileItems);
        }
        // The arrays are cleared after disposal so that initMenus below creates fresh ones for
        // buildMenus.
        topButtons = null;
        adjustItems = null;
        toolButtons = null;
        menuItems = null;
        annotationStyles = null;
        annotItems = null;
        editItems = null;
        fallbackShortcuts = null;
        fileItems = null;
        if (fileMenu != null) {
            fileMenu.detach();
        }
        fileMenu = null;
        if (viewMenu != null) {
            viewMenu.detach();
        }
        viewMenu = null;
        if (editMenu != null) {
            editMenu.detach();
        }
        editMenu = null;
        if (toolsMenu != null) {
            toolsMenu.detach();
        }
        toolsMenu = null;
        if (annotateMenu != null) {
            annotateMenu.detach();
        }
        annotateMenu = null;
        if (searchMenu != null) {
            searchMenu.detach();
        }
        searchMenu = null;
        // initMenus must run before buildMenus, which reads the arrays it fills; fallbackShortcuts
        // and extraItems are built only under features 186 and 237.
        initMenus();
        initDepthOptions();
        buildMenus(menuItems);
        buildMenus(annotationStyles);
        buildMenus(annotItems);
        buildMenus(editItems);
        if (FeatureFlags.isSet(186)) {
            buildMenus(fallbackShortcuts);
        }
        if (FeatureFlags.isSet(237)) {
            buildMenus(extraItems);
        }
        buildMenuBar();
        rebuildMenuBar();
        refreshToolbar();
    }

    public final void setFirstPageOption(boolean enabled) {
        if (engine != null) {
            engine.setFirstPageOption(enabled);
        }
    }

    public final void setSecondPageOption(boolean enabled) {
        if (engine != null) {
            engine.setSecondPageOption(enabled);
        }
    }

    public void setRenderSmooth(boolean enabled) {
        engine.setSmoothRendering(enabled);
    }

    public boolean isScrolling() {
        return engine.isScrolling();
    }

    public void stepBack() {
        try {
            // In layout modes 5 and 6 the step moves by page through the page navigation instead
            // of the engine's own step; errors are ignored.
            if (engine.getLayoutMode() != 5
                    && engine.getLayoutMode() != 6) {
                engine.stepBack();
            } else {
                gotoPreviousPage();
            }
        } catch (Exception ex) {
        }
    }

    public void stepForward() {
        try {
            // Same layout rule as stepBack.
            if (engine.getLayoutMode() != 5
                    && engine.getLayoutMode() != 6) {
                engine.stepForward();
            } else {
                gotoNextPage();
            }
        } catch (Exception ex) {
        }
    }

    public void stepForwardAlt() {
        try {
            // Same layout rule as stepBack.
            if (engine.getLayoutMode() != 5
                    && engine.getLayoutMode() != 6) {
                engine.stepForwardAlt();
            } else {
                gotoNextPage();
            }
        } catch (Exception ex) {
        }
    }

    public void cancelRendering() {
        try {
            if (engine != null) {
                engine.cancelRendering();
            }
        } catch (Exception ex) {
        }
    }

    public void stepBackAlt() {
        try {
            // Same layout rule as stepBack.
            if (engine.getLayoutMode() != 5
                    && engine.getLayoutMode() != 6) {
                engine.stepBackAlt();
            } else {
                gotoPreviousPage();
            }
        } catch (Exception ex) {
        }
    }

    public final void setRenderMode(boolean enabled) {
        engine.setRenderMode(enabled);
    }

    public final boolean isCached() {
        return engine.isCached();
    }

    public void setZoomTools(boolean enabled) {
        zoomTools = enabled;
        // Entries 0 to 9 follow the argument; entry 10 of the 11 is left unchanged here.
        toolFlags[0] = enabled;
        toolFlags[1] = enabled;
        toolFlags[2] = enabled;
        toolFlags[3] = enabled;
        toolFlags[4] = enabled;
        toolFlags[5] = enabled;
        toolFlags[6] = enabled;
        toolFlags[7] = enabled;
        toolFlags[8] = enabled;
        toolFlags[9] = enabled;

        // Zoom and fit items are enabled only when the tools are on and zoom is not both fixed and
        // restricted; rotation and enhance items follow the argument alone.
        boolean flag = !hasFixedZoom() || !isZoomRestricted();

        setItemActive("zoomarea", enabled ? flag : false, menuItems);
        setItemActive("zoomin", enabled ? flag : false, menuItems);
        setItemActive("zoomout", enabled ? flag : false, menuItems);
        setItemActive("ftow", enabled ? flag : false, menuItems);
        setItemActive("ftoh", enabled ? flag : false, menuItems);
        setItemActive("best", enabled ? flag : false, menuItems);
        setItemActive("rotr", enabled, menuItems);
        setItemActive("rotl", enabled, menuItems);
        setItemActive("rotv", enabled, menuItems);
        setItemActive("enhance", enabled, menuItems);
    }

    public boolean isZoomTools() {
        return zoomTools;
    }

    public void setInvertTool(boolean enabled) {
        invertTool = enabled;
        setItemActive("invert", enabled, menuItems);
    }

    public boolean isInvertTool() {
        return invertTool;
    }

    public void setFileTools(boolean enabled) {
        fileTools = enabled;
        openTools = enabled;
        closeTool = enabled;
        saveTool = enabled;
        newWindowTool = enabled;
        setItemActive("file", enabled, menuItems);
    }

    public boolean isFileTools() {
        // All five flags must be set; setFileTools sets them together, but the single setters
        // below can clear one and make this false.
        if (!fileTools) {
            return false;
        }
        if (openTools && closeTool
                && saveTool
                && newWindowTool) {
            return true;
        }
        return false;
    }

    private final static String[] numberLines(String[] lines) {
        // Numbers are 1-based and followed by four spaces, e.g. {"a.tif", "b.tif"} becomes {"1
        // a.tif", "2    b.tif"}; an empty array gives an empty array.
        String[] numbered = new String[lines.length];
        for (int index = 0; index < numbered.length; ++index) {
            numbered[index] = String.valueOf(String.valueOf(new StringBuffer(
                    String.valueOf(String.valueOf(index + 1))).append("    ").append(lines[index])));
        }
        return numbered;
    }

    public final void showList(String name, int mode) {
        try {
            String[] files = collectFiles(name, mode, Environment.getBaseUrl(), contextId);
            if (files != null) {
                // The numbered copy goes to sendStrings while the plain paths are opened; nothing
                // happens when collectFiles returns null.
                sendStrings(numberLines(files));
                openFiles(files, mode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void showListDeferred(String name, int mode) {
        // While busy the listing is queued as command 137 instead of running now.
        if (isBusy6()) {
            dispatchCommand(new Command(137, name, mode));
        } else {
            showList(name, mode);
        }
    }

    // Walks the directory tree below the given path and returns the files that are not excluded,
    // or null when there are none.
    private final String[] collectFiles(String path, int mode, URL base, String key) {
        String[] result = null;
        try {
            if (path != null) {
                boolean debug = FeatureFlags.isSet(4);
                String source = path;
                if (source == null) {
                    source = path;
                }
                if (source != null) {
                    if (source instanceof String) {
                        ItemMap dirs = new ItemMap("jiAppletDir1");
                        ItemMap fileQueue = new ItemMap("jiAppletDir2");
                        ItemMap accepted = new ItemMap("jiAppletDir3");
                        // dirs is used as a first-in first-out queue, so the tree is walked
                        // breadth first, one directory level after another.
                        dirs.add(source);
                        String separator = AppUtil.getSeparator(contextId);
                        int dirsFound = 0;
                        int dirsQueued = 0;
                        int filesQueued = 0;
                        int filesFound = 0;
                        int acceptedCount = 0;
                        Object raw = null;
                        while (dirs.size() > 0) {
                            String dir = (String) dirs.get(0);
                            dirs.remove(0);
                            if (debug) {
                                Log.debug(contextId, String.valueOf(String.valueOf(displayName)).concat(":  "));
                            }
                            if (debug) {
                                Log.debug(contextId, String.valueOf(String.valueOf(new StringBuffer(String
                                        .valueOf(String.valueOf(displayName))).append(": ---------> Directory: ")
                                        .append(dir))));
                            }
                            if (debug) {
                                Log.debug(contextId, String.valueOf(String.valueOf(displayName)).concat(":  "));
                            }
                            // A directory that cannot be listed gives null and is skipped.
                            String[] names = ByteSink.listFiles(dir, contextId);
                            if (names != null) {
                                for (int index = 0; index < names.length; ++index) {
                                    if (ByteSink.isDirectory(String
                                            .valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(dir)))
                                                    .append(separator).append(names[index]))), contextId)) {
                                        ++dirsFound;
                                        ++dirsQueued;
                                        // Queued subdirectory paths have doubled separators
                                        // collapsed, e.g. "/data/" + "/" + "scans" becomes
                                        // "/data/scans".
                                        dirs.add(AppUtil.replaceAll(String.valueOf(String.valueOf(new StringBuffer(
                                                String.valueOf(String.valueOf(dir))).append(separator).append(names[index]))),
                                                String.valueOf(String.valueOf(separator)).concat(String.valueOf(String.valueOf(separator))), separator));
                                    } else {
                                        ++filesFound;
                                        ++filesQueued;
                                        String file = String
                                                .valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(dir)))
                                                        .append(separator).append(names[index])));
                                        fileQueue.add(file);
                                        if (debug) {
                                            Log.debug(contextId, String.valueOf(String.valueOf(new StringBuffer(String
                                                    .valueOf(String.valueOf(displayName))).append(": File: ").append(file))));
                                        }
                                    }
                                }
                                // Files of each directory are filtered right after it is listed,
                                // so accepted keeps the traversal order.
                                while (fileQueue.size() > 0) {
                                    String file = (String) fileQueue.get(0);
                                    fileQueue.remove(0);
                                    if (!AppUtil.isIgnoredFile(file)) {
                                        accepted.add(file);
                                        ++acceptedCount;
                                    }
                                }
                            }
                        }
                        // With no accepted files the user gets an error and null is returned; a
                        // null path returns null without any message.
                        if (acceptedCount == 0) {
                            if (debug) {
                                Log.debug(contextId, String.valueOf(String.valueOf(
                                        new StringBuffer(String.valueOf(String.valueOf(path))).append(" ")
                                                .append(AppUtil.getString(628, key)))));
                            }
                            AppUtil.showError(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(path)))
                                    .append(" ").append(AppUtil.getString(628, key)))),
                                    (ProgressListener) null, key);
                        } else {
                            result = new String[accepted.size()];
                            int next = 0;
                            while (accepted.size() > 0) {
                                // Each result path has "//" reduced to "/", which file paths
                                // otherwise keep from the concatenation above.
                                String dir = AppUtil.replaceAll((String) accepted.get(0),
                                        "//", "/");
                                result[next++] = dir;
                                accepted.remove(0);
                            }
                            if (debug) {
                                Log.debug(contextId, String.valueOf(String.valueOf(displayName)).concat(":  "));
                            }
                            if (debug) {
                                Log.debug(contextId, String.valueOf(String.valueOf(new StringBuffer(String
                                        .valueOf(String.valueOf(displayName))).append(": Opening  ")
                                        .append(result.length).append(" files..."))));
                            }
                            if (debug) {
                                Log.debug(contextId, String.valueOf(String.valueOf(displayName)).concat(":  "));
                            }
                        }
                    } else {
                        if (debug) {
                            Log.debug(contextId, String.valueOf(String.valueOf(
                                    new StringBuffer(String.valueOf(String.valueOf(path))).append(":  ")
                                            .append(AppUtil.getString(629, key)))));
                        }
                        AppUtil.showError(AppUtil.getString(629, key), (ProgressListener) null, key);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public void setOpenTools(boolean enabled) {
        openTools = enabled;
        setItemActive("openFile", enabled, menuItems);
        setItemActive("openURL", enabled, menuItems);
    }

    public boolean isOpenTools() {
        return openTools;
    }

    public void setCloseTool(boolean enabled) {
        closeTool = enabled;
        setItemActive("close", enabled, menuItems);
    }

    public boolean isCloseTool() {
        return closeTool;
    }

    public void setSaveTool(boolean enabled) {
        saveTool = enabled;
        setItemActive("saveDocument", enabled, menuItems);
    }

    public boolean isSaveTool() {
        return saveTool;
    }

    public void setNewWindowTool(boolean enabled) {
        newWindowTool = enabled;
        setItemActive("newwin", enabled, menuItems);
    }
}
