package ji.document;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationException;
import app.annotate.AnnotationSet;
import app.applet.jiApplet;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import app.graphic.AdjustPanel;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import app.graphic.PageDecoder;
import app.graphic.jiImageButton;
import app.image.DecodeParams;
import app.image.PixelDecoder;
import ji.io.Log;
import ji.render.RenderProducer;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.ComponentBase;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;
import ji.v1event.SearchEvent;
import ji.v1event.SearchListener;
import ji.v1event.ThumbnailListener;
import ji.v1event.ViewerListener;

/**
 * Viewer panel that receives toolbar, scroll, search, page and colour events. Option and flag
 * writes go to toolbar2 and are repeated on parentDocument, so a chain of parents all receive the
 * same setting.
 */
public class DocumentPanel extends jiPanel
  implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, ViewerListener, DocumentListener, SearchListener, MenuActions, ThumbnailListener
{
  public static boolean verbose = false;
  private boolean ready = true;
  private DocumentModel host = null;
  private OptionTable toolbar2 = null;
  protected DocumentPanel2 engine = null;
  private String fileName = null;
  private String baseUrl4 = null;
  private String documentName = null;
  private String caption = null;
  private boolean loaded = false;
  private boolean visible = true;
  private boolean showToolbar = true;
  private boolean zoomEnabled = true;
  private boolean zoomEnabled2 = true;
  private boolean flagAh = true;
  private boolean flagAi = true;
  private boolean flagAj = true; private boolean flagAk = true;
  private long lastClickTime = 0L; private long lastMoveTime = 0L;
  private NamedThread overlay = null;
  private boolean busy = false;
  private boolean flagAp = false;
  private boolean closing = false;
  private boolean annotationMode = true;
  private boolean fitPage = false;
  private boolean cacheEnabled = false;
  private boolean autoHide = true;
  private boolean allowEdit = true;
  private boolean saveEnabled = true;
  private boolean flagBi = true; private boolean gridEnabled = true;
  private boolean forcedRedraw = false;
  private boolean[] menuStates = new boolean[11];
  private boolean allowPaste = true; private boolean displayName = false;
  private boolean flagBw = false; private boolean inDrag = false;

  private String pendingTarget = null;

  private boolean flagCl = true;
  private boolean caseSensitive = false; private boolean wholeWord = false;
  private PageDecoder currentMenu = null;
  private int pageIndex = 0;
  private DocumentModel altState = null;
  private int cacheSize = 500;
  private boolean flagC3 = false;
  private DocumentPanel parentDocument = null;
  private CommandProcessor commandProcessor = null;
  private DocPopupMenu searchMenu = null;
  private boolean dirtyFlag2 = false;
  private boolean hasPendingLoad = false;
  private int selectedCount = 0;
  private boolean hasMenuBar = false;
  private boolean hasPermission = true;
  private boolean drawingLine = false;
  private boolean depthPx = false;
  private Applet applet = null;
  private jiApplet applet2 = null;
  private boolean flagE1 = false;
  private ItemMap annotationLayer = null;
  private boolean filterApplied = false; private boolean filterPreview = false;
  private String cachePath;
  private int zoomStep = 1; private boolean closed = false; private boolean destroyed = false;
  private boolean scrolling = false;
  private int offsetY = 0;
  private int historyIndex = 0;
  private boolean adjustEnabled = true;
  private NamedThread dialog = null;
  private static boolean initialized = false;
  private NamedThread workerThread = null; private Thread loaderThread = null;
  private String pageRange = null;
  private NamedThread linkBar = null;
  /**
   * Reads adjustEnabled while fields are still being set, so it gets true only because
   * adjustEnabled is declared above. If this line moves above that declaration, it reads false.
   */
  private boolean adjustFlag = this.adjustEnabled;
  private int adjustCount = 0;
  private ClickHandler mouseHandler2 = null;
  private int viewMode = 2;
  private AdjustSettings[] depthOptions = null;

