package ji.document;

import app.annotate.AnnotationStyle;
import app.applet.jiApplet;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import app.graphic.PageDecoder;
import app.graphic.PopupPanel;
import app.graphic.jiImageButton;
import app.image.DecodeParams;
import ji.adjustment.Adjustable;
import ji.awt.NamedThread;
import ji.filter.Filter;
import ji.filter.FilterEffect;
import ji.font.FontFactory;
import ji.font.FontSettings;
import ji.io.ByteSink;
import ji.net.UrlLoader;
import ji.net.ServerRequest;
import ji.util.AppUtil;
import ji.v1base.CheckItem;
import ji.v1base.DocumentModel;
import ji.v1base.MenuContainer;
import ji.v1base.jiPanel;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.EventFilter;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;
import ji.v1event.FeedbackListener;
import ji.v1event.FeedbackEvent;
import ji.v1event.UpdateEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class DocumentPanel extends jiPanel implements
		ActionListener, CommandListener, ProgressListener, BorderListener,
		ScrollListener, ActionHandler, MouseListener, ImageStateListener,
		ItemListener, PageListener, ColorListener, Adjustable, LoadListener,
		DocumentListener, ClosingListener, MenuActions, ModeListener {


	public static boolean verbose = false;

	private boolean initialized = true;


	private DocumentModel controller = null;

	private MenuFactory toolbarPanel = null;


	protected DocumentPanel2 renderer = null;

	private String baseUrl2 = null;

	private String fileName = null;

	private String documentTitle = null;

	private String caption = null;

	private boolean loaded = false;

	private boolean hostWindow = false;

	private ColorSelectionListener annotationRenderer = null;

	private NamedThread scroller = null;


	private boolean showToolbar = true;

	private boolean zoomEnabled = true;

	private boolean zoomEnabled2 = true;

	private boolean showStatus = true;

	private boolean showScrollbars = true;

	private boolean showNavigation = true;

	private boolean allowPrint = true;

	private long lastClickTime = 0;

	private long lastMoveTime = 0;

	private NamedThread overlay = null;

	private boolean busy = false;

	private boolean loading = false;

	private boolean closing = false;

	private boolean autoSave = true;

	private int rotation = 0;

	private boolean allowSave = true;

	private boolean allowCopy = true;

	private boolean antialias = true;

	private boolean allowShortcuts = true;

	private boolean cacheEnabled = false;

	private boolean forcedRedraw = false;

	private boolean modified = false;

	private boolean dirty = false;

	private boolean antialias4 = true;

	private boolean compactView = false;

	private String pendingTarget = null;

	private Object pendingResult = null;

	private boolean aboutShown = true;

	private boolean allowClose = true;

	private boolean wholeWord = false;

	private PageDecoder currentMenu = null;

	private DocumentListener annotationCursor = null;

	private int pageIndex = 0;

	private boolean hasPages = false;

	private boolean fitToWindow = false;

	private int delayMs = 300;

	private DocPopupMenu searchMenu = null;

	private int selectedCount = 0;

	private boolean hasMenuBar = false;

	private boolean closing5 = false;

	private boolean exitAllowed = true;

	private jiApplet applet2 = null;

	private boolean darkTheme = false;

	private int selectedIndex = -1;

	private boolean reloading = false;

	/**
	 * Static, so shared by every DocumentPanel.
	 */
	private static String cacheKey = null;

	private int loadMode = 0;

	private boolean caseSensitive2 = false;

	private boolean focused = false;

	private int caretPage = 0;

	private int zoomLevel2 = 1;

	private String statusText = null;

	private boolean burning = false;

	/**
	 * Static, so shared by every DocumentPanel.
	 */
	private static boolean staticInitDone = false;

	private NamedThread backgroundThread = null;

	private Thread dialogThread = null;

	private boolean allowLoad = true;

	private boolean animating = true;

	private boolean autoSaveOnClose = true;

	private boolean[] pageFlags = null;

	private String[] docNames = null;

	jiImageButton adjustButton = null;

	EventHandler eventQueue = null;

	PopupPanel actionPanel = null;

	private boolean paused = false;



	public class SlotHolder {
		int counter = 0;
		boolean locked = false;
		IndexedItem current, previous;

		public synchronized final void release() {
			this.locked = false;
			// The released entry is kept as previous so currentId still reports its id after
			// release.
			previous = current;
			current = null;
		}

		public synchronized final IndexedItem acquire(NamedItem template) {
			int newName = -1;
			// in server mode ids count down from -2, otherwise up from 0
			if(AppUtil.isServerSide()) {
				// Any count left at 0 or above, or at -1, is pulled down to -2. This keeps server
				// ids clear of 0 and up, and clear of the -1 that currentId returns for "none".
				if (counter>-2)
					counter = -2;
				newName = counter;
				counter--;
			} else {
				newName = counter;
				counter++;
			}
			// A new acquire forgets the previous entry, so currentId reports only the new one.
			previous = null;
			current = new IndexedItem(template.getName(), newName);
			current.setVisible(template.isVisible());
			current.setLocked(template.isLocked());
			return current;
		}

		public synchronized boolean isCurrent(IndexedItem item) {
			if (current != null) 
     					return current.equals(item);
			return false;
		}

		public synchronized IndexedItem getCurrent() {
			return current;
		}

		public synchronized IndexedItem getPrevious() {
			return previous;
		}

		/**
		 * Prefers the current entry, then the previous one. Returns -1 when neither exists.
		 */
		public synchronized int currentId() {
			int id = -1;
			IndexedItem item1 = getCurrent();
			if (item1 == null) {
				item1 = getPrevious();
			}
			if (item1 != null) {
				id = item1.getIndex();
			}
			return id;
		}
	}
	


	class LayoutPanel extends DocumentModel {

		private final DocumentPanel outer;

		public LayoutPanel(String ready) {
			super(ready);
			outer = DocumentPanel.this;
		}

		public void layoutChildren() {
			try {
				// Children are placed from the bottom edge. With height 600 and no extras, the
				// button sits at y 540 and the content is 525 high. Swing adds 20 and a status bar
				// adds 35, so with both the button moves to y 485. The button is always 80 by 25,
				// placed 95 from the right edge.
				Dimension topY = getSize();
				int r1 = 25;
				int myWidth = 80;
				int statusHeight = topY.height-20-r1;
				int debugHeight = 0;
				int desiredWidth = 0;
				if (outer.isSwing())
					debugHeight = 20;
				if (AppUtil.hasStatusBar(getMzName(outer)))
					desiredWidth = 35;
				if (dialogButton(outer)!=null) {
					dialogButton(outer).setBounds(topY.width-myWidth-15, topY.height-r1-35-debugHeight-desiredWidth, myWidth, r1);
				}
				if (dialogContent(outer)!=null) {
					dialogContent(outer).setBounds(0, 0, topY.width-3, topY.height-r1-15-debugHeight-35-desiredWidth);
				}
			} catch (Exception exception) {
			}
		}

		/**
		 * Both setBounds overloads lay out again so the button stays anchored bottom-right after
		 * any resize.
		 */
		public void setBounds(Rectangle place) {
			super.setBounds(place);
			layoutChildren();
		}

		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
			layoutChildren();
		}
	}

	class ResizablePanel extends jiPanel {

		private final DocumentPanel outer;

		public ResizablePanel(String myId) {
			super(myId);
			outer = DocumentPanel.this;
		}

		/**
		 * Resizing this panel lays out the dialog frame again, so its children follow.
		 */
		public void setBounds(Rectangle x) {
			super.setBounds(x);
			dialogFrame(outer).layoutChildren();
		}

		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
			dialogFrame(outer).layoutChildren();
		}
	}

	class DialogCloseListener implements ActionListener {

		private final DocumentPanel outer;

		DialogCloseListener() {
			outer = DocumentPanel.this;
		}

		public void actionPerformed(ActionEvent event) {
			// The active flag is cleared before the dialog itself is closed.
			setDialogActive(outer, false);
			closeDialog(outer);
		}
	}

	class RefreshTask implements Runnable {

		private final DocumentPanel outer;

		RefreshTask() {
			outer = DocumentPanel.this;
		}

		public void run() {
			outer.refreshPage();
		}
	}
	class FocusRunner implements Runnable {

		private final DocumentPanel outer;

		FocusRunner() {
			outer = DocumentPanel.this;
		}

		public void run() {
			try {
				// keeps the dialog in front once a second while it exists
				while (dialogContent(outer)!=null) {
					if (keepDialogInFront(outer)) {
						dialogContent(outer).requestFocus();
						dialogFrame(outer).toFront();						
					}
					AppUtil.sleep(1000, 8,getMzName(outer));
				}
			} catch (Exception ignored) {
			}
		}
	}
	

	class AdjustSettings {

		int bitDepth = 32;

		boolean applySmoothing = true;

		boolean applySharpen = true;

		boolean applyEdge = true;

		public AdjustSettings(int bDepth, boolean doSmooth, boolean doSharpen,
				boolean doEdge) {
			bitDepth = bDepth;
			applySmoothing = doSmooth;
			applySharpen = doSharpen;
			applyEdge = doEdge;
		}

		public AdjustSettings(AdjustSettings tz) {
			bitDepth = tz.bitDepth;
			applySmoothing = tz.applySmoothing;
			applySharpen = tz.applySharpen;
			applyEdge = tz.applyEdge;
		}
	}

	class ConfigData {

		String name = null;

		String label = null;

		String description = null;

		Color color = null;

		Color background = null;

		FontSettings font = FontFactory.getDefaultFont();

		int fontSize = FontFactory.defaultSize;

		int alignment = 0;

		String author = null;

		String linkUrl = null;

		String target = null;

		boolean locked = false;

		AnnotationStyle appearance = null;

		double opacity = 1;

		public ConfigData(String name, String label, String description,
				Color color, Color background, FontSettings font,
				int fontSize, int alignment, String author, String linkUrl,
				String target, AnnotationStyle as, boolean locked, double opac) {
			this.name = name;
			this.label = label;
			this.description = description;
			// font must not be null, since it is copied without a check. color, background and as
			// may be null.
			this.font = font.copy();
			this.fontSize = fontSize;
			this.alignment = alignment;
			this.author = author;
			this.linkUrl = linkUrl;
			this.target = target;
			this.locked = locked;
			if (as != null)
				this.appearance = as.copy();
			if (color != null)
				this.color = new Color(color.getRGB());
			if (background != null)
				this.background = new Color(background.getRGB());
			this.opacity = opac;
		}
	}

	class ActionFlags{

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

	class ColorSepListener implements ItemListener {

		private final DocumentPanel outer;

		ColorSepListener() {
			outer = DocumentPanel.this;
		}

		public void itemStateChanged(ItemEvent event) {
			if (event.getSource() instanceof CheckItem) {
				String actionCommand = ((CheckItem) event.getSource())
						.getActionCommand().toLowerCase();
				int sepIndex = -1;
				if (actionCommand != null)
					sepIndex = AppUtil.parseInt(actionCommand, -1);
				if (sepIndex >= 0) {
					if (outer.renderer.isLayerVisible(sepIndex))
						outer.renderer.setCellSize(sepIndex);
					else
						outer.renderer.setSelectionIndex(sepIndex);
				}
			}
		}
	}

	class MouseEventRouter implements ProgressListener {

		private final DocumentPanel outer;

		MouseEventRouter() {
			outer = DocumentPanel.this;
		}

		public final void handleCommand(DocumentCommand ue) {

			// Marking the command as handled before dispatch stops it looping back through this
			// router. If the queue is enabled but null, the command is dropped after being marked.
			if (ue.isHandledBy(this))
				return;
			ue.addHandler(this);
			if (AppUtil.useEventQueue()) {
				if (outer.eventQueue != null) {
					// The third argument is true only for commands of type 4.
					outer.eventQueue.post(new EventFilter(this, ue, ue.getType() == 4));
				}
			} else {
				dispatchDocEvent(outer, ue);
			}
		}
	}

	class PageLoader implements Runnable, FeedbackListener {


		private IndexedItem entry = null;

		private DocumentPanel panel = null;

		private MenuActions callback = null;

		private MenuActions pending = null;

		private int pageIndex = -1;

		private int firstPage = 0;

		private int offset = 0;

		private ServerRequest request = null;

		private final DocumentPanel outer;
		
		
		PageLoader(IndexedItem e, DocumentPanel b1, MenuActions c3, int e1) {
			super();
			outer = DocumentPanel.this;
			entry = e;
			panel = b1;
			callback = c3;
			pageIndex = e1;
		}

		/**
		 * Nothing happens without an engine. Recording mode goes through a server request;
		 * otherwise the page is decoded locally.
		 */
		public void run() {
			if (panel.getEngine() == null)
				return;
			panel.sendStringsWith(null, entry);
			if (!panel.isRecording()) {
				loadPage();
			} else
				sendRequest();
		}

		public void onProgress(FeedbackEvent progressMsg) {
			// A result is stale if the entry already has a slot id but the holder has moved on to
			// another entry. Stale results cancel the request and are dropped. Entries still at
			// slot -1 skip this check.
			synchronized (slotHolder(outer)) {
				if (entry.getSlot() != -1) {
					if (!slotHolder(outer).isCurrent(entry)) {
						if (request != null)
							request.cancelRequest();
						return;
					}
				}
			}
			switch (progressMsg.getType()) {
				case 0:
					int msgId = AppUtil.parseInt(progressMsg.getMessage(), -1);
					// A message id of -1 counts as matching any entry.
					if (msgId == -1 || msgId == entry.getSlot())
						pending.setItemStatus(entry, this.offset, 1);
					break;
				case 1:
					pending.setItemStatus(entry, this.offset, 2);
					break;
				case 2:
					synchronized (slotHolder(outer)) {
						slotHolder(outer).locked = true;
					}
					String message = progressMsg.getMessage();
					if (message != null) {
						// format: page!rectangles!count!resolution!text
						int firstIs = message.indexOf("!");
						if (firstIs >= 0) {
							int offset2 = AppUtil.parseInt(message.substring(0, firstIs), 1);
							this.offset = offset2;
							String rest = message.substring(firstIs + 1);
							int secondIs = rest.indexOf("!");
							String rects = rest.substring(0, secondIs);
							String rest2 = rest.substring(secondIs + 1);
							int thirdIs = rest2.indexOf("!");
							int square = AppUtil.parseInt(rest2.substring(0, thirdIs), 0);
							String rest3 = rest2.substring(thirdIs + 1);
							int forthIs = rest3.indexOf("!");
							double cellSize = AppUtil.parseDouble(rest3.substring(0, forthIs), 72.0);
							String name = rest3.substring(forthIs + 1);
							Vector rectangles = parseRects(rects);
							pending.addMatches(offset2, rectangles, name, entry, square, cellSize);
							pending.matchesAdded(entry);
							// firstPage 0 means no page has been seen yet. When matches arrive for
							// a new page, the page before it is reported finished with -1.0 and
							// tracking moves to the new page.
							if (firstPage == 0)
								firstPage = offset2;
							else {
								if (offset2 != firstPage) {
									pending.pageFinished(entry, -1.0, firstPage);
									firstPage = offset2;
								}
							}
						}
					} else
						panel.sendStringsWith(progressMsg.getData(), entry);
					break;
				case 4:
					// The server assigns this entry its slot id here. Until this runs the slot
					// stays -1.
					entry.setSlot(AppUtil.parseInt(progressMsg.getMessage(), -1));
					panel.sendStringsWith(progressMsg.getData(), entry);
					break;
			}
		}

		// "count,x,y,width,height,..." into rectangles
		private Vector parseRects(String rects) {
			Vector rectangles = new Vector();
			int countIs = rects.indexOf(",");
			if (countIs != -1) {
				int count = AppUtil.parseInt(rects.substring(0, countIs), 0);
				String digits = rects.substring(countIs + 1);
				StringTokenizer tokens = new StringTokenizer(digits, ",");
				for (int i = 0; i < count; i++) {
					Rectangle rect = new Rectangle();
					if (!tokens.hasMoreTokens())
						return rectangles;
					String digit = tokens.nextToken();
					rect.x = AppUtil.parseInt(digit, 0);
					if (!tokens.hasMoreTokens())
						return rectangles;
					digit = tokens.nextToken();
					rect.y = AppUtil.parseInt(digit, 0);
					if (!tokens.hasMoreTokens())
						return rectangles;
					digit = tokens.nextToken();
					rect.width = AppUtil.parseInt(digit, 0);
					if (!tokens.hasMoreTokens())
						return rectangles;
					digit = tokens.nextToken();
					rect.height = AppUtil.parseInt(digit, 0);
					rectangles.addElement(rect);
				}
			}
			return rectangles;
		}

		private void sendRequest() {
			try {
				if (panel.isTracking()) {
					// pending must be set before the request starts, because feedback callbacks
					// report through it.
					pending = panel;
					URL url = panel.getPageUrl(entry, false);
					if (url != null) {
						request = new ServerRequest(url, getMzName(outer));
						request.addFeedbackListener(this);
						// The display mode is switched only on the client side, and only when it
						// is not already 4.
						if(!AppUtil.isServerSide()) {
							if(outer.getDisplayMode()!=4) { 
								outer.setDisplayMode2(4);
							}
						}
						pending.refreshForItem(0.0, entry);
						request.sendToServer(null, panel, false, null);
					}
				}
			} catch (Exception e) {
				AppUtil.handleException(e);
			}
		}


		private void loadPage() {
			try {
				DocumentPanel2 engine = panel.getEngine();
				int idx = pageIndex;
				DecodeParams params = null;
				Filter filter = null;
				// In page-by-page mode the engine's open decoder is reused only for the displayed
				// page. Any other page is reopened from its source. An idx of -1 stands for page
				// 1.
				if (outer.isPageByPage()) {
					if (idx == -1) {
						idx = 1;
					}
					if (idx == outer.getPageNumber()) {
						params = engine.getDecodeParams();
						filter = engine.getFilter();
					}
				} else {
					params = engine.getDecodeParams();
					filter = engine.getFilter();
				}
				boolean openedHere = false;
				if (params == null && filter == null) {
					params = engine.getCachedParams(idx);
					if (params == null) {
						params = new DecodeParams();
						// idx is 1-based, while page names are 0-based.
						params.source = panel.getPageName(idx - 1);
						UrlLoader wh = new UrlLoader(panel, getMzName(outer));
						if (AppUtil.isUrl(params.source)) {
							URL u = new URL(params.source);
							params.localFile = wh.loadUrl(u, false, true, null, panel, false, panel);
							if (AppUtil.isEmpty(params.localFile)) {
								params.localFile = wh.loadUrlWithProgress(u, false, true, null, localString(outer, 1094)
										+ " " + idx + "...", localString(outer, 1095)
										+ " " + idx + "...", true, panel, panel, panel);
							}
						} else
							params.localFile = wh.loadFile(params.source, null, panel, panel);
						params.mimeType = wh.getMimeType();
						params.encoding = wh.getEncoding();
						wh.release();
					} else
						filter = params.filter;
					if (filter == null) {
						ByteSink reader = new ByteSink(params.localFile, false, false,
							0, false, panel, getMzName(outer));
						params = FilterEffect
								.openDocument(
									params.source,
													reader,
													params.source,
													params.localFile,
													panel,
													false,
													panel,
													params.mimeType,
													params.encoding,
													getMzName(outer),
											false,
													-1,
													-1,
													idx,
													false,
									1,
													null,
													false,
													false,
													false,
													 null,
													 null,
													 null,
													 false,
													 false,
													 false,
													false);
						if (params != null) {
							filter = params.filter;
							openedHere = true;
						}
					}
				}
				if (params != null && filter != null) {
					boolean visibleArea = filter.isReady();
					// The active slot is reset before decoding starts.
					setActiveSlot(outer, -1);
					if (visibleArea) {
						if(!AppUtil.isServerSide()) {
							if(outer.getDisplayMode()!=4)
								outer.setDisplayMode2(4);
						}
						try {
							// This is the fraction of pages loaded, with a floor of 1.0. With 4
							// pages and idx 2 it gives 50.0. A page count of 0 gives Infinity
							// here, not an exception. The floor keeps the value above 0, so the
							// refresh below always runs.
							double percentageLoaded = Math.max(
									(100.0 / outer.getPageCount()) * idx, 1.0);
							if (!AppUtil.isServerSide() || percentageLoaded > 0.0)
								panel.refreshForItem(percentageLoaded,entry);
						} catch (Exception recoverableException) {
						}
						filter.decodePage(entry, panel, callback, params,
								panel.getModuleName(), idx);
					}
					// Only a document opened by this loader is closed here. Decoders owned by the
					// engine or the cache stay open.
					if (openedHere)
						filter.close(params, panel);
					if(!AppUtil.isServerSide())
						engine.repaintPage();
				}
			} catch (Exception e) {
				AppUtil.handleException(e);
			}
		}
	}

	class ReleaseTask implements Runnable {

		private DocumentPanel panel;

		private IndexedItem entry;

		private final DocumentPanel outer;

		ReleaseTask(DocumentPanel panel, IndexedItem entry) {
			outer = DocumentPanel.this;
			this.panel = panel;
			this.entry = entry;
		}

		public void run() {
			// Only pending entries are sent a release request.
			if (entry.isPending()) {
				URL url = panel.getPageUrl(entry, true);
				new ServerRequest(url, getMzName(outer)).sendToServer(null, panel, false, null);
			}
		}
	}

	class AltProcessTask implements Runnable {

		int type = 0;

		private final DocumentPanel outer;

		public AltProcessTask(int dp) {
			super();
			outer = DocumentPanel.this;
			type = dp;
		}

		public final void run() {
			try {
				AppUtil.sleep(AppUtil.getShowDelay(),
						7, getMzName(outer));
				ImageCache caddy = null;
				switch (type) {
					case 1:
						caddy = getCache1(outer);
						break;
					case 2:
						caddy = getCache2(outer);
						break;
					case 3:
						caddy = getCache3(outer);
						break;
				}
				// The show is skipped if it was cancelled or already done during the delay. Types
				// other than 1 to 3 do nothing.
				if (caddy == null || caddy.isShown() || !caddy.isShowRequested()) {
					return;
				}
				showCache(outer, caddy);
			} catch (Exception e2) {
			} finally {
				// The task slot is always cleared, even on early return or error, so a new show
				// can be scheduled.
				switch (type) {
					case 1:
						clearShowTask1(outer, null);
						break;
					case 2:
						clearShowTask2(outer, null);
						break;
					case 3:
						clearShowTask3(outer, null);
						break;
				}
			}
		}
	}


	class DeferredAction implements Runnable {

		String actionCommand = null;

		int priority = 0;

		Point mpos = null;

		ActionEvent e = null;

		private final DocumentPanel outer;

		public DeferredAction(String actionCommand, int priority, Point mpos,
				ActionEvent e) {
			outer = DocumentPanel.this;
			this.actionCommand = actionCommand;
			this.priority = priority;
			this.mpos = mpos;
			this.e = e;
		}

		public void run() {
			try {
				outer.runAction(actionCommand, priority, mpos, e);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// References are dropped after one run, so running this again would pass nulls.
				actionCommand = null;
				mpos = null;
				e = null;
			}
		}
	}


	class ProcessTask implements Runnable {

		int type = 0;

		private final DocumentPanel outer;

		public ProcessTask(int dp) {
			super();
			outer = DocumentPanel.this;
			type = dp;
		}

		public final void run() {
			try {
				AppUtil.sleep(AppUtil.getHideDelay(),
						7, getMzName(outer));
				ImageCache caddy = null;
				switch (type) {
					case 1:
						caddy = getCache1(outer);
						break;
					case 2:
						caddy = getCache2(outer);
						break;
					case 3:
						caddy = getCache3(outer);
						break;
				}
				if (caddy == null)
					return;
				// The hide request is cleared even when the cache was not shown.
				if (caddy.isShown())
					hideCache(outer, caddy);
				caddy.setHideRequested(false);
			} catch (Exception e2) {
			} finally {
				// The task slot is always cleared so a new hide can be scheduled.
				switch (type) {
					case 1:
						clearHideTask1(outer, null);
						break;
					case 2:
						clearHideTask2(outer, null);
						break;
					case 3:
						clearHideTask3(outer, null);
						break;
				}
			}
		}
	}


	class DocumentUpdateTask implements Runnable {

		UpdateEvent update = null;

		private final DocumentPanel outer;

		public DocumentUpdateTask(UpdateEvent e) {
			super();
			outer = DocumentPanel.this;
			update = e;
		}

		public void run() {
			try {
				processUpdate(outer, update);
			} finally {
				// The event is dropped after one run, so running this task again would pass null.
				update = null;
			}
		}
	}

	class DocPopupMenu extends MenuContainer {

		MouseListener listener = null;

		private final DocumentPanel outer;

		public DocPopupMenu(String u) {
			super(u);
			outer = DocumentPanel.this;
			// The trigger is added to the panel here. detach must be called to remove it, or the
			// panel keeps it.
			listener = outer.new DocPopupTrigger();
			DocumentPanel.this.addMouseListener(listener);
		}

		public void detach() {
			outer.removeMouseListener(listener);
		}
	}


	class ReadyTask implements Runnable {

		private final DocumentPanel outer;

		public ReadyTask() {
			outer = DocumentPanel.this;
		}

		public void run() {
			invokeLoadNames(outer, pendingNames(), this);
		}
	}

	class ClickHandler extends MouseAdapter {

		private final DocumentPanel outer;

		ClickHandler() {
			outer = DocumentPanel.this;
		}

		public void mousePressed(MouseEvent e) {
			try {
				// a press outside the open popup closes it
				if (isPopupOpen(outer)) {
					// Presses on adjustButton are left to the button itself; otherwise opening the
					// popup would close it again at once.
					if (!e.getSource().equals(outer.adjustButton)) {
						Rectangle fr = outer.actionPanel.getBounds();
						// Both rectangles are compared in screen coordinates because the popup and
						// the pressed component differ. A press at (5,7) in a component at screen
						// (100,200) is tested as (105,207).
						Point loc = outer.actionPanel.getLocationOnScreen();
						fr.x = loc.x;
						fr.y = loc.y;
						Point mp = e.getPoint();
						Point lp = ((Component) e.getSource())
								.getLocationOnScreen();
						mp.x += lp.x;
						mp.y += lp.y;
						if (!fr.contains(mp)) {
							dismissMenu(outer);
						}
					}
				}
			} catch (Exception ex) {
			}
			// The mouseDown message is sent even when the press dismissed the popup.
			Point mp = e.getPoint();
			outer.buildPageMessage(e.getSource(), 14,
					"mouseDown", outer.getPageNumber(), outer.getPageCount(), mp.x, mp.y);
		}

		public void mouseReleased(MouseEvent e) {
			Point mp = e.getPoint();
			outer.buildPageMessage(e.getSource(), 15,
					"mouseUp", outer.getPageNumber(), outer.getPageCount(), mp.x, mp.y);
		}
	}

	class DocPopupTrigger extends MouseAdapter {

		private final DocumentPanel outer;

		DocPopupTrigger() {
			super();
			outer = DocumentPanel.this;
		}


		public void mouseReleased(MouseEvent e) {
			setClosingFlag(outer, false);
			if ((outer.isModalShown()) && (!AppUtil.isPopupDisabled(getMzName(outer))))
				refreshMenuButtons(outer);
		}

	}	

}
