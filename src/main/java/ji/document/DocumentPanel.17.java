package ji.document;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Vector;

import ji.adjustment.Adjustable;
import app.annotate.Annotation;
import app.annotate.AnnotationSet;
import ji.awt.AwtHelper;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import ji.io.DocumentReader;
import ji.io.Log;
import ji.res.Resources;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.FeatureFlags;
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
** The <b>DocumentPanel</b> handles keyboard shortcuts, the trace toggles
** and a few helpers that forward to its engine.
*/

public class DocumentPanel extends jiPanel
                           implements ActionListener, CommandListener, ProgressListener,
												      										BorderListener, ScrollListener, ActionHandler,
												      										MouseListener, ImageStateListener, 
												      										ItemListener,	PageListener, ColorListener,
												      										Adjustable, LoadListener, DocumentListener,
												      										ClosingListener, MenuActions, ModeListener {
 
	//----------------------------------------------------------------------------
	//	CLASS ATTRIBUTES
	//----------------------------------------------------------------------------

		public static boolean verbose = false;


	//----------------------------------------------------------------------------
	//	INSTANCE ATTRIBUTES
	//----------------------------------------------------------------------------

  private boolean ready = true;

	private DocumentModel host = null;

	private MenuFactory toolbar2 = null;

  protected DocumentPanel2 engine = null;

  private String documentTitle = null;
  private String documentUrlText = null;

  private String caption = null;

  private boolean loaded = false;
  private boolean visible = true;
	private URL documentUrl = null;
  private NamedThread scroller = null;
	private boolean showToolbar = true;
  private boolean zoomEnabled = true;
  private boolean zoomEnabled2 = true;
	private boolean flagAh = true;
	private boolean flagAi = true;
	private boolean flagAj = true;
	private boolean flagAk = true;
	private long lastClickTime = 0L;
	private long lastMoveTime = 0L;
  private NamedThread overlay = null;
  private boolean busy = false;
	private boolean flagAp = false;
  private boolean closing = false;
	private boolean flagAx = true;
  private boolean allowPrint = true;
  private boolean canRedo = true;
	private boolean allowShortcuts = true;
	private boolean annotationMode = true;
	private boolean showToolbar2 = true;
	private boolean drawGrid = true;
	private boolean flagBo = false;
	/**
	 * toolFlags[0] gates the Shift zoom and its release.
	 */
	private boolean[] toolFlags = new boolean[11];
	private boolean displayName = false;
	private Thread workerThread = null;
	private boolean busy2 = false;
	private CacheBuffer textBuffer = new CacheBuffer();

	private boolean busyB = false;
	private boolean aboutShown = true;
	private boolean flagCl = true;
	private boolean bookmarkOpen = false;
	private boolean dialogFlag = false;
	private Vector dialogOpen = new Vector<>();

	private boolean closing4 = false;
	private boolean appletMode = false;
	private boolean exporting = false;
	private DocPopupMenu viewControls = null;
	private boolean hasMenuBar = false;
	private boolean antialias5 = false;
	private ItemMap annotationLayer = null;
	private static int instanceCount = 0;
	private boolean closedByUser = false;
	private boolean compressed2 = false;
	private boolean annotationsDirty2 = false;

	private int eventModifiers = 0;

  private	int	zoomLevel2 = 1;

	private boolean annotationSelected = false;
	private boolean closed = false;
	private boolean currentPage4 = false;
	private boolean actionsEnabled = false;
	private boolean aborted = false;
	private boolean scrolling = false;
	private boolean linkFollowed = false;
	private boolean magnifyEnabled = true;
	private boolean burning = false;
	private boolean canPaste = false;
	private static boolean sharedFlag = false;
	private boolean enabledTools = true;
	private Object documentSourceObject = null;

	private boolean documentLocked = false;
	private int lastPage2 = 0;
	private boolean autoSaveOnClose = true;
	private String actionName = null;
	private boolean borderVisible = true;
	private boolean shortcutsEnabled = true;
	private boolean allowAnnots = true;
	private boolean annotSelected = true;
  private boolean annotMovable = true;
  private boolean annotSnap = true;
	private String debugTag = null;
	private boolean animating2 = false;
	private boolean flaggedFlag = false;
	private boolean annotReady = false;
	private boolean optionFlag = false;
	private boolean focusOnLoad = false;
	private boolean hasPosition = true;
	private boolean debugLog = false;

	// this identifies which annotations to use
	private String annotationFilter = null;
	
	// set while the trace menu waits for its selection key
	boolean found = false;

	// colour depth selection options

	private	String[][] depthFormats = new String[][] {
		{"depth1", 	"0, -, 1, 1, 1, 0, 787, 787, 1, 0", "0, 1"},
		{"depth8", 	"0, -, 1, 1, 1, 0, 788, 788, 1, 0", "0, 0"},
		{"depth24", "0, -, 1, 1, 1, 0, 789, 789, 1, 0", "0, 0"}
	};

	// these button configurations are searched for shortcut keys

  private ButtonConfig[] mainItems = null;
	private ButtonConfig[] fileItems = null;
  private ButtonConfig[] editItems = null;
  private ButtonConfig[] viewItems = null;
  private ButtonConfig[] annotationItems = null;

  private SlotHolder clipboard = new SlotHolder();

	// runs refreshPage() on a worker thread

	class RefreshTask implements Runnable {
		/**
		 * Lets refreshPage run off the event thread so reporting does not block key handling.
		 */
		public void run() { refreshPage(); }
	}

	//----------------------------------------------------------------------------
	//	METHOD SECTIONS
	//----------------------------------------------------------------------------

	/**
	** Keyboard multiplexing.  This method converts the event text into a string
	** and then dispatches it to an event handler.
	*/

	public void handleKeyPress(KeyEvent ke) {
		
		int i = 0;

		// Nothing in this method clears busy2, so the buffer start runs on the first key this
		// panel sees. Because busy2 is set before the guards, that first key counts even if it is
		// then ignored.
		if (!busy2) { textBuffer.start(1231); }

		busy2 = true;

		// short circuit if keypress disabled
		
		if (!actionsEnabled) { return; }
		
		// These guards return before the stopwatch reset and keyCount, so suppressed keys are
		// neither timed nor counted.
		if (busy) { return; }
		if (closedByUser) { return; }
		
		// reset the stopwatch

		AppUtil.stopwatch.startTime = System.currentTimeMillis();
		AppUtil.stopwatch.elapsedTime = 0;
		AppUtil.stopwatch.lapStartTime = System.currentTimeMillis();
		AppUtil.stopwatch.lapElapsedTime = 0L;

		// Every return inside this try also skips the forwarding to the page listeners after it.
		// Only keys that run to the end of the method, or that throw, reach firePageKeyPressed,
		// and only when annotationLayer is set.
		try {
			
			// update the counter
			
			AppUtil.keyCount++;
			eventModifiers = ke.getModifiers();
				
			// this is logic permitted to handle all on its own
			
			if (handleKey(ke)) {
				// consume the event
				ke.consume();
				return;
			}

			// skip the alt, shift and control keys and key codes 91 and 93
			
			i = ke.getKeyCode();
			
			if (i != 18 && i != 16 && i != 17 && i != 93 && i != 91) {
	
				// get the modifiers = shift,ctrl,etc.
				
				int cod = ke.getModifiers();
				String code = "";
				try {
					code = ""+KeyEvent.getKeyText(ke.getKeyCode());
					// Falls back to the typed character when the key text contains a colon.
					if (code.indexOf(":") >= 0) { code = ""+ke.getKeyChar(); }
					code = AppUtil.cleanText(code);
					// Strips NUL characters from both ends so the page event gets bare text.
					while (code.endsWith("\0")) { code = code.substring(0, code.length()-1); }
					while (code.startsWith("\0")) { code = code.substring(1); }
					// Java's getModifiers bits are 8 for Alt, 2 for Ctrl and 1 for Shift. Each
					// name is prepended, so with English key texts Ctrl+Shift+P becomes "Shift
					// Ctrl P" and Alt ends up nearest the key.
					if ((cod & 8) == 8)	{ code = KeyEvent.getKeyText(KeyEvent.VK_ALT) + " "+code; }
					if ((cod & 2) == 2) {	code = KeyEvent.getKeyText(KeyEvent.VK_CONTROL) + " "+code; }
					if ((cod & 1) == 1) {	code = KeyEvent.getKeyText(KeyEvent.VK_SHIFT) + " "+code; }
				} catch (Exception e) {}
				
				// Failures are swallowed so the shortcut handling below still runs. If building
				// the text failed, code stays empty.
				try { 
					resolvePageAction(new PageEvent(this,37,getPageNumber(),code, i),0,0,false); 
				} catch (Exception e) { }
				
			}
			
			i = ke.getKeyCode();
			int cod = ke.getModifiers();

			// Any Alt combination stops here, after the page event, so no shortcut or trace key
			// below responds to Alt.
			if ((cod & KeyEvent.ALT_MASK) == KeyEvent.ALT_MASK)	{ return; }

			String action = null;
			
			// Button sets are searched in order: main, file, edit, view, then annotation when flag
			// 186 is set. The first match wins, and while the trace menu waits only mainItems is
			// searched.
			action = findShortcut(i, cod, mainItems);

			if (action == null && !found && fileItems != null) { 
				action = findShortcut(i, cod, fileItems);
			}

			if (action == null && !found && editItems != null) { 
				action = findShortcut(i, cod, editItems);
			}

			if (action == null && !found && viewItems != null) { 
				action = findShortcut(i, cod, viewItems); 
			}

			if (action == null && !found && FeatureFlags.isSet(186) && annotationItems != null) { 
				action = findShortcut(i, cod, annotationItems); 
			}

			// the exception is the annotation interaction
			
			if (compressed2 && shortcutsEnabled && !found && allowShortcuts && 
				  i != KeyEvent.VK_SHIFT && i != KeyEvent.VK_CONTROL && toolFlags[0]) {
				// Any key other than Shift or Ctrl ends the zoom that Shift started, undoing
				// applyZoom(true).
				compressed2 = false; 
				applyZoom(false);
			}
			
			// shortcut keys
			
		 	if (i == KeyEvent.VK_F1 && shortcutsEnabled)	{ 
				// F1 returns without clearing found, so an armed trace menu stays armed.
				showHelp(); 
				return;
			}
						
			// On a flipped page with magnify on, this shows the scrollbars instead of zooming.
			// Zoom is skipped in view modes 5 and 6.
			if (!found && shortcutsEnabled && (i == KeyEvent.VK_EQUALS || i == 187) && (cod & KeyEvent.SHIFT_MASK) > 0) {
				int mode = getViewMode();
				if (engine.isPageFlipped() && magnifyEnabled) {
					if (engine != null) { engine.setShowScrollbars(true); return; }
				} else if (mode != 5 && mode != 6) {
					zoomIn();
				}
			}
			
			// CTRL+B = toggle

			if (!found && shortcutsEnabled && i == KeyEvent.VK_B && (cod & KeyEvent.CTRL_MASK) > 0) {
				setDirtyFlag(!isReadOnly());
			}

			// This test does not check found, so it acts even while the trace menu waits.
			if (shortcutsEnabled && i == KeyEvent.VK_RIGHT && (cod & KeyEvent.SHIFT_MASK) > 0) {
				getViewMode();
				if (engine.isPageFlipped() && magnifyEnabled) {
					if (engine != null) { engine.setShowToolbar(true); return; }
				}
			}

			if (!found && shortcutsEnabled && i == KeyEvent.VK_ADD && ((cod & KeyEvent.CTRL_MASK) > 0 || (cod & KeyEvent.SHIFT_MASK) > 0)) {
				stepZoomIn(true, false);
				return;
			}

			if (!found && shortcutsEnabled && i == KeyEvent.VK_SUBTRACT && ((cod & KeyEvent.CTRL_MASK) > 0 || (cod & KeyEvent.SHIFT_MASK) > 0)) {
				stepZoomOut(true, false);
				return;
			}

			if (!found && shortcutsEnabled && i == KeyEvent.VK_LEFT && (cod & KeyEvent.SHIFT_MASK) > 0) {
				getViewMode();
				if (engine.isPageFlipped() && magnifyEnabled) {
					if (engine != null) { engine.setShowStatus(true); return; }
				}
			}

			if (!found && shortcutsEnabled && i == KeyEvent.VK_UP && (cod & KeyEvent.SHIFT_MASK) > 0) {
				getViewMode();
				if (engine.isPageFlipped() && magnifyEnabled) {
					if (engine != null) { engine.setShowThumbnails(true); return; }
				}
			}

			if (!found && shortcutsEnabled && i == KeyEvent.VK_DOWN && (cod & KeyEvent.SHIFT_MASK) > 0) {
				getViewMode();
				if (engine.isPageFlipped() && magnifyEnabled) {
					if (engine != null) { engine.setShowLabels(true); return; }
				}
			}

			// The context menu is placed at most 100 pixels in and at most a third of the panel. A
			// 240×600 panel gives (80, 100).
			if (!found && (i == 93 || i == KeyEvent.VK_UNDEFINED) && cod == 0) {
				if (isModalShown()) {
					Point pt = new Point(100, 100);
					Dimension dim = getSize();
					pt.x = Math.min(pt.x, dim.width/3);
					pt.y = Math.min(pt.y, dim.height/3);
					showContextMenu(pt, ke.getSource(), hasMenuBar);
				}
			} else if (!found && shortcutsEnabled && (i == KeyEvent.VK_MINUS || i == 189) && (cod & KeyEvent.SHIFT_MASK) > 0) {
				int mode = getViewMode();
				if (engine.isPageFlipped() && magnifyEnabled) {
					if (engine != null) { engine.setShowNumbers(true); return; }
				} else if (mode != 5 && mode != 6) {
					zoomOut();
				}
			}
			
			// && binds tighter than ||, so this reads numpad * alone, or Shift+0.
			if (!found && shortcutsEnabled && (i == KeyEvent.VK_MULTIPLY || i == KeyEvent.VK_0 && (cod & KeyEvent.SHIFT_MASK) > 0)) {
				// get current page and increment it
				if (engine.isPageFlipped() && magnifyEnabled) {
					if (engine != null) { goToPage(currentPageIndex()+1); return; }
				}				
			}
			
			// Likewise numpad / alone, or Shift+9.
			if (!found && shortcutsEnabled && (i == KeyEvent.VK_DIVIDE || i == KeyEvent.VK_9 && (cod & KeyEvent.SHIFT_MASK) > 0)) {
				// get current page and decrement it
				if (engine.isPageFlipped() && magnifyEnabled) {
					if (engine != null) { goToPage(currentPageIndex()-1); return; }
				}				
			}
			
			// Ctrl+Shift+S matches here first, so it loads the page rather than resetting pages.
			if (!found && shortcutsEnabled && i == KeyEvent.VK_S && (cod & KeyEvent.SHIFT_MASK) > 0) {
				loadPageAt(getPageNumber(), true);
				return;
			}

			if (!found && shortcutsEnabled && i == KeyEvent.VK_S && (cod & KeyEvent.CTRL_MASK) > 0) {
				resetPages(true);
				return;
			}

			if (!found && shortcutsEnabled && i == KeyEvent.VK_Z && (cod & KeyEvent.SHIFT_MASK) > 0) {
				undoLastEdit(true);
				return;
			}

			// Built-in keys that returned above take precedence over menu shortcuts. Those that
			// did not return, such as the Shift zoom keys, still fall through and may also run a
			// matched action.
			if (!found && shortcutsEnabled && action != null) {
				runAction(action, ke.getModifiers(), getEventLocation(ke.getSource()), null);
				return;
			}

			// This is one else-if chain and the first match wins. Ctrl+Shift+A and Ctrl+Shift+T
			// must be tested before the Ctrl+A, Ctrl+T and Shift+T branches below, or those would
			// capture the combined keys.
			if (isDocOptionSet() && i == KeyEvent.VK_A && (cod & KeyEvent.CTRL_MASK) > 0 && 
				  (cod & KeyEvent.SHIFT_MASK) > 0 && !found) {
				buildPageMessage(this, 40,"tasklist", 0, 0, 0, 0);
			} else if (isDocOptionSet() && i == KeyEvent.VK_T && (cod & KeyEvent.CTRL_MASK) > 0 && 
				  (cod & KeyEvent.SHIFT_MASK) > 0) {		
				
				// Arms the trace menu. Most shortcuts below test !found, so the next key is read
				// as a trace selection by the branches further down. Any other key while
				// isDocOptionSet() holds reaches the final branch, which cancels the selection.
				found = true;
				annotationsDirty2 = false;

				Log.debug(debugTag, displayName + ": 0 = TraceOff");
				Log.debug(debugTag, displayName + ": 1 = Trace");
				Log.debug(debugTag, displayName + ": 2 = TraceNet");
				Log.debug(debugTag, displayName + ": 3 = TraceTime");
				Log.debug(debugTag, displayName + ": 4 = TracePrefetch");
				Log.debug(debugTag, displayName + ": 5 = TracePaint");
				Log.debug(debugTag, displayName + ": 6 = TraceAnnot");
				Log.debug(debugTag, displayName + ": 7 = TraceJavacript");
				Log.debug(debugTag, displayName + ": 8 = TraceFinalize");
				Log.debug(debugTag, displayName + ": 9 = TraceApplet");
			
				// Letter selections are listed after the digits. The branches below accept these
				// letters without modifiers.
				Log.debug(debugTag, displayName + ": A = TraceKeys");
				Log.debug(debugTag, displayName + ": P = TracePrint");
				Log.debug(debugTag, displayName + ": F = TraceFilter");
				Log.debug(debugTag, displayName + ": C = TraceCache");
				Log.debug(debugTag, displayName + ": E = TraceException");

			} else if (isDocOptionSet() && shortcutsEnabled && i == KeyEvent.VK_C && (cod & KeyEvent.CTRL_MASK) > 0 && 
				  (cod & KeyEvent.SHIFT_MASK) > 0) {
				if (isSourceLoaded()) {
					AppUtil.showSourceDialog(Resources.getOwner(), 
				  					"", this, getSourceUrl(),
						 	      this, debugTag, false);
				}
			} else if (isDocOptionSet() && shortcutsEnabled && i == KeyEvent.VK_M && (cod & KeyEvent.SHIFT_MASK) > 0) {
				AppUtil.setMonitoring(!AppUtil.isMonitoring());
			} else if (isDocOptionSet() && shortcutsEnabled && i == KeyEvent.VK_H && (cod & KeyEvent.SHIFT_MASK) > 0 && 
				         (cod & KeyEvent.CTRL_MASK) > 0) {
				runInBackground();
			} else if (isDocOptionSet() && shortcutsEnabled && i == KeyEvent.VK_H && (cod & KeyEvent.SHIFT_MASK) > 0) {
				runInBackground();
			} else if (annotationMode && i == KeyEvent.VK_CONTROL && isViewable() && 
					       (ke.getModifiers() & KeyEvent.SHIFT_MASK) == 0) {
				// When ready, the view mode is switched on only if nothing can be undone and no
				// adjustment is open; otherwise it is switched off unless busy2 is set. When not
				// ready, the annotation selection is dropped.
				if (isViewableAndReady()) {
					if (!canUndo()) {
						if (!isAdjustmentOpen()) {
							applyViewMode(true);
							// set the annotation UI flag on
							annotationSelected = true;
						}
					} else if (!busy2) {
						applyViewMode(false);
					}
				} else {
					setAnnotationSelection("annselect", false);
					handlePageCommand("annselect", 2);
				}
			} else if (shortcutsEnabled && allowShortcuts && i == KeyEvent.VK_SHIFT && toolFlags[0]) {
				// Shift deliberately does nothing in a zoom area, on rotated content, or on a
				// flipped page with magnify on.
				if (isZoomArea() || (hasContent() && isRotated()) || (engine.isPageFlipped() && magnifyEnabled)) {
				} else {
					// compressed2 records that applyZoom(true) is in effect so that the next
					// non-modifier key reverses it.
					compressed2 = true;
					applyZoom(true);
				}
			} else if (shortcutsEnabled && ke.getKeyCode() == KeyEvent.VK_X) {
				if (!appletMode) {
					if (burning || canPaste) { stopApplet(); }
				}
			} else if (isDocOptionSet() && i == KeyEvent.VK_Q && (cod & KeyEvent.SHIFT_MASK) > 0) {
				DocumentReader reader = DocumentReader.open(this, debugTag);
				AppUtil.showMessage(Resources.getOwner(), reader.describe(), 
									this, 60,
									null, this, debugTag);
			} else if (isDocOptionSet() && shortcutsEnabled && i == KeyEvent.VK_T && (cod & KeyEvent.CTRL_MASK) > 0) {
				if (hasContent()) {
					AppUtil.setAltRendering(!AppUtil.isAltRendering());
					// After flipping the rendering mode, the engine's current content and pages
					// are passed back in so the change takes effect.
					runGuarded(engine.getContent(),
										 engine.getDisplayedPage(),
										 engine.getPageUrls(),
										 engine.getCurrentContent(),
										 engine.getPageImages()); 
				}
			} else if (isDocOptionSet() && i == KeyEvent.VK_I && (cod & KeyEvent.SHIFT_MASK) > 0) {
				if (AppUtil.getInstallPath() != null) {
					Log.debug(debugTag, displayName + ": Installation Path: "+AppUtil.getInstallPath());
					AppUtil.showMessage(Resources.getOwner(), AppUtil.getInstallPath(), 
					 	      			this, 60,
					 	      			null, this, debugTag);
				}
			} else if (isDocOptionSet() && i == KeyEvent.VK_Y && (cod & KeyEvent.SHIFT_MASK) > 0 && 
					       FeatureFlags.isSet(53)) {
				AppUtil.openLogConsole(false, this, this, debugTag, this);
			} else if (isDocOptionSet() && i == KeyEvent.VK_T && (cod & KeyEvent.SHIFT_MASK) > 0 && 
        		   FeatureFlags.isSet(54)) {
				AppUtil.openTraceConsole(this, this, this, debugTag);
			} else if (isDocOptionSet() && shortcutsEnabled && i == KeyEvent.VK_A && (cod & KeyEvent.CTRL_MASK) > 0 && !found) {
				showAnnotationSummary();
			} else if (isTracking() && isDocOptionSet() && shortcutsEnabled && i == KeyEvent.VK_F && (cod & KeyEvent.CTRL_MASK) > 0 && !found) {
				moveEntry(false, true);
			} else if (isTracking() && isDocOptionSet() && shortcutsEnabled && i == KeyEvent.VK_ESCAPE && !found) {
				replaceCurrent(true, -1, clipboard.getCurrent());
			} else if (isDocOptionSet() && shortcutsEnabled && i == KeyEvent.VK_A && (cod & KeyEvent.SHIFT_MASK) > 0 && !found) {
				// finish editing if flag 234 is set, else show the annotation summary
				if (FeatureFlags.isSet(234)) { finishEditing(); } else { showAnnotationSummary(); }
			} else if (isDocOptionSet() && shortcutsEnabled && i == KeyEvent.VK_D && (cod & KeyEvent.CTRL_MASK) > 0) {
				dispatchCommand(new Command(61, -1, getPageNumber()));
			} else if (isDocOptionSet() && found && (i == KeyEvent.VK_0 || i == KeyEvent.VK_NUMPAD0)) {
				// turn tracing off
				found = false;
				annotationsDirty2 = false;
				AppUtil.setTrace(false);
				AppUtil.setTraceNet(false);
				AppUtil.setTraceTime(false);
				AppUtil.setTracePrefetch(false);
				AppUtil.setTracePaint(false);
				FeatureFlags.clear(34);
				FeatureFlags.clear(40);
				FeatureFlags.clear(5);
				FeatureFlags.clear(159);
				FeatureFlags.clear(83);
				FeatureFlags.clear(137);
				setDebugOption2(false);
				setLoggingEnabled2(false);
				setDebugOption3(false);
				Log.debug(debugTag, displayName + ": 0: All Tracing off");
			} else if (isDocOptionSet() && found && (i == KeyEvent.VK_1 || i == KeyEvent.VK_NUMPAD1)) {
				// general tracing
				initTracing();
				annotationsDirty2 = false;
				found = false;
	        	AppUtil.setTrace(true);
				Log.debug(debugTag, displayName + ": 1: Trace: On");
			} else if (isDocOptionSet() && found && (i == KeyEvent.VK_2 || i == KeyEvent.VK_NUMPAD2)) {
				// trace network activity
				initTracing();
				found = false;
				annotationsDirty2 = false;
				AppUtil.setTraceNet(true);
				Log.debug(debugTag, displayName + ": 2: TraceNet: On");
			} else if (isDocOptionSet() && found && (i == KeyEvent.VK_3 || i == KeyEvent.VK_NUMPAD3)) {
				// trace timing
				initTracing();
				found = false;
				annotationsDirty2 = false;
				AppUtil.setTraceTime(true);
				Log.debug(debugTag, displayName + ": 3: TraceTime: On");
			} else if (isDocOptionSet() && found && (i == KeyEvent.VK_4 || i == KeyEvent.VK_NUMPAD4)) {
				// trace prefetching
				initTracing();
				found = false;
				annotationsDirty2 = false;
				AppUtil.setTracePrefetch(true);
				Log.debug(debugTag, displayName + ": 4: TracePrefetch: On");
			} else if (isDocOptionSet() && found && (i == KeyEvent.VK_5 || i == KeyEvent.VK_NUMPAD5)) {
				// trace painting
				initTracing();
				found = false;
				annotationsDirty2 = false;
				AppUtil.setTracePaint(true);
				Log.debug(debugTag, displayName + ": 5: TracePaint: On");
			} else if (isDocOptionSet() && found && (i == KeyEvent.VK_6 || i == KeyEvent.VK_NUMPAD6)) {
				// trace annotations
				initTracing();
				found = false;
				annotationsDirty2 = false;
				setDebugOption2(true);
				Log.debug(debugTag, displayName + ": 6: TraceAnnot: On");
			} else if (isDocOptionSet() && found && (i == KeyEvent.VK_7 || i == KeyEvent.VK_NUMPAD7)) {
				// trace javascript activity
				initTracing();
				found = false;
				annotationsDirty2 = false;
				setLoggingEnabled2(true);
				Log.debug(debugTag, displayName + ": 7: TraceJavascript: On");
			} else if (isDocOptionSet() && found && (i == KeyEvent.VK_8 || i == KeyEvent.VK_NUMPAD8)) {
				// trace finalize activity
				initTracing();
				found = false;
				annotationsDirty2 = false;
				setDebugOption3(true);
				Log.debug(debugTag, displayName + ": 8: TraceFinalize: On");
			} else if (isDocOptionSet() && found && (i == KeyEvent.VK_9 || i == KeyEvent.VK_NUMPAD9)) {
				// trace applet activity
				initTracing();
				found = false;
				annotationsDirty2 = false;
				setDebugOption4(true);
				Log.debug(debugTag, displayName + ": 8: TraceApplet: On");
			} else if (isDocOptionSet() && found && i == KeyEvent.VK_A) {
				// trace keys
				initTracing();
				found = false;
				annotationsDirty2 = false;
	        	FeatureFlags.set(34);
				Log.debug(debugTag, displayName + ": K: TraceKeys: On");
			} else if (isDocOptionSet() && found && i == KeyEvent.VK_P) {
				// trace printing
				initTracing();
				found = false;
				annotationsDirty2 = false;
	        	FeatureFlags.set(40);
				Log.debug(debugTag, displayName + ": K: TracePrint: On");
			} else if (isDocOptionSet() && found && i == KeyEvent.VK_F) {
				// trace filter operations
				initTracing();
				found = false;
				annotationsDirty2 = false;
	        	FeatureFlags.set(5);
				Log.debug(debugTag, displayName + ": F: TraceFilter: On");
			} else if (isDocOptionSet() && found && i == KeyEvent.VK_C) {
				// trace caching operations
				initTracing();
				found = false;
				annotationsDirty2 = false;
	        	FeatureFlags.set(83);
				Log.debug(debugTag, displayName + ": C: TraceCache: On");
			} else if (isDocOptionSet() && found && i == KeyEvent.VK_E) {
				// trace exceptions
				initTracing();
				found = false;
				annotationsDirty2 = false;
	        	FeatureFlags.set(137);
				Log.debug(debugTag, displayName + ": E: TraceException: On");
			} else if (isDocOptionSet() && found) {
				found = false;
				annotationsDirty2 = false;
				Log.debug(debugTag, displayName + ": * Trace input cancelled");
			}

		} catch (Exception ex) { }

    // pass off to the page listeners

    if (annotationLayer != null) { firePageKeyPressed(ke); }

	}

	/**
	** Whether the engine features are enabled.
	*/
	
	public final boolean isFeatureEnabled() { 
		// Debug mode enables the engine features even when flag 237 or the cache capability is
		// missing.
		return (FeatureFlags.isSet(237) && hasCacheCapability()) || AppUtil.isDebugEnabled(); 
	}

	/**
	** Get the tracking state of the engine, when enabled.
	*/

	public final boolean isTracking() { if (isFeatureEnabled() && engine != null) { return engine.isTracking(); } else { return false; } }

	/**
	** Get the recording state of the engine, when enabled.
	*/

	public final boolean isRecording() { if (isFeatureEnabled() && engine != null) { return engine.isRecording(); } else { return false; } }

	/**
	** Run refreshPage() in a background thread.
	*/
	
	public final void runInBackground() { 
		// Only runs when flag 18 is set. Refreshing is marked before the thread starts and is not
		// cleared here.
		if (FeatureFlags.isSet(18)) {
			AppUtil.setRefreshing(true);
			try { 
				new NamedThread(debugTag, new RefreshTask()).start(); 
			} catch (Exception ex) { }
		}
	}

	/**
	** Report the document to the engine; after the first report, only
	** when the page has changed.
	*/

	public final void refreshPage() { 
		// The first call always reports and locks. Later calls report only when the page number
		// differs from the last one reported.
		try {
			if (documentLocked) {
				if (lastPage2 != getPageNumber()) {
					lastPage2 = getPageNumber();
					engine.reportDocument(this, getTitle2(), false);
				}
			} else {
				documentLocked = true;
				lastPage2 = getPageNumber();
				engine.reportDocument(this, getTitle2(), false);
			}
		} catch (Exception ex) { } 
	}
  
	/**
	** A convenience method for testing whether the document is busy.
	*/

	public boolean isBusy3() { return exporting || annotReady || closed || AppUtil.isBusy(debugTag); }

	/**
	** A convenience method for testing whether the document is closed.
	*/

  public boolean isLocked2() { return closed; }
  
	/**
	** Pass the text on to the engine.
	*/

	public final void setTooltip(String s) { if (engine != null) { engine.setupListeners(s); } }

	/**
	** Load the trace settings once.
	*/
	
	private final void initTracing() { 
		// The flag is set only after a successful load, so a load that throws is retried on the
		// next trace selection.
		try {
			if (!flaggedFlag) {
				AppUtil.loadTraceSettings(this, null, null, debugTag); 
				flaggedFlag = true;
			}
		} catch (Exception ex) { } 
	}

	/**
	** Tell the engine to finish editing.
	*/

	public final void finishEditing() { 
		try {
			engine.finishEditing();
		} catch (Exception ex) { } 
	}

	/**
	** Generate an annotation summary for debugging purposes.
	*/
	
	private final void showAnnotationSummary() { 
		
		try {
			
			// The same delimiter is passed to showTable, which uses it to split each row into
			// columns.
			String delim = "<ANNOTDELIM>";

      String s2 = "Display"+delim+isEditAllowed() + "\n";
      String s4 = s2 + "Editting" +delim+ isReady()+ "\n";
    
      try {
			
        AnnotationSet data = getCurrentAnnotationData();

        if (data != null) {

          if (data.count() > 0) {
        
          	String s5 = ""; 

          	int i = 0;
          
						AwtHelper enumeration = data.keys();

						while (enumeration.hasMore()) {
																											
              String s6 = "";
															
              Annotation a2 = data.get(enumeration.next());
              
              if (a2.matches(annotationFilter, debugLog)) {
              	// Types 16 and 17 are excluded, as are annotations whose page is not the current
              	// one. Only annotations that match annotationFilter are listed.
              	if (a2.getType() != 17 && a2.getType() != 16 && a2.getPage(getPageNumber()) == getPageNumber()) {
		              // Rows are prepended, so the table lists annotations in reverse order of the
		              // key enumeration.
		              s5 = s6+ "\n" +Annotation.getTypeName(a2.getType())+delim+ a2.toString() +s5;
		              ++i;
              	}
              }
                
            }
 
            // The count row goes first. With two matches the table reads Annotations 2, Display,
            // Editting, then the two rows. With none, the zero row is appended last.
            s4 = "Annotations" +delim+ i+ "\n" +s4+ s5;
            
          } else {
            s4 = s4+ "\nAnnotations" +delim+ "0";
          }
            
        } else {
          s4 = s4+ "\nAnnotations" +delim+ "0";
        }
                
 
      } catch (Exception ex) { }
      
      AppUtil.showTable(getLocalString(479), 
   	 			          s4, this, null,
					        this, debugTag, delim, false); 
    
		} catch (Exception ex) { } 
        
	}
	
}
