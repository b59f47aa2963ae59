package ji.document;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.OutputStream;
import java.net.URL;
import app.annotate.AnnotationSet;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import ji.filter.Filter;
import ji.filter.FilterEffect;
import app.graphic.SplitterPane;
import app.graphic.jiImageButton;
import app.image.Image2;
import app.image.DecodeParams;
import app.image.IntHolder;
import ji.io.ByteSink;
import ji.io.FileManager;
import ji.io.Log;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.jiPrinti;
import ji.v1base.jiPanel;
import ji.v1event.EventHandler;
import ji.v1event.DocumentCommand;
import ji.v1event.EventFilter;
import ji.v1event.CommandListener;
import ji.v1event.ProgressListener;
import ji.v1event.BorderListener;
import ji.v1event.ScrollListener;
import ji.v1event.ColorListener;
import ji.v1event.ValueListener;
import ji.v1event.RenderJob;
import ji.v1event.NoteEvent;

// Print-job teardown, the document load routine, the print-thread helpers and attachment access
// of the document panel; its remaining members are declared in the other parts of the class.
public class DocumentPanel2 extends jiPanel implements ProgressListener, CommandListener, BorderListener, ScrollListener, ActionListener, ColorListener, ValueListener {
	public UndoStack cache = new UndoStack();

	private int pageCount = 0;

	public Object pageData = null;

	private IntHolder[] pageImages = null;

	public ByteSink documentSource = null;

	public Filter primaryFilter = null;

	public Filter secondaryFilter = null;

	public static ByteSink sharedSource = null;

	public ItemMap properties;

	public UrlLoader docLoader = null;

	public UrlLoader secondaryLoader = null;

	public boolean documentOpen = false;

	public Image2 currentImage = null;

	public Image2 displayPage = null;

	public boolean wasCancelled = false;

	public boolean aborted2 = false;

	public Object[] pageObjects = null;

	public Object[] pageObjectsAlt = null;

	private boolean initialized = false;

	private boolean layoutValid = false;

	private boolean layoutStopped = false;

	private boolean paintEnabled = true;

	private boolean resizePending = false;

	private boolean scrollPending = false;

	private Rectangle clipBounds = new Rectangle(0, 0, 0, 0);

	private int scrollOffset;

	private int thumbWidth = 30;

	private int thumbHeight = 30;

	private Image2 engine = null;

	private NoteHandler noteHandler = null;

	private SplitterPane splitter = null;

	private int viewMode = -1;

	private ItemMap defaultSettings;

	private ItemMap extraListeners;

	private boolean stopRequested = false;

	private static int instanceCount = 0;

	private boolean generating = false;

	private boolean printing = false;

	private boolean printPrepared = false;

	private String docName = null;

	private static FileManager fileManager = null;

	private boolean showProgress = false;

	private boolean showStatus = false;

	private NamedThread loaderThread = null;

	private ScheduledTask scheduledTask = null;

	private boolean cancelRequested = false;

	private boolean hidden = false;

	private boolean locked = false;

	private DocumentContext context = null;

	private PrintJobRunner printTask = null;

	private PrintMonitor printMonitor = null;

	private static Object sharedLock = null;

	private jiPrinti printer = null;

	private boolean printDialogShown = false;

	private boolean hidden2 = false;

	private int copyCount = 1;

	private static NamedPrintThread defaultTheme = null;

	private static NamedPrintThread activeTheme = null;

	private boolean autoFit2 = false;

	private boolean javaPrintOk = false;

	private boolean printStarted = false;

	private int pageIndex2 = 0;

	private int greenLevel = 0;

	private int alphaLevel = 0;

	private int alpha = 255;

	private boolean closed = false;

	private Thread workerThread = null;

	public String jobName = null;

	private static int activeCount = 0;

	private LayoutRunner layoutRunner = null;

	private boolean autoRefresh = true;

	private int loadCounter = 0;

	private ByteSink cacheLoader = null;

	private String cacheKey = null;

	private DecodeParams cachedImage = null;

	private boolean imageReady = false;

	private Filter annotFilter = null;

	private ItemMap annotList = null;

	private String pageTitle = null;