  private ItemMap bookmarkNames = new ItemMap("jiDocument3");
  private ItemMap annotationNames = new ItemMap("jiDocument4");
  private ItemMap cacheKey5 = new ItemMap("jiDocument5");
  private ItemMap cacheKey6 = new ItemMap("jiDocument6");
  private ItemMap cacheKey7 = new ItemMap("jiDocument7");
  protected AnnotationSet annotationLayer2 = null;
  private AnnotationSet annotDoc = null;
  private AnnotationSet pendingAnnotations = null;
  private ItemMap annotationMap = null;
  private URL sourceUrl = null;
  private URL aboutUrl = null;
  private String annotKey = null;
  private String aboutText = null;
  private String baseUrl3 = null;
  private boolean flagK3 = false;
  private boolean shortcutsEnabled = true;
  private boolean annotationsHidden2 = false;
  private ItemMap annotationsHost = null;
  private ItemMap errorLabel = null;
  private Object sourceData = null;
  private Object lockB = null;
  private Object annotationSource = null;
  private boolean resizing = false;
  private boolean layoutDone = false;
  private String statusText = null;
  private boolean canClose = true;
  private int clickCount2 = 0;
  jiImageButton adjustButton = null;
  jiImageButton nextButton = null;
  private String logTag = null;

  private boolean flaggedFlag = false;
  private int currentPage6 = 0;
  private int forcedWidth = -1; private int forcedHeight = -1; private int forcedDepth = -1;
  EventHandler eventHandler = null;
  AdjustPanel actionPanel = null;
  private boolean closing8 = false;

  /**
   * Shared by every panel in the VM. The two locks below belong to each instance.
   */
  static final Object brightnessLock = new Object();
  final Object contrastLock = new Object();
  final Object lock2 = new Object();
  private boolean loadComplete = false;
  private boolean exitMessage = false;
  private int accumZ = 0;
  private DocumentCommand eventDispatcher = null;
  private int annotZoom = 1;
  private String outputName = null;
  private int lastPage4 = 0; private boolean outputOption = false;
  private boolean closing9 = false;

  private ButtonConfig[] pageItems = null; private ButtonConfig[] twoPageItems = null; private ButtonConfig[] extraItems = null;

  private ImageCache groupAController = null;
  private ImageCache displayCanvas = null;
  private ImageCache bottomToolbar = null;
  private SlotHolder clipboard = new SlotHolder();

  /**
   * Shows the adjust popup once. layoutDone stops a second call from moving it again until
   * hidePopup clears the flag.
   */
  private final void showPopupAt(Point point)
  {
    try {
      if (this.layoutDone)
        return;
      resetPageState();
      applyAdjustments();
      Dimension size = this.actionPanel.getSize();
      new Dimension(0, 0);
      Point point2 = point;
      Point point3 = getLocationOnScreen();
      int x;
      int y;
      int width;
      int height;
      if (this.adjustButton != null) {
        Point buttonOnScreen = this.adjustButton.getLocationOnScreen();
        // Turns the button's screen position into coordinates relative to this panel. The popup's
        // right edge lines up with the button's right edge, and its bottom sits on the button's
        // top. Example: button at (300,40), 24 wide, popup 200x150 gives x = 300 - 200 + 24 = 124
        // and y = 40 - 150 = -110.
        Point point4 = new Point(buttonOnScreen.x - point3.x, buttonOnScreen.y - point3.y);
        Dimension buttonSize = this.adjustButton.getSize();
        x = point4.x - size.width + buttonSize.width;
        y = point4.y - size.height;
        width = size.width;
        height = size.height;
      } else {
        // With no button, the popup opens 10 pixels right of and below the given point.
        Point point4 = new Point(point.x + 10, point.y + 10);
        x = point4.x;
        y = point4.y;
        width = size.width;
        height = size.height;

        if ((this.fitPage) && (this.offsetY > 0))
          y += this.offsetY;
        if ((this.cacheEnabled) && (this.historyIndex > 0)) {
          x += this.historyIndex;
        }
      }
      Environment.placeComponent(this.actionPanel, x, y, width, height);
      this.actionPanel.setVisible(true);
      // Set only after placement succeeds. If an exception occurs first, the flag stays false and
      // a later call tries again.
      this.layoutDone = true;
    } catch (Exception ex) {
      ex.printStackTrace(); } 
  }

  /**
   * Looked up once in twoPageItems. Any failure leaves the button null, and the next call tries
   * again.
   */
  private final void createAdjustButton() { try { if (this.adjustButton == null) {
        this.adjustButton = findButton("adjust", this.twoPageItems);
      }
    } catch (Exception ex) {
    }
  }

