package ji.document;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import ji.awt.NamedThread;
import ji.filter.Filter;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.image.ImageOptions;
import ji.io.PrefReader;
import ji.secure.SecurityUtil;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.CheckItem;
import ji.v1base.DocumentModel;
import ji.v1base.MenuButton;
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

/**
 * Many public setters here queue a Command through dispatchCommand while isBusy6 is true, and
 * apply directly otherwise.
 */
public class DocumentPanel extends jiPanel implements ActionListener,
	CommandListener,
	ProgressListener,
	BorderListener, 
	ScrollListener, 
	ActionHandler, 
	MouseListener, 
	ImageStateListener,
	ItemListener,
	PageListener, 
	ColorListener, 
	Adjustable, 
	LoadListener, 
	DocumentListener,
	ClosingListener,
	MenuActions,
	ModeListener {

	/**
	 * Every link flag starts true. The panel's own copy lives in ensureSelectionSize.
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

	public static boolean verbose = false;

	private boolean ready = true;
	private DocumentModel host = null;
	private MenuFactory toolbar2 = null;

	protected DocumentPanel2 engine = null;

	private boolean loaded = false;
	private boolean visible = true;
	private URL documentUrl = null;

	private boolean showToolbar = true;
	private boolean zoomEnabled = true;
	private boolean zoomEnabled2 = true;

	private boolean panEnabled = true;
	private boolean printEnabled = true;
	private boolean saveEnabled = true;
	private boolean copyEnabled = true;

	private long lastClickTime = 0;
	private long lastMoveTime = 0;
	private NamedThread overlay = null;
	private boolean busy = false;

	private boolean pendingRepaint = false;
	private boolean closing = false;

	private int rotation = 0;
	private boolean autoFocus = true;
	private boolean allowShortcuts = true;
	private boolean suppressPrefSave = false;
	private boolean compactView = false;
	private String pendingTarget = null;
	
	private int errorCode = 0;

	private PrefReader prefs = null;

	private boolean aboutShown  = true;
	private boolean layoutEnabled = true;
	private boolean dirtyFlag = false;
	private boolean exporting = false;
	private int selectedCount = 0;
	private MenuBar menuBar = null;
	private MenuButton toolbar = null;

	private boolean hasMenuBar = false;
	private boolean permissionsChecked = false;
	private boolean hasPermission  = true;
	private boolean drawingLine = false;
	private boolean depthPx = false;
	private int displayMode = 0;

	private CheckItem[] colorSepItems = null;
	private boolean annotationsHidden = false;

	private boolean restoreOnLoad = true;
	private boolean autoLimit = true;

	private boolean closing5 = false;
	private boolean finalizing = false;

	private boolean cacheValid = false;
	private boolean initialized = false;

	private boolean hidden = false;
	private boolean exitAllowed = true;

	private boolean displayMode2 = true;
	private boolean fullScreen = false;

	private boolean hasBookmark = false;
	private boolean filterApplied = false;

	private static int activeIndex = -1;
	private boolean errorShown = false;

	private int caretPage = 0;
	private boolean autoSave3 = true;

	private boolean cursorHidden = false;

	private boolean draggingPage = false;
	private boolean lookupEnabled = false;

	private static int lookupCount = 0;
	private ImageOptions embeddedPanel = null;
	private static int sessionCount = 0;

	private static int liveCount = 0;
	private int depth = 0;

	private boolean helpEnabled = false;
	private boolean cacheEnabled3 = true;

	private boolean autoResolution = true;
	private boolean batchMode = false;
	private boolean currentPage4  = false;

	private boolean actionsEnabled = false;
	private boolean destroyed = false;

	private Image pageImage = null;
	private boolean imageReady = false;

	private boolean finalizable = false;
	private boolean aborted = false;
	private boolean fillWindow = false;

	private boolean scrolling = false;
	private boolean magnifyEnabled = true;

	private NamedThread dialog = null;

	private ImageOptions currentState = null;
	private boolean zoomLocked = false;
	private boolean formDirty = false;

	private boolean formShown = false;
	private String dialogName = null;

	private int lastPage3 = -1;
	private ActionFlags ensureSelectionSize = new ActionFlags();

	private boolean annotReady = false;
	private boolean allowSave3 = false;

	EventHandler eventHandler = null;
	private boolean overlayShown = false;
	ji.adjustment.PageListener annotSet = null;
	private boolean annotOnTop = false;
	private int pageCaptionIndex = 0;
	private int pendingStep = 1;
	public boolean enabledOnLoad = false;

	private boolean closing9 = false;
	private String[][] bookmarkEntries = null;
	private ButtonConfig[] buttonsGroupD = null;
	private ButtonConfig[] annotItems = null;
	private ButtonConfig[] editItems = null;
	private ButtonConfig[] fallbackShortcuts = null;
	private ButtonConfig[] fileItems = null;
	private Object backup = null;

	/**
	 * Forwards an event to the engine, guarded against re-entrant calls.
	 */
	public final void dispatchEvent(DocumentCommand event) {
		// These early returns happen before draggingPage is touched, so a nested call leaves the
		// outer call's flag in place. Events are also dropped while exporting, or once annotReady
		// is set.
		if (draggingPage || exporting) return;
		if (annotReady) return;

		// Set before the try so that every exit passes through the finally that clears it,
		// including the early returns and a swallowed exception.
		draggingPage = true;

		try {
			if (!actionsEnabled) return;
			if (engine == null) return;

			if (event.getType() == 4) {
				// A text that parses to a positive int, such as "3", first goes out as a type 14
				// command carrying the same "3". The original type 4 event still reaches the
				// engine afterwards. A text that yields 0 or less sends only the original event.
				if (hasWindowPosition() && !event.isLocal()) {
					String text = event.getText();
					if (AppUtil.parseInt(text, 0) > 0) {
						handleSelectEvent(new DocumentCommand(this, 14, text));
					}
					engine.handleEvent(event);
					return;
				}

				engine.handleEvent(event);
				return;
			}

			engine.handleEvent(event);
		} catch (Exception e) {
			return;
		} finally {
			draggingPage = false;
		}
	}

	private void applyEnhance(int mode) {
		if (FeatureFlags.isEnabled(186)) {
			applyEnhanceFilters(mode, buttonsGroupD);
			applyEnhanceFilters(mode, fallbackShortcuts);
		}
	}

	private void applyEnhanceFilters(int mode, ButtonConfig[] buttons) {
		if(FeatureFlags.isEnabled(186)) {
			this.setItemChecked("enhance0", false, buttons);
			this.setItemChecked("enhanceauto", false, buttons);
			this.setItemChecked("enhance1", false, buttons);
			this.setItemChecked("enhance2", false, buttons);
			this.setItemChecked("enhance3", false, buttons);
			this.setItemChecked("enhanceautosharp", false, buttons);
			this.setItemChecked("enhanceautosharper", false, buttons);
			// Outside color mode only "enhance0" is checked, whatever the mode. In color mode, a
			// mode outside 0 to 5 leaves all seven cleared.
			if (isColorMode()) {
				switch (mode) {
					case 0:
						setItemChecked("enhanceauto", true, buttons);
						break;
	
					case 1:
						setItemChecked("enhance1", true, buttons);
						break;
	
					case 2:
						setItemChecked("enhance2", true, buttons);
						break;
	
					case 3:
						setItemChecked("enhance3", true, buttons);
						break;
	
					case 4:
						setItemChecked("enhanceautosharp", true, buttons);
						break;
	
					case 5:
						setItemChecked("enhanceautosharper", true, buttons);
						break;
	
				}
			} else {
				setItemChecked("enhance0", true, buttons);
			}
		}
	}

	/**
	 * Copies each field rather than keeping the caller's object, so later changes to flags do not
	 * reach this panel. With null, every value is reread from prefs with true as the fallback,
	 * which needs prefs to be set.
	 */
	public final void applyLinkState(ActionFlags flags) {
		if (flags != null) {
			ensureSelectionSize.linkPage = flags.linkPage;
			ensureSelectionSize.linkViewMode = flags.linkViewMode;
			ensureSelectionSize.showDate = flags.showDate;
			ensureSelectionSize.linkZoom = flags.linkZoom;
			ensureSelectionSize.linkScroll = flags.linkScroll;
			ensureSelectionSize.linkMagnifier = flags.linkMagnifier;
			ensureSelectionSize.linkInvert = flags.linkInvert;
			ensureSelectionSize.linkFlip = flags.linkFlip;
			ensureSelectionSize.linkRotate = flags.linkRotate;
			ensureSelectionSize.linkShowAnnotations = flags.linkShowAnnotations;
		} else {
			ensureSelectionSize.linkPage = prefs.readLinkPage(true, this);
			ensureSelectionSize.linkViewMode = prefs.readLinkViewMode(true, this);
			ensureSelectionSize.showDate = prefs.readShowDate(true, this);
			ensureSelectionSize.linkZoom = prefs.readLinkZoom(true, this);
			ensureSelectionSize.linkScroll = prefs.readLinkScroll(true, this);
			ensureSelectionSize.linkMagnifier = prefs.readLinkMagnifier(true, this);
			ensureSelectionSize.linkInvert = prefs.readLinkInvert(true, this);
			ensureSelectionSize.linkFlip = prefs.readLinkFlip(true, this);
			ensureSelectionSize.linkRotate = prefs.readLinkRotate(true, this);
			ensureSelectionSize.linkShowAnnotations = prefs.readLinkShowAnnotations(true, this);
		}
	}

	private void applyLinkFilters() {
		if (FeatureFlags.isEnabled(186)) {
			setItemChecked("linkPage",ensureSelectionSize.linkPage, fileItems);
			setItemChecked("linkViewMode",ensureSelectionSize.linkViewMode, fileItems);
			setItemChecked("linkZoom",ensureSelectionSize.linkZoom, fileItems);
			setItemChecked("linkScroll",ensureSelectionSize.linkScroll, fileItems);
			setItemChecked("linkMagnifier", ensureSelectionSize.linkMagnifier, fileItems);
			setItemChecked("linkInvert", ensureSelectionSize.linkInvert, fileItems);
			setItemChecked("linkFlip", ensureSelectionSize.linkFlip, fileItems);
			setItemChecked("linkRotate", ensureSelectionSize.linkRotate, fileItems);
			setItemChecked("linkShowAnnotations", ensureSelectionSize.linkShowAnnotations, fileItems);	
		}
	}

	/**
	 * A second argument of 1 goes with a checked item and 2 with an unchecked one. Mode 0 selects
	 * "ftoh", 1 "ftow" and 2 "best"; any other value clears all three.
	 */
	private void applyFitMode(int mode) {
		switch (mode) {
			case 0:
				handlePageCommand("ftow", 2);
				handlePageCommand("ftoh", 1);
				handlePageCommand("best", 2);
				setItemChecked("ftow", false, buttonsGroupD);
				setItemChecked("ftoh", true, buttonsGroupD);
				setItemChecked("best", false, buttonsGroupD);
				break;
	
			case 1:
				handlePageCommand("ftow", 1);
				handlePageCommand("ftoh", 2);
				handlePageCommand("best", 2);
				setItemChecked("ftow", true, buttonsGroupD);
				setItemChecked("ftoh", false, buttonsGroupD);
				setItemChecked("best", false, buttonsGroupD);
				break;

			case 2:
				handlePageCommand("ftow", 2);
				handlePageCommand("ftoh", 2);
				handlePageCommand("best", 1);
				setItemChecked("ftow", false, buttonsGroupD);
				setItemChecked("ftoh", false, buttonsGroupD);
				setItemChecked("best", true, buttonsGroupD);
				break;
	
			default:
				handlePageCommand("ftow", 2);
				handlePageCommand("ftoh", 2);
				handlePageCommand("best", 2);
				setItemChecked("ftow", false, buttonsGroupD);
				setItemChecked("ftoh", false, buttonsGroupD);
				setItemChecked("best", false, buttonsGroupD);
				break;

		}
	}

	public static void setOptionOne(boolean enabled) {
		AppUtil.setOptionOne(enabled);
	}

	public static void setOptionTwo(boolean enabled) {
		AppUtil.setOptionTwo(enabled);
	}

	public void setOptionThree(boolean enabled) {
		AppUtil.setOptionThree(enabled);
	}

	public static void setOptionFour(boolean enabled) {
		AppUtil.setOptionFour(enabled);
	}

	public static void setOptionFive(boolean enabled) {
		AppUtil.setOptionFive(enabled);
	}

	public final void setAnnotOnTop(boolean enabled) {
		annotOnTop = enabled;
	}

	public final boolean isAnnotOnTop() {
		return annotOnTop;
	}

	public static void setOptionSix(boolean enabled) {
		AppUtil.setOptionSix(enabled);
	}

	public final void setPendingStep(int step) {
		pendingStep = SecurityUtil.toStep(step);
	}

	/**
	 * Once the lock is seen, the stored step is overwritten with 2. A later unlock still returns 2
	 * until setPendingStep is called again.
	 */
	public final int getPendingStep() {
		if (AppUtil.isStepLocked()) {
			pendingStep = 2;
		}

		return pendingStep;
	}

	public boolean isFeatureOn() {
		return AppUtil.isFeatureOn();
	}

	public void setOptionSeven(boolean enabled) {
		AppUtil.setOptionSeven(enabled);
		// AppUtil is always updated. The value reaches prefs only when prefs exist and saving is
		// not suppressed.
		if (prefs != null && !suppressPrefSave) {
			prefs.writeFlag(enabled, this);
		}
	}

	public void setOptionEight(boolean enabled) {
		AppUtil.setOptionEight(enabled);
	}

	public final void setZoomLevel(double zoom) {
		if (engine != null) {
			engine.setZoomLevel(zoom,true);
		}
	}

	/**
	 * 25.0 stands in for the scale when no engine exists.
	 */
	public final double getScale() {
		if (engine != null) {
			return engine.getScale();
		} else {
			return 25.0;
		}
	}

	/**
	 * formShown stays set once any value has been given.
	 */
	public final void setFormDirty(boolean kb) {
		formDirty = kb;
		formShown = true;
	}

	public final boolean isFormDirty() {
		return formDirty;
	}

	/**
	 * hasBookmark is raised first so isFlippedOrFiltered reports the requested value at once, even
	 * while the change waits in the command queue. applyFormFlags lowers it again once the change
	 * has been applied.
	 */
	public final void setFilterApplied(boolean fl) {
		hasBookmark = true;
		filterApplied = fl;
		if (isBusy6()) {
			dispatchCommand(new Command(16, fl));
		} else {
			applyFormFlags(fl);
		}
	}

	public final void setFormFlags(boolean z1) {
		if (isBusy6()) {
			dispatchCommand(new Command(58, z1));
		} else {
			setFormFlagsNow(z1);
		}
	}

	public final void setViewFlags(boolean z1, boolean z2) {
		if (isBusy6()) {
			dispatchCommand(new Command(49, z1, z2));
		} else {
			applyViewFlags(z1, z2);
		}
	}

	/**
	 * dirtyFlag marks an apply that must not be written back to prefs. The finally clears it even
	 * if the engine throws.
	 */
	protected void setFormFlagsNow(boolean z1) {
		try {
			dirtyFlag = true;
			applyFormFlags(z1);
		} finally {
			dirtyFlag = false;
		}
	}

	private final void applyFormFlags(boolean z1) {
		if (engine != null) {
			engine.setFlagsTriple(z1, formDirty, true);
		}

		// Skipped while setFormFlagsNow holds dirtyFlag, and unless allowSave3 is set. The engine
		// receives the current formDirty, but the second saved flag is always true.
		if (prefs != null && !dirtyFlag && allowSave3 && !suppressPrefSave) {
			prefs.saveViewFlags(z1, true, this);
		}

		// Ends the override started in setFilterApplied.
		hasBookmark = false;
		refreshCaptions();
	}

	private void setViewFlagsNow(boolean z1, boolean z2) {
		try {
			dirtyFlag = true;
			applyViewFlags(z1, z2);
		} finally {
			dirtyFlag = false;
		}
	}

	private final void applyViewFlags(boolean z1, boolean z2) {
		if (engine != null) {
			engine.setFlagsTriple(z1, z2, true);
		}

		// Unlike applyFormFlags, this save does not depend on allowSave3.
		if (prefs != null && !dirtyFlag && !suppressPrefSave) {
			prefs.saveViewFlags(z1, z2, this);
		}

		refreshCaptions();
	}

	public final void setBorderWidthValue(int i1) {
		try {
			if (engine != null) {
				engine.setPageBorder2(i1);
			}
		} catch (Exception ex) {
		}

		// Runs even when the engine is missing or threw, so the marks follow whatever value the
		// engine now reports, or the AppUtil default.
		updateResolutionItems();
	}

	/**
	 * Falls back to AppUtil.defaultDepth both when there is no engine and when the engine throws.
	 */
	public final int getDepthValue() {
		try {
			if (engine != null) {
				return engine.getLineSpacing();
			}
		} catch (Exception ex) {
		}

		return AppUtil.defaultDepth;
	}

	public final void setTileSizeValue(int i1) {
		try {
			if (engine != null) {
				engine.setTileSize(i1);
			}
		} catch (Exception ex) {
		}

		updateResolutionItems();
	}

	public final void setShowCaretValue(boolean z1) {
		try {
			if (engine != null) {
				engine.setShowCaret(z1);
			}
		} catch (Exception ex) {
		}

		updateResolutionItems();
	}

	public final boolean getAutoLimitValue() {
		try {
			if (engine != null) {
				return engine.isSmoothScroll();
			}
		} catch (Exception ex) {
		}

		return AppUtil.defaultAutoLimit;
	}

	public final void setPageSpacingValue(int i1) {
		try {
			if (engine != null) {
				engine.setPageSpacing(i1);
			}
		} catch (Exception ex) {
		}

		updateResolutionItems();
	}

	public final int getMarginTopValue() {
		try {
			if (engine != null) {
				return engine.getMarginTop();
			}
		} catch (Exception ex) {
		}

		return AppUtil.defaultMarginTop;
	}

	/**
	 * The two gates are independent. When a gate is off its items are disabled and their check
	 * marks are left as they were.
	 */
	private final void updateResolutionItems() {
		boolean z1 = FeatureFlags.isEnabled(7) && Environment.prefsAllowed() && Environment.resolutionPrefsAllowed();

		setButtonState("pixeldepthpref", z1, buttonsGroupD);
		setButtonState("resolutionpref", z1, buttonsGroupD);

		if (z1) {
			applyDepthFilters(buttonsGroupD);
			applyDepthFilters(annotItems);
			applyResolutionFilters(buttonsGroupD);
		}

		boolean z2 = FeatureFlags.isEnabled(7) && Environment.prefsAllowed() && Environment.oiResolutionPrefsAllowed();

		setButtonState("oiresolutionpref", z2, buttonsGroupD);

		if (z2) {
			applyOiResolutionFilters(buttonsGroupD);
		}
	}

	private final void applyDepthFilters(ButtonConfig[] buttons) {
		if (buttons != null) {
			try {
				setItemChecked("depth1", false, buttons);
				setItemChecked("depth8", false, buttons);
				setItemChecked("depth24", false, buttons);

				String name = "";

				// Only depths 1, 8 and 24 have a menu item.
				switch (getDepthValue()) {
					case 1:
						name = "depth1";
						break;
					case 8:
						name = "depth8";
						break;
					case 24:
						name = "depth24";
						break;
				}

				setItemChecked(name, true, buttons);
			} catch (Exception ex) {
			}
		}
	}

	private final void applyResolutionFilters(ButtonConfig[] buttons) {
		applyResolutionSet(buttons, "", getResolutionValue(), getAutoLimitValue());
		applyPopupResolution();
	}

	private final void applyOiResolutionFilters(ButtonConfig[] buttons) {
		if (prefs != null) {
			applyResolutionSet(buttons, "oi", prefs.readOiResolution(this), prefs.readOiAutoLimit(this));
			applyPopupResolution();
		}
	}

	private final void applyPopupResolution() {
		try {
			if (engine != null) {
				Filter filter = engine.getPageRenderInfo();
				// Popup items are refreshed only when the current page's filter supports a change
				// of resolution.
				if (filter != null && filter.supportsResolutionChange()) {
					applyResolutionSet(editItems, "pop", filter.getResolution(), filter.getAutoLimitResolution());
				}
			}
		} catch (Exception ex) {
			// The stack trace is printed only in debug mode; otherwise the failure stays silent.
			if (AppUtil.isDebug()) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Item names are the prefix followed by the base name: prefix "oi" with resolution 300 checks
	 * "oires300", and prefix "pop" gives "popres300". The auto-limit item is set on its own,
	 * independent of the resolution.
	 */
	private final void applyResolutionSet(ButtonConfig[] buttons, String prefix, int resolution, boolean autoLimitOn) {
		if (buttons != null) {
			try {
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res50"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res100"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res200"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res300"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res400"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res500"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res600"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res700"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res800"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res900"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res1000"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res1100"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("res1200"), false, buttons);
				setItemChecked(String.valueOf(String.valueOf(prefix)).concat("resAutoLimit"), autoLimitOn, buttons);

				String itemName = "";

				// Only the thirteen listed resolutions map to an item; a value such as 250 leaves
				// itemName empty.
				switch (resolution) {
					case 50:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res50");
						break;
					case 100:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res100");
						break;
					case 200:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res200");
						break;
					case 300:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res300");
						break;
					case 400:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res400");
						break;
					case 500:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res500");
						break;
					case 600:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res600");
						break;
					case 700:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res700");
						break;
					case 800:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res800");
						break;
					case 900:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res900");
						break;
					case 1000:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res1000");
						break;
					case 1100:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res1100");
						break;
					case 1200:
						itemName = String.valueOf(String.valueOf(prefix)).concat("res1200");
						break;
				}

				setItemChecked(itemName, true, buttons);
			} catch (Exception ex) {
			}
		}
	}

	public final int getResolutionValue() {
		try {
			if (engine != null) {
				return engine.getBorderWidth();
			}
		} catch (Exception ex) {
		}

		return AppUtil.defaultResolution;
	}

	public final boolean isFlippedOrFiltered() {
		// While hasBookmark is set, the requested value wins over the engine's own state.
		if (hasBookmark) {
			return filterApplied;
		} else if (engine != null) {
			return engine.isPageFlipped();
		}

		return false;
	}

	public final void setItemIndex(int i1) {
		if (isBusy6()) {
			dispatchCommand(new Command(17, i1));
		} else {
			applyItemIndex(i1);
		}
	}

	private final void applyItemIndex(int i1) {
		if (engine != null) {
			engine.setItem(i1,this,true);
		}
	}

	public final int getPageIndexValue() {
		if (engine != null) {
			return engine.indexOf2(this);
		}

		return 0;
	}

	public final void setRegion(Rectangle rectangle) {
		if (engine != null && rectangle != null) {
			engine.setRegionData(rectangle,this);
		}
	}

	/**
	 * Without an engine, an empty rectangle at the origin is returned rather than null.
	 */
	public final Rectangle getRegionBounds() {
		Rectangle result = null;

		if (engine != null) {
			result = engine.getRegionBounds(this);
		} else {
			result = new Rectangle(0,0,0,0);
		}

		return result;
	}

	public final void setEnvironmentFlag(boolean z1) {
		Environment.setDisabled(!z1);
	}

	public static final void setAppFlag(boolean z1) {
		AppUtil.setAppFlag(z1);
	}

	public final void setSnapToGridValue(boolean z1) {
		try {
			if (engine != null) {
				engine.setSnapToGrid(z1);
			}
		} catch (Exception ex) {
		}

	}

	public final void setAntialiasingValue(boolean z1) {
		try {
			if (engine != null) {
				engine.setAntialiasing(z1);
			}
		} catch (Exception ex) {
		}

	}

	public final void setFormatValue(String s1) {
		if (engine != null) {
			engine.setFormat(s1);
		}
	}

	public final String getPrefixValue() {
		if (engine != null) {
			return engine.getPrefix();
		}

		return "";
	}

	public final void setAlphaEnabledValue(boolean z1) {
		try {
			if (engine != null) {
				engine.setAlphaEnabled(z1);
			}
		} catch (Exception ex) {
		}

	}

	public final void setAdjustPageFlag(boolean enabled) {
		try {
			allowShortcuts = enabled;
			updateMenuStates();
		} catch (Exception ex) {
		}
		
	}

	/**
	 * Needs engine to be set. The dialog is named before the scale is applied.
	 */
	public final void setScaleFit(double d1) {
		AppUtil.assignName(dialog, dialogName);
		engine.setScaleAndFit(d1);
	}

	public final void setScaleAction(double d1) {
		if (isBusy6()) {
			dispatchCommand(new Command(65, d1));
		} else {
			applyScaleAction(d1);
		}
	}

	/**
	 * Interpolation is set before scaling so that the fit uses it.
	 */
	public final void applyScaleAction(double d1) {
		engine.setInterpolation(3,true);
		engine.setScaleAndFit(d1);
	}

	public final double getZoomValue() {
		// Cached state values are used unless the mode is 5 or 6. In those modes, and when nothing
		// is cached, the engine is asked and must exist.
		if (currentState != null) {
			if (currentState.mode != 5 && currentState.mode != 6) {
				return currentState.zoom;
			}
		} else {
			return engine.getPrecisionZoom();
		}

		return engine.getPrecisionZoom();
	}

	public final int getPageWidth() {
		return engine.getPageWidth();
	}

	private final double getHeightZoom() {
		if (currentState != null) {
			if (currentState.mode != 5 && currentState.mode != 6) {
				return currentState.heightZoom;
			}
		} else {
			return engine.getPageHeight2();
		}

		return engine.getPageHeight2();
	}

	public final int getPageDpi() {
		return engine.getPageDpi();
	}

	private final double getRatioZoom()  {
		if (currentState != null) {
			if (currentState.mode != 5 && currentState.mode != 6) {
				return currentState.ratioZoom;
			}
		} else {
			return engine.getPageRatio();
		}

		return engine.getPageRatio();
	}

	public final void setRegionRender(int i1, int i2, int i3, int i4, boolean z1, int i5) {
		// Printing is switched off before the mode check, so it happens even when modes 5 and 6
		// skip the render.
		engine.setPrinting(false);

		if (getCurrentMode() != 5 && getCurrentMode() != 6) {
			if (isBusy6()) {
				// The four ints become x, y, width and height of the region.
				dispatchCommand(new Command(57, new Rectangle(i1, i2, i3, i4), z1, i5));
			} else {
				applyRegionRender(i1, i2, i3, i4, z1, i5);
			}
		}
	}

	public final void fitPageLayout() {
		if (isBusy6()) {
			dispatchCommand(new Command(18));
		} else {
			applyPageLayout(false, false);
		}
	}

	/**
	 * Shrinks the view by the environment insets: 400 by 300 with insets 20 and 30 becomes 380 by
	 * 270. Nothing changes unless both sides stay above 10, and errors are ignored.
	 */
	private final void shrinkToFitSize() {
		try {
			Dimension dimension = getViewSize();
			dimension.width -= Environment.insetWidth;
			dimension.height -= Environment.insetHeight;
			if (dimension.width > 10 && dimension.height > 10) {
				setViewSize(dimension);
				engine.applyLayout(engine.getLayoutMode(),true,true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Adds the insets with no bound on the result.
	 */
	private final void growToFitSize() {
		try {
			Dimension dimension = getViewSize();
			setViewSize(new Dimension(dimension.width + Environment.insetWidth, dimension.height + Environment.insetHeight));
			engine.applyLayout(engine.getLayoutMode(), true, true);
		} catch (Exception ex) {
		}

	}

	private final void applyPageLayout(boolean z1, boolean z2) {
		// Counted only while cursorHidden is set and autoSave3 is not.
		if (cursorHidden && !autoSave3) {
			AppUtil.fitPageCount++;
		}

		// All three fit items are reported unchecked first; applyFitMode then marks the one
		// matching getViewZoomFlag.
		handlePageCommand("ftow",2);
		handlePageCommand("ftoh", 2);
		handlePageCommand("best", 2);
		// A nonzero i1 means the view is resized instead of fitted. By default this happens only
		// in mode 5; with z2 it happens in every mode except 0 and 6.
		int mode = getCurrentMode();
		int i1 = mode == 5 ? 1 : 0;
		if (z2) {
			i1 = mode != 0 && mode != 6 ? 1 : 0;
		}

		// Without the adjust capability the fit path is always taken.
		if (!hasAdjustCapability()) {
			i1 = 0;
		}

		if (i1 != 0) {
			growToFitSize();
		} else if (FeatureFlags.isEnabled(19)) {
			if (engine.isPageFlipped() && magnifyEnabled) {
				if (engine != null) {
					if (!z1) {
						engine.setFitHeight(true);
					} else if (mode != 5 && mode != 6) {
						engine.setFitWidth(true);
					}
				}
			} else if (mode != 5 && mode != 6) {
				engine.setFitWidth(true);
			}
		} else if (!z1) {
			if (mode != 5 && mode != 6) {
				engine.setFitWidth(true);
			}
		} else if (engine.isPageFlipped() && magnifyEnabled) {
			if (engine != null) {
				engine.setFitHeight(true);
			}
		} else if (mode != 5 && mode != 6) {
			engine.setFitWidth(true);
		}

		applyFitMode(getViewZoomFlag());
	}

	private final void applyRegionRender(int i1, int i2, int i3, int i4, boolean z1, int i5) {
		// Pending worker tasks are awaited before the region is painted.
		waitForWorkers();
		if (cursorHidden && !autoSave3) {
			AppUtil.regionZoomCount++;
		}

		handlePageCommand("ftow", 2);
		handlePageCommand("ftoh", 2);
		handlePageCommand("best", 2);
		engine.paintRegion(new Rectangle(i1, i2, i3, i4), z1, i5);
	}

	public final void fillWindowLayout() {
		if (cursorHidden && !autoSave3) {
			AppUtil.fillWindowCount++;
		}

		handlePageCommand("ftow", 2);
		handlePageCommand("ftoh", 2);
		handlePageCommand("best", 2);
		if(engine != null) {
			engine.setFitPage(true);
		}

		applyFitMode(getViewZoomFlag());
	}

	public final void fitWidthLayout() {
		if (isBusy6()) {
			dispatchCommand(new Command(19));
		} else {
			applyWidthLayout(false, false);
		}
	}

	/**
	 * Makes the same decision as applyPageLayout, but the resize path shrinks the view and the fit
	 * calls are setShowNumbers and setZoomOut.
	 */
	private final void applyWidthLayout(boolean z1, boolean z2) {
		if (cursorHidden && !autoSave3) {
			AppUtil.fitWidthCount++;
		}

		handlePageCommand("ftow", 2);
		handlePageCommand("ftoh",2);
		handlePageCommand("best", 2);
		int mode = getCurrentMode();
		int i1 = mode == 5 ? 1 : 0;
		if (z2) {
			i1 = mode != 0 && mode != 6 ? 1 : 0;
		}

		if (!hasAdjustCapability()) {
			i1 = 0;
		}

		if (i1 != 0) {
			shrinkToFitSize();
		} else if (FeatureFlags.isEnabled(19)) {
			// With flag 19, only a call with z1 false on a flipped page with magnifyEnabled shows
			// numbers. Without the flag, that happens only when z1 is true.
			if (!z1) {
				if (engine.isPageFlipped() && magnifyEnabled) {
					if (engine != null) {
						engine.setShowNumbers(true);
					}
				} else if (mode != 5 && mode != 6) {
					engine.setZoomOut(true);
				}
			} else if (mode != 5 && mode != 6) {
				engine.setZoomOut(true);
			}
		} else if (!z1) {
			if (mode != 5 && mode != 6) {
				engine.setZoomOut(true);
			}
		} else if (engine.isPageFlipped() && magnifyEnabled) {
			if (engine != null) {
				engine.setShowNumbers(true);
			}
		} else if (mode != 5 && mode != 6) {
			engine.setZoomOut(true);
		}

		applyFitMode(getViewZoomFlag());
	}

}
