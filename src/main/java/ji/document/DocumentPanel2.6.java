package ji.document;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import ji.ext.PageInfo;
import app.graphic.SplitterPane;
import app.image.Image2;
import app.image.DecodeParams;
import app.image.IntHolder;
import ji.io.ByteSink;
import ji.io.FileManager;
import ji.io.Log;
import ji.io.PrefReader;
import ji.io.DocumentReader;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.jiPrinti;
import ji.v1base.jiPanel;
import ji.v1event.EventHandler;
import ji.v1event.CommandListener;
import ji.v1event.ProgressListener;
import ji.v1event.BorderListener;
import ji.v1event.ScrollListener;
import ji.v1event.ColorListener;
import ji.v1event.ActionHandler;
import ji.v1event.ValueListener;

public class DocumentPanel2 extends jiPanel implements ProgressListener, CommandListener, BorderListener,
		ScrollListener, ActionListener, ColorListener, ValueListener {

	public UndoStack cache = new UndoStack();
	private int status = 0;
	public Object pageData = null;
	private IntHolder[] pageImages = null;
	public ByteSink documentStream = null;
	public static ByteSink sharedSource = null;
	public UrlLoader docLoader = null;
	public UrlLoader backgroundLoader = null;
	public Object extraArgs[] = null;
	private boolean generating2 = false;
	private ItemMap listeners;
	private int thumbWidth = 30;
	private int thumbHeight = 30;
	private Image2 engine = null;
	private PageLayout noteHandler = null;
	private ToolBar decorator = null;
	private BevelPanel drawer = null;
	private SplitterPane arrowButton = null;
	private ItemMap defaultSettings;
	private ItemMap dragCursor;
	private ItemMap bookmarks;
	private DocumentReader documentSource = null;
	private static int instanceCount = 0;
	private boolean autoCreatePage = false;
	private static FileManager ioLog = null;
	private boolean pending = false;
	private boolean busy = false;
	private DocumentPanel context = null;
	private jiPrinti printer = null;
	private boolean bookmarkSet = false;
	private PageInfo loader = null;
	private int alphaLevel = 0;
	public String jobName = null;
	private PageRunLoop reloadTask = null;
	private DecodeParams decodeParams = null;
	private boolean useGraphics = false;
	private boolean fitToPage = false;
	private boolean arrowAttached = false;
	private boolean annotationsChanged = false;
	private boolean cancelRequested = false;
	private boolean jobDone = false;
	private BackgroundTask backgroundTask = null;
	private ItemMap annotationPage = null;
	private int dividerX = -1;
	private PrefReader ioStream = null;
	private EventHandler eventQueue = null;
	private int generationCount = 0;
	private boolean autoRefresh2 = true;
	private boolean refreshEnabled = true;

	// Repeats the layout pass while further requests arrive during a run
	class PageRunLoop implements Runnable {
		boolean running = false;

		public void requestRun() {
			running = true;
		}

		public void run() {
			try {
				running = true;
				while (running && !isRunStopped(DocumentPanel2.this)) {
					// Cleared before each pass, so a requestRun arriving during beginRun or
					// startGeneration causes one more pass instead of being lost.
					running = false;
					beginRun(DocumentPanel2.this);
					setEnded(true);
					startGeneration();
				}
			} catch (Exception e) {
				AppUtil.logException(e);
				return;
			} finally {
				// Clearing the field lets the next startLoadTask start a fresh thread once this
				// loop has ended, normally or by exception.
				reloadTask = null;
			}
		}
	}

	public void removeMouseListener(MouseListener listener) {
		if (engine != null) {
			engine.removeMouseListener(listener);
		}
		if (noteHandler != null) {
			noteHandler.removeMouseListener(listener);
		}
	}

	public void addMouseMotionListener(MouseMotionListener listener) {
		if (engine != null) {
			engine.addMouseMotionListener(listener);
		}
		if (noteHandler != null) {
			noteHandler.addMouseMotionListener(listener);
		}
	}

	public void removeMouseMotionListener(MouseMotionListener listener) {
		if (engine != null) {
			engine.removeMouseMotionListener(listener);
		}
		if (noteHandler != null) {
			noteHandler.removeMouseMotionListener(listener);
		}
	}

	/**
	 * False whenever there is no noteHandler.
	 */
	public boolean hasObject(Object obj) {
		if (noteHandler != null) {
			return noteHandler.contains(obj);
		}
		return false;
	}

	/**
	 * The map is created lazily with capacity 2; adding a listener already present does nothing.
	 */
	public final void addListener(ProgressListener listener) {
		if (listeners == null) {
			listeners = new ItemMap("jiDocHandler1", 2);
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void removeListener(ScrollListener list) {
		if (bookmarks != null && bookmarks.contains(list)) {
			bookmarks.remove(list);
		}
	}

	public final void addListener(ScrollListener list) {
		if (bookmarks == null) {
			bookmarks = new ItemMap("jiDocHandler2c", 2);
		}
		if (!bookmarks.contains(list)) {
			bookmarks.add(list);
		}
	}

	public final void removeListener(BorderListener listener) {
		if (dragCursor != null && dragCursor.contains(listener)) {
			dragCursor.remove(listener);
		}
	}

	public final void removeListener(ActionHandler command) {
		if (engine != null) {
			engine.removeActionHandler(command);
		}
	}

	/**
	 * Handlers go straight to the engine; with no engine the call does nothing and the handler is
	 * not kept for later.
	 */
	public final void addListener(ActionHandler command) {
		if (engine != null) {
			engine.addActionHandler(command);
		}
	}

	public final void addListener(BorderListener listener) {
		if (dragCursor == null) {
			dragCursor = new ItemMap("jiDocHandler2", 2);
		}
		if (!dragCursor.contains(listener)) {
			dragCursor.add(listener);
		}
	}

	public final void removeListener(CommandListener list) {
		if (defaultSettings != null && defaultSettings.contains(list)) {
			defaultSettings.remove(list);
		}
	}

	public final void addListener(CommandListener list) {
		if (defaultSettings == null) {
			defaultSettings = new ItemMap("jiDocHandler3", 2);
		}
		if (!defaultSettings.contains(list)) {
			defaultSettings.add(list);
		}
	}

	public void releaseResources() {
		// Teardown runs once: generating2 stays true afterwards, even if a step throws, so later
		// calls only clear context and cancel docLoader.
		if (generating2 == false) {
			try {
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel1");
				}
				// Set before any teardown step, so a call that re-enters from a listener skips the
				// whole block.
				generating2 = true;
				try {
					clearPrintState();
				} catch (Exception e) {
					AppUtil.logException(e);
				}
				unloadDocument();
				if (loader != null) {
					loader.dispose();
					loader = null;
				}
				printer = null;
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel2");
				}
				if (engine != null) {
					if (AppUtil.debug) {
						Log.d(jobName, "Doc-Rel2a");
					}
					engine.releaseResources();
					if (AppUtil.debug) {
						Log.d(jobName, "Doc-Rel2b");
					}
					flushPending();
					remove(engine);
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel3");
				}
				if (noteHandler != null) {
					noteHandler.releaseResources();
					remove(noteHandler);
				}
				if (eventQueue != null) {
					eventQueue.removeClient(this);
					eventQueue.stop();
					eventQueue = null;
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel4");
				}
				try {
					// sharedSource is static, so closing it ends it for every panel; if close
					// throws, the exception is ignored and the field stays set.
					if (sharedSource != null) {
						sharedSource.close();
						sharedSource = null;
					}
				} catch (Exception e) {
				}
				annotationPage = null;
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel51");
				}
				if (listeners != null) {
					listeners.clear();
				}
				if (dragCursor != null) {
					dragCursor.clear();
				}
				if (bookmarks != null) {
					bookmarks.clear();
				}
				if (defaultSettings != null) {
					defaultSettings.clear();
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel6");
				}
				if (engine != null) {
					engine.removeProgressListener((ProgressListener) this);
					engine.detachHandlers();
					engine.removeBorderListener((BorderListener) this);
					engine.removeScrollListener((ScrollListener) this);
					engine.removeActionListener((ActionListener) this);
					remove(engine);
					engine.releaseResources();
					engine = null;
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel7");
				}
				if (noteHandler != null) {
					noteHandler.removeProgressListener((ProgressListener) this);
					noteHandler.removeBorderListener((BorderListener) this);
					noteHandler.removeCommandListener((CommandListener) this);
					noteHandler.removeActionListener((ActionListener) this);
					noteHandler.removeActionHandler((ActionHandler) context);
					noteHandler.removeActionListener((ActionListener) context);
					remove(noteHandler);
					noteHandler.releaseResources();
					noteHandler = null;
				}
				// useGraphics records whether the decorator is a child of this panel, so it is
				// removed only if addDecorator added it.
				if (decorator != null) {
					if (useGraphics) {
						remove(decorator);
						useGraphics = false;
					}
					decorator.removeActionListener((ActionListener) context);
					decorator.releaseResources();
					decorator = null;
				}
				if (drawer != null) {
					if (fitToPage) {
						remove(drawer);
						fitToPage = false;
					}
					drawer.removeListener(context);
					drawer.removeValueListener((ValueListener) this);
					drawer.releaseResources();
					drawer = null;
				}
				if (ioStream != null) {
					ioStream.close();
					ioStream = null;
				}
				if (arrowButton != null) {
					if (arrowAttached) {
						setArrowVisible(false);
						remove(arrowButton);
						arrowAttached = false;
					}
					arrowButton.removeListener(this);
					arrowButton.releaseResources();
					arrowButton = null;
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel8");
				}
				if (documentStream != null) {
					documentStream.detach(context);
					documentStream = null;
				}
				if (AppUtil.debug) {
					Log.d(jobName, "Doc-Rel9a");
				}
				// Any exception above skips the remaining steps silently.
				super.releaseResources();
			} catch (Exception e) {
			}
		}
		// Runs on every call, including after the one-time teardown.
		context = null;
		try {
			if (docLoader != null) {
				docLoader.cancel();
			}
		} catch (Exception e) {
		}
		if (AppUtil.debug) {
			Log.d(jobName, "Doc-Rel10");
		}
	}

	/**
	 * Adds the decorator at most once; useGraphics is the added marker that releaseResources
	 * checks.
	 */
	private final void addDecorator() {
		if (useGraphics == false && decorator != null) {
			add(decorator);
			useGraphics = true;
		}
	}

	/**
	 * Adds the drawer at most once; fitToPage is its added marker.
	 */
	private final void addDrawer() {
		if (fitToPage == false && drawer != null) {
			add(drawer);
			fitToPage = true;
		}
	}

	private final void addArrow() {
		try {
			if (arrowAttached == false && arrowButton != null) {
				add(arrowButton);
				arrowAttached = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * annotationsChanged holds the last visibility set, so setVisible is called only on a change;
	 * a null arrowButton throws and is ignored.
	 */
	private final void setArrowVisible(boolean vis) {
		try {
			if (annotationsChanged != vis) {
				annotationsChanged = vis;
				arrowButton.setVisible(vis);
			}
		} catch (Exception e) {
		}
	}

	public final void setNoteState(boolean state) {
		try {
			if (noteHandler != null) {
				noteHandler.setNoteState(state);
			}
		} catch (Exception e) {
		}
	}

	public final boolean isNoteActive() {
		try {
			if (noteHandler != null) {
				return noteHandler.isNoteActive();
			}
		} catch (Exception e) {
		}
		return false;
	}

	public final void setAnnotationPage(ItemMap root) {
		try {
			annotationPage = root;
			if (engine != null) {
				engine.setAnnotationPage(root);
			}
			if (noteHandler != null) {
				noteHandler.setAnnotationPage(root);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The preferred size is the same, 30 by 30 unless thumbWidth or thumbHeight change.
	 */
	public final Dimension getMinimumSize() {
		return new Dimension(thumbWidth, thumbHeight);
	}

	public final Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public final void setNoteBorder(boolean state) {
		try {
			if (noteHandler != null) {
				noteHandler.setNoteBorder(state);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * With no noteHandler the call has no effect.
	 */
	public void setNoteSize(Dimension size) {
		try {
			noteHandler.setNoteSize(size);
		} catch (Exception e) {
		}
	}

	/**
	 * Throws if noteHandler is null.
	 */
	public Dimension getNoteSize() {
		return noteHandler.getNoteSize();
	}

	/**
	 * Only a non-negative origin with positive width and height starts work; without
	 * autoCreatePage the pass runs off the calling thread, with it layoutDefault runs here.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		try {
			setEnded(false);
			getBounds();
			super.setBounds(x, y, w, h);
			if (!autoCreatePage) {
				if (x >= 0 && y >= 0 && w > 0 && h > 0) {
					startLoadTask();
				}
			} else if (x >= 0 && y >= 0 && w > 0 && h > 0) {
				setEnded(true);
				layoutDefault();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * With flag 291, one named thread serves all requests and bursts of resizes coalesce into
	 * extra passes; otherwise every call queues its own task.
	 */
	private final void startLoadTask() {
		if (FeatureFlags.isSet(291)) {
			if (reloadTask == null) {
				reloadTask = new PageRunLoop();
				new NamedThread(jobName, reloadTask).start();
			} else {
				reloadTask.requestRun();
			}
		} else {
			Environment.runTask(new Runnable() {
				public void run() {
					beginRun(DocumentPanel2.this);
					setEnded(true);
					startGeneration();
				}
			}, true, jobName);
		}
	}

	public final void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	/**
	 * The reader is created once per panel; prepare runs only while instanceCount is at most 1 and
	 * reader init is enabled, and flag 110 makes flag 69 irrelevant.
	 */
	private final void initDocumentReader(Object data) throws Exception {
		if (documentSource == null) {
			documentSource = DocumentReader.create(data, jobName);
			if (FeatureFlags.isSet(110)) {
				if (instanceCount <= 1 && AppUtil.isReaderInitEnabled()) {
					documentSource.prepare();
				}
			} else if (!FeatureFlags.isSet(69) && instanceCount <= 1 && AppUtil.isReaderInitEnabled()) {
				documentSource.prepare();
			}
		}
	}

	/**
	 * Only when flag 110 is not set; prepare errors, including a null documentSource, are printed
	 * and not thrown.
	 */
	public final void ensureDocumentSource() {
		if (!FeatureFlags.isSet(110)) {
			flushDocumentSource();
		}
	}

	private final void flushDocumentSource() {
		try {
			if (AppUtil.isReaderInitEnabled()) {
				documentSource.prepare();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fails with message 1084 when no page data has been set.
	 */
	private final void requirePageData() throws Exception {
		if (pageData == null) {
			throw new Exception(getMessage(1084));
		}
	}

	public final void setPageImages(IntHolder[] imgs) {
		pageImages = imgs;
	}

	/**
	 * Images set by setPageImages win over the engine's; null when neither exists.
	 */
	public final IntHolder[] fetchPageImages() {
		if (pageImages != null) {
			return pageImages;
		}
		if (engine != null) {
			return engine.getPageImages();
		}
		return null;
	}

	/**
	 * While selected the label carries the generation count, e.g. the message for 1095 followed by
	 * " 3..." when generationCount is 3.
	 */
	private final String buildForwardLabel() {
		if (isSelected()) {
			return getMessage(1095) + " " + generationCount + "...";
		}
		return getMessage(1093);
	}

	private final String buildBackwardLabel() {
		if (isSelected()) {
			return getMessage(1094) + " " + generationCount + "...";
		}
		return getMessage(1092);
	}

	public final boolean isEngineReady() {
		if (engine != null) {
			return engine.isReady();
		}
		return false;
	}

	// Placeholder documents (not found / open error) keep their URL unchanged
	private final URL adjustUrl(URL url, int mode) throws Exception {
		try {
			boolean ok = true;
			String urlText = "" + url;
			if (urlText.toLowerCase().indexOf("notfound.tif") >= 0) {
				ok = false;
			} else if (urlText.toLowerCase().indexOf("notfound.txt") >= 0) {
				ok = false;
			} else if (urlText.toLowerCase().indexOf("openerror.tif") >= 0) {
				ok = false;
			} else if (urlText.toLowerCase().indexOf("openerror.txt") >= 0) {
				ok = false;
			}
			if (ok) {
				switch (mode) {
				case 1:
					return new URL("" + url + DocumentPanel.pageUrlSuffix);
				default:
					break;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	private void applyFlagToChildren(boolean flag) {
		if (engine != null) {
			engine.setOption(flag);
		}
		if (noteHandler != null) {
			noteHandler.setOption(flag);
		}
	}

	// Creates the page loader and, when thumbnails are enabled, its thumbnail loader
	private final void createLoaders() {
		if (docLoader == null) {
			docLoader = new UrlLoader(context, jobName);
			docLoader.addListener(this);
		}
		if (context.hasFlag(43) && backgroundLoader == null && docLoader != null) {
			backgroundLoader = docLoader.createChild(context, jobName, "thumbs");
		}
		if (FeatureFlags.isSet(86)) {
			if (docLoader != null) {
				docLoader.setOption(true);
			}
			if (backgroundLoader != null) {
				backgroundLoader.setOption(true);
			}
		}
	}

	/**
	 * With flag 43 this returns backgroundLoader, which stays null until createLoaders has run.
	 */
	private final UrlLoader activeLoader() {
		if (context.hasFlag(43)) {
			return backgroundLoader;
		}
		return docLoader;
	}
}