  private final void createLinkButton() {
    try {
      if (this.nextButton == null) {
        // After lookup, the link button ignores modifier keys.
        this.nextButton = findButton("link", this.pageItems);
        if (this.nextButton != null)
          this.nextButton.setAllowModifiers(false);
      }
    } catch (Exception ex) {
    }
  } 
  /**
   * Does nothing unless the popup is showing. Sends the "adjust" page command after hiding it.
   */
  private final void hidePopup() {
    try { if (!this.layoutDone) {
        return;
      }
      if (this.actionPanel == null) {
        return;
      }
      clearPendingResize();
      this.actionPanel.setVisible(false);
      this.layoutDone = false;

      handlePageCommand("adjust", 2);
    }
    catch (Exception ex)
    {
    }
  }

  public final void setAdjustEnabled(boolean enabled)
  {
    try
    {
      // The button's enabled state comes from the combined check, not from this argument alone.
      this.adjustFlag = enabled;
      setButtonState("adjust", isAdjustEnabled2(), this.twoPageItems);
      refreshPanels();
    }
    catch (Exception ex) {
      if (AppUtil.isDebug())
        ex.printStackTrace();
    }
  }

  /**
   * True only when adjustEnabled and adjustFlag are both set. If an action panel exists and
   * canSaveAs() holds, the panel must also report itself usable. An exception in that check leaves
   * the panel test as passed.
   */
  public final boolean isAdjustEnabled2() {
    boolean flag = true;
    boolean flag2 = this.adjustFlag;
    try {
      if ((flag2) && 
        (flag2 = true) && (this.actionPanel != null) && (canSaveAs()))
        flag = this.actionPanel.isUsable();
    }
    catch (Exception ex)
    {
    }

    return (this.adjustEnabled) && (flag2) && (flag);
  }

  /**
   * Does nothing while linkBar is set. scrolling is false for the duration and set back to true in
   * finally, including when actionPanel is null.
   */
  private final void pushSizeToPopup() {
    if (this.linkBar != null) return;
    try {
      this.scrolling = false;
      if (this.actionPanel == null) return;

      int viewX = getViewX();
      int viewY = getViewY();
      int viewZ = getViewZ();

      // A forced value of -1 means no override. Any value of 0 or more replaces the current view
      // value.
      if (this.forcedWidth >= 0) viewX = this.forcedWidth;
      if (this.forcedHeight >= 0) viewY = this.forcedHeight;
      if (this.forcedDepth >= 0) viewZ = this.forcedDepth;

      this.actionPanel.setBrightness(viewX);
      this.actionPanel.setContrast(viewY);
      this.actionPanel.setGamma(viewZ);

      resetPageState();

      if (this.actionPanel != null)
        this.actionPanel.updateDisplay(true);
    }
    catch (Exception ex) {
    }
    finally {
      this.scrolling = true;
    }
  }

  /**
   * Copies only the components that the settings for the current page count allow. scrolling is
   * cleared while it runs and restored in finally.
   */
  private final void pullSizeFromPopup()
  {
    try {
      int viewX = getViewX();
      int viewY = getViewY();
      int viewZ = getViewZ();

      this.scrolling = false;
      AdjustSettings settings = getAdjustSettings(getTotalPages());
      boolean flag2 = false;
      boolean flag3 = false;
      boolean flag4 = false;
      if ((this.actionPanel != null) && (settings.applySmoothing)) {
        if (this.actionPanel.getBrightness() != viewX) {
          viewX = this.actionPanel.getBrightness();
          flag2 = true;
        }
      }
      if ((this.actionPanel != null) && (settings.applySharpen) && 
        (this.actionPanel.getContrast() != viewY)) {
        viewY = this.actionPanel.getContrast();
        flag3 = true;
      }

      if ((this.actionPanel != null) && (settings.applyEdge) && 
        (this.actionPanel.getGamma() != viewZ)) {
        viewZ = this.actionPanel.getGamma();
        flag4 = true;
      }

      // If all three values changed, they go to the engine in one call. Otherwise only the first
      // changed value is sent, checked in the order brightness, contrast, gamma.
      if ((flag2) && (flag3) && (flag4))
        this.engine.setAdjustments(viewX, viewY, viewZ);
      else if (flag2)
        this.engine.setBrightness(viewX);
      else if (flag3)
        this.engine.setContrast(viewY);
      else if (flag4)
        this.engine.setGamma(viewZ); 
    }
    catch (Exception ex) {
    }
    finally {
      this.scrolling = true;
    }
  }

