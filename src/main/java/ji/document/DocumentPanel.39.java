package ji.document;

import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Vector;

import ji.adjustment.Adjustable;
import ji.adjustment.AdjustmentDialog;
import ji.adjustment.PageListener;
import app.annotate.AnnotationDialog;
import app.applet.jiApplet;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import ji.font.FontFactory;
import app.graphic.DocumentListener;
import app.graphic.ButtonConfig;
import app.image.DecodeParams;
import app.image.ImageOptions;
import ji.io.Log;
import ji.io.PrefReader;
import ji.net.ConnectionHandler;
import ji.util.CacheBuffer;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.EventHandler;
import ji.v1event.CommandListener;
import ji.v1event.ProgressListener;
import ji.v1event.BorderListener;
import ji.v1event.ScrollListener;
import ji.v1event.ImageStateListener;
import ji.v1event.ColorListener;
import ji.v1event.LoadListener;
import ji.v1event.ClosingListener;
import ji.v1event.ModeListener;
import ji.v1event.ActionHandler;

public class DocumentPanel extends jiPanel
		implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, ji.v1event.PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {

	// ********************************************************************
	// Declare Variables
	// ********************************************************************

	public static boolean debugFlagB = false;
	private boolean ready = true;
	private DocumentModel controller = null;
	private MenuFactory toolbar2 = null;
	protected DocumentPanel2 engine = null;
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
	private boolean canRedo = true;
	
	private boolean antialias = true;
	private boolean antialias2 = true;
	private boolean showToolbar2 = true;
	private boolean drawGrid = true;
	private boolean cacheEnabled = false;
	private boolean saveEnabled = true;
	private boolean grabbing = true;
	private boolean allowResize = true;
	private boolean allowCut = true;
	private boolean displayName = false;
	private boolean isDebugFlag = true;
	
	private boolean busy2 = false;
	private CacheBuffer textBuffer = new CacheBuffer();

	private Object pendingResult = null;
	private boolean awaitingReply = false;
	private boolean inBatch = false;
	private PrefReader preferences = null;
	private boolean busyB = false;
	private boolean aboutShown=true;
	private boolean flagCl = true;
	private boolean bookmarkOpen = false;
	private boolean wholeWord = false;
	private Vector dialogOpen = new Vector();
	private boolean closing4 = false;
	private ConnectionHandler connection = null;

	private boolean active = true;

	private int selectedCount = 0;
	private boolean drawingLine = false;
	private boolean autoLoad = true;
	private boolean autoSave2 = true;
	private jiApplet applet2 = null;
	private boolean flagE1 = false;
	private boolean flagE2 = false;
	private boolean fitWidth = false;
	private String colorProfile = null;
	private URL baseLocation = null;
	private boolean inFrame = false;
	private boolean embedded=false;
	private boolean hasErrorFile = false;

	private boolean hasBookmark = false;

	private boolean annotationsVisible = false;
	
	
	private String annotationName = null;
	
	private URL annotationUrl = null;
	
	private int redoCount = 0;
	
	private boolean closedByUser = false;
	private int zoomLevel = 0;
	private int[] highlightPages = null;
	private int retryCount=0;
	
	private int currentPage2 = 0;
	private boolean pageFit = true;
	private int zoomStep = 1;
	private int fontSize = 12;
	private int fontStyle = 0;
	private boolean autoScroll = true;
	private int currentPage3 = 0;
	
	private boolean annotationSelected=false;
	
	
	
	private boolean visibleFlag = true;
	private boolean closed = false;
	private boolean autoSave3 = true;
	private boolean actionsEnabled = false;
	protected ItemMap adCanvas1 = new ItemMap("jiDocumentAD1");
	private boolean[] selectedPages = null;
	/**
	 * Static, so one pending paint is shared by every panel instance.
	 */
	private static boolean paintPending=false;
	private boolean busy4 = false;
	private boolean canSave = true;
	private ImageOptions currentState = null;

	private ScrollbarListener linkInfo = null;
	private NamedThread linkBar = null;
	private long lastLinkTime = 0;
	private boolean linkEnabled = true;
	private ItemMap docName = new ItemMap("jiDocument2");
	private OwnerTask firstTracker = null;
	private OwnerTask rightPanel = null;
	private OwnerTask bottomPanel2 = null;
	
	private boolean adjustEnabled = defaultAdjust;
	private boolean isDirty = true;
	private AnnotationDialog annotateLoader = null;

	private boolean exporting3 = false;
	private boolean documentLocked = false;
	private int lastPage2 = 0;
	private boolean hasSelection = true;
	private boolean autoSaveOnClose = true;

	private boolean[] pageFlags = null;
	private boolean markupLocked = false;

	private boolean formReady=false;
	private boolean formDirty=false;
	private boolean formShown=false;

	private String actionName = null;

	private boolean borderVisible = true;
	private boolean autoCreate = true;
	private boolean formSubmit = true;
	private boolean formValidate=true;
	private boolean annotMovable = true;

	private Object backgroundImage = null;
	private Object[] backgroundImages = null;
	private URL homeUrl = null;
	private String debugTag = null;
	private ActionFlags ensureSelectionSize = new ActionFlags();
	private String historyPath = null;
	private int markCount = 0;
	private int noteCount = 0;

	private int currentPage6 = 0;

	EventHandler eventHandler = null;


	private AdjustmentDialog adjustmentDialog = null;
	
	private boolean adjustmentOpen = false;
	private boolean overlayShown = false;
	private NamedThread burner = null;
	private Thread worker = null;

	PageListener adjustments = null;
	private String statusText = null;
	private boolean optionsChanged = false;

	private ButtonConfig[] buttonsGroupD = null;

	private ButtonConfig[] mainItems = null;

	private boolean closeRequested2 = false;

	private boolean closing10 = false;
	
	private Object backup=null;
	private Object cachedState=null;
	
	private static int instanceCount2 = 0;
	
	private DocumentPanel parentView = null;


	private int pageOffset=0;
	private boolean menuBusy = false;

	private boolean menuVisible = false;

	private boolean cropVisible = false;
	public int currentIndex = -1;
	private String annotationFilter2 = "type=ANNOTATION"; //$NON-NLS-1$
	private String imageFilter = "type=IMAGE"; //$NON-NLS-1$
	private SlotHolder clipboard = new SlotHolder();
	private AnnotationLoader loader = null;
	private NamedThread loaderThread = null;
	
	
	private final void setPageAndLoad(int page)throws Exception{
		
		// Page timing is reset on every call, including calls that do not navigate.
		AppUtil.timing.startTime = System.currentTimeMillis();
		AppUtil.timing.elapsed = 0;
		AppUtil.timing.pageStart = System.currentTimeMillis();
		AppUtil.timing.pageTotal = 0;
		
		flagE2 = true;
		
		// Navigation happens only for an open document, for a page in 1..pageCount, and for a page
		// other than the current one. The timing reset and `flagE2` above happen in every case.
		if (page>0 && page<=getPageCount() && isDocumentOpen()
				&& page!=getPageNumber()){
			
			fitWidth = false;
			waitForWorkers();

			clearCache();
			
			engine.setHighlight((ImageOptions) null);

			// The requested page is kept in a field for the worker task; `setPageAsync` and
			// `setPageAndMode` rely on it as well.
			redoCount = page;
			
			try {
				applyPage(redoCount, true, true, false);
				
			} catch (Exception s) {
			}
		}
	}
	
	
	/**
	 *  Waits for worker thread to stop processing.
	 */
	private final void waitForWorkers() {

		try {
			Thread currentThread = Thread.currentThread();
			
			
			// Returns at once when called on the most recently started worker thread, so a task
			// never waits on the conditions its own run may be holding. Only that one thread is
			// recognised, because every start overwrites `worker`.
			if (worker != null && currentThread.equals(worker)) {
				return;
			}
			if (AppUtil.traceEnabled)Log.debug(debugTag,
					displayName + ": waitForWorker1..");

			// Neither loop has a timeout. The caller blocks until no worker is busy, and then
			// until no line is being drawn. Any exception is printed and swallowed, so the caller
			// carries on as if the wait had finished.
			while (AppUtil.isWorkerBusy()) {
				AppUtil.waitStep(10, 21, debugTag);
			}
			
			if (AppUtil.traceEnabled)Log.debug(debugTag,displayName + ": waitForWorker3..");
		
			
			while (drawingLine) {
				AppUtil.waitStep(10, 22, debugTag);
			}
			
			if (AppUtil.traceEnabled)Log.debug(debugTag,
					displayName + ": waitForWorker4..");
		} catch (Exception wait) {
			wait.printStackTrace();
		}
	}

	public final Object[] getPageOffsets() {
		
		return this.engine.getPageOffsets();
	}

	public final Object[] getPageInfo() {
		return engine.getPageInfo();
	}


	public final boolean hasPageData() {
		return engine.hasPageData();
	}

	private final void setPage(final int page, final boolean withGen, final boolean navigate)throws Exception {
		applyPage(page, withGen, navigate, isRemoteMode());
	}
	
	/**
	 *  Sets the current page and regenerates the current page image.
	 *
	 * @param  page New page to display (From 1 to pageCount)
	 */
	private final void applyPage(int page, boolean withGen, boolean navigate, boolean remoteMode)throws Exception {

		int target = page;
		// The page is clamped to 1..pageLimit. With a limit of 10, page 14 becomes 10 and page -3
		// becomes 1. The trace and page message below still report the unclamped `page`.
		int pageLimit = engine.getMaxPage(true, page, false);

		if (target < 1) {
			target = 1;
		}
		if (target > pageLimit) {
			target = pageLimit;
		}
		
		if (isBusy()) {
			waitForLoad2();
		}

		FontFactory.prepare(debugTag);

		int pageValid = 1;
		if (adjustmentOpen) {
			NamedThread adjustThread = adjustmentDialog.getWorkerThread();
			if (adjustThread != null) {
				AppUtil.registerNamed(adjustThread, debugTag);
			}
		}
		
		

		if (pageValid == 0) {
			target = getPageNumber();
		}

		try{
			if (AppUtil.traceDetail() && page>=0){
				Log.trace(debugTag, String.valueOf(new StringBuffer("------------------Set page ").append(page).append(" withGen = ").append(withGen))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			resetPageState();
			// This records the page shown before navigation. It is never updated after `gotoPage`,
			// so `getCurrentPage()` reports the previous page, not the target.
			currentPage6 = getPageNumber();
			
			// The connection is told the page being left, and only then told the target, if that
			// differs.
			if (connection != null) {
				connection.setPage(currentPage6);
				if (target != currentPage6) {
					notifyPageChange(target);
				}
			}
			
			// Form validation is re-armed only when the page actually changes.
			if (target != currentPage6) {
				formValidate = true;
			}

			clearPendingResize();

			// With `withGen` false, auto-repaint is suspended during `gotoPage`. The page is
			// regenerated once further down. Exceptions are swallowed above, so that regenerate
			// and the repaint restore are always reached.
			if (!withGen) {
				engine.setAutoRepaint(false);
			}

			flagE2 = true;
			
			engine.gotoPage(target, remoteMode, navigate);
			
			updateSelectionMenus();
			
			updateNavButtons();
			
			
			// view modes 5 and 6 show the thumbnail panel
			if (getViewMode() == 5
					|| getViewMode() == 6) {
				this.updateMenuStates();
			}

			applyAdjustments();
			
			
			if (getViewMode() == 5
					|| getViewMode() == 6) {
				this.buildPageMessage(this, 9, "page", page, pageLimit, 0, 0); //$NON-NLS-1$
			}
			
			
		}catch(Exception s){
		}finally{
			
			// The busy flag is always cleared here, even when navigation threw. This pairs with
			// `setBusy(true)` in `setPageAsync`, which hands the work to this method.
			AppUtil.setBusy(false);
			
		}

		if (!withGen) {
			engine.regenerate();
			engine.setAutoRepaint(true);
		}

		if (AppUtil.traceDetail() && page>=0){
			Log.trace(debugTag, String.valueOf(new StringBuffer("------------------Set page ").append(page).append(" done"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public final void setMarkCount(int markCount) {
		if (this.markCount != markCount) {
			this.markCount = markCount;

		}
	}

	public final int getMarkCount() {
		return markCount;
	}

	public final void setNoteCount(int noteCount) {
		if (this.noteCount != noteCount) {
			this.noteCount = noteCount;

		}
	}

	public final int getNoteCount() {
		return noteCount;
	}

	private final void notifyPageChange(int page) {
		
		// Page-change handling runs only when marks or notes exist, the page is positive and the
		// document has more than one page.
		if ((markCount > 0 || noteCount > 0) && isDocumentOpen()) {
			if (page > 0 && getPageCount() > 1) {
				onPageChanged( page);
			}
		}
	}
	
	private final void closeResources(){
		try {
			if (connection != null) {
			    connection.reset();
				connection.close();
			}
		} catch (Exception ex) {

		}
	}

	private final void onPageChanged(final int page) {
		
	}
	
	
	public final Object getCurrentObject(){
		return backgroundImage;
	}
	
	public final Object[] getCurrentObjectArray(){
		return backgroundImages;
	}

	public final  void refreshPages(){
		if (this.engine!=null){
			engine.openPreview();
		}
	}
	
	public final void setZoom(int zoom){
		if(this.engine!=null){
			this.engine.closePage(zoom);
		}
	}

	public final void resetView(){
		if (this.engine!=null){
			this.engine.refreshPreview();
		}
	}
	
	private final void notifyRemote(int page, boolean flush) {
		
		try {
			if ((markCount != 0 || noteCount != 0) && isDocumentOpen()) {
				if (page > 0) {
					if (this.getPageCount() > 1) {
						// The connection is created on first use and then kept. Every failure is
						// printed and swallowed.
						if (connection == null) {

							connection = new ConnectionHandler();

						}
						connection.notify(page, flush, this, this.debugTag, markCount, noteCount, busy4);
					}
				}

			}

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public final URL getPageUrl(IndexedItem item, boolean flag) {
		return engine.getPageUrl(item, flag);
	}

	public final Object getPageData(final int page, final boolean mark) {
		return engine.getPageData(page, mark);
	}


	/**
	 * True only for an open document with `flagAp`, `closed` and `autoSave3` all false.
	 * `autoSave3` starts as true.
	 */
	public final boolean isEditable2() {
		boolean b = true;
		if (!isDocumentOpen()) {
			b = false;
		}
		if (flagAp){
			b = false; 
		}
		if (closed){
			b = false;
		}
		if (autoSave3) {
			b = false;
		}

		return b;
	}


	private final void updateSelectionMenus() {
		try {

			boolean shouldEnable = hasMultiplePages();

			if (shouldEnable) {
				
				ensureSelection();

				// The selection array is zero-based while page numbers start at 1: page 1 reads
				// index 0. `ensureSelection` is called first so that the index exists.
				setItemChecked("pageSelect",selectedPages[getPageNumber() - 1],this.buttonsGroupD); //$NON-NLS-1$
				
				
			} else {
				

				setItemChecked("pageSelect", false, this.buttonsGroupD); //$NON-NLS-1$

			}

			// Every selection action is disabled while nothing is selected. "printSelected" is
			// kept in step in both the toolbar group and the main items.
			if (selectedCount > 0) {
				
			
				setItemEnabled("printSelected", //$NON-NLS-1$
						grabbing && shouldEnable && this.annotMovable, this.buttonsGroupD);

				setItemEnabled("printSelected", //$NON-NLS-1$
						grabbing && shouldEnable && this.annotMovable, mainItems);
				
				setItemEnabled("saveSelected", //$NON-NLS-1$
						saveEnabled && shouldEnable, this.buttonsGroupD);

				
				setItemActive("printSelected",//$NON-NLS-1$
						this.canRedo&&shouldEnable&&this.annotMovable, this.buttonsGroupD);
				
				

				setItemEnabled("clearSelect",allowCut && shouldEnable, this.buttonsGroupD); //$NON-NLS-1$

				setItemActive("clearSelect",antialias2&&shouldEnable, this.buttonsGroupD); //$NON-NLS-1$
				
				
			} else {
				
				setItemEnabled("printSelected", false, this.buttonsGroupD); //$NON-NLS-1$
				
				setItemEnabled("printSelected", false, mainItems); //$NON-NLS-1$
				
				setItemEnabled("saveSelected", false, this.buttonsGroupD); //$NON-NLS-1$

				setItemActive("printSelected",false, this.buttonsGroupD);//$NON-NLS-1$

				setItemEnabled("clearSelect", false, this.buttonsGroupD); //$NON-NLS-1$

				setItemActive("clearSelect",false, this.buttonsGroupD); //$NON-NLS-1$
				
			}

		} catch (Exception ex) {
		}
		
		updatePrintMenus();
	}
	
	
	
	private final void updatePrintMenus() {
		try {
			
			setItemChecked("printMono", //$NON-NLS-1$
					hasColorSupport(), this.buttonsGroupD);

			setItemChecked("printColor", //$NON-NLS-1$
					!hasColorSupport(), this.buttonsGroupD);

			
		} catch (Exception ex) {
		}
	}
		

	/**
	 *  Clears cached images and text.
	 */
	protected void clearCache() {

		try {

			currentState = null;
			
			engine.clearFocusText();
		
		} catch (Exception ex) {
		}
	}


	public boolean isReady3() {
		return fitWidth;
	}

	/**
	 *  Sets the current page.
	 *
	 * @param  page Page to display
	 */
	private void setPageAsync(final int page, int undo) {
		
		if (isDocumentOpen()) {

			if (page != getPageNumber()) {

				fitWidth = false;

				waitForWorkers();

				clearCache();
				
				engine.setHighlight((ImageOptions) null);

				redoCount = page;

				AppUtil.setBusy(true);

				
				// When threads are used and no batch is running, task code 0 performs the page
				// change off the calling thread. Otherwise `setPage` runs inline and its
				// exceptions are dropped.
				if (AppUtil.isThreaded() && !inBatch) {
					NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 0));
					worker = thread;
					AppUtil.trackThread(thread);
					thread.start();

				} else {
					
					try {

						setPage(redoCount, true, true);

					} catch (Exception s) {
					}
				}

			}
		}

	}

	/**
	 *  Sets the current page and rotation.
	 *
	 * @param  page Page # to display
	 * @param  rot New rotation
	 */
	private void setPageAndMode(final int page, int rot) {
		
		if (isDocumentOpen()) {
			
			// A change of either page or view mode triggers work. The mode travels in
			// `currentPage2` to task 5. The inline path sets the page without regenerating, then
			// applies the rotation.
			if (page != getPageNumber() || rot != getViewMode()) {
				
				waitForWorkers();
								
				redoCount = page;

				currentPage2 = rot;


				if (AppUtil.isThreaded() && !inBatch) {
					
					NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 5));
					
					worker = thread;
					AppUtil.trackThread(thread);
					thread.start();

				} else {

					try {

						setPage(redoCount, false, true);

						setRotation(currentPage2);

					} catch (Exception s) {
					}
				}

			}
		}

	}

	


	/**
	 *  Sends the visibility command.
	 *
	 * @param  flag Visible, true or false
	 */
	private void sendVisibility(final boolean flag) {
		try {
			executeCommand(new Command(133, flag));
		} catch (Exception ex) {
			AppUtil.logError(ex);
		}

	}

	/**
	 *  Sends a text command.
	 *
	 * @param  index New text
	 */
	private void sendText(final String index) {
		try {
			executeCommand(new Command(134, index));
		} catch (Exception ex) {

		}
	}

	private void setViewFlag(boolean flag) {
		try{
			engine.setViewEnabled(flag);
			engine.setAutoRepaint(flag);
		}catch(Exception s){
			
		}
	}

	/**
	 *  Start worker thread
	 *
	 * @param  what Action to perform
	 */
	private void startWorker(boolean flag, int what) {
		if (scroller == null) {

			waitForWorkers();
		
			// Starts only when no scroller exists yet. The second `waitForWorkers` blocks the
			// caller until the new task and any others finish, so from the caller's side this
			// behaves synchronously.
			scroller = new NamedThread(debugTag, new ActionTask(this,flag,what, 12));
			
			worker = scroller;
			
			AppUtil.trackThread(scroller);
			
			
			scroller.start();
			
			try{
				AppUtil.registerThread(scroller, debugTag);
			}catch(Exception s){
				s.printStackTrace();
			}

			waitForWorkers();
		}

	}

	private void reloadAsync(final boolean saveFlag) {

		waitForWorkers();
		
		// Clears the colour profile and stores the save flag for task 11 to read.
		colorProfile = null;
		canSave = saveFlag;
		
		NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 11));
		worker = thread;
		AppUtil.trackThread(thread);
		thread.start();

	}


	private void saveDocument(boolean showGui) throws Exception {
			
		// Annotations are saved directly only outside remote mode, and only when the application
		// runs remote or local. Otherwise the save is sent as command 81 with the history path.
		if (!isRemoteMode() &&
				(AppUtil.isRemote() || AppUtil.isLocal())) {
			
			saveAnnotations(historyPath, showGui);
			
		} else {
			
			dispatchCommand(new Command(81,historyPath,showGui));

		}

	}

	private void startRefresh() {
		waitForWorkers();
		
		NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 22));
		worker = thread;
		AppUtil.trackThread(thread);
		thread.start();

		
	}

	private void startGotoPage() {
		waitForWorkers();

		
		// The page shown before the goto task starts is kept for that task.
		currentPage3 = getPageNumber();
		
		NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 8));
		worker = thread;
		AppUtil.trackThread(thread);
		thread.start();
	}

	private void startPrintTask() {
		waitForWorkers();
		
		
		NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 17));
		
		worker = thread;
		AppUtil.trackThread(thread);
		thread.start();
		

	}

	private void startExportTask() {
		waitForWorkers();
		
		
		NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 9));
		
		worker = thread;
		AppUtil.trackThread(thread);
		
		thread.start();
		
	
	}

	private void startClearTask() {
		waitForWorkers();
		
		
		NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 18));
		
		worker = thread;
		AppUtil.trackThread(thread);
		
		thread.start();

	}

	

	private void startAnnotateTask() {
		waitForWorkers();
		
		
		NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 24));
		worker = thread;
		AppUtil.trackThread(thread);
		thread.start();

	}

	private void setFitMode(int mode) {
		this.zoomLevel = mode;

		if (AppUtil.isThreaded()&& !inBatch) {
			
			waitForWorkers();
			NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 1));
			worker = thread;
			
			AppUtil.trackThread(thread);

			thread.start();

		} else {

			try {

				rotateTo2(this.zoomLevel);

			} catch (Exception s) {

			}
		}

	}

	/**
	 * The rotation shares `zoomLevel` with the fit mode, read by task 25 or by `rotateToRelative`.
	 */
	private void setRotation3(int rotation) {
		this.zoomLevel = rotation;

		if (AppUtil.isThreaded()&& !inBatch) {
			
			
			waitForWorkers();
			NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 25));
			worker = thread;
			AppUtil.trackThread(thread);

			thread.start();

		} else {

			try {

				rotateToRelative(this.zoomLevel);
				

			} catch (Exception s) {

			}
		}

	}

	/**
	 * The page list is kept for task 26. The inline branch passes it straight to `setSelection`.
	 */
	private void setHighlights(int[] pages) {
		this.highlightPages = pages;

		if (AppUtil.isThreaded()&& !inBatch) {
			waitForWorkers();

			NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 26));
			worker = thread;
			AppUtil.trackThread(thread);

			thread.start();

		} else {

			try {

				this.setSelection(pages);

			} catch (Exception s) {

			}
		}

	}

	private void setTextLevel(int level) {
		// The level is kept for task 16. The inline branch passes it to `rotateTo`.
		this.fontStyle = level;

		if (AppUtil.isThreaded()&& !inBatch) {
			waitForWorkers();

			NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 16));
			worker = thread;
			AppUtil.trackThread(thread);

			thread.start();
		} else {

			try {

				rotateTo(fontStyle);

			} catch (Exception s) {

			}
		}

	}

	private void setFrame(int doc) {
		if (this.actionsEnabled&&!this.inBatch&&AppUtil.isThreaded()) {
			
			// The pattern used by these task starters: wait for the previous task first, then
			// store the argument in a field, then start the task. The `ActionTask` code selects
			// the action, and the task reads its input from that field. Overwriting the field
			// before the wait could change what a task that is still running sees.
			waitForWorkers();
			this.retryCount = doc;

			NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 2));
			worker = thread;
			AppUtil.trackThread(thread);

			thread.start();

		} else {
			
			try {

				showPage(doc);

			} catch (Exception s) {

			}
		}
	}
	
	private void setLayer(int rot){
		// Besides the other starters' conditions, the threaded path also requires an open document
		// that is not closing.
		if (this.actionsEnabled&&!this.inBatch&&isDocumentOpen()&&!this.closing10&&AppUtil.isThreaded()) {
			

			waitForWorkers();
			this.currentPage2 = rot;
			NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 3));
			worker = thread;
			AppUtil.trackThread(thread);
			

			thread.start();
		} else {

			try {

				this.applyRotation2(rot);

			} catch (Exception s) {

			}
		}
	}
	
	
	private void setSmooth(boolean smooth) {
		
		if (this.actionsEnabled&&!this.inBatch&&AppUtil.isThreaded()) {
			
			waitForWorkers();
			this.autoScroll = smooth;

			NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 4));
			worker = thread;
			AppUtil.trackThread(thread);

			thread.start();
		} else {

			try {

				applyPaletteEnabled(smooth);

			} catch (Exception s) {

			}
		}

	}
	
	private void setViewMode(int layout,boolean fit) {
		
		if (this.actionsEnabled&&!this.inBatch&&isDocumentOpen()&&AppUtil.isThreaded()) {
			

			waitForWorkers();
			
			// layouts 4 and 5 need feature 224
			if (!FeatureFlags.isEnabled(224)&&(layout==4||layout==5)){
				
				layout=0;
			}
			this.zoomStep = layout;
			this.pageFit = fit;
			
			NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 27));
			worker = thread;
			AppUtil.trackThread(thread);

			thread.start();
		} else {

			try {

				this.setPageDisplay(fit, layout);

			} catch (Exception s) {

			}
		}

	}

	private void resetZoom() {
		
		
		// Unlike the other starters, this one ignores the batch and actions-enabled flags.
		if (AppUtil.isThreaded()) {
			
			waitForWorkers();
			NamedThread thread = new NamedThread(debugTag, new ActionTask(this, 10));
			worker = thread;
			AppUtil.trackThread(thread);

			thread.start();

		} else {

			try {

				engine.resetZoom();

			} catch (Exception s) {

			}
		}
	}
	
	
	
	private void waitForPaint() {
		try {

			// Polls at most five times (i = 50, 40, 30, 20, 10) and then returns, whether or not
			// the paint has finished.
			for (int i = 50; i > 0; i -= 10) {

				if (!paintPending) {
					break;
				}

				AppUtil.waitStep(0, 26, debugTag);

				
			}
		} catch (Exception ex) {
		}
		
	}
	
	

	private final boolean tryRepaint(){
		try{
		Environment.register(debugTag, this);
		return true;
		}catch(Exception s){
			
		}
		return false;
	}
	
	/**
	 * The page is refreshed before the engine prints. Without an engine nothing is drawn, and
	 * errors are printed and swallowed.
	 */
	public void print(Graphics g){
		try{
			
			if (this.engine!=null){
		
				refreshPage2();
				this.engine.print(g);
			}
		}catch(Exception s){
			s.printStackTrace();
		}
	}
	
	public final void lockDocument(){
		try{
			refreshOverlays(false);
			setItemActiveState("open", false);//$NON-NLS-1$
			
			// Lock sets the user-closed flag after disabling overlays. `unlockDocument` clears it
			// before re-enabling them.
			this.closedByUser = true;
			
			this.engine.setEditState(false,true);
			
		}catch(Exception s){
			
		}
	}
	
	public final void unlockDocument(){
		try{
			
			this.closedByUser = false;
			refreshOverlays(true);
			updateAnnotationActions(true);
			engine.setEnabled(true);
			
		}catch(Exception s){
			
		}
	}

	
	public String getPageName(final int index) {
		try {
			return engine.getPageName(index);

		}catch(Exception s){
			AppUtil.logError(s);
			// The failure is logged and a fixed placeholder name is returned instead of an
			// exception.
			return "Unknown";
		}
		
	}
	
	
	public final int getCurrentPage(){
		return this.currentPage6;
	}

	public final int getPageNumber() {
		return engine.getPageNumber();
	}

	public final int getPageCount() {
		return engine.getPageCount(false);
	}

	public final int getPageCountFor(final boolean isAnnotation) {
		return engine.getPageCount(isAnnotation);
	}

	public final int getPageWidth() {

		return engine.getPageWidth();

	}
	public final int getPageHeight() {

		return engine.getPageHeight();
	}
	
	public final int getLeft() {
		try {
			// Returns the decode width truncated to int, or 0 when there are no decode parameters
			// or the lookup throws.
			DecodeParams dp = engine.getDecodeParams();

			if (dp != null) {
				return (int) dp.width;
			} else {
				return 0;
			}

		} catch (Exception ex) {
			return 0;
		}
	}

	public final int getTop() {
		try {
			// Returns the decode height truncated to int, or 0 when there are no decode parameters
			// or the lookup throws.
			DecodeParams dp = engine.getDecodeParams();

			if (dp != null) {
				return (int) dp.height;
			} else {
				return 0;
			}

		} catch (Exception ex) {
			return 0;
		}
	}



	public final boolean hasContent(){
		if(this.engine!=null){
			return this.engine.hasContent();
		}
		return false;
	}
	public final boolean isRotated() {
		
		if (this.engine!=null){
			return this.engine.isTileMode();
		}
		return false;
	}
	
	
	private void updateNavButtons() {
		try {

			boolean isSingleMode = hasMultiplePages();

			if (isDocumentOpen()) {
				final int pg = engine.getPageNumber();
				final int pageCount = engine.getLastPage();

				// Next and previous also require multi-page mode. First and last depend only on
				// the position against the engine's last page.
				setItemEnabled("pageNext", isSingleMode && pg < pageCount,this.buttonsGroupD); //$NON-NLS-1$
				setItemEnabled("pagePrev", isSingleMode && pg > 1, this.buttonsGroupD); //$NON-NLS-1$
				setItemEnabled("pageFirst", pg > 1, this.buttonsGroupD); //$NON-NLS-1$
				setItemEnabled("pageLast", pg < pageCount, this.buttonsGroupD); //$NON-NLS-1$
				setItemEnabled("pageGoto", pageCount > 1, this.buttonsGroupD); //$NON-NLS-1$

				setItemActive("pageNext", antialias && isSingleMode && pg < pageCount, this.buttonsGroupD); //$NON-NLS-1$
				setItemActive("pagePrev", antialias && isSingleMode && pg > 1, this.buttonsGroupD); //$NON-NLS-1$
				setItemActive("pageFirst", antialias && pg > 1, this.buttonsGroupD); //$NON-NLS-1$
				setItemActive("pageLast", antialias && pg < pageCount, this.buttonsGroupD); //$NON-NLS-1$
				setItemActive("pageGoto", antialias && pageCount > 1, this.buttonsGroupD); //$NON-NLS-1$


				setItemEnabled("pageSelect", allowCut && isSingleMode, this.buttonsGroupD); //$NON-NLS-1$

				setItemActive("pageSelect", antialias2 && isSingleMode, this.buttonsGroupD); //$NON-NLS-1$
				
				setItemEnabled("clearSelect", selectedCount > 0 && allowCut && isSingleMode, this.buttonsGroupD); //$NON-NLS-1$
				setItemActive("clearSelect", antialias2 && isSingleMode, this.buttonsGroupD); //$NON-NLS-1$

				if (isSingleMode) {

					setItemEnabled("pages", true, this.buttonsGroupD); //$NON-NLS-1$
					setItemEnabled("selection", true, this.buttonsGroupD); //$NON-NLS-1$

				} else {
					
					setItemEnabled("pages", false, this.buttonsGroupD); //$NON-NLS-1$
					setItemEnabled("selection", false, this.buttonsGroupD); //$NON-NLS-1$
					
				}
				
			} else {
				setItemEnabled("pages", false, this.buttonsGroupD); //$NON-NLS-1$
				setItemEnabled("selection", false, this.buttonsGroupD); //$NON-NLS-1$
				
			}

			// Colour separation state is refreshed only in application mode 1.
			if (AppUtil.getMode() == 1) {
				updateColorSepState();
			}

		} catch (Exception ex) {
		}
	}


	public final void setPanelEnabled(boolean flag) {

		// In remote mode the change is sent as command 27. Otherwise the local visible flag and
		// window state are updated.
		if (isRemoteMode()) {
			dispatchCommand(new Command(27, flag));
		} else {
			this.setVisibleFlag(flag);
		}

	}

	private final void setVisibleFlag(boolean flag) {
		this.active = flag;

		applyNewWindowState(flag);

	}

	public final boolean isVisibleFlag() {
		return this.active;
	}



	public void setVisible(boolean aFlag) {

		super.setVisible(aFlag);

		// Visibility changes always go through the overlay refresh.
		refreshOverlay();

	}
	
	public void setPrintStickyNotesText(boolean enabled) {
		try {

			boolean resolved = enabled;

			// Preferences may override the requested value. The engine and the menu check mark
			// both receive the resolved value.
			if (preferences != null) {

				resolved = preferences.resolveFlag("printStickyNotesText", enabled, this); //$NON-NLS-1$

			}

			if (engine != null) {
				
				engine.setPrintStickyNotesText(resolved);
			}

			setItemChecked("printStickyNotesText", resolved, this.buttonsGroupD); //$NON-NLS-1$

		} catch (Exception ex) {
			if (AppUtil.isDebug())
				ex.printStackTrace();
		}
	}
	
	public void setStickyNotesEnabled(boolean enabled) {

		autoSaveOnClose = enabled;
	
	}
	
	private void updateStickyMenus() {
		
		// Both sticky-note print buttons require the environment to allow sticky notes and
		// `autoSaveOnClose`, which `setStickyNotesEnabled` sets.
		this.setButtonState("printStickyNotes", (Environment.isStickyNotesAllowed() && autoSaveOnClose), this.buttonsGroupD);
		this.setButtonState("printStickyNotesText", (Environment.isStickyNotesAllowed() && autoSaveOnClose), this.buttonsGroupD);
	}


	public void setPrintStickyNotes(boolean enabled) {
		try {

			boolean resolved = enabled;

			if (preferences != null) {

				resolved = preferences.resolveFlag("printStickyNotes", enabled, this); //$NON-NLS-1$

			}

			if (engine != null) {
				
				engine.setPrintStickyNotes(resolved);
			}

			setItemChecked("printStickyNotes", resolved, this.buttonsGroupD); //$NON-NLS-1$

		} catch (Exception ex) {
			if (AppUtil.isDebug())
				ex.printStackTrace();
		}
	}

	public boolean hasStickyNotesFlag() {

		// Reports true when no engine exists yet.
		boolean retValue = true;
		if (engine != null) {

			retValue = engine.hasStickyNotes();

		}

		return retValue;
	}

	public void refreshOverlay() {
		// The display is flushed only once actions are enabled. Before that, `setVisible` changes
		// visibility without a flush.
		if (this.actionsEnabled) {
			this.flushDisplay();
		}
	}
			
}
