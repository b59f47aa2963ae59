package ji.document;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;

import ji.adjustment.Adjustable;
import ji.adjustment.AdjustmentDialog;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.ext.jiQuickStart;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import ji.io.Log;
import ji.io.PrefReader;
import ji.res.ResourceKey;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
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
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

 /**
  * Panel that receives events from many sources and holds the flags that decide how its toolbar
  * and menu items look. updateMenuStates turns those flags and the engine's render mode into
  * checked, enabled, active and state values for each named item.
  */
 public class DocumentPanel extends jiPanel implements ActionListener, CommandListener,
        ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener,
        ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener,
        DocumentListener, ClosingListener, MenuActions, ModeListener {
    public static boolean globalDebug = false;

    private boolean active = true;

    private DocumentModel documentModel = null;

    protected DocumentPanel2 engine = null;

    private String caption = null;

    private boolean antialias3 = true;

    private boolean alwaysSaveAnnotations = false;

    private boolean openEnabled = true;

    private boolean closeEnabled = true;

    private boolean showToolbar = true;

    private boolean showStatusBar = true;

    private boolean zoomEnabled = true;

    private boolean showScrollBars = true;

    private boolean showBorder = true;

    private boolean allowKeys = true;

    private boolean allowMouse = true;

    private long lastClickTime = 0L;

    private long lastUpdateTime = 0L;

    private NamedThread loaderThread = null;

    private boolean busy = false;

    private boolean pendingRepaint = false;

    /**
     * updateMenuStates sets this for the whole of its run and skips all work while it is set.
     */
    private boolean closing = false;

    private boolean allowZoom = true;

    private boolean allowPrint = true;

    private boolean allowSave = true;

    private boolean allowNewWindow = true;

    private boolean allowSelect = true;

    private boolean antialias2 = true;

    private boolean viewActive = true;

    private boolean autoHide = true;

    private boolean allowShortcuts = true;

    private boolean showToolbar2 = true;

    private boolean allowLoad = true;

    private boolean openItemEnabled = true;

    private boolean closeItemEnabled = true;

    private boolean saveEnabled = true;

    private boolean borderVisible = true;

    private boolean grabbing = true;

    private boolean enhanceEnabled = true;

    /**
     * updateMenuStates reads indexes 6, 7 and 8 to enable rotr, rotl and rotv, and only while a
     * document is open.
     */
    private boolean[] menuStates = new boolean[11];

    /**
     * updateMenuStates reads this by index: 0 zoomarea and zoomArea, 1 zoomin, 2 zoomout, 3 ftow,
     * 4 ftoh, 5 best, 6 rotr, 7 rotl, 8 rotv, 9 imagegrayscale, 10 both displayprog items. The
     * length of 11 is what makes index 10 valid. A shorter array would throw inside the state
     * pass, and the exception would be swallowed there.
     */
    private boolean[] activeStates = new boolean[11];

    private boolean allowCopy = true;

    private boolean displayName = false;

    private boolean allowZoom2 = true;

    private boolean allowPan = true;

    private PrefReader preferences = null;

    private boolean adjustImageFlag = false;

    private boolean showDocument = true;

    private boolean exporting = false;

    private int selectedCount = 0;

    private boolean allowThumbs = true;

    private boolean exitAllowed = true;

    private boolean hasPages = false;

    private boolean overlaysVisible = false;

    private String documentUrl = null;

    private boolean annotationsVisible = false;

    private boolean menusUpdated = false;

    private int loadState = 0;

    /**
     * Starts true. While set, updateMenuStates shows the layout items as mode 0 and takes the
     * no-document branch, even with a document open.
     */
    private boolean historyBack = true;

    /**
     * Starts false, and updateMenuStates changes no item until it is set.
     */
    private boolean actionsEnabled = false;

    private boolean clipboardEnabled = true;

    private int colorDepth = 0;

    private boolean flipped = false;

    /**
     * While set, updateMenuStates turns the save buttons off and enables saveAll.
     */
    private boolean closeRequested = false;

    private boolean adjustEnabled = true;

    private boolean magnifyEnabled = true;

    private boolean zoom100Enabled = true;

    private static boolean classInitialized = false;

    private NamedThread burner = null;

    private Thread workerThread = null;

    private boolean pageRangeVisible = true;

    private String pageCountText = null;

    private ItemMap actionListeners;

    private boolean[] pageFlags = null;

    private String actionName = null;

    private boolean fitToPage = true;

    private jiQuickStart quickStart = null;

    private boolean hasDocument = true;

    private boolean annotEditable = true;

    private boolean annotLocked = false;

    private boolean annotResizable = true;

    private boolean annotMovable = true;

    private boolean highlight = false;

    private boolean buttonsEnabled = false;

    private String instanceId = null;

    private int lastPage = -1;

    private boolean cacheShown = false;

    private boolean annotReady = false;

    /**
     * This and attachmentsAllowed are written by launchQuickstart whenever jiQuickStart is
     * available for this instance.
     */
    private boolean autoLaunch = false;

    private boolean attachmentsAllowed = false;

    boolean refreshPending = false;

    private AdjustmentDialog adjustmentDialog = null;

    /**
     * updateMenuStates keeps this true while an adjustment dialog refuses to close, and clears it
     * otherwise.
     */
    private boolean adjustmentShown = false;

    private boolean disposed = false;

    private boolean layoutPending = false;

    private boolean scrolling = false;

    private boolean suspended = false;

    private NamedThread printThread = null;

    private int rotation = 0;

    static boolean quickStartChecked = false;

    public boolean enabledOnLoad = false;

    /**
     * Here only the saveAttachments button is updated. buttonsGroupD receives most item updates,
     * and mainItems only the print items.
     */
    private ButtonConfig[] annotationBarsA = null;

    private ButtonConfig[] buttonsGroupD = null;

    private ButtonConfig[] mainItems = null;

    private NamedThread searchThread = null;

    private final void updateMenuStates() {
        // Does nothing while another pass is running, while annotReady or exporting is set, before
        // actionsEnabled is set, or when AppUtil.isSupported() returns true. A skipped call leaves
        // every item in the state the previous pass gave it.
        if (!closing && !annotReady && !exporting && actionsEnabled && !AppUtil.isSupported()) {
            try {
                // guards against re-entry while the menu states are rebuilt
                closing = true;
                int modeRender = 0;
                boolean bSelectable = false;
                try {
                    if (engine != null)
                        modeRender = engine.getRenderMode();
                    // With no open document, or while historyBack is set, the layout items are
                    // shown as mode 0, whatever the engine reports.
                    if (!isDocumentOpen() || historyBack)
                        modeRender = 0;
                    // When getDisplayMode2() returns 1, thumbslarger, thumbssmaller and
                    // thumbsreset stay disabled in every layout mode.
                    boolean bSvgMode = getDisplayMode2() == 1;
                    refreshOverlays(true);
                    // Each case checks exactly one of the seven layout items and passes 1 to
                    // handlePageCommand for it. The other six get 2 and are unchecked. Modes 0 to
                    // 4 set bSelectable. Modes 5 and 6 leave it false, which turns off the zoom,
                    // crop, rotate and magnify items below. A mode outside 0 to 6 touches no
                    // layout item and also leaves bSelectable false.
                    switch (modeRender) {
                    default:
                        break;
                    // Mode 0 checks page and disables all five thumbnail controls. Mode 6 checks
                    // twopage and disables only the three size items. Modes 1 to 5 enable the size
                    // items unless bSvgMode is set.
                    case 0:
                        handlePageCommand("page", 1);
                        handlePageCommand("thumbs", 2);
                        handlePageCommand("twopage", 2);
                        handlePageCommand("thumbsleft", 2);
                        handlePageCommand("thumbstop", 2);
                        handlePageCommand("thumbsright", 2);
                        handlePageCommand("thumbsbottom", 2);
                        setItemChecked("page", true, buttonsGroupD);
                        setItemChecked("thumbs", false, buttonsGroupD);
                        setItemChecked("twopage", false, buttonsGroupD);
                        setItemChecked("thumbsleft", false, buttonsGroupD);
                        setItemChecked("thumbstop", false, buttonsGroupD);
                        setItemChecked("thumbsright", false, buttonsGroupD);
                        setItemChecked("thumbsbottom", false, buttonsGroupD);
                        bSelectable = true;
                        setItemEnabled("thumbslarger", false, buttonsGroupD);
                        setItemEnabled("thumbssmaller", false, buttonsGroupD);
                        setItemEnabled("thumbsreset", false, buttonsGroupD);
                        setItemEnabled("thumbsswitch", false, buttonsGroupD);
                        setItemEnabled("helpIndexSwitch", false, buttonsGroupD);
                        break;
                    case 1:
                        handlePageCommand("page", 2);
                        handlePageCommand("thumbs", 2);
                        handlePageCommand("twopage", 2);
                        handlePageCommand("thumbsleft", 1);
                        handlePageCommand("thumbstop", 2);
                        handlePageCommand("thumbsright", 2);
                        handlePageCommand("thumbsbottom", 2);
                        setItemChecked("page", false, buttonsGroupD);
                        setItemChecked("thumbs", false, buttonsGroupD);
                        setItemChecked("twopage", false, buttonsGroupD);
                        setItemChecked("thumbsleft", true, buttonsGroupD);
                        setItemChecked("thumbstop", false, buttonsGroupD);
                        setItemChecked("thumbsright", false, buttonsGroupD);
                        setItemChecked("thumbsbottom", false, buttonsGroupD);
                        bSelectable = true;
                        setItemEnabled("thumbslarger", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbssmaller", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbsreset", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbsswitch", true, buttonsGroupD);
                        setItemEnabled("helpIndexSwitch", true, buttonsGroupD);
                        break;
                    case 2:
                        handlePageCommand("page", 2);
                        handlePageCommand("thumbs", 2);
                        handlePageCommand("twopage", 2);
                        handlePageCommand("thumbsleft", 2);
                        handlePageCommand("thumbstop", 1);
                        handlePageCommand("thumbsright", 2);
                        handlePageCommand("thumbsbottom", 2);
                        setItemChecked("page", false, buttonsGroupD);
                        setItemChecked("thumbs", false, buttonsGroupD);
                        setItemChecked("twopage", false, buttonsGroupD);
                        setItemChecked("thumbsleft", false, buttonsGroupD);
                        setItemChecked("thumbstop", true, buttonsGroupD);
                        setItemChecked("thumbsright", false, buttonsGroupD);
                        setItemChecked("thumbsbottom", false, buttonsGroupD);
                        bSelectable = true;
                        setItemEnabled("thumbslarger", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbssmaller", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbsreset", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbsswitch", true, buttonsGroupD);
                        setItemEnabled("helpIndexSwitch", true, buttonsGroupD);
                        break;
                    case 3:
                        handlePageCommand("page", 2);
                        handlePageCommand("thumbs", 2);
                        handlePageCommand("twopage", 2);
                        handlePageCommand("thumbsleft", 2);
                        handlePageCommand("thumbstop", 2);
                        handlePageCommand("thumbsright", 1);
                        handlePageCommand("thumbsbottom", 2);
                        setItemChecked("page", false, buttonsGroupD);
                        setItemChecked("thumbs", false, buttonsGroupD);
                        setItemChecked("twopage", false, buttonsGroupD);
                        setItemChecked("thumbsleft", false, buttonsGroupD);
                        setItemChecked("thumbstop", false, buttonsGroupD);
                        setItemChecked("thumbsright", true, buttonsGroupD);
                        setItemChecked("thumbsbottom", false, buttonsGroupD);
                        bSelectable = true;
                        setItemEnabled("thumbslarger", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbssmaller", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbsreset", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbsswitch", true, buttonsGroupD);
                        setItemEnabled("helpIndexSwitch", true, buttonsGroupD);
                        break;
                    case 4:
                        handlePageCommand("page", 2);
                        handlePageCommand("thumbs", 2);
                        handlePageCommand("twopage", 2);
                        handlePageCommand("thumbsleft", 2);
                        handlePageCommand("thumbstop", 2);
                        handlePageCommand("thumbsright", 2);
                        handlePageCommand("thumbsbottom", 1);
                        setItemChecked("page", false, buttonsGroupD);
                        setItemChecked("thumbs", false, buttonsGroupD);
                        setItemChecked("twopage", false, buttonsGroupD);
                        setItemChecked("thumbsleft", false, buttonsGroupD);
                        setItemChecked("thumbstop", false, buttonsGroupD);
                        setItemChecked("thumbsright", false, buttonsGroupD);
                        setItemChecked("thumbsbottom", true, buttonsGroupD);
                        bSelectable = true;
                        setItemEnabled("thumbslarger", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbssmaller", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbsreset", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbsswitch", true, buttonsGroupD);
                        setItemEnabled("helpIndexSwitch", true, buttonsGroupD);
                        break;
                    case 5:
                        handlePageCommand("page", 2);
                        handlePageCommand("thumbs", 1);
                        handlePageCommand("twopage", 2);
                        handlePageCommand("thumbsleft", 2);
                        handlePageCommand("thumbstop", 2);
                        handlePageCommand("thumbsright", 2);
                        handlePageCommand("thumbsbottom", 2);
                        setItemChecked("page", false, buttonsGroupD);
                        setItemChecked("thumbs", true, buttonsGroupD);
                        setItemChecked("twopage", false, buttonsGroupD);
                        setItemChecked("thumbsleft", false, buttonsGroupD);
                        setItemChecked("thumbstop", false, buttonsGroupD);
                        setItemChecked("thumbsright", false, buttonsGroupD);
                        setItemChecked("thumbsbottom", false, buttonsGroupD);
                        setItemEnabled("thumbslarger", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbssmaller", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbsreset", !bSvgMode, buttonsGroupD);
                        setItemEnabled("thumbsswitch", true, buttonsGroupD);
                        setItemEnabled("helpIndexSwitch", true, buttonsGroupD);
                        break;
                    case 6:
                        handlePageCommand("page", 2);
                        handlePageCommand("thumbs", 2);
                        handlePageCommand("twopage", 1);
                        handlePageCommand("thumbsleft", 2);
                        handlePageCommand("thumbstop", 2);
                        handlePageCommand("thumbsright", 2);
                        handlePageCommand("thumbsbottom", 2);
                        setItemChecked("page", false, buttonsGroupD);
                        setItemChecked("thumbs", false, buttonsGroupD);
                        setItemChecked("twopage", true, buttonsGroupD);
                        setItemChecked("thumbsleft", false, buttonsGroupD);
                        setItemChecked("thumbstop", false, buttonsGroupD);
                        setItemChecked("thumbsright", false, buttonsGroupD);
                        setItemChecked("thumbsbottom", false, buttonsGroupD);
                        setItemEnabled("thumbslarger", false, buttonsGroupD);
                        setItemEnabled("thumbssmaller", false, buttonsGroupD);
                        setItemEnabled("thumbsreset", false, buttonsGroupD);
                        setItemEnabled("thumbsswitch", true, buttonsGroupD);
                        setItemEnabled("helpIndexSwitch", true, buttonsGroupD);
                        break;
                    }
                    // bEnhance is false only when hasContent() and isRotated() are both true. That
                    // disables crop, undo, zooming, rotation, the fit items ftow, ftoh and best,
                    // both flips, and the printVisible and printTransformed items.
                    boolean bEnhance = true;
                    if (hasContent() && isRotated())
                        bEnhance = false;
                    setItemEnabled("crop", bSelectable && alwaysSaveAnnotations
                            && isDocumentOpen() && bEnhance, buttonsGroupD);
                    // Besides the crop conditions, undo needs the engine to be editable and
                    // isCropActive() to return true.
                    setItemEnabled("undo", bSelectable && alwaysSaveAnnotations
                            && isDocumentOpen() && engine.isEditable() && isCropActive()
                            && bEnhance, buttonsGroupD);
                    setItemEnabled("enhance", bSelectable && enhanceEnabled, buttonsGroupD);
                    setItemActive("enhance", allowShortcuts && antialias2, buttonsGroupD);
                    boolean bExpandable = bSelectable && bEnhance;
                    // This reads the engine's mode again instead of modeRender, so it applies even
                    // when modeRender was forced to 0 above. In a thumbnail view with a mode other
                    // than 0 or 6, zoomin and zoomout then follow only isDocumentOpen(), ignoring
                    // bSelectable and bEnhance. Only their setItemState calls use bExpandable;
                    // their setItemEnabled calls below keep the stricter condition.
                    if (engine.getRenderMode() != 0
                            && engine.getRenderMode() != 6
                            && isThumbnailView())
                        bExpandable = isDocumentOpen();
                    setItemState("zoomin", bExpandable);
                    setItemState("zoom100", bSelectable && isDocumentOpen() && zoom100Enabled
                            && bEnhance);
                    setItemState("zoomout", bExpandable);
                    setItemState("zoomarea", bSelectable && isDocumentOpen() && bEnhance);
                    setItemState("crop", bSelectable && isDocumentOpen() && bEnhance);
                    setItemState("magnify", bSelectable && magnifyEnabled && isDocumentOpen());
                    setItemState("rotr", isDocumentOpen() && bEnhance);
                    setItemState("rotl", isDocumentOpen() && bEnhance);
                    setItemState("rotv", isDocumentOpen() && bEnhance);
                    setItemState("ftow", bEnhance);
                    setItemState("ftoh", bEnhance);
                    setItemState("best", bEnhance);
                    setItemState("link", annotationsVisible && isDocumentOpen());
                    updateFnModeButton();
                    setItemEnabled("zoomin", bSelectable && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemEnabled("zoom100", bSelectable && isDocumentOpen()
                            && zoom100Enabled && bEnhance, buttonsGroupD);
                    setItemEnabled("zoomout", bSelectable && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemEnabled("zoomarea", bSelectable && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemEnabled("crop", bSelectable && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemEnabled("magnify", bSelectable && magnifyEnabled && isDocumentOpen(),
                            buttonsGroupD);
                    setItemEnabled("info", antialias3 && isDocumentOpen(), buttonsGroupD);
                    setItemEnabled("rotr", bSelectable && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemEnabled("rotl", bSelectable && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemEnabled("rotv", bSelectable && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemEnabled("adjust", adjustEnabled && bSelectable && isDocumentOpen(),
                            buttonsGroupD);
                    setItemEnabled("clipboard", clipboardEnabled && isDocumentOpen()
                            && canClipboard(), buttonsGroupD);
                    setItemEnabled("ftow", bEnhance, buttonsGroupD);
                    setItemEnabled("ftoh", bEnhance, buttonsGroupD);
                    setItemEnabled("best", bEnhance, buttonsGroupD);
                    setItemActive("zoomin", bSelectable && bEnhance && allowShortcuts
                            && activeStates[1] && isDocumentOpen(),
                            buttonsGroupD);
                    setItemActive("zoom100", bSelectable && bEnhance && zoom100Enabled
                            && isDocumentOpen(), buttonsGroupD);
                    setItemActive("zoomout", bSelectable && bEnhance && allowShortcuts
                            && activeStates[2] && isDocumentOpen(),
                            buttonsGroupD);
                    setItemActive("zoomarea", bSelectable && bEnhance && allowShortcuts
                            && activeStates[0] && isDocumentOpen(),
                            buttonsGroupD);
                    setItemActive("crop", bSelectable && bEnhance && allowShortcuts
                            && isDocumentOpen(), buttonsGroupD);
                    setItemActive("magnify", bSelectable && allowShortcuts && magnifyEnabled
                            && isDocumentOpen(), buttonsGroupD);
                    setItemActive("rotr", bSelectable && allowShortcuts
                            && activeStates[6] && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemActive("rotl", bSelectable && allowShortcuts
                            && activeStates[7] && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemActive("rotv", bSelectable && allowShortcuts
                            && activeStates[8] && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemActive("imagegrayscale", bSelectable && allowShortcuts
                            && activeStates[9] && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemActive("displayprog1",
                            bSelectable && allowShortcuts
                                    && activeStates[10] && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemActive("displayprog2",
                            bSelectable && allowShortcuts
                                    && activeStates[10] && isDocumentOpen() && bEnhance,
                            buttonsGroupD);
                    setItemActive("ftow", activeStates[3] && bEnhance,
                            buttonsGroupD);
                    setItemActive("ftoh", activeStates[4] && bEnhance,
                            buttonsGroupD);
                    setItemActive("best", activeStates[5] && bEnhance,
                            buttonsGroupD);
                    setItemActive("pageSelect", autoHide && hasMultiplePages()
                            && isDocumentOpen(), buttonsGroupD);
                    setItemActive("clearSelect", autoHide && hasMultiplePages()
                            && isDocumentOpen(), buttonsGroupD);
                    buildColorSepItems();
                    updateSelection();
                    updateAnnotationButtons();
                    // While closeRequested is set, the three save buttons are turned off. saveAll
                    // is enabled only in that state, further down.
                    if (closeRequested) {
                        setButtonState("saveDocument", false, buttonsGroupD);
                        setButtonState("saveSelected", false, buttonsGroupD);
                        setButtonState("savePage", false, buttonsGroupD);
                    }
                    // Items that need a loaded document are turned on only when one is open,
                    // historyBack is clear and the panel is not busy. In every other case the else
                    // branch turns them off.
                    if (isDocumentOpen() && !historyBack && !busy) {
                        getPageCount();
                        // The AppUtil.hasAccess() result gates open, save, saveAttachments and
                        // print, and in color mode 1 every separation item.
                        boolean bCopyright = AppUtil.hasAccess();
                        setItemState("open", openEnabled && showToolbar2 && bCopyright);
                        setItemState("save", showToolbar && showToolbar2 && bCopyright);
                        boolean bAttachments = canSaveDocument() && bCopyright;
                        setItemState("saveAttachments", bAttachments);
                        setButtonState("saveAttachments", bAttachments, annotationBarsA);
                        setItemState("close", showToolbar2 && closeEnabled);
                        setItemState("print", zoomEnabled && bCopyright);
                        // Separation items are changed only when AppUtil.getColorMode() returns 1.
                        // In any other mode they keep the state they already had, here and in the
                        // else branch.
                        if (AppUtil.getColorMode() == 1) {
                            setItemState("sepk", bCopyright);
                            setItemState("sepc", bCopyright);
                            setItemState("sepm", bCopyright);
                            setItemState("sepy", bCopyright);
                            setItemState("sepall", bCopyright);
                            setItemEnabled("sepk", bCopyright, buttonsGroupD);
                            setItemEnabled("sepc", bCopyright, buttonsGroupD);
                            setItemEnabled("sepm", bCopyright, buttonsGroupD);
                            setItemEnabled("sepy", bCopyright, buttonsGroupD);
                            setItemEnabled("sepall", bCopyright, buttonsGroupD);
                            setItemEnabled("colorsep", bCopyright, buttonsGroupD);
                        }
                        setItemState("fliph", flipped && bEnhance);
                        setItemState("flipv", flipped && bEnhance);
                        // From here on, adjust, clipboard, info and the three rotate items are set
                        // again under different conditions. Being later in the pass, these are the
                        // last values applied while a document is open. For example, rotr ends up
                        // following menuStates[6] alone, not bSelectable or bEnhance.
                        setItemEnabled("adjust", adjustEnabled && isDocumentOpen(), buttonsGroupD);
                        setItemEnabled("clipboard", clipboardEnabled && isDocumentOpen()
                                && canClipboard(), buttonsGroupD);
                        setItemEnabled("fliph", flipped && bEnhance, buttonsGroupD);
                        setItemEnabled("flipv", flipped && bEnhance, buttonsGroupD);
                        setItemEnabled("clipCopy", clipboardEnabled && canClipboard(),
                                buttonsGroupD);
                        setItemEnabled("clipCopyArea", clipboardEnabled && canClipboard(),
                                buttonsGroupD);
                        setItemEnabled("clipEmpty", clipboardEnabled && canClipboard()
                                && !highlight && !displayName, buttonsGroupD);
                        setItemActive("fliph", flipped && bEnhance, buttonsGroupD);
                        setItemActive("flipv", flipped && bEnhance, buttonsGroupD);
                        setItemEnabled("openFile", openItemEnabled && exitAllowed, buttonsGroupD);
                        setItemEnabled("openURL", openItemEnabled && exitAllowed, buttonsGroupD);
                        setItemEnabled("close", closeItemEnabled && exitAllowed, buttonsGroupD);
                        setItemEnabled("saveDocument", saveEnabled && exitAllowed, buttonsGroupD);
                        setItemEnabled("savePage", saveEnabled && exitAllowed, buttonsGroupD);
                        setItemEnabled("print", grabbing, buttonsGroupD);
                        setItemEnabled("adjust", adjustEnabled, buttonsGroupD);
                        setItemEnabled("printPage", true, buttonsGroupD);
                        setItemEnabled("printDocument", hasMultiplePages() && hasDocument,
                                buttonsGroupD);
                        setItemEnabled("printMono", isMonochrome(), buttonsGroupD);
                        setItemEnabled("printColor", true, buttonsGroupD);
                        setItemEnabled("printoriginalsize", isAnnotationsVisible()
                                && !annotLocked, buttonsGroupD);
                        setItemEnabled("printVisible", bEnhance && annotResizable, buttonsGroupD);
                        setItemEnabled("printTransformed", bEnhance && annotResizable
                                && AppUtil.supportsTransformedPrint(), buttonsGroupD);
                        setItemEnabled("printRange",
                                hasMultiplePages() && annotEditable, buttonsGroupD);
                        setItemEnabled("printPage", true, mainItems);
                        setItemEnabled("printDocument",
                                hasMultiplePages() && hasDocument, mainItems);
                        setItemEnabled("printMono", isMonochrome(), mainItems);
                        setItemEnabled("printColor", true, mainItems);
                        setItemEnabled("printVisible", bEnhance && annotResizable, mainItems);
                        setItemEnabled("printTransformed", bEnhance && annotResizable
                                && AppUtil.supportsTransformedPrint(), mainItems);
                        setItemEnabled("printRange", hasMultiplePages() && annotEditable, mainItems);
                        setItemEnabled("view", allowCopy, buttonsGroupD);
                        setItemEnabled("acmcache", allowPan && hasCacheCapability()
                                && !displayName, buttonsGroupD);
                        setItemEnabled("preference", allowZoom2 && !displayName, buttonsGroupD);
                        setItemEnabled("newwin", borderVisible, buttonsGroupD);
                        setItemEnabled("link", annotationsVisible, buttonsGroupD);
                        setItemEnabled("info", antialias3, buttonsGroupD);
                        setItemEnabled("rotr", menuStates[6], buttonsGroupD);
                        setItemEnabled("rotl", menuStates[7], buttonsGroupD);
                        setItemEnabled("rotv", menuStates[8], buttonsGroupD);
                        setItemEnabled("acmclearmod", ResourceKey.lookupKey(this, instanceId),
                                buttonsGroupD);
                        setItemActive("openFile", allowZoom && allowLoad, buttonsGroupD);
                        setItemActive("openURL", allowZoom && allowLoad, buttonsGroupD);
                        setItemActive("close", allowPrint && allowLoad, buttonsGroupD);
                        setItemActive("saveDocument", allowSave && allowLoad, buttonsGroupD);
                        setItemActive("printPage", allowSelect, buttonsGroupD);
                        setItemActive("printDocument", allowSelect && hasMultiplePages() && hasDocument,
                                buttonsGroupD);
                        setItemActive("printVisible", allowSelect && annotResizable, buttonsGroupD);
                        setItemActive("printTransformed", allowSelect && annotResizable
                                && AppUtil.supportsTransformedPrint(), buttonsGroupD);
                        setItemActive("printRange", allowSelect && hasMultiplePages() && annotEditable,
                                buttonsGroupD);
                        // A single selected item is not enough; printSelected needs selectedCount
                        // to be 2 or more.
                        setItemActive("printSelected", allowSelect && selectedCount > 1
                                && hasMultiplePages() && annotMovable, buttonsGroupD);
                        setItemActive("view", viewActive, buttonsGroupD);
                        setItemActive("newwin", allowNewWindow, buttonsGroupD);
                        setItemActive("link", annotationsVisible, buttonsGroupD);
                        setItemActive("zoomArea", activeStates[0], buttonsGroupD);
                        setItemActive("rotr", activeStates[6], buttonsGroupD);
                        setItemActive("rotl", activeStates[7], buttonsGroupD);
                        setItemActive("rotv", activeStates[8], buttonsGroupD);
                        setItemActive("enhance", antialias2, buttonsGroupD);
                        setItemEnabled("help", true, buttonsGroupD);
                        setItemEnabled("saveAll", closeRequested, buttonsGroupD);
                        setItemEnabled("saveAttachments", bAttachments, buttonsGroupD);
                        setItemEnabled("imagebackcolor", true, buttonsGroupD);
                        setItemEnabled("imageforecolor", true, buttonsGroupD);
                        setItemEnabled("imagegrayscale", getTotalPages() > 1, buttonsGroupD);
                        // Quick start applies to this pass only when isLoaded2() is true and
                        // feature flag 59 is set.
                        boolean bQuickStart = isLoaded2()
                                && FeatureFlags.isFlagSet(59);
                        // Outside quick start, an open adjustment dialog is first asked whether it
                        // can close. If it refuses, it gets focus and adjustmentShown stays true.
                        // With no dialog object, the flag is simply cleared.
                        if (!bQuickStart && adjustmentShown) {
                            boolean bAdjustmentClosed = true;
                            if (adjustmentDialog != null) {
                                bAdjustmentClosed = adjustmentDialog.canClose();
                                if (bAdjustmentClosed)
                                    adjustmentDialog.closeDialog(true);
                                else
                                    adjustmentDialog.requestFocus();
                            }
                            if (bAdjustmentClosed)
                                setAdjustmentShown(false);
                        }
                        // The adjust-image flag is on only while quick start applies to this pass
                        // and no adjustment dialog is shown.
                        setAdjustImageFlag(bQuickStart && !adjustmentShown);
                        updateMenus(true);
                        // The quickstart item is changed only when jiQuickStart is available for
                        // this instanceId. Flag 105 controls only the log line, never the item
                        // state.
                        if (jiQuickStart.isAvailable(instanceId)) {
                            setItemEnabled("quickstart", FeatureFlags.isFlagSet(103), buttonsGroupD);
                            if (FeatureFlags.isFlagSet(105)) {
                                Log.write(
                                        instanceId,
                                        displayName + ": QuickStart Document: enable = "
                                                + FeatureFlags.isFlagSet(103));
                            }
                        }
                    } else {
                        setItemState("fliph", false);
                        setItemState("flipv", false);
                        setItemEnabled("fliph", false, buttonsGroupD);
                        setItemEnabled("flipv", false, buttonsGroupD);
                        setItemEnabled("clipCopy", false, buttonsGroupD);
                        setItemEnabled("clipCopyArea", false, buttonsGroupD);
                        setItemEnabled("clipEmpty", false, buttonsGroupD);
                        setItemActive("fliph", false, buttonsGroupD);
                        setItemActive("flipv", false, buttonsGroupD);
                        if (AppUtil.getColorMode() == 1) {
                            setItemState("sepk", false);
                            setItemState("sepc", false);
                            setItemState("sepm", false);
                            setItemState("sepy", false);
                            setItemState("sepall", false);
                            setItemEnabled("colorsep", false, buttonsGroupD);
                        }

                        setItemEnabled("adjust", false, buttonsGroupD);
                        setItemEnabled("print", false, buttonsGroupD);
                        setItemEnabled("printPage", false, buttonsGroupD);
                        setItemEnabled("printDocument", false, buttonsGroupD);
                        setItemEnabled("printVisible", false, buttonsGroupD);
                        setItemEnabled("printTransformed", false, buttonsGroupD);
                        setItemEnabled("printPageRange", false, buttonsGroupD);
                        setItemEnabled("printSelected", false, buttonsGroupD);
                        setItemEnabled("printPage", false, mainItems);
                        setItemEnabled("printDocument", false, mainItems);
                        setItemEnabled("printVisible", false, mainItems);
                        setItemEnabled("printTransformed", false, mainItems);
                        setItemEnabled("printPageRange", false, mainItems);
                        setItemEnabled("printSelected", false, mainItems);
                        // In this branch printMono and printColor stay enabled unless the panel is
                        // busy.
                        setItemEnabled("printMono", !busy, buttonsGroupD);
                        setItemEnabled("printColor", !busy, buttonsGroupD);
                        setItemEnabled("close", false, buttonsGroupD);
                        setItemEnabled("clipboard", false, buttonsGroupD);
                        setItemEnabled("saveDocument", false, buttonsGroupD);
                        setItemEnabled("savePage", false, buttonsGroupD);
                        setItemEnabled("saveAttachments", false, buttonsGroupD);
                        setItemEnabled("newwin", false, buttonsGroupD);
                        setItemEnabled("link", false, buttonsGroupD);
                        setItemEnabled("info", false, buttonsGroupD);
                        setItemEnabled("rotr", false, buttonsGroupD);
                        setItemEnabled("rotl", false, buttonsGroupD);
                        setItemEnabled("rotv", false, buttonsGroupD);
                        setItemEnabled("fliph", false, buttonsGroupD);
                        setItemEnabled("flipv", false, buttonsGroupD);
                        setItemEnabled("clipCopy", false, buttonsGroupD);
                        setItemEnabled("clipCopyArea", false, buttonsGroupD);
                        setItemEnabled("clipEmpty", false, buttonsGroupD);

                        if (jiQuickStart.isAvailable(instanceId)) {
                            setItemEnabled("quickstart", FeatureFlags.isFlagSet(103), buttonsGroupD);
                            if (FeatureFlags.isFlagSet(105)) {
                                Log.write(
                                        instanceId,
                                        displayName + ": QuickStart Document: enable = "
                                                + FeatureFlags.isFlagSet(103));
                            }
                        }

                        setItemEnabled("help", true, buttonsGroupD);
                        setItemActive("printPage", false, buttonsGroupD);
                        setItemActive("printDocument", false, buttonsGroupD);
                        setItemActive("printVisible", false, buttonsGroupD);
                        setItemActive("printTransformed", false, buttonsGroupD);
                        setItemActive("printRange", false, buttonsGroupD);
                        setItemActive("printSelected", false, buttonsGroupD);
                        setItemActive("close", false, buttonsGroupD);
                        setItemActive("saveDocument", false, buttonsGroupD);
                        setItemActive("newwin", false, buttonsGroupD);
                        setItemActive("link", false, buttonsGroupD);
                        setItemActive("zoomArea", false, buttonsGroupD);
                        setItemActive("rotr", false, buttonsGroupD);
                        setItemActive("rotl", false, buttonsGroupD);
                        setItemActive("rotv", false, buttonsGroupD);
                        setItemActive("fliph", false, buttonsGroupD);
                        setItemActive("flipv", false, buttonsGroupD);
                        setItemActive("pageSelect", false, buttonsGroupD);
                        setItemActive("clearSelect", false, buttonsGroupD);
                        setItemActive("enhance", false, buttonsGroupD);
                        setItemEnabled("saveAll", false, buttonsGroupD);
                        // Unlike the open-document branch, this clears adjustmentShown without
                        // asking the dialog whether it can close.
                        if (adjustmentShown)
                            setAdjustmentShown(false);
                        setAdjustImageFlag(false);
                        updateMenus(false);
                        // While busy, the toolbar states and the image color items are switched
                        // off too. When not busy, imagebackcolor and imageforecolor stay enabled
                        // even with no document, and imagegrayscale needs more than one page.
                        if (busy) {
                            setItemState("open", false);
                            setItemState("save", false);
                            setItemState("saveAttachments", false);
                            setItemState("close", false);
                            setItemState("print", false);
                            setItemState("ftow", false);
                            setItemState("ftoh", false);
                            setItemState("best", false);
                            setItemState("invert", false);
                            setItemEnabled("imagebackcolor", false, buttonsGroupD);
                            setItemEnabled("imageforecolor", false, buttonsGroupD);
                            setItemEnabled("imagegrayscale", false, buttonsGroupD);
                            setItemEnabled("printoriginalsize", false, buttonsGroupD);
                        } else {
                            setItemEnabled("imagebackcolor", true, buttonsGroupD);
                            setItemEnabled("imageforecolor", true, buttonsGroupD);
                            setItemEnabled("imagegrayscale", getTotalPages() > 1, buttonsGroupD);
                            setItemEnabled("printoriginalsize", isAnnotationsVisible()
                                    && !annotLocked, buttonsGroupD);
                        }
                    }
                } catch (Exception e) {
                }
                // These refreshes run after every state pass, including one cut short by an
                // exception. An exception thrown by them leaves the method, with closing still
                // cleared.
                updateLink();
                updateClipState();
                refreshResolutionFilters();
                runFind();
                refreshLayout();
            } finally {
                // Cleared on every exit so a failed pass cannot block later updates. It was false
                // on entry, since the method does nothing otherwise.
                closing = false;
            }
        }
    }

    /**
     * Does nothing unless jiQuickStart is available for instanceId. When it is, autoLaunch and
     * attachmentsAllowed are recorded even if quick start does not start. It starts when the
     * preferences report it enabled. Otherwise it is considered only when run and autoLaunch are
     * both true: an unconfigured preference starts it, and a configured one defers to
     * isQuickStartEnabled again. Example: not enabled, run true, autoLaunch false gives no start.
     * With null preferences it never starts; it only logs when flag 105 is set.
     */
    public void launchQuickstart(boolean autoLaunch, boolean attachmentsAllowed, boolean run) {

        if (jiQuickStart.isAvailable(instanceId)) {
            this.autoLaunch = autoLaunch;
            this.attachmentsAllowed = attachmentsAllowed;
            boolean run2 = false;

            if (preferences != null) {

                if (preferences.isQuickStartEnabled(false, this)) {
                    run2 = true;
                } else if (run && autoLaunch) {
                    if (!preferences.isQuickStartConfigured(this)) {
                        run2 = true;
                    } else {
                        run2 = preferences.isQuickStartEnabled(false, this);
                    }
                }
            } else {

                if (FeatureFlags.isFlagSet(105)) {

                    Log
                            .write(instanceId, displayName
                                    + ": QuickStart Document: launchQuickstart requested, but the preferences are null, so we can't determine state");
                }
            }
            if (run2) {

                if (FeatureFlags.isFlagSet(105)) {
                    Log.write(
                            instanceId,
                            displayName + ": QuickStart Document: Starting thread..."
                            );
                }
                // startQuickStart runs on the calling thread before the worker is started.
                // Thread.start makes its effects visible to QuickStartThread.
                startQuickStart(true, false);
                new NamedThread(instanceId, new QuickStartThread(false)).start();
            }
        }
    }

    /**
     * Creates the quick start object on first use. After clearQuickStart, the next call creates a
     * new one.
     */
    private final void ensureQuickStart() {
        if (quickStart == null)
            quickStart = createQuickStart();
    }

    /**
     * Drops the reference so that ensureQuickStart builds a fresh instance next time.
     */
    private final void clearQuickStart() {
        try {
            quickStart = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