  private final void clearPendingResize()
  {
    if (this.linkBar == null)
      return;
    this.linkBar = null;
  }

  /**
   * resizing blocks reentry. Returns false when reentered, when nothing differs, or when an
   * exception occurs.
   */
  private final boolean syncPopupSize()
  {
    boolean flag = false;
    if (this.resizing)
      return false;
    try {
      this.resizing = true;

      int brightness = this.actionPanel.getBrightness();
      int contrast = this.actionPanel.getContrast();
      int gamma = this.actionPanel.getGamma();

      if ((brightness != getViewX()) || (contrast != getViewY()) || (gamma != getViewZ())) {
        flag = setViewPositionRepaint(brightness, contrast, gamma, false);
      }
    }
    catch (Exception ex)
    {
    }
    finally {
      this.resizing = false;
    }

    return flag;
  }

  public void notifyPage(int page) {
    if ((this.currentMenu != null) && (!this.destroyed)) {
      this.currentMenu.notifyPage(page);
    }
  }

  public void drawText(String text) {
    if ((this.currentMenu != null) && (!this.destroyed)) {
      this.currentMenu.drawText(text, getGraphics());
    }
  }

  public boolean isBusy5() {
    return this.closing8;
  }

  public DecodeParams getViewInfo() {
    return this.engine.getViewInfo();
  }

  public DecodeParams getPageInfo(int page) {
    return this.engine.getPageInfo(page);
  }

  /**
   * Acts only on RenderProducer sources. Any other image is left alone.
   */
  public static final void startImage(Image image) throws Exception {
    ImageProducer source = image.getSource();

    if ((source instanceof RenderProducer))
      ((RenderProducer)source).startProduction();
  }

  public static final void stopImage(Image image) throws Exception
  {
    ImageProducer source = image.getSource();

    if ((source instanceof RenderProducer))
      ((RenderProducer)source).stopProduction();
  }

  /**
   * pixelCount is the scanline stride passed to PixelGrabber, with offset 0. pixels must hold at
   * least (h-1)*pixelCount + w entries. For example, w=100, h=50 and stride 100 needs 5000 ints.
   * RenderProducer sources take a different path that does not use pixelCount.
   */
  public static final ColorModel grabColorModel(Image image, int x, int y, int w, int h, int pixelCount, int[] pixels)
    throws Exception
  {
    ImageProducer source = image.getSource();

    if ((source instanceof RenderProducer)) {
      return grabPixels((RenderProducer)source, x, y, w, h, pixelCount, pixels);
    }
    PixelGrabber grabber = new PixelGrabber(image, x, y, w, h, pixels, 0, pixelCount);
    grabber.grabPixels();
    return grabber.getColorModel();
  }

  public static final ColorModel decodeImage(String name, DocumentPanel panel, ProgressListener listener, Image image, int x, int y, int width, int height, byte[] bytes) throws Exception {
    ImageProducer source = image.getSource();
    PixelDecoder decoder = new PixelDecoder(name, panel, listener, source, x, y, width, height, 0, bytes, 1, true);
    decoder.decode();

    return decoder.getColorModel();
  }

  public static final ColorModel grabPixels(RenderProducer source, int x, int y, int w, int h, int pixelCount, int[] pixels)
    throws Exception
  {
    source.grabPixels(x, y, w, h, pixels);

    return source.getColorModel();
  }

  public final String getDocumentName2() {
    if (this.engine != null) return this.engine.getDocumentName();
    return null;
  }

  public final void setScaleMode(int scaleMode) {
    this.annotZoom = scaleMode;
  }

  public final void resetScaleMode() {
    this.annotZoom = 1;
  }

  /**
   * Reports a scale change only when feature 224 is on. With it off, the stored mode is ignored.
   */
  public final boolean isScaleChanged() {
    if (FeatureFlags.isEnabled(224)) {
      return this.annotZoom != 1;
    }
    return false;
  }