	private String mimeName = null;

	private String sourceName = null;

	private String titleText = null;

	private boolean askForPrint = false;

	private boolean printPending = false;

	private boolean loadBusy = false;

	private boolean generationEnabled = false;

	private GenerationRunner generationRunner = null;

	private RenderJob pendingEvent = null;

	private EventHandler eventQueue = null;

	private boolean fitToWidth = false;

	private boolean fitToHeight = false;

	private Dimension pageSize = null;

	private NamedThread renderThread = null;

	private int printOrientation = 0;

	private boolean printRotated = false;

	private ItemMap annotTemplates = null;

	private String printerName = null;

	private Filter headerFilter = null;

	private DecodeParams previewImage = null;

	private boolean enabledAll = true;

	private boolean enabledTop = true;

	Image2 printImage = null;

	boolean printImageReady = false;

	private class NamedPrintThread extends NamedThread {
		String threadName = null;

		public NamedPrintThread(String threadName, Runnable runnable) {
			super(threadName, runnable);
			this.threadName = threadName;
		}

		/**
		 * True when the context registered under this thread's name is stale. Only then is the
		 * thread interrupted.
		 */
		public boolean isNameValid() {
			if (AppUtil.isStale(DocumentContext.find(threadName))) {
				return true;
			}
			return false;
		}
	}

	class GenerationRunner implements Runnable {
		private final DocumentPanel2 document;

		GenerationRunner() {
			document = DocumentPanel2.this;
		}

		public void run() {
			try {
				document.startGeneration();
				while (document.generationEnabled && !document.stopRequested && document.generating) {
					// Pauses between render steps; the loop ends as soon as generation is
					// disabled, a stop is requested or generation ends.
					AppUtil.pause(35, 130, document.jobName);
					document.renderStep();
				}
			} catch (Exception e1) {
				return;
			} finally {
				// Runs on every exit, including a swallowed exception, so a new runner can be
				// started and the layout is always finished.
				document.generationRunner = null;
				document.finishLayout();
			}
		}
	}

	private interface ScheduledTask extends Runnable {
		void cancel();
	}

	class LayoutRunner implements Runnable {
		boolean pending;

		private final DocumentPanel2 document;

		LayoutRunner() {
			document = DocumentPanel2.this;
			pending = false;
		}

		public void request() {
			pending = true;
		}

		public void run() {
			try {
				// Set before the loop so the first pass always runs; a request() made during a
				// pass sets it again and forces one more pass.
				pending = true;
				// repeat while another layout was requested during the last pass
				while (pending && !document.layoutStopped) {
					pending = false;
					document.layoutDefault();
					document.updateView(true);
					document.repaintView();
				}
			} catch (Exception e1) {
				AppUtil.logException(e1);
				return;
			} finally {
				// Cleared even after an exception, so a later layout request can start a fresh
				// runner.
				document.layoutRunner = null;
			}
		}
	}

