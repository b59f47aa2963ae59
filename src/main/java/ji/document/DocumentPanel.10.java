package ji.document;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import app.applet.jiApplet;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.ext.jiQuickStart;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.graphic.PageDecoder;
import app.graphic.jiImageButton;
import ji.io.FileHandler;
import ji.io.Log;
import ji.io.PrefReader;
import ji.net.UrlLoader;
import ji.res.Resources;
import ji.res.SupportText;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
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
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageEvent;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener,
	BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable,
  LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {

    public static boolean verbose = false;

	private boolean active = true;
	private DocumentModel documentModel = null;
	protected DocumentPanel2 docView = null;
    private String documentName = null;
    private boolean initialized = false;
    private boolean closing = false;
    private URL documentUrl = null;
    private boolean loaded = false;
    private boolean modified = false;
    private ColorSelectionListener colorListener = null;
    private boolean antialiasAllowed = true;
    private boolean printing = false;
    private boolean zoomAllowed = true;
    private boolean scrollAllowed = true;
    private boolean rotateAllowed = true;
    private boolean flipAllowed = true;
    private boolean invertAllowed = true;
    private boolean pageLayoutEnabled = true;
    private boolean magnifierAllowed = true;
    private long lastClickTime = 0L;
    private long lastPaintTime = 0L;
    private NamedThread loaderThread = null;
    private boolean dragging = false;
    private boolean selecting = false;
    private boolean panning = false;
    private boolean fullScreen = false;
    private boolean resizing = false;
    private int viewMode = 0;
    private boolean toolbarVisible = true;
    private boolean statusBarVisible = true;
    private boolean thumbnailsVisible = true;
    private boolean scrollbarsVisible = true;
    private boolean annotationsVisible = true;
    private boolean menuVisible = true;
    private boolean printAllowed = true;
    private boolean saveAllowed = true;
    private boolean[] buttonShown = new boolean[11];
    private boolean[] buttonEnabled = new boolean[11];
    private boolean busy = false;
    private boolean repaintAllowed = true;
    private boolean keyboardEnabled = true;
    private boolean instanceTag = false;
    private boolean inverted = false;
    private boolean flipped = false;
    private boolean smoothScroll = true;
    private boolean magnifierOn = false;
    private boolean monochrome = false;
    private CacheBuffer cacheBuffer = new CacheBuffer();
    private boolean copyAllowed = true;
    private boolean exportAllowed = true;
    private boolean pendingRedraw = false;
    private PrefReader prefs = null;
    private boolean aboutShown = true;
    private PageDecoder pageDecoder = null;
    private boolean decoding = false;
    private String currentFile;
    private boolean loading = false;
    private DocumentModel previousModel = null;
    private boolean navigationEnabled = true;
    private boolean registerWithEnvironment = true;
    private boolean appletMode = false;
    private boolean destroyed = false;
    private boolean fitWidth = false;
    private boolean fitHeight = false;
    private boolean fitPage = false;
    private boolean autoFit = true;
    private boolean centerPage = true;
    private boolean startOption = false;
    private int rotation = 0;
    private boolean hasMenuBar = false;
    private boolean menuBarAdded = false;
    private boolean popupEnabled = true;
    private boolean popupShowing = false;
    private boolean enhanced = false;
    private boolean hintsEnabled = true;
    private boolean overlayShown = false;
    private Applet applet = null;
    private jiApplet hostApplet = null;
    private int selectedIndex = -1;
    private boolean pageChanging = false;
    private boolean zoomChanging = false;
    private boolean scrollChanging = false;
    private boolean layoutChanging = false;
    private ItemMap itemMap = null;
    /**
     * Static, so it is shared by all panels. It is raised and lowered around the start sequence.
     */
    private static int nInstances = 0;
    private ButtonConfig activeButton = null;
    private boolean componentsAdded = false;
    private String lastCommand = null;
    private Object[] pendingArgs = null;
	private int pendingCount = 0;
    private boolean started = false;
    private int pageCount = 0;
    private static String startError = null;
    private boolean documentOpen = false;
    private boolean reconnectEnabled = false;
    private boolean runStandalone = false;
    private boolean runInTest = false;
    private static boolean sharedInitDone = false;
    private NamedThread paintThread = null;
    private boolean helpEnabled = true;
    private boolean helpShowing = false;
    private NamedThread prefetchThread = null;
    private FileHandler fileHandler = null;
    private boolean scrollEnabledFixed = false;
    private boolean autoScrollFixed = false;
    private boolean scrollModeFixed = false;
    private String accessCode = null;
    private static int sessionCount = 1;

    private boolean extendedModeAllowed = true;
    private String title = null;
    private String subtitle = null;
    private static String defaultTitle = null;
    private String statusText = null;
    private boolean showPageNumber = true;
    private boolean showZoomBox = true;
    private boolean showRotateButtons = true;
    private boolean showPrintButton = true;
    private boolean showSaveButton = true;
    private boolean showFindButton = true;
    private boolean monochromeAllowed = true;
    private boolean pendingReload = false;
    private boolean showHints = true;
    private boolean toolbarDirty = false;
    jiImageButton prevButton = null;
    jiImageButton nextButton = null;
    private String logName = null;
    private int lastPage = -1;
    private boolean cacheReady = false;
    private boolean pendingRefresh = false;
    /**
     * Shared by all panels, so starts run one at a time across instances.
     */
    static final Object startLock = new Object();
    private Thread reconnectThread = null;
    private int lastWidth = -1;
	private int lastHeight = -1;
    public boolean ready = false;

    private ButtonConfig[] mainButtons = null;
    private ButtonConfig[] secondaryButtons = null;
    private ButtonConfig[] extraButtons = null;
    private ButtonConfig[] toolButtons = null;
    private boolean perfApplied = false;
    private Object workerLock = null;

    private SlotHolder slots = new SlotHolder();

	/**
	 * Removes the owner's mouse handler before the base class releases its own resources.
	 */
	class MouseCleanup extends ComponentBase {
		private DocumentPanel owner;
		public void releaseResources() {
            removeMouseListener(DocumentPanel.getMouseHandler(owner));
			super.releaseResources();
		}
	}

    /**
     * Every link defaults to true.
     */
    class ActionFlags {
        boolean linkPage = true;
        boolean linkViewMode = true;
        boolean showDate = true;
        boolean linkZoom = true;
        boolean linkScroll = true;
        boolean linkMagnifier = true;
        boolean linkInvert = true;
        boolean linkFlip = true;
        boolean linkRotate = true;
        boolean linkShowAnnotations = true;
    }

	public final boolean openDocument(ActionHandler listener) {
        boolean paramError = false;
        boolean returnVal = true;
        String errorPage = null;
        // Reset at the start of every open so an abort from an earlier run does not carry over.
        AppUtil.setAborted(false);

        if (FeatureFlags.isSet(36)) {
            Log.debug(logName, instanceTag + ": Document: start synchronizing");
        }
        // The lock is static, so only one panel in the process runs this start sequence at a time.
        // A return inside the try still releases it, but it skips everything after the try,
        // including the failure handling, the reconnect and AppUtil.setStartDone(true).
        synchronized (startLock) {
            // open document now
            if (AppUtil.isTraceEnabled()) {
                Log.debug(logName, instanceTag + ": jiDoc - start step 1");
            }

            if (FeatureFlags.isSet(36)) {
                Log.debug(logName, instanceTag + ": Document: start synchronized");
            }

            try {
                if (!AppUtil.hasReadPermission(logName)) {
                    if (FeatureFlags.isSet(79)) {
                        Log.debug(logName, instanceTag + ": jiDoc - qt 1 f");
                    }
                    return false;
                }
                nInstances++;
                waitForPaint();

                // check the parameters
                String source = Resources.getSource();
                // A null or an empty source both fail with the parameter error and skip the rest
                // of the start.
                if (source == null) {
                    startError = AppUtil.getParameterError();
                    if (FeatureFlags.isSet(79)) {
                        Log.debug(logName, instanceTag + ": jiDoc - qt 2 f");
                    }
                    return false;
                }

                if (source.equals("")) {
                    startError = AppUtil.getParameterError();
                    if (FeatureFlags.isSet(79)) {
                        Log.debug(logName, instanceTag + ": jiDoc - qt 3 f");
                    }
                    return false;
                }

                // Cleared here so that any startError seen after runOnWorker(1) was set by that
                // step, not left over from an earlier open.
                startError = null;

                if (fileHandler == null) {
                    fileHandler = new FileHandler(appletMode, applet, logName);
                }

                if (AppUtil.isTraceEnabled()) {
                    Log.debug(logName, instanceTag + ": jiDoc - start step 2");
                }

                runOnWorker(1);

                if (AppUtil.isTraceEnabled()) {
                    Log.debug(logName, instanceTag + ": jiDoc - start step 3a");
                }

                if (startError != null) {
                    // An empty startError is not logged and does not set startErrorFlag. It still
                    // reaches the showStartErrors branch below, which returns false whatever the
                    // text.
                    if (startError.length() > 0) {
                        AppUtil.startErrorFlag = true;
                        Log.debug(logName, instanceTag + ": Start Error: " + startError);
                    }

                    // With showStartErrors set, the start always fails here: in console mode after
                    // a message, otherwise after the dialog. An exception while building the
                    // dialog is printed and still fails.
                    if (AppUtil.showStartErrors) {
                        try {
                            if (AppUtil.isConsoleMode()) {
                                AppUtil.showMessage(startError, this, logName);
                                if (FeatureFlags.isSet(79)) {
                                    Log.debug(logName, instanceTag + ": jiDoc - qt 4 f");
                                }
                                return false;
                            }
                            Dialog dlg = new Dialog(AppUtil.getFrame((Component) this));

                            TextComponent c = new TextArea();
                            dlg.setLayout(new BorderLayout());
                            c.setText(startError);
                            c.setEditable(false);
                            dlg.add(c, BorderLayout.CENTER);

                            // Centers the dialog on the screen. On a 1920x1080 screen this gives x
                            // = 960 - 375 = 585 and y = 540 - 100 = 440.
                            int wd = 750, ht = 200;
                            dlg.setBounds(Toolkit.getDefaultToolkit().getScreenSize().width/2 - wd/2, Toolkit.getDefaultToolkit().getScreenSize().height/2 - ht/2, wd, ht);
                            dlg.show(true);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (FeatureFlags.isSet(79)) {
                            Log.debug(logName, instanceTag + ": jiDoc - qt 5 f");
                        }
                        return false;
                    }
                }

                if (!fileHandler.isTimedOut() && startError == null) {

                    if (isDiagnosticMode()) {
                        String up = AppUtil.getLoginValue(logName);
                        if (up != null && up.length() < 1) {
                            startError = null;
                        }
                    }

                    if (startError != null) {
                        String s = startError;
                        if (isDiagnosticMode()) {
                            Log.debug(logName, instanceTag + ": Applet params:\n\n" + AppUtil.getParameterDump() +
                            "\n\n");
                        }
                        Log.debug(logName, instanceTag + ": Error: \n\n" + startError);
                        paramError = true;
                    }
                }

                // ask for an access code until it is accepted or the prompt is cancelled
                if (fileHandler.needsAccessCode(this)) {
                    // The loop ends only on cancel (a null input), or on an accepted code in
                    // download mode with no error. Otherwise it repeats while needsAccessCode
                    // still holds, so a rejected or empty code prompts again after the message.
                    while (fileHandler.needsAccessCode(this)) {

                        // Download mode uses its own prompt title and text; all other arguments
                        // are the same in both calls.
                        if(fileHandler.isDownloadMode())
                            accessCode = AppUtil.promptInput(getLocalString(59), getLocalString(60),
                                    "", false, false, logName, 48, '\0', true, false, null, false, 0);
                        else
                            accessCode = AppUtil.promptInput(getLocalString(57), getLocalString(58),
                                    "", false, false, logName, 48, '\0', true, false, null, false, 0);

                        if (accessCode != null) {
                            if (accessCode.length() > 0) {
                                if (fileHandler.acceptCode(accessCode)) {
                                    startError = null;

                                    if (fileHandler.isDownloadMode()) {
                                        runOnWorker(3);
                                    }
                                    else {
                                        runOnWorker(2);
                                    }

                                    if(startError!=null)
                                        AppUtil.showMessage(startError, this, logName);
                                    else {
                                        if (fileHandler.isDownloadMode()) {
                                            break;
                                        }
                                    }

                                    // Reset after an accepted code, whether or not an error was
                                    // shown, so that error does not carry into the access checks
                                    // below.
                                    startError = null;
                                }

                                else {
                                    AppUtil.showMessage(getLocalString(23), this, logName);
                                }
                            }
                            else {
                                // An empty entry is treated the same as a rejected code.
                                AppUtil.showMessage(getLocalString(23), this, logName);
                            }
                        }
                        else {
                            if (FeatureFlags.isSet(79)) {
                                Log.debug(logName, instanceTag + ": jiDoc - qto 1");
                            }
                            // A cancelled prompt fails the start, but the code still runs the
                            // access and connection checks below.
                            returnVal = false;
                            break;
                        }
                    }
                }

                // Each access check runs only while no error is set, so the first failure's
                // message is the one reported.
                if (startError == null && AppUtil.isConsoleMode() && !AppUtil.hasConsoleAccess()) {
                    startError = getLocalString(785);
                }

                if (startError == null && !AppUtil.isConsoleMode() && !AppUtil.hasBrowserAccess()) {
                    startError = getLocalString(956);
                }

                // The loader is released in finally whether checkConnection returns or throws. If
                // it throws, startError keeps its earlier null value.
                if (startError == null) {
                    UrlLoader loader = null;
                    try {
                        loader = new UrlLoader(this, logName);
                        startError = AppUtil.checkConnection(loader, this, logName, this);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        if (loader != null) {
                            loader.release();
                        }
                    }
                }

                // A parameter error takes priority over any startError text and goes through
                // reportStartFailure instead of the error page.
                if(paramError) {
                    AppUtil.reportStartFailure(true, this, this, logName, this);
                    if (FeatureFlags.isSet(79)) {
                        Log.debug(logName, instanceTag + ": jiDoc - qto 2");
                    }
                    returnVal = false;
                }
                else if (startError != null && startError.length() > 0) {
                    started = false;
                    if (FeatureFlags.isSet(79)) {
                        Log.debug(logName, instanceTag + ": jiDoc - qto 3");
                    }
                    returnVal = false;
                    // The enclosing frame, if there is one, is hidden before the error page is
                    // shown.
                    Component lc = AppUtil.getFrame((Component) this);
                    if (lc != null) {
                        lc.setVisible(false);
                    }

                    // Load errors add either a file hint or support text. Otherwise, in diagnostic
                    // mode only, the version is prefixed, and any failure to get it keeps the
                    // message unchanged.
                    if(fileHandler.hasLoadError()) {
                        if(fileHandler.isFileError())
                            startError = startError + "\n" + getLocalString(1168);
                        else {
                            startError = startError + "\n" + getLocalString(19) +
                            "\n" + getLocalString(21) +
                            "\n" + SupportText.getText(logName, false);
                        }
                    }
                    else if (isDiagnosticMode()) {
                        try {
                            startError = getLocalString(79) + Environment.getVersion() + "\n" + startError;
                        }
                        catch (Exception ex) { }
                    }

                    if (!AppUtil.quietErrors) {
                        if (errorPage != null) {
                            AppUtil.showErrorPage(Resources.getSource(), AppUtil.formatMessage(startError), this, errorPage, this, logName, false);
                        }
                        else {
                            AppUtil.showErrorPage(Resources.getSource(), AppUtil.formatMessage(startError), this, null, this, logName, false);
                        }
                    }
                    else {
                        AppUtil.showStatus(applet, "");
                    }
                }

                if(fileHandler!=null) {
                    AppUtil.setResult(fileHandler.getResult());
                    AppUtil.setStartResult(returnVal);
                    final boolean forceLog = AppUtil.isTraceEnabled() || AppUtil.isDebugEnabled() || AppUtil.isStatsEnabled() ||
                            FeatureFlags.isSet(105) || FeatureFlags.isSet(126) ||
                            FeatureFlags.isSet(83) || FeatureFlags.isSet(5) ||
                            FeatureFlags.isSet(6);

                    if(forceLog) {
                        Log.debug(logName, getTitle(false) + " - " + fileHandler.getStatusText());
                    }
                }

                if (returnVal)	{
                    queueRepaint();
                    started = true;

                    if (!isHelpAvailable()) {
                        setButtonState("help", false, mainButtons);
                        setButtonState("helpURL", false, toolButtons);
                    }

                    // Performance optimisation needs a Pro licence, optimisation permission, flags
                    // 198 and 201, and cache capability. If any is missing, the button is hidden
                    // and flag 185 is cleared.
                    boolean optperf = true;
                    if (!Environment.isProLicensed(logName) || !AppUtil.isOptimizationAllowed(logName)) {
                        optperf = false;
                    }
                    if (!FeatureFlags.isSet(198) || !hasCacheCapability()) {
                        optperf = false;
                    }
                    if (!FeatureFlags.isSet(201)) {
                        optperf = false;
                    }

                    if(!optperf) {
                        setButtonState("optperf", false, toolButtons);
                        FeatureFlags.clear(185);
                    }

                    // If the file handler forbids antialiasing, both the local permission and flag
                    // 18 are switched off.
                    if(!fileHandler.allowsAntialias()) {
                        antialiasAllowed = false;
                        FeatureFlags.clear(18);
                    }

                    if (FeatureFlags.isSet(186)) {
                        setEnhanceItems(true);
                    }

                    setButtonState("find", false, toolButtons);
                    boolean updatebut = true;

                    AppUtil.storeCheck(fileHandler.getCheckValue(), "skmok");
                    AppUtil.storeSecondCheck(fileHandler.getSecondCheckValue(), "skmok1");

                    if (monochromeAllowed && (!AppUtil.isExtendedAllowed() || !AppUtil.isExtendedLicensed(logName))) {
                        setMonochrome(false);
                        updatebut = true;
                    }

                    if (updatebut) {
                        refreshToolbar();
                    }

                    refreshThumbnails();

                    // In kiosk or embedded mode, aboutShown is forced true and the help button is
                    // shown. In other modes, the about button is hidden when aboutShown is true,
                    // and otherwise the menu groups are rebuilt without help.
                    if (!AppUtil.isKioskMode() && !AppUtil.isEmbeddedMode()) {
                        if (aboutShown) {
                            setButtonState("about", false, toolButtons);
                            refreshToolbar();
                        }
                        else {
                            removeMenuGroups();
                            markDirty();
                            setButtonState("help", false, toolButtons);
                            rebuildMenuBar();
                        }
                    }
                    else {
                        if (!aboutShown) {
                            aboutShown = true;
                            removeMenuGroups();
                            markDirty();
                            setButtonState("help", true, toolButtons);
                            rebuildMenuBar();
                        }
                        aboutShown = true;
                    }

                    if(hasMenuBar && !componentsAdded)
                        addComponents();

                    // One-time setup, guarded by initialized. Later successful opens skip
                    // docView.start, the panel refresh and the watchdog.
                    if(!initialized) {
                        if(docView!=null)
                            docView.start();
                        initialized = true;

                        applyPageLayoutEnabled(pageLayoutEnabled);

                        refreshPanels();

                        if (appletMode) {
                            startWatchdog();
                        }
                    }

                    AppUtil.setPrimaryOption(fileHandler.getPrimaryOption());
                    AppUtil.setSecondaryOption(fileHandler.getSecondaryOption());
                    docView.activate();
                }
                else {
                    // Standalone and test runs that are not hosted end the process on failure,
                    // unless suppressExit is set, in which case it is only logged.
                    if (!AppUtil.isHosted() && (runStandalone || runInTest)) {
                        Log.debug(logName, instanceTag + ": Exiting #1...");
                        if (AppUtil.suppressExit)
                            Log.debug(logName, instanceTag + ": System Exit 2");
                        else
                            System.exit(0);
                    }

                    AppUtil.failedStarts++;
                    // A failed start leaves the panel a mid grey, with 0x99 = 153 in each channel.
                    setBackground(new Color(0x99, 0x99, 0x99));
                }

                if (fileHandler != null) {
                    AppUtil.setStatusText(fileHandler.getStatusText());
                    AppUtil.setSupportIndex(getSupportIdx());
                    AppUtil.setLicenseTextIndex(getLicenseTextIdx());
                    AppUtil.setLicenseInfoIndex(getLicenseInfoIdx());
                    AppUtil.setVersionText(getVersionText(false));
                }
            }
            catch (Exception ex) {
                // Any exception in the start sequence counts as a failed start and is logged.
                AppUtil.errorCount++;
                AppUtil.logException(ex);

                if (AppUtil.isDebugEnabled())
                    ex.printStackTrace();

                if (FeatureFlags.isSet(79)) {
                    Log.debug(logName, instanceTag + ": jiDoc - qto 4");
                }
                returnVal = false;
            }
            finally {
                // Runs on every exit from the try, including the early returns above and any
                // caught exception.
                nInstances--;
            }

            // The listener is registered only for this one failure update and removed right after
            // it. Silent mode skips the update.
            if (!returnVal && !AppUtil.isSilent() && listener != null) {
                addActionHandler(listener);
                runJavaScriptUpdate(new PageEvent(this, 43, 0, "cache access failed", AppUtil.getCacheInfo()));
                removeActionHandler(listener);
            }
            // Read after both success and failure. The failure path below checks AppUtil directly.
            reconnectEnabled = AppUtil.isReconnectEnabled();

            if (returnVal)	{

                AppUtil.startCount++;
                AppUtil.startTime = System.currentTimeMillis();
                afterStart();
                applyStartOption(startOption);

                // Extended mode needs the local permission, the global permission and the licence.
                // Without it, the extended option is also turned off.
                boolean adscroll = extendedModeAllowed && AppUtil.isExtendedAllowed() && AppUtil.isExtendedLicensed(logName);
                setExtendedMode(adscroll);
                if (!adscroll) {
                    setExtendedOption(false);
                }

                prepareView();

                if (prefs != null) {
                    // When flag 181 or 180 is set, the stored zoom or scrollbar preference is not
                    // read, so flag 183 or 182 keeps its value.
                    if(!FeatureFlags.isSet(181)) {
                        FeatureFlags.set(183, prefs.readZoomEnabled(true, this));
                    }
                    if(!FeatureFlags.isSet(180)) {
                        FeatureFlags.set(182, prefs.readScrollbarsEnabled(false, this));
                    }

                    showHints = prefs.readShowHints(true, this);

                    if (FeatureFlags.isSet(103)) {
                        if (FeatureFlags.isSet(105)) {
                            Log.debug(logName, instanceTag + ": QuickStart Document: (enabled)");
                        }
                        if(!jiQuickStart.isAvailable(logName)) {
                            setButtonEnabled("quickstart",false,toolButtons);
                            if (FeatureFlags.isSet(105)) {
                                Log.debug(logName, instanceTag + ": QuickStart Document: menu = shaded");
                            }
                        }
                        else {
                            setButtonEnabled("quickstart",true,toolButtons);
                            if (FeatureFlags.isSet(105)) {
                                Log.debug(logName, instanceTag + ": QuickStart Document: menu = available");
                            }
                        }
                    }
                    else {
                        setButtonState("quickstart", false, toolButtons);
                        setButtonEnabled("quickstart",false,toolButtons);
                        if (FeatureFlags.isSet(105)) {
                            Log.debug(logName, instanceTag + ": QuickStart Document: (disabled) menu = removed");
                        }
                    }

                    if (FeatureFlags.isSet(221)) {
                        // Settings marked fixed keep their values and are not overwritten from
                        // preferences.
                        if (!autoScrollFixed) {
                            setAutoScroll(prefs.readAutoScroll(AppUtil.autoScrollDefault, this));
                        }
                        if (!scrollEnabledFixed) {
                            setScrollEnabled(prefs.readScrollEnabled(AppUtil.scrollDefault, this));
                        }
                        if (!scrollModeFixed) {
                            setScrollMode(prefs.readScrollMode(AppUtil.scrollModeDefault, this));
                        }

                    }
                    else {
                        // With flag 221 clear, the scroll settings fall back to the defaults, and
                        // stored preferences are ignored.
                        AppUtil.scrollSetting = AppUtil.scrollDefault;
                        AppUtil.autoScrollSetting = AppUtil.autoScrollDefault;
                        AppUtil.scrollModeSetting = AppUtil.scrollModeDefault;
                    }

                    // The same conditions as above. Flag 199 makes flag 200 decide flag 185 in
                    // place of the stored preference.
                    if (FeatureFlags.isSet(198) && FeatureFlags.isSet(201) && hasCacheCapability() && Environment.isProLicensed(logName) && AppUtil.isOptimizationAllowed(logName)) {
                        if (FeatureFlags.isSet(199)) {
                            FeatureFlags.set(185, FeatureFlags.isSet(200));
                        }
                        else {
                            FeatureFlags.set(185, prefs.readOptimizePerformance(true, this));
                        }
                        applyPerformanceSetting();
                    }
                    else {
                        FeatureFlags.set(185, false);
                    }

                    applyLinkState((ActionFlags) null);
                }

                // Edition limits apply to all non-Pro editions, and to Pro when it is not the full
                // edition. Non-Pro without a streaming licence also loses annotation streaming
                // through flag 14.
                if(!Environment.isPro()) {
                    if(AppUtil.wantsAnnotationStreaming(this) && !AppUtil.isStreamingLicensed()) {

                        Log.debug(logName, "** Annotation streaming is only available for Pro **");
                        setFlag(14, false);
                    }

                    applyEditionLimits();
                    updateButtons(toolButtons,true,true);
                }
                else if (!Environment.isFullEdition()){

                    applyEditionLimits();
                    updateButtons(toolButtons,true, true);
                }

                // After a successful open, any refresh, redraw or reload queued earlier is
                // dropped.
                documentOpen = true;
                pendingRefresh = false;
                pendingRedraw = false;
                pendingReload = false;

                docView.setReady(true);

                refreshButtons(mainButtons);
                refreshButtons(secondaryButtons);
                refreshButtons(extraButtons);
                refreshPanels();
                applyFitMode(getCurrentPage2());
                applyEnhance(isEnhanceEnabled());

                // The prefetch thread is started at most once per panel. When no thread was ever
                // started, prefetching is reported as off.
                if(prefetchThread == null && AppUtil.prefetchDisabled == false && fileHandler.isPrefetchEnabled() && AppUtil.isPrefetchSupported()) {

                        AppUtil.prefetching = true;
                        prefetchThread = new NamedThread(logName, new StartupTask());
                        prefetchThread.start();

                }
                else if(prefetchThread == null ) {
                    AppUtil.prefetching = false;
                }

                if(!isAnnotationEditingAllowed())
                    setAnnotationEditing(false, false);

                setAdjustImageEnabled(FeatureFlags.isSet(59));

                boolean bsetremember = prefs.readRemember(false, this);
                setRemember(bsetremember, false);

                relayout();

                if (registerWithEnvironment) {
                    Environment.register(this);
                }

                // With deferred load, finishLoad is left to a later call.
                if (!AppUtil.isDeferredLoad()) {
                    docView.finishLoad();
                }

                Environment.setStarted(true);
            }
            else {
                startError = null;
                loading = false;

                // With reconnect enabled, the retry thread starts only after waitForWorkers
                // returns. Without it, the panel releases its resources.
                if(AppUtil.isReconnectEnabled()) {
                    waitForWorkers();

                    NamedThread retry = new NamedThread(logName, new ActionTask(this, 20));
                    reconnectThread = retry;
                    retry.start();
                }
                else {

                    releaseResources();
                }
            }

            if (FeatureFlags.isSet(36)) {
                Log.debug(logName, instanceTag + ": Document: start end synchronized");
            }
            if (AppUtil.isTraceEnabled()) {
                Log.debug(logName, instanceTag + ": jiDoc - start done");
            }
        }

        // Outside the lock, and reached only when no early return was taken inside the try.
        AppUtil.setStartDone(true);

        if (appletMode) {
            AppUtil.showStatus(applet, " ");
        }

        if (FeatureFlags.isSet(79)) {
            Log.debug(logName, instanceTag + ": jiDoc - qt 6 " + (returnVal ? "t" : "f"));
        }

		return returnVal;
	}
}