  /**
   * Reads as 1 while feature 224 is off, whatever setScaleMode stored.
   */
  public final int getScaleMode() {
    if (!FeatureFlags.isEnabled(224))
    {
      return 1;
    }
    return this.annotZoom;
  }

  /**
   * While isBusy6() is true, the size comes through the command path. Otherwise it is read
   * straight from the engine.
   */
  public final long getFileSize() {
    if (isBusy6()) {
      ViewerRequest request = new ViewerRequest(127);
      executeCommand(request);
      return request.getLongValue();
    }
    return getRawFileSize();
  }

  public final long getRawFileSize()
  {
    return this.engine.getFileSize();
  }

  public Hashtable getCookies()
  {
    // Null when standalone or when no jiApplet is attached.
    if (!AppUtil.isStandalone()) return this.applet2 != null ? this.applet2.getCookies() : null;
    return null;
  }

  public Vector getCookieDomains()
  {
    return this.applet2 != null ? this.applet2.getCookieAllowedDomainList() : null;
  }

  /**
   * A String that AppUtil treats as a URL is loaded as a URL; any other String is treated as a
   * file path. Mode 1 and mode 2 each set one of the two boolean arguments. Mode 0 sets the last
   * argument for URL loads only. Any other source type counts as not loaded.
   */
  private boolean loadSource(Object source, int mode, int flags)
    throws Exception
  {
    boolean loaded = false;
    try {
      if ((source instanceof byte[]))
        loaded = loadAnnotationsFromBytes((byte[])source, mode == 1, mode == 2, flags, false);
      else if ((source instanceof String)) {
        if (AppUtil.isUrl((String)source))
          loaded = loadAnnotationsFromUrl(new URL((String)source), mode == 1, mode == 2, flags, mode == 0);
        else
          loaded = loadAnnotationsFromFile((String)source, mode == 1, mode == 2, flags, false);
      }
      else if ((source instanceof URL)) {
        loaded = loadAnnotationsFromUrl((URL)source, mode == 1, mode == 2, flags, mode == 0);
      }
      if (!loaded)
      {
        // A failed load without an exception is still accepted if isRecoverable(null) allows it.
        loaded = isRecoverable((Exception) null);
      }
    }
    catch (AnnotationException annotationError) {
      // For an AnnotationException, recovery is judged on the wrapped exception, but the
      // AnnotationException itself is rethrown. Other exception types are not caught here.
      loaded = isRecoverable(annotationError.getWrappedException());

      if (!loaded) {
        throw annotationError;
      }
    }
    catch (FileNotFoundException ex) {
      loaded = isRecoverable(ex);

      if (!loaded) {
        throw ex;
      }
    }

    return loaded;
  }

  public final String getOutputName() {
    return this.outputName;
  }

  public final int getOutputFormat() {
    return this.lastPage4;
  }

  public final void setOutput(String outputName, int format, boolean option) {
    this.outputName = outputName;
    this.lastPage4 = format;
    this.outputOption = option;
  }

  /**
   * Reads below use only this panel's toolbar2. Writes also go to parentDocument.
   */
  public final void setFlag(int index, boolean value)
  {
    this.toolbar2.setFlag(index, value);
    if (this.parentDocument != null)
      this.parentDocument.setFlag(index, value);
  }

  public final boolean hasFlag(int index)
  {
    return this.toolbar2.getFlag(index);
  }

  public final void setOption(int index, String value)
  {
    this.toolbar2.setOption(index, value);
    if (this.parentDocument != null)
      this.parentDocument.setOption(index, value);
  }

  public final String getOption(int index)
  {
    return this.toolbar2.getOption(index);
  }

  public final String[] getOptions(int index)
  {
    return this.toolbar2.getOptions(index);
  }

  public final int getIntOption(int index)
  {
    return this.toolbar2.getIntOption(index);
  }

  public final StringBuffer getOptionBuffer()
  {
    return this.toolbar2.getOptionBuffer();
  }

  public final void setOptions(Hashtable hashtable)
  {
    this.toolbar2.setOptions(hashtable);
    if (this.parentDocument != null)
      this.parentDocument.setOptions(hashtable);
  }

  public void saveDocument3() {
    if (isBusy6())
      dispatchCommand(new ViewerRequest(136));
    else
      saveDocumentDirect();
  }

