package ji.document;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationSet;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.filter.Filter;
import ji.font.FontSettings;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.graphic.PageDecoder;
import app.graphic.ToolPanel;
import ji.io.Log;
import ji.io.PrefReader;
import ji.net.ConnectionHandler;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.FeatureFlags;
import ji.v1base.CommandMenuItem;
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

/**
 * This view routes toolbar and menu commands to the engine, preferences and dialogs through
 * handleCommand.
 */
public class DocumentView extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener,
		ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener,
		Adjustable, LoadListener, DocumentListener, ClosingListener, ViewListener, ModeListener {

	public static boolean verbose = false;

	private boolean ready = true;

	private DocumentModel host = null;

	private MenuFactory toolbar2 = null;

	protected DocumentPanel2 engine = null;

	private String fileName = null;

	private String baseUrl4 = null;

	private String documentName = null;

	private String caption = null;

	private boolean loaded = false;

	private boolean visible = true;

	private URL documentUrl = null;

	private boolean annotBurning = false;

	private boolean burning2 = false;

	private boolean closing11 = false;

	private ColorSelectionListener annotationRenderer = null;

	private NamedThread scroller = null;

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

	private int rotation = 0;

	private boolean dirtyLayout = true;

	private boolean allowPrint = true;

	private boolean canRedo = true;

	private boolean antialias = true;

	private boolean allowShortcuts = true;

	private boolean flagBi = true;

	private boolean displayName = false;

	private boolean flagBw = false;

	private String pendingTarget = null;

	private int errorCode = 0;

	private boolean busy2 = false;

	private CacheBuffer textBuffer = new CacheBuffer();

	private boolean allowZoom2 = true;

	protected FontSettings annotationFont = null;

	protected int annotationFontStyle = 0;

	private boolean cropping = false;

	private boolean awaitingReply = false;

	private Object syncLock = new Object();

	private PrefReader preferences = null;

	private boolean aboutShown = true;

	private boolean bookmarkOpen = false;

	private boolean caseSensitive = false;

	private boolean wholeWord = false;

	private boolean printRequested = false;

	private ConnectionHandler connection = null;

	private PageDecoder currentMenu = null;

	private DocumentListener annotationCursor = null;

	private boolean hasPages = false;

	private boolean dialogOpen2 = false;

	private DocumentModel altState = null;

	private boolean flagC3 = false;

	private DocumentView parentDocument = null;

	private boolean newWindowOpen = false;

	private CommandProcessor commandProcessor = null;

	private DocPopupMenu searchMenu = null;

	private int selectedCount = 0;

	private int displayMode = 0;

	private boolean annotationsHidden = false;

	private boolean flagD9 = true;

	private boolean autoLimit = true;

	private boolean finalizing = false;

	private boolean cacheValid = false;

	private boolean exitAllowed = true;

	private boolean printWholeDocument = true;

	private boolean savePageByDefault = false;

	private boolean compact = false;

	private boolean displayMode2 = true;

	private boolean autoLoad = true;

	private boolean autoSave2 = true;

	private boolean rotated = false;

	private Frame ownerFrame = null;

	private AppletContext appletContext = null;

	private Applet applet = null;

	private boolean flagE1 = false;

	private NamedThread highlightLoader = null;

	private boolean embedded = false;

	private boolean hasBookmark = false;

	private static int instanceCount = 0;

	private String signatureSelectorUrl = null;

	private String signatureSelectorWindow = null;

	private NamedThread bookmarkTarget = null;

	private int currentPage2 = 0;

	private boolean pageFit = true;

	/**
	 * This holds the last modifiers passed to handleCommand, stored even when the command is
	 * ignored. openurl resets it to 0.
	 */
	private int eventModifiers = 0;

	private boolean clearOnClose = false;

	private String docTitle = null;

	private boolean statisticsSuspended = true;

	private boolean collectStatistics = false;

	private int depth = 0;

	private boolean alternateTransforms = false;

	private boolean autoResolution = true;

	private boolean batchMode = false;

	private boolean actionsEnabled = false;

	private boolean fillWindow = false;

	private boolean exporting2 = false;

	private int offsetY = 0;

	private boolean dragging2 = false;

	private boolean clipboardEnabled = true;

	private boolean linkFollowed = false;

	private ItemMap hiddenItemNames = new ItemMap("jiDocument1");

	/**
	 * Keys found inside annotation style names override the style's line color. adCanvas2 does the
	 * same for the fill color.
	 */
	protected ItemMap adCanvas1 = new ItemMap("jiDocumentAD1");

	protected ItemMap adCanvas2 = new ItemMap("jiDocumentAD2");

	private AppUtil pageSettings = null;

	private boolean alwaysSaveAll = false;

	private boolean adjustEnabled = true;

	private boolean runningStandalone = false;

	private boolean exitEnabled = false;

	private boolean allowItems = true;

	private boolean annotsUpdated = false;

	private boolean invertAllowed = false;

	private boolean itemsDirty = false;

	private boolean dirtyMark = false;

	private static boolean initialized = false;

	private NamedThread loaderThread = null;

	private Thread workerThread = null;

	private boolean allowLoad = true;

	private boolean enabledTools = true;

	private boolean autoSave4 = true;

	private boolean compressed3 = false;

	private boolean canSave = true;

	private boolean canPrint = true;

	private String findText = null;

	private boolean fitToWindow = true;

	private boolean changing = false;

	private boolean autoSaveAll = false;

	private boolean autoSaveOnClose = true;

	private boolean[] pageStates = null;

	private boolean reverseMagnifierModifier = false;

	private boolean alternateMagnifierModifier = false;

	private boolean autoCreate = true;

	private ItemMap customCommands = new ItemMap("jiDocument5"); // Custom item names

	protected AnnotationSet annotationLayer2 = null;

	private boolean allowAnnots = true;

	private boolean annotLocked = false;

	private boolean annotSelected = true;

	private boolean printSelectionAllowed = true;

	private URL homeUrl = null;

	private String debugTag = null;

	private boolean animating2 = false;

	/**
	 * These flags are toggled by the link commands and mirrored into preferences.
	 */
	private ActionFlags linkOptions = new ActionFlags();

	private boolean skipClose = false;

	private boolean hasLoadedOnce = false;

	private boolean navigationPending = false;

	private int navigationCount = 0;

	static final Object staticLock = new Object();

	final Object lock1 = new Object();

	final Object lock2 = new Object();

	private boolean extendedCommands = false;

	private boolean exitMessage = false;

	private NamedThread burner = null;

	private boolean annotOnTop = false;

	private int pendingStep = 1;

	private String[][] bookmarkEntries = null;

	private ButtonConfig[] buttonsGroupD = null;

	private ButtonConfig[] annotationStyles = null;

	/**
	 * Its length offsets the search history items in the search menu.
	 */
	private ButtonConfig[] extraItems = null;

	private Dimension annotationSize = new Dimension(0, 0);

	private Dimension annotationMinSize = new Dimension(0, 0);

	private Dimension itemMinSize = new Dimension(0, 0);

	private ToolPanel toolPanel1 = null;

	private ToolPanel toolPanel2 = null;

	private ToolPanel toolPanel3 = null;

	private boolean paintPending = false;

	private boolean closing10 = false;

	private boolean preferSelectionPrint = false;

	private DocumentView parentView = null;

	/**
	 * Runs the toolbar or menu command named by command. The modifiers value carries
	 * the modifier bits of the triggering event (1/2 and 4/8 select alternate behaviour).
	 */
	public final void handleCommand(String command, int modifiers, Point point, ActionEvent event) {
		// This is recorded before the enabled check, so even an ignored command updates
		// eventModifiers.
		eventModifiers = modifiers;
		// Commands are dropped while actions are disabled, and the enabled state is left
		// untouched.
		if (!actionsEnabled)
			return;
		if (command == null)
			return;
		// The view stays disabled while a command runs, and every exit path re-enables it.
		setEnabled(false);
		try {
			// Pending work in the command processor is handled before the new command runs.
			if (commandProcessor != null)
				commandProcessor.processPending();
			// Every literal compared below is lowercase, because the command is lowercased here.
			String actionName = command.toLowerCase();
			// Branches are tested in order, some on prefixes, so a prefix test must not swallow a
			// later command. For that reason the res branch below excludes "reset", which keeps
			// resetbrightness, resetcontrast and resetluminance out of it. "annotcustom" does not
			// start with "custom", so it is not caught here.
			if (actionName.startsWith("custom")) {
				// "custom3" reads slot 3, and a suffix that is not a number reads as slot 0. If
				// the slot is empty, the method reaches its end with no action.
				int index = AppUtil.toInt(actionName.substring(6), 0);
				String customCommand = (String) customCommands.valueAt(index);
				if (customCommand != null) {
					customCommand = customCommand.toLowerCase();
					buildPageMessage(this, 11, customCommand, getPageNumber(), getPageCount(), 0, 0);
					// The early return skips the final setEnabled(true), so it is repeated here.
					setEnabled(true);
					return;
				}
			} else if (actionName.equals("signaturepicker")) {
				buildPageMessage(this, 36, "signature picker", 1, 1, 0, 0);
				if (signatureSelectorUrl != null) {
					try {
						URL url = new URL(signatureSelectorUrl);
						if (signatureSelectorWindow == null) {
							Log.warning(debugTag, (new StringBuffer(String.valueOf(String.valueOf(displayName))))
									.append(": No signature selector window name was ")
									.append("specified for signature picker - using '_blank'").toString());
							// The default is stored in the field, so this warning appears at most
							// once per view.
							signatureSelectorWindow = "_blank";
						}
						AppletContext context = applet.getAppletContext();
						context.showDocument(url, signatureSelectorWindow);
					} catch (Exception ex) {
						// Any failure while building the URL or reaching the applet context is
						// reported as an invalid URL.
						Log.warning(debugTag, (new StringBuffer(String.valueOf(String.valueOf(displayName))))
								.append(": An invalid signature selector URL has been supplied").toString());
					}
				} else {
					Log.warning(debugTag, (new StringBuffer(String.valueOf(String.valueOf(displayName))))
							.append(": The signature selector URL is not set").toString());
				}
			} else if (actionName.startsWith("annotcustom")) {
				actionName.substring(11);
				if (annotationStyles != null) {
					// The style is looked up by the whole lowercase command, with the
					// "annotcustom" prefix included.
					int styleIndex = indexOfItem(actionName, annotationStyles);
					if (styleIndex >= 0) {
						Color lineColor = annotationStyles[styleIndex].lineColor;
						Color fillColor = annotationStyles[styleIndex].fillColor;
						String annotationType = annotationStyles[styleIndex].type;
						if (adCanvas1 != null) {
							// The first key found inside the style name, ignoring case, overrides
							// the line color, and later matching keys are ignored. For example,
							// key "red" matches style "Red Box".
							for (int i = 0; i < adCanvas1.size(); i++) {
								String key = (String) adCanvas1.keyAt(i);
								if (annotationStyles[styleIndex].name.toLowerCase().indexOf(key.toLowerCase()) >= 0) {
									lineColor = (Color) adCanvas1.get(key);
									break;
								}
							}
						}
						// Fill colors are overridden the same way from adCanvas2, with the first
						// contained key winning.
						if (adCanvas2 != null) {
							for (int i = 0; i < adCanvas2.size(); i++) {
								String key = (String) adCanvas2.keyAt(i);
								if (annotationStyles[styleIndex].name.toLowerCase().indexOf(key.toLowerCase()) >= 0) {
									fillColor = (Color) adCanvas2.get(key);
									break;
								}
							}
						}
						// Conversion runs after the overrides, so overridden colors are reduced to
						// monochrome too.
						if (lineColor != null && AppUtil.isMonochromeDisplay())
							lineColor = AppUtil.toMonochrome(lineColor);
						if (fillColor != null && AppUtil.isMonochromeDisplay())
							fillColor = AppUtil.toMonochrome(fillColor);
						// The style's own font is used when custom fonts are enabled or the style
						// carries a font. Otherwise the font settings are reloaded.
						if (AppUtil.customFontsEnabled() || annotationStyles[styleIndex].hasFont) {
							annotationFont = annotationStyles[styleIndex].font;
							annotationFontStyle = annotationStyles[styleIndex].fontStyle;
						} else {
							loadFontSettings();
						}
						// The annotation layer is created on demand, and only when autoCreate is
						// set.
						if (autoCreate && annotationLayer2 == null)
							createAnnotationLayer();
						engine.drawText(9, lineColor, fillColor, annotationType, annotationFont, annotationFontStyle,
								annotationStyles[styleIndex].lineWidth, annotationStyles[styleIndex].lineStyle,
								annotationStyles[styleIndex].transparent, annotationStyles[styleIndex].filled,
								annotationStyles[styleIndex].opacity);
						// The early return skips the final setEnabled(true), so it is repeated
						// here.
						setEnabled(true);
						return;
					}
				}
			} else if (actionName.startsWith("depth")) {
				try {
					// "depth8" gives 8. A suffix that is not a number is ignored.
					int newDepth = Integer.parseInt(actionName.substring(5));
					// Thumbnails, layout and generation are restarted only when the depth actually
					// changes.
					if (getPixelDepth() != newDepth) {
						setPixelDepth(newDepth);
						engine.startThumbnails();
						engine.stopThumbnails();
						engine.resetThumbnails();
						engine.updateLayout();
						engine.startGeneration();
					}
				} catch (NumberFormatException ex) {
				}
			} else if ((actionName.startsWith("res")) && !actionName.startsWith("reset") || actionName.startsWith("oires")) {
				// "oires..." applies to the stored preference, "res..." to this view
				boolean preferenceOnly = false;
				boolean changed = false;
				try {
					if (actionName.startsWith("oires")) {
						preferenceOnly = true;
						// "oires150" becomes "res150" here, so the substring(3) below reads 150
						// for both forms.
						actionName = actionName.substring(2);
					}
					// A suffix that is not a number lands in the catch, where only resautolimit is
					// acted on.
					int resolution = Integer.parseInt(actionName.substring(3));
					if (!preferenceOnly) {
						if (getResolution() != resolution) {
							changed = true;
							setResolution(resolution);
						}
					} else if (preferences != null) {
						// The stored preference never goes below 50; for example, oires30 stores
						// 50. The view resolution set above is not clamped.
						int limited = resolution;
						if (limited < 50)
							limited = 50;
						if (preferences.getResolution(this) != limited) {
							preferences.setResolution(limited, this);
							changed = true;
						}
					}
				} catch (NumberFormatException ex) {
					if (actionName.equals("resautolimit")) {
						if (!preferenceOnly) {
							changed = true;
							setAutoLimitResolution(!isAutoLimitResolution());
						} else if (preferences != null) {
							preferences.setAutoLimit(preferences.getAutoLimit(this), this);
							changed = true;
						}
					}
				}
				// Layout and generation are redone only when a value actually changed.
				if (changed) {
					engine.updateLayout();
					engine.startGeneration();
				}
			} else if (actionName.startsWith("popres")) {
				boolean changed = false;
				try {
					int resolution = Integer.parseInt(actionName.substring(6));
					if (engine != null && engine.getFilter() != null) {
						Filter filter = engine.getFilter();
						if (filter != null) {
							// This is clamped to at least 50 as well. It is applied only when the
							// filter supports resolution changes and the value differs.
							int limited = resolution;
							if (limited < 50)
								limited = 50;
							if (filter.supportsResolutionChange() && filter.getResolution() != limited) {
								filter.setResolution(limited);
								changed = true;
							}
						}
					}
				} catch (NumberFormatException ex) {
					if (actionName.equals("popresautolimit") && engine != null && engine.getFilter() != null) {
						Filter filter = engine.getFilter();
						if (filter != null && filter.supportsResolutionChange()) {
							filter.setAutoLimitResolution(!filter.getAutoLimitResolution());
							changed = true;
						}
					}
				}
				if (changed) {
					engine.updateLayout();
					engine.startGeneration();
				}
			} else if (actionName.equals("toolpanel1")) {
				toggleToolPanel(toolPanel1);
				// The expanded state is persisted only when flagBw is clear.
				if (preferences != null && !flagBw)
					preferences.setToolPanel1Visible(toolPanel1.isExpanded(), this);
			} else if (actionName.equals("toolpanel2")) {
				toggleToolPanel(toolPanel2);
				if (preferences != null && !flagBw)
					preferences.setToolPanel2Visible(toolPanel2.isExpanded(), this);
			} else if (actionName.equals("toolpanel3")) {
				toggleToolPanel(toolPanel3);
				if (preferences != null && !flagBw)
					preferences.setToolPanel3Visible(toolPanel3.isExpanded(), this);
				// Annotation editing is off while tool panel 3 is expanded and on while it is
				// collapsed.
				setAnnotationEditing(!toolPanel3.isExpanded());
			} else if (actionName.equals("sepall")) {
				showAllSeparations();
			} else if (actionName.equals("sepc")) {
				if (engine.isSeparationVisible(2))
					engine.hideSeparation(2);
				else
					engine.showSeparation(2);
				updateSeparations();
			} else if (actionName.equals("sepm")) {
				if (engine.isSeparationVisible(3))
					engine.hideSeparation(3);
				else
					engine.showSeparation(3);
				updateSeparations();
			} else if (actionName.equals("sepy")) {
				if (engine.isSeparationVisible(4))
					engine.hideSeparation(4);
				else
					engine.showSeparation(4);
			} else if (actionName.equals("sepk")) {
				if (engine.isSeparationVisible(1))
					engine.hideSeparation(1);
				else
					engine.showSeparation(1);
				updateSeparations();
			} else if (actionName.equals("enhanceauto")) {
				setEnhancement(true, 0);
			} else if (actionName.equals("enhance1")) {
				setEnhancement(true, 1);
			} else if (actionName.equals("enhance2")) {
				setEnhancement(true, 2);
			} else if (actionName.equals("enhance3")) {
				setEnhancement(true, 3);
			} else if (actionName.equals("enhanceautosharp")) {
				setEnhancement(true, 4);
			} else if (actionName.equals("enhanceautosharper")) {
				setEnhancement(true, 5);
			} else if (actionName.equals("enhance0")) {
				setEnhancement(false, 0);
			} else if (actionName.equals("enhance")) {
				// cycles through the enhancement modes
				if (getEnhancementMode() == 0 && isEnhanceEnabled()) {
					// With feature 224 the cycle runs auto (0), 4, 5, 1, 2, 3, then off. Without
					// it, auto goes straight to 1, and 4 or 5 also step to 1. Any other state,
					// including enhancement disabled, restarts at auto.
					if (FeatureFlags.isEnabled(224))
						setEnhancement(true, 4);
					else
						setEnhancement(true, 1);
				} else if (getEnhancementMode() == 4 && isEnhanceEnabled()) {
					if (FeatureFlags.isEnabled(224))
						setEnhancement(true, 5);
					else
						setEnhancement(true, 1);
				} else if (getEnhancementMode() == 5 && isEnhanceEnabled()) {
					setEnhancement(true, 1);
				} else if (getEnhancementMode() == 1 && isEnhanceEnabled()) {
					setEnhancement(true, 2);
				} else if (getEnhancementMode() == 2 && isEnhanceEnabled()) {
					setEnhancement(true, 3);
				} else if (getEnhancementMode() == 3 && isEnhanceEnabled()) {
					setEnhancement(false, 0);
				} else {
					setEnhancement(true, 0);
				}
			} else if (actionName.equals("pageselect")) {
				selectPage();
			} else if (actionName.equals("clearselect")) {
				clearSelection();
			} else if (actionName.equals("nextd")) {
				// The switch is prepared on the parent view when there is one, otherwise on this
				// view only if it has a parent document. The message is sent either way.
				if (parentView != null)
					parentView.prepareDocumentSwitch(true);
				else if (parentDocument != null)
					prepareDocumentSwitch(true);
				buildPageMessage(this, 16, "next doc", 1, 1, 0, 0);
			} else if (actionName.equals("prevd")) {
				if (parentView != null)
					parentView.prepareDocumentSwitch(true);
				else if (parentDocument != null)
					prepareDocumentSwitch(true);
				buildPageMessage(this, 17, "prev doc", 1, 1, 0, 0);
			} else if (actionName.equals("firstd")) {
				if (parentView != null)
					parentView.prepareDocumentSwitch(true);
				else if (parentDocument != null)
					prepareDocumentSwitch(true);
				buildPageMessage(this, 18, "first doc", 1, 1, 0, 0);
			} else if (actionName.equals("lastd")) {
				if (parentView != null)
					parentView.prepareDocumentSwitch(true);
				else if (parentDocument != null)
					prepareDocumentSwitch(true);
				buildPageMessage(this, 19, "last doc", 1, 1, 0, 0);
			} else if (actionName.equals("open")) {
				// Exactly 16, or bit 1, opens the dialog the way openfile does. Any other value
				// opens it the way openurl does.
				if (modifiers == 16 || (modifiers & 1) > 0)
					showOpenDialog(false);
				else
					showOpenDialog(true);
			} else if (actionName.equals("acmshow")) {
				showCacheManager();
			} else if (actionName.equals("acmclearres")) {
				clearCachedResources(true);
			} else if (actionName.equals("acmcleardoc")) {
				clearCachedDocuments(true);
			} else if (actionName.equals("acmclearmod")) {
				clearCachedModules();
			} else if (actionName.equals("acmclearall")) {
				resetCache(true);
				clearCachedDocuments(false);
				clearCachedResources(false);
				clearCachedModules();
			} else if (actionName.equals("help")) {
				showHelp();
			} else if (actionName.equals("helpurl")) {
				showHelp();
			} else if (actionName.equals("about")) {
				showDialog(engine, 25);
			} else if (actionName.equals("openfile")) {
				showOpenDialog(false);
			} else if (actionName.equals("openurl")) {
				// This is cleared so the dialog does not act on this event's modifiers.
				eventModifiers = 0;
				showOpenDialog(true);
			} else if (actionName.equals("newwin")) {
				try {
					if (!newWindowOpen)
						openNewWindow(!newWindowOpen, -1);
					else {
						setCommandState("newwin", 1);
						setButtonState("newwin", true, buttonsGroupD);
					}
				} catch (Exception ex) {
				}
			} else if (actionName.equals("link")) {
				try {
					setLinkOptions((ActionFlags) null);
					// 16 has bit 2 clear, so this reduces to modifiers != 16. Exactly 16 toggles
					// the link, and any other value shows the link menu; for example, 18 shows the
					// menu.
					if ((modifiers & 2) > 0 || modifiers != 16) {
						showLinkMenu(point);
						setLinked(linkFollowed);
					} else {
						toggleLink();
					}
				} catch (Exception ex) {
				}
			} else if (actionName.equals("linkpage")) {
				try {
					// Each link option flips one flag, stores it in preferences, reapplies the
					// link filters and fires event 49/30. Exceptions are swallowed, so they never
					// reach the general handler.
					linkOptions.linkPage = !linkOptions.linkPage;
					preferences.setLinkPage(linkOptions.linkPage, this);
					applyLinkFilters();
					fireEvent(new PageEvent(this, 49, 30), 0, 0, false);
				} catch (Exception ex) {
				}
			} else if (actionName.equals("linkviewmode")) {
				try {
					linkOptions.linkViewMode = !linkOptions.linkViewMode;
					preferences.setLinkViewMode(linkOptions.linkViewMode, this);
					applyLinkFilters();
					fireEvent(new PageEvent(this, 49, 30), 0, 0, false);
				} catch (Exception ex) {
				}
			} else if (actionName.equals("linkthumbs")) {
				try {
					linkOptions.linkThumbs = !linkOptions.linkThumbs;
					preferences.setLinkThumbs(linkOptions.linkThumbs, this);
					applyLinkFilters();
					fireEvent(new PageEvent(this, 49, 30), 0, 0, false);
				} catch (Exception ex) {
				}
			} else if (actionName.equals("linkzoom")) {
				try {
					linkOptions.linkZoom = !linkOptions.linkZoom;
					preferences.setLinkZoom(linkOptions.linkZoom, this);
					applyLinkFilters();
					fireEvent(new PageEvent(this, 49, 30), 0, 0, false);
				} catch (Exception ex) {
				}
			} else if (actionName.equals("linkscroll")) {
				try {
					linkOptions.linkScroll = !linkOptions.linkScroll;
					preferences.setLinkScroll(linkOptions.linkScroll, this);
					applyLinkFilters();
					fireEvent(new PageEvent(this, 49, 30), 0, 0, false);
				} catch (Exception ex) {
				}
			} else if (actionName.equals("linkmagnifier")) {
				try {
					linkOptions.linkMagnifier = !linkOptions.linkMagnifier;
					preferences.setLinkMagnifier(linkOptions.linkMagnifier, this);
					applyLinkFilters();
					fireEvent(new PageEvent(this, 49, 30), 0, 0, false);
				} catch (Exception ex) {
				}
			} else if (actionName.equals("linkinvert")) {
				try {
					linkOptions.linkInvert = !linkOptions.linkInvert;
					preferences.setLinkInvert(linkOptions.linkInvert, this);
					applyLinkFilters();
					fireEvent(new PageEvent(this, 49, 30), 0, 0, false);
				} catch (Exception ex) {
				}
			} else if (actionName.equals("linkflip")) {
				try {
					linkOptions.linkFlip = !linkOptions.linkFlip;
					preferences.setLinkFlip(linkOptions.linkFlip, this);
					applyLinkFilters();
					fireEvent(new PageEvent(this, 49, 30), 0, 0, false);
				} catch (Exception ex) {
				}
			} else if (actionName.equals("linkrotate")) {
				try {
					linkOptions.linkRotate = !linkOptions.linkRotate;
					preferences.setLinkRotate(linkOptions.linkRotate, this);
					applyLinkFilters();
					fireEvent(new PageEvent(this, 49, 30), 0, 0, false);
				} catch (Exception ex) {
				}
			} else if (actionName.equals("linkshowannotations")) {
				try {
					linkOptions.linkShowAnnotations = !linkOptions.linkShowAnnotations;
					preferences.setLinkShowAnnotations(linkOptions.linkShowAnnotations, this);
					applyLinkFilters();
					fireEvent(new PageEvent(this, 49, 30), 0, 0, false);
				} catch (Exception ex) {
				}
			} else if (actionName.equals("casesensitive")) {
				caseSensitive = !caseSensitive;
				preferences.setCaseSensitive(caseSensitive, this);
			} else if (actionName.equals("wholeword")) {
				wholeWord = !wholeWord;
				preferences.setWholeWord(wholeWord, this);
			} else if (actionName.startsWith("searchhistory")) {
				// history entries follow the fixed search menu items and a separator
				int historyIndex = AppUtil.toInt(actionName.substring("searchhistory".length()), -1);
				// History items sit after the extraItems entries plus one more item. With 3 extra
				// items, "searchhistory0" is item 4. A suffix that is not a number gives -1 and is
				// ignored.
				if (searchMenu != null && historyIndex >= 0
						&& searchMenu.getItemCount() > extraItems.length + 1 + historyIndex) {
					MenuItem menuItem = (CommandMenuItem) searchMenu.getItem(extraItems.length + 1 + historyIndex);
					if (menuItem != null)
						engine.search(menuItem.getLabel(), true);
				}
			} else if (actionName.equals("close")) {
				// Bits 4/8 select the alternate close only while feature 111 is on.
				boolean modifierDown = (modifiers & 8) > 0 || (modifiers & 4) > 0;
				if (modifierDown && FeatureFlags.isEnabled(111)) {
					try {
						// An open document is closed first. Failing that, a page is closed when
						// the current page is not the last. On the last page, only feature 196 is
						// set from exitMessage.
						if (hasOpenDocuments())
							closeDocument();
						else if (getPageNumber() < getPageCount())
							closePage();
						else
							FeatureFlags.set(196, exitMessage);
					} catch (Exception ex) {
					}
				} else {
					if (collectStatistics && !statisticsSuspended)
						AppUtil.closeCount++;
					// The close work runs on its own NamedThread, not on the calling thread.
					CloseTask closeTask = new CloseTask();
					new NamedThread(debugTag, closeTask).start();
				}
			} else if (actionName.equals("savedocument")) {
				saveDocument();
			} else if (actionName.equals("save")) {
				// alwaysSaveAll wins outright. When a page can be saved, savePageByDefault wins
				// over the modifier, and exactly 16 saves the document. When a page cannot be
				// saved, the document is saved.
				if (alwaysSaveAll)
					saveAllPages();
				else if (canSavePage()) {
					if (savePageByDefault)
						savePage();
					else if (modifiers == 16)
						saveDocument();
					else
						savePage();
				} else {
					saveDocument();
				}
			} else if (actionName.equals("savepage")) {
				savePage();
			} else if (actionName.equals("saveselected")) {
				saveSelectedPages();
			} else if (actionName.equals("saveall")) {
				saveAllPages();
			} else if (actionName.equals("saveattachments")) {
				saveAttachments();
			} else if (actionName.equals("exit")) {
				// Exit is honoured only when standalone or when exit is enabled.
				if (runningStandalone || exitEnabled)
					stopApplet();
			} else if (actionName.equals("clipcopy")) {
				copyToClipboard();
			} else if (actionName.equals("clipcopyarea")) {
				copyAreaToClipboard();
			} else if (actionName.equals("clipempty")) {
				// The clipboard is cleared whichever way the setting flips.
				setClearClipboard(!isClearClipboard());
				clearClipboard();
			} else if (actionName.equals("print")) {
				// printRequested is set before any print path runs, even when only the menu opens.
				printRequested = true;
				// 19 is 16 with bits 1 and 2 set. It prints the visible area directly, without a
				// menu.
				if (modifiers == 19)
					printVisible();
				else if (isPrintMenuEnabled()) {
					if (printWholeDocument) {
						// Opening the print menu reads event.getSource(), so event must be
						// non-null here. A null event ends in the general exception handler.
						if (modifiers != 16)
							showPrintMenu(point, (Component) event.getSource());
						else if (selectedCount > 0 && preferSelectionPrint && printSelectionAllowed)
							printSelected();
						else
							printDocument();
					} else {
						if ((modifiers & 1) > 0 || modifiers != 16)
							showPrintMenu(point, (Component) event.getSource());
						else
							printPage();
					}
				} else if (modifiers != 16)
					showPrintMenu(point, (Component) event.getSource());
				else
					printPage();
			} else if (actionName.equals("printpage")) {
				printRequested = true;
				printPage();
			} else if (actionName.equals("printrange")) {
				printRequested = true;
				printRange();
			} else if (actionName.equals("printdocument")) {
				printRequested = true;
				printDocument();
			} else if (actionName.equals("printvisible")) {
				printRequested = true;
				printVisible();
			} else if (actionName.equals("printtransformed")) {
				printRequested = true;
				printTransformed();
			} else if (actionName.equals("printselected")) {
				printRequested = true;
				// Nothing prints unless some pages are selected and selection printing is allowed.
				if (selectedCount > 0 && printSelectionAllowed)
					printSelected();
			} else if (actionName.equals("printmono")) {
				// Both settings are written together so only one of monochrome and color is
				// active.
				setPrintMonochrome(true);
				setPrintColor(false);
			} else if (actionName.equals("printcolor")) {
				setPrintMonochrome(false);
				setPrintColor(true);
			} else if (actionName.equals("printoriginalsize")) {
				setPrintOriginalSize(!isPrintOriginalSize());
			} else if (actionName.equals("quickstart")) {
				setQuickStart(!preferences.isQuickStart(false, this), true);
			} else if (actionName.equals("printstickynotes")) {
				if (engine != null) {
					boolean printNotes = !engine.isPrintStickyNotes();
					// The new value is stored only when preferences exist, but the engine setting
					// is always applied.
					if (preferences != null)
						preferences.setBoolean("printStickyNotes", printNotes, this);
					setPrintStickyNotes(printNotes);
				}
			} else if (actionName.equals("printstickynotestext")) {
				if (engine != null) {
					boolean printNotesText = !engine.isPrintStickyNotesText();
					if (preferences != null)
						preferences.setBoolean("printStickyNotesText", printNotesText, this);
					setPrintStickyNotesText(printNotesText);
				}
			} else if (actionName.equals("zoomarea")) {
				zoomArea();
			} else if (actionName.equals("crop")) {
				setCropMode(!isCropMode());
			} else if (actionName.equals("undo")) {
				undo();
			} else if (actionName.equals("scrolleast")) {
				scrollEast();
			} else if (actionName.equals("scrollwest")) {
				scrollWest();
			} else if (actionName.equals("scrollnorth")) {
				scrollNorth();
			} else if (actionName.equals("scrollsouth")) {
				scrollSouth();
			} else if (actionName.equals("abortprinting")) {
				abortPrinting();
			} else if (actionName.equals("zoomin")) {
				// Bits 1/2 set the first argument unconditionally. Bits 4/8 count for the second
				// argument only with feature 111.
				zoomIn((modifiers & 2) > 0 || (modifiers & 1) > 0,
						((modifiers & 8) > 0 || (modifiers & 4) > 0) && FeatureFlags.isEnabled(111));
			} else if (actionName.equals("zoom100")) {
				zoomTo100();
			} else if (actionName.equals("magnify")) {
				boolean altDown = ((modifiers & 8) > 0 || (modifiers & 4) > 0) && FeatureFlags.isEnabled(111);
				// With secondary modifiers, bits 1/2 (gated by feature 111) steer the magnifier
				// option. Otherwise bits 4/8 do. reverseMagnifierModifier inverts whichever
				// applies.
				if (AppUtil.useSecondaryModifiers(debugTag)) {
					boolean shiftDown = ((modifiers & 2) > 0 || (modifiers & 1) > 0) && FeatureFlags.isEnabled(111);
					if (alternateMagnifierModifier) {
						if (reverseMagnifierModifier)
							setMagnifier(!isMagnifierShown(), !shiftDown);
						else
							setMagnifier(!isMagnifierShown(), shiftDown);
					} else if (reverseMagnifierModifier)
						setMagnifier(!isMagnifierShown(), !shiftDown);
					else
						setMagnifier(!isMagnifierShown(), shiftDown);
				} else if (reverseMagnifierModifier)
					setMagnifier(!isMagnifierShown(), !altDown);
				else
					setMagnifier(!isMagnifierShown(), altDown);
			} else if (actionName.equals("zoomout")) {
				zoomOut((modifiers & 2) > 0 || (modifiers & 1) > 0,
						((modifiers & 8) > 0 || (modifiers & 4) > 0) && FeatureFlags.isEnabled(111));
			} else if (actionName.equals("thumbslarger")) {
				enlargeThumbnails();
			} else if (actionName.equals("thumbssmaller")) {
				shrinkThumbnails();
			} else if (actionName.equals("thumbsreset")) {
				Dimension dimension = getThumbnailSize();
				// 120 by 120 is the default size. Thumbnails are reloaded only when the size
				// differs.
				if (dimension.width != 120 || dimension.height != 120) {
					setThumbnailSize(new Dimension(120, 120));
					engine.reloadThumbnails(engine.getThumbnailPage(), true, true);
				}
			} else if (actionName.equals("info")) {
				showInfo();
			} else if (actionName.equals("rotr")) {
				// Java binds "|" tighter than "&&", so this reads as (bits 1/2 or bits 4/8) and
				// feature 111. With feature 111 off, no modifier selects the alternate transform.
				// For example, modifiers 1 flips the default only while 111 is on.
				boolean useAlternate = ((modifiers & 2) > 0 || (modifiers & 1) > 0)
						| ((modifiers & 8) > 0 || (modifiers & 4) > 0) && FeatureFlags.isEnabled(111);
				// alternateTransforms is the default choice. A qualifying modifier inverts it
				// rather than forcing the alternate path.
				boolean alternate = alternateTransforms;
				if (useAlternate)
					alternate = !alternate;
				if (alternate)
					rotateRightAlternate();
				else
					rotateRight();
			} else if (actionName.equals("rotl")) {
				// As for rotr, the precedence means either modifier group counts only while
				// feature 111 is on.
				boolean useAlternate = ((modifiers & 2) > 0 || (modifiers & 1) > 0)
						| ((modifiers & 8) > 0 || (modifiers & 4) > 0) && FeatureFlags.isEnabled(111);
				boolean alternate = alternateTransforms;
				if (useAlternate)
					alternate = !alternate;
				if (alternate)
					rotateLeftAlternate();
				else
					rotateLeft();
			} else if (actionName.equals("rotv")) {
				// Either modifier group counts only with feature 111, because "|" is evaluated
				// before "&&".
				boolean useAlternate = ((modifiers & 2) > 0 || (modifiers & 1) > 0)
						| ((modifiers & 8) > 0 || (modifiers & 4) > 0) && FeatureFlags.isEnabled(111);
				boolean alternate = alternateTransforms;
				if (useAlternate)
					alternate = !alternate;
				if (alternate)
					rotate180Alternate();
				else
					rotate180();
			} else if (actionName.equals("fliph")) {
				// The same precedence applies, so bits 1/2 alone have no effect while feature 111
				// is off.
				boolean useAlternate = ((modifiers & 2) > 0 || (modifiers & 1) > 0)
						| ((modifiers & 8) > 0 || (modifiers & 4) > 0) && FeatureFlags.isEnabled(111);
				boolean alternate = alternateTransforms;
				if (useAlternate)
					alternate = !alternate;
				if (alternate)
					flipHorizontalAlternate();
				else
					flipHorizontal();
			} else if (actionName.equals("flipv")) {
				// Either modifier group counts only with feature 111, because "|" is evaluated
				// before "&&".
				boolean useAlternate = ((modifiers & 2) > 0 || (modifiers & 1) > 0)
						| ((modifiers & 8) > 0 || (modifiers & 4) > 0) && FeatureFlags.isEnabled(111);
				boolean alternate = alternateTransforms;
				if (useAlternate)
					alternate = !alternate;
				if (alternate)
					flipVerticalAlternate();
				else
					flipVertical();
			} else if (actionName.equals("best")) {
				// Statistics are counted only while collected and not suspended.
				if (collectStatistics && !statisticsSuspended)
					AppUtil.bestFitCount++;
				setZoomMode(2);
				// Fit commands move thumbnail view (5) and two-page view (6) back to page view
				// (0).
				if (getViewMode() == 5 || getViewMode() == 6)
					setViewMode(0);
			} else if (actionName.equals("ftow")) {
				if (collectStatistics && !statisticsSuspended)
					AppUtil.fitWidthCount++;
				setFitMode(1);
				if (getViewMode() == 5 || getViewMode() == 6)
					setViewMode(0);
			} else if (actionName.equals("ftoh")) {
				if (collectStatistics && !statisticsSuspended)
					AppUtil.fitHeightCount++;
				setFitMode(0);
				if (getViewMode() == 5 || getViewMode() == 6)
					setViewMode(0);
			} else if (actionName.equals("thumbsimages")) {
				setThumbnailMode(0);
			} else if (actionName.equals("thumbstext")) {
				setThumbnailMode(1);
			} else if (actionName.equals("thumbsearch")) {
				setThumbnailMode(4);
			} else if (actionName.equals("thumbsdocimages")) {
				setThumbnailMode(2);
			} else if (actionName.equals("thumbsdoctext")) {
				setThumbnailMode(3);
			} else if (actionName.equals("thumbsswitch")) {
				// Any mode other than 0 switches back to 0.
				if (getThumbnailMode() == 0)
					setThumbnailMode(1);
				else
					setThumbnailMode(0);
			} else if (actionName.equals("thumbsdelete")) {
				deleteThumbnails(true, -1, ThumbnailStore.getDefault());
				// After deleting, the view returns to page mode.
				setViewMode(0);
			} else if (actionName.equals("page")) {
				setDetachedView(false);
				setViewMode(0);
			} else if (actionName.equals("thumbs")) {
				// Bit 2, or bits 4/8 with feature 111, detaches the view; bit 1 alone does not.
				// View modes are thumbs 5, twopage 6, thumbsleft 1, thumbstop 2, thumbsright 3 and
				// thumbsbottom 4.
				boolean altDown = (modifiers & 8) > 0 || (modifiers & 4) > 0;
				boolean shiftDown = (modifiers & 2) > 0;
				boolean forced = altDown && FeatureFlags.isEnabled(111);
				setDetachedView(shiftDown || forced);
				setViewMode(5);
			} else if (actionName.equals("twopage")) {
				boolean altDown = (modifiers & 8) > 0 || (modifiers & 4) > 0;
				boolean shiftDown = (modifiers & 2) > 0;
				boolean forced = altDown && FeatureFlags.isEnabled(111);
				setDetachedView(shiftDown || forced);
				setViewMode(6);
			} else if (actionName.equals("thumbsleft")) {
				boolean altDown = (modifiers & 8) > 0 || (modifiers & 4) > 0;
				boolean shiftDown = (modifiers & 2) > 0;
				boolean forced = altDown && FeatureFlags.isEnabled(111);
				setDetachedView(shiftDown || forced);
				setViewMode(1);
			} else if (actionName.equals("thumbstop")) {
				boolean altDown = (modifiers & 8) > 0 || (modifiers & 4) > 0;
				boolean shiftDown = (modifiers & 2) > 0;
				boolean forced = altDown && FeatureFlags.isEnabled(111);
				setDetachedView(shiftDown || forced);
				setViewMode(2);
			} else if (actionName.equals("thumbsright")) {
				boolean altDown = (modifiers & 8) > 0 || (modifiers & 4) > 0;
				boolean shiftDown = (modifiers & 2) > 0;
				boolean forced = altDown && FeatureFlags.isEnabled(111);
				setDetachedView(shiftDown || forced);
				setViewMode(3);
			} else if (actionName.equals("thumbsbottom")) {
				boolean altDown = (modifiers & 8) > 0 || (modifiers & 4) > 0;
				boolean shiftDown = (modifiers & 2) > 0;
				boolean forced = altDown && FeatureFlags.isEnabled(111);
				setDetachedView(shiftDown || forced);
				setViewMode(4);
			} else if (actionName.equals("increasebrightness")) {
				increaseBrightness();
			} else if (actionName.equals("decreasebrightness")) {
				decreaseBrightness();
			} else if (actionName.equals("resetbrightness")) {
				resetBrightness();
			} else if (actionName.equals("increasecontrast")) {
				increaseContrast();
			} else if (actionName.equals("decreasecontrast")) {
				decreaseContrast();
			} else if (actionName.equals("resetcontrast")) {
				resetContrast();
			} else if (actionName.equals("increaseluminance")) {
				increaseLuminance();
			} else if (actionName.equals("decreaseluminance")) {
				decreaseLuminance();
			} else if (actionName.equals("resetluminance")) {
				resetLuminance();
			} else if (actionName.equals("invert")) {
				// This is counted whenever statistics are not suspended, even with
				// collectStatistics off. The count reads the state before the toggle, so inverting
				// an already inverted view counts as an uninvert.
				if (!statisticsSuspended) {
					if (isInverted())
						AppUtil.uninvertCount++;
					else
						AppUtil.invertCount++;
				}
				// Either modifier group counts only with feature 111, because "|" is evaluated
				// before "&&".
				boolean useAlternate = ((modifiers & 2) > 0 || (modifiers & 1) > 0)
						| ((modifiers & 8) > 0 || (modifiers & 4) > 0) && FeatureFlags.isEnabled(111);
				boolean alternate = alternateTransforms;
				if (useAlternate)
					alternate = !alternate;
				if (alternate)
					invertAlternate();
				else
					setInverted(!isInverted());
			} else if (actionName.equals("imagebackcolor")) {
				chooseBackgroundColor();
			} else if (actionName.equals("imageforecolor")) {
				chooseForegroundColor();
			} else if (actionName.equals("imagegrayscale")) {
				setGrayscale(!isGrayscale());
			} else if (actionName.equals("displayprog1")) {
				// The flag is flipped first, so the stored preference and the display update read
				// the new value.
				FeatureFlags.set(183, !FeatureFlags.isEnabled(183));
				if (preferences != null)
					preferences.setProgressiveDisplay1(FeatureFlags.isEnabled(183), this);
				updateProgressiveDisplay();
			} else if (actionName.equals("displayprog2")) {
				FeatureFlags.set(182, !FeatureFlags.isEnabled(182));
				if (preferences != null)
					preferences.setProgressiveDisplay2(FeatureFlags.isEnabled(182), this);
				updateProgressiveDisplay();
			} else if (actionName.equals("optperf")) {
				if (canOptimizePerformance()) {
					// The toggle needs both canOptimizePerformance and feature 198, and is ignored
					// otherwise.
					if (FeatureFlags.isEnabled(198)) {
						FeatureFlags.set(185, !FeatureFlags.isEnabled(185));
						if (preferences != null)
							preferences.setOptimizePerformance(FeatureFlags.isEnabled(185), this);
						updatePerformanceSettings();
					}
				}
			} else if (actionName.equals("newwin")) {
				try {
					if (!newWindowOpen)
						openNewWindow(!newWindowOpen, -1);
					else {
						setCommandState("newwin", 1);
						setButtonState("newwin", true, buttonsGroupD);
					}
				} catch (Exception ex) {
				}
			} else if (actionName.equals("pagenext")) {
				nextPage();
			} else if (actionName.equals("pageprev")) {
				previousPage();
			} else if (actionName.equals("pagefirst")) {
				goToPage(1);
			} else if (actionName.equals("pagelast")) {
				// This navigates only when not already on the last page.
				if (engine.getCurrentPage() != engine.getPageCount(true))
					goToPage(engine.getPageCount(true));
			} else if (actionName.equals("pagegoto")) {
				showGoToPage();
			} else if (actionName.equals("find")) {
				showFind();
			} else if (actionName.equals("annoval")) {
				// The annotation commands read event.getModifiers(), so they need a non-null
				// event.
				createOvalAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("anntext")) {
				createTextAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("anntext2")) {
				createText2Annotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annpolyopen")) {
				createOpenPolygonAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annfreehand")) {
				createFreehandAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annstamp")) {
				createStampAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annpoly")) {
				createPolygonAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annrectangle")) {
				createRectangleAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annredact")) {
				createRedactAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annredactpoly")) {
				createRedactPolygonAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annhighlight")) {
				createHighlightAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annhyperlink")) {
				createHyperlinkAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annhighlightpoly")) {
				createHighlightPolygonAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annnote")) {
				createNoteAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annarrow")) {
				createArrowAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annline")) {
				createLineAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annselect")) {
				setAnnotationSelectMode(!isAnnotationSelectMode());
			} else if (actionName.equals("annedit")) {
				setAnnotationEditing(!isAnnotationEditing());
			} else if (actionName.equals("annrestore")) {
				// Restore is skipped when there are no annotations.
				if (hasAnnotations())
					restoreAnnotations();
			} else if (actionName.equals("annsave")) {
				if (hasAnnotations())
					saveAnnotations(false, false, true);
			} else if (actionName.equals("annburn")) {
				// The second argument follows feature 249.
				burnAnnotations(true, FeatureFlags.isEnabled(249));
			} else if (actionName.equals("adjust")) {
				if (adjustEnabled)
					showAdjustDialog(point);
			} else if (actionName.equals("annruler")) {
				createRulerAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annangle")) {
				createAngleAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("annsquare")) {
				createSquareAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("anncircle")) {
				createCircleAnnotation(actionName, point, event.getModifiers(), null);
			} else if (actionName.equals("pixeldepth")) {
				showPixelDepthMenu(point);
			} else if (actionName.equals("resolution")) {
				showResolutionMenu(point);
			} else if (actionName.equals(String.valueOf(1012).toLowerCase())) {
				// Numeric commands 1012 to 1023 act only with feature 59 and extendedCommands set.
				// 1012 to 1015 set mode 0 to 3, 1016 to 1019 set level 0 to 3, 1020/1021 set the
				// filter and 1022/1023 set the option.
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedMode(0);
			} else if (actionName.equals(String.valueOf(1013).toLowerCase())) {
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedMode(1);
			} else if (actionName.equals(String.valueOf(1014).toLowerCase())) {
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedMode(2);
			} else if (actionName.equals(String.valueOf(1015).toLowerCase())) {
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedMode(3);
			} else if (actionName.equals(String.valueOf(1016).toLowerCase())) {
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedLevel(0);
			} else if (actionName.equals(String.valueOf(1017).toLowerCase())) {
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedLevel(1);
			} else if (actionName.equals(String.valueOf(1018).toLowerCase())) {
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedLevel(2);
			} else if (actionName.equals(String.valueOf(1019).toLowerCase())) {
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedLevel(3);
			} else if (actionName.equals(String.valueOf(1022).toLowerCase())) {
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedOption(0);
			} else if (actionName.equals(String.valueOf(1023).toLowerCase())) {
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedOption(1);
			} else if (actionName.equals(String.valueOf(1020).toLowerCase())) {
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedFilter(0);
			} else if (actionName.equals(String.valueOf(1021).toLowerCase())) {
				if (FeatureFlags.isEnabled(59) && extendedCommands)
					setExtendedFilter(1);
			} else if (actionName.equals("adjustImage".toLowerCase())) {
				// The literal is lowercased above so it can match the lowercased command.
				setAdjustmentShown(true);
			}
		} catch (Exception exception) {
			// Any Exception from a command is reported here. Control then falls to the
			// setEnabled(true) below, so the view is not left disabled.
			AppUtil.handleException(exception, "ButtonClick", this, 30, this, debugTag);
		}
		setEnabled(true);
	}
}
