package ji.document;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.StringTokenizer;

import ji.adjustment.Adjustable;
import ji.adjustment.AdjustmentDialog;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.DocumentCommand;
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
import ji.wang.RestrictedTools;

public class DocumentPanel extends jiPanel implements ActionListener,
		CommandListener, ProgressListener, BorderListener, ScrollListener,
		ActionHandler, MouseListener, ImageStateListener, ItemListener,
		PageListener, ColorListener, Adjustable, LoadListener,
		DocumentListener, ClosingListener, MenuActions, ModeListener {

	private AdjustmentDialog adjustmentDialog = null;
	private DocumentCommand eventDispatcher = null;
	private String[][] bookmarkEntries = null;
	private String[][] annotationEntries = null;
	private String[][] alternateTable = null;

	private String[][] depthFormats = { { "depth1",
			"0, -, 1, 1, 1, 0, 787, 787, 1, 0", "0, 1" },
			{ "depth8", "0, -, 1, 1, 1, 0, 788, 788, 1, 0", "0, 0" },
			{ "depth24", "0, -, 1, 1, 1, 0, 789, 789, 1, 0", "0, 0" } };
	private String[][] annotationOptions = {
			{ "casesensitive", "0, -, 1, 1, 1, 0, 1341, 1341, 1, 0", "0, 0" },
			{ "wholeword", "0, -, 1, 1, 1, 0, 1342, 1342, 1, 0", "0, 0" } };

	private HelpTextListener mouseHandler3 = null;
	private ButtonConfig[] annotationBarsA = null;
	private ButtonConfig[] adjustItems = null;
	private ButtonConfig[] searchItems = null;
	private ButtonConfig[] buttonsGroupD = null;
	private ButtonConfig[] annotItems = null;
	private ButtonConfig[] editItems = null;
	private ButtonConfig[] mainItems = null;
	private ButtonConfig[] fallbackShortcuts = null;
	private ButtonConfig[] fileItems = null;
	private ButtonConfig[] extraItems = null;

	private Dimension bookmarkSize = new Dimension(0, 0);
	private Dimension bookmarkMinSize = new Dimension(0, 0);
	private Dimension annotationSize = new Dimension(0, 0);
	private Dimension annotationMinSize = new Dimension(0, 0);
	private Dimension searchSize = new Dimension(0, 0);
	private Dimension preferredSize = new Dimension(0, 0);
	private Dimension itemSize = new Dimension(0, 0);
	private Dimension itemMinSize = new Dimension(0, 0);

	public static boolean verbose = false;
	private boolean ready = true;
	private DocumentModel host = null;
	private MenuFactory toolbar2 = null;
	private boolean loaded = false;
	private boolean closeRequested = false;
	private boolean showToolbar = true;
	private boolean zoomEnabled = true;
	private boolean zoomEnabled2 = true;
	private boolean toolbarVisible = true;
	private boolean menuVisible = true;
	private boolean statusVisible = true;
	private boolean thumbnailsVisible = true;
	private long lastClickTime = 0;
	private long lastMoveTime = 0;
	private NamedThread overlay = null;
	private boolean busy = false;
	private boolean repaintPending = false;
	private boolean closing = false;
	private boolean fitToWidth = false;
	private String pendingTarget = null;
	private Thread workerThread = null;
	private boolean autoFit = true;
	private boolean initStarted = false;
	private boolean initFinished = false;
	private boolean filterApplied = false;
	private static int activeIndex = -1;
	private boolean errorShown = false;
	private int zoomLevel2 = 1;
	private int fontSize = 12;
	private ItemMap hiddenItemNames = new ItemMap("jiDocument1");
	private boolean adjustEnabled = true;
	private static boolean classInitialized = false;
	private NamedThread statusThread = null;
	private Thread loaderThread = null;
	private boolean allowLoad = true;
	private boolean animating = true;
	private boolean enabledTools = true;
	private boolean adjustFlag = adjustEnabled;
	private AdjustSettings[] depthOptions = null;
	private ItemMap bookmarkNames = new ItemMap("jiDocument3");
	private ItemMap annotationNames = new ItemMap("jiDocument4");
	private ItemMap cacheKey5 = new ItemMap("jiDocument5");
	private ItemMap cacheKey6 = new ItemMap("jiDocument6");
	private ItemMap cacheKey7 = new ItemMap("jiDocument7");
	private URL aboutUrl = null;
	private boolean allowAnnots = true;
	private String statusMessage = null;
	private boolean allowSave2 = true;
	private boolean autoWidth = true;
	private boolean tipsEnabled = true;
	private boolean compact2 = true;
	private boolean gridAnimated = true;
	private String instanceName = null;
	private boolean permissionFlag = false;
	private boolean focusOnLoad = false;
	private ImageCache bottomToolbar = null;
	private boolean cropVisible = false;

	class AdjustSettings {
		int bitDepth = 32;
		boolean applySmoothing = true;
		boolean applySharpen = true;
		boolean applyEdge = true;

		public AdjustSettings(int bitDepth, boolean smoothing, boolean sharpen,
				boolean edge) {
			this.bitDepth = bitDepth;
			this.applySmoothing = smoothing;
			this.applySharpen = sharpen;
			this.applyEdge = edge;
		}

		/**
		 * Copies every field, so changing the copy leaves the source unchanged.
		 */
		public AdjustSettings(AdjustSettings copy) {
			this.bitDepth = copy.bitDepth;
			this.applySmoothing = copy.applySmoothing;
			this.applySharpen = copy.applySharpen;
			this.applyEdge = copy.applyEdge;
		}
	}

	private final void initDepthOptions() {
		// In headless mode depthOptions stays null.
		if (AppUtil.isHeadless())
			return;

		try {
			// The table is built once. Later calls keep the first result even if the colour mode
			// has changed.
			if (depthOptions == null) {
				depthOptions = new AdjustSettings[5];
				// Five depth levels: 1, 4, 8, 24 and 32. Only mode 0 turns the per-depth options
				// on, and every other mode turns them all off and disables adjustment.
				if (AppUtil.getColorDepthMode() == 0) {
					depthOptions[0] = new AdjustSettings(1, true, false, false);
					depthOptions[1] = new AdjustSettings(4, true, true, true);
					depthOptions[2] = new AdjustSettings(8, true, true, true);
					depthOptions[3] = new AdjustSettings(24, true, true, true);
					depthOptions[4] = new AdjustSettings(32, true, true, true);
				} else {
					depthOptions[0] = new AdjustSettings(1, false, false, false);
					depthOptions[1] = new AdjustSettings(4, false, false, false);
					depthOptions[2] = new AdjustSettings(8, false, false, false);
					depthOptions[3] = new AdjustSettings(24, false, false,
							false);
					depthOptions[4] = new AdjustSettings(32, false, false, false);
					adjustEnabled = false;
				}
			}
		} catch (Exception e) {
		}

		// adjustFlag holds the value adjustEnabled had at construction, so clearing adjustEnabled
		// above does not change it.
		if (adjustFlag) {
			setAdjustEnabled(adjustFlag);
		}
	}

	/**
	 * All four size and bounds overrides call this, so layout is re-run whichever overload a
	 * container uses.
	 */
	public final void relayout() {
		layoutComponents();
		// focusOnLoad makes every relayout dispatch a command too.
		if (focusOnLoad) {
			dispatchCommand(instanceName, eventDispatcher);
		}
	}

	public final void setSize(int x, int y) {
		super.setSize(x, y);
		relayout();
	}

	private final boolean placeComponent(Component comp, int x, int y, int w,
			int h) {
		return Environment.setComponentBounds(comp, x, y, w, h);
	}

	public final void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		relayout();
	}

	public final void setSize(Dimension dim) {
		super.setSize(dim);
		relayout();
	}

	public final void setBounds(Rectangle rc) {
		super.setBounds(rc);
		relayout();
	}

	/**
	 * Type 1 goes to bookmarks, and any other value goes to annotations.
	 */
	public final void addItem(String name, int type) {
		if (type == 1) {
			bookmarkNames.add(name);
		} else {
			annotationNames.add(name);
		}
	}

	public final void addEntries(ItemMap items, ItemMap shortcuts) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				bookmarkNames.add(items.get(i));
			}
		}
		if (shortcuts != null) {
			for (int i = 0; i < shortcuts.size(); i++) {
				annotationNames.add(shortcuts.get(i));
			}
		}
	}

	public final void setScrollToSelection(boolean value) {
		this.autoFit = value;
	}

	private final void buildEntryTables() {
		try {
			if (bookmarkNames != null) {
				int count = bookmarkNames.size();
				if (count > 0) {
					bookmarkEntries = new String[count + 1][3];
					int filled = fillEntries(count, bookmarkEntries,
							bookmarkNames);
					// One malformed item drops the whole table, so no custom buttons are added
					// rather than a partial set.
					if (filled != count) {
						bookmarkEntries = null;
					}
				} else {
					bookmarkEntries = null;
				}
			} else {
				bookmarkEntries = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bookmarkEntries = null;
		}

		try {
			if (annotationNames != null) {
				int count = annotationNames.size();
				if (count > 0) {
					annotationEntries = new String[count + 1][3];
					int filled = fillEntries(count, annotationEntries,
							annotationNames);
					if (filled != count) {
						annotationEntries = null;
					}
				} else {
					annotationEntries = null;
				}
			} else {
				annotationEntries = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			annotationEntries = null;
		}
	}

	// Turns each five-field item definition into a "custom" button descriptor row.
	private final int fillEntries(int count, String[][] entries,
			ItemMap items) {
		int filled = 0;
		if (count > 0) {
			// Row 0 is a header row. Items go in from row 1, which matches the offset of 1 that
			// buildMenuItems uses when reading override tables.
			entries[0][0] = "22";
			entries[0][1] = "19";

			for (int i = 0; i < count; i++) {
				String hotkey = (String) items.get(i);
				StringTokenizer tokenizer = new StringTokenizer(hotkey, ",");

				// StringTokenizer skips empty fields, so "a,,b,c,d" gives four tokens and is
				// rejected. A rejected item leaves its row null and filled short of count.
				if (tokenizer != null && tokenizer.countTokens() == 5) {
					String name = tokenizer.nextToken();
					String path = tokenizer.nextToken();
					String logo = tokenizer.nextToken();
					String textValue = tokenizer.nextToken();
					String folder = tokenizer.nextToken();

					cacheKey5.add(AppUtil.trim(name));
					cacheKey6.add(AppUtil.trim(logo));
					cacheKey7.add(AppUtil.trim(textValue));

					// cacheKey5 is never cleared here, so on a rebuild pathIdx keeps counting up
					// from the names added by earlier builds.
					int pathIdx = cacheKey5.size() - 1;

					entries[i + 1][0] = "custom";
					// The row packs pathIdx, i, 0, 1, 0, isFolder, 1, path, path, 0, 0, and
					// parseMenuItem reads these in order. So pathIdx becomes flags and is appended
					// to the "custom" label, isFolder becomes armed, and path becomes both the
					// image and the rollover name.
					entries[i + 1][1] = "" + pathIdx;
					entries[i + 1][1] += ",".concat(String.valueOf(i));
					entries[i + 1][1] += ",0";
					entries[i + 1][1] += ",1";
					entries[i + 1][1] += ",0";

					int isFolder = 1;
					if (folder != null) {
						if (AppUtil.trim(folder.toLowerCase()).equals("true")) {
							isFolder = 1;
						} else {
							isFolder = 0;
						}
					}

					entries[i + 1][1] += ",".concat(String.valueOf(isFolder));
					entries[i + 1][1] += ",1";
					entries[i + 1][1] += ",".concat(String.valueOf(path));
					entries[i + 1][1] += ",".concat(String.valueOf(path));
					entries[i + 1][1] += ",0";
					entries[i + 1][1] += ",0";
					entries[i + 1][2] = "0, 1";

					filled++;
				}
			}
		}
		return filled;
	}

	public final void refresh() {
		releaseAppletResources();
		initMenus();
	}

	/**
	 * Each group is built only while its field is null, so refresh relies on
	 * releaseAppletResources to clear them first.
	 */
	private final void initMenus() {
		if (AppUtil.isHeadless())
			return;

		if (mouseHandler3 == null)
			mouseHandler3 = new HelpTextListener(this);

		// The entry tables must exist before the two bars below, which take them as override rows.
		buildEntryTables();

		if (annotationBarsA == null) {
			annotationBarsA = buildMenuItems(annotationToolbarItems,
					bookmarkEntries);
			bookmarkSize.width = itemSize.width;
			// fontSize is added to the stored height.
			bookmarkSize.height = itemSize.height + fontSize;
			bookmarkMinSize.width = itemMinSize.width;
			bookmarkMinSize.height = itemMinSize.height;
		}

		if (adjustItems == null) {
			adjustItems = buildMenuItems(pageToolbarItems, annotationEntries);
			annotationSize.width = itemSize.width;
			annotationSize.height = itemSize.height + fontSize;
			annotationMinSize.width = itemMinSize.width;
			annotationMinSize.height = itemMinSize.height;
		}

		if (buttonsGroupD == null) {
			buttonsGroupD = buildItems(menuItems);
		}

		if (mainItems == null) {
			mainItems = buildItems(mainToolbarItems);
		}

		if (annotItems == null) {
			annotItems = buildItems(depthFormats);
		}

		if (editItems == null) {
			editItems = buildItems(editToolbarItems);
		}

		// Flag 186 enables the shortcut group, and flag 224 selects the extended set.
		if (fallbackShortcuts == null && FeatureFlags.isEnabled(186)) {
			if (FeatureFlags.isEnabled(224)) {
				fallbackShortcuts = buildItems(extendedShortcutItems);
			} else {
				fallbackShortcuts = buildItems(shortcutItems);
			}
		}

		if (fileItems == null && FeatureFlags.isEnabled(216)) {
			fileItems = buildItems(fileToolbarItems);
		}

		if (extraItems == null && FeatureFlags.isEnabled(237)) {
			extraItems = buildItems(annotationOptions);
		}

		// Binding runs last because it reads buttonsGroupD and both bars.
		bindMenuActions();
	}

	private final void bindMenuActions() {
		try {
			if (buttonsGroupD == null)
				return;

			if (annotationBarsA != null) {
				bindMenuArray(annotationBarsA, buttonsGroupD);

				// The general bind runs first. "open" and "about" are then bound again from the
				// entries labelled "190" and "552", which replaces what the general pass copied.
				int openIdx = indexOfItem("open", annotationBarsA);
				if (openIdx >= 0 && openIdx < annotationBarsA.length) {
					copyShortcutFrom(annotationBarsA[openIdx], buttonsGroupD,
							"190");
				}

				int aboutIdx = indexOfItem("about", annotationBarsA);
				if (aboutIdx >= 0 && aboutIdx < annotationBarsA.length) {
					copyShortcutFrom(annotationBarsA[aboutIdx], buttonsGroupD,
							"552");
				}
			}

			if (adjustItems != null) {
				bindMenuArray(adjustItems, buttonsGroupD);
			}
		} catch (Exception e) {
		}
	}

	private final void bindMenuArray(ButtonConfig[] items,
			ButtonConfig[] source) {
		try {
			for (int i = 0; i < items.length; i++) {
				try {
					copyShortcutFrom(items[i], source, null);
				} catch (Exception ex) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Labels are compared ignoring case, and the first match wins. With no match the item keeps
	 * its own tooltip and index.
	 */
	private final void copyShortcutFrom(ButtonConfig item,
			ButtonConfig[] source, String labelOverride) {
		try {
			String label = item.label.toLowerCase();
			if (labelOverride != null) {
				label = labelOverride.toLowerCase();
			}

			for (int i = 0; i < source.length; i++) {
				if (label.equals(source[i].label.toLowerCase())) {
					item.tooltip = source[i].tooltip;
					item.index = source[i].index;
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	public final void resetSearch() {
		try {
			if (searchItems != null) {
				releaseButtons(searchItems, bottomToolbar);
				searchItems = null;
			}
		} catch (Exception e) {
		}

		if (bottomToolbar != null) {
			bottomToolbar.setActive(false);
		}
		// The menu is cleared and deactivated before the rebuild so that buildSearchMenu sees
		// searchItems as null.
		cropVisible = false;
		buildSearchMenu();
	}

	private final void buildSearchMenu() {
		// The search menu is built only when it is absent and the panel is fit-to-width, editable,
		// ready and loaded. Otherwise just the button update below runs.
		if (searchItems == null && fitToWidth && isEditAllowed() && isReady()
				&& loaded) {
			searchItems = buildMenuItems(searchToolbarItems, alternateTable);
			searchSize.width = itemSize.width;
			searchSize.height = itemSize.height + fontSize;
			preferredSize.width = itemMinSize.width;
			preferredSize.height = itemMinSize.height;

			if (aboutUrl != null) {
				if (AppUtil.isDebugLogging() || FeatureFlags.isEnabled(126)) {
					Log.debug(instanceName, "Annotation burn: enabled");
				}
				setButtonState("annburn", aboutUrl != null, searchItems);
			}

			// Hidden names are matched against textValue ignoring case, and the matching button is
			// disabled by its label.
			for (int i = 0; i < hiddenItemNames.size(); i++) {
				String hiddenName = (String) hiddenItemNames.get(i);
				if (hiddenName != null) {
					String lowerName = hiddenName.toLowerCase();
					for (int j = 0; j < searchItems.length; j++) {
						if (searchItems[j].textValue != null
								&& searchItems[j].textValue.toLowerCase()
										.equals(lowerName)) {
							setButtonState(searchItems[j].label, false,
									searchItems);
						}
					}
				}
			}

			int perm = AppUtil.getPermissionLevel(permissionFlag);
			if (perm == 3 || perm == 1) {
				String[] disItems = RestrictedTools.getNames();
				for (int i = 0; i < disItems.length; i++) {
					for (int j = 0; j < searchItems.length; j++) {
						// textValue is lower-cased but the restricted names are not, so only
						// lower-case restricted names can match.
						if (searchItems[j].textValue != null
								&& searchItems[j].textValue.toLowerCase()
										.equals(disItems[i])) {
							setButtonState(searchItems[j].label, false,
									searchItems);
						}
					}
				}
			}

			// This is recomputed after the disables above, so it reflects what is left visible.
			enabledTools = hasVisibleItems(searchItems);
		}
		updateAnnotationButtons();
	}

	/**
	 * The search menu is released here but not rebuilt, so the new names take effect on the next
	 * build. Names are only appended, never removed.
	 */
	protected final void replaceHiddenItems(ItemMap items) {
		try {
			if (searchItems != null) {
				releaseButtons(searchItems, bottomToolbar);
				searchItems = null;
			}
		} catch (Exception e) {
		}

		try {
			for (int i = 0; i < items.size(); i++) {
				hiddenItemNames.add(items.get(i));
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Rows 0 and 1 of the descriptor hold the min and normal sizes, and items start at row 2.
	 * Override rows 1.. go first, then descriptor items. For example, 6 descriptor rows and 4
	 * override rows give 4 + 3 = 7 buttons, with the overrides at 0..2.
	 */
	private final ButtonConfig[] buildMenuItems(String[][] descriptor,
			String[][] overrides) {
		ButtonConfig[] result = null;
		ButtonConfig button = null;

		int baseIdx = 0;
		int startRow = 2;
		int itemCount = descriptor.length - startRow;
		int extraCount = 0;
		int totalCount = 0;

		try {
			if (overrides != null) {
				extraCount = Math.max(overrides.length - 1, 0);
			}

			totalCount = itemCount + extraCount;
			result = new ButtonConfig[totalCount];

			// itemSize and itemMinSize are shared scratch fields, so callers must copy them right
			// after this call and before any other build.
			itemMinSize.width = AppUtil.parseInt(descriptor[0][0], 0);
			itemMinSize.height = AppUtil.parseInt(descriptor[0][1], 0);
			itemSize.width = AppUtil.parseInt(descriptor[1][0], 0);
			itemSize.height = AppUtil.parseInt(descriptor[1][1], 0);

			if (overrides != null) {
				for (int i = 0; i < extraCount; i++) {
					button = parseMenuItem(overrides, i, 1);
					result[baseIdx + i] = button;
				}
			}

			for (int i = 0; i < itemCount; i++) {
				button = parseMenuItem(descriptor, i, startRow);
				result[baseIdx + extraCount + i] = button;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The comma list needs 11 fields in this order: flags, style, group, visible, focusable,
	 * armed, border, image, rollover, pressed, toggled. An optional 12th field is textValue. A
	 * short list throws, and the button is returned partly filled.
	 */
	private final ButtonConfig parseMenuItem(String[][] data, int row,
			int offset) {
		ButtonConfig button = null;
		StringTokenizer tokens = null;
		int count = 0;
		StringTokenizer stateTokens = null;
		String imgName = null;
		String altName = null;

		try {
			button = new ButtonConfig();

			button.label = data[row + offset][0];

			// A null label still yields a non-null button with default fields.
			if (button.label == null)
				return button;

			button.label = button.label.toLowerCase();

			if (button.label.startsWith("springy")) {
				button.hasImage = true;
			}

			if (button.label.startsWith("custom")) {
				button.hasText = true;
			}

			if (button.label.startsWith("disabled")) {
				button.repaintNeeded = true;
			}

			tokens = new StringTokenizer(data[row + offset][1], ",");

			if (tokens != null && tokens.countTokens() > 0) {
				button.flags = AppUtil.parseInt(tokens.nextToken(), 1);

				if (button.hasText) {
					button.label += String.valueOf("".concat(
							String.valueOf(button.flags)));
				}

				button.style = AppUtil.parseInt(tokens.nextToken(), 1);
				button.group = AppUtil.parseInt(tokens.nextToken(), 1);
				button.visible = AppUtil.parseInt(tokens.nextToken(), 0) != 0;
				button.focusable = AppUtil.parseInt(tokens.nextToken(), 0) != 0;
				button.armed = AppUtil.parseInt(tokens.nextToken(), 0) != 0;

				if (AppUtil.parseInt(tokens.nextToken(), 0) != 0) {
					button.borderStyle = 2;
				} else {
					button.borderStyle = 1;
				}

				imgName = AppUtil.trim(tokens.nextToken());
				// "-" as image name stands for "help" plus the lower-cased label. For the
				// rollover, "-" keeps the default.
				if (imgName.equals("-")) {
					button.imageName = "help".concat(String
							.valueOf(button.label));
				} else {
					button.imageName = imgName;
				}

				altName = AppUtil.trim(tokens.nextToken());
				if (!altName.equals("-")) {
					button.rolloverName = altName;
				}

				button.pressedFlag = AppUtil.parseInt(tokens.nextToken(), 0) != 0;
				button.toggled = AppUtil.parseInt(tokens.nextToken(), 0) != 0;

				try {
					if (tokens.hasMoreTokens()) {
						button.textValue = AppUtil.trim(tokens.nextToken());
					}
				} catch (Exception ex) {
				}
			}

			stateTokens = new StringTokenizer(data[row + offset][2], ",");

			if (stateTokens != null) {
				count = stateTokens.countTokens();
				int col = 0;
				while (count > 0) {
					col = AppUtil.parseInt(stateTokens.nextToken(), 0);
					// Each number in the third column sets that state index. An index out of range
					// throws, and the remaining states are skipped.
					button.states[col] = true;
					count--;
				}
			}
		} catch (Exception e) {
			if (AppUtil.isTraceEnabled()) {
				e.printStackTrace();
			}
		}

		return button;
	}

	// Also stores the length of the compared token in zoomLevel2 for the caller.
	private final boolean matchToken(String key, String token) {
		boolean result = false;
		zoomLevel2 = 1;

		if (key != null && token != null) {
			if (key.equals(token)) {
				result = true;
			}
			zoomLevel2 = token.length();
		}

		return result;
	}

	/**
	 * Parses a shortcut such as "s-c-f5": each "S-" prefix sets bit 1 of count and each "C-" sets
	 * bit 2, so "S-C-F5" gives count 3 and index VK_F5. Input is upper-cased first, so case does
	 * not matter. Text starting with "-" leaves index at -1, meaning no key.
	 */
	private final void parseShortcut(String text, ButtonConfig item) {
		item.index = -1;
		item.count = 0;

		text = AppUtil.trim(text);

		boolean more = true;

		if (text != null) {
			text = text.toUpperCase();

			try {
				// The prefix tests come before the key names, so "S-X" is read as a modifier plus
				// X. It is never compared against the single-letter key S.
				while (more) {
					if (text.startsWith("-")) {
						more = false;
						break;
					} else if (text.startsWith("S-")) {
						item.count |= 1;
						text = text.substring(2);
						continue;
					} else if (text.startsWith("C-")) {
						item.count |= 2;
						text = text.substring(2);
						continue;
					} else if (matchToken(text, "ADD")) {
						item.index = KeyEvent.VK_ADD;
					} else if (matchToken(text, "SUB")) {
						item.index = KeyEvent.VK_SUBTRACT;
					} else if (matchToken(text, "PAGEUP")) {
						item.index = KeyEvent.VK_PAGE_UP;
					} else if (matchToken(text, "PAGEDOWN")) {
						item.index = KeyEvent.VK_PAGE_DOWN;
					} else if (matchToken(text, "HOME")) {
						item.index = KeyEvent.VK_HOME;
					} else if (matchToken(text, "END")) {
						item.index = KeyEvent.VK_END;
					} else if (matchToken(text, "LEFT")) {
						item.index = KeyEvent.VK_LEFT;
					} else if (matchToken(text, "RIGHT")) {
						item.index = KeyEvent.VK_RIGHT;
					} else if (matchToken(text, "UP")) {
						item.index = KeyEvent.VK_UP;
					} else if (matchToken(text, "DOWN")) {
						item.index = KeyEvent.VK_DOWN;
					} else if (matchToken(text, "ESCAPE")) {
						item.index = KeyEvent.VK_ESCAPE;
					} else if (matchToken(text, "F2")) {
						item.index = KeyEvent.VK_F2;
					} else if (matchToken(text, "F3")) {
						item.index = KeyEvent.VK_F3;
					} else if (matchToken(text, "F4")) {
						item.index = KeyEvent.VK_F4;
					} else if (matchToken(text, "F5")) {
						item.index = KeyEvent.VK_F5;
					} else if (matchToken(text, "F6")) {
						item.index = KeyEvent.VK_F6;
					} else if (matchToken(text, "F7")) {
						item.index = KeyEvent.VK_F7;
					} else if (matchToken(text, "F8")) {
						item.index = KeyEvent.VK_F8;
					} else if (matchToken(text, "F9")) {
						item.index = KeyEvent.VK_F9;
					} else if (matchToken(text, "F10")) {
						item.index = KeyEvent.VK_F10;
					} else if (matchToken(text, "F11")) {
						item.index = KeyEvent.VK_F11;
					} else if (matchToken(text, "F12")) {
						item.index = KeyEvent.VK_F12;
					} else if (matchToken(text, "A")) {
						item.index = KeyEvent.VK_A;
					} else if (matchToken(text, "B")) {
						item.index = KeyEvent.VK_B;
					} else if (matchToken(text, "C")) {
						item.index = KeyEvent.VK_C;
					} else if (matchToken(text, "D")) {
						item.index = KeyEvent.VK_D;
					} else if (matchToken(text, "E")) {
						item.index = KeyEvent.VK_E;
					} else if (matchToken(text, "F")) {
						item.index = KeyEvent.VK_F;
					} else if (matchToken(text, "G")) {
						item.index = KeyEvent.VK_G;
					} else if (matchToken(text, "H")) {
						item.index = KeyEvent.VK_H;
					} else if (matchToken(text, "I")) {
						item.index = KeyEvent.VK_I;
					} else if (matchToken(text, "J")) {
						item.index = KeyEvent.VK_J;
					} else if (matchToken(text, "K")) {
						item.index = KeyEvent.VK_K;
					} else if (matchToken(text, "L")) {
						item.index = KeyEvent.VK_L;
					} else if (matchToken(text, "M")) {
						item.index = KeyEvent.VK_M;
					} else if (matchToken(text, "N")) {
						item.index = KeyEvent.VK_N;
					} else if (matchToken(text, "O")) {
						item.index = KeyEvent.VK_O;
					} else if (matchToken(text, "P")) {
						item.index = KeyEvent.VK_P;
					} else if (matchToken(text, "Q")) {
						item.index = KeyEvent.VK_Q;
					} else if (matchToken(text, "R")) {
						item.index = KeyEvent.VK_R;
					} else if (matchToken(text, "S")) {
						item.index = KeyEvent.VK_S;
					} else if (matchToken(text, "T")) {
						item.index = KeyEvent.VK_T;
					} else if (matchToken(text, "U")) {
						item.index = KeyEvent.VK_U;
					} else if (matchToken(text, "V")) {
						item.index = KeyEvent.VK_V;
					} else if (matchToken(text, "W")) {
						item.index = KeyEvent.VK_W;
					} else if (matchToken(text, "X")) {
						item.index = KeyEvent.VK_X;
					} else if (matchToken(text, "Y")) {
						item.index = KeyEvent.VK_Y;
					} else if (matchToken(text, "Z")) {
						item.index = KeyEvent.VK_Z;
					} else {
						more = false;
						break;
					}

					// A key name only matches when it equals all of the remaining text, so this
					// substring always leaves an empty string. The next pass then matches nothing
					// and ends the loop, which means at most one key is taken. An unknown name
					// leaves index at -1 but keeps any modifier bits already set.
					text = text.substring(zoomLevel2);
				}
			} catch (Exception e) {
			}
		}
	}

}