  /**
   * Ready is cleared between beginSave and save and stays false until setReady is called.
   */
  public void saveDocumentDirect()
  {
    this.engine.beginSave();
    setNotReady();
    this.engine.save();
  }

  /**
   * Synchronized so a change to ready made on one thread is seen by others.
   */
  public synchronized void setReady() { this.ready = true; } 
  public synchronized void setNotReady() { this.ready = false; } 
  public synchronized boolean isReady4() { return this.ready; }

  public final void setPrintMode(boolean enabled)
  {
    if (this.engine != null)
      this.engine.setPrintMode(enabled);
  }

  public final boolean isSearchEnabled()
  {
    if (this.engine != null)
      return this.engine.isSearchEnabled();
    return false;
  }

  /**
   * A stored option below 100 counts as unset. It then defaults to 500, or 1024 on a large-memory
   * VM or platform. Bytes = size * 1024 * factor. For example, 500 with factor 1024 gives
   * 524288000.
   */
  public final int calcMemoryLimit(int factor, boolean log, String prefix, int reserved)
  {
    long size = getIntOption(2);

    String source = "Stored";
    if (size < 100) {
      source = "Default";
      size = 500L;
      if ((AppUtil.isLargeMemoryVm()) || (Environment.isLargeMemoryPlatform())) {
        size = 1024L;
      }
    }
    long bytes = size * (1024 * factor);

    if (log) Log.debug(this.logTag, new StringBuffer(String.valueOf(String.valueOf(prefix))).append(source).append(" PDF Dib Memory: ").append(bytes).append(" Bytes").toString());
    long maxMemory = AppUtil.getMaxMemory();

    // A maxMemory of 1 or less means unknown, and no cap is applied. Otherwise, when the request
    // minus reserved exceeds maxMemory, the result becomes 75% of maxMemory.
    if ((maxMemory > 1) && (bytes - reserved > maxMemory)) {
      bytes = (long) (maxMemory * 0.75);

      if (log) Log.debug(this.logTag, new StringBuffer(String.valueOf(String.valueOf(prefix))).append("Not enough memory for requested PDF Dib Memory, using : ").append(bytes).append(" Bytes").toString());
    }
    // The cast does not clamp, so the byte count must fit in an int.
    return (int)bytes;
  }

  public final Color getBackgroundColor2()
  {
    // If option 4 is missing or does not parse, the fixed fallback is used. Returns null only if
    // that fallback also fails.
    Color color = null;
    try {
      color = AppUtil.parseColor(getOption(4));
    } catch (Exception ex) {
      try {
        color = AppUtil.parseColor("152,192,217"); } catch (Exception fallbackError) {  }
    }
    return color;
  }

  public final Color getForegroundColor2() {
    Color color = null;
    try {
      color = AppUtil.parseColor(getOption(7));
    } catch (Exception ex) {
      try {
        color = AppUtil.parseColor("black"); } catch (Exception fallbackError) {  }
    }
    return color;
  }

  /**
   * Values outside 1..50 fall back to 5.
   */
  public final int getColumnCount()
  {
    int count = getIntOption(4);

    if ((count < 1) || (count > 50))
      count = 5;
    return count;
  }

  /**
   * Case 0 makes the same runSearch(false) call as case 5 before starting the new search. The
   * current case and whole-word settings go with it.
   */
  public void searchRequested(SearchEvent event) {
    switch (event.getType()) { case 0:
      runSearch(false, this.logTag);
      startSearch(event.getText(), this.caseSensitive, this.wholeWord, this);
      break;
    case 1:
      highlightMatch(true, -1, this.clipboard.getValue());
      break;
    case 2:
      findMatch(false, event.getArgument());
      break;
    case 3:
      findMatch(true, event.getArgument());
      break;
    case 4:
      showContextMenu(event.getPoint());
      break;
    case 5:
      this.engine.clearSearch();
      runSearch(false, this.logTag);
      sendNumber(-1.0D); }
  }

