package ji.document;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.io.FileNotFoundException;
import java.net.URL;

import ji.adjustment.Adjustable;
import ji.adjustment.AdjustmentHandler;
import app.annotate.AnnotationSet;
import app.annotate.AnnotationDialog;
import app.annotate.HyperLink;
import app.annotate.AnnotationException;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import app.graphic.DocumentListener;
import app.graphic.ColorSelectionListener;
import app.graphic.TooltipController;
import app.graphic.ExcludedSource;
import app.graphic.PageDecoder;
import app.graphic.ButtonConfig;
import app.image.Image2;
import ji.io.ByteSink;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.CheckItem;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.EventHandler;
import ji.v1event.PageEvent;
import ji.v1event.DocumentCommand;
import ji.v1event.EventFilter;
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
import ji.v1event.EventFlag;
import ji.v1event.EditEvent;

public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, DocumentViewListener, ModeListener {
	public static boolean verbose = false;
	private boolean ready = true;
	private DocumentModel host = null;
	protected DocumentPanel2 engine = null;
	private ExcludedSource eventListener = null;
	private boolean loaded = false;
	private ColorSelectionListener annotationRenderer = null;
	private boolean alwaysSaveAnnotations = false;
	private boolean openEnabled = true;
	private boolean closeEnabled = true;
	private boolean showToolbar = true;
	private boolean zoomEnabled = true;
	private boolean zoomEnabled2 = true;
	private boolean machineIdUpdated = true;
	private boolean controlKeyLocking = true;
	private boolean statusReporterEnabled = true;
	private boolean overlayEnabled = true;
	private long lastClickTime = 0;
	private long lastMoveTime = 0;
	private NamedThread overlay = null;
	private boolean busy = false;
	private boolean forceShowWindow = false;
	private boolean closing = false;
	private boolean fillEnabled = true;
	private boolean canRedo = true;
	private boolean dragTracking = true;
	private boolean allowShortcuts = true;
	private boolean showToolbar2 = true;
	private boolean[] pageFlags = new boolean[11];
	private boolean saving = false;
	private boolean displayName = false;
	private Object pendingResult = null;
	private boolean layoutEnabled = true;
	private PageDecoder currentMenu = null;
	private DocumentListener annotationCursor = null;
	private String currentName = null;
	private int pageIndex = 0;
	private String currentObjectId;
	private DocumentPanel parentDocument = null;
	private boolean active = true;
	private boolean childMode = false;
	private boolean exporting = false;
	private TooltipController tooltipHandler;
	private boolean documentKey = false;
	private DocPopupMenu viewControls = null;
	private DocPopupMenu zoomControls = null;
	private DocPopupMenu rotateControls = null;
	private DocPopupMenu buttonGroupE = null;
	private DocPopupMenu buttonGroupF = null;
	private DocPopupMenu searchMenu = null;
	private boolean autoRefresh = false;
	/** If true, navigation buttons have been enabled */
	private boolean dirtyFlag3 = false;
	private int displayMode = 0;
	private CheckItem[] colorSepItems = null;
	private boolean cacheValid = false;
	private Applet applet = null;
	private boolean busy3 = false;
	private boolean displayReady = false;
	private boolean keepSize = false;
	private boolean annotationsDirty = false;
	private boolean annotationsShown = false;
	private boolean fitWidth = false;
	private boolean centered = false;
	private String colorProfile = null;
	private ItemMap annotationLayer = null;
	private boolean embedded = false;
	private boolean closing6 = false;
	private int zoomLevel = 0;
	private int[] highlightPages = null;
	private int retryCount = 0;
	private int currentPage2 = 0;
	private int caretPage = 0;
	private boolean pageFit = true;
	private int zoomStep = 1;
	private boolean compressed2 = false;
	private boolean annotationsDirty2 = false;
	private int eventModifiers = 0;
	private boolean clearOnClose = false;
	private String docTitle = null;
	private int zoomLevel2 = 1;
	private int fontSize = 12;
	private int fontStyle = 0;
	private boolean autoScroll = true;
	private int currentPage3 = 0;
	private boolean annotationSelected = false;
	private boolean visibleFlag = true;
	private boolean drawing = false;
	private boolean dragging = false;
	private boolean closed = false;
	private boolean autoSave3 = true;
	private boolean autoLoad2 = true;
	private boolean cancelled = false;
	private boolean lookupEnabled = false;
	private boolean actionsEnabled = false;
	private boolean destroyed = false;
	private boolean aborted = false;
	private boolean autoMagnify = true;
	private boolean interactive = false;
	private static boolean initialized = false;
	private NamedThread clearBusyThread = null;
	private NamedThread annotThread = null;
	private AnnotationDialog annotateLoader = null;
	private boolean autoSaveOnClose = true;
	/** Pages that have been fully rendered */
	private boolean[] renderedPages = null;
	private boolean formValidate = true;
	private AnnotationSet annotDoc = null;
	private AnnotationSet userAnnotations = null;
	private ItemMap annotationItems = null;
	private String baseUrl3 = null;
	private Object annotationSource = null;
	private boolean resizing = false;
	private boolean annotShowAll = AppUtil.defaultShowAll;
	private LayoutPanel annotationListener = null;
	private boolean firstLoad = false;
	private String debugTag = null;
	private int currentPage5 = -1;
	private int lastPage3 = -1;
	private boolean annotReady = false;
	private boolean loaderFlag = false;
	private boolean focusOnLoad = false;
	private boolean hasPosition = true;
	private boolean attachmentsAllowed = false;
	private boolean debugLog = false;
	private String annotationFilter = null;
	EventHandler eventQueue = null;
	EventHandler eventHandler = null;
	final Object lock2 = new Object();
	private boolean refreshPending = false;
	private String description = null;
	private Thread worker = null;
	private DocumentCommand eventDispatcher = null;
	private boolean stopped = false;
	AdjustmentHandler annotSet = null;
	AdjustmentHandler adjustments = null;
	private ItemMap hiddenButtons = new ItemMap("jiDocumentHiddenAnnotButtons");
	private ItemMap hiddenButtonIds = new ItemMap("jiDocumentHiddenAnnotButtonIDs");
	private int annotZoom = 1;
	private ButtonConfig[] pageItems = null;
	private ButtonConfig[] mainItems = null;
	private boolean closing10 = false;
	private DocumentPanel parentView = null;

	/** Waits briefly, then releases the thread reference set by hideWindow(). */
	class ClearBusyTask implements Runnable {
		private final DocumentPanel owner;

		public ClearBusyTask() {
			owner = DocumentPanel.this;
		}

		public void run() {
			try {
				AppUtil.pause(1000, 19, owner.debugTag);
			}
			finally {
				owner.clearBusyThread = null;
			}
		}
	}

	/**
	 * Loads the annotations of the given file into the companion set, the user
	 * set or the displayed set.
	 */
	private final boolean openDocument(String filename, boolean loadCompanion, boolean loadAll, boolean legacy) throws Exception {
		boolean flag = false;
		AnnotationSet annotationSet1 = null;
		if (Environment.annotationsEnabled()) {
			try {
				if ( !AppUtil.isBlank(filename) ) {
					// An unwritable file is reported as an AnnotationException that wraps a
					// FileNotFoundException carrying the filename.
					if ( !ByteSink.isWritable(filename, debugTag) ) {
						String errMsg = filename + "\n ----- " + getLocalString(260) + " -----";
						FileNotFoundException fnf = new FileNotFoundException( errMsg );
						throw new AnnotationException( debugTag, fnf, filename);
					}
					if (FeatureFlags.isEnabled(94)) {
						applyLocale(getLocalString(1099));
					}
					ensureAnnotator();
					annotateLoader.attach(annotationItems);
					// Only a flag value of exactly 1 enables this loader option.
					boolean useFlag = (AppUtil.getFlagInt(loaderFlag) == 1);
					if ( loadAll ) {
						userAnnotations = annotateLoader.loadAnnotationSet(filename, this, this, baseUrl3, annotShowAll, useFlag, legacy, true, isLookupEnabled());
						if ( userAnnotations != null ) {
							userAnnotations.setPersistent(true);
						}
					}
					else if ( loadCompanion ) {
						annotDoc = annotateLoader.loadAnnotationSet(filename, this, this, baseUrl3, annotShowAll, useFlag, false, true, isLookupEnabled());
					}
					else {
						annotationSet1 = annotateLoader.loadAnnotationSet(filename, this, this, baseUrl3, annotShowAll, useFlag, false, true, isLookupEnabled());
					}
					// A non-blank description after loading means an annotation error. The method
					// then returns false and does not apply any data.
					String annotErrMsg1 = getDescription2();
					if ( annotErrMsg1 != null && !AppUtil.isBlank(annotErrMsg1) ) {
						Log.write(debugTag, displayName + ": Closing document due to annotations error: " + annotErrMsg1);
						flag = false;
					}
					else {
						flag = true;
						// For a plain load the user annotations are merged into the newly loaded
						// set before it is shown.
						if ( (annotationSet1!=null) && !loadCompanion && !loadAll ) {
							/** Merge the user annotations into the loaded set. */
							if ( userAnnotations != null ) {
								annotationSet1.mergeWith(userAnnotations);
								applyAnnotationData(annotationSet1, false);
							}
							else {
								applyAnnotationData(annotationSet1, false);
							}
						}
						else if ( (userAnnotations!=null) && !loadCompanion && loadAll ) {
							AnnotationSet set2 = getCurrentAnnotationData();
							if ( set2 == null ) {
								applyAnnotationData(userAnnotations, false);
							}
							else {
								set2.mergeWith(userAnnotations);
								applyAnnotationData(set2, false);
							}
						}
						else if ( !loadCompanion ) {
							applyAnnotationData(new AnnotationSet(debugTag), false);
						}
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				throw fnfe;
			}
			catch (AnnotationException annotError) {
				throw annotError;
			}
			catch(Exception e) {
				if ( AppUtil.isTraceEnabled() ) e.printStackTrace();
			}
		}
		else {
			flag = true;
		}
		return flag;
	}

	public final Object getLoadedObject() {
		// The annotation source takes precedence, and the clipboard is used only when it is null.
		if ( annotationSource != null ) return annotationSource;
		return getClipboard();
	}

	/** Closes the companion annotations document. */
	public final void closeAnnotDoc() {
		try {
			if ( annotDoc != null ){
				annotDoc.close();
				annotDoc = null;
			}
		}
		catch(Exception e) {
		}
	}

	/** Closes the user annotations document. */
	public final void closeWorkDoc() {
		try {
			// Pending requests are cleared before the set is closed. The reference is set to null
			// only when close succeeds.
			clearPendingRequests();
			if ( userAnnotations != null ) {
				userAnnotations.close();
				userAnnotations = null;
			}
		}
		catch(Exception e) {
		}
	}

	private final void releaseAnnotator() {
		try {
			if ( annotateLoader != null ){
				annotateLoader.reset2();
			}
		}
		catch(Exception e) {
		}
	}

	public final void setInteractive(boolean enable) {
		interactive = enable;
	}

	// Ensures the annotation loader is not null
	private final void ensureAnnotator() {
		try {
			if ( annotateLoader == null ) {
				annotateLoader = new AnnotationDialog(debugTag, displayMode, debugLog, annotationFilter);
			}
		}
		catch(Exception e) {
			if ( AppUtil.isDebugEnabled() ) e.printStackTrace();
		}
	}

	/**
	 * page is zero-based, and the last page is numPages - 1. A one-page document disables both
	 * pairs. First and last are enabled only when feature 229 is on.
	 */
	public final void updateNavButtons(int page, int numPages) {
		try {
			if  ( page == (numPages-1))  {
				setButtonEnabled("nextd",false);
				setButtonEnabled("lastd",false);
			}
			else {
				setButtonEnabled("nextd",true);
				setButtonEnabled("lastd",FeatureFlags.isEnabled(229));
			}
			if ( page == 0) {
				setButtonEnabled("prevd",false);
				setButtonEnabled("firstd",false);
			}
			else {
				setButtonEnabled("prevd",true);
				setButtonEnabled("firstd",FeatureFlags.isEnabled(229));
			}
		}
		catch(Exception e) {
		}
	}

	/** Enables and disables navigation buttons */
	public final void setNavEnabled(boolean enabled) {
		if ( isBusy6() ) {
			this.dispatchCommand(new Command(48, enabled));
		}
		else {
			applyNavState(enabled);
		}
	}

	/**
	 * Enables and disables a set of buttons represented by a string array
	 * containing their names.
	 */
	public final void setButtonsEnabled(String[] buttons, boolean status) {
		if ( isBusy6() ) {
			this.dispatchCommand(new Command(120, buttons, status));
		}
		else {
			setControlStates((Object[])buttons, status);
		}
	}

	public final void setControlStates(Object[] list, boolean enable) {
		if ( engine != null ) {
			engine.setObjectsEnabled(list, enable);
		}
	}

	public final Object[] getControlStates() {
		if ( engine != null ) {
			return engine.getThumbUrls();
		}
		return null;
	}

	/** Returns true if navigation buttons are enabled. */
	public final boolean isNavEnabled() {
		return dirtyFlag3;
	}

	/** Updates the help texts of the navigation buttons with their target pages. */
	private final void refreshView5() {
		if ( dirtyFlag3 ) {
			setHelpTextDirect("nextd", getLocalString(96) + " (" + AppUtil.pageLabel(currentPage5 + 2, lastPage3, debugTag) + ")", pageItems, null);
			setHelpTextDirect("prevd", getLocalString(97) + " (" + AppUtil.pageLabel(currentPage5, lastPage3, debugTag) + ")", pageItems, null);
			setHelpTextDirect("firstd", getLocalString(98) + " (" + AppUtil.pageLabel(1, lastPage3, debugTag) + ")", pageItems, null);
			setHelpTextDirect("lastd", getLocalString(99) + " (" + AppUtil.pageLabel(lastPage3, lastPage3, debugTag) + ")", pageItems, null);
		}
	}

	/** Enables and disables navigation buttons. */
	private final void applyNavState(boolean enabled) {
		setButtonState("nextd", enabled, pageItems);
		setButtonState("prevd", enabled, pageItems);
		setButtonState("firstd", enabled, pageItems);
		setButtonState("lastd", enabled, pageItems);
		// isNavEnabled and refreshView5 read this flag. Panels and menus are refreshed only once
		// actions are enabled.
		dirtyFlag3 = enabled;
		if ( actionsEnabled ) {
			refreshPanels();
			updateMenuStates();
		}
	}

	/** Enables and disables the file buttons: open, close, save. */
	public final void setFileEnabled(boolean enable) {
		if ( isBusy6() ) {
			dispatchCommand(new Command(20, enable));
		}
		else {
			applyFileState(enable);
		}
	}

	private final void applyFileState(boolean enable) {
		setButtonState("open", enable, pageItems);
		setButtonState("close", enable, pageItems);
		setButtonState("save", enable, pageItems);
		// saveAttachments also needs canSaveDocument, so it can stay disabled while the other file
		// buttons are enabled.
		setButtonState("saveAttachments", (enable && canSaveDocument()), pageItems);
		// showToolbar backs isSaveEnabled, and areFileButtonsEnabled checks it together with
		// openEnabled and closeEnabled.
		showToolbar2 = enable;
		openEnabled = enable;
		closeEnabled = enable;
		showToolbar = enable;
		refreshPanels();
		updateMenuStates();
	}

	/** Returns true if the Open, Close and Save buttons are all enabled. */
	public final boolean areFileButtonsEnabled() {
		if ( openEnabled && closeEnabled && showToolbar ) {
			return true;
		}
		return false;
	}

	/** Enables and disables the crop and undo buttons. */
	public final void setCropEnabled(boolean enabled) {
		setButtonState("crop", enabled, pageItems);
		setButtonState("undo", enabled, pageItems);
		setButtonState("crop", enabled, mainItems);
		setButtonState("undo", enabled, mainItems);
		alwaysSaveAnnotations = enabled;
		markDirty();
		refreshToolbar();
		refreshPanels();
	}

	public final boolean isCropEnabled() {
		return alwaysSaveAnnotations;
	}

	/** Enables and disables the Open button. */
	public final void setOpenEnabled(boolean enable) {
		this.openEnabled = enable;
		setButtonState("open", enable, pageItems);
		refreshPanels();
	}

	public final boolean isOpenEnabled() {
		return openEnabled;
	}

	/** Enables and disables the Close button. */
	public final void setCloseEnabled(boolean enable) {
		this.closeEnabled = enable;
		setButtonState("close", enable, pageItems);
		refreshPanels();
	}

	public final boolean isCloseEnabled() {
		return closeEnabled;
	}

	/** Enables and disables the Save button. */
	public final void setSaveEnabled(boolean enable) {
		showToolbar = enable;
		setButtonState("save", enable, pageItems);
		refreshPanels();
	}

	public final boolean isSaveEnabled() {
		return showToolbar;
	}

	/** Enables and disables the New Window button. */
	private final void applyNewWindowState(boolean enable) {
		zoomEnabled = enable;
		setButtonState("newwin", enable,pageItems);
		refreshPanels();
	}

	public final void handleDocEvent(DocumentCommand docEvent) {
		// The event is marked before it is dispatched, so if it comes back to this panel it is
		// ignored. Kind 14 goes to page selection instead of the command dispatcher.
		if ( actionsEnabled && !docEvent.isHandledBy(this) ) {
			docEvent.markHandledBy(this);
			if (docEvent.getKind() == 14) {
				handleSelectEvent( docEvent );
			}
			else {
				dispatchCommand(docEvent);
				refreshOverlay();
			}
		}
	}

	public final void handlePageEvent(DocumentCommand docEvent) {
		// A consumed event does not change the page but is still passed on to the listener.
		if ( actionsEnabled && (docEvent.getKind() == 4) ) {
			if ( !docEvent.isConsumed() ) {
				setCurrentPage(AppUtil.toInt(docEvent.getPayload(), 0));
			}
			if ( eventListener!=null ) {
				eventListener.handle(docEvent);
			}
		}
	}

	public final String javaScriptUpdate(PageEvent object) {
		// Event type 20 hides the parent view when there is one. Otherwise it hides this panel
		// only when it has a parent document.
		if ( object.getEventType() == 20 ) {
			if ( parentView != null ) {
				parentView.setHiddenFlag(true);
			}
			else if ( parentDocument != null ) {
				setHiddenFlag(true);
			}
		}
		// Once closing10 is set, page actions are no longer resolved and null is returned.
		if ( !closing10 ) {
			return resolvePageAction(object, object.getPageIndex(), object.getPageOption(), false);
		}
		return null;
	}

	public void setSmoothing(boolean flag) {
		Environment.setSmoothingEnabled(flag);
	}

	public void setFillColor(Color fillColor) {
		Environment.setDefaultShadow(fillColor);
		if ( tooltipHandler != null ) {
			tooltipHandler.setShadow(fillColor);
		}
	}

	public void setBorderColor(Color borderColor) {
		Environment.setDefaultBackground(borderColor);
		if ( tooltipHandler != null ) {
			tooltipHandler.setBackgroundColor(borderColor);
		}
	}

	public final TooltipController getOverlay() {
		return tooltipHandler;
	}

	public final void refreshPage2() {
		repaintPage();
	}

	private final void repaintPage() {
		try {
			engine.refreshLayout2();
		}
		catch(Exception e) {
		}
	}

	/**
	 * Returns true if the view window has a position, or a hide is still
	 * in progress.
	 */
	private final boolean hasWindowPosition() {
		boolean value = false;
		try {
			if ( hasPosition ) {
				value = true;
			}
			if ( currentMenu != null  ) {
				Point pt = currentMenu.getLocation();
				if ( (pt.x > 0) && (pt.y > 0) ) {
					value = true;
				}
			}
			if ( clearBusyThread != null ) {
				value = true;
			}
		}
		catch(Exception e) {
		}
		return value;
	}

	/** Flushes the display */
	private final void flushDisplay() {
		if ( !destroyed ) {
			AppUtil.flush();
		}
	}

	/** Moves the view window off screen and hides it. */
	private final void hideWindow() {
		if ( Environment.isRestricted() || destroyed ) {
			return;
		}
		try {
			flushDisplay();
			eventDispatcher = null;
			if ( currentMenu != null ) {
				Point pt = currentMenu.getLocation();
				// Either coordinate being positive counts as shown here. hasWindowPosition and
				// setCurrentPage need both coordinates to be positive.
				if ( (pt.x > 0) || (pt.y > 0) ) {
					focusOnLoad = false;
					Dimension size = currentMenu.getSize();
					currentMenu.setLocation(-3 * size.width, -3 * size.height);
					currentMenu.hide();
					if ( isSwing() || embedded ) {
						hideSizingOverlay();
					}
					postMessage("");
					annotationCursor.setCursorIndex(0);
					flushDisplay();
					repaintPage();
					// While this task pauses, clearBusyThread is non-null, so hasWindowPosition
					// still reports a position during the hide.
					clearBusyThread = new NamedThread(debugTag, new ClearBusyTask());
					clearBusyThread.start();
					Environment.clearOwner(null);
					currentName = null;
				}
			}
		}
		catch(Exception e) {
		}
	}

	public final void handleSelectEvent(DocumentCommand cmd) {
		// cancelled works as a re-entrancy guard. It is reset in finally, so a failing selection
		// cannot leave the panel ignoring later events.
		if ( cancelled || exporting || annotReady ) return;
		try {
			cancelled = true;
			if ( cmd!=null && cmd.getKind()==14 ) {
				if ( !cmd.isConsumed() ) {
					setCurrentPage(AppUtil.toInt(cmd.getPayload(), 0));
				}
			}
		}
		catch(Exception e) {
		}
		finally {
			cancelled = false;
		}
	}

	/**
	 * pageIndex is stored even when the cursor does not move. With the window on screen only pages
	 * above 0 move the cursor, and off screen only page 0 does.
	 */
	public final void setCurrentPage(int page) {
		if ( destroyed ) {
			return;
		}
		try {
			pageIndex = page;
			if ( currentMenu != null ) {
				Point pt = currentMenu.getLocation();
				if ( pt.x > 0 && pt.y > 0 ) {
					if ( page > 0 ) {
						annotationCursor.setCursorIndex(page);
						centerPanel();
					}
				}
				else {
					if ( page == 0 ) {
						annotationCursor.setCursorIndex(page);
						centerPanel();
					}
				}
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * Polls until loaded or aborted and blocks the calling thread, including callers of
	 * canShowPages. With no current document id it returns at once.
	 */
	public void waitForLoad() {
		while ( !isLoaded3() && !aborted ) {
			AppUtil.pause(10, 20, debugTag);
		}
	}

	public boolean isLoaded3() {
		if ( getCurrentDocId() != null ) {
			return (isDocumentOpen() && busy3);
		}
		return true;
	}

	public void waitForReady() {
		while ( !isReady2() && !aborted ) {
			AppUtil.pause(10, 23, debugTag);
		}
	}

	/**
	 * A modified document counts as ready. Before layout gives a positive width, outside legacy
	 * mode, only busy3 is checked.
	 */
	public boolean isReady2() {
		if (getCurrentDocId() != null) {
			if ( !isModified2() ) {
				if  ( AppUtil.isLegacy() ) {
					return (isDocumentOpen() && (displayReady || busy3));
				}
				if ( getSize().width > 0 ) {
					return (isDocumentOpen() && (displayReady || busy3));
				}
				return (busy3);
			}
			return true;
		}
		return true;
	}

	public boolean canPrint() {
		int mode = getViewMode();
		// Modes 5 and 6 need a full-page render, and other modes need a partial one. Both also
		// need centered or fitWidth.
		if ( mode == 5 || mode == 6 ) {
			return ((centered || fitWidth) && annotationsDirty);
		}
		else {
			return ((centered || fitWidth) && annotationsShown);
		}
	}

	public boolean canExport() {
		return (isDocumentOpen() && colorProfile == null);
	}

	public boolean canSaveAs() {
		return (isDocumentOpen() && colorProfile == null && getCurrentDocId() != null);
	}

	public boolean canCopyPage() {
		return (canSaveAs() && (centered || fitWidth));
	}

	public boolean canShowPages() {
		waitForLoad();
		return (isDocumentOpen() && Environment.isSupported() && colorProfile == null );
	}

	private final void applyRenderLock(boolean dirty) {
		try {
			engine.setHighlight(dirty);
		}
		catch(Exception e) {
		}
	}

	public static final void setGlobalDebug(boolean flag) {
		Environment.setDebug(flag);
	}

	public static final void setGlobalLevel(int level) {
		Environment.setLevel(level);
	}

	private final boolean hasContent2() {
		try {
			return engine.isCancelable();
		}
		catch(Exception e) {
		}
		return false;
	}

	public final void setFileList(String[] list) {
		Environment.setFiles(list);
	}

	private final void runMenuAction(String buttonName) {
		try {
			if (AppUtil.isAvailable()) {
				String event = buildPageMessage(this, 23, buttonName, getPageNumber(), getPageCount(), 0, 0);
				if ( !AppUtil.isBlank(event) ) {
					AppUtil.showAlert(getLocalString(498), event, this, null, this, debugTag, false);
				}
			}
			else {
				AppUtil.showAlert(getLocalString(498), getLocalString(518), this, null, this, debugTag, false);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private final void openHyperLink(String dataUrl) {
		if (AppUtil.isAvailable()) {
			HyperLink link2 = new HyperLink(dataUrl, debugTag);
			String baseDir2 = Environment.getBaseDir();
			if ( baseDir2 == null ) {
				baseDir2 = "";
			}
			String resolvedUrl = null;
			if ( !AppUtil.isBlank(baseDir2) ) {
				// A separator is added only when the base directory does not already end with one.
				// An empty base leaves the file name as it is.
				if ( baseDir2.endsWith("/") || baseDir2.endsWith("\\") ) {
					resolvedUrl = baseDir2 + link2.getFileName();
				}
				else {
					resolvedUrl = baseDir2 + "/" + link2.getFileName();
				}
			}
			else {
				resolvedUrl = link2.getFileName() ;
			}
			if (resolvedUrl.toLowerCase().startsWith("www.")) resolvedUrl = "http://" + resolvedUrl;
			URL context = null;
			// A base URL is used as context only while a modal is shown.
			if ( isModalShown()) {
				context = Environment.getBaseUrl();
			}
			Object resolved = AppUtil.resolveUrl(context, resolvedUrl, debugTag);
			try {
				if ( resolved != null ) {
					// A String result is an error message to display, and any other result is
					// opened as a URL.
					if ( resolved instanceof String ) {
						String errMsg = (String)resolved;
						AppUtil.showAlert(getLocalString(497), errMsg + " " + getLocalString(519), this, null, this, debugTag, false);
					}
					else {
						Environment.openLink((URL)resolved, link2.getLinkTarget(), this, null, debugTag, "DocHyperLink3");
					}
				}
			}
			catch(Exception e) {
				AppUtil.showError(e, getLocalString(479), this, this, debugTag);
			}
		}
		else {
			AppUtil.showAlert(getLocalString(497), getLocalString(518), this, null, this, debugTag, false);
		}
	}

	/**
	 * Queues the edit event when running standalone, otherwise handles it
	 * directly.
	 */
	public final void handleEditEvent(EditEvent event) {
		if (AppUtil.isStandalone()) {
			if ( eventQueue != null ) {
				eventQueue.enqueue(new EventFilter(this, event, false));
			}
		}
		else {
			dispatchEvent(event);
		}
	}

	public final void dispatchEvent(EditEvent event) {
		try {
			// Type 1 sets the page, type 2 captures state, and any other type is ignored.
			switch (event.getType()) {
				case 1:
				{
					setPageFromEvent(event.getValue());
				}
				break;
				case 2:
				{
					captureState();
				}
				break;
				default:
				break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the event directly when requested or not standalone, otherwise
	 * queues it; kind 47 is queued with the flag set.
	 */
	public final void handleCommand(EventFlag event) {
		try {
			if ( event.isDirect() ) {
				handleSelectEvent(event);
			}
			else if ( AppUtil.isStandalone() ) {
				boolean flag = false;
				if ( event.getKind() == 47 ) {
					flag = true;
				}
				if ( eventQueue != null ) {
					eventQueue.enqueue(new EventFilter(this, event, flag));
				}
			}
			else {
				handleSelectEvent(event);
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * A full-page Image2 sets annotationsDirty and any other image sets annotationsShown. canPrint
	 * reads the first flag in modes 5 and 6 and the second in every other mode.
	 */
	private void onRenderComplete(EventFlag command) {
		try {
			if ( command.getSource() instanceof Image2 ) {
				if ( ((Image2)command.getSource()).isFullPage() ) {
					annotationsDirty = true;
				}
				else {
					annotationsShown = true;
				}
			}
			int mode = getViewMode();
			if ( mode == 5 || mode == 6 ) {
				fitWidth = true;
				buildPageMessage(this, 34, "page rendered", getPageNumber(), getPageCount(), 0, 0);
			}
			else {
				if ( annotationsShown ) {
					fitWidth = true;
					buildPageMessage(this, 34, "page rendered", getPageNumber(), getPageCount(), 0, 0);
					markPageRendered();
				}
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * Pages are 1-based here, so page N uses slot N-1. The array is sized from the page count at
	 * the first call and is never resized. Each page reports message 38 only once. For three pages
	 * rendered in the order 1, 3, 2, message 50 follows page 3 and message 39 follows page 2.
	 */
	private final void markPageRendered() {
		int numPages = getPageCount();
		int page = getPageNumber();
		if ( renderedPages == null ) {
			renderedPages = new boolean[numPages];
		}
		if ( !renderedPages[page-1] ) {
			renderedPages[page-1] = true;
			buildPageMessage(this, 38, "full page rendered", page, numPages, 0, 0);
			if ( page == numPages ) {
				buildPageMessage(this, 50, "last full page rendered", page, numPages, 0, 0);
			}
			boolean allRendered = true;
			for (int i=0; i<numPages; i++) {
				if ( !renderedPages[i] ) {
					allRendered = false;
					break;
				}
			}
			if ( allRendered ) {
				buildPageMessage(this, 39, "all full pages rendered", page, numPages, 0, 0);
			}
		}
	}
}
