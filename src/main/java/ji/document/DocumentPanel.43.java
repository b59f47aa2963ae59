package ji.document;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Vector;

import ji.adjustment.Adjustable;
import ji.awt.NamedThread;
import ji.font.FontSettings;
import app.graphic.ActionPanel;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.ColorSlider;
import app.graphic.DocumentListener;
import app.graphic.PageDecoder;
import app.graphic.jiImageButton;
import ji.io.Log;
import ji.net.ConnectionHandler;
import ji.res.ProductInfo;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.v1base.ComponentBase;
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

public class DocumentPanel extends jiPanel implements ActionListener, CommandListener,
        ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener,ImageStateListener, ItemListener,PageListener
        ,ColorListener, Adjustable, LoadListener,
        DocumentListener, ClosingListener ,MenuActions, ModeListener
        {
    public static boolean verbose = false;
	private boolean ready = true;
	private DocumentModel host = null;
    
    /**
     * Starts with an ampersand, so it is meant to be appended to a URL that already has a query.
     */
    public static String pageCountQuery = "&transient=getpagecount::true";

    private MenuFactory menuFactory = null;

    protected DocumentPanel2 engine = null;

    private String filename = null;
    private String filePath = null;
    private String documentName = null;

    private String caption = null;

    private boolean loaded = false;

	private boolean visible = true;
    
	private URL documentUrl = null;

	private boolean closeRequested = false;

    private ColorSelectionListener annotationRenderer = null;

	private NamedThread scroller = null;

	private boolean alwaysSaveAnnotations = false;

    private boolean allowAnnotate = true;
    private boolean allowRotate = true;
    private boolean allowNavigate = true;
	private boolean updateHighlights = true;
	private boolean consoleVisible = true;
	private boolean usePluginPath = true;
	private boolean useExecPath = true;

	private long lastClickTime = 0L;

	private long lastMoveTime = 0L;

	private NamedThread overlay = null;

	private boolean busy = false;

	private boolean commandPending = false;

    private boolean closing = false;

	private boolean escapeEnabled = true;

    private boolean allowPrint = true;
    private boolean allowSave = true;
    private boolean allowSelect = true;
    private boolean canRedo = true;
    private boolean showMargins = true;
    private boolean enhancedScroll = true;
    private boolean showAnnotations = true;
    private boolean antialias = true;
    private boolean smoothImages = true;
    private boolean allowShortcuts = true;
    private boolean annotationMode = true;
    private boolean showToolbar = true;
    private boolean drawGrid = true;
    private boolean autoHide = true;
    private boolean allowEdit = true;
    private boolean saveEnabled = true;
    private boolean showStatus = true;
    private boolean gridEnabled = true;
    private boolean forcedRedraw = false;
    /**
     * Each of these three flag arrays holds 11 entries, all false at first.
     */
    private boolean[] menuStates = new boolean[11];
    private boolean[] pageFlags = new boolean[11];
    private boolean pageFlagsSet = false;
    private boolean[] toolFlags = new boolean[11];
    private boolean allowResize = true;
    private boolean allowCopy = true;
    private boolean allowPaste = true;
    private boolean allowCut = true;
    private boolean displayName = false;
    private boolean dragPending = false;
    private boolean inDrag = false;
    private boolean highQuality = true;
    private boolean isDebugFlag = true;
    private String pendingTarget = null;
    private int errorCode = 0;
    private Thread workerThread = null;
    private boolean workerBusy = false;
    private CacheBuffer textBuffer = new CacheBuffer();
    private boolean allowZoom = true;
    private boolean allowPan = true;

    protected FontSettings fontSettings = null;

    protected int colorDepth = 0;

    private int zoomPercent = 100;

    /**
     * Field initialisers run in textual order, so this starts as the 100 already held by
     * zoomPercent; later changes to zoomPercent do not update it.
     */
    private int cachedMode = zoomPercent;

    private boolean cropping = false;

    private boolean wholeWord = false;

    private Vector dialogOpen = new Vector<>();

    private boolean closingDone = false;

    private ConnectionHandler connection = null;
    
    private PageDecoder currentMenu = null;

	private DocumentListener annotationCursor = null;

	private String currentName = null;

	private int pageIndex = 0;

	private boolean hasPages = false;

	private String basePath;

	private boolean keepFullscreenDocument = false;

	private boolean active = true;

	private boolean cacheEnabled = true;

	private boolean clipboardReady = true;

	private boolean hasMenuBar = false;

	private boolean readEntire = false;

	private boolean eduMode = true;

	private boolean hasVisibleProperties = true;

	private boolean finalizing = false;

	private boolean backgroundNumbers = false;

    private URL baseUrl = null;
    
    private String docUrlText = null;
    
    private URL docUrl = null;
    
    private Object[] extras = null;

    private Object[] extraData = null;

    private int pageCountTotal = 0;
    
    private int redoCount = 0;

    private boolean closePending = false;

    private boolean closedByUser = false;
    
    private int zoomLevel = 0;
 
    private int[] changedPages = null;
    
    private int retryCount = 0;

    private int caretPage = 0;

    private boolean annotationsDirty = false;

    private int zoomStep = 1;
   
    private boolean autoScroll = true;

    private boolean visibleFlag = true;

    private NamedThread dialog = null;

    private static boolean initialized = false;
    
    private NamedThread loaderThread = null;

	private Thread statusThread = null;

	private boolean allowLoad = true;

    private boolean autoSaveOnClose = true;

    private boolean layoutDone = false;
    
    ActionPanel actionPanel = null;
    
    /**
     * Monitor shared by the nested tasks to serialise engine changes.
     */
    final Object lock = new Object();

    private boolean paused = false;

    private ButtonConfig[] annotationBars = null;
    
    private ButtonConfig[] buttonGroups = null;
    
    private ButtonConfig[] annotationStyles = null;

    private Dimension searchSize = new Dimension(0, 0);
    private Dimension preferredItemSize = new Dimension(0, 0);
    private Dimension itemMinSize = new Dimension(0, 0);

    private boolean printWarning = false;

    /**
     * These static accessors let the nested task and listener classes reach private members
     * through an explicit panel reference.
     */
    static boolean isLayoutDone(DocumentPanel panel) {
        return panel.layoutDone;
    }

    static void setViewModeOf(DocumentPanel panel, int mode) {
        panel.setViewMode(mode);
    }

    static void layoutStyleButtonsOf(DocumentPanel panel) {
        panel.layoutStyleButtons();
    }

    static void layoutAnnotationBarOf(DocumentPanel panel) {
        panel.layoutAnnotationBar();
    }

    static void layoutButtonGroupOf(DocumentPanel panel) {
        panel.layoutButtonGroup();
    }

    static void setAnnotationsDirtyOf(DocumentPanel panel, boolean dirty) {
        panel.setAnnotationsDirty(dirty);
    }

    static void setToolStateOf(DocumentPanel panel, boolean state, int tool) {
        panel.setToolState(state, tool);
    }

    static void setChangedPagesOf(DocumentPanel panel, int[] pages) {
        panel.setChangedPages(pages);
    }

    static void enableZoomStepOf(DocumentPanel panel, boolean enabled) {
        panel.enableZoomStep(enabled);
    }

    static void saveAnnotationsOf(DocumentPanel panel, boolean flag) {
        panel.saveAnnotations(flag);
    }

    static void setOptionsOf(DocumentPanel panel, boolean first, boolean second) {
        panel.setOptions(first, second);
    }

    static void updateControlsOf(DocumentPanel panel) {
        panel.updateControls();
    }

    static void showPageOf(DocumentPanel panel, int page) {
        panel.showPage(page);
    }

    static void updateRegionOf(DocumentPanel panel, int x, int y, int width, int height, boolean flag, int mode) {
        panel.updateRegion(x, y, width, height, flag, mode);
    }

    static void setPanelsVisibleOf(DocumentPanel panel, boolean first, boolean second) {
        panel.setPanelsVisible(first, second);
    }

    static void setBarsVisibleOf(DocumentPanel panel, boolean first, boolean second) {
        panel.setBarsVisible(first, second);
    }

    static void setToolbarShownOf(DocumentPanel panel, boolean shown) {
        panel.setToolbarShown(shown);
    }

    static void setStatusShownOf(DocumentPanel panel, boolean shown) {
        panel.setStatusShown(shown);
    }

    static void setMenuShownOf(DocumentPanel panel, boolean shown) {
        panel.setMenuShown(shown);
    }

    static void setThumbnailsShownOf(DocumentPanel panel, boolean shown) {
        panel.setThumbnailsShown(shown);
    }

    static void setScrollbarsShownOf(DocumentPanel panel, boolean shown) {
        panel.setScrollbarsShown(shown);
    }

    static void setRulerShownOf(DocumentPanel panel, boolean shown) {
        panel.setRulerShown(shown);
    }

    static void handlePageEventOf(DocumentPanel panel, PageEvent event) {
        panel.handlePageEvent(event);
    }

    static void setBorderShownOf(DocumentPanel panel, boolean shown) {
        panel.setBorderShown(shown);
    }

    static void setNavigatorShownOf(DocumentPanel panel, boolean shown) {
        panel.setNavigatorShown(shown);
    }

    static void setFooterShownOf(DocumentPanel panel, boolean shown) {
        panel.setFooterShown(shown);
    }

    static void setHeaderShownOf(DocumentPanel panel, boolean shown) {
        panel.setHeaderShown(shown);
    }

    static void setZoomBarShownOf(DocumentPanel panel, boolean shown) {
        panel.setZoomBarShown(shown);
    }

    static void setSideBarShownOf(DocumentPanel panel, boolean shown) {
        panel.setSideBarShown(shown);
    }

    static void updateItemMinSizeOf(DocumentPanel panel) {
        panel.updateItemMinSize();
    }

    static void updateSearchSizeOf(DocumentPanel panel) {
        panel.updateSearchSize();
    }

    static void checkPrintWarningOf(DocumentPanel panel) {
        panel.checkPrintWarning();
    }

    static void updatePreferredItemSizeOf(DocumentPanel panel) {
        panel.updatePreferredItemSize();
    }

    /**
     * Casting to the type parameter is unchecked and erased at run time, so any Throwable, checked
     * ones included, is thrown as is without a throws clause. The RuntimeException return type
     * lets callers write "throw rethrow(e)" so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    interface Marker {}
	
	private class WindowCloseHandler extends WindowAdapter{
		public void windowClosing(final WindowEvent arg0) {
			try
			{
				// With no controller the answer stays true, so the adjustment is still hidden.
				boolean answer = true;
				if (controllerOf(DocumentPanel.this) != null) {
					answer = controllerOf(DocumentPanel.this).confirmClose();
					if (answer)
						controllerOf(DocumentPanel.this).close(true);
					else
						controllerOf(DocumentPanel.this).requestFocus();
				}
				if (answer)
					setAdjustmentShown(false);
			} catch (Exception e)
			{
				if (AppUtil.isDebug())
					e.printStackTrace();
			}
		}
	}
    
    private class CommandTask implements Runnable{
    	private int kind;
    	private int arg;
    	public CommandTask(final int kind2){
    		kind = kind2;
    	}
    	public CommandTask(final int kind2, final int arg2){
    		kind = kind2;
    		arg = arg2;
    	}
    	public void run(){
    		try
        	{
                boolean loaded2 = false;
                if (controllerOf(DocumentPanel.this) != null) loaded2 = controllerOf(DocumentPanel.this).needsReset();

                // The cache is reset before taking the lock, and only when the controller reports
                // that a reset is needed.
                if (loaded2) resetCache();

                // Only kinds 4 and 5 are bracketed as long tasks; both calls sit outside the lock.
                if (kind == 4 || kind == 5)
                    beginLongTask(DocumentPanel.this);

				// Engine changes from all CommandTasks are serialised on this lock; exceptions
				// inside are caught here, so endLongTask still runs.
				synchronized (lock)
				{
					try
					{
						controllerOf(DocumentPanel.this).setBusy(true);
						switch (kind)
						{
							// Kinds 0 to 3 change the layout and take effect only in mode 0;
							// otherwise the task just marks the controller busy.
							case 0:
								if (modeOf(DocumentPanel.this) == 0)
									engine.setBorderWidth(arg);
								break;
							case 1:
								if (modeOf(DocumentPanel.this) == 0)
									engine.setSpacing(arg);
								break;
							case 2:
								if (modeOf(DocumentPanel.this) == 0)
									engine.setPageBorder(arg);
								break;
							case 3:
								if (modeOf(DocumentPanel.this) == 0)
									engine.setLayoutMode(arg);
								break;
							case 4:
								engine.resetView();
								break;
							case 5:
								engine.setAntialias(getPageNumber());
								break;
						}
					} catch (Exception e)
					{
						if (AppUtil.isDebug())
							e.printStackTrace();
					}
				}

                if (kind == 4 || kind == 5)
                    endLongTask(DocumentPanel.this);

			} catch (Exception e)
			{
				if (AppUtil.isDebug())
					e.printStackTrace();
			}
    	}
    }
    
	/** Listener to bar cursor buttons. */
    class ButtonClickListener implements MouseListener {
        private DocumentPanel owner;
        
		public void mouseEntered(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
            try
            {
                // Sources are compared with equals, in order; a click on any other component does
                // nothing, and exceptions from the handlers are swallowed.
                if (e.getSource().equals(firstButtonOf(this.owner)))
                    handleFirstButton(this.owner, AppUtil.clickStep);
                else if (e.getSource().equals(secondButtonOf(this.owner)))
                    handleSecondButton(this.owner, AppUtil.clickStep);
                else if (e.getSource().equals(thirdButtonOf(this.owner)))
                    handleThirdButton(this.owner, AppUtil.clickStep);
			} catch (Exception e2) {
			}
		}
	}
    
    class MouseListenerRemover extends ComponentBase {
        private DocumentPanel owner;
        public void releaseResources() {
            // The button listener is removed before the base class releases its own resources.
            removeMouseListener(buttonListenerOf(this.owner));
            super.releaseResources();
        }
    }
    
	/** Let the scroll bar start and watch its adjustment events */
	class ScrollbarListener implements AdjustmentListener {
        
		public final void adjustmentValueChanged(AdjustmentEvent arg0) {
			AppUtil.markActivity();
			try {
                if (!isClosingOf(DocumentPanel.this) && isDocumentOpen() && actionPanel.isVisible()) {
                    storeLastScrollTime(DocumentPanel.this, System.currentTimeMillis());

                    // In deferred mode intermediate values are handled by one ScrollWorker, and
                    // only the event matching the target value applies the scroll directly.
                    if (isDeferredScrollOf(DocumentPanel.this)) {
                        if (arg0.getValue() == actionPanel.getTargetValue()) {
                            if (scrollXOf(DocumentPanel.this) < 0)
                                storeScrollX(DocumentPanel.this, actionPanel.getHorizontal());
                            if (scrollYOf(DocumentPanel.this) < 0)
                                storeScrollY(DocumentPanel.this, actionPanel.getVertical());
                            if (scrollZoomOf(DocumentPanel.this) < 0)
                                storeScrollZoom(DocumentPanel.this, actionPanel.getZoom());
                            notifyScrolled(DocumentPanel.this);
                            applyScroll(DocumentPanel.this);
                        } else if (scrollThreadOf(DocumentPanel.this) == null) {
                            storeScrollThread(DocumentPanel.this, new NamedThread(contextOf(DocumentPanel.this), new ScrollWorker()));
                            scrollThreadOf(DocumentPanel.this).start();
                        }
                    } else {
                        // Without deferral every adjustment event stores and applies the full
                        // position at once.
                        storeScrollX(DocumentPanel.this, actionPanel.getHorizontal());
                        storeScrollY(DocumentPanel.this, actionPanel.getVertical());
                        storeScrollZoom(DocumentPanel.this, actionPanel.getZoom());
                        notifyScrolled(DocumentPanel.this);
                        applyScroll(DocumentPanel.this);
                    }
                } else {
                    // While closing, with no open document or with the panel hidden, listeners are
                    // still notified but nothing is scrolled.
                    notifyScrolled(DocumentPanel.this);
                }
                
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
	/** Applies the scroll position while the bar is dragged, at most every 400 ms. */
	class ScrollWorker implements Runnable
    {
		public final void run()
        {
			boolean positionChanged = false;
			int startX = 0;
			int startY = 0;
			int startZoom = 0;
			try
			{
                actionPanel.setRefreshEnabled(false);

                startX = actionPanel.getHorizontal();
				startY = actionPanel.getVertical();
				startZoom = actionPanel.getZoom();

                // Minus one marks a coordinate as not yet recorded; the listener fills only those
                // still negative when the drag ends.
                storeScrollX(DocumentPanel.this, -1);
				storeScrollY(DocumentPanel.this, -1);
                storeScrollZoom(DocumentPanel.this, -1);

				while (
                        (scrollThreadOf(DocumentPanel.this) != null) &&
                        (!isClosingOf(DocumentPanel.this)) &&
                        (!isStoppedOf(DocumentPanel.this)) &&
                        (engine != null) &&
                        isDocumentOpen() &&
                        (actionPanel.isVisible()) &&
                        (actionPanel.isAdjusting())
                        )
				{
                    // The loop polls every 50 ms, but scrolling is applied at most once every 400
                    // ms after the last adjustment event, and only while the engine reports
                    // canPrint.
                    AppUtil.sleep(50, 31, contextOf(DocumentPanel.this));

                    if (engine != null)
					{
						if ((engine.canPrint())
					    	&& (System.currentTimeMillis() - lastScrollTimeOf(DocumentPanel.this) > 400))
                        {
							applyScroll(DocumentPanel.this);
                        }
					}
				}
			} catch (Exception e) {
			} finally
			{
				// Marks whether the bar moved at all during the drag, for the final refresh
				// decision below.
				if ((actionPanel.getHorizontal() == startX)
			    	&& (actionPanel.getVertical() == startY)
			    	&& (actionPanel.getZoom() == startZoom))
					positionChanged = false;
				else
					positionChanged = true;

                // The thread reference is cleared before the last applyScroll, so an adjustment
                // event arriving now can start a new worker.
                storeScrollThread(DocumentPanel.this, null);

				// Refresh stays disabled only when the position changed and applyScroll returned
				// true; in every other case it is turned back on here.
				if ((!applyScroll(DocumentPanel.this)) || !positionChanged)
                    actionPanel.setRefreshEnabled(true);
			}
		}
	}
    
	class HelpTextListener implements MouseListener{
		/**
		* The owning object.
		*/
		DocumentPanel owner = null;
		
		public HelpTextListener(DocumentPanel docPanel){
			owner = docPanel;
		}

		public void mouseClicked(MouseEvent e) {
			Object source = e.getSource();
			if (source instanceof jiImageButton){
				// State 2 selects the raised help text, any other state the inset text; the
				// ellipsis is appended in every case.
				if (((jiImageButton)source).getState() == 2)
                    showHelp(((jiImageButton)source).getHelpTextRaised() + "...");
                else
                    showHelp(((jiImageButton)source).getHelpTextInset() + "...");
			} else if (source instanceof ColorSlider){
				showHelp(((ColorSlider)source).getLabel() + "...");
			} else if (source instanceof ComponentBase){
				showHelp(((ComponentBase)source).getHelpText(contextOf(DocumentPanel.this)) + "...");
			}
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
			Object source = e.getSource();
			if (source instanceof jiImageButton){
				if (((jiImageButton)source).getState() == 2)
                    showHelp(((jiImageButton)source).getHelpTextRaised() + "...");
                else
                    showHelp(((jiImageButton)source).getHelpTextInset() + "...");
			} else if (source instanceof ColorSlider){
				showHelp(((ColorSlider)source).getLabel() + "...");
			} else if (source instanceof ComponentBase){
				showHelp(((ComponentBase)source).getHelpText(contextOf(DocumentPanel.this)) + "...");
			}
		}

		/**
		 * Leaving a control clears the help line with an empty message.
		 */
		public void mouseExited(MouseEvent e) {
			Object source = e.getSource();
			if (source instanceof jiImageButton){
                showHelp("");
            } else if (source instanceof ColorSlider){
				showHelp("");
			} else if (source instanceof ComponentBase){
				showHelp("");
			}
		}

        private void showHelp(final String message)
        {
            // Null messages are dropped, and after clear() no message is posted at all.
            if ((owner != null) && (message != null)) owner.postMessage(message);
        }
        
		/**
		 * Detaches the listener from its panel so later mouse events post nothing.
		 */
		final public void clear(){
			owner = null;
		}
	}

	class PollingTask implements Runnable {
		public void run() {
			try {
                beginPolling(DocumentPanel.this);
                
				// Polls every 10 ms while work is pending, not cancelled and polling stays on.
				while ((pendingCountOf(DocumentPanel.this) > 0) && (!isCancelledOf(DocumentPanel.this)) && isPollingOf(DocumentPanel.this))
                {
					AppUtil.sleep(10, 30, contextOf(DocumentPanel.this));
					pollOnce(DocumentPanel.this);
				}
			} catch (Exception e) {
                // The finally block still runs on this return, so the flush check and flag reset
                // happen even after an error.
                return;
			} finally {
				// Pending data is flushed only if the poll was not cancelled.
				if ((!isCancelledOf(DocumentPanel.this)) && (needsFlushOf(DocumentPanel.this)))
                    flushPending(DocumentPanel.this);
				
                storePollThread(DocumentPanel.this, null);
				storePollingFlag(DocumentPanel.this, false);
			}
		}
	}
    
    class CloseTask implements Runnable
	{
		public void run()
		{
			try
			{
                // The closing flag is held for the whole release and cleared in finally even when
                // releasing fails.
                storeClosingFlag(DocumentPanel.this, true);

                if (AppUtil.isTracing())
                    Log.trace(contextOf(DocumentPanel.this), "Applet thread suspend.");

                // The worker is suspended and then resumed before resources are released.
                workerOf(DocumentPanel.this).suspend(2);

                if (AppUtil.isTracing())
                    Log.trace(contextOf(DocumentPanel.this), "Applet thread resuming.");

                workerOf(DocumentPanel.this).resume();

                if (AppUtil.isTracing())
                    Log.trace(contextOf(DocumentPanel.this), "Applet close 1...");

                storeReleasing(DocumentPanel.this, true);

                if (AppUtil.isTracing())
                    Log.trace(contextOf(DocumentPanel.this), "Applet close 2...");
                
				releaseResources();

                if (AppUtil.isTracing())
                    Log.trace(contextOf(DocumentPanel.this), "Applet close 3...");
				
			} catch (Exception e)
		    {
				AppUtil.report(e);
				if (AppUtil.isDebug())
					e.printStackTrace();
		    } finally
		    {
                storeClosingFlag(DocumentPanel.this, false);

                if (AppUtil.isTracing())
                    Log.trace(contextOf(DocumentPanel.this), "Applet closed...");
		    }
		}
	}

    class StartupTask implements Runnable
    {
		public void run()
		{
			if (showsStatusOf(DocumentPanel.this)) AppUtil.showStatus(statusTargetOf(DocumentPanel.this), "");

			AppUtil.startupRunning = true;
			AppUtil.statusText = textOf(DocumentPanel.this, 74) + ProductInfo.getName(contextOf(DocumentPanel.this), true) + "  -  " + ProductInfo.getVersion(contextOf(DocumentPanel.this), true);

			int waitCount = 0;
			// Waits at most 40 times 100 ms, about four seconds; startup is marked complete after
			// that whether or not it finished.
			while ((!isStartupDoneOf(DocumentPanel.this)) && (waitCount < 40))
			{
                AppUtil.sleep(100, 29, contextOf(DocumentPanel.this));

                // Halfway, after about two seconds, the status text switches to the version text.
                if (++waitCount == 20)
				{
					AppUtil.statusText = getVersionText(true);
					postMessage("jiCopyRight");

					if (showsStatusOf(DocumentPanel.this)) AppUtil.showStatus(statusTargetOf(DocumentPanel.this), "");
				}
			}

			AppUtil.startupRunning = false;
			AppUtil.startupComplete = true;
			storeStartupThread(DocumentPanel.this, null);

			postMessage("");
			if (showsStatusOf(DocumentPanel.this)) AppUtil.showStatus(statusTargetOf(DocumentPanel.this), "");

		}
	}

    class ResetTask implements Runnable{
        public ResetTask(){
        }
		public void run() {
			// Clears the releasing flag set during close, then resets rotation to 0.
			storeReleasing(DocumentPanel.this, false);
			setRotation(0);
		}
    }

    class DelayedAction implements Runnable{
    	private int arg;
    	private boolean antialias;
        DelayedAction(final boolean antialias2, final int arg2){
            antialias = antialias2;
            arg = arg2;
        }
        public void run(){
            try
            {
                setNewWindow(antialias, arg);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
	Performs asynchronous document operation.
	*/
	class ActionTask implements Runnable{
		
        private DocumentPanel target = null;

        private int extra = -1;
        private boolean flag = false;
        
        private int action = -1;

        public ActionTask(final DocumentPanel target, final int action){
            this.target = target;
            this.action = action;
        }
        public ActionTask(final DocumentPanel target, final boolean arg, final int param, final int action){
            this(target, action);
            extra = param;
            flag = arg;
        }
		public void run(){
			try{
                storeActionRunning(DocumentPanel.this, true);

				// Codes with no case here (6, 13, 15, 21) do nothing, yet still pass through the
				// finally block.
				switch (action){
					
					case 0:
						performRead(DocumentPanel.this, readTargetOf(DocumentPanel.this), true, true, readOptionsOf(DocumentPanel.this));
						break;
					case 1:
						performClose(DocumentPanel.this, commandArgumentOf(DocumentPanel.this));
						break;
					case 2:
						performGotoPage(DocumentPanel.this, targetPageOf(DocumentPanel.this));
						break;
					case 3:
						performNavigate(DocumentPanel.this, navigationTargetOf(DocumentPanel.this));
						break;
					case 4:
						performRun(DocumentPanel.this, runArgumentOf(DocumentPanel.this));
						break;
					case 5:
						// Same read as action 0 but with false as the first flag, followed at once
						// by navigation to the stored target.
						performRead(DocumentPanel.this, readTargetOf(DocumentPanel.this), false, true, readOptionsOf(DocumentPanel.this));
						performNavigate(DocumentPanel.this, navigationTargetOf(DocumentPanel.this));
						break;
					case 7:
						closeAndSync(true);
						break;
					case 8:
					{
						preparePrint(DocumentPanel.this);
                        // One flag per page, and only the current page is set; the current page is
                        // one-based, so page 1 sets index 0. A page number outside the count
                        // throws, and the exception is reported below.
                        boolean[] printedPages = new boolean[getPageCountFor(true)];
						printedPages[currentPageOf(DocumentPanel.this) - 1] = true;
						engine.printPages(false, 1, printedPages, printOptionsOf(DocumentPanel.this));
						break;
					}
					case 9:
						preparePrint(DocumentPanel.this);
						engine.printPages(true, 0, null, printOptionsOf(DocumentPanel.this));
						break;
					case 10:
                        engine.startGeneration();
						break;
					case 11:
						performSearch(DocumentPanel.this, searchArgumentOf(DocumentPanel.this));
						break;
					// The window is opened on its own thread, so this task ends and clears its
					// flags without waiting for it.
					case 12:
                        if (needsWaitOf(DocumentPanel.this))
                            waitForLoad();

                        new NamedThread(contextOf(DocumentPanel.this), new DelayedAction(flag, extra)).start();
                        break;
					case 14:
                        performAutoMatch(DocumentPanel.this);
                        break;
					case 16:
                        performSetting(DocumentPanel.this, settingArgumentOf(DocumentPanel.this));
                        break;
					case 17:
                        preparePrint(DocumentPanel.this);
						engine.printPages(false, printModeOf(DocumentPanel.this), printedPagesOf(DocumentPanel.this), printOptionsOf(DocumentPanel.this));
						break;
					case 18:
                        preparePrint(DocumentPanel.this);
                        engine.printInvisible(this, printOptionsOf(DocumentPanel.this));
                        break;
					case 19:
                        saveAnnotationsOf(DocumentPanel.this, saveFlagOf(DocumentPanel.this));
                        break;
					case 20:
						releaseResources();
						break;
					case 22:
                        performNavigate(DocumentPanel.this, noteTargetOf(DocumentPanel.this));
                        break;
					case 23:
                        setNoteMode(saveFlagOf(DocumentPanel.this));
                        break;
					case 24:
                        preparePrint(DocumentPanel.this);
						engine.printVisible(this, printOptionsOf(DocumentPanel.this));
						break;

					case 25:
                        performRotate(DocumentPanel.this, commandArgumentOf(DocumentPanel.this));
						break;

					case 26:
                        performCopy(DocumentPanel.this, copyArgumentOf(DocumentPanel.this));
						break;

					case 27:
                        getPageData(requestedPageOf(DocumentPanel.this), requestFlagOf(DocumentPanel.this));
                        break;
				}
			} catch (Exception e) {
			    AppUtil.report(e);
			    return;
			} finally {
				target = null;
                storeActionRunning(DocumentPanel.this, false);
				storeActionTask(DocumentPanel.this, null);
			}
		}
	}
    
}