  /**
   * Adjusts the caller's Point in place, from screen to panel coordinates. Input events are turned
   * off while the menu is set up and shown.
   */
  private final void showContextMenu(Point point) {
    if (point == null) return;
    buildSearchMenu2();
    if (this.searchMenu == null) return;
    addComponents();
    try {
      if ((!this.dirtyFlag2) && (this.searchMenu != null)) {
        add(this.searchMenu);
        this.hasPendingLoad = true;
      }
    } catch (Exception ex) {
    }
    AppUtil.setEventsEnabled(false);
    this.forcedRedraw = true;

    int offset = 0;
    try {
      Graphics graphics = getGraphics();
      if (graphics != null) {
        int lineHeight = graphics.getFontMetrics().getHeight() * 15 / 10;
      }
    } catch (Exception ex) {
    }
    Point point2 = getLocationOnScreen();
    point.x -= point2.x;
    point.y -= point2.y;

    // Check marks are refreshed on every show so they match the current search options.
    setItemChecked("casesensitive", this.caseSensitive, this.extraItems);
    setItemChecked("wholeword", this.wholeWord, this.extraItems);

    this.searchMenu.show(this, point.x, point.y);
    AppUtil.setEventsEnabled(true);
  }

  public void zoomIn() {
    if (hasFlag(37))
      this.commandProcessor.zoomIn();
  }

  public void zoomOut() {
    if (hasFlag(37))
      this.commandProcessor.zoomOut();
  }

  /**
   * Option 9 is a comma-separated list. Names match without regard to case: left 1, top 2, right
   * 3, bottom 4, only 5. Any other token is ignored.
   */
  public final boolean isThumbPosition(int position)
  {
    StringTokenizer tokenizer = new StringTokenizer(getOption(9), ",");
    while (tokenizer.hasMoreTokens()) {
      int candidate = -1;
      String token = tokenizer.nextToken();

      if (token.toLowerCase().equals("thumbsleft"))
        candidate = 1;
      if (token.toLowerCase().equals("thumbsright"))
        candidate = 3;
      if (token.toLowerCase().equals("thumbstop"))
        candidate = 2;
      if (token.toLowerCase().equals("thumbsbottom"))
        candidate = 4;
      if (token.toLowerCase().equals("thumbsonly")) {
        candidate = 5;
      }
      if (candidate != position) continue; return true;
    }
    return false;
  }

  public final boolean isExpanded() {
    return this.closing9;
  }

  /**
   * Static bridges that let the nested classes reach this panel's private state and methods.
   */
  static boolean accessSetForcedRedraw(DocumentPanel panel, boolean value) {
    panel.forcedRedraw = value;
    return value;
  }

  static String accessLogTag(DocumentPanel panel) {
    return panel.logTag;
  }

  static ImageCache accessGroupAController(DocumentPanel panel) {
    return panel.groupAController;
  }

  static void accessRefreshGroupAController(DocumentPanel panel) {
    panel.refreshGroupAController();
  }

  static void accessRefreshDisplayCanvas(DocumentPanel panel) {
    panel.refreshDisplayCanvas();
  }

  static void accessSetBrightnessLevel(DocumentPanel panel, int level) {
    panel.setBrightnessLevel(level);
  }

  static void accessApplyBrightness(DocumentPanel panel) {
    panel.applyBrightness();
  }

  static void accessSetContrastLevel(DocumentPanel panel, int level) {
    panel.setContrastLevel(level);
  }

  static void accessApplyContrast(DocumentPanel panel) {
    panel.applyContrast();
  }

  static void accessSetGammaLevel(DocumentPanel panel, int level) {
    panel.setGammaLevel(level);
  }

  static void accessApplyGamma(DocumentPanel panel) {
    panel.applyGamma();
  }

  static void accessFlushAccumulated(DocumentPanel panel) {
    panel.flushAccumulated();
  }

  static void accessSetColorLists(DocumentPanel panel, String[] names, Color[] colors, String[] names2, Color[] colors2) {
    panel.setColorLists(names, colors, names2, colors2);
  }

  static ImageCache accessDisplayCanvas(DocumentPanel panel) {
    return panel.displayCanvas;
  }

  static void accessSetColors(DocumentPanel panel, String[] names, Color[] colors) {
    panel.setColors(names, colors);
  }

  static void accessSetItems(DocumentPanel panel, String[] items) {
    panel.setItems(items);
  }

  static void accessSetRenderedItems(DocumentPanel panel, String[] items, ListRenderer renderer) {
    panel.setRenderedItems(items, renderer);
  }

  static void accessApplyScale(DocumentPanel panel, double scale) {
    panel.applyScale(scale);
  }

