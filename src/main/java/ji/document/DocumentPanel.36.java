package ji.document;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Vector;

import ji.adjustment.Adjustable;
import app.applet.jiApplet;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.image.ImageOptions;
import app.image.IntHolder;
import ji.io.PrefReader;
import ji.res.Resources;
import ji.util.AppUtil;
import ji.util.ResultEntry;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.BorderListener;
import ji.v1event.EventFilter;
import ji.v1event.EventFlag;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener,
        BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener,
        PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions,
        ModeListener
{

    public static boolean verbose = false;

    private boolean ready = true;

    private DocumentModel host = null;
    /**
     * This is static, so it is shared by every panel. setPageCountQuery changes it for all
     * instances.
     */
    public static String pageCountQuery
            = "&transient=getpagecount::true";

    protected DocumentPanel2 engine = null;
    private String fileName = null;

    private boolean fd = true;
    private boolean showToolbar = true;
    private boolean flagAg = true;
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
    private boolean closing2 = false;
    private boolean flagAs = false;
    private boolean closing3 = false;
    private boolean allowPrint = true;
    private boolean allowSave = true;
    private boolean allowSelect = true;
    private boolean showToolbar2 = true;
    private boolean flagBw = false;

    private Thread workerThread = null;

    private boolean busy2 = false;
    private PrefReader prefs = null;
    private boolean flagCl = true;
    private boolean wholeWord = false;
    private DocumentPanel parentDocument = null;
    private boolean active = true;
    private boolean childMode = false;
    private boolean antialias5 = false;
    private boolean compact = false;
    private boolean displayMode2 = true;
    private boolean autoLoad = true;
    private boolean autoSave2 = true;
    private boolean rotated = false;
    private Frame ownerFrame = null;
    private AppletContext appletContext = null;
    private Applet applet = null;
    private jiApplet applet2 = null;
    private boolean darkTheme = false;
    private URL baseUrl = null;
    private URL[] urlList = null;
    private boolean docOpen = false;
    private boolean busy3 = false;
    private boolean flagEz = false;
    private int selectedIndex = -1;
    private boolean filterPreview = false;
    private boolean pageFit = true;
    private int zoomStep = 1;
    private boolean monoGuard = false;
    private boolean exporting2 = false;
    private int offsetY = 0;
    private int historyIndex = 0;
    private int scrollDelta = 0;
    private boolean dragging2 = false;
    private boolean clipboardEnabled = true;
    private Thread backgroundThread = null;
    private String statusText = null;
    private boolean linkFollowed = false;
    private ItemMap hiddenItemNames = new ItemMap("jiDocument1");
    protected ItemMap adCanvas1 = new ItemMap("jiDocumentAD1");
    protected ItemMap adCanvas2 = new ItemMap("jiDocumentAD2");
    private AppUtil pageSettings = null;
    private int hitCount = 0;
    private IntHolder[] frameList = null;
    private boolean chained = false;
    private boolean flipped = false;
    private boolean autoMagnify = true;
    private boolean clipped = false;
    private boolean closeRequested = false;
    private boolean multiPage = false;
    private boolean adjustEnabled = true;
    private boolean magnifyEnabled = true;
    private ImageOptions layoutSettings = null;
    private int adjustCount = 0;
    private AdjustSettings[] depthOptions = null;
    private boolean annotationsHidden2 = false;
    private boolean annotEditable = true;
    private boolean annotLocked = false;
    private boolean annotSelected = true;
    /**
     * Taken from AppUtil's default once, when the panel is created.
     */
    private boolean annotShowAll = AppUtil.defaultPrintQuality;
    private String extraText = null;
    private boolean gridLocked = true;
    private boolean clipEnabled2 = true;
    private boolean clipVisible = true;
    private boolean fitToPage = false;
    private boolean firstLoad = false;
    private boolean gridFilled = true;
    private String instanceName = null;
    private int currentPage5 = -1;
    EventHandler eventHandler = null;

    final Object lock = new Object();

    private boolean highlight = false;
    private boolean disposed = false;
    private boolean paused = false;
    private int pageSpacing = 50;
    private int accumX = 0;
    private int selectionCount = 0;
    private int accumZ = 0;

    private String[][] annotationEntries = null;
    private String[][] alternateTable = null;
    private String[][] depthFormats =
    {
        {"depth1",             "0, -, 1, 1, 1, 0, 787, 787, 1, 0",
         "0, 1"},
        {"depth8",             "0, -, 1, 1, 1, 0, 788, 788, 1, 0",
         "0, 0"},
        {"depth24",            "0, -, 1, 1, 1, 0, 789, 789, 1, 0",
         "0, 0"}
    };
    private String[][] annotationOptions = {
        {"casesensitive",      "0, -, 1, 1, 1, 0, 1341, 1341, 1, 0",
         "0, 0"},
        {"wholeword",          "0, -, 1, 1, 1, 0, 1342, 1342, 1, 0",
         "0, 0"},
    };

    private ButtonConfig[] buttonsGroupD = null;
    private boolean layoutDirty = false;
    private boolean closing10 = false;
    private DocumentPanel parentView = null;

    /**
     * The color chooser runs on its own thread so the caller is not blocked while it is open.
     */
    class ForegroundColorTask implements Runnable
    {
        DocumentPanel colorSource = null;

        public ForegroundColorTask(DocumentPanel document2)
        {
            this.colorSource = document2;
        }

        public void run()
        {
            try
            {
                Color color = AppUtil.chooseColor( Resources.getString(168, instanceName) + "...",
                        colorSource, colorSource, getForegroundColor(),
                        false, false, false, false, instanceName);
                if (color != null)
                {
                    setForegroundColor(color);
                    // Listeners hear of the change only while the panel is not closed. The color
                    // itself is still applied.
                    if (colorListener != null && !closed)
                    {
                        colorListener.foregroundColorChanged(color, this);
                    }
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                // The reference to the panel is dropped once the chooser is done, whether or not
                // it succeeded.
                colorSource = null;
            }
        }
    }

    class BackgroundColorTask implements Runnable
    {
        DocumentPanel colorSource = null;

        public BackgroundColorTask(DocumentPanel document2)
        {
            this.colorSource = document2;
        }

        public void run()
        {
            try
            {
                Color color = AppUtil.chooseColor( Resources.getString(167, instanceName) + "...",
                        colorSource, colorSource, getBackgroundColor(),
                        false, false, false, false, instanceName);
                if (color != null)
                {
                    setBackgroundColor2(color);
                    if (colorListener != null && !closed)
                    {
                        colorListener.backgroundColorChanged(color, this);
                    }
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                colorSource = null;
            }
        }
    }

    /**
     * The value is stored and passed on for every n. Only n == 1 rebuilds state.
     */
    final public void setViewMode(int n)
    {
        hitCount = n;
        AppUtil.setViewMode(n);
        if (n == 1)
        {
            // depthOptions is cleared before initDepthOptions so the options are built again
            // rather than kept.
            depthOptions = null;
            adjustEnabled = false;
            markDirty();
            initDepthOptions();

            buildMenuBar();
            refreshToolbar();
            setNewWindowEnabled(false);
        }
    }

    /**
     * While busy, the change is queued as a Command instead of being applied to the engine
     * directly. The other setters below that call isBusy6 follow the same rule.
     */
    final public void setRotation2(int n)
    {
        if (isBusy6())
        {
            dispatchCommand(new Command(12, n));
        }
        else
        {
            applyRotation(n);
        }
    }

    /**
     * closing10 picks between setTextLevel and rotateTo.
     */
    final private void applyRotation(int n)
    {
        if (!closing10)
        {
            setTextLevel(n);
        }
        else
        {
            rotateTo(n);
        }
    }

    final public void toggleFlipH()
    {
        try
        {
            int n = engine.getVisibleCount();
            // Bit 1 of the value is the horizontal flip and bit 2 the vertical one. Clearing bit 1
            // keeps only bit 2: 3 becomes 2, and 2 becomes 3.
            if ((n & 1) > 0)
            {
                setRotation2(n & 2);
            }
            else
            {
                setRotation2(n | 1);
            }
        }
        catch (Exception e)
        {
        }
    }

    final public void toggleFlipV()
    {
        try
        {
            int n = engine.getVisibleCount();
            // This mirrors toggleFlipH for bit 2: 3 becomes 1, and 1 becomes 3.
            if ((n & 2) > 0)
            {
                setRotation2(n & 1);
            }
            else
            {
                setRotation2(n | 2);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Enabling needs an open document as well as the flag. Disabling happens regardless of
     * document state.
     */
    private void updateFlipButtons()
    {
        try
        {
            if (flipped)
            {
                if (isDocumentOpen())
                {
                    setButtonFlag("fliph", true);
                    setButtonFlag("flipv", true);
                }
            }
            else
            {
                setButtonFlag("fliph", false);
                setButtonFlag("flipv", false);
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void updateMagnifyButton()
    {
        try
        {
            if (magnifyEnabled)
            {
                if (isDocumentOpen())
                {
                    setButtonFlag("magnify", true);
                }
            }
            else
            {
                setButtonFlag("magnify", false);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * This only ever enables the button. It never disables it.
     */
    private void updateZoom100Button()
    {
        try
        {
            if (isDocumentOpen())
            {
                setButtonFlag("zoom100", true);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Brings the fliph/flipv command state and the flipH/flipV menu checks in line with the flip
     * bits after a rotation. Each axis is in its own try, so a failure on one does not skip the
     * other.
     */
    private void refreshPage3()
    {
        try
        {
            if ((engine.getVisibleCount() & 1) > 0)
            {
                handlePageCommand("fliph", 1);
                setItemChecked("flipH", true, buttonsGroupD);
            }
            else
            {
                handlePageCommand("fliph", 2);
                setItemChecked("flipH", false, buttonsGroupD);
            }
        }
        catch (Exception ex)
        {
        }

        try
        {
            if ((engine.getVisibleCount() & 2) > 0)
            {
                handlePageCommand("flipv", 1);
                setItemChecked("flipV", true, buttonsGroupD);
            }
            else
            {
                handlePageCommand("flipv", 2);
                setItemChecked("flipV", false, buttonsGroupD);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * After rotating, pending state is cleared before the flip controls are re-synced from the new
     * value.
     */
    final private void rotateTo(int n)
    {
        engine.rotatePage(n, true);
        clearPending();
        refreshPage3();
    }

    /**
     * Layout modes 5 and 6 report the engine value. Other layout modes report the stored
     * orientation. Without layout settings the engine value is used.
     */
    final public int getViewState()
    {
        if (layoutSettings != null)
        {
            if (layoutSettings.mode == 5
                    || layoutSettings.mode == 6)
            {
                return engine.getVisibleCount();
            }
            else
            {
                return layoutSettings.orientation;
            }
        }
        else
        {
            return engine.getVisibleCount();
        }
    }

    /**
     * The message is kept in a static AppUtil field, so every panel sees the same text.
     */
    public void setStatusMessage(String statusText)
    {
        AppUtil.statusMessage = statusText;
    }

    public String getStatusMessage()
    {
        return AppUtil.statusMessage;
    }

    final public void setFullscreen(boolean b)
    {
        AppUtil.setFullscreen(b);
    }

    /**
     * A failure to start the thread is swallowed, so no chooser appears.
     */
    final public void startBackgroundColorJob()
    {
        try
        {
            new NamedThread(instanceName,
                    new BackgroundColorTask(this)).start();
        }
        catch (Exception e)
        {
        }
    }

    final public void startForegroundColorJob()
    {
        try
        {
            new NamedThread(instanceName,
                    new ForegroundColorTask(this)).start();
        }
        catch (Exception e)
        {
        }
    }

    final public Color getBackgroundColor()
    {
        return engine.getBackgroundColor();
    }

    final public Color getForegroundColor()
    {
        return engine.getHighlightColor();
    }

    /**
     * Null is ignored. The engine is called only when the color differs from the current one.
     */
    final public void setBackgroundColor2(Color color)
    {
        if (color != null)
        {
            try
            {
                Color color1 = engine.getBackgroundColor();
                if (color1 == null)
                {
                    engine.setBackgroundColor(color);
                }
                else if (!color1.equals(color))
                {
                    engine.setBackgroundColor(color);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * With no engine, or on any failure, the panel reports true.
     */
    final public boolean isReadOnly()
    {
        try
        {
            if (engine != null)
            {
                return engine.isShowingPage();
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            return true;
        }
    }

    final public void setDirtyFlag(boolean b)
    {
        if (isBusy6())
        {
            dispatchCommand(new Command(82, b));
        }
        else
        {
            applyDirtyFlag(b);
        }
    }

    /**
     * The engine is touched only when the value actually changes. Double buffering is set first,
     * then the view state is updated, then generation starts.
     */
    final public void applyDirtyFlag(boolean b)
    {
        try
        {
            if (engine != null)
            {
                if (engine.isShowingPage() != b)
                {
                    engine.setDoubleBuffer(b);
                    engine.updateViewState();
                    engine.startGeneration();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The engine setter is called only when the color differs from the current one.
     */
    final public void setForegroundColor(Color color)
    {
        try
        {
            Color color1 = engine.getHighlightColor();
            if (color1 == null)
            {
                engine.setHighlightColor(color);
            }
            else if (!color1.equals(color))
            {
                engine.setHighlightColor(color);
            }
        }
        catch (Exception e)
        {
        }
    }

    final public void setLocked3(boolean b)
    {
        try
        {
            engine.setDisplayMode(b);
            updateGrayscaleTool();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Any failure, including a missing engine, reports false.
     */
    final public boolean canPrint2()
    {
        try
        {
            return engine.hasSignature();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Requires both an engine and gridLocked. Otherwise this is false without asking the engine.
     */
    final public boolean hasColorSupport()
    {
        if (engine != null && gridLocked == true)
        {
            return engine.canUndo();
        }
        else
        {
            return false;
        }
    }

    /**
     * The change is applied first, then the preferences are saved.
     */
    final public void setColorEnabled(boolean b)
    {
        applyColorEnabled(b);
        prefs.save(true, this);
    }

    /**
     * Snap can only be on while gridLocked is true. Otherwise it is forced off whatever b is. The
     * preference is written only when flagBw is false.
     */
    public final void applyColorEnabled(boolean b)
    {
        if (engine != null)
        {
            if (gridLocked == true)
            {
                engine.setSnap(b);
                if (!this.flagBw)
                {
                    prefs.setColorPrint(b, this);
                }
            }
            else
            {
                engine.setSnap(false);
                if (!this.flagBw)
                {
                    prefs.setColorPrint(false, this);
                }
            }
        }
        updatePrintMenus();
    }

    final public boolean isGrayscaleOnly()
    {
        if (hasColorSupport())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Only true has an effect. false leaves the engine and preferences as they are, but the print
     * menus are still refreshed.
     */
    final public void disableColor(boolean b)
    {
        if (engine != null)
        {
            if (b == true)
            {
                engine.setSnap(false);
                if (!this.flagBw)
                {
                    prefs.setColorPrint(false, this);
                }
            }
        }
        updatePrintMenus();
    }

    /**
     * The engine, the stored preference (unless flagBw) and the menu check are updated together.
     */
    final public void setPrintOriginalSize(boolean b)
    {
        if (engine != null)
        {
            engine.setAutoFit(b);
            if (!this.flagBw)
            {
                prefs.setPrintOriginalSize(b, this);
            }
            setItemChecked("printoriginalsize", b, buttonsGroupD);
        }
    }

    final public void setPrintOriginalState(boolean b)
    {
        annotLocked = b;
    }

    final public void setPrintOriginalEnabled(boolean b)
    {
        annotSelected = b;
    }

    final public void applyPrintOriginalSize(boolean b)
    {
        setButtonState("printoriginalsize", b, buttonsGroupD);
    }

    /**
     * Once setPrintOriginalState(true) is called, annotSelected overrides the stored preference.
     * Otherwise the preference is read with a default of false.
     */
    final public boolean isPrintOriginal()
    {
        if (annotLocked)
        {
            return annotSelected;
        }
        else
        {
            return prefs.getPrintOriginalSize(false, this);
        }
    }

    final public boolean isMonochrome()
    {
        return gridLocked;
    }

    /**
     * monoGuard makes a call that arrives while one is already in progress do nothing. The finally
     * clears it even when the engine throws.
     */
    final public void setMonochrome(boolean b)
    {
        if (!monoGuard)
        {
            try
            {
                monoGuard = true;
                if (gridLocked != b)
                {
                    // The engine is told before gridLocked changes. If the call throws, gridLocked
                    // keeps its old value.
                    engine.setFitToPage(b);
                    markDirty();
                    gridLocked = b;
                    // Turning the mode off also turns off snap. This matches hasColorSupport,
                    // which is false whenever gridLocked is false.
                    if (!b)
                    {
                        if (engine != null)
                        {
                            engine.setSnap(false);
                        }
                    }
                    setButtonState("printMono", false, buttonsGroupD);
                    setButtonState("printColor", false, buttonsGroupD);
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                monoGuard = false;
            }
        }
    }

    final public boolean isSmoothed()
    {
        try
        {
            return engine.isAnimating();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    final public void setLinkEnabled(boolean b)
    {
        try
        {
            if (engine != null)
            {
                engine.setShowRulers(b);
            }
        }
        catch (Exception e)
        {
        }
    }

    final private String getSourceUrl()
    {
        if (engine != null)
        {
            return engine.getPathName();
        }
        else
        {
            return null;
        }
    }

    final private boolean isSourceLoaded()
    {
        if (engine != null)
        {
            return engine.isModified();
        }
        return false;
    }

    /**
     * The item is checked only when clipping is both enabled and visible.
     */
    final private void updateClipState()
    {
        setItemChecked("clipEmpty", (clipEnabled2 && clipVisible),
                buttonsGroupD);
    }

    final public void setFitToPage(boolean b)
    {
        fitToPage = b;
    }

    final public void setClipEnabled(boolean clipEnabled)
    {
        try
        {
            clipEnabled2 = clipEnabled;
            updateClipState();
            if (engine != null)
            {
                engine.setShowHeader(clipEnabled);
            }
        }
        catch (Exception e)
        {
        }
    }

    final public boolean isClipEnabled()
    {
        return clipEnabled2;
    }

    /**
     * In child mode the change is passed up to the parent document. It keeps going up while each
     * parent is itself in child mode.
     */
    final private void setClipVisible(boolean b)
    {
        try
        {
            clipVisible = b;
            if (prefs != null)
            {
                prefs.setClipVisible(clipVisible, this);
            }
            if (engine != null)
            {
                engine.setShowProgress(clipVisible);
            }

            if (childMode)
            {
                if (parentDocument != null)
                {
                    parentDocument.setClipVisible(b);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    final private boolean isClipVisible()
    {
        return clipVisible;
    }

    final public void setAnnotationsHidden2(boolean b)
    {
        annotationsHidden2 = b;
    }

    final public boolean isAnnotationsHidden2()
    {
        return annotationsHidden2;
    }

    final public void setModified(boolean b)
    {
        filterPreview = b;
    }

    final public boolean isModified2()
    {
        return filterPreview;
    }

    public void setPrintQuality(boolean b)
    {
        try
        {
            annotShowAll = b;
        }
        catch (Exception ex)
        {
        }
    }

    public boolean getPrintQuality()
    {
        return annotShowAll;
    }

    /**
     * A locked engine is always printable. An unlocked one depends on hasEventLog. With no engine
     * this is false.
     */
    final private boolean isPrintable()
    {
        if (engine != null)
        {
            if (!engine.isLocked())
            {
                return hasEventLog();
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    private boolean isBusy7()
    {
        if (engine != null)
        {
            return engine.isOverlayShown();
        }
        else
        {
            return false;
        }
    }

    final public void setScrollLocked(boolean b)
    {
        if (isBusy6())
        {
            dispatchCommand(new Command(94, b));
        }
        else
        {
            applyScrollLock(b);
        }
    }

    /**
     * Any failure, including a missing engine, reports true.
     */
    final public boolean isRenderReady()
    {
        try
        {
            return engine.isChanged();
        }
        catch (Exception e)
        {
            return true;
        }
    }

    final private void applyScrollLock(boolean b)
    {
        try
        {
            engine.setFlipped(b);
        }
        catch (Exception e)
        {
        }
    }

    final public boolean hasOption(String key)
    {
        if (engine != null)
        {
            return engine.hasBookmark(key);
        }
        else
        {
            return false;
        }
    }

    final public void setPageIndex2(int pageIndex2)
    {
        adjustCount = pageIndex2;
    }

    public final void setPageCountQuery(String pageCountQuery)
    {
        DocumentPanel.pageCountQuery = pageCountQuery;
    }

    /**
     * The values are only stored here. Nothing is recomputed.
     */
    final public void setGridOptions(boolean highlight, int pageSpacing,
            boolean disposed)
    {
        this.highlight = highlight;
        this.pageSpacing = pageSpacing;
        this.disposed = disposed;
    }

    final public void setShowLabels(boolean paused)
    {
        this.paused = paused;
    }

    /**
     * Values add to the running totals and are never reset here. The second total is the one
     * getAccumY returns.
     */
    final public void addAccum(int x, int y, int z)
    {
        accumX += x;
        selectionCount += y;
        accumZ += z;
    }

    final public int getAccumX()
    {
        return accumX;
    }

    final public int getAccumY()
    {
        return selectionCount;
    }

    final public void setAllowRotation(boolean allowRotation)
    {
        this.busy4 = allowRotation;
    }

    /**
     * Ignored while scrolling is disabled and in display states 5 and 6.
     */
    final public void zoomAt(int pageIndex, int x)
    {
        if (ensureSelectionSize.scrollEnabled)
        {
            if (getDisplayState() != 5 && getDisplayState() != 6)
            {
                if (this.isBusy6())
                {
                    runCommand(new Command(99, pageIndex, x));
                }
                else
                {
                    applyZoomAt(pageIndex, x);
                }
            }
        }
    }

    final private void applyZoomAt(int pageIndex, int x)
    {
        try
        {
            engine.scrollBy(pageIndex, x);
        }
        catch (Exception ex)
        {
        }
    }

    final public void setScale(double scale)
    {
        if (ensureSelectionSize.zoomEnabled)
        {
            if (this.isBusy6())
            {
                runCommand(new Command(100, scale));
            }
            else
            {
                applyScale(scale);
            }
        }
    }

    /**
     * After zooming, the fit mode is applied again for the current page.
     */
    final private void applyScale(double scale)
    {
        try
        {
            engine.zoomTo(scale);
            applyFitMode(getCurrentPage2());
        }
        catch (Exception ex)
        {
        }
    }

    final public void setPageOrientation(int pageIndex, boolean b)
    {
        if (ensureSelectionSize.rotateEnabled)
        {
            if (this.isBusy6())
            {
                runCommand(new Command(101, pageIndex, b));
            }
            else
            {
                applyPageOrientation(pageIndex, b);
            }
        }
    }

    /**
     * Menu states are refreshed only after the engine call returns without throwing.
     */
    private final void applyPageOrientation(int pageIndex, boolean b)
    {
        try
        {
            engine.rotatePageAnimated(pageIndex, b, false);
            updateMenuStates();
        }
        catch (Exception ex)
        {
        }
    }

    final public void setCropOffset(int busy)
    {
        if (ensureSelectionSize.pageEditEnabled)
        {
            if (this.isBusy6())
            {
                runCommand(new Command(106, busy));
            }
            else
            {
                applyCropOffset(busy);
            }
        }
    }

    final public void setAutoFit(boolean b)
    {
        autoSaveEnabled = b;
        try
        {
            engine.setEditable(b);
        }
        catch (Exception ex)
        {
        }
    }

    final public boolean hasSelectionRange()
    {
        return engine.isWorking();
    }

    public void onItemSelected(IndexedItem slot)
    {
    }

    final public void addUndoEntry(int type, Vector imageItem, String saveStatus, IndexedItem slot, int pageIndex, double scale)
    {
        try
        {
            if (isTracking())
            {
                // Entries from a slot that is not the current clipboard item are dropped.
                if (!isUntracked(slot))
                {
                    pendingActions.addElement(
                            new ResultEntry(type,
                            imageItem, saveStatus, pageIndex, scale));
                }
            }
        }
        catch (Exception e2)
        {
        }
    }

    /**
     * The update is made only when slot is the current clipboard item, and the check holds the
     * clipboard lock.
     */
    final public void updateSelection(int offsetY, IndexedItem slot)
    {
        synchronized (clipboard)
        {
            if (clipboard.isCurrent(slot))
            {
                refreshForItem(offsetY, slot);
                sendStringsWith(null, slot);
            }
        }
    }

    /**
     * The order is: clear the strings, reset the offset with -1, send the new entries, then apply
     * the palette.
     */
    public final void commitItem(IndexedItem slot, int pos)
    {
        sendStringsWith(null, slot);
        refreshForItem(-1, slot);
        recordItem(slot);
        setColorPalette(pos);
    }

    /**
     * Any slot that is not the current clipboard item counts as untracked.
     */
    final public boolean isUntracked(IndexedItem slot)
    {
        synchronized (clipboard)
        {
            if (!clipboard.isCurrent(slot))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public void replaceCurrent(boolean flag, int pos, IndexedItem slot)
    {
        synchronized (clipboard)
        {
            // current is read before release so it can still be sent and committed afterwards.
            IndexedItem current = clipboard.getCurrent();

            if (slot != null)
            {
                if (clipboard.isCurrent(slot))
                {
                    clipboard.release();
                }
            }

            // A request thread starts only when flag is set and the released item has a slot. It
            // runs apart from the clipboard lock.
            if (flag)
            {
                if (current != null)
                {
                    if (current.hasSlot())
                    {
                        Thread t = new NamedThread(instanceName, new
                                RequestSender(this, current));
                        t.start();
                    }
                }
            }

            // The -1 is sent before commitItem. refreshForItem passes -1 through even for a slot
            // that is not current.
            sendNumber(-1);
            commitItem(current, pos);
            syncEntryIndex();
        }
    }

    final public void refreshForItem(double offset, IndexedItem slot)
    {
        if (isTracking())
        {
            boolean r = false;

            synchronized (clipboard)
            {
                r = clipboard.isCurrent(slot);
            }

            // An offset of -1 is always passed on. Any other offset is passed on only when slot is
            // the current clipboard item.
            if (r || offset == -1)
            {
                sendNumber(offset);
            }
        }
    }

    final public void recordItem(IndexedItem slot)
    {
        try
        {
            if (isTracking())
            {
                int i = 0, n = 0;

                synchronized (clipboard)
                {
                    if (clipboard.isCurrent(slot))
                    {
                        n = pendingActions.size();
                        if (n > 0)
                        {
                            // Only the entries added since the last call are sent.
                            i = n - pageCaptionIndex;
                            if (i > 0)
                            {
                                ResultEntry entry = null;

                                String[] lines = new String[i];
                                for (int i2 = 0; i2 < i; i2++)
                                {
                                    entry =
                                    (ResultEntry) pendingActions.elementAt(
                                            i2 + pageCaptionIndex);
                                    // Each line is the entry text followed by its page and id,
                                    // joined by the two marker strings.
                                    lines[i2] = (entry.getText(this.instanceName)
                                            +  "<#v1page36#>"
                                            + entry.page + "<#v1id24#>"
                                            + entry.id);
                                }
                                sendStringsWith(lines, slot);
                            }
                            // This is set even when nothing new was sent, so the next call counts
                            // from the current size. Only clearEntries sets it back to 0.
                            pageCaptionIndex = n;
                        }
                        else
                        {
                            // With an empty list the slot still gets a call with null lines.
                            sendStringsWith(null, slot);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppUtil.reportError(e);
        }
    }

    /**
     * There are three texts: not current, current and recording while the clipboard is unlocked,
     * and current otherwise.
     */
    final public String describeItem(IndexedItem slot)
    {
        synchronized (clipboard)
        {
            if (!clipboard.isCurrent(slot))
            {
                return Resources.getString(1297, instanceName);
            }
            else
            {
                if (isRecording() && !clipboard.locked)
                {
                    return Resources.getString(1334, instanceName);
                }
                else
                {
                    return Resources.getString(1333, instanceName);
                }
            }
        }
    }

    final public void invalidateView()
    {
        try
        {
            if (engine != null)
            {
                engine.flushEngine();
            }
        }
        catch (Exception ex)
        {
        }
    }

    final public Vector getEntriesByType(int type)
    {
        Vector vector = new Vector();
        try
        {
            if (isTracking())
            {
                int n = pendingActions.size();

                ResultEntry entry = null;

                for (int i2 = 0; i2 < n; i2++)
                {
                    entry = (ResultEntry)pendingActions.
                            elementAt(i2);
                    // A type of -1 returns every entry not marked hidden. Any other value is
                    // matched against the entry's page field. An exception here returns whatever
                    // was collected so far.
                    if (type == -1)
                    {
                        if (entry.hidden == false)
                        {
                            vector.addElement(entry);
                        }
                    }
                    else
                    {
                        if (entry.page == type)
                        {
                            vector.addElement(entry);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
        return vector;
    }

    /**
     * Clearing the entries also resets the count of sent entries, so the next send starts from the
     * first entry.
     */
    final private void clearEntries()
    {
        try
        {
            pendingActions.removeAllElements();
            pageCaptionIndex = 0;
        }
        catch (Exception ex2)
        {
        }
    }

    final public void runSearch(boolean b, String buf)
    {
        if (AppUtil.isDisabled())
        {
            return;
        }

        try
        {
            // Nothing runs when there are no pending entries. Old results and the annotation layer
            // are cleared before the new text search.
            if (pendingActions.size() > 0)
            {
                clearEntries();
                engine.clearAnnotationLayer();

                Vector vector = engine.findTextMatches(buf, false);
                engine.setRenderEnabled(false);

                // Matches are reported as an event only when flag 35 is set. The match vector is
                // emptied in both branches after use.
                if (hasFlag(35))
                {
                    if (vector != null)
                    {
                        if (vector.size() > 0)
                        {
                            if (eventHandler != null)
                            {
                                EventFlag eventFlag = new EventFlag(this, 72,
                                        -1);
                                eventFlag.setEntries(eventFlag.createEntries(vector, true));
                                eventFlag.setFlag(true);
                                EventFilter eventFilter = new EventFilter(DocumentPanel.this, eventFlag, false);
                                eventHandler.dispatch(eventFilter);
                            }
                        }
                        vector.removeAllElements();
                    }
                }
                else
                {
                    if (vector != null)
                    {
                        vector.removeAllElements();
                    }
                }
                // The reset to -1 happens only after a search has run.
                activeChannel = -1;
            }
        }
        catch (Exception eee)
        {
        }
    }

    final public int getEntryIndex()
    {
        return pendingIndex;
    }


    final public void syncEntryIndex()
    {
        try
        {
            if (isTracking())
            {
                if (!AppUtil.isDisabled())
                {
                    if (pendingActions.size() > 0)
                    {
                        int mode = engine.getEngineMode();
                        if (mode != 5 && mode != 6)
                        {
                            // The engine is prepared only while no entry is selected, and only
                            // outside engine modes 5 and 6.
                            if (pendingIndex < 0)
                            {
                                engine.prepareEngine();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppUtil.reportError(ex);
        }
    }

    final public void moveEntry(boolean reverse, boolean flag)
    {
        try
        {
            if (isTracking())
            {
                int n = pendingActions.size();
                if (n > 0)
                {
                    int mode = engine.getEngineMode();
                    // In engine modes 5 and 6 navigation is skipped entirely, and the index is
                    // left as it was.
                    if (mode != 5 && mode != 6)
                    {
                        // A negative index always lands on 0, whatever the direction. When flag is
                        // false the index does not step; the current entry is only focused again.
                        if (reverse == false)
                        {
                            if (pendingIndex < 0)
                            {
                                pendingIndex = 0;
                            }
                            else
                            {
                                if (flag)
                                {
                                    pendingIndex++;
                                }
                                // Forward steps are clamped to the last entry. With 5 entries,
                                // index 4 plus one is 5, which is clamped back to 4.
                                if (pendingIndex >= n)
                                {
                                    pendingIndex = n-1;
                                }
                            }
                        }
                        else
                        {
                            if (pendingIndex < 0)
                            {
                                pendingIndex = 0;
                            }
                            else
                            {
                                if (flag)
                                {
                                    pendingIndex--;
                                }
                                // Backward steps stop at 0 and never wrap to the end.
                                if (pendingIndex < 0)
                                {
                                    pendingIndex = 0;
                                }
                            }
                        }
                        if (pendingIndex >= 0)
                        {
                            ResultEntry entry = (ResultEntry)pendingActions.
                                    elementAt(pendingIndex);
                            engine.focusAnnotation(entry.page, pendingIndex,
                                    entry.id, flag);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppUtil.reportError(ex);
        }
    }

    final public void selectEntryById(long id)
    {
        try
        {
            if (isTracking())
            {
                int n = pendingActions.size(), i;
                if (n > 0)
                {
                    // Negative ids are ignored. The first entry with a matching id wins. If none
                    // matches, pendingIndex stays unchanged.
                    if (id >= 0)
                    {
                        for (i = 0; i < n; i++)
                        {
                            ResultEntry entry = (ResultEntry)pendingActions.
                                    elementAt(i);
                            if (entry.id == id)
                            {
                                pendingIndex = i;
                                engine.focusAnnotation(entry.page,
                                        pendingIndex, entry.id, false);
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    final private void setColorPalette(int colorMode)
    {
        try
        {
            engine.applyPageMode(colorMode);
        }
        catch (Exception ex)
        {
            AppUtil.reportError(ex);
        }
    }

    final public void clearEntryIndex()
    {
        pendingIndex = -1;
    }

    /**
     * Any value is accepted. Negative means no entry is selected, as used by moveEntry and
     * syncEntryIndex.
     */
    final public void setEntryIndex(int pendingIndex)
    {
        this.pendingIndex = pendingIndex;
    }

    final private void applyCropOffset(int busy)
    {
        try
        {
            engine.setRotationDegrees(busy, false);
        }
        catch (Exception ex)
        {
        }
    }

    final public void setPageScale(int busy)
    {
        if (ensureSelectionSize.pageEditEnabled)
        {
            if (this.isBusy6())
            {
                runCommand(new Command(107, busy));
            }
            else
            {
                applyPageScale(busy);
            }
        }
    }

    final private void applyPageScale(int pageScale)
    {
        try
        {
            engine.setPageFlags(pageScale, getSelectedFlags(), false);
        }
        catch (Exception ex)
        {
        }
    }

    final public void setDisplayMode3(int displayMode3)
    {
        if (ensureSelectionSize.displayModeEnabled)
        {
            if (this.isBusy6())
            {
                runCommand(new Command(108, displayMode3));
            }
            else
            {
                applyDisplayModeAlt(displayMode3);
            }
        }
    }
}
