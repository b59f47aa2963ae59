package ji.document;

import java.awt.MenuBar;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import app.graphic.jiImageButton;
import app.image.IntHolder;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.CheckItem;
import ji.v1base.DocumentModel;
import ji.v1base.LabelledMenuItem;
import ji.v1base.MenuButton;
import ji.v1base.MenuContainer;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

// Panel that hosts the document view and manages its menus and buttons.
public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, 
	ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, 
	ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, 
	DocumentListener, ClosingListener, MenuActions, ModeListener {

	public static boolean verbose = false;

	private boolean ready = true;

	private DocumentModel host = null;

	protected DocumentPanel2 renderer = null;

	private String documentTitle = null;

	private boolean burning2 = false;

	private boolean antialias3 = true;

	private boolean showToolbar = true;

	private boolean zoomEnabled = true;

	private boolean zoomEnabled2 = true;

	private boolean keepAspect = true;

	private boolean quickView = true;

	private boolean requireAuth = true;

	private boolean optimizeMemory = true;

	private long lastClickTime = 0;

	private long lastMoveTime = 0;

	private NamedThread overlay = null;

	private boolean busy = false;

	private boolean expired = false;

	private boolean closing = false;

	private boolean closing2 = false;

	private boolean linkMode = false;

	private boolean closing3 = false;

	private boolean autoSave = true;

	private int rotation = 0;

	private boolean dirtyLayout = false;

	private boolean autoLayout = true;

	private boolean allowZoom = true;

	private boolean allowPrint = true;

	private boolean allowSave = true;

	private boolean allowSelect = true;

	private boolean allowShortcuts = true;

	private boolean annotationMode = true;

	private boolean showToolbar2 = true;

	private boolean drawGrid = true;

	private boolean cacheEnabled = false;

	private boolean autoHide = true;

	private boolean allowEdit = true;

	private boolean saveEnabled = true;

	private boolean newWindowEnabled = true;

	private boolean grabbing = true;

	private boolean gridEnabled = true;

	private boolean forcedRedraw = false;

	private boolean[] menuStates = new boolean[11];

	private boolean[] pageFlags = new boolean[11];

	private boolean stateChanged = false;

	private boolean allowResize = true;

	private boolean allowCopy = true;

	private boolean allowPaste = true;

	private boolean allowCut = true;

	private boolean allowZoom2 = true;

	private boolean allowPan = true;

	private boolean aboutShown = true;

	private boolean built = false;

	private boolean reserved = false;

	private boolean active = true;

	private boolean appletMode = false;

	/** Popup menu */
	private DocPopupMenu menuContainer = null;

	private boolean autoRefresh = false;

	private boolean cacheEnabled2 = true;

	/** When set, the menus are rebuilt on the next rebuildMenuBar call */
	private boolean clipboardReady = true;

	private MenuBar menuBar = null;

	private MenuButton toolbar = null;

	private boolean hasMenuBar = false;

	private CheckItem[] colorSepItems = null;

	private boolean compact = false;

	private boolean displayMode2 = true;

	private boolean autoSave2 = true;

	private boolean suspended = false;

	private ItemMap annotationLayer = null;

	private boolean filterApplied = false;

	/**
	 * Static fields are shared by every panel instance.
	 */
	private static String cacheKey = null;

	private static int activeIndex = -1;

	private ButtonConfig activeEntry = null;

	private ConfigData annotationWriter = null;

	private boolean autoSaveEnabled = false;

	private boolean errorShown = false;

	private int currentPage2 = 0;

	/** Set while a batch of state changes is in progress */
	private boolean batchMode = false;

	private boolean clipboardEnabled = true;

	private boolean flipped = false;

	private boolean closeRequested = false;

	private boolean multiPage = false;

	private boolean adjustEnabled = true;

	private boolean magnifyEnabled = true;

	private boolean zoom100Enabled = true;

	private ColorSepListener colorSepListener = null;

	private boolean allowItems = true;

	private static boolean globalState = false;

	private NamedThread openTask = null;

	private Thread openThread = null;

	private boolean allowLoad = true;

	private boolean animating = true;

	private boolean enabledTools = true;

	private boolean busy4 = false;

	/**
	 * Takes the initial value of adjustEnabled, which is true.
	 */
	private boolean adjustFlag = adjustEnabled;

	private boolean autoSaveOnClose = true;

	private boolean[] channelFlags = null;

	private AdjustSettings[] depthOptions = null;

	private boolean firstLoad = false;

	private boolean gridFilled = true;

	private AnnotationPlacer annotationPlacer = null;

	jiImageButton firstButton = null;

	jiImageButton secondButton = null;

	boolean showButtons = false;

	private boolean buttonsEnabled = false;

	private URL homeUrl = null;

	private String linkTarget = "_blank";

	private String debugTag = null;

	private int lastStatusCode = -1;

	private int lastPage3 = -1;

	private boolean animating2 = false;

	private boolean refreshPending = false;

	private int selectionCount = 0;

	private DocumentCommand eventDispatcher = null;

	private int activeChannel = -1;

	private String[][] annotationEntries = null;

	private String[][] alternateTable = null;

	private ButtonConfig[] pageItems = null;

	private ButtonConfig[] sepItems = null;

	private ButtonConfig[] mainItems = null;

	private ImageCache displayCanvas = null;

	// Toggles color separation layers from the colorsep sub-menu.
	class ColorSepListener implements ItemListener {
		ColorSepListener() {
		}

		public void itemStateChanged(ItemEvent event) {
			if (event.getSource() instanceof CheckItem) {
				// The action command holds the 1-based page number set in buildColorSepItems, for
				// example "3" for the third item; a value that does not parse gives -1 and is
				// ignored.
				String command = ((CheckItem) (event.getSource())).getActionCommand().toLowerCase();
				int index = -1;
				if (command != null) {
					index = AppUtil.parseInt(command, -1);
				}
				if (index >= 0) {
					if (renderer.isLayerVisible(index)) {
						renderer.setCellSize(index);
					} else {
						renderer.setSelectionIndex(index);
					}
				}
			}
		}
	}

	// Popup menu that listens for mouse events on the panel.
	class DocPopupMenu extends MenuContainer {
		MouseListener listener;

		public DocPopupMenu(String str) {
			super(str);
			// Each instance adds its own listener to the panel and detach removes only that one,
			// so detach must be called before a popup is replaced or the listeners pile up.
			listener = DocumentPanel.this.new DocPopupTrigger();
			DocumentPanel.this.addMouseListener(listener);
		}

		public void detach() {
			DocumentPanel.this.removeMouseListener(listener);
		}
	}

	// Smoothing settings for images up to a given bit depth.
	class AdjustSettings {
		int bitDepth = 32;
		boolean applySmoothing = true;
		boolean applySharpen = true;
		boolean applyEdge = true;

		public AdjustSettings(int depth, boolean smoothing, boolean sharpen, boolean edgeSharpen) {
			this.bitDepth = depth;
			this.applySmoothing = smoothing;
			this.applySharpen = sharpen;
			this.applyEdge = edgeSharpen;
		}

		/**
		 * Copy constructor, so later edits to the source do not change this entry.
		 */
		public AdjustSettings(AdjustSettings other) {
			this.bitDepth = other.bitDepth;
			this.applySmoothing = other.applySmoothing;
			this.applySharpen = other.applySharpen;
			this.applyEdge = other.applyEdge;
		}
	}

	private final void addMenuEntry(String id, ButtonConfig[] config, DocPopupMenu destination,
			boolean useMenuBar, boolean addSeparator) {
		try {
			int index = indexOfItem(id, config);
			if (index >= 0) {
				// only entries enabled for the current viewer mode are added
				if (config[index].states[AppUtil.getViewerMode()]) {
					if (useMenuBar) {
						menuBar.add(findMenu(id, config));
					} else if (destination != null) {
						// Without a menu bar the id is tried as a sub-menu, then a plain item,
						// then a check box; the first one found is added.
						MenuButton menu = findMenu(id, config);
						if (menu != null) {
							destination.add(menu);
						} else {
							LabelledMenuItem menuItem = findItemButton(id,
									config);
							if (menuItem != null) {
								destination.add(menuItem);
							} else {
								CheckItem checkItem = findCheckbox(id,
										config);
								if (checkItem != null) {
									destination.add(checkItem);
								}
							}
						}
					}
					// The separator goes to destination even when the entry itself went to the
					// menu bar.
					if ((destination != null) && addSeparator) {
						destination.addSeparator();
					}
				}
			}
		} catch (Exception e) {
			// A failing entry is logged and skipped, so the remaining groups are still added.
			AppUtil.logException(e);
		}
	}

	private final void removeMenuEntry(String id, ButtonConfig[] config) {
		try {
			int index = indexOfItem(id, config);
			if (index >= 0) {
				// Only entries enabled for the current mode are removed, matching what
				// addMenuEntry adds for that mode.
				if (config[index].states[AppUtil.getViewerMode()]) {
					if (hasMenuBar) {
						menuBar.remove(findMenu(id, config));
					} else if (menuContainer != null) {
						menuContainer.remove(findMenu(id, config));
					}
				}
			}
		} catch (Exception e) {
			AppUtil.logException(e);
		}
	}

	private void removeMenuGroups() {
		// Groups are removed in the reverse of the order rebuildMenuBar adds them.
		removeMenuEntry("help", mainItems);
		removeMenuEntry("acmcache", mainItems);
		removeMenuEntry("preference", mainItems);
		removeMenuEntry("clipboard", mainItems);
		removeMenuEntry("selection", mainItems);
		removeMenuEntry("pages", mainItems);
		removeMenuEntry("print", mainItems);
		removeMenuEntry("adjust", mainItems);
		removeMenuEntry("image", mainItems);
		removeMenuEntry("view", mainItems);
		removeMenuEntry("file", mainItems);
		removeMenuEntry("colorSep", mainItems);
	}

	// Rebuilds the menu bar or the popup menu and fills in the menu items.
	private void rebuildMenuBar() {
		if (AppUtil.isMenuDisabled())
			return;

		if (clipboardReady) {
			try {
				boolean removeToolButton = false;

				// Step 1: prepare menu bar
				if (hasMenuBar) {
					if (menuBar == null) {
						menuBar = new MenuBar();
					}
					if (toolbar == null) {
						toolbar = new MenuButton(" ");
					}
					// A placeholder button stays in the bar while the groups are removed and added
					// again; removeToolButton records that it has to be taken out afterwards.
					menuBar.add(toolbar);
					removeToolButton = true;
					removeMenuGroups();
				} else {
					buildMainMenu();
					if (menuContainer != null) {
						menuContainer.removeAll();
					}
				}

				// Step 2: build the menu
				setButtonState("openFile", autoHide && autoSave2, mainItems);
				setButtonState("openURL", autoHide && autoSave2, mainItems);
				setButtonState("close", allowEdit && isDocumentOpen() && autoSave2, mainItems);
				setButtonState("save", saveEnabled && isDocumentOpen() && autoSave2, mainItems);
				setButtonState("savePage", saveEnabled && isDocumentOpen() && autoSave2, mainItems);
				setButtonState("newwin", newWindowEnabled && isDocumentOpen(), mainItems);
				setButtonState("link", autoSaveEnabled && isDocumentOpen(), mainItems);

				setButtonVisible("openFile", allowZoom && drawGrid, mainItems);
				setButtonVisible("openURL", allowZoom && drawGrid, mainItems);
				setButtonVisible("close", allowPrint && isDocumentOpen() && drawGrid, mainItems);
				setButtonVisible("save", allowSave && isDocumentOpen() && drawGrid, mainItems);
				setButtonVisible("newwin", allowSelect && isDocumentOpen(), mainItems);
				setButtonVisible("link", autoSaveEnabled && isDocumentOpen(), mainItems);

				if (allowCopy) {
					addMenuEntry("colorSep", mainItems, menuContainer, hasMenuBar, true);
				}
				// The file group appears only when at least one of its four items is allowed and
				// autoSave2 is set.
				if (((autoHide || allowEdit || saveEnabled || newWindowEnabled)) && autoSave2) {
					addMenuEntry("file", mainItems, menuContainer, hasMenuBar, true);
				}
				if (allowCopy) {
					addMenuEntry("view", mainItems, menuContainer, hasMenuBar, true);
				}
				if (gridEnabled) {
					addMenuEntry("image", mainItems, menuContainer, hasMenuBar, true);
				}
				if (adjustEnabled) {
					addMenuEntry("adjust", mainItems, menuContainer, hasMenuBar, true);
				}
				if (grabbing) {
					addMenuEntry("print", mainItems, menuContainer, hasMenuBar, true);
				}
				if (allowPaste) {
					addMenuEntry("pages", mainItems, menuContainer, hasMenuBar, true);
				}
				if (allowCut) {
					addMenuEntry("selection", mainItems, menuContainer, hasMenuBar, true);
				}
				if (clipboardEnabled && canClipboard()) {
					addMenuEntry("clipboard", mainItems, menuContainer, hasMenuBar, true);
				}
				if (allowZoom2) {
					addMenuEntry("preference", mainItems, menuContainer, hasMenuBar, true);
				}
				if (allowPan && hasCacheCapability()) {
					addMenuEntry("acmcache", mainItems, menuContainer, hasMenuBar, true);
				}
				if (aboutShown) {
					addMenuEntry("help", mainItems, menuContainer, hasMenuBar, true);
				}

				// remove toolbar button
				if (removeToolButton) {
					menuBar.remove(toolbar);
				}

				if (!hasMenuBar) {
					MenuContainer.prepare(menuContainer);
				}
			} catch (Exception e) {
				AppUtil.logException(e);
			}

			// Runs even when the build above threw, so the placeholder button is not left in the
			// menu bar.
			if (hasMenuBar) {
				try {
					if (menuBar != null)
						menuBar.remove(toolbar);
				} catch (Exception e) {
				}
			}

			// Cleared even after a failure, so the menus are not rebuilt again until markDirty
			// sets the flag.
			clipboardReady = false;
		}
	}

	private final void clearColorSepItems() {
		try {
			int index = indexOfItem("colorsep", mainItems);
			if (index >= 0) {
				int pageCount = getPageCount();
				for (int i = 0; i < pageCount; i++) {
					// Items are taken out of their owning menu before the array is dropped.
					if ((colorSepItems != null) && (colorSepItems[i] != null)) {
						mainItems[index].owner.remove(colorSepItems[i]);
						colorSepItems[i] = null;
					}
				}
				colorSepItems = null;
			}
		} catch (Exception e) {
			AppUtil.logException(e);
		}
	}

	// Creates one color separation menu item per page.
	private final void buildColorSepItems() {
		// Color separation items exist only in viewer mode 1.
		if (AppUtil.getViewerMode() == 1) {
			try {
				clearColorSepItems();

				if (isDocumentOpen()) {
					colorSepItems = new CheckItem[getPageCount()];
					if (colorSepListener == null) {
						colorSepListener = new ColorSepListener();
					}
					int index = indexOfItem("colorsep", mainItems);
					if (index >= 0) {
						mainItems[index].owner.removeAll();
						int pageCount = getPageCount();
						for (int i = 0; i < pageCount; i++) {
							String info;
							String channelName = renderer
									.getPageName(i + 1);
							if (channelName != null) {
								info = String
										.valueOf(String
												.valueOf(new StringBuffer(
														"  (")
														.append(channelName)
														.append(")")));
							} else {
								info = "";
							}

							// The label is local text 207, a space, the 1-based page number and
							// the page name in parentheses when there is one, for example "<text>
							// 2  (X)" for page 2 named X.
							colorSepItems[i] = new CheckItem(
									String.valueOf(String.valueOf(new StringBuffer(
											String.valueOf(String
													.valueOf(getLocalString(207))))
											.append(" ").append(i + 1).append(
													info))));
							colorSepItems[i]
									.addItemListener(colorSepListener);
							// The command carries the 1-based page number that ColorSepListener
							// parses back.
							colorSepItems[i]
									.setActionCommand(String
											.valueOf(String
													.valueOf(new StringBuffer("")
															.append(i + 1))));
							mainItems[index].owner.add(colorSepItems[i]);
						}
					}
				}
			} catch (Exception e) {
				AppUtil.logException(e);
			}
		}
	}

	private final void updateColorSepState() {
		try {
			if (isDocumentOpen()) {
				boolean[] enableList = renderer.getPageFlags();
				int pageCount = getPageCount();
				int i;
				// Every item is first reset to enabled and unchecked, then checked from the
				// renderer's page flags, which must cover pageCount entries.
				for (i = 0; i < pageCount; i++) {
					if (colorSepItems[i] != null) {
						colorSepItems[i].setEnabled(true);
						colorSepItems[i].setState(false);
					}
				}
				if (enableList != null) {
					for (i = 0; i < pageCount; i++) {
						if (enableList[i]) {
							if (colorSepItems[i] != null) {
								colorSepItems[i].setState(true);
							}
						} else {
							if (colorSepItems[i] != null) {
								colorSepItems[i].setState(false);
							}
						}
					}
				}

				// the current page cannot be toggled
				if (colorSepItems[getPageNumber() - 1] != null) {
					colorSepItems[getPageNumber() - 1].setState(false);
					colorSepItems[getPageNumber() - 1].setEnabled(false);
				}
				updateSepStates();
			}
		} catch (Exception e) {
			AppUtil.logException(e);
		}
	}

	private final void updateSepStates() {
		try {
			boolean hasC = false;
			boolean hasM = false;
			boolean hasY = false;
			boolean hasK = false;
			boolean hasCmyk = true;
			if (AppUtil.getViewerMode() == 1 && isDocumentOpen()) {
				IntHolder[] channels = renderer.getChannels();
				boolean[] enableList = renderer.getPageFlags();
				int currentIndex = getPageNumber() - 1;
				if ((enableList != null) && (channels != null)) {
					for (int i = 0; i < channels.length; i++) {
						// A page whose flag is off, other than the current one, clears hasCmyk;
						// the current page always counts toward its channel.
						if (!enableList[i] && (i != currentIndex)) {
							hasCmyk = false;
						} else {
							// Channel values 0, 1, 2 and 3 set K, C, M and Y; other values are
							// ignored.
							switch (channels[i].value) {
							case 0:
								hasK = true;
								break;
							case 1:
								hasC = true;
								break;
							case 2:
								hasM = true;
								break;
							case 3:
								hasY = true;
								break;
							default:
								break;
							}
						}
					}
				}
			}
			setButtonState("sepc", hasC, sepItems);
			setButtonState("sepm", hasM, sepItems);
			setButtonState("sepy", hasY, sepItems);
			setButtonState("sepk", hasK, sepItems);
			setButtonState("sepk", hasK, sepItems);
			setButtonState("sepall", hasCmyk, sepItems);
		} catch (Exception e) {
		}
	}

	private void setEnhanceItems(boolean state) {
		setButtonEnabled("enhancemenu", state, mainItems);
		setButtonEnabled("enhanceauto", state, mainItems);
		setButtonEnabled("enhance0", state, mainItems);
		setButtonEnabled("enhance1", state, mainItems);
		setButtonEnabled("enhance2", state, mainItems);
		setButtonEnabled("enhance3", state, mainItems);

		// The sharpness items need feature flag 224 as well as state.
		state = FeatureFlags.check(224) ? state : false;
		setButtonEnabled("enhanceautosharp", state, mainItems); // sharpness filter
		setButtonEnabled("enhanceautosharper", state, mainItems); // sharpness filter
	}

	// Update sep buttons according to the types of images loaded.
	private final void updateSepEntries() {
		try {
			boolean hasC = false;
			boolean hasM = false;
			boolean hasY = false;
			boolean hasK = false;
			if (AppUtil.getViewerMode() == 1 && isDocumentOpen()) {
				IntHolder[] channels = renderer.getChannels();
				if (channels != null) {
					for (int i = 0; i < channels.length; i++) {
						switch (channels[i].value) {
						case 0:
							hasK = true;
							break;
						case 1:
							hasC = true;
							break;
						case 2:
							hasM = true;
							break;
						case 3:
							hasY = true;
							break;
						default:
							break;
						}
					}
				}
			}

			// In mode 1 the spacer and sepall are always enabled and each channel button only when
			// a loaded page has that channel; in any other mode all of them are disabled.
			if (AppUtil.getViewerMode() == 1) {
				setButtonEnabled("spacerlarge", true, sepItems);
				setButtonEnabled("sepc", hasC, sepItems);
				setButtonEnabled("sepm", hasM, sepItems);
				setButtonEnabled("sepy", hasY, sepItems);
				setButtonEnabled("sepk", hasK, sepItems);
				setButtonEnabled("sepall", true, sepItems);
				refreshPanels();
			} else {
				setButtonEnabled("spacerlarge", false, sepItems);
				setButtonEnabled("sepc", false, sepItems);
				setButtonEnabled("sepm", false, sepItems);
				setButtonEnabled("sepy", false, sepItems);
				setButtonEnabled("sepk", false, sepItems);
				setButtonEnabled("sepall", false, sepItems);
				refreshPanels();
			}
		} catch (Exception e) {
		}
	}

	public void setEnabled(boolean state) {
		// The state is kept in allowItems, and isEnabled reports that value.
		allowItems = state;
		super.setEnabled(allowItems);
		// onEnabledChanged is not called before the renderer exists or while it is printing.
		if (renderer != null && !renderer.isPrinting()) {
			onEnabledChanged(allowItems);
		}
	}

	private final void onEnabledChanged(boolean state) {
	}

	public boolean isEnabled() {
		return allowItems;
	}

	public boolean isAppletMode() {
		return appletMode;
	}

	// Marks the menus for rebuilding and detaches the popup menu.
	private void markDirty() {
		try {
			// Setting clipboardReady makes the next rebuildMenuBar rebuild the menus. Without a
			// menu bar the popup is also taken off the panel.
			cacheEnabled2 = true;
			clipboardReady = true;
			if (!hasMenuBar) {
				autoRefresh = false;
				if (menuContainer != null) {
					remove(menuContainer);
				}
			}
		} catch (Exception e) {
		}
	}

	public final void setExportFlag(boolean state) {
		AppUtil.setExportFlag(state);
	}

	public final void setPrintFlag(boolean state) {
		AppUtil.setPrintFlag(state);
	}

	public final void setSelectionFlag(boolean state) {
		compact = state;
	}

	public final boolean hasSelection() {
		return compact;
	}

	public final void setBorderVisible(boolean state) {
		displayMode2 = state;
	}

	public final boolean isBorderVisible2() {
		return displayMode2;
	}

	public final void setGraphFlag(boolean state) {
		AppUtil.setGraphFlag(state);
	}

	public final void setMemFlag(boolean state) {
		AppUtil.setMemFlag(state);
	}

	public final void setFilterName(String filter) {
		AppUtil.setFilterName(filter);
	}

	public final boolean isDataAvailable() {
		return AppUtil.isDataAvailable();
	}

	public static final void setSharedFlags(boolean state) {
		AppUtil.setSharedFlag(state);
		AppUtil.setSharedFallback(state);
	}

	public final void setAccessEnabled(boolean state) {
		AppUtil.setAccessEnabled(state);
	}

	public static void setGlobalFlag(boolean state) {
		AppUtil.setGlobalFlag(state);
	}

	public final void setPreviewLevel(int level) {
		try {
			if (renderer != null) {
				renderer.selectThumb(level);
			}
		} catch (Exception e) {
		}
	}

	public void setSaveAllState(boolean enable) {
		boolean oldBatchMode = false;
		// Only the outermost call opens a batch, and only with a document open; nested calls leave
		// the single relayout to the call that opened it.
		if (!batchMode) {
			if (isDocumentOpen()) {
				oldBatchMode = true;
				batchMode = true;
			}
		}
		closeRequested = enable;
		markDirty();
		refreshToolbar();
		setButtonEnabled("saveall", enable, pageItems);
		setButtonEnabled("saveall", enable, mainItems);
		refreshPanels();
		if (oldBatchMode) {
			batchMode = false;
			relayout();
		}
		if (built)
			updateMenuStates();

		// Runs after updateMenuStates so these save entries stay disabled whatever it set.
		if (closeRequested) {
			setButtonEnabled("saveDocument", false, mainItems);
			setButtonEnabled("saveSelected", false, mainItems);
			setButtonEnabled("savePage", false, mainItems);
		}
	}

	public void setSaveDocState(boolean enable) {
		multiPage = enable;
		markDirty();
		refreshToolbar();
		if (built)
			updateMenuStates();
	}

	public void setFlipState(boolean state) {
		boolean oldBatchMode = false;
		if (!batchMode) {
			if (isDocumentOpen()) {
				oldBatchMode = true;
				batchMode = true;
			}
		}
		flipped = state;
		markDirty();
		refreshToolbar();

		setButtonEnabled("fliph", state, pageItems);
		setButtonEnabled("flipv", state, pageItems);
		refreshPanels();
		updateFlipButtons();

		if (oldBatchMode) {
			batchMode = false;
			relayout();
		}
		if (built)
			updateMenuStates();
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void setAntialias(boolean enable) {
		boolean oldBatchMode = false;
		// Nothing changes, the flag included, unless the adjust capability is present.
		if (hasAdjustCapability()) {
			if (!batchMode) {
				if (isDocumentOpen()) {
					oldBatchMode = true;
					batchMode = true;
				}
			}
			antialias3 = enable;
			if (enable) {
				FeatureFlags.check(18);
			} else {
				FeatureFlags.clear(18);
			}
			markDirty();
			refreshToolbar();

			if (oldBatchMode) {
				batchMode = false;
				relayout();
			}
			if (built)
				updateMenuStates();
		}
	}

	public boolean isAntialias() {
		return antialias3;
	}

	// This allows us to enable/disable the clipboard menu.
	public void setClipboardState(boolean enable) {
		clipboardEnabled = enable;
		AppUtil.setClipboardEnabled(enable);
		markDirty();
		rebuildMenuBar();
		refreshToolbar();
		if (built)
			updateMenuStates();
	}

	public boolean isClipboardEnabled() {
		return clipboardEnabled;
	}

	public void setAdjustState(boolean enable) {
		boolean oldBatchMode = false;
		if (!batchMode) {
			if (isDocumentOpen()) {
				oldBatchMode = true;
				batchMode = true;
			}
		}
		adjustEnabled = enable;

		// Disabling takes effect at once; enabling the adjust control waits until the panel is
		// built.
		if (!enable) {
			adjustFlag = false;
			setAdjustEnabled(false);
		} else {
			if (built) {
				adjustFlag = true;
				setAdjustEnabled(true);
			}
		}

		if (built) {
			try {
				if (mainItems != null) {
					setButtonEnabled("increaseBrightness", enable, mainItems);
					setButtonEnabled("increaseContrast", enable, mainItems);
					setButtonEnabled("increaseLuminance", enable, mainItems);
					setButtonEnabled("decreaseBrightness", enable, mainItems);
					setButtonEnabled("decreaseContrast", enable, mainItems);
					setButtonEnabled("decreaseLuminance", enable, mainItems);
					setButtonEnabled("resetBrightness", enable, mainItems);
					setButtonEnabled("resetBrightness", enable, mainItems);
					setButtonEnabled("resetContrast", enable, mainItems);
					setButtonEnabled("resetLuminance", enable, mainItems);
				}
			} catch (Exception e) {
			}
		}

		markDirty();
		buildMenuBar();
		refreshToolbar();
		refreshPanels();
		if (oldBatchMode) {
			batchMode = false;
			relayout();
		}
		if (built)
			updateMenuStates();
	}

	/**
	 * Both capabilities need feature flag 7 plus support from the environment.
	 */
	private final boolean hasAdjustCapability() {
		boolean result = FeatureFlags.check(7);
		result = result && Environment.supportsAdjust();
		return result;
	}

	private final boolean hasCacheCapability() {
		boolean result = FeatureFlags.check(7);
		result = result && Environment.supportsCache();
		return result;
	}

	public void refreshThumbnails() {
		boolean newSetting = false;
		if (hasCacheCapability() || AppUtil.isThumbsAllowed()) {
			if (hasFlag(22)) {
				newSetting = true;
			}
		}
		// The thumbnails switch is updated only when the computed setting differs from the current
		// one.
		if (buttonsEnabled != newSetting) {
			buttonsEnabled = hasFlag(22);
			if (built) {
				try {
					if (mainItems != null) {
						setButtonEnabled("thumbsSwitch", buttonsEnabled, mainItems);
					}
				} catch (Exception e) {
				}
			}
		}
		markDirty();
		buildMenuBar();
		refreshToolbar();
		if (built)
			updateMenuStates();
	}

	public boolean isAdjustEnabled() {
		return adjustEnabled;
	}

	public void setMagnifyState(boolean enable) {
		boolean oldBatchMode = false;
		if (!batchMode) {
			if (isDocumentOpen()) {
				oldBatchMode = true;
				batchMode = true;
			}
		}
		magnifyEnabled = enable;
		markDirty();
		refreshToolbar();
		setButtonEnabled("magnify", enable, pageItems);
		refreshPanels();

		updateMagnifyButton();
		if (oldBatchMode) {
			batchMode = false;
			relayout();
		}
		if (built)
			updateMenuStates();
	}

	public boolean isMagnifyEnabled() {
		return magnifyEnabled;
	}

	public void setZoom100State(boolean enable) {
		boolean oldBatchMode = false;
		if (!batchMode) {
			if (isDocumentOpen()) {
				oldBatchMode = true;
				batchMode = true;
			}
		}
		zoom100Enabled = enable;
		markDirty();
		refreshToolbar();
		setButtonEnabled("zoom100", enable, pageItems);
		refreshPanels();

		updateZoom100Button();
		if (oldBatchMode) {
			batchMode = false;
			relayout();
		}
		if (built)
			updateMenuStates();
	}

	public boolean isZoom100Enabled() {
		return zoom100Enabled;
	}

	// This affects the whole file menu group.
	public void setMenuGroupsEnabled(boolean enable) {
		// Sets all five flags that areMenuGroupsEnabled checks; the single-item setters below
		// change only one of them.
		autoSave2 = enable;
		markDirty();

		autoHide = enable;
		allowEdit = enable;
		saveEnabled = enable;
		newWindowEnabled = enable;

		rebuildMenuBar();
		if (built)
			updateMenuStates();
	}

	public boolean areMenuGroupsEnabled() {
		return (autoHide && allowEdit && saveEnabled && newWindowEnabled && autoSave2);
	}

	public void setFileMenuEnabled(boolean enable) {
		markDirty();
		autoHide = enable;

		rebuildMenuBar();
	}

	public boolean isFileMenuEnabled() {
		return autoHide;
	}

	public void setUrlMenuEnabled(boolean enable) {
		markDirty();
		allowEdit = enable;

		rebuildMenuBar();
	}

	public boolean isUrlMenuEnabled() {
		return allowEdit;
	}

	public void setSaveMenuEnabled(boolean enable) {
		markDirty();
		saveEnabled = enable;

		rebuildMenuBar();
	}

	public boolean isSaveMenuEnabled() {
		return saveEnabled;
	}

	public void setNewWindowEnabled(boolean state) {
		markDirty();
		newWindowEnabled = state;

		rebuildMenuBar();
	}

	public void setImageMenuEnabled(boolean enable) {
		markDirty();
		gridEnabled = enable;

		rebuildMenuBar();
		if (built)
			updateMenuStates();
	}

	public boolean isEditable() {
		return gridEnabled;
	}

	public void setKeepSelection(boolean state) {
		// Nothing happens when the value is unchanged.
		if (state != allowResize) {
			markDirty();
			allowResize = state;
			markDirty();

			refreshToolbar();
			rebuildMenuBar();
			if (built)
				updateMenuStates();
		}
	}

	// Sets the smoothing flags of the depth range that holds maxLevels.
	public void setLevelFlags(int maxLevels, boolean smoothing, boolean sharpen, boolean edgeSharpen) {
		// Does nothing while depthOptions is null.
		if (depthOptions != null) {
			int index;
			// Maps a level count to one of four slots: 1 or less to 0, 2 to 4 to 1, 5 to 8 to 2,
			// above 8 to 3. For example 6 levels update slot 2. depthOptions must hold at least
			// four entries.
			if (maxLevels <= 1) {
				index = 0;
			} else if (maxLevels <= 4) {
				index = 1;
			} else if (maxLevels <= 8) {
				index = 2;
			} else {
				index = 3;
			}
			depthOptions[index].applySmoothing = smoothing;
			depthOptions[index].applySharpen = sharpen;
			depthOptions[index].applyEdge = edgeSharpen;
		}
	}

	public void setSmoothingLevels(AdjustSettings[] levels) {
		try {
			for (int imgType = 0; imgType < levels.length; imgType++) {
				// Entries are copied, not shared with the caller. If depthOptions is null or
				// shorter than levels, the exception is swallowed and the entries copied so far
				// remain.
				depthOptions[imgType] = new AdjustSettings(
						levels[imgType]);
			}
		} catch (Exception e) {
		}
	}

	// Returns the first settings whose bit depth covers the given one.
	private final AdjustSettings findSmoothingLevel(int bitDepth) {
		// Returned when depthOptions is null or no entry is deep enough. Otherwise the stored
		// entry itself is returned, so changes to it change depthOptions.
		AdjustSettings defaultVal = new AdjustSettings(32, true, true, true);
		if ((displayCanvas != null) && displayCanvas.isActive()) {
			if (depthOptions != null) {
				for (int i = 0; i < depthOptions.length; i++) {
					// Entries must be in ascending bit depth for the first match to be the
					// closest: with depths 1, 4, 8 and 32, a depth of 6 gets the 8 entry.
					if (bitDepth <= depthOptions[i].bitDepth) {
						return depthOptions[i];
					}
				}
				return defaultVal;
			} else {
				return defaultVal;
			}
		} else {
			if (depthOptions != null) {
				for (int i = 0; i < depthOptions.length; i++) {
					if (bitDepth <= depthOptions[i].bitDepth) {
						return depthOptions[i];
					}
				}
				return defaultVal;
			} else {
				return defaultVal;
			}
		}

	}
}