  static void accessSetLabels(DocumentPanel panel, String[] labels) {
    panel.setLabels(labels);
  }

  static void accessOpenObject(DocumentPanel panel, Object source) {
    panel.openObject(source);
  }

  static void accessAppendObject(DocumentPanel panel, Object source) {
    panel.appendObject(source);
  }

  static void accessInsertObject(DocumentPanel panel, Object source) {
    panel.insertObject(source);
  }

  static void accessShowUrlInTarget(DocumentPanel panel, URL url, String target) {
    panel.showUrlInTarget(url, target);
  }

  static void accessShowUrl(DocumentPanel panel, URL url, boolean flag) {
    panel.showUrl(url, flag);
  }

  static ImageCache accessBottomToolbar(DocumentPanel panel) {
    return panel.bottomToolbar;
  }

  static void accessPushSizeToPopup(DocumentPanel panel) {
    panel.pushSizeToPopup();
  }

  static void accessCompleteLoad(DocumentPanel panel) {
    panel.completeLoad();
  }

  static void accessUpdateScrollbars(DocumentPanel panel, boolean first, boolean second) {
    panel.updateScrollbars(first, second);
  }

  static void accessSetCaching(DocumentPanel panel, boolean enabled) {
    panel.setCaching(enabled);
  }

  static boolean accessIsKnownCommand(DocumentPanel panel, String command) {
    return panel.isKnownCommand(command);
  }

  static boolean accessSetProperty(DocumentPanel panel, String name, String value, boolean flag) {
    return panel.setProperty(name, value, flag);
  }

  static void accessReloadDocument(DocumentPanel panel) {
    panel.reloadDocument();
  }

  static boolean accessRunScript(DocumentPanel panel, String script) {
    return panel.runScript(script);
  }

  static boolean accessGotoPosition(DocumentPanel panel, int first, int second) {
    return panel.gotoPosition(first, second);
  }

  static boolean accessHasDocument(DocumentPanel panel, String name) {
    return panel.hasDocument(name);
  }

  static void accessReleaseCache(DocumentPanel panel, ImageCache cache) {
    panel.releaseCache(cache);
  }

  static void accessUpdateState(DocumentPanel panel, boolean first, boolean second, boolean third) {
    panel.updateState(first, second, third);
  }

  static void accessLoadSources(DocumentPanel panel, Object[] sources, int mode) {
    panel.loadSources(sources, mode);
  }

  static void accessLoadSourceLater(DocumentPanel panel, Object source, int mode) {
    panel.loadSourceLater(source, mode);
  }

  static void accessSetBusy(DocumentPanel panel, boolean busy, int mode) {
    panel.setBusy(busy, mode);
  }

  static void accessSetGridVisible(DocumentPanel panel, boolean visible) {
    panel.setGridVisible(visible);
  }

  static void accessClearFlagged(DocumentPanel panel) {
    panel.clearFlagged();
  }

  static int accessParseIntOption(DocumentPanel panel, String name, int defaultValue) {
    return panel.parseIntOption(name, defaultValue);
  }

  /**
   * Which of brightness, contrast and gamma may be taken from the popup for a given page count.
   */
  class AdjustSettings
  {
    int bitDepth = 32;
    boolean applySmoothing = true;
    boolean applySharpen = true;
    boolean applyEdge = true;

    public AdjustSettings(int bitDepth, boolean smoothing, boolean sharpen, boolean edge)
    {
      this.bitDepth = bitDepth;
      this.applySmoothing = smoothing;
      this.applySharpen = sharpen;
      this.applyEdge = edge;
    }

    /**
     * Copies all four fields, so later changes to either object do not affect the other.
     */
    public AdjustSettings(AdjustSettings other)
    {
      this.bitDepth = other.bitDepth;
      this.applySmoothing = other.applySmoothing;
      this.applySharpen = other.applySharpen;
      this.applyEdge = other.applyEdge;
    }
  }

  class DocPanel extends ComponentBase
  {
    private DocumentPanel owner;

    /**
     * Removes the owner's mouse listener before the base class releases the rest.
     */
    public void releaseResources()
    {
      removeMouseListener(DocumentPanel.accessMouseListener(this.owner));
      super.releaseResources();
    }
  }
}