	/**
	 * Resets every per-load field first, so a failed or partial load never leaves values from the
	 * previous document. Does nothing if there is no display page to open into.
	 */
	private final void startLoad(DocumentPanel2 referencePanel) {
		try {
			this.askForPrint = false;
			if (this.displayPage == null) {
				return;
			}
			this.cacheLoader = null;
			this.cacheKey = null;
			this.cachedImage = null;
			this.annotFilter = null;
			this.annotList = new ItemMap("docsepproperties1");
			this.pageTitle = null;
			this.mimeName = null;
			this.sourceName = null;
			this.titleText = null;
			this.displayPage.setReady(false);
			boolean flag = false;
			try {
				// The first entry is either a path string or a URL. Anything else fails the cast,
				// and the catch below turns that into an error document like any other load
				// failure.
				if (this.pageObjectsAlt[0] instanceof String) {
					this.cacheKey = this.docLoader.loadPath((String) this.pageObjectsAlt[0], this.getDocTitle(), this.context, this);
				} else {
					this.cacheKey = this.docLoader.loadUrl((URL) this.pageObjectsAlt[0], true, true, this.getDocTitle(), this.getUserName(), this.getPassword(), true, this.context,
							this, this.engine);
					this.pageTitle = this.docLoader.getPageTitle();
				}
			} catch (Exception exception) {
				// On failure an error document is loaded in place of the requested one, and the
				// flag makes the names below come from its key rather than from the loader.
				this.cacheKey = Environment.createErrorDocument(exception, referencePanel, this.context, this.jobName);
				flag = true;
			}
			this.mimeName = this.docLoader.getMimeName();
			if (!flag) {
				this.sourceName = this.docLoader.getSourceName();
				this.titleText = this.docLoader.getTitleText();
			} else {
				// The base name of the error document's key is used as both the source name and
				// the title.
				this.sourceName = AppUtil.baseName(this.cacheKey);
				this.titleText = this.sourceName;
			}
			// A null key means nothing could be loaded, not even an error document, so no image is
			// built and nothing is opened.
			if (this.cacheKey != null) {
				this.cacheLoader = new ByteSink(this.cacheKey, false, false, 0, this.context, this.jobName);

				// Must run before the page size width and height are read in the next statement.
				this.ensureSizer();
				this.cachedImage = FilterEffect.createImage(this.pageObjectsAlt[0], this.cacheLoader, this.pageObjectsAlt[0].toString(), this.cacheKey, referencePanel,
						false, this.context, this.sourceName, this.titleText, this.jobName, false, this.pageSize.width, this.pageSize.height, 1, false,
						this.viewMode, this.getSize(), false, FeatureFlags.isEnabled(159), false, null, null, null, false, false, false, flag);
				// The preview and the cached image are the same object, so the header filter has
				// to be read before the filter field is cleared below.
				this.previewImage = this.cachedImage;

				if (this.previewImage != null) {
					headerFilter = this.previewImage.filter;
				}

				this.mimeName = this.docLoader.getMimeName();
				// Moves the filter out of the image: the display page receives it as a separate
				// argument to open, and the image keeps null.
				this.annotFilter = this.cachedImage.filter;
				this.cachedImage.filter = null;
				this.cachedImage.title = this.pageTitle;
				this.cachedImage.sourceName = this.sourceName;
				this.cachedImage.displayName = this.sourceName;
				this.cachedImage.titleText = this.titleText;
				this.cachedImage.location = this.pageObjectsAlt[0].toString();
				this.cachedImage.prepared = true;
				this.cachedImage.layerNames = this.engine.getLayerNames();
				this.cachedImage.renderOptions = this.engine.getRenderOptions();
				this.cachedImage.docName = this.docName;
				this.displayPage.setLayerNames(this.engine.getLayerNames());
				this.displayPage.setRenderOptions(this.engine.getRenderOptions());
				final AnnotationSet docAnnots = this.context.getAnnotations();
				if (docAnnots != null) {
					// Created on first use and reused by later loads until releaseAnnotTemplates
					// drops it.
					if (this.annotTemplates == null) {
						this.annotTemplates = new ItemMap("jiDocumentAnnotTemplatePages");
					}
					this.displayPage.setAnnotationMode(this.context.getAnnotationMode());
					this.displayPage.applyAnnotations(docAnnots, this.annotTemplates, this.context.getAnnotationStore(), false);
				}
				this.displayPage.open(this.cacheLoader, this.cachedImage.location, this.cachedImage.location, this.cachedImage.docName, this.pageObjectsAlt, this.pageObjectsAlt, false,
						this.annotFilter, this.cachedImage, this.annotList, this.docLoader, null, referencePanel, this.cancelRequested);

				this.displayPage.setAutoFit(this.autoFit2);
				this.displayPage.setJavaPrint(this.javaPrintOk);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	public void setEnabledFlag(boolean flag) {
		this.enabledTop = flag;
	}

	public boolean getEnabledFlag() {
		return this.enabledTop;
	}

	public void setEnabledFlag2(boolean flag) {
		this.enabledAll = flag;
	}

	public boolean getEnabledFlag2() {
		return this.enabledAll;
	}

	/**
	 * The current image is released only when the print was not cancelled. Shared and static print
	 * state is cleared before the printer is released.
	 */
	public void endPrint(int printResult, boolean completed) {
		this.hidden2 = true;

		if (this.currentImage != null && !this.wasCancelled) {
			AppUtil.releaseImage(this.currentImage, this.jobName);
		}

		this.currentImage = null;
		this.printTask = null;
		// Both fields are static, so clearing them here also clears them for every other panel.
		this.sharedLock = null;
		this.defaultTheme = null;
		this.clearPrintState();

		try {
			// Failures are ignored so the display page and templates are still released.
			this.engine.setPrinting(false);
		} catch (Exception exception) {
		}

		this.releasePrinter2();
		if (completed) {
			this.lookupText(27, "printended", false);
			if (AppUtil.isPrintNotificationEnabled()) {
				try {
					AppUtil.showMessage(this.getMessage(371), this.getMessage(381), this, 30, null, this, this.jobName);
				} catch (Exception exception1) {
				}
			}

			if (this.autoRefresh) {
				Environment.setStatus(String.valueOf(String.valueOf(this.getMessage(381))).concat("."));
				this.queueEvent(new DocumentCommand(this, 9, ""));
			}

		} else {
			if (this.autoRefresh) {
				Environment.setStatus(String.valueOf(String.valueOf(this.getMessage(383))).concat("."));
				this.queueEvent(new DocumentCommand(this, 9, ""));
			}

			this.lookupText(26, "printcancelled", false);
		}
		// Command 9 is queued only when autoRefresh is set. Command 10 is always queued, and
		// command 4 is handled directly instead of being queued.
		this.queueEvent(new DocumentCommand(this, 10, ""));
		Environment.setStatus(null);
		this.handleEvent2(new DocumentCommand(this, 4, 0));
	}

	/**
	 * Stops the display page before resetting and closing it. If any step throws, the page
	 * reference is kept, but the templates are still released.
	 */
	private final void releasePrinter2() {
		try {
			if (this.displayPage != null) {
				this.displayPage.stop();

				this.displayPage.reset();
				this.displayPage.closeDocument();
				this.displayPage.clearCache();
				this.displayPage.releaseResources();
				this.displayPage = null;
				if (this.annotList != null) {
					this.annotList.clear();
				}

			}
		} catch (Exception exception) {
		}

		this.releaseAnnotTemplates();
	}

	public final void releaseAnnotTemplates() {
		try {
			if (this.annotTemplates != null) {
				this.annotTemplates.clear();
				this.annotTemplates = null;
			}
		} catch (Exception exception) {
		}

	}

	/**
	 * The page number is one-based: page 1 reads entry 0, and page 0 would index out of bounds.
	 * Alpha is always 255. Mode 1 gives (0, 255, 255), mode 2 gives (255, 0, 255), mode 3 gives
	 * (255, 255, 0), and mode 0 or a null array gives all zeros. Any other mode leaves the
	 * previous values unchanged.
	 */
	private void applyColorMode(IntHolder[] pageFilters, int i) {
		if (pageFilters != null) {
			switch (pageFilters[(i - 1)].value) {
				case 0:
					this.pageIndex2 = 0;
					this.greenLevel = 0;
					this.alphaLevel = 0;
					this.alpha = 255;

					break;

				case 1:
					this.pageIndex2 = 0;
					this.greenLevel = 255;
					this.alphaLevel = 255;
					this.alpha = 255;

					break;

				case 2:
					this.pageIndex2 = 255;
					this.greenLevel = 0;
					this.alphaLevel = 255;
					this.alpha = 255;

					break;

				case 3:
					this.pageIndex2 = 255;
					this.greenLevel = 255;
					this.alphaLevel = 0;
					this.alpha = 255;

					break;
			}
		} else {
			this.pageIndex2 = 0;
			this.greenLevel = 0;
			this.alphaLevel = 0;
			this.alpha = 255;
		}

	}

	/**
	 * Each static print thread is checked in its own try, so a failure on the first does not skip
	 * the second. A thread is interrupted and its field cleared only when its context is stale.
	 */
	private void stopPrintThreads() {
		try {
			if (AppUtil.isDebugEnabled()) {
				Log.debug(this.jobName, "Checking print thread #1");
			}

			NamedPrintThread printThread1 = defaultTheme;
			if (printThread1 != null) {
				if (AppUtil.isDebugEnabled()) {
					Log.debug(this.jobName, "Existing print thread #1 is set");
				}

				if (printThread1.isNameValid()) {
					if (AppUtil.isDebugEnabled()) {
						Log.debug(this.jobName, "Existing print thread #1 needs terminating");
					}

					printThread1.interrupt();
					this.defaultTheme = null;
				}
			}
		} catch (Exception exception) {
			AppUtil.logException(exception);
		}

		try {
			if (AppUtil.isDebugEnabled()) {
				Log.debug(this.jobName, "Checking print thread #2");
			}

			NamedPrintThread printThread2 = activeTheme;
			if (printThread2 != null) {
				if (AppUtil.isDebugEnabled()) {
					Log.debug(this.jobName, "Existing print thread #2 is set");
				}

				if (printThread2.isNameValid()) {
					if (AppUtil.isDebugEnabled()) {
						Log.debug(this.jobName, "Existing print thread #2 needs terminating");
					}

					printThread2.interrupt();
					this.activeTheme = null;
				}
			}
		} catch (Exception exception) {
			AppUtil.logException(exception);
		}

	}

	private void waitForPrintThreads() {
		try {
			this.stopPrintThreads();

			// poll until both print threads have cleared themselves
			while (this.defaultTheme != null || this.activeTheme != null) {
				// The message is shown for 500 ms and then blanked for 500 ms, so each wait cycle
				// takes about one second.
				this.setMessage(String.valueOf(String.valueOf(this.getMessage(391))).concat("..."));
				AppUtil.pause(500, 131, this.jobName);
				this.setMessage("");
				AppUtil.pause(500, 132, this.jobName);
			}

			AppUtil.awaitThread(defaultTheme, jobName);
			this.setMessage("");
		} catch (Exception exception) {
		}

	}

	public final void cancelPrint() {
		try {
			if (this.currentImage != null) {
				this.setPageNumber(0);
				// The abort flag is set before the image is aborted, so it is already visible to
				// code reacting to the abort.
				this.aborted2 = true;
				this.currentImage.abort();
			}

		} catch (Exception exception) {
		}

	}

	public void print(Graphics graphics) {
		if (this.closed) {
			return;
		}

		if (!this.hidden) {
			try {
				// Waits for stale print threads both before and after rendering. View modes 5 and
				// 6 print through the note handler instead of the engine.
				this.waitForPrintThreads();
				if (this.viewMode == 5 || this.viewMode == 6) {
					this.noteHandler.print(graphics);
				} else {
					this.engine.print(graphics);
				}

				this.waitForPrintThreads();
			} finally {
				this.hidden = false;
			}
		}

	}

	public final boolean isPrintable2() {
		try {
			// View modes 5 and 6 always count as printable. Any failure, such as a missing engine,
			// also reports printable.
			if (this.viewMode == 5 || this.viewMode == 6) {
				return true;
			} else {
				return this.engine.isPrintable();
			}
		} catch (Exception exception) {
			return true;
		}
	}

	public void actionPerformed(ActionEvent actionEvent) {
		try {
			// Any image button that reports to this listener cancels the running print.
			if (actionEvent.getSource() instanceof jiImageButton) {
				this.cancelPrint();
			}

		} catch (Exception exception) {
		}

	}

	private final void queueEvent(RenderJob event) {
		// In queue mode the event is dropped when no queue exists. Otherwise it is delivered
		// synchronously on the calling thread.
		if (AppUtil.useEventQueue()) {
			if (this.eventQueue != null) {
				this.eventQueue.post(new EventFilter(this, event, false));
			}

		} else {
			this.notifyListeners(event);
		}
	}

	private final void notifyListeners(RenderJob event) {
		if (this.closed) {
			return;
		}

		this.pendingEvent = null;
		if (this.defaultSettings != null) {
			ItemMap listeners = this.defaultSettings;
			int counter = listeners.size();
			for (int nr = 0; nr < counter; ++nr) {
				// Once a listener consumes the event, the remaining listeners are skipped.
				if (event.isConsumed() == false) {
					CommandListener listener = (CommandListener) listeners.get(nr);
					listener.commandPerformed(event);
				}

			}

		}
	}

	public void finalize() {
		// Kept from going below zero.
		if (instanceCount > 0) {
			--instanceCount;
		}

		super.finalize();
		if (AppUtil.isVerbose()) {
			Log.debug(this.jobName, "finalize doc handler ".concat(String.valueOf(String.valueOf(this))));
		}

	}

	public final String getPrinterName() {
		return this.engine != null ? this.engine.getPrinterName() : null;
	}

	public long getPrintedBytes() {
		return this.engine.getPrintedBytes();
	}

	public final boolean hasBorder() {
		return this.context.hasBorder();
	}

	public final void refreshView5() {
		if (this.engine != null) {
			this.engine.refresh();
		}

	}

	public final void setAnnotationsVisible(boolean doc) {
		if (this.engine != null) {
			this.engine.setAnnotationsVisible(doc);
		}

	}

	public final boolean hasAttachments() {
		return this.engine != null ? this.engine.hasAttachments() : false;
	}

	interface Marker {
	}

	class PrintJobRunner implements Runnable {
		private final DocumentPanel2 document;

		DocumentPanel2 owner = null;

		boolean collate = false;

		int copies = 0;

		boolean scaled = false;

		PrintJob printJob = null;

		jiPrinti printerInterface = null;

		int pages = 0;

		boolean[] pageFlags = null;

		boolean rotated = false;

		boolean duplex = false;

		boolean reverse = true;

		int sheetCount = 1;

		public PrintJobRunner(DocumentPanel2 panel, PrintJob printJob2, jiPrinti printerInterface2, int copies2,
				boolean collate2, boolean scaled2, int pages2, boolean[] pageFlags2, boolean rotated2, boolean duplex2, int sheetCount2) {
			super();
			this.document = DocumentPanel2.this;
			this.owner = panel;
			this.printJob = printJob2;
			this.printerInterface = printerInterface2;
			this.copies = copies2;
			this.collate = collate2;
			this.pages = pages2;
			this.pageFlags = pageFlags2;
			this.rotated = rotated2;
			this.duplex = duplex2;
			this.sheetCount = sheetCount2;
		}

		public void run() {
			// Runs the print on the enclosing panel, passing the panel given at construction as
			// the owner.
			DocumentPanel2.this.printPages(owner, printJob, printerInterface, copies, collate, scaled, pages, pageFlags, rotated, duplex, sheetCount);
		}
	}

	private class UndoStack {
		public boolean dirty = false;

		public boolean busy = false;
	}

	public final void setSuspended(boolean paused) {
		try {
			if (this.engine != null) {
				this.engine.setPaused(paused);
			}
		} catch (Exception exception) {
		}
	}

	public void setStarted(boolean started) {
		this.hidden2 = started;
	}

	public final boolean isAttachmentAvailable2() {
		if (this.engine != null) {
			if (this.engine.getAttachmentProvider() == null) {
				return false;
			} else {
				return this.engine.getAttachmentProvider().isAttachmentAvailable();
			}
		} else {
			return false;
		}
	}

	public final Attachment[] getAttachments() {
		// Never returns null. With no engine or provider, or when fetching fails, the result is an
		// empty array.
		Attachment[] data = new Attachment[0];
		if (this.engine != null && this.engine.getAttachmentProvider() != null) {
			try {
				data = this.engine.getAttachmentProvider().getAttachmentData();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		return data;
	}

	/**
	 * Does nothing when there is no engine or attachment provider. Exceptions thrown by the
	 * provider propagate to the caller.
	 */
	public final void streamAttachment(Attachment v, OutputStream sink) throws Exception {
		if (this.engine != null && this.engine.getAttachmentProvider() != null) {
			this.engine.getAttachmentProvider().streamAttachment(v, sink);
		}

	}

	public void forwardNote(NoteEvent event) {
		if (this.noteHandler != null) {
			this.noteHandler.forward(event);
		}

	}

	public void flushPrinter() {
		if (this.engine != null) {
			this.engine.flush();
		}

	}
}
