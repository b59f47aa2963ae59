package ji.document;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationSet;
import app.applet.jiApplet;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.font.FontSettings;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.image.ImageOptions;
import app.image.IntHolder;
import ji.io.Log;
import ji.io.PrefReader;
import ji.net.ConnectionHandler;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.CommandListener;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.ClosingListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;
import ji.v1event.ImageStateListener;

public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener,
        ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener,
        PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {

	public static boolean sharedFlag = false;
	private boolean ready = true;
	private DocumentModel host = null;
	private MenuFactory toolbar2 = null;
	protected DocumentPanel2 engine = null;
	private String fileName = null;
	private String baseUrl4 = null;
	private String caption = null;
	private boolean loaded = false;
	private boolean busy5 = false;
	private boolean burning2 = false;
	private ColorSelectionListener annotationRenderer = null;
	private NamedThread scroller = null;
	private boolean alwaysSaveAnnotations = false;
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
	private boolean closing2 = false;
	private boolean flagAs = false;
	private boolean closing3 = false;
	private boolean autoSave = true;
	private boolean dirtyLayout = false;
	private boolean flagAx = true;
	private boolean allowPrint = true;
	private boolean allowSave = true;
	private boolean canRedo = true;
	private boolean setShowMargins = true;
	private boolean flagA5 = true;
	private boolean flagA6 = true;
	private boolean antialias = true;
	private boolean antialias2 = true;
	private boolean allowShortcuts = true;
	private boolean showToolbar2 = true;
	private boolean drawGrid = true;
	private boolean cacheEnabled = false;
	private boolean autoHide = true;
	private boolean saveEnabled = true;
	private boolean flagBi = true;
	private boolean forcedRedraw = false;
	/**
	 * menuStates, pageFlags and toolFlags each hold 11 entries, copied one by one to a child
	 * window.
	 */
	private boolean[] menuStates = new boolean[11];
	private boolean[] pageFlags = new boolean[11];
	private boolean flagBo = false;
	private boolean[] toolFlags = new boolean[11];
	private boolean allowResize = true;
	private boolean allowCopy = true;
	private boolean allowPaste = true;
	private boolean dirty = false;
	private boolean displayName = false;
	private boolean flagBw = false;
	private boolean antialias4 = true;
	private boolean compactView = false;
	private int errorCode = 0;
	private Thread workerThread = null;
	private CacheBuffer textBuffer = new CacheBuffer();
	private boolean allowZoom2 = true;
	private boolean allowPan = true;
	protected FontSettings colorMode = null;
	protected int colorDepth = 0;
	private int zoomPercent = 100;
	/**
	 * This reads zoomPercent, so it must stay declared after it to start at 100.
	 */
	private int cachedMode = zoomPercent;
	private boolean cropping = false;
	private Object pendingResult = null;
	private boolean awaitingReply = false;
	private Object syncLock = new Object();
	private PrefReader windowPrefs = null;
	private boolean busyB = false;
	private boolean aboutShown = true;
	private boolean bookmarkOpen = false;
	private boolean closing4 = false;
	private ConnectionHandler connection = null;
	private int pageIndex = 0;
	private boolean dialogOpen2 = false;
	private DocumentModel altState = null;
	private int cacheSize = 500;
	private boolean flagC3 = false;
	private int delayMs = 300;
	private DocumentPanel parentDocument = null;
	private boolean dirtyFlag = false;
	private boolean active = true;
	private boolean childMode = false;
	private boolean autoFit = true;
	private boolean appletMode = false;
	private boolean documentKey = false;
	private DocPopupMenu headerStyle = null;
	private DocPopupMenu footerStyle = null;
	private DocPopupMenu bodyStyle = null;
	private DocPopupMenu buttonGroupE = null;
	private DocPopupMenu buttonGroupF = null;
	private int selectedCount = 0;
	private boolean drawingLine = false;
	private int displayMode = 0;
	private boolean hidden = false;
	private boolean exitAllowed = true;
	private String fileNameOverride = null;
	private boolean compact = false;
	private boolean displayMode2 = true;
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
	private int selectedIndex = -1;
	private boolean flagE1 = false;
	private boolean flagE2 = false;
	private boolean annotationsDirty = false;
	private boolean annotationsShown = false;
	private boolean fitWidth = false;
	private boolean centered = false;
	private String colorProfile = null;
	private NamedThread highlightLoader = null;
	private NamedThread leftBar = null;
	private NamedThread cropAction = null;
	private NamedThread printThread = null;
	private NamedThread bottomPanel = null;
	private CacheBuffer dataBuffer = null;
	private boolean inFrame = false;
	private boolean filterApplied = false;
	private boolean filterPreview = false;
	private boolean hasSignature = false;
	/**
	 * instanceCount and the other static fields are shared by every panel, child windows included.
	 */
	private static int instanceCount = 0;
	private static String cacheKey;
	private String cachePath;
	private static int activeIndex = -1;
	private ButtonConfig activeEntry = null;
	private boolean annotationsVisible = false;
	private String fileLabel = null;
	private boolean autoSaveEnabled = false;
	private NamedThread bookmarkTarget = null;
	private int loadMode = 0;
	private boolean caseSensitive2 = false;
	private boolean focused = false;
	private boolean frozen = false;
	private Object[] extraData = null;
	private int pageCountTotal = 0;
	private int redoCount = 0;
	private boolean closedByUser = false;
	private int zoomLevel = 0;
	private int currentPage2 = 0;
	private int caretPage = 0;
	private boolean pageFit = true;
	private int zoomStep = 1;
	private boolean compressed2 = false;
	private int eventModifiers = 0;
	private boolean clearOnClose = false;
	private String docTitle = null;
	private int zoomLevel2 = 1;
	private boolean autoSave3 = true;
	private boolean cursorHidden = false;
	private ImageOptions embeddedPanel = null;
	private static int liveCount = 0;
	private boolean currentPage4 = false;
	private boolean actionsEnabled = false;
	private ItemMap hiddenItemNames = new ItemMap("jiDocument1");
	protected ItemMap adCanvas1 = new ItemMap("jiDocumentAD1");
	protected ItemMap adCanvas2 = new ItemMap("jiDocumentAD2");
	private AppUtil pageSettings = null;
	private int hitCount = 0;
	private IntHolder[] frameList = null;
	private boolean chained = false;
	private boolean flipped = false;
	private boolean autoMagnify = true;
	private boolean closeRequested = false;
	private NamedThread auxiliaryThread = null;





	public final void setNewWindow(boolean newWin, int zoom) {
	
	// hasSignature guards against re-entry. It is set inside the lock and cleared in the finally
	// block, so every return inside the try, including the message and already-open exits, still
	// clears it.
	if (hasSignature) return;
	
	int progressStep = 0;
	int progressNumSteps = 11;
	
	if (FeatureFlags.isEnabled(36)) Log.debug(ownerContext, displayName + ": Document: Set NW synchronizing");
	// All window switches are serialized on contrastLock. A second caller waits here and then sees
	// the state the first one left behind.
	synchronized(contrastLock) {
	if (FeatureFlags.isEnabled(36)) Log.debug(ownerContext, displayName + ": Document: Set NW synchronized");
	
	try {
	
	hasSignature = true;
	
	// wait until the child panel is idle
	try { if (altState!=null) while(!parentDocument.isIdle()) AppUtil.pause(10, 13, ownerContext); } catch (Exception ex) {}
	
	// A switch is refused only when cursorHidden is set and the requested mode differs from the
	// current one. In silent or suppressed mode the switch goes ahead and is counted instead.
	if (cursorHidden && newWin != childMode) {
	
	if (!AppUtil.isSilent() && !SessionState.isSuppressed()) {
		// switching is not possible now: tell the user
		String msg = "";
		if (AppUtil.isCompactMode(ownerContext))
			msg = getLocalString(241) + "\n" + AppUtil.getModeDescription(ownerContext);
		else
			msg = getLocalString(240) + "\n";
		
		AppUtil.showMessage(getLocalString(221), msg, this, 30, null, this, ownerContext);
		
		return;
	}
	else if (newWin) {map.reset(); AppUtil.newWindowCount++;} else AppUtil.sameWindowCount++;
	}
	
	// A window is opened only for an open document with autoSave3 off. Every other call, including
	// newWin with no document open, falls into the teardown branch below.
	if (newWin && isDocumentOpen() && !autoSave3) {
	
	// If a window already exists, this returns without changes. The finally block still resets the
	// busy state.
	if (altState != null) return;
	
	// create a toplevel window
	commitAnnotations();
	
	altState = new DocumentModel();
	altState.getContent().setLayout(new BorderLayout());
	
	// get WH
	
	Dimension screenSize = getToolkit().getScreenSize();
	// cacheSize and delayMs are reused here as the default window width and height. For example,
	// on a 1280x1024 screen the window is 1250x944, which is 30 and 80 pixels smaller.
	this.cacheSize = screenSize.width - 30;
	this.delayMs = screenSize.height - 30 - 50;
	
	// get XYWH
	
	Rectangle windowPos = windowPrefs.loadBounds(this);
	if (AppUtil.isCompactMode(ownerContext) && windowPos!=null && windowPos.width>400 && windowPos.height>400) { windowPos.width /= 2; windowPos.height /= 2; }
	// Compact mode always uses half the screen, for example 640x512 on a 1280x1024 screen, and
	// drops any saved bounds.
	if (AppUtil.isCompactMode(ownerContext)) { 
		this.cacheSize = screenSize.width/2;
		this.delayMs = screenSize.height/2;
		windowPos = null;
	}
	// With no usable saved bounds, the window opens at 15,15 with the default size. These bounds
	// are persisted unless flagBw is set.
	if (windowPos==null) {
		windowPos = new Rectangle(15, 15, this.cacheSize, this.delayMs);
		if (!flagBw) windowPrefs.saveBounds(windowPos, this);
	}
	
	altState.setResizable(true);
	altState.addWindowListener(new SubWindowAdapter());
	
	// autoMagnify stays off only while the child panel is built. The finally block restores it
	// even if the constructor throws.
	autoMagnify = false;
	
	// create a panel, using the same parameters as for this document
	
	try {
	parentDocument = new DocumentPanel(appletMode, applet, applet2, null, this, null, null, this.flagE1);
	parentDocument.toolbar2.copyFrom(toolbar2);
	parentDocument.setActivated(false);
	parentDocument.setStartupMode(false);
	parentDocument.setFileName(annotationFilter);
	
	}
	finally {
	autoMagnify = true;
	}
	
	// progressStep is post-incremented, so the first report is 0 and later ones follow 100*n/11
	// with integer division. For example, step 3 gives 27. Math.min caps the value at 100.
	sendStatus(Math.min((100*progressStep++)/progressNumSteps, 100));
	
	// synchronize child panel
	
	try {
	parentDocument.setParentPanel(this);
	altState.setPanel(parentDocument);
	
	if (bookmarkNames.count()>0 || annotationNames.count()>0) {
		parentDocument.setNameLists(bookmarkNames, annotationNames);
		parentDocument.refresh();
	}
	
	if (depthOptions != null) parentDocument.setDepthOptions(depthOptions);
	
	// Each array has exactly 11 entries, indexes 0 to 10, matching the 11 arguments.
	parentDocument.setToolbarFlags(menuStates[0], menuStates[1], menuStates[2], menuStates[3], menuStates[4], 
				menuStates[5], menuStates[6], menuStates[7], menuStates[8], menuStates[9], menuStates[10]);
	parentDocument.setToolbarDefaults(toolFlags[0], toolFlags[1], toolFlags[2], toolFlags[3], toolFlags[4],
				toolFlags[5], toolFlags[6], toolFlags[7], toolFlags[8], toolFlags[9], toolFlags[10]);
	
	parentDocument.setAnnotationsVisible2(false);
	}
	catch (Exception ex) { }
	altState.getContent().add(parentDocument, "Center");
	parentDocument.setViewMode(hitCount);
	parentDocument.setSelectionSize(ensureSelectionSize);
	parentDocument.setClipEnabled(isClipEnabled());
	parentDocument.setClipVisible(clipVisible);
	parentDocument.setBorderMode(borderMode);
	parentDocument.setFrameMode(frameMode);
	parentDocument.setStatusText(getStatusText());
	parentDocument.setDisplayOptions(displayOptions);
	parentDocument.setToolbarVisible(isToolbarVisible());
	parentDocument.setStatusVisible(isStatusVisible());
	parentDocument.setMenuVisible(isMenuVisible());
	parentDocument.setPrintVisible(isPrintVisible());
	parentDocument.setDisplayMode(displayMode);
	parentDocument.setPrintEnabled(isPrintEnabled());
	parentDocument.setHelpEnabled(isHelpEnabled());
	parentDocument.setQuickStart(quickStartFileName);
	parentDocument.setSaveTarget(getSaveUrl(), getSaveAction());
	parentDocument.setExtraData(getExtraData(), busy5);
	parentDocument.setPrecisionZoom(refreshAnnotations());
	parentDocument.setScaleMode(getScaleMode(ownerContext));
	parentDocument.setStampMode(getStampMode());
	parentDocument.setExportEnabled(isExportEnabled());
	parentDocument.setRenderReady(isRenderReady());
	
	parentDocument.setPageRange(getFirstPage(), getLastPage());
	parentDocument.setCurrentPage2(getCurrentPage2());
	
	parentDocument.setPrecisionZoom(engine.getPrecisionZoom());
	
	parentDocument.setHeaderText(getHeaderText());
	parentDocument.setFooterText(getFooterText());
	parentDocument.setWatermarkText(getWatermarkText());
	parentDocument.setLookupName(lookupName);
	parentDocument.setLookupPath(lookupPath);
	parentDocument.setScaleMode(engine.getScaleMode());
	parentDocument.setDisplayName(engine.getDisplayName());
	
	if (selectedIndex >= 0) parentDocument.setSelectedIndex(selectedIndex); else parentDocument.setSelectedIndex(engine.getSelectedIndex());
	parentDocument.setPanEnabled(isPanEnabled());
	parentDocument.setZoomEnabled(isZoomEnabled());
	parentDocument.setRotateEnabled(isRotateEnabled());
	parentDocument.setCropEnabled(false);
	
	sendStatus(Math.min((100*progressStep++)/progressNumSteps, 100));
	
	parentDocument.setBorderMode(getBorderMode());
	parentDocument.setInvertEnabled(isInvertEnabled());
	parentDocument.setStampMode(getDefaultStampMode());
	parentDocument.setScaleMode(getDefaultScaleMode());
	parentDocument.setBrightness(getBrightness());
	parentDocument.setContrastEnabled(isContrastEnabled());
	parentDocument.setHighlightEnabled(isHighlightEnabled());
	parentDocument.setMagnifierEnabled(isMagnifierEnabled());
	parentDocument.setFilterLevel(getFilterLevel());
	parentDocument.setFilterMode(getFilterMode());
	parentDocument.setNavigationEnabled(isNavigationEnabled());
	parentDocument.setDisplayName(getDefaultDisplayName());
	parentDocument.setScrollEnabled(isScrollEnabled());
	parentDocument.setFitEnabled(isFitEnabled());
	parentDocument.setQuickStart(getQuickStart());
	parentDocument.setTrackingEnabled(FeatureFlags.isEnabled(59));
	parentDocument.setThumbnailsEnabled(isThumbnailsEnabled());
	parentDocument.setToolbarColor(getToolbarColor());
	parentDocument.setStatusColor(getStatusColor());
	parentDocument.setMenuColor(getMenuColor());
	parentDocument.setPanelColor(getPanelColor());
	parentDocument.setAnnotationEditing(isAnnotationEditing());
	parentDocument.setAnnotationMoving(isAnnotationMoving());
	parentDocument.setAnnotationDeleting(isAnnotationDeleting());
	parentDocument.setAnnotationCopying(isAnnotationCopying());
	parentDocument.setAnnotationPasting(isAnnotationPasting());
	parentDocument.setKeyboardEnabled(isKeyboardEnabled());
	if (FeatureFlags.isEnabled(175)) parentDocument.setGestureMode(getGestureMode());
	
	parentDocument.setStampEditing(isStampEditing());
	parentDocument.setStampMoving(isStampMoving());
	parentDocument.setStampDeleting(isStampDeleting());
	parentDocument.setStampSeparators(false);
	parentDocument.setStampCopying(isStampCopying());
	parentDocument.setStampBurning(isStampBurning());
	parentDocument.setStampSaving(isStampSaving());
	parentDocument.setStampPrinting(isStampPrinting());
	parentDocument.setStampPrinting(isStampPrinting());
	parentDocument.setShortcutsAllowed(allowShortcuts);
	parentDocument.setStampRotating(isStampRotating());
	parentDocument.setStampResizing(isStampResizing());
	parentDocument.setDirty(dirty);
	parentDocument.setBurnOnSave(isBurnOnSave()); 
	
	parentDocument.setBurnOnPrint(isBurnOnPrint());
	parentDocument.setCurrentPage2(getInitialPage());
	
	parentDocument.setSignatureEnabled(isSignatureEnabled());
	parentDocument.setSignatureRequired(isSignatureRequired());
	
	parentDocument.setReadOnly(isReadOnly());
	parentDocument.setSnapEnabled(isSnapEnabled());
	parentDocument.setGridEnabled(isGridEnabled());
	parentDocument.setLayoutPreset(layoutPreset);
	parentDocument.setDisplayName(fileNameOverride);
	
	if (!antialias4) parentDocument.setAntialias(antialias4);
	if (flagBo) parentDocument.setToolbarOverrides(pageFlags[0], pageFlags[1], pageFlags[2], pageFlags[3], pageFlags[4],
				pageFlags[5], pageFlags[6], pageFlags[7], pageFlags[8], pageFlags[9], pageFlags[10]);
	parentDocument.setAutoSaveEnabled(autoSaveEnabled);
	if (flagAs) parentDocument.setClosing(closing2);
	parentDocument.setFrameLimit(getFrameLimit());
	parentDocument.setHiddenItems(hiddenItemNames.getItems());
	parentDocument.setMenuItems(getMenuItems().getItems());
	parentDocument.setPopupItems(getPopupItems().getItems());
	parentDocument.addChildListener(new ChildPanelListener());
	sendStatus(Math.min((100*progressStep++)/progressNumSteps, 100));
	Environment.register(altState);
	
	// copy effective state to new window
	if (hasLockState()) {
		if (!isLocked()) parentDocument.setLocked(isLocked(), true);
		else parentDocument.applyLock(isLocked());
	}
	parentDocument.setWheelZoom(isWheelZoom());
	parentDocument.setZoom(getZoom(), false);
	parentDocument.setZoom(getFitZoom(), false);
	
	// The window is placed both before and after the second setVisible. The bounds read after the
	// second placement are compared at the end to measure any height change.
	placeWindow(altState, windowPos.x, windowPos.y, windowPos.width, windowPos.height);
	altState.setVisible(true);
	parentDocument.setActionHandler((ActionHandler) null);
	
	placeWindow(altState, windowPos.x, windowPos.y, windowPos.width, windowPos.height);
	Rectangle bounds = altState.getBounds();
	altState.setVisible(true);
	
	if (Environment.needsRefresh()) Environment.refresh(altState);
	updateControls();
	
	sendStatus(Math.min((100*progressStep++)/progressNumSteps, 100));
	
	if (FeatureFlags.isEnabled(175)) parentDocument.setRange(rangeStart, rangeEnd);
	
	// Content, colors, annotations and the page are copied only when the engine has a source.
	// Otherwise the window opens with settings only.
	if (engine.getSource() != null) {
		if (overrideRegion != null) parentDocument.setRegion(overrideRegion, regionMode, regionScale, regionFlags); 
		else parentDocument.setRegion(defaultRegion, regionMode, regionScale, regionFlags); 
		
		parentDocument.setMargins(getMarginLeft(), getMarginTop(), getMarginRight(), getMarginBottom());
		parentDocument.setOffset(getOffsetX(), getOffsetY());
		
		if (primaryColor != null) parentDocument.setPrimaryColor(primaryColor); else parentDocument.setPrimaryColorIndex(getPrimaryColorIndex());
		if (secondaryColor != null) parentDocument.setSecondaryColor(secondaryColor); else parentDocument.setSecondaryColorIndex(getSecondaryColorIndex());
		parentDocument.setColorTolerance(getColorTolerance());
		parentDocument.setFrames(frameList);
		
		int currentPage = getCurrentPage2();
		int viewMode = ej();
		// The page stamp mode is applied unless the current page is 2 or the view mode is 5 or 6.
		if (currentPage != 2 && viewMode != 5 && viewMode != 6) parentDocument.setStampMode(getPageStampMode());
		
		if (fillColor != null) parentDocument.setFillColor(fillColor);
		else if (fillColorSpec != null) parentDocument.setFillColorSpec(fillColorSpec);
		else parentDocument.setFillColor((Color) null);
		
		if (backgroundImage != null) parentDocument.setBackgroundImage(backgroundImage, backgroundMode);
		else  if (backgroundSource != null) parentDocument.setBackgroundSource(backgroundSource, backgroundMode);
		else parentDocument.setBackgroundImage((Object) null, backgroundMode);
		
		parentDocument.setAutoRotate(isAutoRotate());
		
		// Custom data is passed on only when feature 50 is enabled or AppUtil.isTrusted accepts
		// this panel.
		if (customData != null && (FeatureFlags.isEnabled(50) || AppUtil.isTrusted(this))) parentDocument.setCustomData(customData);
		
		parentDocument.setSecondaryItems(adCanvas2);
		parentDocument.setPrimaryItems(adCanvas1);
		
		AnnotationSet as2 = getAnnotations();
		if (as2 != null) {
			if (pendingAnnotations != null) parentDocument.setAnnotations(as2, pendingAnnotations.getArea(), false);
			else parentDocument.setAnnotations(as2, false);
		}
		
		parentDocument.setLayers(getLayers());
		
		sendStatus(Math.min((100*progressStep++)/progressNumSteps, 100));
		
		// Despite its name, the zoom argument is used here as a one-based page number, and -1
		// means the engine's current page. For example, with zoom -1 and the engine on page 4, the
		// child loads page 4. This local hides the zoomLevel field.
		int zoomLevel = zoom;
		if (zoomLevel == -1) zoomLevel = engine.getPageNumber();
		
		parentDocument.setPageInfo(getPageInfo(), engine.getPageNumber());
		
		parentDocument.prepareLoad();
		
		Object staticData = engine.getSource();
		// For a URL list, the page URL is taken at zero-based index zoomLevel-1. If building it
		// throws, the engine's whole source is loaded instead.
		try { if (engine.isUrlList()) staticData = new URL(engine.getPageUrl(zoomLevel-1));
		} catch (Exception ex) {}
		
		parentDocument.load(staticData, zoomLevel, engine.getDocType(), engine.getLoadOptions(), engine.getCacheMode());
		
		// The child shares this panel's sharedState object only when capability 39 is present.
		if (hasCapability(39)) parentDocument.sharedState = sharedState;
		
		parentDocument.setLinkHandler(linkHandler);
		
		if (engine.isAnnotated()) {
			parentDocument.setAnnotated(engine.isAnnotated());
			parentDocument.setAnnotatedIndex(engine.getSelectedIndex());
		}
		
		parentDocument.setSourceSet(engine.getSourceSet());
		parentDocument.setLinkSet(linkSet);
		
		parentDocument.applySettings();
		parentDocument.applyPrintSettings();
		
		parentDocument.applyMenuSettings();
		parentDocument.applyWeightSettings();
		
		setSyncPending(false);
	}
	sendStatus(Math.min((100*progressStep++)/progressNumSteps, 100));
	updateControls();
	
	handlePageCommand("newwin", 1);
	setItemChecked("newwin", true, mainItems);
	
	if (Environment.needsRefresh()) Environment.refresh(altState);
	// caretPage records how much the window height changed after the refresh, for example 20 if it
	// grew from 944 to 964.
	if (AppUtil.needsBoundsCorrection()) caretPage = altState.getBounds().height - bounds.height;
	if (Environment.needsRefresh()) Environment.refresh(parentDocument);
	
	sendStatus(Math.min((100*progressStep++)/progressNumSteps, 100));
	// The child is activated last, after loading, and childMode marks the window as open for the
	// teardown branch.
	parentDocument.setActivated(true);
	childMode = true;
	}
	else {
	if (childMode) {
	// tear down the sub window
	final int rdAll = 6;
	
			// Teardown order: hide the window, remove and dispose the panel, then dispose the
			// window. Errors from disposing the window are ignored so altState is still cleared.
			stopAnnotationLoader();
			altState.setVisible(false);
			altState.remove(parentDocument);
	
			parentDocument.detach();
			parentDocument.releaseResources();
	
			parentDocument.disposeDocument();
			parentDocument = null;
	
			try {
				altState.removeNotify();
				altState.dispose();
			}
			catch (Exception ex) { }
			altState = null;
			
			childMode = false;
			Environment.release(ownerContext);
	}
	 
		// The menu command and check state are reset even when no child window was open.
		handlePageCommand("newwin", 2);
		setItemChecked("newwin", false, mainItems);
	}
	
	sendStatus(0);
	
	} catch (Exception ex) { AppUtil.handleError(ex, "SubWindow", this, 30, this, ownerContext); }
	finally {
		removeLocalInstall();
		AppUtil.setIdle(true, ownerContext);
		hasSignature = false;
		sendStatus(0);
		scroller = null;
	}
	
	if (FeatureFlags.isEnabled(36)) Log.debug(ownerContext, displayName + ": Document: Set NW end synchronized");
	} // synchronized
	}

	private final void runFind() {
		
		// Find is enabled only when tracking, not offline and with an active selection. Otherwise
		// it is disabled.
		if (isTracking() && !AppUtil.isOffline() && isSelectionActive()) setItemEnabled("find", true, mainItems); else setItemEnabled("find", false, mainItems);
	}

	public final void openLink(Object dest) {
		if (engine==null) return;
	
	// While busy, the destination is queued as command 73 instead of being opened now.
	if (isBusy6()) dispatchCommand(new Command(73, dest)); else openTarget(dest);
	}
	private final void openTarget(Object dest) {
	
		if (engine==null) return;
		
	// Only a String is treated as a file name. Anything else is cast to URL, so null takes the URL
	// path and other types throw ClassCastException.
	if (dest instanceof String) loadSeparatorFile((String) dest); else loadSeparatorUrl((URL) dest);
	}



}
