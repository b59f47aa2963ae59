package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Vector;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.ext.ViewState;
import ji.filter.Filter;
import app.graphic.SplitterPane;
import app.image.DecodeParams;
import app.image.Image2;
import app.image.ImageFormat;
import ji.io.ByteSink;
import ji.io.DocumentReader;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.jiPrinti;
import ji.v1base.jiPanel;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.PageEvent;
import ji.v1event.PanelListener;
import ji.v1event.ProgressListener;
import ji.v1event.RenderJob;
import ji.v1event.ScrollListener;
import ji.v1event.ValueListener;

/**
 * Holds the page engine, note view, toolbar and zoom bar of one document view and keeps them in
 * step. Most setters pass the value on to whichever of these components exist.
 */
public class DocumentPanel2 extends jiPanel
	implements ProgressListener, CommandListener, BorderListener, ScrollListener, ActionListener, ColorListener, ValueListener {

	public DisplayFlags cache = new DisplayFlags();
	private int pageCount = 0;
	public Object pageData = null;
	public UrlLoader docLoader = null;
	public Object[] extraArgs2 = null;
	private boolean generating2 = false;
	private boolean closing = false;
	private boolean closing2 = false;
	private Rectangle clipRect = new Rectangle(0, 0, 0, 0);
	private int currentIndex;
	private int currentPage;
	private int thumbWidth = 30;
	private int thumbHeight = 30;
	private Image2 engine = null;
	private PageLayout noteHandler = null;
	private ToolBar decorator = null;
	private BevelPanel drawer = null;
	private SplitterPane arrowButton = null;
	private int viewMode = -1;
	private boolean loadPending = false;
	private DocumentReader documentSource = null;
	private boolean pendingResize = false;
	private boolean loadRunning = false;
	private boolean active = false;
	private boolean jobStarted = false;
	private boolean autoFit = false;
	private boolean sheetDone = false;
	private String docName = null;
	private boolean collate = false;
	private boolean cancelRequested = false;
	private boolean sideBarVisible = false;
	private boolean barVisible = false;
	private boolean jobDone = false;
	private DocumentPanel context = null;
	private jiPrinti printer = null;
	private String footer = null;
	private boolean showAnnotations = true;
	private boolean showFooter = true;
	private boolean annotationLayer = false;
	private String docId = null;
	private NamedThread namedThread = null;
	private Thread currentThread = null;
	private boolean annotationsOn = false;
	private int copies = 0;
	public String jobName = null;
	public String docUrl = null;
	private static int instanceSerial = 0;
	private PageRunLoop reloadTask = null;
	private boolean autoRefresh = true;
	private int printCount = 0;
	private ByteSink cacheLoader = null;
	private DecodeParams cachedImage = null;
	private boolean constrained = false;
	private Filter annotFilter = null;
	private ItemMap annotList = null;
	private String pageTitle = null;
	private String mimeName = null;
	private String extraLabel = null;
	private String titleText = null;
	private boolean askForPrint = false;
	private boolean useGraphics = false;
	private boolean fitToPage = false;
	private boolean previewOnly = false;
	private boolean annotationsChanged = false;
	private boolean available = true;
	private boolean disposed = false;
	private boolean dirty = false;
	private RenderJob pendingEvent = null;
	private ViewState documentHandle = null;
	private Dimension pageSize = null;
	private int lastDrawn = 0;
	private boolean autoRefresh2 = true;

	public final boolean isEngineReady() {
		return engine.isReady();
	}

	public final void setStatusAll(String flag) {
		if (engine != null) {
			engine.setStatusText(flag);
		}
		if (noteHandler != null) {
			noteHandler.setStatusText(flag);
		}
	}

	public final void setColorSchemes(String[] flags, Color[] fields, String[] scales, Color[] initialized) {
		if (engine != null) {
			engine.setColorScheme(flags, fields);
		}
		if (noteHandler != null) {
			noteHandler.setColorScheme(scales, initialized);
		}
	}

	public final void setColors(String[] fields, Color[] labels) {
		if (noteHandler != null) {
			noteHandler.setNoteColors(fields, labels);
		}
	}

	public final String[] getLabelList() {
		return engine.getLabels();
	}

	public final void setStrings(String[] ds) {
		if (noteHandler != null) {
			noteHandler.setStrings(ds);
		}
	}

	public final void setStringsWith(String[] ds, NoteShader shader) {
		if (noteHandler != null) {
			noteHandler.setStringsWithShader(ds, shader);
		}
	}

	// A mode of -1 switches the zoom bar back to automatic fitting.
	public final void applyZoom(double mode) {
		if (drawer != null) {
			int prevFactor = drawer.getZoomFactor();
			drawer.setZoom(mode);
			if (mode == -1) {
				drawer.setCustomZoom(false);
				if (noteHandler != null) {
					if (noteHandler.isFitWidth()) {
						drawer.setFitWidth(true);
					} else {
						drawer.setFitWidth(false);
					}
				}
				resetLayout2();
			} else if (prevFactor != drawer.getZoomFactor()) {
				resetLayout2();
			}
		}
	}

	public final void resetDrawer() {
		if (drawer != null) {
			drawer.reset();
		}
	}

	public final void setDrawerLabel(String label, boolean compoundMode) {
		if (drawer != null) {
			drawer.setLabel(label, compoundMode);
		}
	}

	public final void refreshNotes() {
		if (noteHandler != null) {
			noteHandler.refresh();
		}
	}

	/**
	 * The dragging flag selects the note view; otherwise the engine is searched. Returns null when
	 * the chosen component is absent.
	 */
	public final Vector lookupItems(String text, boolean dragging) {
		if (!dragging) {
			if (engine != null) {
				return engine.findItems(text);
			}
		} else {
			if (noteHandler != null) {
				return noteHandler.findItems(text);
			}
		}
		return null;
	}

	public final void resetNotes() {
		if (noteHandler != null) {
			noteHandler.reset();
		}
	}

	public void setNoteAt(String i, int j) {
		try {
			noteHandler.setNoteAt(i, j);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setNoteText(String i) {
		try {
			noteHandler.setNoteText(i);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void setNotes(String[] ds) {
		if (noteHandler != null) {
			noteHandler.setNotes(ds);
		}
	}

	public final String[] getNoteList() {
		try {
			return noteHandler.getNoteList();
		} catch (Exception ex) {
		}
		return null;
	}

	public final String[] getNoteSet() {
		try {
			return noteHandler.getNoteSet();
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Returns 1 on any failure, including a missing note view.
	 */
	public final int getNoteMode() {
		try {
			return noteHandler.getNoteMode();
		} catch (Exception ex) {
		}
		return 1;
	}

	public final void setNoteLevel(int note) {
		try {
			noteHandler.setNoteLevel(note);
		} catch (Exception ex) {
		}
	}

	public final Color[] getColors() {
		return engine.getColors();
	}

	public final String[] getSchemeNames() {
		return noteHandler.getSchemeNames();
	}

	public final Color[] getSchemeColors() {
		return noteHandler.getSchemeColors();
	}

	public final String[] getSchemeLabels() {
		return noteHandler.getSchemeLabels();
	}

	public final Color[] getSchemeValues() {
		return noteHandler.getSchemeValues();
	}

	public final void setPageStyleFlag(boolean mode) {
		if (engine != null) {
			engine.setPageStyle(mode);
		}
		if (noteHandler != null) {
			noteHandler.setPageStyle(mode);
		}
	}

	public final void setMenuFlag(boolean enable) {
		if (engine != null) {
			engine.setMenuEnabled(enable);
		}
	}

	public final boolean isAnnotationsEnabled() {
		if (engine != null) {
			return engine.isAnnotationsEnabled();
		}
		return false;
	}

	public final void setVisible(boolean on) {
		super.setVisible(on);
	}

	/**
	 * Modes 5 and 6 read the level from the note view, and all other modes read it from the
	 * engine. The AppUtil default is returned when that component is absent.
	 */
	public final int getLevelA() {
		if (viewMode != 6 && viewMode != 5) {
			if (engine != null) {
				return engine.getLevelA();
			}
		} else {
			if (noteHandler != null) {
				return noteHandler.getLevelA();
			}
		}
		return AppUtil.defaultLevelA;
	}

	public final int getLevelB() {
		if (viewMode != 6 && viewMode != 5) {
			if (engine != null) {
				return engine.getLevelB();
			}
		} else {
			if (noteHandler != null) {
				return noteHandler.getLevelB();
			}
		}
		return AppUtil.defaultLevelB;
	}

	public final int getLevelC() {
		if (viewMode != 6 && viewMode != 5) {
			if (engine != null) {
				return engine.getLevelC();
			}
		} else {
			if (noteHandler != null) {
				return noteHandler.getLevelC();
			}
		}
		return AppUtil.defaultLevelC;
	}

	/**
	 * The setters update both views regardless of mode, so the two stay in step across mode
	 * changes.
	 */
	public final void setLevelA(int levelA) {
		if (noteHandler != null) {
			noteHandler.setLevelA(levelA);
		}
		if (engine != null) {
			engine.setLevelA(levelA);
		}
	}

	public final void setLevelB(int levelB) {
		if (noteHandler != null) {
			noteHandler.setLevelB(levelB);
		}
		if (engine != null) {
			engine.setLevelB(levelB);
		}
	}

	public final void setLevelC(int levelC) {
		if (noteHandler != null) {
			noteHandler.setLevelC(levelC);
		}
		if (engine != null) {
			engine.setLevelC(levelC);
		}
	}

	public final void setPageRegion(int a, int b, int c) {
		if (noteHandler != null) {
			noteHandler.setPageRegion(a, b, c);
		}
		if (engine != null) {
			engine.setPageRegion(a, b, c);
		}
	}

	public final void setAutoLayout(boolean mode) {
		try {
			if (noteHandler != null) {
				noteHandler.setAutoLayout(mode);
			}
			if (engine != null) {
				engine.setAutoLayout(mode);
			}
		} catch (Exception ex) {
		}
	}

	public final void setImageList(ImageFormat[] images, int rotation) {
		if (noteHandler != null) {
			noteHandler.setImages(images, rotation);
		}
		if (engine != null) {
			engine.setImages(images, rotation);
		}
	}

	public final void refreshBoth() {
		if (noteHandler != null) {
			noteHandler.refreshImages();
		}
		if (engine != null) {
			engine.refresh();
		}
	}

	/**
	 * The note view is used only when there is no engine.
	 */
	public final ImageFormat[] getImages() {
		if (engine != null) {
			return engine.getImages();
		}
		return noteHandler.getImages();
	}

	public final void closeEngine() {
		if (engine != null) {
			engine.close();
		}
	}

	public void setSheetFlag(boolean compatMode) {
		if (engine != null) {
			engine.setSheetMode(compatMode);
		}
	}

	public final boolean hasSurface() {
		if (engine != null) {
			return engine.hasSurface();
		}
		return false;
	}

	public final int getViewMode() {
		return viewMode;
	}

	/**
	 * This returns the live rectangle, so changes made by the caller affect this panel.
	 */
	public final Rectangle getClipRect() {
		return clipRect;
	}

	private final boolean canUseFeature() {
		// Requires both feature flag 7 and environment support.
		return FeatureFlags.isEnabled(7) && Environment.isSupported();
	}

	// Moves engine, note view and toolbar to the given page; optionally notifies listeners.
	public final void changePage(int pageIndex, boolean activatePage, boolean addListeners) {
		try {
			boolean changePage = canUseFeature() || AppUtil.isActive();
			if (changePage) {
				if (((context.isFeatureEnabled(22) && noteHandler != null))) {
					// When this branch runs, the normalized index is also the one sent to
					// listeners below.
					pageIndex = AppUtil.normalizePage(pageIndex, context);
					// Repaint is turned off on both views so the page change draws once; the
					// finally block turns it back on even if layout or showPage throws.
					engine.setRepaintEnabled(false);
					noteHandler.setRepaintEnabled(false);
					try {
						layout(pageIndex);
						noteHandler.showPage(pageIndex);
						if (decorator != null) {
							decorator.showPage(pageIndex);
						}
					} finally {
						engine.setRepaintEnabled(true);
						noteHandler.setRepaintEnabled(true);
					}
					// Generation restarts here only for an active panel and only when the caller
					// did not ask for listeners.
					if (!addListeners && active) {
						startGeneration();
					}
				}
				if (activatePage) {
					if (engine.hasEventListeners()) {
						PageEvent e = new PageEvent(this, 49, 27, pageIndex);
						engine.fireEvent(e);
					}
				}
			}
		} catch (Exception ex) {
			// Errors are logged and not rethrown, so the caller cannot tell that the page change
			// failed.
			AppUtil.logError(ex);
		}
	}

	/**
	 * Falls back to the context's count when there is no note view or when the note view throws.
	 */
	public final int getPageCountValue() {
		try {
			if (noteHandler != null) {
				return noteHandler.getPageCount();
			}
		} catch (Exception ex) {
		}
		return context.getPageCount();
	}

	public final void setDirectFlag(boolean value) {
		try {
			// The flag is stored before the views are updated, so it is kept even if one of them
			// throws.
			this.autoRefresh2 = value;
			if (engine != null) {
				engine.setDirectMode(value);
			}
			if (noteHandler != null) {
				noteHandler.setDirectMode(value);
			}
		} catch (Exception ex) {
		}
	}

	public final void applyView(int copyMode) {
		applyViewMode(copyMode, false, true);
	}

	// Switches the display mode (0 = engine only, 1-4 = engine with notes, 5-6 = notes only)
	// and shows or hides the engine, note view and bars to match.
	public final void applyViewMode(int copyMode, boolean compatMode, boolean applyPos) {
		// A closing panel records a non-zero mode as its load target, unless closing2 is set.
		if (!closing2) {
			if (closing) {
				if (copyMode != 0) {
					setLoadTarget(copyMode);
				}
			}
		}
		// A change in the note view's disposed state since the last call forces a full rebuild
		// even when the mode is unchanged.
		if (noteHandler != null) {
			if (disposed != noteHandler.isDisposed()) {
				compatMode = true;
			}
			disposed = noteHandler.isDisposed();
		}
		// Nothing is rebuilt when the mode is the same, no load is pending and no rebuild is
		// forced; the mode event at the end can still fire.
		if (this.viewMode != copyMode || loadPending || compatMode) {
			try {
				boolean initView = false;
				// Leaving a notes-only mode (5 or 6) means the engine must take its page state and
				// images from the note view further down.
				if (this.viewMode == 5 || this.viewMode == 6) {
					initView = true;
				}
				autoFit = true;
				// The outgoing mode saves its view state before the switch: the note view unless
				// the old mode was 0 or the panel is dirty, and the engine unless the old mode was
				// 5 or 6.
				if (this.viewMode != 0) {
					if (!dirty) {
						noteHandler.saveViewState();
					}
				}
				if (this.viewMode != 5 && this.viewMode != 6) {
					engine.saveViewState();
				}
				// A queued render job is used once: its page becomes current and the engine is
				// restored from the note view.
				if (pendingEvent != null) {
					currentPage = pendingEvent.getPage();
					pendingResize = false;
					initView = true;
					pendingEvent = null;
				}
				this.viewMode = copyMode;
				engine.setBusy(false);
				if (AppUtil.hasOption(jobName)) {
					noteHandler.setVisible(false);
				}
				noteHandler.resetView();
				engine.resetView();
				if (this.viewMode != 0) {
					noteHandler.prepareViewMode(copyMode);
				}
				noteHandler.updateLayout();
				engine.updateLayout();
				if (context.hasZoomBar()) {
					switch (this.viewMode) {
						case 0:
							drawer.setVisible(false);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							drawer.setVisible(true);
							drawer.setZoomEnabled(true);
							break;
						case 6:
							drawer.setVisible(false);
							drawer.setZoomEnabled(false);
							break;
						default:
							break;
					}
				} else {
					drawer.setVisible(false);
				}
				layoutDefault();
				flushPending();
				switch (this.viewMode) {
					case 0:
						dirty = false;
						engine.setEditable(true);
						engine.showDocument();
						noteHandler.setVisible(false);
						noteHandler.clear();
						engine.setPrintMode(false);
						noteHandler.setViewMode(this.viewMode);
						engine.setViewMode(this.viewMode);
						if (initView) {
							engine.restoreState(noteHandler.getPageState(), engine.getDisplayState());
							engine.setImages(noteHandler.getImages(), -1);
						}
						if (!engine.isVisible()) {
							engine.setVisible(true);
						}
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						engine.setBusy(false);
						engine.setEditable(false);
						engine.showDocument();
						noteHandler.setViewMode(this.viewMode);
						engine.setViewMode(this.viewMode);
						if (initView) {
							engine.restoreState(noteHandler.getPageState(), engine.getDisplayState());
							engine.setImages(noteHandler.getImages(), -1);
						}
						if (!engine.isVisible()) {
							engine.setVisible(true);
						}
						// The note view and its bars are shown only when the note view is wider
						// than 16 pixels, so a collapsed pane stays hidden.
						if (noteHandler.getSize().width > 16) {
							noteHandler.setVisible(true);
						}
						if (barVisible) {
							if (noteHandler.getSize().width > 16) {
								decorator.setVisible(true);
							}
						}
						if (jobDone) {
							if (noteHandler.getSize().width > 16) {
								drawer.setVisible(true);
							}
						}
						if (sideBarVisible) {
							if (noteHandler.getSize().width > 16) {
								setSideBarVisible(true);
							}
						}
						break;
					case 5:
					case 6:
						AppUtil.setPreviewActive(false);
						engine.hideDocument();
						engine.setEditable(false);
						collate = true;
						if (engine.isVisible()) {
							engine.setVisible(false);
						}
						noteHandler.setViewMode(this.viewMode);
						engine.setViewMode(this.viewMode);
						setSideBarVisible(false);
						noteHandler.setVisible(true);
						if (barVisible) {
							if (noteHandler.getSize().width > 16) {
								decorator.setVisible(true);
							}
						}
						if (jobDone) {
							if (noteHandler.getSize().width > 16) {
								drawer.setVisible(true);
							}
						}
						break;
				}
				if (context.hasZoomBar()) {
					setBusyCount(getDisplayedPage());
				}
				flushPending();
				// Generation is not started while a load is running or the application is
				// suspended.
				if (!(loadRunning || AppUtil.isSuspended())) {
					startGeneration();
				}
				// Any exception thrown above is swallowed before this line runs, so loadPending
				// stays set and the next call rebuilds again.
				loadPending = false;
			} catch (Exception ex) {
			} finally {
				// autoFit is true only while the switch runs, and it is cleared even when the
				// switch fails.
				autoFit = false;
			}
		}
		// Listeners are told about the requested mode whether or not a switch took place.
		if (applyPos) {
			if (engine.hasEventListeners()) {
				PageEvent e = new PageEvent(this, 49, 3, copyMode, compatMode);
				engine.fireEvent(e);
			}
		}
	}

	public void setRenderFlag(boolean renderFlag) {
		try {
			// If enabling rendering throws, startFingerprints is not reached.
			engine.setRenderEnabled(renderFlag);
			startFingerprints();
		} catch (Exception ex) {
		}
	}

	public boolean isPrintReady() {
		return engine.isPrintReady();
	}

	public final void resetBoundsA() {
		engine.resetBoundsA();
	}

	public final void resetBoundsB() {
		engine.resetBoundsB();
	}

	public final void prepareCache() {
		engine.prepareCache();
	}

	public final void flushCache() {
		engine.flushCache();
	}

	/**
	 * Delegates with the header flag off.
	 */
	public final void setEnabled(boolean bForce) {
		setEnabledFlags(bForce, false);
	}

	public final void clearAnnotations() {
		try {
			engine.clearAnnotations();
		} catch (Exception ex) {
		}
	}

	public final void setAnnotationAt(int i, int j, long k, boolean include) {
		try {
			engine.setAnnotationAt(i, j, k, include);
		} catch (Exception ex) {
		}
	}

	public final void attachListener() {
		try {
			PanelListener listener = new PanelListener(this, 0);
			noteHandler.addPanelListener(listener);
		} catch (Exception ex) {
		}
	}

	public final void setBusyCount(int mode) {
		try {
			engine.showPage(mode);
		} catch (Exception ex) {
			AppUtil.logError(ex);
		}
	}

	public final void setEnabledFlags(boolean readOnly, boolean header) {
		try {
			// The note view is updated first; if it throws, the engine keeps its previous state.
			noteHandler.setEnabled(readOnly);
			engine.setEnabledState(readOnly, header);
		} catch (Exception ex) {
		}
	}

	// Remote sources are resolved through the loader; otherwise the engine's source name
	// is used, falling back to the document name when it is empty.
	public String resolveDocumentSource() throws Exception {
		if (engine.isRemoteSource() && lastDrawn == 0) {
			// extraArgs2 is indexed from zero while displayed pages count from one, so page 3
			// reads extraArgs2[2]. Any element that is not a String is cast to URL.
			if (extraArgs2[getDisplayedPage() - 1] instanceof String) {
				return docLoader.resolve((String) extraArgs2[getDisplayedPage() - 1], getDocTitle(), context, this);
			} else {
				return docLoader.resolve((URL) extraArgs2[getDisplayedPage() - 1], true, true, getDocTitle(), getTemplateExt(),
						getTemplateName(), true, context, this, engine);
			}
		}
		if (AppUtil.isEmpty(engine.getSourceName())) {
			return docName;
		} else {
			return engine.getSourceName();
		}
	}

	public final boolean isCancelRequested() {
		return cancelRequested;
	}

}
