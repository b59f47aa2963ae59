package ji.document;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationDialog;
import app.annotate.AnnotationSet;
import app.applet.jiApplet;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.graphic.TooltipController;
import ji.io.ByteSink;
import ji.io.Log;
import ji.io.PrefReader;
import ji.io.DocumentReader;
import ji.net.UrlLoader;
import ji.res.Resources;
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
import ji.v1event.PageListener;
import ji.v1event.ColorListener;
import ji.v1event.LoadListener;
import ji.v1event.ClosingListener;
import ji.v1event.ModeListener;
import ji.v1event.ActionHandler;

/**
 * Panel that forwards calls to its engine. While isBusy6() is true, each public send method wraps
 * its arguments in a Command and dispatches it instead of applying it directly. Every path is a
 * no-op while engine is null.
 */
public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener
{  
	public static boolean verbose = false;
	
    private boolean ready = true;
	
    private DocumentModel host = null;

    private MenuFactory toolbar2 = null;
    protected DocumentPanel2 engine = null;
    private String fileName = null;
	private String documentName = null;
    private String caption = null;
    private boolean busy5 = false;
	private URL documentUrl = null;
	
    private boolean showToolbar = true;
    private boolean zoomEnabled = true;
	private boolean zoomEnabled2 = true;
	private boolean panEnabled = true;
	private boolean scrollbarsEnabled = true;
	private boolean keyboardEnabled = true;
	private boolean mouseEnabled = true;
    private long lastClickTime = 0L;//60,000 would be for 1 minute, 0 for no idle mode...
    private long lastMoveTime = 0L;
    private NamedThread overlay = null;
    private boolean busy = false;
    private boolean deferLoad = false;
    private boolean closing  = false;
    private boolean closing2  = false;
	private boolean suspended = false;
	private boolean closing3  = false;

    private boolean autoSave = true;
    private boolean menuEnabled = true;
    private boolean allowSave = true;

    private boolean showToolbar2 = true;
    private boolean forcedRedraw = false;
    private boolean[] menuStates = new boolean[11];

    private boolean[] pageFlags = new boolean[11];

    private boolean displayOptionsSet = false;
    private boolean[] toolFlags = new boolean[11];
	
    private boolean displayName = false;
	private boolean toolbarLocked = false;

    private PrefReader prefReader = null;
    private boolean busyB = false;
    private boolean repaintEnabled = true;
    private int cacheSize = 500;
    private boolean preloadEnabled = false;

    private int delayMs = 300;

    private DocumentPanel parentDocument = null;
    private boolean dirtyFlag = false;
    private boolean active = true;
    private boolean childMode = false;
	
	private boolean autoFit = true;
	
	private boolean appletMode = false;
	
	private boolean exporting = false;

	private TooltipController tooltipHandler;

	private boolean documentKey = false;

    private DocPopupMenu popupMenu = null;
	
	private boolean initialized = false;
	
	private boolean clipEnabled = true;
	
	private boolean antialias5 = false;
	
	private String fileNameOverride = null;
	
	private boolean rotated = false;
	
	private jiApplet applet2 = null;
	
	private boolean selectionMode = false;
	private boolean trackingMode = false;

    private ItemMap annotationLayer = null;
    private ConfigData annotationWriter = null;
    private boolean annotationsVisible = false;
	
	private String fileLabel = null;
	private String pathLabel = null;
	
	private boolean autoSaveEnabled = false;
	
	private NamedThread bookmarkTarget = null;
	private int loadMode = 0;
    
	private boolean caseSensitive2 = false;
	
	private boolean focused = false;

    private boolean frozen = false;
    private String messageText = null;
	private boolean errorShown = false;
	private String docUrlText = null;
	private URL docUrl = null;
	private URL annotationUrl = null;
	private Object[] extras = null;
	private Object[] extraData = null;
	private int pageCountTotal = 0;
	
	private int redoCount = 0;
	private boolean closing6 = false;
	
	private boolean dragging = false;
    private boolean closed = false;
	
	private boolean helpEnabled = false;
	
	private boolean actionsEnabled = false;
	
	private boolean clipboardEnabled = true;
	
	private boolean chained = false;
	
	private boolean anyChanged = false;
	
    private static boolean sharedInit = false;
    private AnnotationDialog annotateLoader = null;
    private boolean[] pageSelection = null;
	
	private ItemMap pendingRequests = null;

    private URL sourceUrl = null;
    private URL aboutUrl = null;
	private String annotKey = null;
    private String aboutText = null;
    private String baseUrl3 = null;
	
	private Object sourceData = null;
	
	private boolean hasDocument = true;
	
	private boolean annotEditable = true;
	private boolean annotPrintable = true;
	
	private boolean annotResizable = true;
	private boolean annotMovable = true;
	
	private String statusLabel = null;
	
	private String annotationPath = null;
	
	private boolean firstLoad = false;
	
	private String contextId = null;
	
	private int currentPage5 = -1;
	private int lastPage3 = -1;

	EventHandler eventHandler = null;
	private boolean hidePending = false;
    private boolean menuUpdatePending = false;
	private int accumX = 0;
	private int selectionCount = 0;
	private int accumZ = 0;
    
    private AnnotationSet annotationContext = null;
	private Thread worker = null;
	private ButtonConfig[] pageItems = null;
	private ButtonConfig[] thumbItems = null;
	private ButtonConfig[] mainItems = null;
	
	// Source kept until the panel is ready to load it
	private Object backup = null;

    private final void applyColors(String[] lines, Color[] colors)
    {
        if(engine != null)
        {
            engine.applyLineColors(lines, colors);
        }
    }

	
	/**
	 * Lines sent while the panel is busy go out as Command 71; otherwise they go straight to
	 * engine.applyLines.
	 */
	public final void sendStrings(String[] lines)
    {
        if(engine != null)
        {
            if(isBusy6())
            {
                dispatchCommand(new Command(71, lines));
            }
            else
            {
                applyStrings(lines);
            }
        }
    }
	
	public final void sendStringsWith(String[] lines, IndexedItem annotation)
    {
        // Calls are dropped entirely while AppUtil reports the lock, even if an engine exists.
        if(!AppUtil.isLocked())
        {
            if(engine != null)
            {
                if(isBusy6())
                {
                    dispatchCommand(new Command(141, lines, annotation));
                }
                else
                {
                    applyStringsWith(lines, annotation);
                }
            }
        }
    }

    public final void sendNumber(double value)
    {
        if(engine != null)
        {
            if(isBusy6())
            {
                dispatchCommand(new Command(142, value));
            }
            else
            {
                applyNumber(value);
            }
        }
    }

    private final void applyStrings(String[] lines)
    {
        if(engine != null)
        {
            engine.applyLines(lines);
        }
    }

    private final void applyStringsWith(String[] lines, IndexedItem annotation)
    {
        if(engine != null)
        {
            engine.applyLinesFor(lines, annotation);
        }
    }

    private final void applyNumber(double value)
    {
        if(engine != null)
        {
            engine.applyValue(value);
        }
    }
	
	public void sendStringInt(String text, int value)
	{
		if(engine != null)
		{
			if(isBusy6())
			{
				dispatchCommand(new Command(97, text, value));
			}
			else
			{
				applyStringInt(text, value);
			}
		}
	}
    
	public void sendPath(String path)
	{
		if(engine != null)
		{
			if(isBusy6())
			{
				dispatchCommand(new Command(98, path));
			}
			else
			{
				applyPath(path);
			}
		}
	}

	public void applyStringInt(String text, int value)
	{
		if(engine != null)
		{
			engine.applyTextValue(text, value);
		}
	}
	public void applyPath(String path)
	{
		if(engine != null)
		{
			engine.applyPath(path);
		}
	}
    
    public final void sendCommands(String[] lines)
    {
        if(engine != null)
        {
            if(isBusy6())
            {
                dispatchCommand(new Command(90, lines));
            }
            else
            {
                applyCommands(lines);
            }
        }
    }

    private final void applyCommands(String[] lines)
    {
        if(engine != null)
        {
            engine.applyCommandLines(lines);
        }
    }
    
	public final void sendObject(Object source)
	{
		if(engine != null)
		{
			if(isBusy6())
			{
				dispatchCommand(new Command(72, source));
			}
			else
			{
				queueSource(source);
			}
		}
	}
	public final void sendData(Object source)
	{
		if(engine != null)
		{
			if(isBusy6())
			{
				dispatchCommand(new Command(91, source));
			}
			else
			{
				openSource(source);
			}
		}
	}

    /**
     * Applies the source held back by queueSource. backup is not cleared here, so each call
     * applies the same source again; returns false only when nothing was ever held.
     */
    public final boolean flushPending()
    {
        if(backup != null)
        {
            applyPending(backup);
            return true;
        }
        return false;
    }

	/**
	 * A String is read as a local file name. Anything else is cast to URL, so another type throws
	 * ClassCastException, and null reaches loadIndexUrl, which ignores it.
	 */
	private void applyPending(Object source)
	{
		if(engine != null)
		{
			if(source instanceof String)
			{
				loadIndexFile((String)source);
			}
			else
			{
				loadIndexUrl((URL)source);
			}
		}
	}
    
	/**
	 * Loads now only when canExport() is true and loading is not deferred. Otherwise the source
	 * replaces any earlier held one and waits for flushPending.
	 */
	public final void queueSource(Object source)
	{
		if(canExport() && !deferLoad)
		{
			applyPending(source);
		}
		else
		{
			backup = source;
		}
	}
	
	/**
	 * Document index sources feed engine.applyCommandLines, while index sources from applyPending
	 * feed engine.applyLines.
	 */
	public final void openSource(Object source)
	{
		if(engine != null)
		{
			if(source instanceof String)
			{
				loadDocumentIndexFile((String)source);
			}
			else
			{
				loadDocumentIndexUrl((URL)source);
			}
		}
	}
	
	private final void loadIndexUrl(URL url)
	{
        UrlLoader loader = null;
		if(AppUtil.isDebug())
		{
    		Log.d(contextId, displayName + ": Loading index file(URL) :  <" + url + '>');
		}
		if(url != null)
		{
            try
            {
				// Environment state and pending data are reset before the new source is
				// registered, so nothing from a previous load carries into this one.
				Environment.setState(false, null);
				Environment.setPendingData(null);
				AppUtil.registerSource(url.toString(), contextId);
				loader = new UrlLoader(this, contextId);
				loader.setOwner(this);
				loader.setActive(true);
				// The returned string is handed to loadIndexFile, which treats it as a file name.
				// null means nothing was loaded and is reported as a message rather than an
				// exception.
				String contents = loader.load(url, true, busyB, getDescription(), this, this, this);
				if(contents != null)
				{
					loadIndexFile(contents);
					// finish is called only after the lines have been applied.
					loader.finish(contents);
				}
                else
                {
					String finalText = url + "\n ----- " + getLocalString(260) + " -----";
                    AppUtil.showMessage(Resources.getTitle(), finalText, this, 60, null, this, contextId);
                }
			}
            catch(Exception e)
            {
                boolean flag = false;
				// A dialog is shown only while the panel is neither closed nor exporting; in those
				// states the exception is only logged.
				if(!closed && !exporting)
				{
				    AppUtil.showException(e, Resources.getTitle(), this, this, contextId);
                    flag = true;
				}
				if(!flag)
				{
					AppUtil.logException(e);
				}
            }
            finally
            {
                // Runs on success and failure alike. loader is still null if the UrlLoader
                // constructor threw, hence the checks.
                if(loader != null)
                {
                    loader.setActive(false);
                }
                if(loader != null)
                {
                    loader.close();
                }
            }
		}
	}

	private final void loadDocumentIndexUrl(URL url)
	{
        UrlLoader loader = null;
		if(AppUtil.isDebug())
		{
    		Log.d(contextId, displayName + ": Loading document index file(URL) :  <" + url + '>');
		}
		if(url != null)
		{
            try
            {
				Environment.setState(false, null);
				Environment.setPendingData(null);
				AppUtil.registerSource(url.toString(), contextId);
				loader = new UrlLoader(this, contextId);
				loader.setOwner(this);
				loader.setActive(true);
				// Same sequence as loadIndexUrl; only the final step differs, sending lines
				// through applyCommands.
				String contents = loader.load(url, true, busyB, getDescription(), this, this, this);
				if(contents != null)
				{
					loadDocumentIndexFile(contents);
					loader.finish(contents);
				}
                else
                {
					String finalText = url + "\n ----- " + getLocalString(260) + " -----";
                    AppUtil.showMessage(Resources.getTitle(), finalText, this, 60, null, this, contextId);
                }
			}
            catch(Exception e)
            {
                boolean flag = false;
				if(!closed && !exporting)
				{
					AppUtil.showException(e, Resources.getTitle(), this, this, contextId);
                    flag = true;
				}
				if(!flag)
				{
					AppUtil.logException(e);
				}
            }
            finally
            {
                if(loader != null)
                {
                    loader.setActive(false);
                }
                if(loader != null)
                {
                    loader.close();
                }
            }
		}
	}
	
	private final void loadIndexFile(String file)
	{
		Object contents = null;
		if(AppUtil.isDebug())
		{
    		Log.d(contextId, displayName + ": Loading index file(FILE) :  <" + file + '>');
		}
		if(file != null)
		{
			try
			{
				String[] lines = AppUtil.readLines(file, this, AppUtil.getEncoding(contextId), contextId, false, true);
				// readLines returning null is reported to the user; an exception goes to the catch
				// below instead.
				if(lines == null)
				{
					String finalText = file + "\n ----- " + getLocalString(260) + " -----";
                    AppUtil.showMessage(Resources.getTitle(), finalText, this, 60, null, this, contextId);
				}
				else
				{
					applyStrings(lines);
				}
			}
			catch(Exception e)
			{
                boolean flag = false;
				// Unlike the URL loaders, this also requires an engine before showing a dialog.
				if(!closed && !exporting && engine != null)
				{
                    AppUtil.showException(e, Resources.getTitle(), this, this, contextId);
                    flag = true;
                }
				if(!flag)
				{
					AppUtil.logException(e);
				}
			}
		}
	}
	
	private final void loadDocumentIndexFile(String file)
	{
		Object contents = null;
		if(AppUtil.isDebug())
		{
    		Log.d(contextId, displayName + ": Loading document index file(FILE) :  <" + file + '>');
		}
		if(file != null)
		{
			try
			{
				String[] lines = AppUtil.readLines(file, this, AppUtil.getEncoding(contextId), contextId, false, true);
				if(lines == null)
				{
					String finalText = file + "\n ----- " + getLocalString(260) + " -----";
                    AppUtil.showMessage(Resources.getTitle(), finalText, this, 60, null, this, contextId);
				}
				else
				{
					applyCommands(lines);
				}
			}
			catch(Exception e)
			{
                boolean flag = false;
				if(!closed && !exporting && engine != null)
				{
                    AppUtil.showException(e, Resources.getTitle(), this, this, contextId);
                    flag = true;
				}
				if(!flag)
				{
					AppUtil.logException(e);
                }
			}
		}
	}
	/**
	 * pageFlags keeps the parameters in call order, indexes 0 to 10. The button states are set on
	 * pageItems, and displayControls drives both displayprog buttons.
	 */
	public void setDisplayOptions(boolean zoomArea, boolean zoomIn, boolean zoomOut, boolean fitWidth, boolean fitHeight, boolean fitBest, boolean rotRight, boolean rotLeft, boolean rotNormal, boolean grayscale, boolean displayControls)
	{
		displayOptionsSet = true;
		pageFlags[0] = zoomArea;
		pageFlags[1] = zoomIn;
		pageFlags[2] = zoomOut;
		pageFlags[3] = fitWidth;
		pageFlags[4] = fitHeight;
		pageFlags[5] = fitBest;
		pageFlags[6] = rotRight;
		pageFlags[7] = rotLeft;
		pageFlags[8] = rotNormal;
		pageFlags[9] = grayscale;
		pageFlags[10] = displayControls;

        setButtonState("zoomarea", zoomArea, pageItems);
        setButtonState("zoomin", zoomIn, pageItems);
        setButtonState("zoomout", zoomOut, pageItems);
        setButtonState("ftow", fitWidth, pageItems);
        setButtonState("ftoh", fitHeight, pageItems);

        setButtonState("best", fitBest, pageItems);
        setButtonState("rotr", rotRight, pageItems);
        setButtonState("rotl", rotLeft, pageItems);
        setButtonState("rotv", rotNormal, pageItems);

        setButtonState("imagegrayscale", grayscale, pageItems);
        setButtonState("displayprog1", displayControls, pageItems);
        setButtonState("displayprog2", displayControls, pageItems);

		refreshPanels();
	}
	public void setToolbarFlags(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10)
	{
		menuStates[0] = flag0;
		menuStates[1] = flag1;
		menuStates[2] = flag2;
		menuStates[3] = flag3;
		menuStates[4] = flag4;
		menuStates[5] = flag5;
		menuStates[6] = flag6;
		menuStates[7] = flag7;
		menuStates[8] = flag8;
		menuStates[9] = flag9;
		menuStates[10] = flag10;
		// The flags are always stored, but the toolbar is marked dirty and rebuilt only while it
		// is not locked.
		if(!toolbarLocked)
		{
            markDirty();
			refreshToolbar();
		}
	}
	/**
	 * Only stores the values; nothing is refreshed.
	 */
	public void setToolbarDefaults(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11)
	{
		toolFlags[0] = flag1;
		toolFlags[1] = flag2;
		toolFlags[2] = flag3;
		toolFlags[3] = flag4;
		toolFlags[4] = flag5;
		toolFlags[5] = flag6;
		toolFlags[6] = flag7;
		toolFlags[7] = flag8;
		toolFlags[8] = flag9;
		toolFlags[9] = flag10;
		toolFlags[10] = flag11;
	}
	
	public final void setCacheEnabled(boolean enabled)
	{
		AppUtil.setCacheEnabled(enabled);
	}
	
	public final void setToolbarVisible(boolean visible)
	{
		// Stored in hasDocument, the field isToolbarVisible reads back.
		this.hasDocument = visible;
	}
	
	public final boolean isToolbarVisible()
	{
		return hasDocument;
	}
	
	public final void setStatusVisible(boolean visible)
	{
		this.annotEditable = visible;
	}
	
	public final boolean isStatusVisible()
	{
		return annotEditable;
	}
	
	public final void setAnnotationsVisible(boolean visible)
	{
		this.annotPrintable = visible;
		// Showing reads the saved preference through prefReader, which must then be non-null.
		// Hiding always forces original-size printing off.
		if(visible)
		{
			setPrintOriginalSize(prefReader.readFlag(false, this));
		}
		else
		{
			setPrintOriginalSize(false);
		}
		updateMenuStates();
	}
	
	public final boolean isAnnotationsVisible()
	{
		return annotPrintable;
	}
	
	public final void setMenuVisible(boolean visible)
	{
		this.annotResizable = visible;
	}
	
	public final boolean isMenuVisible()
	{
		return annotResizable;
	}
	
	public final void setPrintVisible(boolean visible)
	{
		this.annotMovable = visible;
	}
	
	public final boolean isPrintVisible()
	{
		return annotMovable;
	}
	
	public final void setPrintEnabled2(boolean enabled)
	{
		this.clipEnabled = enabled;
		updatePrintMenu();
	}
	
	public final void setHelpEnabled(boolean enabled)
	{
		this.helpEnabled = enabled;
	}
	
	public final boolean isHelpEnabled()
	{
		return helpEnabled;
	}
	private final void updatePrintMenu()
	{
		// Nothing happens before pageItems exists. Fewer than two pages always selects 371;
		// otherwise clipEnabled chooses between 370 and 367.
		if(pageItems != null)
        {
			if(getPageCount() < 2)
			{
	            setDescription("print", "371", pageItems, "printPage");
	        }
			else if(clipEnabled)
			{
	            setDescription("print", "370", pageItems, "printPage");
			}
			else
			{
                setDescription("print", "367", pageItems, "printPage");
			}
		}
	}
	
	public final boolean isPrintEnabled()
	{
		return clipEnabled;
	}
	
	public final void setPageLabel(String pageLabel)
	{
		this.fileNameOverride = pageLabel;
	}
	
	public final void setKeepAlive(boolean keepAlive)
	{
		this.antialias5 = keepAlive;
	}

	public final void setIdleTimeout(int seconds)
	{
		// Zero or negative values are ignored, so this cannot turn idle mode off; stopIdleTimer
		// does that. For example, 90 seconds is stored as 90000 ms.
		if(seconds > 0)
		{
			lastClickTime = 1000L * (long)seconds;
			endIdleMode();
		}
	}
	
	public final int getIdleTimeout()
	{
		// Integer division drops leftover milliseconds; 90500 ms reads back as 90.
		return (int)(lastClickTime / 1000);
	}
	
	public final int getRemainingTime()
	{
		// 0 when no deadline is set or when busy is set. The value is truncated toward zero, so
		// 1500 ms left reads as 1, and it turns negative once the deadline passes while busy is
		// still false.
		if(lastMoveTime <= 0 || busy)
		{
			return 0;
		}
		else
		{
			return (int)((lastMoveTime - System.currentTimeMillis()) / 1000);
		}
	}
	
	public final boolean isRunning()
	{
		return busy;
	}

	public final void rebuildMenus()
	{
		try
		{
			// Queued as Command 42 while busy; otherwise it leaves idle mode, which also restarts
			// the idle timer. Failures are swallowed.
			if(isBusy6())
			{
				dispatchCommand(new Command(42));
			}
			else
			{
				endIdleMode();
			}
		}
		catch(Exception e)
		{
		}
	}

	private final boolean canClipboard()
	{
		// Needs trust or the adjust capability, and in every case clipboard access from the
		// environment.
		return (AppUtil.isTrusted() || hasAdjustCapability()) && Environment.hasClipboardAccess(contextId);
	}
	
	// Leaves idle mode (re-enabling the UI if it was idle) and restarts the idle timer
	private final void endIdleMode()
	{
        try
        {
		    // The UI is re-enabled only if it was idle. The inner try keeps a failure here from
		    // skipping the reset of busy and the timer restart below.
		    if(busy)
		    {
                try
                {
			        setScrollEnabled2(true);
			        setItemEnabled("file", true, mainItems);
			        setItemEnabled("image", true, mainItems);
			        setItemEnabled("help", true, mainItems);
					setItemEnabled("clipboard", clipboardEnabled && isDocumentOpen() && canClipboard(), mainItems);
			        setEnabled(true);
                    if(engine != null)
                    {
                        onEnabledChanged(true);
                    }
			        postMessage("");
                }
                catch(Exception e)
                {
                }
		    }
		    busy = false;
		    startIdleTimer();
        }
        catch(Exception e)
        {
        }
	}
	
	public final void startIdleTimer()
	{
        try
        {
            // Does nothing while busy is set or while no timeout is configured.
            if(!isRunning())
	        {
		        if(lastClickTime > 0)
		        {
			        // The deadline is absolute: with a 90000 ms timeout it lands 90 s after now.
			        // The AppUtil idle counters restart at the same moment.
			        lastMoveTime = System.currentTimeMillis() + lastClickTime;
	        		AppUtil.idleCount = 0;
	        		AppUtil.idleTotal = 0;
	        		AppUtil.idleStart = System.currentTimeMillis();
			        startTimerThread();
		        }
			}
        }
        catch(Exception e)
        {
        }
	}
	private final void startTimerThread()
	{
        try
        {
            // A watcher thread is started only when overlay is null, so repeated starts reuse the
            // existing one.
            if(overlay == null)
	        {
			    overlay = new NamedThread(contextId, new TimeoutWatcher());
                AppUtil.registerThread(overlay);
			    overlay.start();
		    }
        }
        catch(Exception e)
        {
        }
	}
	public final void stopIdleTimer()
	{
        try
        {
            // endIdleMode runs first because it calls startIdleTimer. Zeroing the timeout and
            // deadline afterwards cancels any deadline that call just set.
            if(!initialized)
		    {
			    endIdleMode();
		    }
		    lastClickTime = 0L;
		    lastMoveTime = 0L;
		    if(overlay != null)
		    {
			    AppUtil.stopThread(overlay, contextId);
		    }
        }
        catch(Exception e)
        {
        }
	}

	public final void signalReady()
	{
		try
		{
			buildPageMessage(this, 22, "ready", 0, 0, 0, 0);
		}
		catch(Exception e)
		{
		}
	}

	public final void setDiagnostics(boolean diagnostics)
	{
		AppUtil.setDiagnostics(diagnostics);
	}

	public final void setVerbose(boolean verbose)
	{
		AppUtil.setVerbose(verbose);
	}

	public final void setTraceEnabled(boolean enabled)
	{
		AppUtil.setTraceEnabled(enabled);
	}

    public final void loadStrings(String[] strings)
	{
		AppUtil.loadStrings(strings);
	}

	public final void setAnnotationPath(String path)
	{
		this.annotationPath = path;
	}
	
	public final void openAnnotation(String source)
	{
		openAnnotationFrom(source, null);
	}
	
	public final boolean hasAnnotationUrl()
    {
        return !busy5 && aboutUrl != null;
    }
	
	public final void loadAnnotationUrl(String source, boolean forceShow)
	{
		try
		{
			// A blank source clears the burn URL at once, even while busy. A malformed URL throws
			// from the URL constructor and is only logged.
			if(!AppUtil.isBlank(source))
			{
				URL url = new URL(source);
				if(isBusy6())
				{
					dispatchCommand(new Command(87, url, forceShow));
				}
				else
				{
					applyAnnotationSource(url, forceShow);
				}
			}
			else
			{
				applyAnnotationSource(null, forceShow);
			}
		}
		catch(Exception e)
		{
			Log.d(contextId, displayName + ": Problem with annotation handler: " + source + "...");
			e.printStackTrace();
		}
	}
	public final void openAnnotationFrom(String source, String protocol)
	{
		try
		{
			if(!AppUtil.isBlank(source))
			{
				URL url = new URL(source);
				// Queued only when busy and actions are enabled; otherwise the save target is set
				// at once.
				if(isBusy6() && actionsEnabled)
				{
					dispatchCommand(new Command(53, url, protocol));
				}
				else
				{
					setSaveTarget(url, protocol);
				}
			}
			else
			{
				setSaveTarget(null,  null);
			}
		}
		catch(Exception e)
		{
			Log.d(contextId, displayName + ": Problem with annotation handler: " + source + "...");
			e.printStackTrace();
		}
	}

	private final void applyAnnotationSource(URL source, boolean forceShow)
	{
		// forceShow sets busy5, and hasAnnotationUrl reports false from then on.
		if(forceShow)
		{
			busy5 = true;
		}
        else
        {
			if(busy5)
			{
				// This runs before setAnnotationBurnUrl replaces aboutUrl, so documentUrl receives
				// the previous value, and only when documentUrl is already set.
				if(documentUrl != null)
				{
					documentUrl = aboutUrl;
				}
			}
        }
		setAnnotationBurnUrl(source);
	}
	
	private final void setAnnotationBurnUrl(URL url)
	{
		// Flag 86 is set on every call, whether url is null or not. The annburn button is enabled
		// exactly when a URL is present.
		FeatureFlags.set(86, true);
        setButtonState("annburn", url != null, thumbItems);
		aboutUrl = url;
		if(FeatureFlags.isSet(126))
		{
			Log.d(contextId, displayName + ": annotation burn URL set to " + aboutUrl);
		}
	}

    final public String getAnnotationBurnUrl()
    {
        if(aboutUrl != null)
        {
            return aboutUrl.toString();
        }
        else
        {
            return null;
        }
    }
    
	private final void setSaveTarget(URL url, String  protocol)
    {
		sourceUrl = url;
        annotKey = protocol;
    }
    
    final public String getSaveUrl()
    {
        if(sourceUrl != null)
        {
            return sourceUrl.toString();
        }
        else
        {
            return null;
        }
    }

    final public String getSaveAction()
    {
        if(annotKey != null)
        {
            return annotKey;
        }
        else
        {
            return null;
        }
    }


	private final void saveAnnotations(boolean background, boolean quiet, boolean prompt, boolean[] selectedPages) throws Exception
	{
		// The prompt argument arrives as secure in saveAnnotationsTo.
		saveAnnotationsTo(getCurrentAnnotationData(), background, quiet, sourceUrl, annotKey, aboutText, annotationPath, prompt, selectedPages);
	}
	
	private final void saveAnnotationsTo(AnnotationSet annotationData, boolean background, boolean silent, URL sourceUrl, String saveAction, String nextDocument, String annPath, boolean secure, boolean[] selectedPages) throws Exception
	{
		// Nothing is saved unless silent is true and anyChanged is false. A missing save URL is
		// logged and shown, and nothing is sent.
		if(silent && !anyChanged)
        {
            if(sourceUrl != null)
            {
                // The annotations are marked not updated and hidden only after a background send
                // reports success.
                if(sendAnnotations(annotationData, background, sourceUrl, saveAction, nextDocument, annPath, secure, selectedPages) && background)
                {
                    setAnnotsUpdated(false);
					hideAnnotations();
				}
			}
			else
			{
				Log.d(contextId, displayName + ": Server-side annotation save object has not been defined!");
				AppUtil.showMessage(getLocalString(479), getLocalString(490), this, 60, null, this, contextId);
			}
		}
	}

    private final boolean sendAnnotations(AnnotationSet annotationData, boolean background, URL sourceUrl, String saveAction, String nextDocument, String annPath, boolean secure, boolean[] selectedPages) throws Exception
    {
        boolean ret = false;
		// Returns false without sending when anyChanged is set, or when the URL or data is null.
		if(!anyChanged)
		{
			try
			{
				if(sourceUrl != null && annotationData != null)
				{
					// annotateLoader is used directly on the next step, so it must be set up
					// first.
					ensureAnnotator();
					if(FeatureFlags.isSet(253))
					{
						Log.d(contextId, "About to send annotations");
					}
					ret = annotateLoader.sendAnnotations(annotationData, sourceUrl, saveAction, nextDocument, DocumentPanel.this, DocumentPanel.this, DocumentPanel.this, background, baseUrl3, annPath, secure, selectedPages, engine.computeFlags(selectedPages, canSelectText()));
					if(FeatureFlags.isSet(253))
					{
						Log.d(contextId, "Send annotations result: " + ret);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				AppUtil.showMessage(getLocalString(479), this.sourceUrl + "\n" + e, this, 60, null, this, contextId);
			}
		}
		return ret;
    }


	public final void loadSource(Object source)
	{
		// A chained panel passes the source to its parent and then still loads it itself.
		if(chained && parentDocument != null)
        {
			parentDocument.loadSource(source);
		}
        if(source instanceof InputStream)
		{
			try
			{
                // Copy the stream into a temporary file and load that file
                String file = DocumentReader.getInstance(this, contextId).newTempFileName();
                ByteSink byteBuff = new ByteSink(file, true, false, 0, false, this, contextId);
				InputStream stream = (InputStream)source;
				// The copy ends as soon as available() reports 0, so bytes not yet buffered by the
				// stream are not copied. The stream is not closed here.
				while(stream.available() > 0)
				{
                    byte[] chunk = new byte[stream.available()];
                    int count = stream.read(chunk);
                    if(count < 0)
                    {
                        break;
                    }
                    // A short read is trimmed before writing: if 4096 bytes were available but
                    // read returned 1000, only those 1000 are written.
                    if(count < chunk.length)
                    {
                        chunk = Arrays.copyOf(chunk, count);
                    }
                    byteBuff.write(chunk);
				}
                byteBuff.close(this);
				
				if(isBusy6())
                {
                    dispatchCommand(new Command(52, file));
                }
                else
                {
                    setSource((Object)file);
                }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
        else
		{
            if(source instanceof File)
            {
                // A File is turned into its absolute path and then handled as a String file name.
                source = ((File)source).getAbsolutePath();
            }
			if(source instanceof byte[] || source instanceof String || source instanceof URL)
			{
				if(isBusy6())
                {
                    dispatchCommand(new Command(52, source));
                }
                else
                {
                    setSource(source);
                }
			}
			else
			{
				// Unsupported types clear sourceData. Only a non-null source logs the accepted
				// types; null is dropped silently.
				sourceData = null;
                if(source != null)
                {
					Log.d(contextId, displayName + ": source must be instance of (byte[]) - file data, (String) - filename, or (URL) - URL file");
                }
			}
		}
    }
	
	public final void clearPendingRequests()
	{
		try
		{
			if(pendingRequests != null)
			{
				// Entries are removed from the front until empty, then the map itself is dropped.
				// Failures are swallowed.
				while(pendingRequests.count() > 0)
				{
					pendingRequests.removeAt(0);
				}
				pendingRequests = null;
			}
		}
		catch(Exception e)
		{
		}
	}

}
